/*
 * Voice chat in a room of the voice-room service (VoiceRoomServer). login enters the room,
 * leaving the one entered before; logout leaves it; the microphone opens and closes. Each answer
 * reaches Lua as videoResultCallback through Game's code 1263, msg.obj being the JSON
 * {method, ret, msg, roomId, userId}: method is the Lua call (videoLogin, videoLogout,
 * videoOpenMicrophone, videoCloseMicrophone), ret 0 on success, else the service's error code.
 * openMicrophone shows networkTips when the network is too weak for voice.
 */
package com.lanveria.entity.videosdk;

import android.content.Context;
import android.os.Message;
import android.widget.Toast;

import com.lanveria.app.debug.Log;
import com.lanveria.engineoverseaqp.main.Game;
import com.lanveria.util.JsonUtil;
import com.lanveria.widget.LanveriaToast;
import com.voiceroom.VoiceRoomServer;

import java.util.HashMap;
import java.util.Map;

public class VideoSDKHelper {
    private static final String TAG = "VideoSDKHelper";
    private static VideoSDKHelper sInstance;
    private final VoiceRoomServer server = VoiceRoomServer.getInstance();
    /** The room entered; roomId 0 when none. Used on the main thread only. */
    private int appId;
    private int userId;
    private int roomId;

    public static synchronized VideoSDKHelper getInstance() {
        if (sInstance == null) {
            sInstance = new VideoSDKHelper();
        }
        return sInstance;
    }

    public void login(final int appId, final int userId, final int roomId, boolean support2G, int version) {
        if (this.roomId != 0) {
            server.leave(this.appId, this.userId, this.roomId, answer(null));
            this.roomId = 0;
        }
        server.enter(context(), appId, userId, roomId, support2G, version, new VoiceRoomServer.Callback() {
            @Override
            public void onResult(int code, String msg) {
                if (code == VoiceRoomServer.OK) {
                    VideoSDKHelper.this.appId = appId;
                    VideoSDKHelper.this.userId = userId;
                    VideoSDKHelper.this.roomId = roomId;
                }
                answer("videoLogin").onResult(code, msg);
            }
        });
    }

    public void logout() {
        server.leave(appId, userId, roomId, new VoiceRoomServer.Callback() {
            @Override
            public void onResult(int code, String msg) {
                answer("videoLogout").onResult(code, msg);
                if (code == VoiceRoomServer.OK) {
                    roomId = 0;
                }
            }
        });
    }

    public void openMicrophone(final String networkTips) {
        server.setMicrophone(context(), appId, userId, roomId, true, new VoiceRoomServer.Callback() {
            @Override
            public void onResult(int code, String msg) {
                if (code == VoiceRoomServer.NO_NETWORK) {
                    LanveriaToast.getInstance().show(context(), networkTips, Toast.LENGTH_LONG);
                }
                answer("videoOpenMicrophone").onResult(code, msg);
            }
        });
    }

    public void closeMicrophone() {
        server.setMicrophone(context(), appId, userId, roomId, false, answer("videoCloseMicrophone"));
    }

    private static Context context() {
        return Game.mActivity;
    }

    /** Sends the service's answer to Lua under method; a null method only logs it. */
    private VoiceRoomServer.Callback answer(final String method) {
        return new VoiceRoomServer.Callback() {
            @Override
            public void onResult(int code, String msg) {
                Log.d(TAG, method + ": " + code + " " + msg);
                if (method == null) {
                    return;
                }
                Map<String, Object> result = new HashMap<String, Object>();
                result.put("method", method);
                result.put("ret", code);
                result.put("msg", msg);
                result.put("roomId", roomId);
                result.put("userId", userId);
                Message.obtain(Game.getGameHandler(), 1263, new JsonUtil(result).toString()).sendToTarget();
            }
        };
    }
}

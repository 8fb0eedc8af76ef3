/*
 * Stand-in for the voice-room service (its SDK and server): the rooms of each app id, who is in
 * them, whether the member allows 2G, and who has the microphone open. Requests are checked as
 * the service would (ids, protocol version 1 or 2, a connected network that is not 2G unless
 * allowed, membership, the microphone permission) and answered on the main thread.
 */
package com.voiceroom;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.lanveria.util.NetworkUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class VoiceRoomServer {
    public static final int OK = 0, BAD_PARAM = 1, BAD_VERSION = 2, NO_NETWORK = 3, NOT_IN_ROOM = 4, NO_PERMISSION = 5;

    public interface Callback {
        void onResult(int code, String msg);
    }

    private static final VoiceRoomServer sInstance = new VoiceRoomServer();
    private final Handler main = new Handler(Looper.getMainLooper());
    /** "appId:roomId" -> member user id -> allows 2G. */
    private final Map<String, Map<Integer, Boolean>> rooms = new HashMap<String, Map<Integer, Boolean>>();
    private final Set<String> openMics = new HashSet<String>();

    public static VoiceRoomServer getInstance() {
        return sInstance;
    }

    public synchronized void enter(Context context, int appId, int userId, int roomId, boolean allow2G, int version, Callback callback) {
        if (appId <= 0 || userId <= 0 || roomId <= 0) {
            answer(callback, BAD_PARAM, "app, user and room ids must be positive");
        } else if (version != 1 && version != 2) {
            answer(callback, BAD_VERSION, "protocol version " + version + " is not supported");
        } else if (!networkUsable(context, allow2G)) {
            answer(callback, NO_NETWORK, allow2G ? "no network" : "no network other than 2G");
        } else {
            Map<Integer, Boolean> members = rooms.get(appId + ":" + roomId);
            if (members == null) {
                members = new HashMap<Integer, Boolean>();
                rooms.put(appId + ":" + roomId, members);
            }
            members.put(userId, allow2G);
            answer(callback, OK, "members " + members.size());
        }
    }

    public synchronized void leave(int appId, int userId, int roomId, Callback callback) {
        Map<Integer, Boolean> members = rooms.get(appId + ":" + roomId);
        if (members == null || members.remove(userId) == null) {
            answer(callback, NOT_IN_ROOM, "not in room " + roomId);
            return;
        }
        openMics.remove(appId + ":" + roomId + ":" + userId);
        if (members.isEmpty()) {
            rooms.remove(appId + ":" + roomId);
        }
        answer(callback, OK, "left room " + roomId);
    }

    public synchronized void setMicrophone(Context context, int appId, int userId, int roomId, boolean open, Callback callback) {
        Map<Integer, Boolean> members = rooms.get(appId + ":" + roomId);
        String mic = appId + ":" + roomId + ":" + userId;
        if (members == null || !members.containsKey(userId)) {
            answer(callback, NOT_IN_ROOM, "not in room " + roomId);
        } else if (!open) {
            openMics.remove(mic);
            answer(callback, OK, "microphone closed");
        } else if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            answer(callback, NO_PERMISSION, "no microphone permission");
        } else if (!networkUsable(context, members.get(userId))) {
            answer(callback, NO_NETWORK, "network too weak for voice");
        } else {
            openMics.add(mic);
            answer(callback, OK, "microphone open");
        }
    }

    private static boolean networkUsable(Context context, boolean allow2G) {
        int type = NetworkUtil.getNetworkType(context);
        return type != NetworkUtil.TYPE_NONE && (allow2G || type != 2);
    }

    private void answer(final Callback callback, final int code, final String msg) {
        main.post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(code, msg);
            }
        });
    }
}

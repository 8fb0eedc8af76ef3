/*
 * Device and system facts for Lua. Each "ForLua" call and each HandlerManager code handed here
 * answers through HandlerManager.luaCallEvent with a JSON object, under the Lua call's own name
 * (see handler for the codes). LocalInfo is the phone's description as JSON text.
 */
package com.lanveria.app.sys;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.lanveria.app.core.HandlerManager;
import com.lanveria.app.debug.Log;
import com.lanveria.engine.device.Device;
import com.lanveria.engine.made.AppActivity;
import com.lanveria.engine.made.AppSound;
import com.lanveria.engineoverseaqp.main.Game;
import com.lanveria.util.JsonUtil;
import com.lanveria.util.MD5Util;
import com.lanveria.util.MemoryUtil;
import com.lanveria.util.NetworkUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class GameSystemInfo {
    private static final String TAG = "GameSystemInfo";
    private static final String PREFS = "GameSystemInfo";

    private static void answer(String event, Map<String, Object> map) {
        HandlerManager.getHandlerManager().luaCallEvent(event, new JsonUtil(map).toString());
    }

    private static Map<String, Object> localInfo(Context context) {
        Map<String, Object> map = new HashMap<String, Object>();
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        int type = NetworkUtil.getNetworkType(context);
        map.put("model", Build.MODEL);
        map.put("brand", Build.BRAND);
        map.put("manufacturer", Build.MANUFACTURER);
        map.put("osVersion", Build.VERSION.RELEASE);
        map.put("sdkInt", Build.VERSION.SDK_INT);
        map.put("width", dm.widthPixels);
        map.put("height", dm.heightPixels);
        map.put("density", dm.density);
        map.put("lang", Locale.getDefault().getLanguage());
        map.put("country", Locale.getDefault().getCountry());
        map.put("operator", tm == null || tm.getNetworkOperatorName() == null ? "" : tm.getNetworkOperatorName());
        map.put("networkType", type);
        map.put("networkName", NetworkUtil.getNetworkTypeName(type));
        return map;
    }

    /**
     * The phone's model, system, screen, locale, operator and network as JSON text.
     */
    public static String LocalInfo(Context context) {
        return new JsonUtil(localInfo(context)).toString();
    }

    /**
     * LocalInfo plus the app's version, machine id and MAC address, as event initLocalInfoForLua.
     */
    public static void initLocalInfoForLua(Context context) {
        Map<String, Object> map = localInfo(context);
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            map.put("versionName", info.versionName);
            map.put("versionCode", info.versionCode);
        } catch (Exception e) {
            Log.w(TAG, e.toString());
        }
        map.put("packageName", context.getPackageName());
        map.put("machineId", getMachineId(context));
        map.put("mac", getMacAddress(context));
        answer("initLocalInfoForLua", map);
    }

    public static void getLocalMacAddressForLua(Context context) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("mac", getMacAddress(context));
        answer("getLocalMacAddressForLua", map);
    }

    public static void getNetWorkTypeForLua(Context context) {
        answer("getNetWorkTypeForLua", networkType(context));
    }

    private static Map<String, Object> networkType(Context context) {
        Map<String, Object> map = new HashMap<String, Object>();
        int type = NetworkUtil.getNetworkType(context);
        map.put("type", type);
        map.put("name", NetworkUtil.getNetworkTypeName(type));
        return map;
    }

    /**
     * The wifi interface's hardware address; newer systems hide it and give 02:00:00:00:00:00.
     */
    private static String getMacAddress(Context context) {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] mac = ni.getHardwareAddress();
                if ("wlan0".equalsIgnoreCase(ni.getName()) && mac != null && mac.length > 0) {
                    StringBuilder sb = new StringBuilder();
                    for (byte b : mac) {
                        sb.append(sb.length() == 0 ? "" : ":").append(String.format("%02x", b));
                    }
                    return sb.toString();
                }
            }
        } catch (Exception e) {
            Log.w(TAG, e.toString());
        }
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wm == null ? null : wm.getConnectionInfo();
        return info == null || info.getMacAddress() == null ? "" : info.getMacAddress();
    }

    /**
     * ANDROID_ID, or where the device gives none a random id kept in the app's preferences.
     */
    private static String getMachineId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (TextUtils.isEmpty(id)) {
            SharedPreferences sp = context.getSharedPreferences(PREFS, 0);
            id = sp.getString("machineId", "");
            if (id.length() == 0) {
                id = UUID.randomUUID().toString();
                sp.edit().putString("machineId", id).commit();
            }
        }
        return id;
    }

    /**
     * MD5 (lower-case hex) of the installed APK as event getApkMd5; "" when it cannot be read.
     */
    public static void getApkMd5() {
        String md5 = MD5Util.getFileMD5(AppActivity.getInstance().getPackageResourcePath());
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("md5", md5 == null ? "" : md5);
        answer("getApkMd5", map);
    }

    /**
     * The install time in seconds as event getApkInstallTime: the one setApkInstallTime recorded,
     * else the system's first-install time.
     */
    public static void getApkInstallTime() {
        Context context = AppActivity.getInstance();
        long time = context.getSharedPreferences(PREFS, 0).getLong("apkInstallTime", 0);
        if (time == 0) {
            try {
                time = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
            } catch (Exception e) {
                Log.w(TAG, e.toString());
            }
        }
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("installTime", time / 1000);
        answer("getApkInstallTime", map);
    }

    /**
     * Records now as the install time, once.
     */
    public static void setApkInstallTime() {
        SharedPreferences sp = AppActivity.getInstance().getSharedPreferences(PREFS, 0);
        if (!sp.contains("apkInstallTime")) {
            sp.edit().putLong("apkInstallTime", System.currentTimeMillis()).commit();
        }
    }

    /**
     * The device codes of HandlerManager.handler. Answers, each a JSON object:
     * 512 GetNetworkAvailability {available}, 513 GetNetworkActivity {type, name},
     * 519 getMachineId {machineId}, 523 GetBatteryLevel {level}, 524 getMemory {totalMem,
     * availMem, lowMemory}, 1245 getSignalStrength {simLevel, wifiLevel, wifiRssi, networkType},
     * 1225 onActivityResult {the intent's extras, uri}, 1227 getContacts {contacts: [{name, phone}]}.
     * 1010 preloads the effects the JSON names; 1112 vibrates.
     */
    public static void handler(int code, Object data) {
        final Context context = AppActivity.getInstance();
        Map<String, Object> map = new HashMap<String, Object>();
        switch (code) {
            case 512:
                map.put("available", NetworkUtil.isNetworkAvailable(context) ? 1 : 0);
                answer("GetNetworkAvailability", map);
                break;
            case 513:
                answer("GetNetworkActivity", networkType(context));
                break;
            case 519:
                map.put("machineId", getMachineId(context));
                answer("getMachineId", map);
                break;
            case 523:
                map.put("level", Device.getInstance().getBatteryLevel());
                answer("GetBatteryLevel", map);
                break;
            case 524:
                answer("getMemory", MemoryUtil.getMemoryInfo(context));
                break;
            case 1245:
                map.put("simLevel", SimStrengthPhoneStateListener.getLevel());
                map.put("wifiLevel", WifiStrengthBroadcastReceiver.getLevel());
                map.put("wifiRssi", WifiStrengthBroadcastReceiver.getRssi());
                map.put("networkType", NetworkUtil.getNetworkType(context));
                answer("getSignalStrength", map);
                break;
            case 1010:
                preloadSounds(String.valueOf(data));
                break;
            case 1112:
                Game.vibrate(new long[]{0, 500}, -1);
                break;
            case 1225: {
                Intent intent = (Intent) data;
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    for (String key : extras.keySet()) {
                        map.put(key, extras.get(key));
                    }
                }
                map.put("uri", intent.getDataString() == null ? "" : intent.getDataString());
                HandlerManager.getHandlerManager().luaCallEventOnLuaThread("onActivityResult", map);
                break;
            }
            case 1227:
                map.put("contacts", readContacts(context));
                HandlerManager.getHandlerManager().luaCallEventOnLuaThread("getContacts", map);
                break;
            default:
                break;
        }
    }

    private static JSONArray readContacts(Context context) {
        JSONArray contacts = new JSONArray();
        String[] columns = {ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER};
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    columns, null, null, columns[0] + " ASC");
            while (cursor != null && cursor.moveToNext()) {
                JSONObject contact = new JSONObject();
                contact.put("name", cursor.getString(0) == null ? "" : cursor.getString(0));
                contact.put("phone", cursor.getString(1) == null ? "" : cursor.getString(1));
                contacts.put(contact);
            }
        } catch (Exception e) {
            Log.e(TAG, "getContacts " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return contacts;
    }

    /**
     * preloadSound's JSON: an array of effect paths, or an object whose values are paths or arrays
     * of paths.
     */
    private static void preloadSounds(String json) {
        try {
            Object value = json.trim().startsWith("[") ? new JSONArray(json) : new JSONObject(json);
            JSONArray paths = new JSONArray();
            if (value instanceof JSONObject) {
                for (Iterator<String> keys = ((JSONObject) value).keys(); keys.hasNext(); ) {
                    Object v = ((JSONObject) value).get(keys.next());
                    if (v instanceof JSONArray) {
                        for (int i = 0; i < ((JSONArray) v).length(); i++) {
                            paths.put(((JSONArray) v).get(i));
                        }
                    } else {
                        paths.put(v);
                    }
                }
            } else {
                paths = (JSONArray) value;
            }
            for (int i = 0; i < paths.length(); i++) {
                AppSound.preloadEffect(paths.getString(i));
            }
        } catch (Exception e) {
            Log.e(TAG, "preloadSound " + e);
        }
    }
}

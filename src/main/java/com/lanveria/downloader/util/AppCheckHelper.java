/*
 * Answers package queries that arrive as Message objects whose "data" string is JSON. It reads a
 * package name or APK path, looks up PackageInfo through PackageManager, flattens it into a string
 * map and hands the JSON text to the Lua thread as a named event. The Message-taking methods call
 * the Context-taking lookups, which return null or false instead of throwing when nothing is
 * found. startNewApp checks that the package is installed, then launches its launch intent through
 * the wrapper that skips a null intent. Parsing or lookup failures are only printed, so the Lua
 * side then gets no event at all.
 */
package com.lanveria.downloader.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Message;

import com.lanveria.app.core.HandlerManager;
import com.lanveria.engineoverseaqp.main.GameActivity;
import com.lanveria.util.JsonUtil;
import com.safedk.android.utils.Logger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AppCheckHelper {

	public static void getApkInfo(final Context context, Message msg) {
		try {
			String dataString = msg.getData().getString("data");
			JSONObject object = new JSONObject(dataString);
			String path = object.getString("apk_path");
			// A path that PackageManager cannot read as an archive yields null here, which is
			// reported as package_exist false.
			PackageInfo info = getUninstalledApkInfo(context, path);
			Map<String, String> map = new HashMap<String, String>();
			if (info != null) {
				map.put("package_exist", "true");
				// versionCode is an int, so appending an empty string turns it into text for the
				// string-only map, and the JSON carries every value as a string.
				map.put("package_version_code", info.versionCode + "");
				map.put("package_version_name", info.versionName);
				map.put("package_name", info.packageName);
			} else {
				map.put("package_exist", "false");
			}
			// Built on the calling thread and declared final so the Runnable can capture it; the
			// Lua callback only reads the finished text.
			final JsonUtil util = new JsonUtil(map);
			GameActivity.mActivity.runOnLuaThread(new Runnable() {
				@Override
				public void run() {
					HandlerManager.getHandlerManager().luaCallEvent("getUninstallApkInfo", util.toString());
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 得到已安装app的信息
	 * 
	 * @param context
	 * @param packName
	 * @return
	 */
	public static PackageInfo getAppInfo(Context context, String packName) {
		PackageInfo info = null;
		PackageManager pManager = context.getPackageManager();
		try {
			// An unknown package name throws NameNotFoundException, which leaves info null;
			// GET_ACTIVITIES also fills the activity list, which the callers here never read.
			info = pManager.getPackageInfo(packName, PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return info;
	}

	/**
	 * 获取已安装app信息
	 * 
	 * @param context
	 * @param msg
	 */
	public static void getAppInfo(final Context context, Message msg) {
		try {
			String dataString = msg.getData().getString("data");
			JSONObject object = new JSONObject(dataString);
			String packName = object.getString("package_name");
			PackageInfo info = getAppInfo(context, packName);
			Map<String, String> map = new HashMap<String, String>();
			if (info != null) {
				map.put("package_exist", "true");
				map.put("package_version_code", info.versionCode + "");
				map.put("package_version_name", info.versionName);
				map.put("package_name", info.packageName);
			} else {
				map.put("package_exist", "false");
			}
			final JsonUtil util = new JsonUtil(map);
			GameActivity.mActivity.runOnLuaThread(new Runnable() {
				@Override
				public void run() {
					HandlerManager.getHandlerManager().luaCallEvent("getInstalledAppInfo", util.toString());
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 获取未安装app信息
	 * 
	 * @param context
	 * @param apkPath
	 * @return
	 */
	public static PackageInfo getUninstalledApkInfo(Context context, String apkPath) {
		PackageManager pManager = context.getPackageManager();
		PackageInfo packInfo = pManager.getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);
		return packInfo;
	}
	
	/**
	 * app是否安装
	 * @param context
	 * @param packageName 
	 * @return
	 */
	public static boolean isAppInstalled(Context context,String packageName) {
		PackageManager pm = context.getPackageManager();

		// Stays false when the lookup throws for an unknown package.
		boolean isAppInstalled = false;

		try {
			PackageInfo packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			if (packageInfo != null) {
				isAppInstalled = true;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return isAppInstalled;
	}

	public static void safedkStartActivity(Context context, Intent intent) {
		// Logs a fixed trace line before every launch attempt, including attempts that are skipped
		// because the intent is null.
		Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
		// a missing launch intent is skipped
		if (intent == null) {
			return;
		}
		context.startActivity(intent);
	}

	/**
	 * 打开已安装的app
	 * @param context
	 * @param msg
	 */
	public static void startNewApp(Context context, Message msg) {
		try {
			String dataString = msg.getData().getString("data");
			JSONObject object = new JSONObject(dataString);
			String packageName = object.getString("package_name");
			// Checking installation first avoids asking for the launch intent of an unknown
			// package; the intent can still be null for a package with no launcher activity, and
			// the wrapper handles that case.
			if (isAppInstalled(context,packageName)) {
				Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
				safedkStartActivity(context, intent);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}

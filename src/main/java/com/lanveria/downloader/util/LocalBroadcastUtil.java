/*
 * Wraps a LocalBroadcastManager, created on first use, for in-process broadcasts, mainly download
 * progress updates. The first register call caches the manager in a static field. Until some
 * receiver has been registered, sendBroadcast and unregisterReceiver do nothing.
 */
package com.lanveria.downloader.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class LocalBroadcastUtil {
	/**下载进度*/
	public static final String LOCAL_DOWNLOAD_BROADCAST_ACTION_UPDATE = "com.lanveria.download.UPDATE";
	private final static String TAG = "LocalBroadcastUtil";
	
	private static LocalBroadcastManager mManager;
	
	public static void registerDownloadUpdateReceiver(Context context, BroadcastReceiver receiver) {
		if(mManager == null) {
			mManager = LocalBroadcastManager.getInstance(context);
		}
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(LOCAL_DOWNLOAD_BROADCAST_ACTION_UPDATE);
		mManager.registerReceiver(receiver, intentFilter);
	}
	
	public static void registerReceiver(Context context,BroadcastReceiver receiver, IntentFilter filter) {
		if(mManager == null) {
			mManager = LocalBroadcastManager.getInstance(context);
		}
		
		mManager.registerReceiver(receiver, filter);
	}
	
	public static void sendBroadcast(Intent intent) {
		if(mManager != null) {
			mManager.sendBroadcast(intent);
		}
	}
	
	public static void sendDownloadUpdateBroadcast(int downloadProgress) {
		Intent intent = new Intent(LOCAL_DOWNLOAD_BROADCAST_ACTION_UPDATE);
		// Receivers registered through registerDownloadUpdateReceiver read the progress from the
		// "download_progress" extra.
		intent.putExtra("download_progress", downloadProgress);
		LocalBroadcastUtil.sendBroadcast(intent);
	}
	
	public static void unregisterReceiver(BroadcastReceiver receiver) {
		if(mManager != null) {
			mManager.unregisterReceiver(receiver);
		}
	}
}

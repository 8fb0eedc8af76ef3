/*
 * Stand-in for the GodSDK's (the maker's account, billing, push, analytics and share SDK) callback
 * status: the main and sub status codes of an SDK answer, its message and its extra values.
 */
package com.lanveria.godsdk.callback;

import java.util.Map;

public class CallbackStatus {
    private final int mMainStatus;
    private final int mSubStatus;
    private final String mMsg;
    private final Map<String, Object> mExtras;

    public CallbackStatus(int mainStatus, int subStatus, String msg, Map<String, Object> extras) {
        mMainStatus = mainStatus;
        mSubStatus = subStatus;
        mMsg = msg;
        mExtras = extras;
    }

    public int getMainStatus() {
        return mMainStatus;
    }

    public int getSubStatus() {
        return mSubStatus;
    }

    public String getMsg() {
        return mMsg;
    }

    /**
     * null when the answer carries no extra values.
     */
    public Map<String, Object> getExtras() {
        return mExtras;
    }

    @Override
    public String toString() {
        return "CallbackStatus{" + mMainStatus + "," + mSubStatus + "," + mMsg + "}";
    }
}

/*
 * Stand-in for the GodSDK's (the maker's account, billing, push, analytics and share SDK) core
 * listener: the outcome of initSDK and of the SDK's quit dialog.
 */
package com.lanveria.godsdk.callback;

public interface SDKListener {
    void onInitFailed(CallbackStatus status);

    void onInitSuccess(CallbackStatus status);

    void onQuitCancel(CallbackStatus status);

    void onQuitSuccess(CallbackStatus status);
}

/*
 * Stand-in for the GodSDK's (the maker's account, billing, push, analytics and share SDK) account
 * listener. The on... calls answer the app's requests; the onSDK... calls report what the user
 * did in the SDK's own screens. Each names the login tag it concerns.
 */
package com.lanveria.godsdk.callback;

public interface AccountListener {
    void onLoginFailed(CallbackStatus status, String loginTag);

    void onLoginSuccess(CallbackStatus status, String loginTag);

    void onLogoutFailed(CallbackStatus status, String loginTag);

    void onLogoutSuccess(CallbackStatus status, String loginTag);

    void onSDKLogout(CallbackStatus status, String loginTag);

    void onSDKLogoutFailed(CallbackStatus status, String loginTag);

    void onSDKLogoutSuccess(CallbackStatus status, String loginTag);

    void onSDKSwitchAccount(CallbackStatus status, String loginTag);

    void onSDKSwitchAccountFailed(CallbackStatus status, String loginTag);

    void onSDKSwitchAccountSuccess(CallbackStatus status, String loginTag);

    void onSwitchAccountFailed(CallbackStatus status, String loginTag);

    void onSwitchAccountSuccess(CallbackStatus status, String loginTag);
}

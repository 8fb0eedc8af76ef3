/*
 * Stand-in for the GodSDK's (the maker's account, billing, push, analytics and share SDK) billing
 * listener: the outcome of a purchase, named by the pay mode that handled it.
 */
package com.lanveria.godsdk.callback;

public interface IAPListener {
    void onPayFailed(CallbackStatus status, String payMode);

    void onPaySuccess(CallbackStatus status, String payMode);
}

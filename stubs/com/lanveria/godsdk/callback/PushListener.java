/*
 * Stand-in for the GodSDK's (the maker's account, billing, push, analytics and share SDK) push
 * listener: the outcome of alias and tag changes on the push service.
 */
package com.lanveria.godsdk.callback;

public interface PushListener {
    void onAddAliasFailed(CallbackStatus status, String flag);

    void onAddAliasSuccess(CallbackStatus status, String flag);

    void onRemoveAliasFailed(CallbackStatus status, String flag);

    void onRemoveAliasSuccess(CallbackStatus status, String flag);

    void onRemoveTagsFailed(CallbackStatus status, String flag);

    void onRemoveTagsSuccess(CallbackStatus status, String flag);

    void onSetTagsFailed(CallbackStatus status, String flag);

    void onSetTagsSuccess(CallbackStatus status, String flag);
}

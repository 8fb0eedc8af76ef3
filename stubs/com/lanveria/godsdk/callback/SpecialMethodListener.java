/*
 * Stand-in for the GodSDK's (the maker's account, billing, push, analytics and share SDK) answer
 * to a special method: a module-specific call named by a string, whose result comes as a map.
 */
package com.lanveria.godsdk.callback;

import java.util.Map;

public interface SpecialMethodListener {
    void onCallFailed(CallbackStatus status, Map result);

    void onCallSuccess(CallbackStatus status, Map result);
}

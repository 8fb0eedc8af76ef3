/*
 * Test-only access to the billing stand-in: whether the buyer pays, and the IAP listener the app
 * handed to it (to replay the SDK's own restore answers, or to lose an answer).
 */
package com.lanveria.godsdk.core;

import com.lanveria.godsdk.callback.IAPListener;

public class TestStore {
    public static void buyerPays(boolean pays) {
        GodSDKIAP.sBuyerPays = pays;
    }

    public static IAPListener iapListener() {
        return GodSDKIAP.getInstance().mListener;
    }

    public static void iapListener(IAPListener listener) {
        GodSDKIAP.getInstance().mListener = listener;
    }
}

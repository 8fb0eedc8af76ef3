/*
 * The privacy terms web view (openSecrecy, code 1115): the community view's full-screen web view
 * for the terms page. closeSecrecy (code 1116) removes it with delView.
 */
package com.lanveria.entity.secrecy;

import android.view.ViewGroup;

import com.lanveria.entity.community.CommunityViewUtil;

public class SecrecyViewUtil extends CommunityViewUtil {
    private static SecrecyViewUtil sInstance;

    public static synchronized SecrecyViewUtil getInstance() {
        if (sInstance == null) {
            sInstance = new SecrecyViewUtil();
        }
        return sInstance;
    }

    public void delView() {
        if (mLayout != null) {
            if (mLayout.getParent() != null) {
                ((ViewGroup) mLayout.getParent()).removeView(mLayout);
            }
            mWebView.destroy();
        }
        mLayout = null;
        mWebView = null;
    }
}

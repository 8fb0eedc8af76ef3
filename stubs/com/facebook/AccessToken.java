/*
 * Stand-in for the Facebook SDK's AccessToken: the token of the local sign-in, kept as the
 * current token in the SDK's store until it expires or is cleared.
 */
package com.facebook;

import android.content.SharedPreferences;

public final class AccessToken {
    private final String token;
    private final String userId;
    private final long expiresAt;

    public AccessToken(String token, String userId, long expiresAt) {
        this.token = token;
        this.userId = userId;
        this.expiresAt = expiresAt;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public boolean isExpired() {
        return System.currentTimeMillis() >= expiresAt;
    }

    public static AccessToken getCurrentAccessToken() {
        SharedPreferences sp = FacebookSdk.store();
        String token = sp.getString("token", null);
        return token == null ? null : new AccessToken(token, sp.getString("user_id", ""), sp.getLong("expires", 0));
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        SharedPreferences.Editor editor = FacebookSdk.store().edit();
        if (accessToken == null) {
            editor.remove("token").remove("expires");
        } else {
            editor.putString("token", accessToken.token).putString("user_id", accessToken.userId)
                    .putLong("expires", accessToken.expiresAt);
        }
        editor.commit();
    }
}

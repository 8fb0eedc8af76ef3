/*
 * Stand-in for the Facebook SDK's Profile: the signed-in user's public profile, which the local
 * sign-in does not keep.
 */
package com.facebook;

public final class Profile {
    public static void setCurrentProfile(Profile profile) {
    }
}

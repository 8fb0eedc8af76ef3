/*
 * Stand-in for the Facebook SDK's Profile: the signed-in user's public profile.
 */
package com.facebook;

public final class Profile {
    private static Profile sCurrent;
    private final String id;
    private final String name;

    public Profile(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public static synchronized void setCurrentProfile(Profile profile) {
        sCurrent = profile;
    }
}

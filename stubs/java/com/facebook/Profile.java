package com.facebook;

import android.net.Uri;

/**
 * Stand-in for the Facebook SDK's Profile (not rebuilt): a Facebook user's id and name, plus the
 * current profile of the session, which LoginManager sets to the signed-in account.
 */
public final class Profile {

    private static volatile Profile currentProfile;

    private final String id;
    private final String name;

    /**
     * Drops the first, middle and last names and the link, which the SDK's Profile keeps.
     */
    public Profile(String id, String firstName, String middleName, String lastName, String name, Uri linkUri) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public static Profile getCurrentProfile() {
        return currentProfile;
    }

    public static void setCurrentProfile(Profile profile) {
        currentProfile = profile;
    }
}

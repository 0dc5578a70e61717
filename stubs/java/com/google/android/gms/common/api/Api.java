package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' Api: an API a GoogleApiClient is built with. canConnect tells
 * the stand-in client whether the API's account is signed in, so a connection can succeed.
 */
public class Api {

    private final String name;

    public Api(String name) {
        this.name = name;
    }

    /** True when a client with this API can connect; an API with a sign-in overrides it. */
    public boolean canConnect() {
        return true;
    }

    @Override
    public String toString() {
        return name;
    }
}

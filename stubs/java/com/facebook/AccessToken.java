package com.facebook;

import java.util.Collection;
import java.util.Date;

/**
 * Stand-in for the Facebook SDK's AccessToken (not rebuilt): a token string and the Facebook user
 * id it belongs to, plus the current token of the session. LoginManager sets the current token to
 * the signed-in account's token and logOut clears it. The permission and date arguments are
 * accepted and not kept, as nothing reads them.
 */
public final class AccessToken {

    private static volatile AccessToken currentAccessToken;

    private final String token;
    private final String userId;

    /**
     * applicationId is dropped as well and no argument is checked, while the SDK rejects an empty
     * token, application id or user id.
     */
    public AccessToken(String accessToken, String applicationId, String userId, Collection<String> permissions,
            Collection<String> declinedPermissions, Collection<String> expiredPermissions, Date expirationTime,
            Date lastRefreshTime, Date dataAccessExpirationTime) {
        this.token = accessToken;
        this.userId = userId;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public static AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        currentAccessToken = accessToken;
    }

    /** The stand-in keeps no token state on a server, so the current token stays as it is. */
    public static void refreshCurrentAccessTokenAsync() {
    }
}

package com.google.android.gms.auth;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for Google Play services' GoogleAuthUtil (Google sign-in service, not rebuilt).
 * getToken gives a token only for the Google account set with standInAccount. For any other
 * account, or when none is set, it throws UserRecoverableAuthException, whose intent is a consent
 * screen for the caller to start for a result; that screen is not rebuilt, so its result is
 * RESULT_CANCELED unless the host delivers another. Without Play services it throws
 * GooglePlayServicesAvailabilityException. A token is new on the first request for an account and
 * scope and is given again until invalidateToken drops it.
 */
public final class GoogleAuthUtil {

    private static final String ACTION_CONSENT = "com.google.android.gms.auth.stand_in.CONSENT";
    private static final String EXTRA_SCOPE = "com.google.android.gms.auth.stand_in.SCOPE";

    private static volatile String account;

    /** Issued tokens by "account name + newline + scope". */
    private static final Map<String, String> tokens = new ConcurrentHashMap<String, String>();

    private GoogleAuthUtil() {
    }

    /** Sets the Google account (its email) that getToken signs in; null clears it. */
    public static void standInAccount(String email) {
        account = TextUtils.isEmpty(email) ? null : email;
    }

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        // There is no main-thread check here, unlike Play services' getToken, which throws
        // IllegalStateException when called on the main thread.
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if (status != ConnectionResult.SUCCESS) {
            throw new GooglePlayServicesAvailabilityException(status, "GooglePlayServicesNotAvailable", null);
        }
        if (TextUtils.isEmpty(scope)) {
            throw new GoogleAuthException("BadRequest: no scope");
        }
        String signedIn = account;
        if (signedIn == null || !signedIn.equals(accountName)) {
            Intent consent = new Intent(ACTION_CONSENT)
                    .putExtra(AccountManager.KEY_ACCOUNT_NAME, accountName)
                    .putExtra(EXTRA_SCOPE, scope);
            throw new UserRecoverableAuthException("NeedPermission", consent);
        }
        String key = accountName + "\n" + scope;
        String token = tokens.get(key);
        if (token == null) {
            token = UUID.randomUUID().toString();
            tokens.put(key, token);
        }
        return token;
    }

    public static void invalidateToken(Context context, String token) {
        Iterator<String> issued = tokens.values().iterator();
        while (issued.hasNext()) {
            if (issued.next().equals(token)) {
                issued.remove();
            }
        }
    }
}

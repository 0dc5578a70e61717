package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Stand-in for the Facebook SDK's LoginManager (sign-in service, not rebuilt). The login screen
 * signs in the account set with standInAccount, or is cancelled when none is set: its result is
 * posted on the main Looper to CallbackManager.onActivityResult of the CallbackManager the login
 * callback was registered on, which calls FacebookCallback.onSuccess or onCancel. A successful
 * login makes the account's token and profile current; logOut clears them.
 */
public class LoginManager {

    private static final String EXTRA_USER_ID = "com.facebook.login.stand_in.USER_ID";
    private static final String EXTRA_NAME = "com.facebook.login.stand_in.NAME";
    private static final String EXTRA_TOKEN = "com.facebook.login.stand_in.TOKEN";
    private static final String EXTRA_PERMISSIONS = "com.facebook.login.stand_in.PERMISSIONS";

    private static final LoginManager INSTANCE = new LoginManager();

    /** {userId, name, token} of the account the login screen signs in, null for none. */
    private static volatile String[] account;

    private volatile CallbackManager callbackManager;

    private LoginManager() {
    }

    /**
     * Sets the Facebook account that login signs in (user id, name, access token); a null user id
     * or token clears it, so login reports a cancel.
     */
    public static void standInAccount(String userId, String name, String token) {
        account = TextUtils.isEmpty(userId) || TextUtils.isEmpty(token) ? null : new String[] {userId, name, token};
    }

    /** The stand-in account's profile if token is its token, else null (used by GraphRequest). */
    public static Profile profileForToken(String token) {
        String[] set = account;
        if (set == null || !set[2].equals(token)) {
            return null;
        }
        return new Profile(set[0], null, null, null, set[1], null);
    }

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        this.callbackManager = callbackManager;
        callbackManager.registerHandler(CallbackManager.LOGIN_REQUEST_CODE, new CallbackManager.ResultHandler() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_CANCELED) {
                    callback.onCancel();
                } else if (resultCode != Activity.RESULT_OK || data == null) {
                    callback.onError(new FacebookException("login failed, result code " + resultCode));
                } else {
                    String userId = data.getStringExtra(EXTRA_USER_ID);
                    AccessToken token = new AccessToken(data.getStringExtra(EXTRA_TOKEN), null, userId,
                            data.getStringArrayListExtra(EXTRA_PERMISSIONS), null, null, null, null, null);
                    AccessToken.setCurrentAccessToken(token);
                    // The profile is current before onSuccess runs; the SDK fetches it by a
                    // separate request afterward, so there it can still be null in onSuccess.
                    Profile.setCurrentProfile(new Profile(userId, null, null, null, data.getStringExtra(EXTRA_NAME), null));
                    callback.onSuccess(new LoginResult(token));
                }
            }
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        // The activity argument is ignored and no screen opens; the account set at call time
        // decides the result.
        final String[] set = account;
        final CallbackManager manager = callbackManager;
        final ArrayList<String> granted = permissions == null ? new ArrayList<String>() : new ArrayList<String>(permissions);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Without an earlier registerCallback the login ends with no result at all, where
                // the SDK still opens its login screen.
                if (manager == null) {
                    return;
                }
                if (set == null) {
                    manager.onActivityResult(CallbackManager.LOGIN_REQUEST_CODE, Activity.RESULT_CANCELED, null);
                } else {
                    Intent data = new Intent();
                    data.putExtra(EXTRA_USER_ID, set[0]);
                    data.putExtra(EXTRA_NAME, set[1]);
                    data.putExtra(EXTRA_TOKEN, set[2]);
                    data.putStringArrayListExtra(EXTRA_PERMISSIONS, granted);
                    manager.onActivityResult(CallbackManager.LOGIN_REQUEST_CODE, Activity.RESULT_OK, data);
                }
            }
        });
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }
}

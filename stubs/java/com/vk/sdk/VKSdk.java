package com.vk.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.vk.sdk.api.VKError;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the VK SDK's VKSdk (sign-in service, not rebuilt). login opens StandInAuthActivity
 * for a result; the app hands every result to onActivityResult, which answers the VKCallback for
 * its own request code only: the account set with standInAccount (who then is the signed-in user
 * that VKApi requests answer for), or a cancel error when none was set. The friends list that
 * VKApi.friends().get() answers is standInFriends.
 */
public class VKSdk {
    private static final int REQUEST_CODE = 7402;

    static JSONObject account;
    private static JSONObject signedInUser;
    private static VKAccessToken accessToken;

    /** Test hook: the signed-in user's friends, as VK user objects (id, first_name, last_name, photo_50). */
    public static final List<JSONObject> standInFriends = new ArrayList<JSONObject>();

    /** Test or start hook: the VK account to sign in; a null firstName clears it. */
    public static void standInAccount(int userId, String firstName, String lastName) {
        if (firstName == null) {
            account = null;
            return;
        }
        try {
            account = new JSONObject().put("id", userId).put("first_name", firstName).put("last_name", lastName);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Empty here, unlike the VK SDK, which sets itself up when initialized.
     */
    public static void initialize(Context context) {
    }

    /**
     * The scope is ignored here, unlike the VK SDK, which asks the user to grant those
     * permissions.
     */
    public static void login(final Activity activity, String... scope) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.startActivityForResult(new Intent(activity, StandInAuthActivity.class), REQUEST_CODE);
            }
        });
    }

    public static boolean isLoggedIn() {
        return accessToken != null;
    }

    /** The signed-in user, or null; read by VKApi. */
    public static synchronized JSONObject signedInUser() {
        return signedInUser;
    }

    /**
     * Returns nothing here, unlike the VK SDK, which returns whether it handled the result.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data, VKCallback<VKAccessToken> callback) {
        if (requestCode != REQUEST_CODE) {
            return;
        }
        String token = data == null ? null : data.getStringExtra(StandInAuthActivity.EXTRA_TOKEN);
        if (resultCode == Activity.RESULT_OK && token != null) {
            try {
                JSONObject user = new JSONObject(data.getStringExtra(StandInAuthActivity.EXTRA_USER));
                synchronized (VKSdk.class) {
                    signedInUser = user;
                    accessToken = new VKAccessToken(token);
                }
            } catch (JSONException e) {
                callback.onError(new VKError(e.getMessage()));
                return;
            }
            callback.onResult(accessToken);
        } else {
            callback.onError(new VKError("The user cancelled the sign-in"));
        }
    }
}

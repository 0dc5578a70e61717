package com.bravalio.platform.android.google.auth;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.bravalio.platform.android.Navigate;
import com.bravalio.platform.android.Xinyd;
import com.bravalio.platform.android.utility.XinydDebug;
import com.bravalio.platform.android.utility.XinydGoogleUtils;
import com.bravalio.platform.android.utility.XinydUtils;
import com.bravalio.platform.android.zombie.ZombieNavigate;

import java.io.IOException;

/**
 * Fetches the user's profile from Google with a token obtained in the foreground. If the user
 * has not yet authorized the scope, or Google Play services needs attention, the user is shown
 * the matching recovery screen.
 */
public class GetNameInForeground extends AbstractGetNameTask {
    /**
     * Kept separate from the parent's TAG so log lines show which subclass obtained the token.
     */
    private static final String TAG = "GetNameInForeground";

    public GetNameInForeground(Activity activity, Xinyd.TpBindListener listener, String email, String scope) {
        super(activity, listener, email, scope);
    }
    public GetNameInForeground(Activity activity, GoogleLoginHelper.GoogleLoginListener listener, String email, String scope) {
        super(activity, listener, email, scope);
    }

    public GetNameInForeground(Navigate activity, String email, String scope) {
        super(activity, email, scope);
    }

    public GetNameInForeground(ZombieNavigate activity, String email, String scope) {
        super(activity, email, scope);
    }

    /**
     * Gets an authentication token from Google Play services.
     */
    @Override
    protected String fetchToken() throws IOException {
        String token = null;
        try {
            // The context is chosen in the same order as the parent uses: mNavigate, then
            // zNavigate, then mActivity.
            if(mNavigate != null) {
                Context context = mActivity;
                if (mActivity == null) {
                    context = mNavigate.getContext();
                }
                token = GoogleAuthUtil.getToken(context, mEmail, mScope);
            }else if(zNavigate != null){
                Context context = mActivity;
                if(mActivity == null){
                    context = zNavigate.getContext();
                }
                token = GoogleAuthUtil.getToken(context, mEmail, mScope);
            }
            else if (mActivity != null) {
                token = GoogleAuthUtil.getToken(mActivity, mEmail, mScope);
            }

            // Only whether a token exists is logged, never its value.
            XinydDebug.log(TAG,"谷歌验证登录token:" + (token==null?"null":"<hidden>"), 1);
            return token;
        } catch (GooglePlayServicesAvailabilityException playEx) {
            // GooglePlayServices.apk is either old, disabled, or not present.
            if(XinydGoogleUtils.googleBindWaitingDialog!=null && XinydGoogleUtils.googleBindWaitingDialog.isShowing()){
                XinydGoogleUtils.googleBindWaitingDialog.dismiss();
            }
            XinydDebug.log(TAG, "GooglePlayServicesAvailabilityException", -2);
            // Recoverable failures fall through to return null; the parent then stops without
            // calling listeners, leaving the recovery screen to the user.
            handleException(playEx);

        } catch (UserRecoverableAuthException userAuthEx) {
            // Start the user recoverable action using the intent returned by
            // getIntent()
            if(XinydGoogleUtils.googleBindWaitingDialog!=null && XinydGoogleUtils.googleBindWaitingDialog.isShowing()){
                XinydGoogleUtils.googleBindWaitingDialog.dismiss();
            }
            XinydDebug.log(TAG, "UserRecoverableAuthException", -2);
            handleException(userAuthEx);
        } catch (GoogleAuthException fatalException) {
            fatalException.printStackTrace();
            // This is likely unrecoverable.
            if(XinydGoogleUtils.googleBindWaitingDialog!=null && XinydGoogleUtils.googleBindWaitingDialog.isShowing()){
                XinydGoogleUtils.googleBindWaitingDialog.dismiss();
            }
            XinydDebug.log(TAG, "GoogleAuthException", -2);
        } catch (Exception e) {
            if(XinydGoogleUtils.googleBindWaitingDialog!=null && XinydGoogleUtils.googleBindWaitingDialog.isShowing()){
                XinydGoogleUtils.googleBindWaitingDialog.dismiss();
            }
            XinydDebug.log(TAG, "OAUTH IOException", -2);
            throw new IOException("oautherror");
        }
        return null;
    }

    /**
     * Called from the background thread; all UI work is posted to the activity's UI thread.
     */
    public void handleException(final Exception e) {
        Activity tempActivity = mActivity;
        if(tempActivity == null && mNavigate != null){
            // The cast assumes the Navigate context is an Activity; any other context throws
            // ClassCastException.
            tempActivity = (Activity)mNavigate.getContext();
        }
        else if(tempActivity == null && zNavigate != null){
            tempActivity = (Activity)zNavigate.getContext();
        }
        if(tempActivity == null){
            XinydUtils.logE("google login handle Exception activity is null.");
            return;
        }
        final Activity activity = tempActivity;
        // Because this call comes from the AsyncTask, we must ensure that the following
        // code instead executes on the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (e instanceof GooglePlayServicesAvailabilityException) {
                    // If the services check fails, no update dialog is shown here.
                    if(!XinydGoogleUtils.checkGoogleService(activity, false)){
                        return;
                    }
                    try {
                        // The Google Play services APK is old, disabled, or not present.
                        // Show a dialog created by Google Play services that allows
                        // the user to update the APK
                        int statusCode = ((GooglePlayServicesAvailabilityException) e)
                                .getConnectionStatusCode();
                        Dialog dialog = null;
                        try {
                            // The newer GoogleApiAvailability dialog is tried first; any exception
                            // falls back to GooglePlayServicesUtil.
                            Class.forName("com.google.android.gms.GoogleApiAvailability");
                            // The status code doubles as the request code for the dialog's result.
                            dialog = GoogleApiAvailability.getInstance().getErrorDialog(activity, statusCode,
                                    statusCode);
                        }catch (Exception eve){
                            dialog = GooglePlayServicesUtil.getErrorDialog(statusCode, activity,
                                    statusCode);
                        }
                        if(dialog!=null) {
                            dialog.show();
                        }
                    } catch (Exception ev) {
                        ev.printStackTrace();
                    }

                } else if (e instanceof UserRecoverableAuthException) {
                    // Unable to authenticate, such as when the user has not yet granted
                    // the app access to the account, but the user can fix this.
                    // Forward the user to an activity in Google Play services.
                    Intent intent = ((UserRecoverableAuthException) e).getIntent();
                    // Request code 4002 identifies this recovery result in the activity's
                    // onActivityResult.
                    activity.startActivityForResult(intent, 4002);
                }
            }
        });
    }
}

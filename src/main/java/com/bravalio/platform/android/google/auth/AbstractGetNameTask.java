package com.bravalio.platform.android.google.auth;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.bravalio.platform.android.Navigate;
import com.bravalio.platform.android.Xinyd;
import com.bravalio.platform.android.utility.XinydDebug;
import com.bravalio.platform.android.utility.XinydGoogleUtils;
import com.bravalio.platform.android.utility.XinydUtils;
import com.bravalio.platform.android.zombie.ZombieNavigate;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the user's Google profile with a token from Google Play Services and hands it to the
 * login or bind flow. Extending classes implement various ways of calling GoogleAuthUtil.getToken.
 */
public abstract class AbstractGetNameTask extends AsyncTask<Void, Void, Void> {
    /**
     * The tag name differs from the class name; log filters should search for this string.
     */
    private static final String TAG = "TokenInfoTask";
    protected Activity mActivity = null;

    protected Navigate mNavigate;
    protected ZombieNavigate zNavigate;

    protected Xinyd.TpBindListener bindListener = null;
    protected GoogleLoginHelper.GoogleLoginListener gListener = null;

    /**
     * Scope and email are passed unchanged to GoogleAuthUtil.getToken by the subclass.
     */
    protected String mScope;
    protected String mEmail;
    private static final String NAME_KEY = "given_name";

    /**
     * @param activity the activity making the token request
     * @param scope an OAuth 2.0 scope to be requested
     * @param email
     */
    protected AbstractGetNameTask(Activity activity, Xinyd.TpBindListener listener, String email, String scope) {
        // Bind-flow constructor: a non-null mActivity selects the bind or helper path everywhere
        // below, and failures go to bindListener.
        mActivity = activity;
        bindListener = listener;
        mScope = scope;
        mEmail = email;
    }
    /**
     * Login-helper constructor: also sets mActivity, so results go to GoogleLoginHelper instead of
     * a Navigate.
     */
    protected AbstractGetNameTask(Activity activity, GoogleLoginHelper.GoogleLoginListener listener, String email, String scope) {
        mActivity = activity;
        gListener = listener;
        mScope = scope;
        mEmail = email;
    }
    /**
     * @param activity the activity making the token request
     * @param scope an OAuth 2.0 scope to be requested
     * @param email
     */
    AbstractGetNameTask(Navigate activity, String email, String scope) {
        // With no activity, the Navigate or ZombieNavigate receives results; mNavigate is checked
        // before zNavigate throughout.
        mNavigate = activity;
        mScope = scope;
        mEmail = email;
    }
    /**
     * @param activity the activity making the token request
     * @param scope an OAuth 2.0 scope to be requested
     * @param email
     */
    AbstractGetNameTask(ZombieNavigate activity, String email, String scope) {
        zNavigate = activity;
        mScope = scope;
        mEmail = email;
    }

    /**
     * Gets an access token from Google Play services, or null if none could be obtained.
     */
    protected abstract String fetchToken() throws IOException;

    /**
     * Fetches the profile in the background and reports network or parse errors to the caller.
     */
    @Override
    protected Void doInBackground(Void... params) {
        // Both catch branches report failure through the same channel that would have received
        // success, so every caller sees an outcome.
        try {
            fetchNameFromProfileServer();
        } catch (IOException ex) {
            // The activity flows report every failure with code -401, whatever the cause.
            if(mActivity == null){
                if(mNavigate != null){
                    mNavigate.updateUI(false);
                    mNavigate.showMessage(XinydUtils.getWords("networkError"));
                }
                else if(zNavigate != null){
                    zNavigate.updateUI(false);
                    zNavigate.showMessage(XinydUtils.getWords("networkError"));
                }
                // onError logs only because an exception is passed here; it shows nothing to the
                // user.
                onError("Following Error occured, please try again. " + ex.getMessage(), ex);
            }else{
                if(XinydGoogleUtils.googleBindWaitingDialog!=null && XinydGoogleUtils.googleBindWaitingDialog.isShowing()){
                    XinydGoogleUtils.googleBindWaitingDialog.dismiss();
                }
                if(bindListener != null){
                    bindListener.onException(-401, ex);
                }
                if(gListener != null){
                    gListener.onFailed(-401, XinydUtils.getWords("networkError"), ex);
                }
            }
        } catch (JSONException e) {
            // Parse errors still report the network error text to gListener.
            if(mActivity == null){
                if(mNavigate != null){
                    mNavigate.updateUI(false);
                }
                else if(zNavigate != null){
                    zNavigate.updateUI(false);
                }
                onError("Bad response: " + e.getMessage(), e);
            }else{
                if(XinydGoogleUtils.googleBindWaitingDialog!=null && XinydGoogleUtils.googleBindWaitingDialog.isShowing()){
                    XinydGoogleUtils.googleBindWaitingDialog.dismiss();
                }
                if(bindListener != null){
                    bindListener.onException(-401, e);
                }
                if(gListener != null){
                    gListener.onFailed(-401, XinydUtils.getWords("networkError"), e);
                }
            }
        }
        return null;
    }

    protected void onError(String msg, Exception e) {
        if (e != null) {
            Log.e(TAG, "Exception: ", e);
            XinydDebug.log(TAG, "google get account:error:" + msg, 1);
        }
    }

    /**
     * Contacts the user info server to get the profile of the user and passes it on to the
     * login or bind flow. In order to authenticate with the user info server the method
     * first fetches an access token from Google Play services.
     * @throws IOException if communication with user info server failed.
     * @throws JSONException if the response from the server could not be parsed.
     */
    private void fetchNameFromProfileServer() throws IOException, JSONException {
        // The Navigate UI is reset before the token request, so a null token leaves it in the
        // not-busy state.
        if(mActivity == null){
            if(mNavigate != null){
                mNavigate.updateUI(false);
            }
            else if(zNavigate != null){
                zNavigate.updateUI(false);
            }
        }
        String token = fetchToken();
        // A null token means fetchToken already handled or surfaced the failure, so no listener is
        // called again here.
        if (token == null) {
            XinydUtils.logE("google token = null");//google验证未通过，返回Token为空
            // error has already been handled in fetchToken()
            return;
        }
        // The token goes in the query string, so it appears in the URL of this request.
        URL url = new URL("https://www.googleapis.com/oauth2/v1/userinfo?access_token=" + token);
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        int sc = con.getResponseCode();
        XinydUtils.logE("responseCode:" +sc);
        // Only 200 counts as success; 401 and any other code take their own failure branches.
        if (sc == 200) {
            InputStream is = con.getInputStream();
            String response = readResponse(is);
            if(mActivity == null){
                if(mNavigate != null){
                    mNavigate.googleLogin(response, mEmail);
                }
                else if(zNavigate != null){
                    zNavigate.googleLogin(response, mEmail);
                }
            } else if(bindListener != null){
                XinydGoogleUtils.googleBind(response, mEmail, bindListener);
            }
            else if(gListener != null){
                GoogleLoginHelper mHelper = GoogleLoginHelper.getInstance();
                if(mHelper != null){
                    // The profile is delivered only if the helper singleton exists and reports it
                    // is running; otherwise it is silently dropped.
                    boolean isRunning = GoogleLoginHelper.isRunning();
                    XinydUtils.logE("google login helper is " + (isRunning? "" : "not running."));
                    if(isRunning) {
                        XinydUtils.logE("google login helper start handling");
                        mHelper.handleProfile(response, mEmail);
                    }
                }
            }
            // The stream is closed only after the profile was delivered; an exception in a handler
            // skips the close.
            is.close();
            //谷歌登录用此方法删除token
            if(mActivity != null){
                // The token is invalidated after use so the next login fetches a fresh one instead
                // of a cached token.
                GoogleAuthUtil.invalidateToken(mActivity, token);
            }
            else if(mNavigate != null){
                GoogleAuthUtil.invalidateToken(mNavigate.getContext(), token);
            }
            else if(zNavigate != null){
                GoogleAuthUtil.invalidateToken(zNavigate.getContext(), token);
            }
            return;
        } else if (sc == 401) {
            // A 401 means the token was rejected, so it is cleared from the cache so a retry does
            // not reuse it.
            if(mActivity != null){
                GoogleAuthUtil.invalidateToken(mActivity, token);
            }
            else if(mNavigate != null){
                GoogleAuthUtil.invalidateToken(mNavigate.getContext(), token);
            }
            else if(zNavigate != null){
                GoogleAuthUtil.invalidateToken(zNavigate.getContext(), token);
            }
            onError("Server auth error, please try again.", null);
            // Reading the error stream can throw IOException, which doInBackground reports as a
            // network error after listeners were already told here.
            Log.i(TAG, "Server auth error: " + readResponse(con.getErrorStream()));
            if(mActivity == null){
                if(mNavigate != null){
                    mNavigate.updateUI(false);
                }
                else if(zNavigate != null){
                    zNavigate.updateUI(false);
                }
            }else{
                if(XinydGoogleUtils.googleBindWaitingDialog!=null && XinydGoogleUtils.googleBindWaitingDialog.isShowing()){
                    XinydGoogleUtils.googleBindWaitingDialog.dismiss();
                }
                if(bindListener != null){
                    bindListener.onException(-401, new IOException("google error code 401"));
                }
                if(gListener != null){
                    // Unlike the bind listener, gListener receives the real HTTP status code
                    // rather than -401.
                    gListener.onFailed(sc, XinydUtils.getWords("networkError"), null);
                }
            }
            return;
        } else {
            if(mActivity == null){
                // Only the Navigate flows log the status code; the activity flows pass it on only
                // to gListener.
                onError("Server returned the following error code: " + sc, null);
                if(mNavigate != null){
                    mNavigate.updateUI(false);
                }
                else if(zNavigate != null){
                    zNavigate.updateUI(false);
                }
            }else{
                if(XinydGoogleUtils.googleBindWaitingDialog!=null && XinydGoogleUtils.googleBindWaitingDialog.isShowing()){
                    XinydGoogleUtils.googleBindWaitingDialog.dismiss();
                }
                if(bindListener != null){
                    bindListener.onException(-401, new IOException("google login error(bind)"));
                }
                if(gListener != null){
                    gListener.onFailed(sc, XinydUtils.getWords("networkError"), null);
                }
            }
            return;
        }

    }

    /**
     * Reads the response from the input stream and returns it as a string.
     */
    private static String readResponse(InputStream is) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] data = new byte[2048];
        int len = 0;
        // read returns -1 at end of stream; a 0-byte read loops again without writing.
        while ((len = is.read(data, 0, data.length)) >= 0) {
            bos.write(data, 0, len);
        }
        // The body is decoded as UTF-8 in one step, so multibyte characters split across 2048-byte
        // chunks stay intact.
        return new String(bos.toByteArray(), "UTF-8");
    }

    /**
     * Parses the response and returns the first name of the user.
     * @throws JSONException if the response is not JSON or if first name does not exist in response
     */
    private String getFirstName(String jsonResponse) throws JSONException {
        JSONObject profile = new JSONObject(jsonResponse);
        return profile.getString(NAME_KEY);
    }
}

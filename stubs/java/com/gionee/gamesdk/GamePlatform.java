package com.gionee.gamesdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

/**
 * Stand-in for the Gionee (Amigo) game SDK's GamePlatform (sign-in service, not rebuilt).
 * loginAccount signs in the account set with standInAccount and reports onCancel when none is
 * set, or onError before init. Results are posted to the main Looper. GamePayer is the pay side.
 */
public final class GamePlatform {

    private static volatile String account;
    private static volatile String apiKey;
    /** Token of the last sign-in, null before one. */
    private static volatile String signedIn;

    private GamePlatform() {
    }

    /** Sets the account that loginAccount signs in, by its token; null clears it (cancel). */
    public static void standInAccount(String token) {
        account = TextUtils.isEmpty(token) ? null : token;
    }

    /** Test hook: true makes GamePayer.pay answer paid, false (the default) cancelled. */
    public static void standInPay(boolean paid) {
        GamePayer.pay = paid;
    }

    public static void init(Activity activity, String key) {
        apiKey = key;
    }

    public static void loginAccount(Activity activity, boolean autoLogin, final LoginListener listener) {
        final String set = account;
        final boolean ready = !TextUtils.isEmpty(apiKey);
        post(new Runnable() {
            @Override
            public void run() {
                if (!ready) {
                    listener.onError(new IllegalStateException("GamePlatform not initialised"));
                    return;
                }
                signedIn = set;
                if (set == null) {
                    listener.onCancel();
                } else {
                    AccountInfo info = new AccountInfo();
                    info.mToken = set;
                    listener.onSuccess(info);
                }
            }
        });
    }

    static String apiKey() {
        return apiKey;
    }

    static String signedIn() {
        return signedIn;
    }

    static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    /** Sign-in callback. */
    public interface LoginListener {
        void onSuccess(AccountInfo accountInfo);

        void onError(Exception e);

        void onCancel();
    }
}

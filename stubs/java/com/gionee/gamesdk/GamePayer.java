package com.gionee.gamesdk;

import android.app.Activity;
import android.text.TextUtils;

/**
 * Stand-in for the Gionee SDK's GamePayer (pay service, not rebuilt). pay answers onPayCancel
 * unless a test set GamePlatform.standInPay(true); an order without a sign-in, order number or
 * submit time, or with another API key than init's, fails with state "4001". Results are posted
 * to the main Looper.
 */
public class GamePayer {

    /** State code of an order the service refused. */
    public static final String PAY_REFUSED = "4001";

    static volatile boolean pay = false;

    public GamePayer(Activity activity) {
    }

    public void pay(final OrderInfo orderInfo, final GamePayCallback callback) {
        final boolean paid = pay;
        final String user = GamePlatform.signedIn();
        final String key = GamePlatform.apiKey();
        GamePlatform.post(new Runnable() {
            @Override
            public void run() {
                if (user == null || orderInfo == null || TextUtils.isEmpty(orderInfo.getOutOrderNo())
                        || TextUtils.isEmpty(orderInfo.getSubmitTime()) || TextUtils.isEmpty(key)
                        || !key.equals(orderInfo.getApiKey())) {
                    callback.onPayFail(PAY_REFUSED);
                } else if (!paid) {
                    callback.onPayCancel();
                } else {
                    callback.onPaySuccess();
                }
            }
        });
    }

    /** Pay callback, bound to its GamePayer. */
    public abstract class GamePayCallback {
        public abstract void onPaySuccess();

        public abstract void onPayFail(String stateCode);

        public abstract void onPayCancel();
    }
}

package com.huawei.android.hms.agent;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.huawei.android.hms.agent.common.handler.CheckUpdateHandler;
import com.huawei.android.hms.agent.common.handler.ConnectHandler;
import com.huawei.android.hms.agent.game.handler.LoginHandler;
import com.huawei.android.hms.agent.pay.handler.ProductPayHandler;
import com.huawei.hms.support.api.entity.game.GameUserData;
import com.huawei.hms.support.api.entity.pay.ProductPayRequest;
import com.huawei.hms.support.api.pay.ProductPayResultInfo;

/**
 * Stand-in for the Huawei HMS agent's HMSAgent (connect, game sign-in and product pay service,
 * not rebuilt). Connect and the update check succeed. Game.login signs in the account set with
 * standInAccount and reports a cancel when none is set. Pay.productPay answers cancelled unless a
 * test set standInPay(true). Results are posted to the main Looper, as the real service answers
 * asynchronously.
 */
public final class HMSAgent {

    /** Result code of a successful call. */
    public static final int RESULT_OK = 0;
    /** Result code of a sign-in or payment the user cancelled. */
    public static final int RESULT_CANCELED = -1;
    /** Result code of a payment request the service refused. */
    public static final int RESULT_PAY_FAILED = -2;

    private static volatile GameUserData account;
    private static volatile boolean pay = false;

    private HMSAgent() {
    }

    /**
     * Sets the account that Game.login signs in: its player id, display name, level and the auth
     * sign sent on; a null playerId clears it, so sign-in reports a cancel.
     */
    public static void standInAccount(String playerId, String displayName, int playerLevel, String gameAuthSign) {
        account = TextUtils.isEmpty(playerId) ? null
                : new GameUserData(displayName, playerId, 1, playerLevel, null, gameAuthSign);
    }

    /** Test hook: true makes productPay answer paid, false (the default) cancelled. */
    public static void standInPay(boolean paid) {
        pay = paid;
    }

    /**
     * Always answers RESULT_OK here, whatever the device; the HMS agent reports an error code when
     * it cannot connect to the HMS service.
     */
    public static void connect(Activity activity, final ConnectHandler handler) {
        post(new Runnable() {
            @Override
            public void run() {
                handler.onConnect(RESULT_OK);
            }
        });
    }

    public static void checkUpdate(Activity activity, final CheckUpdateHandler handler) {
        post(new Runnable() {
            @Override
            public void run() {
                handler.onResult(RESULT_OK);
            }
        });
    }

    private static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    /** Game sign-in. */
    public static final class Game {

        private Game() {
        }

        public static void login(final LoginHandler handler, int forceLogin) {
            final GameUserData set = account;
            post(new Runnable() {
                @Override
                public void run() {
                    if (set == null) {
                        handler.onResult(RESULT_CANCELED, null);
                        return;
                    }
                    // Each sign-in gets its own time stamp; the other values are those set.
                    handler.onResult(RESULT_OK, new GameUserData(set.getDisplayName(), set.getPlayerId(),
                            set.getIsAuth(), set.getPlayerLevel(), String.valueOf(System.currentTimeMillis()),
                            set.getGameAuthSign()));
                }
            });
        }
    }

    /** Product pay. */
    public static final class Pay {

        private Pay() {
        }

        public static void productPay(final ProductPayRequest request, final ProductPayHandler handler) {
            final boolean paid = pay;
            post(new Runnable() {
                @Override
                public void run() {
                    if (request == null || TextUtils.isEmpty(request.requestId) || TextUtils.isEmpty(request.productNo)
                            || TextUtils.isEmpty(request.merchantId) || TextUtils.isEmpty(request.applicationID)) {
                        handler.onResult(RESULT_PAY_FAILED, null);
                    } else if (!paid) {
                        handler.onResult(RESULT_CANCELED, null);
                    } else {
                        // The service's order id is made from the merchant and the request id.
                        handler.onResult(RESULT_OK, new ProductPayResultInfo(RESULT_OK, request.merchantId,
                                request.requestId, request.productNo, request.merchantId + "." + request.requestId,
                                String.valueOf(System.currentTimeMillis())));
                    }
                }
            });
        }
    }
}

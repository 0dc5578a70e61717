/*
 * Drives in-app purchases through the ONE store PurchaseClient and reports each completed purchase
 * to the platform server. doOneStorePurchase asks the platform for an order_sn and a product id,
 * and buy then launches the store flow carrying that order_sn. The result returns through
 * onActivityResult and the flow listener, and completeOneStoreOrder posts it to the platform on a
 * background thread and records the outcome with OneStoreOrderDBManager. queryPurchase sends every
 * IN_APP purchase the store returns through the same completion. The constructor connects the
 * client, and onDestory terminates it.
 */
package com.bravalio.platform.android.utility;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.onestore.iap.api.IapEnum;
import com.onestore.iap.api.IapResult;
import com.onestore.iap.api.PurchaseClient;
import com.onestore.iap.api.PurchaseData;
import com.bravalio.platform.android.Constant;
import com.bravalio.platform.android.model.OneStoreOrder;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class OneStorePurchase {
    private PurchaseClient mPurchaseClient;
    private Activity mActivity;

    /**
     * API version passed to every PurchaseClient call in this class.
     */
    private int IAP_API_VERSION = 5;
    /**
     * Request code given to the purchase flow; onActivityResult forwards only results that carry
     * this same code.
     */
    private int PURCHASE_REQUEST_CODE = 531;
    /**
     * isBillingSupported and BillingErrorMsg hold the outcome of the asynchronous check started in
     * the constructor; they stay false and empty until its callback runs.
     */
    private boolean isBillingSupported = false;
    private String BillingErrorMsg = "";
    /**
     * Fallback order_sn, used when a purchase comes back with an empty developer payload.
     */
    private String orderSn = "";

    /**
     * The client is built with the app's public key and connected at once. The billing check is
     * then passed to runOnUiThread, which runs it immediately when already on the UI thread and
     * posts it otherwise.
     */
    public OneStorePurchase(final Activity activity) {
        mActivity = activity;

        PurchaseClient.ServiceConnectionListener mServiceConnectionListener = new PurchaseClient.ServiceConnectionListener() {
            @Override
            public void onConnected() {
                XinydUtils.logE("one store connected");
            }

            @Override
            public void onDisconnected() {
                XinydUtils.logE("one store disconnected");
            }

            @Override
            public void onErrorNeedUpdateException() {
                // When the store client needs an update, the library's update-or-install flow is
                // started from this activity.
                PurchaseClient.launchUpdateOrInstallFlow(activity);
            }
        };

        mPurchaseClient = new PurchaseClient(activity, Constant.OneStoreBase64PublicKey);
        mPurchaseClient.connect(mServiceConnectionListener);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                isBillingSupported();
            }
        });
    }

    /**
     * Asks the store whether billing is available at IAP_API_VERSION. Success sets the flag; each
     * error branch fills BillingErrorMsg, either with the result's text or with a fixed message.
     */
    private void isBillingSupported() {
        mPurchaseClient.isBillingSupportedAsync(IAP_API_VERSION, new PurchaseClient.BillingSupportedListener() {
            @Override
            public void onSuccess() {
                isBillingSupported = true;
            }

            @Override
            public void onError(IapResult result) {
                BillingErrorMsg = result.toString();
            }

            @Override
            public void onErrorRemoteException() {
                XinydUtils.logE("无法连接ONE store服务");
                BillingErrorMsg = "원스토어 서비스에 연결할 수 없습니다.";
            }

            @Override
            public void onErrorSecurityException() {
                XinydUtils.logE("应用状态异常下请求支付");
                BillingErrorMsg = "게임 앱 사용에 오류를 확인였습니다.";
            }
            @Override
            public void onErrorNeedUpdateException() {
                XinydUtils.logE("需要更新ONE store客户端");
                BillingErrorMsg = "원스토어 클라이언트를 업데이트하여야 합니다.";
            }
        });
    }

    /**
     * Asks the store for its IN_APP purchases and hands each one to completeOneStoreOrder, so the
     * platform is told about all of them again. Every error callback is empty, so a failed query
     * is silently dropped.
     */
    public void queryPurchase() {
        // 补单逻辑
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PurchaseClient.QueryPurchaseListener mQueryPurchaseListener = new PurchaseClient.QueryPurchaseListener() {
                    @Override
                    public void onSuccess(List<PurchaseData> purchaseDataList, String productType) {
                        // Only results tagged IN_APP are handled, and the type comparison ignores
                        // case.
                        if (IapEnum.ProductType.IN_APP.getType().equalsIgnoreCase(productType)) {
                            for (PurchaseData purchaseData : purchaseDataList) {
                                completeOneStoreOrder(purchaseData);
                            }
                        }
                    }

                    @Override
                    public void onError(IapResult result) {}

                    @Override
                    public void onErrorRemoteException() {}
                    @Override
                    public void onErrorSecurityException() {}
                    @Override
                    public void onErrorNeedUpdateException() {}
                };
                final String productType = IapEnum.ProductType.IN_APP.getType();
                mPurchaseClient.queryPurchasesAsync(IAP_API_VERSION, productType, mQueryPurchaseListener);
            }
        });
    }

    /**
     * Starts the store purchase flow on the UI thread. orderId goes in as the developer payload,
     * which completeOneStoreOrder later reads back as order_sn. Product name and game user id are
     * passed empty, and promotions are off.
     */
    public void buy(final String orderId, final String productId) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final String productName = "";
                final String productType = IapEnum.ProductType.IN_APP.getType();
                final String gameUserId = "";
                final boolean promotionApplicable = false;
                mPurchaseClient.launchPurchaseFlowAsync(IAP_API_VERSION, mActivity, PURCHASE_REQUEST_CODE, productId,
                        productName, productType, orderId, gameUserId, promotionApplicable, new PurchaseClient.PurchaseFlowListener() {
                            @Override
                            public void onSuccess(PurchaseData purchaseData) {
                                // 支付成功
                                completeOneStoreOrder(purchaseData);
                            }
                            @Override
                            public void onError(IapResult result) {
                                // Store errors are shown to the user as a toast; nothing is
                                // written to the local order table for a failed flow.
                                XinydToastUtil.showMessage(Constant.activity, result.toString());
                            }
                            @Override
                            public void onErrorRemoteException() {
                                XinydUtils.logE("无法连接ONE store服务");
                                XinydToastUtil.showMessage(Constant.activity, "원스토어 서비스에 연결할 수 없습니다.");
                            }
                            @Override
                            public void onErrorSecurityException() {
                                XinydUtils.logE("应用状态异常下请求支付");
                                XinydToastUtil.showMessage(Constant.activity, "게임 앱 사용에 오류를 확인였습니다.");
                            }
                            @Override
                            public void onErrorNeedUpdateException() {
                                XinydUtils.logE("需要更新ONE store客户端");
                                XinydToastUtil.showMessage(Constant.activity, "원스토어 클라이언트를 업데이트하여야 합니다.");
                            }
                        });
            }
        });
    }

    /**
     * Takes the order_sn, purchase id and product id from the store's purchase data. An empty
     * payload falls back to the orderSn field, so the platform still receives an order_sn,
     * possibly an empty one.
     */
    private void completeOneStoreOrder(PurchaseData purchaseData) {
        XinydUtils.logE("purchaseData: " + purchaseData.toString());

        String orderId = purchaseData.getDeveloperPayload(); // 平台请求创建的order_sn
        if (TextUtils.isEmpty(orderId)) {
            orderId = this.orderSn;
        }
        String purchaseId = purchaseData.getPurchaseId();
        String productId = purchaseData.getProductId();
        completeOneStoreOrder(orderId, purchaseId, productId);
    }

    /**
     * Reports one purchase to the platform on a new thread, keeping the network call off the
     * caller's thread. The local row gets order_status 2 when error_code is 0 and 1 for any other
     * code, and is_sandbox 1 whenever purchaseExtra is non-empty. Both outcomes keep a row, and
     * since both statuses are above -1, the list readers return them.
     */
    public void completeOneStoreOrder(final String orderId, final String purchaseId, final String productId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, String> payload = new HashMap<>();
                payload.put("os_type", "android");
                payload.put("appid", Constant.OneStoreAppId);
                payload.put("order_sn", orderId);
                payload.put("package_name", Constant.packageName);
                payload.put("purchase_id", purchaseId);
                payload.put("third_product_id", productId);
                // purchaseExtra is sent as is_sandbox here and also decides the 0 or 1 stored in
                // the local row.
                payload.put("is_sandbox", Constant.purchaseExtra);

                try {
                    String r = XinydUtils.makeRequest(Constant.platformURL, payload, "complete_onestore_order_new"); // 调用平台完成订单
                    JSONObject json = new JSONObject(r);
                    // getInt throws when error_code is missing or not numeric; control then goes
                    // to the catch, and no local row is written.
                    int retcode = json.getInt("error_code");
                    XinydUtils.logE("order_sn:" + orderId + ",r:" + r);
                    if (retcode != 0) {
                        OneStoreOrder order = new OneStoreOrder(Constant.CURRENT_USER.getUserId(), orderId, purchaseId, productId,
                                1, TextUtils.isEmpty(Constant.purchaseExtra)? 0 : 1);
                        OneStoreOrderDBManager.updateOneStoreOrder(mActivity, order);
                        // The failure toast is posted to the UI thread because this code runs on
                        // the background thread.
                        Constant.activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                XinydToastUtil.showMessage(Constant.activity, XinydUtils.getWords("offerFailed"));
                            }
                        });
                    } else {
                        OneStoreOrder order = new OneStoreOrder(Constant.CURRENT_USER.getUserId(), orderId, purchaseId, productId,
                                2, TextUtils.isEmpty(Constant.purchaseExtra)? 0 : 1);
                        OneStoreOrderDBManager.updateOneStoreOrder(mActivity, order);
                    }
                } catch (Exception e) {
                    XinydToastUtil.showMessage(Constant.activity, e.getMessage());
                }
            }
        }).start();
    }

    /**
     * Asks the platform to create an order for the server and gift bag, then calls buy with the
     * returned order_sn and third_product_id. A missing error_code counts as failure through the
     * -1 default. A missing data object throws into the catch, and missing fields become empty
     * strings passed to buy.
     */
    public void doOneStorePurchase(final String serverId, final String giftbagId) {
        XinydUtils.initialUniqueOrder("onestore", serverId, giftbagId, new XinydUtils.OnInitialUniqueOrderListener() {
            @Override
            public void onSuccess(String result) {
                XinydUtils.logE("do onestore purchase res: " + result);
                try {
                    JSONObject json = new JSONObject(result);

                    if(json.optInt("error_code", -1) == 0) {
                        JSONObject data = json.getJSONObject("data");
                        String productId = data.optString("third_product_id", "");
                        String orderId = data.optString("order_sn", "");
                        buy(orderId, productId);
                    } else {
                        XinydToastUtil.showMessage(Constant.activity, json.optString("error_msg", "創建訂單失敗"));
                    }
                } catch (Exception e) {
                    XinydToastUtil.showMessage(Constant.activity, e.getMessage());
                }
            }
            @Override
            public void onFailed(String errorMsg) {
                XinydToastUtil.showMessage(Constant.activity, errorMsg);
            }
        });
    }

    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Only a RESULT_OK reply to this class's purchase request is handed to the client for
        // processing; cancelled or other results are dropped here.
        if (requestCode == PURCHASE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            mPurchaseClient.handlePurchaseData(data);
        }
    }

    /**
     * Ends the store connection opened in the constructor.
     */
    public void onDestory() {
        if (mPurchaseClient != null) {
            mPurchaseClient.terminate();
        }
    }

    private interface OnCreateOrderListener {
        void onSuccess(final String result);
        void onFailed(int errorCode, final String errorMsg);
    }
}

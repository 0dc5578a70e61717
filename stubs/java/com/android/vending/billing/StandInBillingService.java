package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Google Play's in-app billing service (billing service, not rebuilt): the service
 * that the Play Store (package com.android.vending) runs for the bind action
 * com.android.vending.billing.InAppBillingService.BIND, answering IInAppBillingService (API 3).
 * getBuyIntent hands back a PendingIntent for StandInPurchaseActivity, Google Play's purchase
 * screen, which answers cancelled unless a test called standInPay(true). A paid purchase carries the
 * requested SKU and developer payload, gets a new order id and purchase token, is signed with this
 * stand-in's fixed RSA key (SHA1withRSA; its public half is the game's base64EncodedPublicKey in the
 * server stand-in's package info) and stays owned on the device (the Play Store's own storage)
 * until it is consumed; subscriptions stay owned. standInPaid answers what Google reports to a game
 * server about a purchase token.
 */
public class StandInBillingService extends Service {
    static final String EXTRA_PACKAGE = "package_name";
    static final String EXTRA_SKU = "sku";
    static final String EXTRA_TYPE = "type";
    static final String EXTRA_PAYLOAD = "developer_payload";

    private static final int RESULT_OK = 0;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    private static final int RESULT_ITEM_UNAVAILABLE = 4;
    private static final int RESULT_ITEM_ALREADY_OWNED = 7;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    /** PKCS#8 private half of the key pair that signs purchase data. */
    private static final String SIGNING_KEY = "MIIEjRPLNQONYtsoldiO9j4GWUBGRHWVDCvmrvQfYhWSYuNSUMJfU6eok/BEpD85FTkava0EnLI+b553Vdypr2OQT+5D6ocR"
            + "19a9XJYEqP4b05yRmO6A9PGmIXdeLBZ1EM8iIDDanQDPzRr0t4hpJrdseaB8kp8tJE1Bu2+vb05KzS6XkzpyvnKpo5GrHlRq"
            + "C/nNGbWqzhqn5LIyrlPaAu5mwRwjugqAUeS4LKiLkQcMhtwLjbfTtH361/bDxwfv9RtcE95OODCDPyj78slKnIBB2ij2Zgth"
            + "ML8+yIWGCsXfrLXVZhF+6WS7/sMwQc9jOi6PGW6NGBryXfnaBqhFEphqBE2CY48CzJ0iQrMaRUnVqKJdoguEDGYLUr8Y61Zh"
            + "vRIVZ3WJSjIULHOOnkVGHZNci8SbJ7GW1QBJE+Ucb25na/u6IsoVR0irOckdzfVcgFhn4RokohH7slKXFF0qbZBCpuEp4XdD"
            + "rXz1BSVC1ngmD7yyy57Es9hte3Nk+hdDydX7OHLsn1+HOWM1DnB/4B2pvVJDuW7aQ+80Z4lzKvmNMKEAH5ol482s0DHYokLG"
            + "kNY+E3/A0g/WIYd4q+sC8mPQoNuzywhJXa6KgAndkLvK8+3YJRj72eudZtVMBBVClrfSrR3JUz6x3tQ04cw1UA8AXxsWdmh2"
            + "TQOkf3uzxDaU0qPUYZgxZIBa/hiPAYU5HDGuxmDj2UJOxpCc5SKy4nY7h8hJfyWaM7bZDD0qrFQFlFP2GvSGcsXGNheGzU5y"
            + "AfEoSXPVnm0SculVSSQjRCIIltafwACSB4MEg5IZPiayZakRJaKlOdS0YfTSDSSLxgT3uTw5g/WFVVELOXrJY5g7pMVfoZk7"
            + "7Gb+rV0TXGvoCWMkak3dNCdF07drbHJohKDYZQElGxKA9f5i6Q5PbjzBcJYSxLTfnCXc3utqd2xPsoPiIPgjpP0ZEMh33Pkn"
            + "NLNbFmoZSmXJMgkS/J25918I3mKC3sePSUyrElVvFgZ4UNsDvR5CevIgG7DKNvBmFfE4DufRsbPkv7kWAv6uKQkjDrPI5IDn"
            + "eshbd2mhkm5K+DNeamz/VE+JUvkW83EBhlx8AfgsXPCVjN2Gmf/9u5A3CmElVl4D2HpOp5rgYxd0e3+HfPADvUV7/k0UJPcy"
            + "3ICASbbX8PYP6v8FILOF3z1K8rbsS8nIWqEUiiwH+6CCigMCPwZt4szj7tv8e+JlxoaZ9KmF4UTB+2zjLgvMVmiRm6LdiHee"
            + "qx3H0HkoxRPCJngkipUL3qIeWeCOZyv9jtnc/M01q/0G+8ox6i3hCcgAIOX9+lGzWvjLUBjgMC1Zh9IwUGZPGndQ/X31RYb0"
            + "aSko+xKYxHP2r7DpJraycEgGSq/uKNS0dKtJAMS54lEjnaokMnwrV4sX7Oaz31EPuQE3YOMiGqXHbXyRFEcj6frcODmsnT1I"
            + "Aha6udIZoQZZr6YEhqdhLsQbg3lfghtWt0Lu3m6cCfwy63JM1ROQPQYAJNd2eFtvgsCsHG9BTX/mM65eGPdO/OqCGHW+98IF"
            + "Xio/RsA67i8ETjxYIUJv/hSoPxJ8H5tMopVuC7YSrcLi3pg+m52kBW3rHF2qnAUr8olTD9vYF/Olf7DtN+fDnEH=";

    static boolean pay = false;
    /** Purchase data of every paid purchase by purchase token, as Google's servers keep it. */
    private static final Map<String, String> paid = new HashMap<String, String>();

    /** Test hook: true makes purchases succeed, false (the default) answers them as cancelled. */
    public static void standInPay(boolean paidPurchases) {
        pay = paidPurchases;
    }

    /** The purchase data of the paid purchase with this token, or null when Google knows none. */
    public static String standInPaid(String purchaseToken) {
        synchronized (paid) {
            return paid.get(purchaseToken);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new IInAppBillingService.Stub() {
            @Override
            public int isBillingSupported(int apiVersion, String packageName, String type) {
                return apiVersion >= 3 && ("inapp".equals(type) || "subs".equals(type))
                        ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
            }

            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
                Bundle answer = new Bundle();
                // Any non-empty SKU is sold, whereas Google Play answers item unavailable for a
                // SKU that is not set up for the app.
                if (sku == null || sku.isEmpty()) {
                    answer.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
                } else if (owned(StandInBillingService.this, packageName, type, sku, null) >= 0) {
                    answer.putInt("RESPONSE_CODE", RESULT_ITEM_ALREADY_OWNED);
                } else {
                    Intent screen = new Intent(StandInBillingService.this, StandInPurchaseActivity.class);
                    screen.putExtra(EXTRA_PACKAGE, packageName);
                    screen.putExtra(EXTRA_SKU, sku);
                    screen.putExtra(EXTRA_TYPE, type);
                    screen.putExtra(EXTRA_PAYLOAD, developerPayload);
                    answer.putInt("RESPONSE_CODE", RESULT_OK);
                    answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(StandInBillingService.this, 0, screen,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                }
                return answer;
            }

            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
                ArrayList<String> skus = new ArrayList<String>();
                ArrayList<String> data = new ArrayList<String>();
                ArrayList<String> signatures = new ArrayList<String>();
                synchronized (paid) {
                    JSONArray all = owned(StandInBillingService.this);
                    for (int i = 0; i < all.length(); i++) {
                        JSONObject purchase = all.optJSONObject(i);
                        if (purchase.optString(EXTRA_PACKAGE).equals(packageName) && purchase.optString(EXTRA_TYPE).equals(type)) {
                            skus.add(purchase.optString(EXTRA_SKU));
                            data.add(purchase.optString("data"));
                            signatures.add(purchase.optString("signature"));
                        }
                    }
                }
                Bundle answer = new Bundle();
                answer.putInt("RESPONSE_CODE", RESULT_OK);
                answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
                answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
                answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
                return answer;
            }

            @Override
            public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
                synchronized (paid) {
                    int index = owned(StandInBillingService.this, packageName, "inapp", null, purchaseToken);
                    if (index < 0) {
                        return RESULT_ITEM_NOT_OWNED;
                    }
                    JSONArray all = owned(StandInBillingService.this);
                    all.remove(index);
                    save(StandInBillingService.this, all);
                    return RESULT_OK;
                }
            }
        };
    }

    /**
     * Records the paid purchase that the purchase screen's intent asks for and returns its result
     * data: INAPP_PURCHASE_DATA with its INAPP_DATA_SIGNATURE.
     */
    static Intent buy(Context context, Intent request) throws Exception {
        String token = UUID.randomUUID().toString().replace("-", "");
        // Subscription purchases get no autoRenewing field here, which Google Play puts in the
        // purchase data of a subscription.
        String data = new JSONObject()
                .put("orderId", "GPA." + token.substring(0, 4) + "-" + token.substring(4, 8) + "-" + token.substring(8, 12))
                .put("packageName", request.getStringExtra(EXTRA_PACKAGE))
                .put("productId", request.getStringExtra(EXTRA_SKU))
                .put("purchaseTime", System.currentTimeMillis())
                .put("purchaseState", 0)
                .put("developerPayload", request.getStringExtra(EXTRA_PAYLOAD))
                .put("purchaseToken", token)
                .toString();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(KeyFactory.getInstance("RSA").generatePrivate(
                new PKCS8EncodedKeySpec(Base64.decode(SIGNING_KEY, Base64.DEFAULT))));
        signer.update(data.getBytes("UTF-8"));
        String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
        synchronized (paid) {
            JSONArray all = owned(context);
            all.put(new JSONObject().put(EXTRA_PACKAGE, request.getStringExtra(EXTRA_PACKAGE))
                    .put(EXTRA_TYPE, request.getStringExtra(EXTRA_TYPE)).put(EXTRA_SKU, request.getStringExtra(EXTRA_SKU))
                    .put("token", token).put("data", data).put("signature", signature));
            save(context, all);
            paid.put(token, data);
        }
        return new Intent().putExtra("RESPONSE_CODE", RESULT_OK)
                .putExtra("INAPP_PURCHASE_DATA", data)
                .putExtra("INAPP_DATA_SIGNATURE", signature);
    }

    /** Index of the owned purchase with this SKU or token (null: any), or -1. */
    private static int owned(Context context, String packageName, String type, String sku, String token) {
        JSONArray all = owned(context);
        for (int i = 0; i < all.length(); i++) {
            JSONObject purchase = all.optJSONObject(i);
            if (purchase.optString(EXTRA_PACKAGE).equals(packageName) && purchase.optString(EXTRA_TYPE).equals(type)
                    && (sku == null || purchase.optString(EXTRA_SKU).equals(sku))
                    && (token == null || purchase.optString("token").equals(token))) {
                return i;
            }
        }
        return -1;
    }

    private static JSONArray owned(Context context) {
        try {
            return new JSONArray(prefs(context).getString("owned", "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    private static void save(Context context, JSONArray owned) {
        prefs(context).edit().putString("owned", owned.toString()).commit();
    }

    private static SharedPreferences prefs(Context context) {
        // These preferences live in the app's own data, so clearing that data or reinstalling
        // drops every owned purchase, whereas Google Play keeps ownership with the user's account.
        return context.getApplicationContext().getSharedPreferences("com.android.vending.billing", Context.MODE_PRIVATE);
    }
}

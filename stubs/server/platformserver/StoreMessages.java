package platformserver;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.Receipt;
import com.android.vending.billing.StandInBillingService;
import com.onestore.iap.api.PurchaseClient;
import com.onestore.iap.api.PurchaseData;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The platform server stand-in's answers for store billing: the orders of direct Google Play buys
 * (cn_channel_pay, create_subscribe_order) and of store buys by unique order
 * (initial_platform_unique_order for the platform_types of "store_goods"; the China channels answer
 * the others), the completions (complete_google_order, complete_google_subscibe,
 * complete_google_order_new, complete_amazon_order, complete_amazon_order_new,
 * complete_onestore_order_new) and record_reg_id for Amazon push (subtype amazon). A completion pays
 * its order only for a purchase of that order (Google and ONE store: its developer payload is the
 * order number; Amazon: a receipt of the order's product) that the store reports paid, asked here
 * of the store stand-ins as the real server asks the stores; the same purchase completing its order
 * again is answered done, without a second delivery. The products of direct buys are in
 * platform-data.json's "store_goods" by store; the recharge screen's orders name their product by
 * payment_id and product_id in "goods".
 */
final class StoreMessages {

    /** Amazon push registration ids by device id. */
    static final Map<String, String> amazonRegIds = new ConcurrentHashMap<>();

    private static final AtomicInteger nextOrder = new AtomicInteger(1);

    private StoreMessages() {
    }

    static void register(PlatformServer server) throws Exception {
        server.on("cn_channel_pay", request -> googleOrder(server, request, "credit"));
        server.on("create_subscribe_order", request -> googleOrder(server, request, "subscription"));
        for (Iterator<String> it = server.data.getJSONObject("store_goods").keys(); it.hasNext(); ) {
            String store = it.next();
            server.on("initial_platform_unique_order", "platform_type", store, request -> uniqueOrder(server, request, store));
        }

        PlatformServer.Handler completeGoogle = request -> {
            JSONObject order = server.orders.get(request.param("order_sn"));
            JSONObject purchase = json(request.param("purchase"));
            String reported = StandInBillingService.standInPaid(purchase.optString("purchaseToken"));
            if (order == null) {
                return PlatformServer.error(6101, "unknown order");
            }
            if (reported == null || !reported.equals(request.param("purchase")) || purchase.optInt("purchaseState", -1) != 0) {
                return PlatformServer.error(6102, "Google Play reports no such paid purchase");
            }
            if (!purchase.optString("developerPayload").equals(request.param("order_sn"))
                    || !purchase.optString("productId").equals(sku(server, order))) {
                return PlatformServer.error(6103, "the purchase is not of this order");
            }
            return pay(order, "google:" + purchase.getString("purchaseToken"));
        };
        server.on("complete_google_order", completeGoogle);
        server.on("complete_google_subscibe", completeGoogle);
        server.on("complete_google_order_new", completeGoogle);

        PlatformServer.Handler completeAmazon = request -> {
            JSONObject order = server.orders.get(request.param("order_sn"));
            Receipt receipt = PurchasingService.standInPaid(request.param("receipt_id"));
            if (order == null) {
                return PlatformServer.error(6101, "unknown order");
            }
            if (receipt == null || !receipt.toString().equals(request.param("purchase"))) {
                return PlatformServer.error(6102, "Amazon reports no such paid receipt");
            }
            String receiptUse = "amazon:" + receipt.getReceiptId();
            for (JSONObject other : server.orders.values()) {
                if (other != order && receiptUse.equals(other.optString("paid_with"))) {
                    return PlatformServer.error(6103, "the receipt paid another order");
                }
            }
            if (!receipt.toJSON().getString("sku").equals(sku(server, order))) {
                return PlatformServer.error(6103, "the purchase is not of this order");
            }
            return pay(order, receiptUse);
        };
        server.on("complete_amazon_order", completeAmazon);
        server.on("complete_amazon_order_new", completeAmazon);

        server.on("complete_onestore_order_new", request -> {
            JSONObject order = server.orders.get(request.param("order_sn"));
            PurchaseData purchase = PurchaseClient.standInPaid(request.param("purchase_id"));
            if (order == null) {
                return PlatformServer.error(6101, "unknown order");
            }
            if (!server.data.getJSONObject("package_info").getString("onestoreAppId").equals(request.param("appid"))) {
                return PlatformServer.error(6104, "unknown ONE store app " + request.param("appid"));
            }
            if (purchase == null || !purchase.getProductId().equals(request.param("third_product_id"))) {
                return PlatformServer.error(6102, "ONE store reports no such paid purchase");
            }
            if (!request.param("order_sn").equals(purchase.getDeveloperPayload()) || !purchase.getProductId().equals(sku(server, order))) {
                return PlatformServer.error(6103, "the purchase is not of this order");
            }
            return pay(order, "onestore:" + purchase.getPurchaseId());
        });

        server.on("record_reg_id", "subtype", "amazon", request -> {
            if (request.param("reg_id").isEmpty() || request.param("device_id").isEmpty()) {
                return PlatformServer.error(6201, "no reg_id or device_id");
            }
            if (!server.data.getJSONObject("game").getString("package_name").equals(request.param("package_name"))) {
                return PlatformServer.error(6202, "unknown package " + request.param("package_name"));
            }
            amazonRegIds.put(request.param("device_id"), request.param("reg_id"));
            return new JSONObject();
        });
    }

    /**
     * A direct Google Play buy (XinydUtils.buyGoogleGood): the game's Google payment, and the gift
     * bag by giftbag_id, else the one of this class at pay_amount.
     */
    private static JSONObject googleOrder(PlatformServer server, PlatformServer.Request request, String productClass) throws Exception {
        JSONObject info = server.data.getJSONObject("package_info");
        if (!server.accounts.containsKey(request.param("uid"))) {
            return PlatformServer.error(6001, "unknown user");
        }
        if (!info.getString("payment_id").equals(request.param("payment_id")) || !info.getString("currency_name").equals(request.param("currency_name"))) {
            return PlatformServer.error(6002, "not the game's Google Play payment");
        }
        JSONObject goods = goods(server, "google", productClass, request.param("giftbag_id"), request.param("pay_amount"));
        if (goods == null) {
            return PlatformServer.error(6003, "no such goods");
        }
        String sn = newOrder(server, request.param("uid"), request, goods);
        return new JSONObject().put("order_sn", sn)
                .put("initial_res", new JSONObject().put("third_product_id", goods.getString("third_product_id")));
    }

    /** A store buy by unique order (e.g. OneStorePurchase): the store's gift bag by giftbag_id. */
    private static JSONObject uniqueOrder(PlatformServer server, PlatformServer.Request request, String store) throws Exception {
        if (!server.accounts.containsKey(request.param("pay_user_id"))) {
            return PlatformServer.error(6001, "unknown user");
        }
        if (!server.data.getJSONObject("game").getString("package_name").equals(request.param("package_name"))) {
            return PlatformServer.error(6202, "unknown package " + request.param("package_name"));
        }
        JSONObject goods = goods(server, store, null, request.param("giftbag_id"), "");
        if (goods == null) {
            return PlatformServer.error(6003, "no such goods");
        }
        String sn = newOrder(server, request.param("pay_user_id"), request, goods);
        return new JSONObject().put("data", new JSONObject().put("order_sn", sn)
                .put("third_product_id", goods.getString("third_product_id")));
    }

    private static JSONObject goods(PlatformServer server, String store, String productClass, String giftbagId, String payAmount) throws Exception {
        JSONArray all = server.data.getJSONObject("store_goods").getJSONArray(store);
        for (int i = 0; i < all.length(); i++) {
            JSONObject goods = all.getJSONObject(i);
            if ((productClass == null || goods.getString("product_class").equals(productClass))
                    && (giftbagId.isEmpty() || goods.getString("giftbag_id").equals(giftbagId))
                    && (payAmount.isEmpty() ? !giftbagId.isEmpty() : Double.parseDouble(payAmount) == goods.getDouble("pay_amount"))) {
                return goods;
            }
        }
        return null;
    }

    private static String newOrder(PlatformServer server, String uid, PlatformServer.Request request, JSONObject goods) throws Exception {
        String sn = "SO" + System.currentTimeMillis() / 1000 + String.format("%04d", nextOrder.getAndIncrement());
        server.orders.put(sn, new JSONObject().put("order_sn", sn).put("uid", uid)
                .put("pay_amount", goods.getString("pay_amount")).put("currency_name", goods.getString("currency_name"))
                .put("giftbag_id", goods.getString("giftbag_id")).put("third_product_id", goods.getString("third_product_id"))
                .put("server_id", request.param("server_id"))
                .put("channel", json(request.param("extra_data")).optString("channel"))
                .put("create_time", String.valueOf(System.currentTimeMillis() / 1000)).put("paid", false));
        return sn;
    }

    /** The store product of an order: its own, or for a recharge-screen order that of its goods. */
    private static String sku(PlatformServer server, JSONObject order) throws Exception {
        if (order.has("third_product_id")) {
            return order.getString("third_product_id");
        }
        JSONArray all = server.data.getJSONArray("goods");
        for (int i = 0; i < all.length(); i++) {
            JSONObject goods = all.getJSONObject(i);
            if (goods.optString("payment_id").equals(order.optString("payment_id"))
                    && goods.optString("product_id").equals(order.optString("product_id"))) {
                return goods.optString("extra");
            }
        }
        return "";
    }

    /** Pays the order with this purchase; the purchase that paid it already is answered done. */
    private static JSONObject pay(JSONObject order, String purchase) throws Exception {
        synchronized (order) {
            if (order.optBoolean("paid")) {
                return purchase.equals(order.optString("paid_with")) ? new JSONObject()
                        : PlatformServer.error(6105, "the order was paid already");
            }
            order.put("paid", true).put("paid_with", purchase);
            return new JSONObject();
        }
    }

    private static JSONObject json(String text) {
        try {
            return new JSONObject(text);
        } catch (Exception e) {
            return new JSONObject();
        }
    }
}

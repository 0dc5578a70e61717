package platformserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The platform server stand-in's answers for the recharge screen and its payment methods:
 * get_resource (product tips), create_order and create_order_for_web, check_order_status_for_wxpay,
 * and the web payment page under pay/web/. (get_product_price_info and check_order_status are in
 * StartupMessages.) Orders go into server.orders, unpaid; a payment method pays one only where its
 * provider answers here (a prepaid card that covers the price). Payment types as in the data:
 * 1 Google Play, 2 web, 3 bank transfer, 4 virtual bank account, 5 prepaid card, 6 WeChat Pay.
 */
final class PurchaseMessages {

    private static final AtomicInteger nextOrder = new AtomicInteger(1);

    private PurchaseMessages() {
    }

    static void register(PlatformServer server) {
        // Prepaid cards already spent, and what cards paid so far toward uid/payment_id/product_id.
        Set<String> usedCards = ConcurrentHashMap.newKeySet();
        Map<String, Double> cardPaid = new ConcurrentHashMap<>();

        server.on("get_resource", request -> {
            JSONObject resources = server.data.getJSONObject("resources");
            String name = request.param("resource_name");
            return resources.has(name) ? new JSONObject().put("resource", resources.getString(name))
                    : PlatformServer.error(5001, "no resource " + name);
        });

        // XinydMid gives create_order and create_order_for_web the same id, so the server may name
        // either; the bank transfer form (create_order_for_web) is the one with a bank_account.
        PlatformServer.Handler createOrder = request -> {
            if (!server.accounts.containsKey(request.param("uid"))) {
                return PlatformServer.error(5002, "unknown user");
            }
            JSONObject method = find(server.data.getJSONArray("payment_methods"), "payment_id", request.param("payment_id"));
            JSONObject goods = null;
            JSONArray all = server.data.getJSONArray("goods");
            for (int i = 0; i < all.length() && method != null; i++) {
                JSONObject g = all.getJSONObject(i);
                if (g.getString("payment_id").equals(request.param("payment_id")) && g.getString("product_id").equals(request.param("product_id"))) {
                    goods = g;
                }
            }
            if (goods == null || goods.getDouble("pay_amount") != Double.parseDouble(request.param("pay_amount"))) {
                return PlatformServer.error(5003, "no such goods for this payment method");
            }
            JSONObject payData = new JSONObject(request.payload.optString("pay_method_data", "{}"));
            int type = method.getInt("payment_type");
            if (payData.has("bank_account") != (type == 3)) {
                return PlatformServer.error(5004, "order form does not fit the payment method");
            }
            if (type == 3 && (payData.optString("bank_account").isEmpty() || payData.optString("name").isEmpty()
                    || payData.optString("bank_name").isEmpty() || payData.optLong("pay_time") <= 0)) {
                return PlatformServer.error(5005, "please fill in the account, name and bank of your transfer");
            }
            String sn = "QO" + System.currentTimeMillis() / 1000 + String.format("%04d", nextOrder.getAndIncrement());
            JSONObject order = new JSONObject().put("order_sn", sn).put("uid", request.param("uid"))
                    .put("pay_amount", goods.getString("pay_amount")).put("currency_name", request.param("currency_name"))
                    .put("payment_id", request.param("payment_id")).put("product_id", request.param("product_id"))
                    .put("server_id", request.param("server_id"))
                    .put("channel", new JSONObject(request.payload.optString("extra_data", "{}")).optString("channel"))
                    .put("create_time", String.valueOf(System.currentTimeMillis() / 1000)).put("paid", false)
                    .put("pay_method_data", payData);
            JSONObject reply = new JSONObject().put("order_sn", sn);
            switch (type) {
                case 1:
                    reply.put("initial_res", new JSONObject().put("third_product_id", goods.optString("extra")));
                    break;
                case 2:
                    reply.put("initial_res", "http://127.0.0.1:" + server.port() + "/pay/web/?order_sn=" + sn);
                    break;
                case 4:
                    reply.put("initial_res", "Transfer " + goods.getString("display_price") + " to the virtual account 8808"
                            + sn.substring(sn.length() - 8) + " (Bank Central Asia) within 24 hours. Order " + sn + ".");
                    break;
                case 5:
                    reply.put("initial_res", payByCard(server, usedCards, cardPaid, order, goods.getDouble("pay_amount"), payData));
                    break;
                case 6:
                    if (!goods.optString("extra").equals(payData.optString("third_product_id"))) {
                        return PlatformServer.error(5006, "unknown WeChat product");
                    }
                    JSONObject prepay = new JSONObject().put("prepayid", "wx" + PlatformServer.md5("prepay" + sn).substring(0, 24))
                            .put("partnerid", server.data.getString("wechat_partner_id"))
                            .put("noncestr", PlatformServer.md5("nonce" + sn).substring(0, 16))
                            .put("timestamp", order.getString("create_time"));
                    prepay.put("sign", PlatformServer.md5(prepay.getString("prepayid") + prepay.getString("noncestr")
                            + prepay.getString("timestamp") + server.clientSecret));
                    order.put("prepayid", prepay.getString("prepayid"));
                    reply.put("initial_res", prepay.toString());
                    break;
                default:
                    break;
            }
            server.orders.put(sn, order);
            return reply;
        };
        server.on("create_order", createOrder);
        server.on("create_order_for_web", createOrder);

        // The client asks after WeChat Pay answered; WeChat's own server tells this one (a test
        // sets the order paid for it).
        server.on("check_order_status_for_wxpay", request -> {
            JSONObject order = server.orders.get(request.param("order_sn"));
            return order != null && order.optBoolean("paid") ? new JSONObject()
                    : PlatformServer.error(5007, "order not paid");
        });

        // The web payment provider's page that WebViewFragment opens; it only shows the order.
        server.onPath("pay/web", (exchange, body) -> {
            String query = exchange.getRequestURI().getQuery();
            JSONObject order = server.orders.get(query == null ? "" : query.replace("order_sn=", ""));
            String html = order == null ? "<html><body>Unknown order</body></html>"
                    : "<html><body><p>Order " + order.getString("order_sn") + ": " + order.getString("pay_amount") + " "
                    + order.getString("currency_name") + "</p><button onclick=\"close_self.closeSelf(false)\">Back to the game</button></body></html>";
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            return html.getBytes(StandardCharsets.UTF_8);
        });
    }

    /**
     * A prepaid card's result (initial_res): error_code 0 when the card completes the price (the
     * order is paid), 1 when it pays part (pay_amount: paid so far), 2 when the card was already
     * spent, 3 when card number or password is wrong.
     */
    private static JSONObject payByCard(PlatformServer server, Set<String> usedCards, Map<String, Double> cardPaid,
                                        JSONObject order, double price, JSONObject payData) throws Exception {
        JSONObject card = find(server.data.getJSONArray("prepaid_cards"), "card_id", payData.optString("cardId"));
        if (card == null || !card.getString("card_pwd").equals(payData.optString("cardPwd"))) {
            return new JSONObject().put("error_code", 3).put("error_msg", "The card number or password is wrong").put("pay_amount", 0);
        }
        if (!usedCards.add(card.getString("card_id"))) {
            return new JSONObject().put("error_code", 2).put("error_msg", "This card was already used").put("pay_amount", 0);
        }
        String key = order.getString("uid") + "/" + order.getString("payment_id") + "/" + order.getString("product_id");
        double paid = cardPaid.getOrDefault(key, 0.0) + card.getDouble("value");
        if (paid < price) {
            cardPaid.put(key, paid);
            return new JSONObject().put("error_code", 1).put("pay_amount", paid);
        }
        cardPaid.remove(key);
        order.put("paid", true);
        return new JSONObject().put("error_code", 0).put("error_msg", "Top-up succeeded").put("pay_amount", paid);
    }

    private static JSONObject find(JSONArray list, String key, String value) throws Exception {
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).getString(key).equals(value)) {
                return list.getJSONObject(i);
            }
        }
        return null;
    }
}

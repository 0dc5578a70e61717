package platformserver;

import com.tencent.ysdk.api.YSDKApi;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The platform server stand-in's answers for China channel mode: cn_channel_login,
 * initial_platform_unique_order for
 * the channels, query_player_info (xiaomi), query_tencent_money and complete_tencent_order.
 * Each channel's settings are in platform-data.json's "channel_sdks", keyed by platform_type; the
 * package info sends the one that "channel_sdk" holds (a test puts one of them there). A channel
 * account is kept as the binding platform_type -> the channel's user id. Tencent's game coins are
 * kept by the YSDK stand-in (the coin account that the real server asks), so query_tencent_money
 * reads them there and complete_tencent_order spends them there.
 */
final class ChannelMessages {

    /** The login_info field that names the channel's user, by platform_type. */
    private static final Map<String, String> USER_FIELD = Map.of("hw", "playerId", "xiaomi", "uid", "oppo", "ssoid",
            "qihoo", "access_token", "vivo", "auth_token", "amigo", "amigo_token", "uc", "uc_token", "tencent", "openid");
    /** Game coins that one unit of pay_amount buys on tencent (the game recharges amount * 10). */
    private static final int TENCENT_COINS = 10;

    private ChannelMessages() {
    }

    static void register(PlatformServer server) {
        AtomicInteger nextOrder = new AtomicInteger(1);
        // The tencent login_info by open id, to check the open key of the money messages.
        Map<String, JSONObject> tencentLogins = new ConcurrentHashMap<>();

        server.on("cn_channel_login", request -> {
            String type = request.param("platform_type");
            String field = USER_FIELD.get(type);
            JSONObject info = request.param("login_info").startsWith("{") ? new JSONObject(request.param("login_info")) : null;
            if (field == null || channel(server, type) == null) {
                return PlatformServer.error(5001, "unknown platform_type " + type);
            }
            if (info == null || info.length() == 0 || info.optString(field).isEmpty()) {
                return PlatformServer.error(5002, "no login_info");
            }
            for (Iterator<String> it = info.keys(); it.hasNext(); ) {
                String key = it.next();
                if (info.optString(key).isEmpty()) return PlatformServer.error(5002, "login_info has no " + key);
            }
            String channelUser = info.optString(field);
            PlatformServer.Account account = account(server, type, channelUser);
            if (account == null) {
                account = server.newAccount();
                account.tpUsers.put(type, channelUser);
            }
            if (type.equals("tencent")) tencentLogins.put(channelUser, info);
            request.startSession(account, PlatformServer.md5("session" + account.uid + System.nanoTime()));
            return new JSONObject().put("uid", account.uid);
        });

        server.on("initial_platform_unique_order", request -> {
            String type = request.param("platform_type");
            JSONObject channel = channel(server, type);
            PlatformServer.Account account = server.sessionAccount(request);
            String amount = request.param("pay_amount");
            if (channel == null) {
                return PlatformServer.error(5001, "unknown platform_type " + type);
            }
            if (account == null || !account.uid.equals(request.param("pay_user_id")) || !account.tpUsers.containsKey(type)) {
                return PlatformServer.error(5003, "not logged in through " + type);
            }
            if (number(amount) <= 0 || request.param("server_id").isEmpty()) {
                return PlatformServer.error(5004, "no pay_amount or server_id");
            }
            if (!channel.getString("currency_name").equals(request.param("currency_name"))) {
                return PlatformServer.error(5005, "currency_name is not " + channel.getString("currency_name"));
            }
            String sn = "CN" + (100000 + nextOrder.getAndIncrement());
            String giftbag = request.param("giftbag_id");
            String product = amount + " " + channel.getString("currency_name");
            server.orders.put(sn, new JSONObject().put("order_sn", sn).put("uid", account.uid).put("pay_amount", amount)
                    .put("channel", type).put("server_id", request.param("server_id")).put("giftbag_id", giftbag)
                    .put("create_time", String.valueOf(System.currentTimeMillis() / 1000)).put("paid", false));
            JSONObject reply = new JSONObject().put("order_sn", sn);
            JSONObject data = new JSONObject();
            switch (type) {
                case "hw":
                    String productNo = giftbag.isEmpty() ? "P" + amount : giftbag;
                    data.put("productNo", productNo).put("requestId", sn).put("companyName", channel.getString("company_name"))
                            .put("extra", account.uid).put("sign", PlatformServer.md5(channel.getString("app_id") + sn + productNo));
                    break;
                case "xiaomi":
                    data.put("server_id", request.param("server_id")).put("pay_amount", amount).put("order_sn", sn);
                    break;
                case "oppo":
                    data.put("order_sn", sn).put("attach", account.uid).put("pay_amount", amount).put("product_name", product)
                            .put("product_desc", product + " on server " + request.param("server_id"))
                            .put("product_callbackurl", channel.getString("notify_url"));
                    break;
                case "qihoo":
                    data.put("qihoo_user_id", account.tpUsers.get(type)).put("pay_amount", amount).put("product_name", product)
                            .put("product_id", giftbag).put("notify_uri", channel.getString("notify_url"))
                            .put("app_name", channel.getString("app_name")).put("user_name", account.name.isEmpty() ? account.uid : account.name);
                    reply.put("order_id", sn);
                    break;
                case "vivo":
                    data.put("product_name", product).put("product_desc", product + " on server " + request.param("server_id"))
                            .put("pay_amount", amount).put("appId", channel.getString("app_id")).put("transNo", sn)
                            .put("sign", PlatformServer.md5(channel.getString("app_id") + sn + amount + channel.getString("app_key")));
                    break;
                case "amigo":
                    return reply.put("initial_res", new JSONObject().put("submit_time", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date())));
                case "tencent":
                    data.put("order_sn", sn).put("pay_amount", amount).put("giftbag_id", giftbag)
                            .put("pay_method_data", request.param("pay_method_data"));
                    break;
                default:
                    data.put("order_sn", sn).put("pay_amount", amount);
                    break;
            }
            return reply.put("data", data);
        });

        server.on("query_player_info", request -> {
            PlatformServer.Account account = account(server, "xiaomi", request.param("uid"));
            if (account == null || request.param("server_id").isEmpty()) {
                return PlatformServer.error(5006, "no such player");
            }
            return new JSONObject().put("data", new JSONObject().put("roleId", account.uid).put("roleName", account.name)
                    .put("zoneName", "S" + request.param("server_id")));
        });

        server.on("query_tencent_money", request -> {
            JSONObject refused = checkTencentKey(request, tencentLogins);
            if (refused != null) return refused;
            String openId = request.param("openid");
            return new JSONObject().put("data", new JSONObject().put("balance", YSDKApi.standInBalance(openId))
                    .put("save_amt", YSDKApi.standInSaveAmt(openId)));
        });

        server.on("complete_tencent_order", request -> {
            JSONObject refused = checkTencentKey(request, tencentLogins);
            if (refused != null) return refused;
            JSONObject channel = channel(server, "tencent");
            JSONObject order = server.orders.get(request.param("order_sn"));
            if (order == null || !order.getString("uid").equals(request.param("uid")) || !order.getString("channel").equals("tencent")) {
                return PlatformServer.error(5008, "no such order");
            }
            if (order.optBoolean("paid")) {
                return PlatformServer.error(5009, "order already paid");
            }
            if (!channel.getString("payment_id").equals(request.param("payment_id"))
                    || !channel.getString("currency_name").equals(request.param("currency_name"))) {
                return PlatformServer.error(5005, "payment_id or currency_name does not match");
            }
            double amount = number(request.param("amount"));
            if (amount <= 0 || amount != number(order.getString("pay_amount"))) {
                return PlatformServer.error(5004, "amount is not the order's");
            }
            if (!YSDKApi.standInSpend(request.param("openid"), (int) amount * TENCENT_COINS)) {
                return PlatformServer.error(5010, "balance too low");
            }
            order.put("paid", true);
            return new JSONObject().put("initial_res", new JSONObject().put("order_sn", order.getString("order_sn"))
                    .put("pay_amount", order.getString("pay_amount")));
        });
    }

    /** The channel's settings, or null for a platform_type that is not a channel. */
    private static JSONObject channel(PlatformServer server, String type) {
        JSONObject channels = server.data.optJSONObject("channel_sdks");
        return channels == null || type.isEmpty() ? null : channels.optJSONObject(type);
    }

    /** The account bound to the channel's user, or null. */
    private static PlatformServer.Account account(PlatformServer server, String type, String channelUser) {
        for (PlatformServer.Account a : server.accounts.values()) {
            if (!channelUser.isEmpty() && channelUser.equals(a.tpUsers.get(type))) return a;
        }
        return null;
    }

    /** Null when the open key is the one the open id logged in with (QQ: pay token, WeChat: access token). */
    private static JSONObject checkTencentKey(PlatformServer.Request request, Map<String, JSONObject> tencentLogins) throws Exception {
        JSONObject login = tencentLogins.get(request.param("openid"));
        String accountType = request.param("account_type");
        String key = accountType.equals("qq") ? "pay_token" : accountType.equals("weixin") ? "access_token" : null;
        if (login == null || key == null || !accountType.equals(login.optString("platform"))
                || !login.optString(key).equals(request.param("openkey")) || request.param("pf").isEmpty()
                || request.param("pfkey").isEmpty()) {
            return PlatformServer.error(5007, "open key check failed");
        }
        return null;
    }

    private static double number(String text) {
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}

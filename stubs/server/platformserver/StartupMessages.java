package platformserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The platform server stand-in's answers for startup and package info: get_game_package_info,
 * get_payment_info, get_payment_method_list, get_product_price_info, check_order_status,
 * batch_request, is_allowed_upload with home_api/upload_sdk_logs, home_api/receive_sdk_error_info
 * and send_information_to_website.
 */
final class StartupMessages {

    private StartupMessages() {
    }

    static void register(PlatformServer server) {
        server.on("get_game_package_info", request -> {
            JSONObject game = server.data.getJSONObject("game");
            if (!game.getString("package_name").equals(request.param("package_name"))) {
                return PlatformServer.error(2001, "unknown package " + request.param("package_name"));
            }
            // A first install ("IFTFT") gets a new device id; a known install keeps its own.
            String deviceId = "IFTFT".equals(request.param("sdk_flag")) || request.param("device_id").isEmpty()
                    ? UUID.randomUUID().toString().replace("-", "") : request.param("device_id");
            JSONObject reply = new JSONObject()
                    .put("device_id", deviceId)
                    .put("recorded_cpu_type", request.param("cpu_type").isEmpty() ? 0 : 1)
                    .put("package_info", server.data.getJSONObject("package_info"));
            if (server.data.has("channel_sdk")) reply.put("channel_sdk", server.data.getJSONObject("channel_sdk"));
            return reply;
        });

        server.on("get_payment_info", request ->
                new JSONObject().put("payment_info", server.data.getJSONObject("payment_info")));

        server.on("get_payment_method_list", request -> {
            JSONArray methods = new JSONArray();
            JSONArray all = server.data.getJSONArray("payment_methods");
            for (int i = 0; i < all.length(); i++) {
                JSONObject method = all.getJSONObject(i);
                String osType = method.optString("os_type", "");
                if (osType.isEmpty() || osType.equals(request.param("os_type"))) methods.put(method);
            }
            return new JSONObject().put("payment_method_list", methods)
                    .put("payment_area", server.data.getJSONObject("payment_area"));
        });

        server.on("get_product_price_info", request -> {
            JSONArray tokens = new JSONArray(new JSONObject(request.param("product")).optString("token", "[]"));
            Set<String> wanted = new HashSet<>();
            for (int i = 0; i < tokens.length(); i++) wanted.add(tokens.getString(i));
            JSONArray goods = new JSONArray();
            JSONArray all = server.data.getJSONArray("goods");
            for (int i = 0; i < all.length(); i++) {
                JSONObject item = all.getJSONObject(i);
                if (wanted.isEmpty() || wanted.contains(item.getString("product_id"))) goods.put(item);
            }
            return new JSONObject().put("product_price_info", goods);
        });

        server.on("check_order_status", request -> {
            JSONArray list = new JSONArray(request.param("order_list"));
            JSONArray results = new JSONArray();
            for (int i = 0; i < list.length(); i++) {
                String sn = list.getString(i);
                JSONObject order = server.orders.get(sn);
                results.put(new JSONObject().put("order_sn", sn)
                        .put("get_payment", order != null && order.optBoolean("paid") ? 1 : 0)
                        .put("pay_amount", order == null ? "0" : order.optString("pay_amount", "0"))
                        .put("channel", order == null ? "" : order.optString("channel"))
                        .put("create_time", order == null ? "0" : order.optString("create_time", "0")));
            }
            return new JSONObject().put("order_check_res", results);
        });

        server.on("batch_request", request -> {
            JSONArray batch = new JSONArray(request.param("batch"));
            JSONArray results = new JSONArray();
            for (int i = 0; i < batch.length(); i++) {
                results.put(server.dispatch(request.api, new JSONObject(batch.getJSONObject(i).getString("body")), request.cookies));
            }
            return new JSONObject().put("results", results);
        });

        server.on("is_allowed_upload", request -> server.data.optBoolean("allow_log_upload", true)
                ? new JSONObject() : PlatformServer.error(3001, "log upload is off"));

        server.on("send_information_to_website", request ->
                request.param("msg").isEmpty() ? PlatformServer.error(3002, "empty msg") : new JSONObject());

        server.onPath("home_api/upload_sdk_logs", (exchange, body) -> {
            Map<String, PlatformServer.Part> parts = PlatformServer.multipart(exchange, body);
            PlatformServer.Part file = parts.get("log_file");
            if (file == null || file.filename == null) {
                return PlatformServer.error(3003, "no log_file").toString().getBytes(StandardCharsets.UTF_8);
            }
            return new JSONObject().put("error_code", 0).toString().getBytes(StandardCharsets.UTF_8);
        });

        server.onPath("home_api/receive_sdk_error_info", (exchange, body) -> {
            JSONObject report = new JSONObject(new String(body, StandardCharsets.UTF_8));
            JSONObject reply = report.has("type") && report.has("game_id")
                    ? new JSONObject().put("error_code", 0) : PlatformServer.error(3004, "bad report");
            return reply.toString().getBytes(StandardCharsets.UTF_8);
        });
    }
}

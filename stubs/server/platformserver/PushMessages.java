package platformserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The platform server stand-in's answers for push and diagnostics: record_push_data (a push
 * received or clicked), record_reg_id (a device's push token) and the multipart
 * home_api/batch_request on the backup URL (ping reports with a game's log file).
 */
public final class PushMessages {

    /** Push tokens by device id. */
    public static final Map<String, String> regIds = new ConcurrentHashMap<>();
    /** Batch forms with their log file, as {"fields", "batch", "filename", "content"}. */
    public static final List<JSONObject> batchUploads = Collections.synchronizedList(new ArrayList<>());

    private PushMessages() {
    }

    static void register(PlatformServer server) {
        server.on("record_push_data", request -> {
            if (request.param("notice_id").isEmpty()) return PlatformServer.error(4001, "no notice_id");
            if (!request.param("type").equals("receive") && !request.param("type").equals("click")) {
                return PlatformServer.error(4002, "unknown type " + request.param("type"));
            }
            return new JSONObject();
        });

        server.on("record_reg_id", request -> {
            if (request.param("reg_id").isEmpty() || request.param("device_id").isEmpty()) {
                return PlatformServer.error(4003, "no reg_id or device_id");
            }
            regIds.put(request.param("device_id"), request.param("reg_id"));
            return new JSONObject();
        });

        // Each batch entry {"method", "params"} gets its answer {"error", "error_description"}
        // in "response", in order; upload_sdk_logs takes the form's log_file.
        server.onPath("home_api/batch_request", (exchange, body) -> {
            Map<String, PlatformServer.Part> parts = PlatformServer.multipart(exchange, body);
            PlatformServer.Part file = parts.get("log_file");
            JSONArray batch = new JSONArray(parts.containsKey("batch") ? parts.get("batch").text() : "[]");
            JSONArray response = new JSONArray();
            for (int i = 0; i < batch.length(); i++) {
                JSONObject entry = batch.getJSONObject(i);
                JSONObject params = entry.optJSONObject("params");
                String method = entry.optString("method");
                String failure = null;
                if (params == null || !params.has("game_id") || !params.has("device_id")) {
                    failure = "no game_id or device_id";
                } else if (method.equals("upload_sdk_logs")) {
                    if (file == null || file.filename == null) failure = "no log_file";
                } else if (!method.equals("receive_sdk_error_info")) {
                    failure = "unknown method " + method;
                }
                response.put(new JSONObject().put("error", failure == null ? 0 : 4004)
                        .put("error_description", failure == null ? "" : failure));
            }
            if (file != null) {
                JSONObject fields = new JSONObject();
                for (Map.Entry<String, PlatformServer.Part> e : parts.entrySet()) {
                    if (e.getValue().filename == null && !e.getKey().equals("batch")) fields.put(e.getKey(), e.getValue().text());
                }
                batchUploads.add(new JSONObject().put("fields", fields).put("batch", batch)
                        .put("filename", file.filename).put("content", file.text()));
            }
            return new JSONObject().put("response", response).toString().getBytes(StandardCharsets.UTF_8);
        });
    }
}

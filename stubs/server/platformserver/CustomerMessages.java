package platformserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The platform server stand-in's answers for customer service, help documents and uploads.
 * Help documents come from platform-data.json's "help_documents": each has an id, an update_time,
 * and its title and content by language (en_EN when the asked language is missing).
 * The chat (server/customer_api/, for the signed-in uid): the robot answers texts from
 * "customer_service" (a greeting, answers by keyword, one when no keyword matches); game master
 * messages are kept per server, and a game master's reply is one that a test posts with
 * {@link #gmReply}. Uploaded pictures are kept and served by plain GET.
 */
public final class CustomerMessages {

    private static final Map<PlatformServer, CustomerMessages> chats = Collections.synchronizedMap(new WeakHashMap<>());

    /** The chat with game masters by msg_id: {"uid", "msg_id", "send_time", "msg_type", "message", "is_question", "is_done"[, "grade"]}. */
    public final Map<Long, JSONObject> messages = new ConcurrentSkipListMap<>();
    /** Uploaded files by the name in their URL. */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final AtomicLong nextId = new AtomicLong(1);

    private CustomerMessages() {
    }

    /** The chat of this server. */
    public static CustomerMessages of(PlatformServer server) {
        return chats.get(server);
    }

    /**
     * A game master's text to the player uid; with needsRating the question counts as answered
     * (is_done 1) and waits for the player's grade. Returns its msg_id.
     */
    public long gmReply(String uid, String text, boolean needsRating) throws Exception {
        return add(uid, "text", text, 0, needsRating ? 1 : 0).getLong("msg_id");
    }

    private JSONObject add(String uid, String type, String text, int isQuestion, int isDone) throws Exception {
        long id = nextId.getAndIncrement();
        JSONObject message = new JSONObject().put("uid", uid).put("msg_id", id).put("send_time", System.currentTimeMillis() / 1000)
                .put("msg_type", type).put("message", text).put("is_question", isQuestion).put("is_done", isDone);
        messages.put(id, message);
        return message;
    }

    private JSONArray after(String uid, long startId, long except) {
        JSONArray list = new JSONArray();
        for (JSONObject m : messages.values()) {
            if (m.optString("uid").equals(uid) && m.optLong("msg_id") > startId && m.optLong("msg_id") != except) list.put(m);
        }
        return list;
    }

    static void register(PlatformServer server) throws Exception {
        CustomerMessages chat = new CustomerMessages();
        chats.put(server, chat);
        JSONObject robot = server.data.getJSONObject("customer_service");

        server.on("get_list_of_help_system", request -> {
            JSONArray list = new JSONArray();
            JSONArray documents = server.data.getJSONArray("help_documents");
            for (int i = 0; i < documents.length(); i++) {
                JSONObject document = documents.getJSONObject(i);
                list.put(new JSONObject().put("id", document.getInt("id"))
                        .put("update_time", document.getLong("update_time"))
                        .put("title", inLanguage(document.getJSONObject("title"), request.param("lang"))));
            }
            return new JSONObject().put("help_list", list);
        });

        server.on("get_content_of_help_system", request -> {
            JSONArray documents = server.data.getJSONArray("help_documents");
            for (int i = 0; i < documents.length(); i++) {
                JSONObject document = documents.getJSONObject(i);
                if (String.valueOf(document.getInt("id")).equals(request.param("id"))) {
                    return new JSONObject().put("id", document.getInt("id"))
                            .put("content", inLanguage(document.getJSONObject("content"), request.param("lang")));
                }
            }
            return PlatformServer.error(3001, "no help document " + request.param("id"));
        });

        server.on("start_robot_chat", request -> {
            if (!signedIn(server, request)) return PlatformServer.error(401, "please log in again");
            return new JSONObject().put("reply_msg", new JSONObject().put("time", System.currentTimeMillis() / 1000)
                    .put("msg_type", "text").put("message", robot.getString("robot_greeting")));
        });

        server.on("send_msg_to_robot", request -> {
            if (!signedIn(server, request)) return PlatformServer.error(401, "please log in again");
            String text = request.param("message");
            if (!request.param("msg_type").equals("text") || text.trim().isEmpty()) {
                return PlatformServer.error(5001, "empty message or not a text");
            }
            String answer = robot.getString("robot_unknown");
            JSONArray answers = robot.getJSONArray("robot_answers");
            search:
            for (int i = 0; i < answers.length(); i++) {
                JSONArray keywords = answers.getJSONObject(i).getJSONArray("keywords");
                for (int k = 0; k < keywords.length(); k++) {
                    if (text.toLowerCase().contains(keywords.getString(k))) {
                        answer = answers.getJSONObject(i).getString("answer");
                        break search;
                    }
                }
            }
            return new JSONObject().put("reply_msg", new JSONObject().put("msg_id", 0).put("send_time", System.currentTimeMillis() / 1000)
                    .put("msg_type", "text").put("message", answer));
        });

        // this_msg is the player's message as kept; extra_msg_list holds the uid's other messages
        // after start_msg_id (all of them when it is missing).
        server.on("send_msg_to_gm", request -> {
            if (!signedIn(server, request)) return PlatformServer.error(401, "please log in again");
            String type = request.param("msg_type");
            if (!type.equals("text") && !type.equals("photo") || request.param("message").trim().isEmpty()) {
                return PlatformServer.error(5001, "empty message or unknown msg_type");
            }
            JSONObject message = chat.add(request.param("uid"), type, request.param("message"), 1, 0);
            return new JSONObject().put("this_msg", message)
                    .put("extra_msg_list", chat.after(request.param("uid"), request.payload.optLong("start_msg_id", 0), message.getLong("msg_id")));
        });

        server.on("get_msg_for_gm", request -> {
            if (!signedIn(server, request)) return PlatformServer.error(401, "please log in again");
            JSONObject condition = new JSONObject(request.payload.optString("query_condition", "{}"));
            return new JSONObject().put("msg_list", chat.after(request.param("uid"), condition.optLong("start_msg_id", 0), 0));
        });

        // A grade from 0 to 5 for a game master's answer that waits for one; -1 declines.
        server.on("grade_for_gm", request -> {
            if (!signedIn(server, request)) return PlatformServer.error(401, "please log in again");
            JSONObject message = chat.messages.get(request.payload.optLong("msg_id", 0));
            if (message == null || !message.optString("uid").equals(request.param("uid")) || message.optInt("is_done") != 1) {
                return PlatformServer.error(5004, "no answer waiting for a grade: " + request.param("msg_id"));
            }
            double grade = request.payload.optDouble("grade", -2);
            if (grade != -1 && (grade < 0 || grade > 5)) return PlatformServer.error(5005, "bad grade " + request.param("grade"));
            message.put("is_done", 2).put("grade", grade);
            return new JSONObject();
        });

        // Multipart: uploaded_file and the signed game_id, client_id, device_id, time. The answer
        // reads "error" (0) and "url"; a refusing server refuses uploads too.
        server.onPath("home_api/upload_customer_files", (exchange, body) -> {
            Map<String, PlatformServer.Part> parts = PlatformServer.multipart(exchange, body);
            PlatformServer.Part file = parts.get("uploaded_file");
            JSONObject answer;
            if (server.refuseAllWith != 0) {
                answer = new JSONObject().put("error", server.refuseAllWith).put("error_description", "server refused");
            } else if (!uploadSignOk(server, parts)) {
                answer = new JSONObject().put("error", 1001).put("error_description", "sign error");
            } else if (file == null || file.filename == null || file.content.length == 0) {
                answer = new JSONObject().put("error", 4005).put("error_description", "no uploaded_file");
            } else {
                String name = chat.nextId.getAndIncrement() + "_" + file.filename;
                chat.files.put(name, file.content);
                answer = new JSONObject().put("error", 0)
                        .put("url", "http://" + exchange.getRequestHeaders().getFirst("Host") + "/customer_files/" + name);
            }
            return answer.toString().getBytes(StandardCharsets.UTF_8);
        });

        server.onPath("customer_files/", (exchange, body) -> {
            String name = exchange.getRequestURI().getPath().replaceAll("^.*/", "");
            byte[] file = chat.files.get(name);
            if (file == null) throw new FileNotFoundException(name);
            return file;
        });
    }

    private static boolean signedIn(PlatformServer server, PlatformServer.Request request) {
        PlatformServer.Account account = server.sessionAccount(request);
        return account != null && account.uid.equals(request.param("uid"));
    }

    private static boolean uploadSignOk(PlatformServer server, Map<String, PlatformServer.Part> parts) {
        TreeMap<String, String> sorted = new TreeMap<>();
        for (Map.Entry<String, PlatformServer.Part> e : parts.entrySet()) {
            if (e.getValue().filename == null && !e.getKey().equals("sign")) sorted.put(e.getKey(), e.getValue().text());
        }
        sorted.put("client_secret", server.clientSecret);
        StringBuilder text = new StringBuilder();
        for (Iterator<Map.Entry<String, String>> it = sorted.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, String> e = it.next();
            text.append(e.getKey()).append('=').append(e.getValue()).append(it.hasNext() ? "&" : "");
        }
        return parts.containsKey("sign") && PlatformServer.md5(text.toString()).equals(parts.get("sign").text());
    }

    private static String inLanguage(JSONObject texts, String lang) throws Exception {
        return texts.has(lang) ? texts.getString(lang) : texts.getString("en_EN");
    }
}

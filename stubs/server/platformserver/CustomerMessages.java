package platformserver;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The platform server stand-in's answers for customer service, help documents and uploads.
 * Help documents come from platform-data.json's "help_documents": each has an id, an update_time,
 * and its title and content by language (en_EN when the asked language is missing).
 */
final class CustomerMessages {

    private CustomerMessages() {
    }

    static void register(PlatformServer server) {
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
    }

    private static String inLanguage(JSONObject texts, String lang) throws Exception {
        return texts.has(lang) ? texts.getString(lang) : texts.getString("en_EN");
    }
}

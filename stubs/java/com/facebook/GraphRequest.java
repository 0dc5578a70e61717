package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.facebook.login.LoginManager;

import java.net.HttpURLConnection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK's GraphRequest (Graph API, not rebuilt). executeAsync answers on
 * the main Looper from what the stand-in keeps: "me" is the account set with
 * LoginManager.standInAccount, "me/friends" and "me/invitable_friends" come from standInFriends.
 * A token that is not that account's token gets a 400 error, as does an unknown path. The
 * "fields" parameter selects the keys of each object and "limit" caps the list.
 */
public class GraphRequest {

    /**
     * Test hook: the friends of the stand-in account, each a Graph user object such as
     * {"id":"…","name":"…","picture":{"data":{"url":"…"}},"installed":true}. Friends with
     * "installed" true use the app and are listed by me/friends; the others are listed by
     * me/invitable_friends. "installed" itself is only returned when asked for in "fields".
     */
    public static final List<JSONObject> standInFriends = new CopyOnWriteArrayList<JSONObject>();

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    public interface GraphJSONArrayCallback {
        void onCompleted(JSONArray objects, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private final Callback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, String graphPath, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, final GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, "me", new Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                if (callback != null) {
                    callback.onCompleted(response.getJSONObject(), response);
                }
            }
        });
    }

    public static GraphRequest newMyFriendsRequest(AccessToken accessToken, final GraphJSONArrayCallback callback) {
        return new GraphRequest(accessToken, "me/friends", new Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                if (callback != null) {
                    JSONObject body = response.getJSONObject();
                    callback.onCompleted(body == null ? null : body.optJSONArray("data"), response);
                }
            }
        });
    }

    public static GraphRequest newGraphPathRequest(AccessToken accessToken, String graphPath, Callback callback) {
        return new GraphRequest(accessToken, graphPath, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters == null ? new Bundle() : new Bundle(parameters);
    }

    /**
     * Returns nothing, where the SDK returns a GraphRequestAsyncTask; the answer is built on the
     * main Looper, not fetched over the network.
     */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                GraphResponse response = answer();
                if (callback != null) {
                    callback.onCompleted(response);
                }
            }
        });
    }

    private GraphResponse answer() {
        String path = graphPath == null ? "" : graphPath.replaceAll("^/+|/+$", "");
        try {
            Profile user = accessToken == null ? null : LoginManager.profileForToken(accessToken.getToken());
            if (user == null) {
                return error(path, "Invalid OAuth access token.");
            }
            String fields = parameters.getString("fields");
            if (path.equals("me")) {
                JSONObject me = new JSONObject();
                me.put("id", user.getId());
                me.put("name", user.getName());
                // Fields other than id and name are dropped without notice by select, where the
                // Graph API can return more, such as first_name, for the same request.
                return new GraphResponse(path, HttpURLConnection.HTTP_OK, select(me, fields));
            }
            if (path.equals("me/friends") || path.equals("me/invitable_friends")) {
                boolean installed = path.equals("me/friends");
                int limit = Integer.MAX_VALUE;
                if (!TextUtils.isEmpty(parameters.getString("limit"))) {
                    limit = Integer.parseInt(parameters.getString("limit"));
                }
                // No paging object is added to the body, unlike the Graph API's list answers, so
                // every match up to limit arrives at once.
                JSONArray data = new JSONArray();
                for (JSONObject friend : standInFriends) {
                    if (friend.optBoolean("installed") == installed && data.length() < limit) {
                        data.put(select(friend, fields));
                    }
                }
                return new GraphResponse(path, HttpURLConnection.HTTP_OK, new JSONObject().put("data", data));
            }
            return error(path, "Unknown path components: /" + path);
        } catch (JSONException | NumberFormatException e) {
            return error(path, e.getMessage());
        }
    }

    /** The keys named in fields (all but "installed" when fields is empty). */
    private static JSONObject select(JSONObject source, String fields) throws JSONException {
        JSONObject result = new JSONObject();
        if (TextUtils.isEmpty(fields)) {
            Iterator<String> keys = source.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (!key.equals("installed")) {
                    result.put(key, source.get(key));
                }
            }
        } else {
            for (String field : fields.split(",")) {
                String key = field.trim();
                // A field the object lacks is skipped without notice; the Graph API answers an
                // error for a field that does not exist.
                if (source.has(key)) {
                    result.put(key, source.get(key));
                }
            }
        }
        return result;
    }

    private static GraphResponse error(String path, String message) {
        JSONObject body = new JSONObject();
        try {
            // Only message is set; a Graph API error also carries a type and a code.
            body.put("error", new JSONObject().put("message", message));
        } catch (JSONException e) {
            // a plain string always goes in
        }
        return new GraphResponse(path, HttpURLConnection.HTTP_BAD_REQUEST, body);
    }
}

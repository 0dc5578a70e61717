package com.vk.sdk.api;

import android.os.Handler;
import android.os.Looper;

import com.vk.sdk.VKSdk;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the VK SDK's VKRequest: answers the VK API methods the tree calls (users.get,
 * friends.get) from the signed-in user and VKSdk.standInFriends, on the main Looper; an error
 * when no one is signed in.
 */
public class VKRequest {
    private final String method;
    private final VKParameters parameters;

    public VKRequest(String method, VKParameters parameters) {
        this.method = method;
        this.parameters = parameters;
    }

    public abstract static class VKRequestListener {
        public void onComplete(VKResponse response) {
        }

        public void onError(VKError error) {
        }

        public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
        }
    }

    /**
     * The parameters are never read here, so asked fields or user ids change nothing, unlike the
     * VK API, which answers by them; there are no network calls or retries, so attemptFailed is
     * never called.
     */
    public void executeWithListener(final VKRequestListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                JSONObject user = VKSdk.signedInUser();
                if (user == null) {
                    listener.onError(new VKError("User authorization failed: no one is signed in"));
                    return;
                }
                try {
                    JSONObject json = new JSONObject();
                    if ("users.get".equals(method)) {
                        json.put("response", new JSONArray().put(user));
                    } else if ("friends.get".equals(method)) {
                        JSONArray items = new JSONArray();
                        synchronized (VKSdk.standInFriends) {
                            for (JSONObject friend : VKSdk.standInFriends) {
                                items.put(friend);
                            }
                        }
                        json.put("response", new JSONObject().put("count", items.length()).put("items", items));
                    } else {
                        listener.onError(new VKError("Unknown method: " + method));
                        return;
                    }
                    listener.onComplete(new VKResponse(json));
                } catch (JSONException e) {
                    listener.onError(new VKError(e.getMessage()));
                }
            }
        });
    }
}

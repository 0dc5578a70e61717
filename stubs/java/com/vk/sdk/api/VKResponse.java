package com.vk.sdk.api;

import org.json.JSONObject;

/** Stand-in for the VK SDK's VKResponse: the JSON a VK API method answered. */
public class VKResponse {
    public JSONObject json;

    public VKResponse(JSONObject json) {
        this.json = json;
    }
}

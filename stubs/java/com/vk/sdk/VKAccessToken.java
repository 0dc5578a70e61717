package com.vk.sdk;

/** Stand-in for the VK SDK's VKAccessToken: the signed-in user's access token. */
public class VKAccessToken {
    public final String accessToken;

    public VKAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }
}

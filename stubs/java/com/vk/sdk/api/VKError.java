package com.vk.sdk.api;

/** Stand-in for the VK SDK's VKError: why a sign-in, request or share did not succeed. */
public class VKError {
    public String errorMessage;

    public VKError(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}

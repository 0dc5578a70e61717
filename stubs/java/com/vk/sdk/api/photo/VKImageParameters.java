package com.vk.sdk.api.photo;

/** Stand-in for the VK SDK's VKImageParameters: how an uploaded image is encoded. */
public class VKImageParameters {
    private final String format;

    private VKImageParameters(String format) {
        this.format = format;
    }

    public static VKImageParameters pngImage() {
        return new VKImageParameters("png");
    }
}

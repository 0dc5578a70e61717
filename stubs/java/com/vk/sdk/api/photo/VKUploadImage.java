package com.vk.sdk.api.photo;

import android.graphics.Bitmap;

/** Stand-in for the VK SDK's VKUploadImage: an image to attach to a post. */
public class VKUploadImage {
    private final Bitmap image;
    private final VKImageParameters parameters;

    public VKUploadImage(Bitmap image, VKImageParameters parameters) {
        this.image = image;
        this.parameters = parameters;
    }
}

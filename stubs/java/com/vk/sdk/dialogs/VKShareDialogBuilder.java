package com.vk.sdk.dialogs;

import android.app.FragmentManager;
import android.os.Handler;
import android.os.Looper;

import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.photo.VKUploadImage;

/**
 * Stand-in for the VK SDK's VKShareDialogBuilder: show() answers the listener on the main Looper,
 * as VKShareDialog's hook decides. A post needs a signed-in user (else onVkShareError); its id is
 * the count of posts made so far.
 */
public class VKShareDialogBuilder {
    private CharSequence text;
    private String linkTitle;
    private String linkUrl;
    private VKUploadImage[] images;
    private VKShareDialog.VKShareDialogListener listener;

    public VKShareDialogBuilder setText(CharSequence text) {
        this.text = text;
        return this;
    }

    public VKShareDialogBuilder setAttachmentLink(String title, String url) {
        linkTitle = title;
        linkUrl = url;
        return this;
    }

    public VKShareDialogBuilder setAttachmentImages(VKUploadImage[] images) {
        this.images = images;
        return this;
    }

    public VKShareDialogBuilder setShareDialogListener(VKShareDialog.VKShareDialogListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Nothing is shown and the text, link and images are never sent, unlike the VK SDK, whose
     * dialog lets the user edit and post them; manager and tag are ignored.
     */
    public void show(FragmentManager manager, String tag) {
        final VKShareDialog.VKShareDialogListener answer = listener;
        if (answer == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!VKShareDialog.post) {
                    answer.onVkShareCancel();
                } else if (VKSdk.signedInUser() == null) {
                    answer.onVkShareError(new VKError("User authorization failed: no one is signed in"));
                } else {
                    answer.onVkShareComplete(++VKShareDialog.postsMade);
                }
            }
        });
    }
}

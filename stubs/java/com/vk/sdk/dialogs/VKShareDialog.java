package com.vk.sdk.dialogs;

import com.vk.sdk.api.VKError;

/**
 * Stand-in for the VK SDK's share dialog (share, not rebuilt): the listener it answers, and the
 * test hook that decides the answer. It cancels unless a test called standInPost(true).
 */
public class VKShareDialog {
    static boolean post = false;
    static int postsMade = 0;

    /** Test hook: true makes the dialog post, false (the default) cancels it. */
    public static void standInPost(boolean posted) {
        post = posted;
    }

    public interface VKShareDialogListener {
        void onVkShareComplete(int postId);

        void onVkShareCancel();

        void onVkShareError(VKError error);
    }
}

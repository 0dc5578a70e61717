package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the Facebook SDK's ShareDialog (not rebuilt). show keeps the content in
 * shownContents and the share screen is cancelled, unless a test set a post id with
 * standInPostId, in which case it succeeds with that id. The result is posted on the main Looper
 * to CallbackManager.onActivityResult of the CallbackManager given to registerCallback.
 */
public class ShareDialog {

    private static final String EXTRA_POST_ID = "com.facebook.share.stand_in.POST_ID";

    /** Everything shown, oldest first, for tests to read back. */
    public static final List<ShareContent> shownContents = new CopyOnWriteArrayList<ShareContent>();

    private static volatile String postId;

    private volatile CallbackManager callbackManager;

    /**
     * The activity is ignored; show opens no screen.
     */
    public ShareDialog(Activity activity) {
    }

    /** Test hook: a post id makes later shares succeed with it; null (the default) cancels them. */
    public static void standInPostId(String id) {
        postId = id;
    }

    /** Link shares can be shown; nothing else is offered by the stand-in. */
    public static boolean canShow(Class<? extends ShareContent> contentType) {
        return contentType != null && ShareLinkContent.class.isAssignableFrom(contentType);
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Sharer.Result> callback) {
        this.callbackManager = callbackManager;
        if (callbackManager == null) {
            return;
        }
        callbackManager.registerHandler(CallbackManager.SHARE_REQUEST_CODE, new CallbackManager.ResultHandler() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_CANCELED) {
                    callback.onCancel();
                } else if (resultCode != Activity.RESULT_OK || data == null) {
                    callback.onError(new FacebookException("share failed, result code " + resultCode));
                } else {
                    callback.onSuccess(new Sharer.Result(data.getStringExtra(EXTRA_POST_ID)));
                }
            }
        });
    }

    public void show(ShareContent content) {
        shownContents.add(content);
        final String id = postId;
        final CallbackManager manager = callbackManager;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Without an earlier registerCallback no result arrives at all.
                if (manager == null) {
                    return;
                }
                if (id == null) {
                    manager.onActivityResult(CallbackManager.SHARE_REQUEST_CODE, Activity.RESULT_CANCELED, null);
                } else {
                    manager.onActivityResult(CallbackManager.SHARE_REQUEST_CODE, Activity.RESULT_OK,
                            new Intent().putExtra(EXTRA_POST_ID, id));
                }
            }
        });
    }
}

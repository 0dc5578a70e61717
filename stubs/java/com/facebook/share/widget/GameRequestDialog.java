package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.model.GameRequestContent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the Facebook SDK's GameRequestDialog (not rebuilt). show keeps the request in
 * shownContents and the request screen is cancelled, unless a test set a request id with
 * standInRequestId, in which case it succeeds with that id. The result is posted on the main
 * Looper to CallbackManager.onActivityResult of the CallbackManager given to registerCallback.
 */
public class GameRequestDialog {

    private static final String EXTRA_REQUEST_ID = "com.facebook.share.stand_in.REQUEST_ID";

    /** Every request shown, oldest first, for tests to read back. */
    public static final List<GameRequestContent> shownContents = new CopyOnWriteArrayList<GameRequestContent>();

    private static volatile String requestId;

    private volatile CallbackManager callbackManager;

    /** A sent request: the id the service gave it. */
    public static final class Result {

        /**
         * Carries only the request id; the SDK's Result also lists the recipients.
         */
        private final String requestId;

        Result(String requestId) {
            this.requestId = requestId;
        }

        public String getRequestId() {
            return requestId;
        }
    }

    /**
     * The activity is ignored; show opens no screen.
     */
    public GameRequestDialog(Activity activity) {
    }

    /** Test hook: a request id makes later requests succeed with it; null (the default) cancels them. */
    public static void standInRequestId(String id) {
        requestId = id;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Result> callback) {
        this.callbackManager = callbackManager;
        if (callbackManager == null) {
            return;
        }
        callbackManager.registerHandler(CallbackManager.GAME_REQUEST_REQUEST_CODE, new CallbackManager.ResultHandler() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_CANCELED) {
                    callback.onCancel();
                } else if (resultCode != Activity.RESULT_OK || data == null) {
                    callback.onError(new FacebookException("game request failed, result code " + resultCode));
                } else {
                    callback.onSuccess(new Result(data.getStringExtra(EXTRA_REQUEST_ID)));
                }
            }
        });
    }

    /**
     * No check is made on content, so a request with a null message goes through, which the SDK's
     * validation rejects.
     */
    public void show(GameRequestContent content) {
        shownContents.add(content);
        final String id = requestId;
        final CallbackManager manager = callbackManager;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Without an earlier registerCallback no result arrives at all.
                if (manager == null) {
                    return;
                }
                if (id == null) {
                    manager.onActivityResult(CallbackManager.GAME_REQUEST_REQUEST_CODE, Activity.RESULT_CANCELED, null);
                } else {
                    manager.onActivityResult(CallbackManager.GAME_REQUEST_REQUEST_CODE, Activity.RESULT_OK,
                            new Intent().putExtra(EXTRA_REQUEST_ID, id));
                }
            }
        });
    }
}

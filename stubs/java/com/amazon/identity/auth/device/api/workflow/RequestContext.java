package com.amazon.identity.auth.device.api.workflow;

import android.content.Context;

import com.amazon.identity.auth.device.api.authorization.AuthCancellation;
import com.amazon.identity.auth.device.api.authorization.AuthorizeListener;
import com.amazon.identity.auth.device.api.authorization.AuthorizeResult;

/**
 * Stand-in for Login with Amazon's RequestContext: holds the registered listener, and delivers an
 * authorization's answer to it on the next onResume (the app coming back from the sign-in).
 */
public class RequestContext {
    private final Context context;
    private AuthorizeListener listener;
    private boolean answerPending;
    private AuthorizeResult pendingResult;

    private RequestContext(Context context) {
        this.context = context;
    }

    public static RequestContext create(Context context) {
        return new RequestContext(context);
    }

    public void registerListener(AuthorizeListener authorizeListener) {
        listener = authorizeListener;
    }

    /** Called by AuthorizationManager: a null result is a cancelled sign-in. */
    public void standInAnswerOnResume(AuthorizeResult result) {
        pendingResult = result;
        answerPending = true;
    }

    public void onResume() {
        if (!answerPending || listener == null) {
            return;
        }
        AuthorizeResult result = pendingResult;
        answerPending = false;
        pendingResult = null;
        if (result != null) {
            listener.onSuccess(result);
        } else {
            listener.onCancel(new AuthCancellation("The user cancelled the sign-in"));
        }
    }
}

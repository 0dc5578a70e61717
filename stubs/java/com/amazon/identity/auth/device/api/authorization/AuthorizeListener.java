package com.amazon.identity.auth.device.api.authorization;

import com.amazon.identity.auth.device.AuthError;

/** Stand-in for Login with Amazon's AuthorizeListener, registered on a RequestContext. */
public interface AuthorizeListener {
    void onSuccess(AuthorizeResult result);

    void onError(AuthError error);

    void onCancel(AuthCancellation cancellation);
}

package com.sina.weibo.sdk.auth;

/** Stand-in for the Weibo SDK's WbAuthListener: the answer of SsoHandler.authorize. */
public interface WbAuthListener {
    void onSuccess(Oauth2AccessToken token);

    void cancel();

    void onFailure(WbConnectErrorMessage errorMessage);
}

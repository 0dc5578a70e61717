package com.facebook;

/** Stand-in for the Facebook SDK's FacebookCallback: the result of a login, share or game request. */
public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}

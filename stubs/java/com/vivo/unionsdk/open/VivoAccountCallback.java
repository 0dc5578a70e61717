package com.vivo.unionsdk.open;

/** Stand-in for the vivo SDK's account callback (not rebuilt): sign-in, sign-out and cancel. */
public interface VivoAccountCallback {
    void onVivoAccountLogin(String userName, String openid, String authToken);

    void onVivoAccountLogout(int resultCode);

    void onVivoAccountLoginCancel();
}

package com.gionee.gamesdk;

/** Stand-in for the Gionee SDK's signed-in account (not rebuilt): its token. */
public class AccountInfo {
    public String mToken;
}

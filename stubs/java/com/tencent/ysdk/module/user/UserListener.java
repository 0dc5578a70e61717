package com.tencent.ysdk.module.user;

/** Stand-in for YSDK's user listener (not rebuilt): sign-in, wake-up and relation results. */
public interface UserListener {
    void OnLoginNotify(UserLoginRet ret);

    void OnWakeupNotify(WakeupRet ret);

    void OnRelationNotify(UserRelationRet relationRet);
}

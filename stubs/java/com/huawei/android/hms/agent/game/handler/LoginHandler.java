package com.huawei.android.hms.agent.game.handler;

import com.huawei.hms.support.api.entity.game.GameUserData;

/**
 * Stand-in for the HMS agent's game sign-in callback (not rebuilt): retCode 0 with the signed-in
 * player, any other code without one.
 */
public interface LoginHandler {
    void onResult(int retCode, GameUserData userData);

    void onChange();
}

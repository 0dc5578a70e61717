/*
 * With the server refusing every request from before the app starts, startup must end unsuccessful
 * after four package-info requests, and a later getGamePackageInfo call must report onFailed.
 */
package com.bravalio.platform.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.bravalio.platform.android.utility.XinydUtils;
import com.quasavel.gameofmafia.GameTestBase;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class StartupFailureTest extends GameTestBase {

    @Test
    public void aRefusingServerEndsStartupUnsuccessfulAfterTheLastRetry() throws Exception {
        server.refuseAllWith = 5000;
        startApp();
        waitUntil("startup to give up", () -> Constant.isStartUpFinished);
        assertFalse(Constant.isStartUpSuccessed);
        // Four requests in all: the first attempt and its retries, every one refused.
        assertEquals(4, server.received("get_game_package_info").size());

        List<String> results = new ArrayList<>();
        Xinyd.getGamePackageInfo(new XinydUtils.OnGetGamePackageInfoListener() {
            public void onSuccess() {
                results.add("success");
            }

            public void onFailed() {
                results.add("failed");
            }
        });
        waitUntil("package info answer", () -> !results.isEmpty());
        // The list printing as [failed] shows that onFailed ran exactly once and that onSuccess
        // never ran.
        assertEquals("[failed]", results.toString());
    }
}

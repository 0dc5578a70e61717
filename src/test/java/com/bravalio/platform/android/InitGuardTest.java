/*
 * Calls Xinyd.init six times, each time with one argument made invalid, then expects init to be
 * reported unfinished and both startup and a parameter getter to be refused with
 * XinydCallMethodBeforeInitException. Init state is read from static fields, so the outcome
 * depends on no earlier init in the same JVM having succeeded.
 */
package com.bravalio.platform.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.app.Activity;

import com.bravalio.platform.android.exception.XinydCallMethodBeforeInitException;
import com.bravalio.platform.android.extra.ExtraParamsProvider;
import com.quasavel.gameofmafia.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** No init in this JVM succeeds, so every guarded call must throw. */
@RunWith(RobolectricTestRunner.class)
public class InitGuardTest {

    @Test
    public void refusedInitsLeaveEveryCallGuarded() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String id = MainActivity.CLIENT_ID, secret = MainActivity.CLIENT_SECRET;
        int game = MainActivity.GAME_ID, platform = MainActivity.PLATFORM_ID;
        // Each call keeps every argument valid except one: here a null activity, then a zero game
        // id, a zero platform id, an empty client id and an empty secret. This first call uses the
        // ten-argument overload.
        Xinyd.init(null, game, "en_EN", platform, id, secret, false, "normal", "", "");
        Xinyd.init(activity, 0, "en_EN", platform, id, secret, false);
        Xinyd.init(activity, game, "en_EN", 0, id, secret, false);
        Xinyd.init(activity, game, "en_EN", platform, "", secret, false);
        Xinyd.init(activity, game, "en_EN", platform, id, "", false);
        // A platform id with no URL in the settings is refused too.
        Xinyd.init(activity, game, "en_EN", Xinyd.Platform.GAME168, id, secret, false);

        assertFalse(Constant.isInitFinished);
        try {
            Xinyd.startup();
            fail("startup before init");
        } catch (XinydCallMethodBeforeInitException expected) {
        }
        try {
            ExtraParamsProvider.getClientID();
            fail("getter before init");
        } catch (XinydCallMethodBeforeInitException expected) {
        }
    }
}

package com.quasavel.gameofmafia;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import com.bravalio.platform.android.Constant;
import com.bravalio.platform.android.utility.emulatorchecker.EmulatorCheckService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.function.BooleanSupplier;

import platformserver.PlatformServer;

/**
 * Starts the platform server stand-in on the port that the app's settings name, and the game the
 * way Android starts it (MyApplication, then MainActivity). Each test class runs in its own JVM
 * (surefire reuseForks=false), so the library's static state carries over only between the
 * methods of one class.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase {

    protected PlatformServer server;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startServer() throws Exception {
        server = new PlatformServer(PlatformServer.PORT).start();
    }

    @After
    public void stopServer() {
        // Startup runs on worker threads; it ends before the server does, so that it can't reach
        // into the next test.
        if (controller != null) waitUntil("startup to end", () -> Constant.isStartUpFinished);
        server.stop();
    }

    protected MainActivity startApp() {
        // A device has an ANDROID_ID and mounted shared storage; Robolectric's has neither.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5f2a9c4e7b1d3086");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The library keeps its state in static fields; a new start begins its startup anew.
        Constant.isStartUpFinished = false;
        Constant.isStartUpSuccessed = false;
        // Android runs the library's bound service for its emulator check; Robolectric needs the
        // binder handed in.
        EmulatorCheckService checkService = Robolectric.buildService(EmulatorCheckService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), EmulatorCheckService.class), checkService.onBind(null));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    /** Runs the main looper until the condition holds (worker threads post their results there). */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        fail("timed out waiting for " + what);
    }
}

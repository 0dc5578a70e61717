/*
 * Runs the game's start path end to end and prints what happens instead of asserting. The steps
 * are startApp, a wait for the library's startup flag, a login request whose listener prints each
 * outcome, and a dump of every window's view tree. main runs the class through JUnitCore so the
 * same path works from a command line; it prints failure traces and exits with 0 only when the run
 * passed.
 */
package com.quasavel.gameofmafia;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.bravalio.platform.android.Constant;
import com.bravalio.platform.android.Xinyd;
import com.bravalio.platform.android.XinydResponse;
import com.bravalio.platform.android.exception.XinydCallMethodBeforeInitException;
import com.bravalio.platform.android.exception.XinydLoginException;
import com.bravalio.platform.android.model.XinydUser;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The README's start command: starts the platform server stand-in, then the game as Android starts
 * it (MyApplication, MainActivity) under Robolectric, waits for the library's startup, asks for a
 * login as the game does and prints what the screen shows.
 */
public class AppStart extends GameTestBase {

    @Test
    public void start() {
        startApp();
        System.out.println("MainActivity started; init finished: " + Constant.isInitFinished);
        waitUntil("startup", () -> Constant.isStartUpFinished);
        System.out.println("startup finished: " + Constant.isStartUpFinished + ", successful: " + Constant.isStartUpSuccessed);
        // The game asks for a login once startup is done; the login screen shows.
        try {
            // The checked exception is rethrown unchecked, so a login refused before init fails
            // the run instead of passing silently.
            Xinyd.login(new Xinyd.XydLoginListener() {
                @Override
                public void onComplete(XinydResponse response, XinydUser user) {
                    System.out.println("login result: " + response.getErrorCodeHex() + " " + response.getMsg() + ", user " + user);
                }

                @Override
                public void onException(XinydLoginException e) {
                    System.out.println("login exception: " + e.getMessage());
                }

                @Override
                public void onFail(int errorCode, String errorMessage) {
                    System.out.println("login failed: " + errorCode + " " + errorMessage);
                }
            }, true);
        } catch (XinydCallMethodBeforeInitException e) {
            throw new IllegalStateException(e);
        }
        // Runs the main looper's queued tasks so the login screen is laid out before it is
        // printed.
        shadowOf(Looper.getMainLooper()).idle();
        printScreen();
    }

    /** Prints each window's views with their texts, top window last. */
    static void printScreen() {
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames()) {
            System.out.println("window " + name);
            print(windows.getRootView(name), "  ");
        }
    }

    private static void print(View view, String indent) {
        // A hidden or gone view is skipped together with all its children, so only views that
        // could be on screen are printed.
        if (view.getVisibility() != View.VISIBLE) return;
        // Only TextViews and their subclasses, such as Button or EditText, add their quoted text
        // after the class name.
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + text);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent + "  ");
        }
    }

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppStart.class);
        for (Failure failure : result.getFailures()) System.out.println(failure.getTrace());
        // The exit code lets a calling script tell a failed run from a passing one.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}

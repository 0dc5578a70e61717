/*
 * Runs the game under Robolectric against a local PlatformServer, then drives and reads the
 * library's screens for the test classes that extend this one. Every test gets a new server in
 * startServer, while startApp clears the library's static startup flags, supplies device pieces
 * Robolectric lacks and builds MainActivity into activity, which nextStarted and rechargeScreen
 * then read started intents from. The helpers idle the main looper before reading views, because
 * worker threads post their results there, and waitUntil is the polling loop they all share.
 * Window lookups search the topmost "Panel:" root, and the recharge helpers find
 * PurchaseActivity's list rows by their joined texts.
 */
package com.quasavel.gameofmafia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bravalio.platform.android.Constant;
import com.bravalio.platform.android.PurchaseActivity;
import com.bravalio.platform.android.Xinyd;
import com.bravalio.platform.android.XinydMid;
import com.bravalio.platform.android.XinydResponse;
import com.bravalio.platform.android.utility.XinydUtils;
import com.bravalio.platform.android.utility.emulatorchecker.EmulatorCheckService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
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

    /**
     * Replaced in every startServer and stopped in every stopServer, so each test talks to its own
     * instance.
     */
    protected PlatformServer server;
    /**
     * Stays null until startApp runs; stopServer uses that null to skip waiting for startup in
     * tests that never started the game.
     */
    protected ActivityController<MainActivity> controller;
    /**
     * The game screen whose started-activity stack nextStarted and rechargeScreen read; null
     * before startApp.
     */
    protected MainActivity activity;

    @Before
    public void startServer() throws Exception {
        // Runs before every test, including those that never call startApp, so the server is
        // already up when any startup begins.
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
        // Both flags are cleared because waitUntil callers and stopServer poll isStartUpFinished,
        // and a true left by an earlier method of the same class would let them pass before this
        // start's startup has run.
        Constant.isStartUpSuccessed = false;
        // Android runs the library's bound service for its emulator check; Robolectric needs the
        // binder handed in.
        EmulatorCheckService checkService = Robolectric.buildService(EmulatorCheckService.class).create().get();
        // Maps the service's component name to the binder from onBind, so a bindService call for
        // EmulatorCheckService connects to checkService.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), EmulatorCheckService.class), checkService.onBind(null));
        // setup() runs create, start, postCreate, resume and visible at once, so all the
        // preparation above has to be in place before this line.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    /**
     * The next activity of this class that the library (or a stand-in) started; the started
     * activities are a stack, and other starts before it are passed over.
     */
    protected Intent nextStarted(Class<? extends Activity> screen) {
        // A one-element array lets the lambda, which can't assign a local variable, hand the
        // matching intent out.
        Intent[] next = new Intent[1];
        waitUntil(screen.getSimpleName() + " to start", () -> {
            // Each call pops one intent, so starts of other classes are consumed and lost, while a
            // later start of the same class stays for the next call; when nothing matches, the
            // loop ends on null and waitUntil idles and tries again.
            for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
                // Implicit intents have a null component and are skipped like starts of other
                // classes.
                if (started.getComponent() != null && started.getComponent().getClassName().equals(screen.getName())) {
                    next[0] = started;
                    return true;
                }
            }
            return false;
        });
        // Never null here, because on a timeout waitUntil's fail throws before this line is
        // reached.
        return next[0];
    }

    /** Runs the main looper until the condition holds (worker threads post their results there). */
    public static void waitUntil(String what, BooleanSupplier condition) {
        // A thirty-second deadline on the wall clock, since the worker threads run in real time.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            // Idling first runs whatever the workers posted since the last pass, so the condition
            // sees their results.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                // The short sleep gives worker threads time to post; at 20 ms a pass, the deadline
                // allows roughly 1500 passes.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt aborts the wait as an error instead of letting it loop on.
                throw new IllegalStateException(e);
            }
        }
        // Reached only when the deadline passes without the condition holding; fail throws, so a
        // caller never returns normally after a timeout.
        fail("timed out waiting for " + what);
    }

    /** Asserts that a library response is the given message's answer with this error code. */
    protected static void assertCode(String mid, int errorCode, XinydResponse response) {
        // The message id goes in the upper 16 bits and the error code in the lower ones, because
        // << binds tighter than |: for a mid of 0x12 and error 5, this gives 0x120005 and the text
        // "0x120005".
        assertEquals("0x" + Integer.toHexString(XinydMid.mid(mid) << 16 | errorCode), response.getErrorCodeHex());
    }

    protected static String words(String key) {
        // Shorthand for XinydUtils.getWords, so subclasses can compare against the library's text
        // for a key.
        return XinydUtils.getWords(key);
    }

    protected static void assertToast(String text) {
        // Idles first so that a toast posted by a worker's callback has been shown; only the
        // latest toast is compared.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    /** The root view of the top library window over the game, or null when none shows. */
    protected static View screen() {
        shadowOf(Looper.getMainLooper()).idle();
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        // Roots are listed in the order they were added, so walking from the end finds the most
        // recently added library window.
        String[] names = windows.getViewRootNames();
        for (int i = names.length - 1; i >= 0; i--) {
            // Only roots named with the "Panel:" prefix count, so the game's own window is skipped
            // and null means that no library window shows.
            if (names[i].startsWith("Panel:")) return windows.getRootView(names[i]);
        }
        return null;
    }

    /** The first shown view with this text (or, for a field, this hint). */
    protected static View find(View view, String text) {
        // A hidden or gone view is skipped together with its whole subtree, so text on an
        // invisible view is never matched.
        if (view.getVisibility() != View.VISIBLE) return null;
        // An EditText is a TextView, so it matches either by its text or by its hint;
        // String.valueOf turns a null hint into "null" rather than throwing.
        if (view instanceof TextView && (text.equals(String.valueOf(((TextView) view).getText()))
                || view instanceof EditText && text.equals(String.valueOf(((EditText) view).getHint())))) {
            return view;
        }
        // The search is depth-first in child order, so when several views show the same text, the
        // first in layout order wins.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Fails the test instead of returning null when no library window or no matching view shows.
     */
    protected static View view(String text) {
        View screen = screen();
        assertNotNull("no library window shows", screen);
        View found = find(screen, text);
        assertNotNull("no \"" + text + "\" on the screen", found);
        return found;
    }

    /**
     * Searches only the top library window, so a view with the same id in the game's own window is
     * never returned.
     */
    protected static View byId(int id) {
        View screen = screen();
        assertNotNull("no library window shows", screen);
        View view = screen.findViewById(id);
        assertNotNull("no view 0x" + Integer.toHexString(id) + " on the screen", view);
        return view;
    }

    protected static void click(String text) {
        // Idling after the click runs what the click posted, so the next lookup sees its effect.
        view(text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void click(int id) {
        byId(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // ---- the recharge screen (PurchaseActivity)

    /**
     * Opens the recharge screen as the game does, with Xinyd.doPurchase over the game once the
     * payment methods are loaded, and shows it as Android would, with its methods listed.
     */
    protected ActivityController<PurchaseActivity> rechargeScreen(boolean isOn, boolean isNeedToken, int[] token, int[] packageId,
            String firstChargeId) throws Exception {
        // Waits until the server has received the payment-method request and the list holds
        // exactly seven entries, so that doPurchase runs on the loaded methods.
        waitUntil("payment methods", () -> !server.received("get_payment_method_list").isEmpty() && Constant.paymentMethodsList.size() == 7);
        Xinyd.doPurchase(activity, "3", "7", isOn, isNeedToken, token, packageId, "", firstChargeId);
        // The very next start must be PurchaseActivity: an earlier start still on the stack fails
        // the assertion below instead of being passed over as nextStarted would.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PurchaseActivity.class.getName(), intent.getComponent().getClassName());
        // Built from the library's own intent, so the screen receives every extra that doPurchase
        // set.
        ActivityController<PurchaseActivity> screen = Robolectric.buildActivity(PurchaseActivity.class, intent).setup();
        // Polls until at least one row is laid out, because the rows may arrive after setup
        // returns.
        waitUntil("methods listed", () -> rowTexts(list(screen.get(), Constant.ViewIdSetting.ID_PURCHASE_LISTVIEW)).size() > 0);
        return screen;
    }

    protected static ListView list(PurchaseActivity screen, int id) {
        // A plain cast that throws ClassCastException if the id names another kind of view.
        return (ListView) screen.findViewById(id);
    }

    /** The list's rows as laid out, each as its texts joined with "|". */
    protected static List<String> rowTexts(ListView list) {
        // populateItems lays the adapter's items out as child views; without it the list would
        // have no rows for getChildAt to read.
        shadowOf(list).populateItems();
        List<String> rows = new ArrayList<>();
        // A row whose visible texts are "Card" and "5" becomes "Card|5"; texts() leaves hidden
        // views out.
        for (int i = 0; i < list.getChildCount(); i++) rows.add(String.join("|", texts(list.getChildAt(i))));
        return rows;
    }

    /** Clicks the row of the list that shows this text. */
    protected static void pick(PurchaseActivity screen, int listId, String text) {
        ListView list = list(screen, listId);
        // The match is on the whole joined row, so text must equal every visible text of the row
        // joined with "|", not just one of them.
        int position = rowTexts(list).indexOf(text);
        assertTrue(text + " in " + rowTexts(list), position >= 0);
        // Calls the list's item-click listener as a tap would, with the laid-out child at that
        // position.
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static Fragment shown(PurchaseActivity screen) {
        // Null when no fragment was added under the tag "Purchase", and buy() depends on one being
        // there.
        return screen.getSupportFragmentManager().findFragmentByTag("Purchase");
    }

    /** Clicks the buy button of the goods row with this name; returns the button. */
    protected static Button buy(PurchaseActivity screen, String name) {
        // Takes the first child of the shown fragment's root as the goods list, and the cast fails
        // if the layout puts anything else first.
        ListView goods = (ListView) ((ViewGroup) shown(screen).getView()).getChildAt(0);
        List<String> rows = rowTexts(goods);
        for (int i = 0; i < rows.size(); i++) {
            // The name followed by "|" must start the row, so "Gold" does not match a row
            // beginning "Gold bar|".
            if (rows.get(i).startsWith(name + "|")) {
                Button button = goods.getChildAt(i).findViewById(0x5001);
                // Unlike click(), this does not idle the main looper, so work the click posts has
                // not run yet when the method returns.
                button.performClick();
                return button;
            }
        }
        throw new AssertionError(name + " not in " + rows);
    }

    /** The texts of the visible text views in the view, in order. */
    protected static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // A hidden view contributes nothing, and neither do its children.
        if (view.getVisibility() != View.VISIBLE) return texts;
        // A view's own text is added before its children's, which gives parents-first document
        // order.
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }
}

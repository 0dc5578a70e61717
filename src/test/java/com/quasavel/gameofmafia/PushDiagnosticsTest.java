/*
 * Exercises the game's push, tracking, diagnostics, logging, keyboard and crash paths against the
 * test server and recording libraries. Most tests start the game, wait on
 * Constant.isStartUpFinished, call a Xinyd or wrapper entry point and then poll the server's
 * received and receivedPlain records until the expected request appears. restartGame tears the
 * activity down through its lifecycle and builds a new one, optionally from a notification's
 * intent, so the startup work can be checked again. The keyboard tests read what
 * UnityPlayerWrapper sends to UnityPlayer and the EditorInfo it fills in, and the crash test runs
 * a separate JVM so a real signal can hit it.
 */
package com.quasavel.gameofmafia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import com.appsflyer.AppsFlyerLib;
import com.bravalio.platform.android.Constant;
import com.bravalio.platform.android.SDKLog;
import com.bravalio.platform.android.Xinyd;
import com.bravalio.platform.android.XinydTracking;
import com.bravalio.platform.android.extra.MyFirebaseMessagingService;
import com.bravalio.platform.android.firebase.Analytic;
import com.bravalio.platform.android.firebase.Crashlytic;
import com.bravalio.platform.android.firebase.Performance;
import com.bravalio.platform.android.model.Feedback;
import com.bravalio.platform.android.model.XinydUser;
import com.bravalio.platform.android.utility.FeedbackDBManager;
import com.bravalio.utils.CrashUtils;
import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.perf.metrics.Trace;
import com.unity3d.player.UnityPlayer;

import io.fabric.sdk.android.Fabric;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDisplay;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import platformserver.PushMessages;

/** Push notifications, tracking, diagnostics and logs, the Unity keyboard, crash capture. */
public class PushDiagnosticsTest extends GameTestBase {

    /** Starts the game and waits until its startup is over. */
    private void startGame() {
        // The flag is static, so it is cleared first; otherwise an earlier start would end the
        // wait before this startup finishes.
        Constant.isStartUpFinished = false;
        startApp();
        waitUntil("startup", () -> Constant.isStartUpFinished);
    }

    /** Stops the running game as Android does, then starts it again (from the intent, if one is given). */
    private void restartGame(Intent intent) {
        // Runs pause, stop and destroy in Android's order so the old activity is gone before a new
        // one starts.
        controller.pause().stop().destroy();
        Constant.isStartUpFinished = false;
        // setup takes the new activity through create, start and resume; a null intent gives a
        // plain launch. The activity field is replaced so later calls reach the new one.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        waitUntil("startup", () -> Constant.isStartUpFinished);
    }

    /** A push as Firebase delivers it to the game's messaging service. */
    private static MyFirebaseMessagingService deliverPush(String noticeId, String title, String text) throws Exception {
        // setupService creates the service and runs its onCreate, as Android would before
        // delivering a message.
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        Map<String, String> data = new HashMap<>();
        // The push arrives as one JSON string under the key "default", holding title, text and
        // notice_id.
        data.put("default", new JSONObject().put("title", title).put("text", text).put("notice_id", noticeId).toString());
        service.onMessageReceived(new RemoteMessage(data));
        return service;
    }

    /** The notice ids of the record_push_data messages of this type that reached the server. */
    private List<String> pushReports(String type) {
        List<String> ids = new ArrayList<>();
        // Keeps the order in which the server received the reports, so an id reported twice
        // appears twice.
        for (JSONObject payload : server.received("record_push_data")) {
            if (payload.optString("type").equals(type)) ids.add(payload.optString("notice_id"));
        }
        return ids;
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** The plain reports on the backup URL's receive_sdk_error_info, as JSON. */
    private List<JSONObject> errorReports() throws Exception {
        List<JSONObject> reports = new ArrayList<>();
        // Iterates under receivedPlain's lock, and each report's body is parsed from its JSON
        // string.
        synchronized (server.receivedPlain) {
            for (JSONObject r : server.receivedPlain) {
                if (r.getString("path").equals("home_api/receive_sdk_error_info")) reports.add(new JSONObject(r.getString("body")));
            }
        }
        return reports;
    }

    private int plainCount(String path) {
        int n = 0;
        synchronized (server.receivedPlain) {
            // Counts under the same lock errorReports takes while it iterates.
            for (JSONObject r : server.receivedPlain) if (r.optString("path").equals(path)) n++;
        }
        return n;
    }

    @Test
    public void pushShowsANotificationThatOpensTheGameAndIsReported() throws Exception {
        startGame();
        MyFirebaseMessagingService service = deliverPush("n-101", "Raid tonight", "Your crew is waiting");
        deliverPush("n-102", "Tribute due", "Collect it");

        // The first notification is the one for n-101; its title, text and small icon must come
        // from the push and the app's ic_stat_name drawable.
        Notification notification = notifications().get(0);
        assertEquals("Raid tonight", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Your crew is waiting", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(activity.getResources().getIdentifier("ic_stat_name", "drawable", activity.getPackageName()),
                notification.getSmallIcon().getResId());
        assertNotNull(notification.getLargeIcon());
        // The tap intent targets MainActivity and carries the notice id, which is how a click is
        // later reported.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("n-101", open.getStringExtra("notice_id"));
        // Both deliveries must be reported to the server as receive before the clicks are tested.
        waitUntil("the receipts", () -> pushReports("receive").containsAll(List.of("n-101", "n-102")));

        // The player taps a notification: Android hands its intent to the running game.
        controller.newIntent(open);
        waitUntil("the click report", () -> pushReports("click").contains("n-101"));
        // A notification tapped after the game was closed starts it.
        restartGame(shadowOf(notifications().get(1).contentIntent).getSavedIntent());
        // The second notification's intent started a new activity, and that start alone must
        // report the click for n-102.
        waitUntil("the click report at start", () -> pushReports("click").contains("n-102"));
        Xinyd.reportNotificationReceive("n-103");
        Xinyd.reportNotificationClick("n-103");
        // The game can report receipt and click itself through Xinyd, producing the same
        // record_push_data types.
        waitUntil("the game's own reports", () -> pushReports("receive").contains("n-103") && pushReports("click").contains("n-103"));
        Xinyd.clearAllNotify();
        assertTrue(notifications().isEmpty());

        // A new token is registered with the server under this device's id.
        service.onNewToken("fcm-token-7");
        assertEquals("fcm-token-7", PushMessages.regIds.get(Constant.deviceID));
    }

    @Test
    public void pushIsDroppedWhileNotificationsAreOff() throws Exception {
        startGame();
        Xinyd.shouldPushNotification(false);
        // The switch is restored in finally so a failed delivery cannot leave notifications off
        // for later code.
        try {
            deliverPush("n-201", "Muted", "Not shown");
        } finally {
            Xinyd.shouldPushNotification(true);
        }
        // A negative check needs time for any async report to arrive; 300 ms passes before no
        // notification and no receipt is asserted.
        Thread.sleep(300);
        assertTrue(notifications().isEmpty());
        assertTrue(pushReports("receive").isEmpty());
    }

    @Test
    public void refusedReceiptIsKeptAsFeedbackAndSentAtTheNextStartup() throws Exception {
        startGame();
        // Every server call now fails with 4999, so the receipt report is refused.
        server.refuseAllWith = 4999;
        deliverPush("n-301", "Refused", "Kept for later");
        waitUntil("the feedback row", () -> FeedbackDBManager.selectAllFeedback(activity).size() == 1);
        Feedback kept = FeedbackDBManager.selectAllFeedback(activity).get(0);
        // The refused receipt is kept as a feedback row whose type is the refusing code and whose
        // body holds the original payload.
        assertEquals("4999", kept.getType());
        assertEquals("n-301", new JSONObject(kept.getBody()).getJSONObject("payload").getString("notice_id"));

        server.refuseAllWith = 0;
        // With refusals off, the next startup sends the kept rows in a batch_request; the receipt
        // then reaches the server and the rows are deleted.
        restartGame(null);
        waitUntil("the batch", () -> !server.received("batch_request").isEmpty());
        assertTrue(pushReports("receive").contains("n-301"));
        waitUntil("the feedback rows deleted", () -> FeedbackDBManager.selectAllFeedback(activity).isEmpty());
    }

    @Test
    public void trackingReachesAppsFlyerAndTheFirebaseWrappersReachFirebase() {
        startGame();
        // Startup passes the configured app id to AppsFlyer as the uninstall sender.
        assertEquals("YOUR_TRACKING_APP_ID", AppsFlyerLib.getInstance().getUninstallSenderId());
        // Clears events recorded during startup so the indexes checked below start at this test's
        // first call.
        AppsFlyerLib.trackedEvents.clear();
        XinydUser user = new XinydUser();
        user.setUserId("100001");
        XinydTracking.loginTracking(user);
        XinydTracking.registerTracking(user);
        XinydTracking.createPlayerTracking("100001", "3", "p42", "Vito");
        Xinyd.playLevelTenTracking("100001", "3", "p42", "Vito", "vip2");
        XinydTracking.playerCompleteTutorial("100001", "3", "p42", "Vito", "vip2");
        XinydTracking.purchaseTracking("4.99", "Gold pack", "gold_1", "100001");
        XinydTracking.inviteTracking("100001", "Sonny");
        Map<String, Object> custom = new HashMap<>();
        custom.put("room", "casino");
        XinydTracking.tracking("xyd_enter_room", custom);
        XinydTracking.tracking("af_level", "{\"level\":\"12\"}");

        List<String> names = new ArrayList<>();
        for (AppsFlyerLib.TrackedEvent e : AppsFlyerLib.trackedEvents) names.add(e.eventName);
        assertEquals(List.of("af_login", "af_complete_registration", "xyd_create_player", "af_level_achieved",
                "af_tutorial_completion", "af_purchase", "af_invite", "xyd_enter_room", "af_level_achieved"), names);
        // Index 3 is playLevelTenTracking, which sends level 10 as a number, the VIP label as
        // param 5 and the channel as param 10.
        Map<String, Object> levelTen = AppsFlyerLib.trackedEvents.get(3).values;
        assertEquals(10, levelTen.get("af_level"));
        assertEquals("vip2", levelTen.get("af_param_5"));
        assertEquals(Constant.channel, levelTen.get("af_param_10"));
        // The purchase event keeps the price as the string passed in, under af_revenue.
        assertEquals("4.99", AppsFlyerLib.trackedEvents.get(5).values.get("af_revenue"));
        assertEquals("casino", AppsFlyerLib.trackedEvents.get(7).values.get("room"));
        // The JSON string call maps af_level to af_level_achieved and its "level" value to
        // af_param_1, as "12".
        assertEquals("12", AppsFlyerLib.trackedEvents.get(8).values.get("af_param_1"));

        Bundle params = new Bundle();
        params.putString("boss", "Don");
        Analytic.logEvent("boss_fight", params);
        Analytic.setUserProperty("family", "Corleone");
        Trace trace = Performance.startTrace("load_city");
        Performance.stopTrace(trace);
        Crashlytic.initialize(activity);
        Crashlytic.logE("Heist", "vault jammed");
        Crashlytic.setUserId("100001");
        // The wrappers must have reached Firebase, Crashlytics and Fabric; the last recorded event
        // and kit are the ones from this test.
        FirebaseAnalytics.LoggedEvent logged = FirebaseAnalytics.loggedEvents.get(FirebaseAnalytics.loggedEvents.size() - 1);
        assertEquals("boss_fight", logged.name);
        assertEquals("Don", logged.params.getString("boss"));
        assertEquals("Corleone", FirebaseAnalytics.userProperties.get("family"));
        assertTrue(trace.isStarted() && trace.isStopped());
        // Crashlytic.logE joins tag and message with ": ".
        assertTrue(Crashlytics.logs.contains("Heist: vault jammed"));
        assertEquals("100001", Crashlytics.userIdentifier);
        assertTrue(Fabric.kits.get(Fabric.kits.size() - 1) instanceof Crashlytics);
    }

    @Test
    public void diagnosticsPingLoopbackAndReportToTheBackupPlatform() throws Exception {
        startGame();
        String port = String.valueOf(server.port());
        // The second report adds a ping of the server's own loopback port, so it can be checked
        // without a network.
        Xinyd.reportMessageToBackupPlatform("lobby lost");
        Xinyd.reportMessageToBackupPlatformWithPingAddress("game server slow", "127.0.0.1", port);
        waitUntil("both reports", () -> plainCount("home_api/receive_sdk_error_info") == 2);
        JSONObject pinged = null;
        // Both reports are typed game_connect; the loop finds the one with the ping.
        for (JSONObject r : errorReports()) {
            assertEquals("game_connect", r.getString("type"));
            if (r.getString("message").equals("game server slow")) pinged = r;
        }
        assertEquals("127.0.0.1", pinged.getString("target_ip"));
        // A loss rate of 0.0 shows the ping reached the loopback port.
        assertEquals("0.0", pinged.getString("loss_rate"));

        // One-slot arrays let the callbacks store a result the test thread can read.
        JSONArray[] results = new JSONArray[1];
        Xinyd.reportMessageToBackupPlatformWithPingAddress(new String[]{"127.0.0.1:" + port, "127.0.0.1:1"}, false, r -> results[0] = r);
        waitUntil("the ping results", () -> results[0] != null);
        // Two targets give a single result, the one for the server's port; port 1 yields no entry.
        assertEquals(1, results[0].length());
        assertEquals("127.0.0.1", new JSONObject(results[0].getString(0)).getString("target_ip"));

        // A port whose accept queue is full holds each probe for its timeout, long enough to stop.
        try (ServerSocket full = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket q1 = new Socket(InetAddress.getLoopbackAddress(), full.getLocalPort());
             Socket q2 = new Socket(InetAddress.getLoopbackAddress(), full.getLocalPort())) {
            JSONArray[] stopped = new JSONArray[1];
            Xinyd.reportMessageToBackupPlatformWithPingAddress(new String[]{"127.0.0.1:" + full.getLocalPort()}, false, r -> stopped[0] = r);
            // Read before shutdownPingAction so the await covers the executor running the probe.
            ExecutorService pinging = Constant.singleThreadExecutor;
            Xinyd.shutdownPingAction();
            assertTrue(pinging.awaitTermination(3, TimeUnit.SECONDS));
            // A stopped probe never calls back, so stopped stays null.
            assertNull(stopped[0]);
        }
    }

    @Test
    public void gameLogFilesGoUpWithThePingResultsInOneBatch() throws Exception {
        startGame();
        JSONArray[] pinged = new JSONArray[1];
        // Pings first, so the upload's batch starts with the ping's receive_sdk_error_info entry.
        Xinyd.reportMessageToBackupPlatformWithPingAddress(new String[]{"127.0.0.1:" + server.port()}, false, r -> pinged[0] = r);
        waitUntil("the ping", () -> pinged[0] != null);
        File dir = new File(activity.getFilesDir(), "gamelogs");
        dir.mkdirs();
        Files.write(new File(dir, "battle.log").toPath(), "round 1 won\n".getBytes(StandardCharsets.UTF_8));

        String[] outcome = new String[1];
        // Uploads the folder's files; the content starts with each file's name, a newline, then
        // its text.
        Xinyd.uploadGameLogFile("p42", dir.getPath(), listener(outcome));
        waitUntil("the upload", () -> outcome[0] != null);
        assertEquals("success", outcome[0]);
        JSONObject upload = PushMessages.batchUploads.get(PushMessages.batchUploads.size() - 1);
        assertTrue(upload.getString("content").startsWith("battle.log\nround 1 won"));
        JSONArray batch = upload.getJSONArray("batch");
        assertEquals("receive_sdk_error_info", batch.getJSONObject(0).getString("method"));
        // The last batch entry carries the player id given to the upload.
        assertEquals("p42", batch.getJSONObject(batch.length() - 1).getJSONObject("params").getString("player_id"));

        // Reset so the wait below sees the second upload's outcome, not the first.
        outcome[0] = null;
        Xinyd.uploadGameLogFile("p42", new File(dir, "missing").getPath(), listener(outcome));
        waitUntil("the failure", () -> outcome[0] != null);
        // A folder that does not exist fails with this exact message.
        assertEquals("file is not exsit", outcome[0]);
    }

    /**
     * Records the outcome in the array's only slot: "success" or the failure message.
     */
    private static Xinyd.OnUploadGameLogFileListener listener(String[] outcome) {
        return new Xinyd.OnUploadGameLogFileListener() {
            @Override
            public void onSuccess() {
                outcome[0] = "success";
            }

            @Override
            public void onFailed(String message) {
                outcome[0] = message;
            }
        };
    }

    @Test
    public void sdkLogWritesLevelledFilesAndUploadsThemAtStartupWhenAllowed() throws Exception {
        startGame();
        // Writes two error-level lines, the second with an exception attached.
        SDKLog.writeLogTOFile("vault opened", SDKLog.LogLevel.LOG_ERROR);
        SDKLog.writeLogToFile("vault closed", SDKLog.LogLevel.LOG_ERROR, new IOException("door jammed"));
        File[] files = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "log").listFiles();
        List<String> levels = new ArrayList<>();
        for (File f : files) {
            if (new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).contains("SDK_ERROR - ")) {
                // Keeps the part of each file name after its last underscore, so a file counts
                // once by its level suffix.
                levels.add(f.getName().replaceAll(".*_", ""));
            }
        }
        Collections.sort(levels);
        // Error-level lines are expected in all three levelled files, error, info and warning.
        assertEquals(List.of("error.txt", "info.txt", "warning.txt"), levels);

        // With uploads allowed, the next startup sends the logs once, including the message and
        // exception text.
        restartGame(null);
        waitUntil("the log upload", () -> plainCount("home_api/upload_sdk_logs") == 1);
        assertTrue(server.receivedPlain.toString().contains("vault opened"));
        assertTrue(server.receivedPlain.toString().contains("java.io.IOException:door jammed"));

        // The server now denies log uploads for the next startup.
        server.data.put("allow_log_upload", false);
        restartGame(null);
        // Waits for the second upload check, then allows 300 ms for any upload before asserting
        // the count stayed at one.
        waitUntil("the upload check", () -> server.received("is_allowed_upload").size() == 2);
        Thread.sleep(300);
        assertEquals(1, plainCount("home_api/upload_sdk_logs"));
    }

    @Test
    public void unityKeyboardShowsHidesAndSendsImeEditsToUnity() {
        startGame();
        UnityPlayerWrapper player = activity.mUnityPlayer;
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        player.showKeyboard();
        // showKeyboard must mark the keyboard visible, open the soft input and focus the player.
        assertTrue(player.isKeyboardVisible() && shadowOf(imm).isSoftInputVisible() && player.hasFocus());
        InputConnection ime = player.onCreateInputConnection(new EditorInfo());

        // Cleared so only the edits below are checked, in order.
        UnityPlayer.sentMessages.clear();
        ime.commitText("Vito", 1);
        ime.setComposingText("Co", 1);
        // The region 2 to 5 is sent as its length, 3.
        ime.setComposingRegion(2, 5);
        ime.deleteSurroundingText(3, 1);
        // Delete is sent twice: as DeleteEvent(1) and as a backspace character committed as text.
        ime.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        // This constructor sets a repeat count of 2, and the D-pad left event carries that count;
        // the right event below has count 0.
        ime.sendKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT, 2));
        ime.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        // A letter key from the soft keyboard is committed as its character, here z.
        ime.sendKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_Z, 0, 0, -1, 0, KeyEvent.FLAG_SOFT_KEYBOARD));
        ime.finishComposingText();
        // The list ends with one finishComposingTextEvent, so forceFinishComposing after
        // finishComposingText adds nothing.
        player.forceFinishComposing();
        List<String> sent = new ArrayList<>();
        for (UnityPlayer.SentMessage m : UnityPlayer.sentMessages) sent.add(m.gameObject + "." + m.methodName + "(" + m.message + ")");
        assertEquals(List.of("SdkInterface.KeyboardCommitText(Vito)", "SdkInterface.ComposingTextEvent(Co)",
                "SdkInterface.ComposingRegionEvent(3)", "SdkInterface.DeleteSurroundingText(3:1)", "SdkInterface.DeleteEvent(1)",
                "SdkInterface.KeyboardCommitText(\b)", "SdkInterface.DPadLeftEvent(2)", "SdkInterface.DPadRightEvent(0)",
                "SdkInterface.KeyboardCommitText(z)", "SdkInterface.finishComposingTextEvent()"), sent);

        // The IME covers the lower 200 px of the screen.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(player.getRootView().getHeight() - 200);
        // The display is 200 px shorter than the root view, so the keyboard height works out to
        // 200.
        player.UpdateKeyboardHeight();
        assertEquals(200, player.getKeyboardHeight());

        // The first toggle hides the soft input; the second shows it again for the back key test.
        player.toggleKeyboard();
        assertFalse(shadowOf(imm).isSoftInputVisible());
        player.toggleKeyboard();
        // Back released before the IME hides the keyboard both in the player and in the input
        // manager.
        player.getRootView().dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(player.isKeyboardVisible() || shadowOf(imm).isSoftInputVisible());
    }

    @Test
    public void keyboardTypesGiveTheirInputFlags() {
        startGame();
        UnityPlayerWrapper player = activity.mUnityPlayer;
        int noSuggestions = EditorInfo.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        // Index i is the input type expected for keyboard type i; type 8 gets no class, only the
        // no-suggestions flag added below.
        int[] expected = {
                EditorInfo.TYPE_CLASS_TEXT,
                EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_FLAG_CAP_SENTENCES,
                EditorInfo.TYPE_CLASS_NUMBER | EditorInfo.TYPE_NUMBER_FLAG_SIGNED | EditorInfo.TYPE_NUMBER_FLAG_DECIMAL,
                EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_URI,
                EditorInfo.TYPE_CLASS_NUMBER,
                EditorInfo.TYPE_CLASS_PHONE,
                EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_PERSON_NAME,
                EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
                0};
        for (int type = 0; type < expected.length; type++) {
            player.showKeyboard(type, false, false, false);
            assertEquals("type " + type, expected[type] | noSuggestions, inputType(player));
        }
        // The three true flags add auto-correct, multi-line and password to type 1's input type.
        player.showKeyboard(1, true, true, true);
        assertEquals(expected[1] | noSuggestions | EditorInfo.TYPE_TEXT_FLAG_AUTO_CORRECT | EditorInfo.TYPE_TEXT_FLAG_MULTI_LINE
                | EditorInfo.TYPE_TEXT_VARIATION_PASSWORD, inputType(player));
        player.hideKeyboard();
        // The no-argument form reopens with the last type and flags.
        player.showKeyboard();
        assertEquals("showKeyboard() keeps the last type", expected[1] | noSuggestions | EditorInfo.TYPE_TEXT_FLAG_AUTO_CORRECT
                | EditorInfo.TYPE_TEXT_FLAG_MULTI_LINE | EditorInfo.TYPE_TEXT_VARIATION_PASSWORD, inputType(player));
    }

    private static int inputType(UnityPlayerWrapper player) {
        // onCreateInputConnection fills the passed EditorInfo, and inputType is read back from it.
        EditorInfo info = new EditorInfo();
        player.onCreateInputConnection(info);
        return info.inputType;
    }

    @Test
    public void crashCaptureHandsBreakpadItsDumpFolder() throws Exception {
        File dumps = Files.createTempDirectory("dumps").toFile();
        // Starts a second JVM with the same class and library paths, running CrashingGame on the
        // dump folder; stderr is merged into the stream read below.
        Process child = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), "-Djava.library.path=" + System.getProperty("java.library.path"),
                CrashingGame.class.getName(), dumps.getPath()).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(child.getInputStream(), StandardCharsets.UTF_8));
        // Waits for "armed" so the signal arrives only after crash capture is set up.
        assertEquals("armed", out.readLine());
        // SIGABRT is signal 6; the dump file must record it.
        new ProcessBuilder("kill", "-ABRT", String.valueOf(child.pid())).start().waitFor();
        child.waitFor();
        assertEquals("signal 6", new String(Files.readAllBytes(new File(dumps, "crash.dmp").toPath()), StandardCharsets.UTF_8).trim());
    }

    /** A game process for the crash test: arms crash capture in the folder given, then waits for its end. */
    public static class CrashingGame {
        /**
         * Sleeps 60 seconds so the process is still alive when the test signals it, and ends by
         * itself if no signal comes.
         */
        public static void main(String[] args) throws Exception {
            CrashUtils.initbreakpad(args[0]);
            System.out.println("armed");
            Thread.sleep(60000);
        }
    }
}

package com.quasavel.gameofmafia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.bravalio.platform.android.Constant;
import com.bravalio.platform.android.Xinyd;
import com.bravalio.platform.android.XinydMid;
import com.bravalio.platform.android.XinydResponse;
import com.bravalio.platform.android.exception.XinydLoginException;
import com.bravalio.platform.android.model.XinydUser;
import com.bravalio.platform.android.utility.UserDBManager;
import com.bravalio.platform.android.utility.XinydUtils;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.login.LoginManager;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.games.Games;
import com.linecorp.linesdk.auth.LineLoginApi;
import com.sina.weibo.sdk.WbSdk;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;
import com.twitter.sdk.android.tweetcomposer.ComposerActivity;
import com.vk.sdk.VKSdk;
import com.vk.sdk.dialogs.VKShareDialog;
import com.amazon.identity.auth.device.api.authorization.AuthorizationManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import platformserver.PlatformServer;
import platformserver.ThirdPartyMessages;

/**
 * Issue 6: third-party accounts, driven from MainActivity's start through the library's own
 * classes, the sign-in stand-ins (each signing in the account the test sets on it) and the
 * platform server stand-in.
 */
public class ThirdPartyAccountsTest extends GameTestBase {

    /** What reached the game's listeners, in order, as short texts. */
    private final List<String> heard = new CopyOnWriteArrayList<>();
    private volatile XinydUser loggedIn;

    private final Xinyd.XydLoginListener login = new Xinyd.XydLoginListener() {
        @Override
        public void onComplete(XinydResponse response, XinydUser user) {
            loggedIn = user;
            heard.add("complete " + response.getErrorCodeHex() + (user == null || TextUtils.isEmpty(user.getUserId()) ? "" : " " + user.getUserId()));
        }

        @Override
        public void onException(XinydLoginException e) {
            heard.add("exception " + e.getMessage());
        }

        @Override
        public void onFail(int errorCode, String errorMessage) {
            heard.add("fail " + errorCode + " " + errorMessage);
        }
    };

    private final Xinyd.TpBindListener bind = new Xinyd.TpBindListener() {
        @Override
        public void onComplete(String bindInfo) {
            heard.add("bound " + bindInfo);
        }

        @Override
        public void onFailed(int code, String message, String playerInfo) {
            heard.add("bind failed " + code + " " + message + " " + playerInfo);
        }

        @Override
        public void onException(int code, Exception e) {
            heard.add("bind exception " + code + " " + e.getMessage());
        }
    };

    private final Xinyd.TpUnbindListener unbind = new Xinyd.TpUnbindListener() {
        @Override
        public void onComplete() {
            heard.add("unbound");
        }

        @Override
        public void onFailed(int code, String message) {
            heard.add("unbind failed " + code + " " + message);
        }
    };

    private final Xinyd.GetBindedTpTypesListener boundTypes = new Xinyd.GetBindedTpTypesListener() {
        @Override
        public void onComplete(String bindData) {
            heard.add("bound types " + bindData);
        }

        @Override
        public void onFailed(int code, String message) {
            heard.add("bound types failed " + code);
        }
    };

    private final Xinyd.GetTpUserGameInfoListener playerLookup = new Xinyd.GetTpUserGameInfoListener() {
        @Override
        public void onSuccess(String playerInfo) {
            heard.add("player " + playerInfo);
        }

        @Override
        public void onFailed(String playerInfo, int code, String message) {
            heard.add("no player " + code + " " + message);
        }

        @Override
        public void onException(Exception e) {
            heard.add("lookup exception " + e);
        }
    };

    @Test
    public void loginScreenButtonsSignInWithFacebookAndGoogle() throws Exception {
        startGame();
        LoginManager.standInAccount("fb-1001", "Fiona", "fb-token-1");
        Xinyd.login(login, true);
        click(words("fblogin"));

        assertSignedIn("fb", "fb-1001", 1);
        assertNull("the login screen is closed", screen());

        ThirdPartyMessages.standInGoogleAccount("g-2002", "Gina");
        Xinyd.login(login, true);
        click(words("glogin"));
        followGoogleSignInPage();

        assertSignedIn("google", "g-2002", 2);
        assertEquals(2, server.accounts.size());
    }

    @Test
    public void eachSignInCallSignsInItsProvidersAccountAndFindsItAgain() throws Exception {
        startGame();
        LoginManager.standInAccount("fb-1001", "Fiona", "fb-token-1");
        Xinyd.fbLogin(login);
        assertSignedIn("fb", "fb-1001", 1);

        ThirdPartyMessages.standInGoogleAccount("g-2002", "Gina");
        Xinyd.googleLogin(login);
        followGoogleSignInPage();
        assertSignedIn("google", "g-2002", 2);

        TwitterAuthClient.standInAccount(3003L, "tom");
        Xinyd.twitterLogin(login);
        answerSignInScreen();
        assertSignedIn("twitter", "3003", 7);

        VKSdk.standInAccount(4004, "Vera", "K");
        Xinyd.VKLogin(login);
        answerSignInScreen();
        assertSignedIn("vk", "4004", 8);

        LineLoginApi.standInAccount("U5005", "Lin");
        Xinyd.lineLogin(login);
        answerSignInScreen();
        assertSignedIn("line", "U5005", 6);

        AuthorizationManager.standInAccount("amzn1.account.6006", "Amy", "amy@example.com");
        Xinyd.AmazonLogin(login);
        controller.pause().resume();
        assertSignedIn("amazon", "amzn1.account.6006", 9);

        // a second sign-in finds the account its first one made
        String vera = bound("vk", "4004").uid;
        Xinyd.VKLogin(login);
        assertEquals(loginCode() + " " + vera, awaitHeard());
        assertEquals(6, server.accounts.size());
    }

    @Test
    public void cancelledSignInsReachTheListenerAsEachSdkReportsThem() throws Exception {
        startGame();
        Xinyd.login(login, true);
        click(words("fblogin"));
        assertEquals("complete 0xa", awaitHeard());
        assertNotNull("the login screen stays", find(screen(), words("fblogin")));

        Xinyd.lineLogin(login);
        answerSignInScreen();
        assertEquals("fail -5001 cancel", awaitHeard());
        Xinyd.twitterLogin(login);
        answerSignInScreen();
        assertEquals("fail -101 " + words("exception"), awaitHeard());
        Xinyd.AmazonLogin(login);
        controller.pause().resume();
        assertEquals("fail -5001 The user cancelled the sign-in", awaitHeard());
        assertTrue(server.received("tp_user_login").isEmpty());
    }

    @Test
    public void tpBindBindsEachProviderAndTheDeviceToTheSignedInAccount() throws Exception {
        startGame();
        TwitterAuthClient.standInAccount(3003L, "tom");
        Xinyd.twitterLogin(login);
        answerSignInScreen();
        assertSignedIn("twitter", "3003", 7);
        PlatformServer.Account tom = bound("twitter", "3003");

        LoginManager.standInAccount("fb-1001", "Fiona", "fb-token-1");
        Xinyd.tpBind(Xinyd.TpTypes.FACEBOOK, bind);
        assertBound("fb", "fb-1001", "Fiona");
        ThirdPartyMessages.standInGoogleAccount("g-2002", "Gina");
        Xinyd.tpBind(Xinyd.TpTypes.GOOGLE, bind);
        followGoogleSignInPage();
        assertBound("google", "g-2002", "Gina");
        VKSdk.standInAccount(4004, "Vera", "K");
        Xinyd.tpBind(Xinyd.TpTypes.VK, bind);
        answerSignInScreen();
        assertBound("vk", "4004", "Vera K");
        LineLoginApi.standInAccount("U5005", "Lin");
        Xinyd.tpBind(Xinyd.TpTypes.LINE, bind);
        answerSignInScreen();
        assertBound("line", "U5005", "Lin");
        AuthorizationManager.standInAccount("amzn1.account.6006", "Amy", "amy@example.com");
        Xinyd.tpBind(Xinyd.TpTypes.AMAZON, bind);
        controller.pause().resume();
        assertBound("amazon", "amzn1.account.6006", "Amy");

        installPackage("com.google.android.gms");
        Games.standInAccount("gina@example.com", "gpg-7007", "Gina");
        Xinyd.tpBind(Xinyd.TpTypes.GOOGLE_PLAY_GAMES, bind);
        assertEquals("bound ", awaitHeard());
        assertEquals("{\"email\":\"gina@example.com\",\"name\":\"Gina\"}", lastReceived("tp_user_bind").getString("tp_data"));
        Xinyd.tpBind(Xinyd.TpTypes.DEVICE, bind);
        assertEquals("bound ", awaitHeard());

        assertEquals("gpg-7007", tom.tpUsers.get("gpg"));
        assertEquals(Constant.deviceID, tom.deviceId);
        assertEquals(7, tom.tpUsers.size());
    }

    @Test
    public void boundTypesAreListedAndUnbindKeepsTheLastWayToSignIn() throws Exception {
        startGame();
        LoginManager.standInAccount("fb-1001", "Fiona", "fb-token-1");
        Xinyd.fbLogin(login);
        assertSignedIn("fb", "fb-1001", 1);
        LineLoginApi.standInAccount("U5005", "Lin");
        Xinyd.tpBind(Xinyd.TpTypes.LINE, bind);
        answerSignInScreen();
        assertBound("line", "U5005", "Lin");

        Xinyd.getCurrentUserBindedTpTypes(boundTypes);
        assertEquals("[fb, line]", tpCodes(awaitHeard()));
        Xinyd.tpUnbind(Xinyd.TpTypes.LINE, unbind);
        assertEquals("unbound", awaitHeard());
        Xinyd.tpUnbind(Xinyd.TpTypes.FACEBOOK, unbind);
        assertEquals("unbind failed 4006 this is the account's only way to sign in", awaitHeard());
        Xinyd.tpUnbind("weibo", unbind);
        assertEquals("unbind failed -101 " + words("exception"), awaitHeard());
        Xinyd.getCurrentUserBindedTpTypes(boundTypes);
        assertEquals("[fb]", tpCodes(awaitHeard()));
        assertEquals(2, server.received("unbind_tp_user").size());
    }

    @Test
    public void bindsRefusedByTheServerReportItsCodeAndTheOtherAccount() throws Exception {
        PlatformServer.Account fiona = server.newAccount();
        fiona.tpUsers.put("fb", "fb-1001");
        fiona.playedServers.add(3);
        startGame();
        Xinyd.mafiaLogin(login, true);
        String guest = awaitHeard().replaceAll(".* ", "");
        LoginManager.standInAccount("fb-1001", "Fiona", "fb-token-1");
        Xinyd.tpBind(Xinyd.TpTypes.FACEBOOK, bind);

        // the code is FacebookUtils' own bind failure code; the server's answer names the player
        assertEquals("bind failed 315 this fb account is bound to another account {\"uid\":\"" + fiona.uid
                + "\",\"nickname\":\"Player@" + fiona.uid + "\",\"server_list\":[3]}", awaitHeard());
        assertTrue(server.accounts.get(guest).tpUsers.isEmpty());

        // the device's guest already holds this device, so another account can't take it
        TwitterAuthClient.standInAccount(3003L, "tom");
        Xinyd.twitterLogin(login);
        answerSignInScreen();
        assertSignedIn("twitter", "3003", 7);
        Xinyd.tpBind(Xinyd.TpTypes.DEVICE, bind);
        assertEquals("bind failed 4003 this device is bound to another account " + guest, awaitHeard());
    }

    @Test
    public void bindCallsBeforeStartupOrWithoutAUserAreRefusedByTheLibrary() throws Exception {
        resetStandIns();
        startApp();
        Xinyd.tpBind(Xinyd.TpTypes.FACEBOOK, bind);
        assertEquals("bind exception -401 sdk start up failed.", awaitHeard());

        waitUntil("startup", () -> Constant.isStartUpFinished);
        Xinyd.tpBind(Xinyd.TpTypes.TWITTER, bind);
        assertEquals("bind exception -3001 no user to bind", awaitHeard());
        Xinyd.tpUnbind(Xinyd.TpTypes.FACEBOOK, unbind);
        assertEquals("unbind failed -3001 " + words("exception"), awaitHeard());
        Xinyd.getCurrentUserBindedTpTypes(boundTypes);
        assertEquals("bound types failed -3001", awaitHeard());
        assertTrue(server.received("tp_user_bind").isEmpty());
        assertTrue(server.received("get_user_tp_info").isEmpty());
    }

    @Test
    public void playerLookupFindsTheGamePlayerOfEachProvidersAccount() throws Exception {
        PlatformServer.Account player = server.newAccount();
        player.tpUsers.put("fb", "fb-1001");
        player.tpUsers.put("google", "g-2002");
        player.tpUsers.put("twitter", "3003");
        player.tpUsers.put("vk", "4004");
        player.tpUsers.put("line", "U5005");
        player.tpUsers.put("amazon", "amzn1.account.6006");
        player.playedServers.add(3);
        player.playedServers.add(5);
        startGame();
        String onServer5 = "player {\"uid\":\"" + player.uid + "\",\"nickname\":\"Player@" + player.uid + "\",\"server_id\":\"5\"}";

        LoginManager.standInAccount("fb-1001", "Fiona", "fb-token-1");
        Xinyd.getTpUserGameInfo(Xinyd.TpTypes.FACEBOOK, "5", playerLookup);
        assertEquals(onServer5, awaitHeard());
        ThirdPartyMessages.standInGoogleAccount("g-2002", "Gina");
        Xinyd.getTpUserGameInfo(Xinyd.TpTypes.GOOGLE, "5", playerLookup);
        followGoogleSignInPage();
        assertEquals(onServer5, awaitHeard());
        TwitterAuthClient.standInAccount(3003L, "tom");
        Xinyd.getTpUserGameInfo(Xinyd.TpTypes.TWITTER, "5", playerLookup);
        answerSignInScreen();
        assertEquals(onServer5, awaitHeard());
        VKSdk.standInAccount(4004, "Vera", "K");
        Xinyd.getTpUserGameInfo(Xinyd.TpTypes.VK, "5", playerLookup);
        answerSignInScreen();
        assertEquals(onServer5, awaitHeard());
        LineLoginApi.standInAccount("U5005", "Lin");
        Xinyd.getTpUserGameInfo(Xinyd.TpTypes.LINE, "5", playerLookup);
        answerSignInScreen();
        assertEquals(onServer5, awaitHeard());
        AuthorizationManager.standInAccount("amzn1.account.6006", "Amy", "amy@example.com");
        Xinyd.getTpUserGameInfo(Xinyd.TpTypes.AMAZON, playerLookup);
        controller.pause().resume();
        assertEquals("player {\"uid\":\"" + player.uid + "\",\"nickname\":\"Player@" + player.uid + "\",\"server_list\":[5,3]}", awaitHeard());

        Xinyd.getTpUserGameInfo(Xinyd.TpTypes.LINE, "9", playerLookup);
        answerSignInScreen();
        assertEquals("no player 4007 no player on server 9", awaitHeard());
        LineLoginApi.standInAccount("U9999", "Nobody");
        Xinyd.getTpUserGameInfo(Xinyd.TpTypes.LINE, "5", playerLookup);
        answerSignInScreen();
        assertEquals("no player 4002 this line account is not bound", awaitHeard());
        assertTrue("a lookup signs no one in", TextUtils.isEmpty(Constant.CURRENT_USER.getUserId()));
    }

    // ---- helpers ----

    /**
     * Starts the game as a new process would: the library and the sign-in stand-ins keep their
     * state in static fields, which carry over between the methods of this class, so they are
     * reset first.
     */
    private void startGame() {
        resetStandIns();
        startApp();
        waitUntil("startup", () -> Constant.isStartUpFinished);
        assertTrue(Constant.isStartUpSuccessed);
        for (XinydUser user : UserDBManager.getAllUser(activity)) {
            UserDBManager.deleteUser(activity, user.getUserId());
        }
        waitUntil("no stored accounts", () -> UserDBManager.getAllUser(activity).isEmpty());
    }

    private void resetStandIns() {
        Constant.isGetGamePackageInfoFinished = false;
        Constant.CURRENT_USER = new XinydUser();
        Constant.callbackManager = null;
        Constant.fbAccessToken = null;
        Constant.googleMode = "";
        Constant.googleID = "";
        Constant.googleName = "";
        Constant.googleApiClient = null;
        LoginManager.standInAccount(null, null, null);
        LoginManager.getInstance().logOut();
        ShareDialog.standInPostId(null);
        GameRequestDialog.standInRequestId(null);
        GraphRequest.standInFriends.clear();
        ThirdPartyMessages.standInGoogleAccount(null, null);
        Games.standInAccount(null, null, null);
        TwitterAuthClient.standInAccount(0, null);
        TwitterCore.getInstance().getSessionManager().setActiveSession(null);
        ComposerActivity.standInPost(false);
        VKSdk.standInAccount(0, null, null);
        VKSdk.standInFriends.clear();
        VKShareDialog.standInPost(false);
        LineLoginApi.standInAccount(null, null);
        AuthorizationManager.standInAccount(null, null, null);
        WbSdk.standInAccount(null);
        WXAPIFactory.standInAccount(null);
    }

    private String awaitHeard() {
        waitUntil("the listener", () -> !heard.isEmpty());
        return heard.remove(0);
    }

    /** What a successful tp_user_login reports: its message id in the high bits. */
    private static String loginCode() {
        return "complete 0x" + Integer.toHexString(XinydMid.mid("tp_user_login") << 16);
    }

    /**
     * The listener heard a successful tp_user_login for the account bound to this third-party user
     * (a new one), and the library's current user is that account, of this user type.
     */
    private void assertSignedIn(String tpCode, String tpUserId, int userType) {
        String result = awaitHeard();
        assertTrue(result, result.startsWith(loginCode()));
        PlatformServer.Account account = bound(tpCode, tpUserId);
        assertEquals(loginCode() + " " + account.uid, result);
        assertEquals(account.uid, Constant.CURRENT_USER.getUserId());
        assertEquals(userType, Constant.CURRENT_USER.getUserType());
    }

    /** The bind listener heard this provider's bind info, and the server bound it to the current account. */
    private void assertBound(String tpCode, String tpUserId, String nickname) throws Exception {
        String result = awaitHeard();
        assertTrue(result, result.startsWith("bound {"));
        JSONObject info = new JSONObject(result.substring("bound ".length()));
        assertEquals(tpUserId, info.getString("tp_user_id"));
        assertEquals(tpCode, info.getString("tp_code"));
        assertEquals(nickname, info.getString("tp_nickname"));
        assertEquals(Constant.CURRENT_USER.getUserId(), bound(tpCode, tpUserId).uid);
    }

    /** The tp codes of a bound-types answer, sorted. */
    private static String tpCodes(String heardTypes) throws Exception {
        assertTrue(heardTypes, heardTypes.startsWith("bound types ["));
        JSONArray bindData = new JSONArray(heardTypes.substring("bound types ".length()));
        List<String> codes = new ArrayList<>();
        for (int i = 0; i < bindData.length(); i++) codes.add(bindData.getJSONObject(i).getString("tp_code"));
        Collections.sort(codes);
        return codes.toString();
    }

    private JSONObject lastReceived(String mid) {
        List<JSONObject> sent = server.received(mid);
        assertTrue("no " + mid + " was sent", !sent.isEmpty());
        return sent.get(sent.size() - 1);
    }

    /** Installs an app on the device (Play services or WeChat, which the stand-ins look for). */
    private void installPackage(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    /** The server's account bound to this third-party user. */
    private PlatformServer.Account bound(String tpCode, String tpUserId) {
        for (PlatformServer.Account account : server.accounts.values()) {
            if (tpUserId.equals(account.tpUsers.get(tpCode))) return account;
        }
        throw new AssertionError("no account bound to " + tpCode + " " + tpUserId);
    }

    /**
     * Plays the browser for the platform's Google sign-in page: opens the page the library
     * started, and hands the address it sends the player back to on to the game, as the system
     * does with the game's own scheme.
     */
    private void followGoogleSignInPage() throws Exception {
        waitUntil("the Google sign-in page", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        HttpURLConnection page = (HttpURLConnection) new URL(browser.getDataString()).openConnection();
        String html;
        try (InputStream in = page.getInputStream()) {
            html = new String(PlatformServer.readAll(in), StandardCharsets.UTF_8);
        }
        Matcher back = Pattern.compile("url=([^\"]+)\"").matcher(html);
        assertTrue("the page sends the player back: " + html, back.find());
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(back.group(1))));
    }

    /** Answers the sign-in screen that the library started for a result, as that screen does. */
    private void answerSignInScreen() {
        ShadowActivity.IntentForResult started = nextStartedForResult();
        Activity screen = Robolectric.buildActivity(screenClass(started.intent), started.intent).create().get();
        shadowOf(activity).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /** The next activity started for a result (Robolectric lists plain starts there too, with -1). */
    private ShadowActivity.IntentForResult nextStartedForResult() {
        ShadowActivity.IntentForResult[] next = new ShadowActivity.IntentForResult[1];
        waitUntil("an activity started for a result", () -> {
            for (ShadowActivity.IntentForResult started; (started = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
                if (started.requestCode >= 0) {
                    next[0] = started;
                    return true;
                }
            }
            return false;
        });
        return next[0];
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> screenClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static String words(String key) {
        return XinydUtils.getWords(key);
    }

    /** The root view of the top library window over the game, or null when none shows. */
    private static View screen() {
        shadowOf(Looper.getMainLooper()).idle();
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        String[] names = windows.getViewRootNames();
        for (int i = names.length - 1; i >= 0; i--) {
            if (names[i].startsWith("Panel:")) return windows.getRootView(names[i]);
        }
        return null;
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.equals(String.valueOf(((TextView) view).getText()))) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void click(String text) {
        View screen = screen();
        assertNotNull("no library window shows", screen);
        View button = find(screen, text);
        assertNotNull("no \"" + text + "\" on the screen", button);
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}

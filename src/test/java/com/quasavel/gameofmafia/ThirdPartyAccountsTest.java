/*
 * Drives third-party sign-in, bind, unbind and player lookup, together with Facebook sharing,
 * friends and events, Twitter, VK and Instagram shares, Play Games achievements and the Weibo and
 * WeChat buttons. Each test resets static state, launches MainActivity and sets the account a
 * provider's SDK class will sign in. It then calls a Xinyd method and plays any screen the library
 * opens: answerSignInScreen, followGoogleSignInPage, or a pause and resume for Amazon. Listener
 * callbacks become short texts in heard, which awaitHeard takes one at a time in order. Effects on
 * the server side are checked through the server's accounts and the messages it received.
 */
package com.quasavel.gameofmafia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bravalio.platform.android.Constant;
import com.bravalio.platform.android.Xinyd;
import com.bravalio.platform.android.XinydMid;
import com.bravalio.platform.android.XinydResponse;
import com.bravalio.platform.android.exception.XinydLoginException;
import com.bravalio.platform.android.model.XinydUser;
import com.bravalio.platform.android.utility.UserDBManager;
import com.bravalio.platform.android.vk.VKFriend;
import com.facebook.GraphRequest;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.applinks.AppLinkData;
import com.facebook.login.LoginManager;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareLinkContent;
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
import com.quasavel.gameofmafia.wxapi.WXEntryActivity;
import com.amazon.identity.auth.device.api.authorization.AuthorizationManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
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
 * Third-party accounts, driven from MainActivity's start through the library's own
 * classes, the sign-in stand-ins (each signing in the account the test sets on it) and the
 * platform server stand-in.
 */
public class ThirdPartyAccountsTest extends GameTestBase {

    /** What reached the game's listeners, in order, as short texts. */
    private final List<String> heard = new CopyOnWriteArrayList<>();
    /**
     * volatile, like the copy-on-write heard list, so that a callback run on another thread is
     * seen by the polling test thread.
     */
    private volatile XinydUser loggedIn;

    private final Xinyd.XydLoginListener login = new Xinyd.XydLoginListener() {
        @Override
        public void onComplete(XinydResponse response, XinydUser user) {
            loggedIn = user;
            // The text is the response's hex error code, followed by the user id when the user has
            // one. Example: a Facebook button with no account reports just "complete 0xa".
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

    private final Xinyd.OnUpdateFBTokenListener tokenUpdate = new Xinyd.OnUpdateFBTokenListener() {
        @Override
        public void onSuccess() {
            heard.add("token updated");
        }

        @Override
        public void onCancel() {
            heard.add("token update cancelled");
        }

        @Override
        public void onError(String message) {
            heard.add("token update failed " + message);
        }
    };

    private final Xinyd.OnFbShareWithHashTagListener share = new Xinyd.OnFbShareWithHashTagListener() {
        @Override
        public void onSuccess() {
            heard.add("shared");
        }

        @Override
        public void onCancel() {
            heard.add("share cancelled");
        }

        @Override
        public void onFailed() {
            heard.add("share failed");
        }
    };

    private final Xinyd.OnGetInvitablefriendsListener friends = new Xinyd.OnGetInvitablefriendsListener() {
        @Override
        public void onComplete(JSONArray friendsArray) {
            // Android's JSON escapes "/" as "\/", so it is put back to keep the expected strings
            // readable.
            heard.add("friends " + friendsArray.toString().replace("\\/", "/"));
        }

        @Override
        public void onFailed(int code, String msg) {
            heard.add("friends failed " + code + " " + msg);
        }

        @Override
        public void onException(Exception e) {
            heard.add("friends exception " + e);
        }
    };

    private final Xinyd.OnFbInviteFriendsListener invite = new Xinyd.OnFbInviteFriendsListener() {
        @Override
        public void onSuccess() {
            heard.add("invited");
        }

        @Override
        public void onFailed(int errorCode, String message) {
            heard.add("invite failed " + errorCode + " " + message);
        }
    };

    private final Xinyd.GetFacebookLikeAmountCompleteListener likes = new Xinyd.GetFacebookLikeAmountCompleteListener() {
        @Override
        public void onComplete(int likeAmount) {
            heard.add("likes " + likeAmount);
        }

        @Override
        public void onFailed(Exception e) {
            heard.add("likes failed " + e);
        }
    };

    private final Xinyd.OnTwitterShareListener tweet = new Xinyd.OnTwitterShareListener() {
        @Override
        public void onSuccess() {
            heard.add("tweet posted");
        }

        @Override
        public void onFailure() {
            heard.add("tweet failed");
        }

        @Override
        public void onCancel() {
            heard.add("tweet cancelled");
        }
    };

    private final Xinyd.OnVKShareListener vkShare = new Xinyd.OnVKShareListener() {
        @Override
        public void onSuccess() {
            heard.add("vk shared");
        }

        @Override
        public void onFailure() {
            heard.add("vk share failed");
        }

        @Override
        public void onCancel() {
            heard.add("vk share cancelled");
        }
    };

    private final Xinyd.OnGetVKFriendsListListener vkFriends = new Xinyd.OnGetVKFriendsListListener() {
        @Override
        public void onComplete(ArrayList<VKFriend> list) {
            List<String> names = new ArrayList<>();
            // Each friend becomes "name vkId imageUrl", and the list is added as one text.
            for (VKFriend friend : list) names.add(friend.getName() + " " + friend.getVkId() + " " + friend.getImgUrl());
            heard.add("vk friends " + names);
        }

        @Override
        public void onFailure(String message) {
            heard.add("vk friends failed " + message);
        }
    };

    private final Xinyd.InitGooglePlayGamesClientListener playGames = new Xinyd.InitGooglePlayGamesClientListener() {
        @Override
        public void onComplete() {
            heard.add("play games connected");
        }

        @Override
        public void onFailed(String msg) {
            heard.add("play games failed " + msg);
        }
    };

    private final Xinyd.UnlockGooglePlayGamesAchievementListener achievement = new Xinyd.UnlockGooglePlayGamesAchievementListener() {
        @Override
        public void onClientConnecting() {
            heard.add("achievement: client connecting");
        }

        @Override
        public void onFailed() {
            heard.add("achievement failed");
        }

        @Override
        public void onFinished() {
            heard.add("achievement finished");
        }
    };

    @Test
    public void loginScreenButtonsSignInWithFacebookAndGoogle() throws Exception {
        startGame();
        LoginManager.standInAccount("fb-1001", "Fiona", "fb-token-1");
        Xinyd.login(login, true);
        click(words("fblogin"));

        // Facebook accounts get user type 1, and the login screen closes on success.
        assertSignedIn("fb", "fb-1001", 1);
        assertNull("the login screen is closed", screen());

        ThirdPartyMessages.standInGoogleAccount("g-2002", "Gina");
        Xinyd.login(login, true);
        click(words("glogin"));
        followGoogleSignInPage();

        assertSignedIn("google", "g-2002", 2);
        // The Google sign-in makes a second server account instead of reusing the Facebook one.
        assertEquals(2, server.accounts.size());
    }

    @Test
    public void zombieLoginScreenBindsFacebookToTheGuestWhenAsked() throws Exception {
        startGame();
        Xinyd.showLoginView(true, login, true);
        click(words("fastLogin"));
        // The guest's uid is the last word of the completion text, after "complete <code> ".
        String guest = awaitHeard().replaceAll(".* ", "");
        // The guest must be stored on the device before the next login view is opened.
        waitUntil("the stored guest", () -> UserDBManager.getAllUser(activity).size() == 1);

        LoginManager.standInAccount("fb-1001", "Fiona", "fb-token-1");
        Xinyd.showLoginView(true, login, true);
        click(words("fblogin"));
        AlertDialog tip = ShadowAlertDialog.getLatestAlertDialog();
        // Accepting the tip binds the Facebook account to the guest, so the login completes with
        // code 0x0 for the guest's uid and no new account is made.
        tip.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        assertEquals("complete 0x0 " + guest, awaitHeard());
        assertEquals(guest, bound("fb", "fb-1001").uid);
        assertNull("the login screen is closed", screen());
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
        // Amazon's result arrives when the activity resumes, so a pause and resume stands for
        // returning from its sign-in.
        controller.pause().resume();
        assertSignedIn("amazon", "amzn1.account.6006", 9);

        // a second sign-in finds the account its first one made
        String vera = bound("vk", "4004").uid;
        Xinyd.VKLogin(login);
        // The second VK sign-in completes for the uid the first one made, and the account count
        // stays at six.
        assertEquals(loginCode() + " " + vera, awaitHeard());
        assertEquals(6, server.accounts.size());

        // the sign-in page leaves out the name of a Google account that has none
        ThirdPartyMessages.standInGoogleAccount("g-2003", null);
        // The sign-in page has no name for this account, and the sign-in still succeeds with user
        // type 2.
        Xinyd.googleLogin(login);
        followGoogleSignInPage();
        assertSignedIn("google", "g-2003", 2);
    }

    @Test
    public void cancelledSignInsReachTheListenerAsEachSdkReportsThem() throws Exception {
        startGame();
        Xinyd.login(login, true);
        click(words("fblogin"));
        // No account is set on LoginManager, so the Facebook button reports "complete 0xa" and the
        // login screen stays.
        assertEquals("complete 0xa", awaitHeard());
        assertNotNull("the login screen stays", find(screen(), words("fblogin")));

        Xinyd.lineLogin(login);
        answerSignInScreen();
        assertEquals("fail -5001 cancel", awaitHeard());
        Xinyd.twitterLogin(login);
        answerSignInScreen();
        // Twitter's failure reaches the login listener as -101 with the localized exception text,
        // and the tweet listener as "tweet failed".
        assertEquals("fail -101 " + words("exception"), awaitHeard());
        Xinyd.twitterShare("Join my family", null, "#mafia", tweet);
        answerSignInScreen();
        assertEquals("tweet failed", awaitHeard());
        Xinyd.AmazonLogin(login);
        controller.pause().resume();
        assertEquals("fail -5001 The user cancelled the sign-in", awaitHeard());
        // with Play services the account picker is the system's; the player leaves it
        installPackage("com.google.android.gms");
        Xinyd.googleLogin(login);
        // Once Play services is installed, Google sign-in starts the system account picker for a
        // result (request code 4000) instead of the web page.
        ShadowActivity.IntentForResult picker = nextStartedForResult();
        assertEquals(4000, picker.requestCode);
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        assertEquals("fail -5001 ", awaitHeard());
        // None of these cancels sends tp_user_login.
        assertTrue(server.received("tp_user_login").isEmpty());
    }

    @Test
    public void tpBindBindsEachProviderAndTheDeviceToTheSignedInAccount() throws Exception {
        PlatformServer.Account alice = server.newAccount();
        alice.name = "alice01";
        alice.password = "secret1";
        startGame();
        Xinyd.login(login, true);
        click(words("login"));
        ((EditText) find(screen(), words("username"))).setText("alice01");
        ((EditText) find(screen(), words("password"))).setText("secret1");
        click(words("login"));
        // A password login reports the platform_user_login message id shifted left 16 bits, in
        // hex, followed by alice's uid.
        assertEquals("complete 0x" + Integer.toHexString(XinydMid.mid("platform_user_login") << 16) + " " + alice.uid, awaitHeard());

        TwitterAuthClient.standInAccount(3003L, "tom");
        Xinyd.tpBind(Xinyd.TpTypes.TWITTER, bind);
        answerSignInScreen();
        assertBound("twitter", "3003", "tom");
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
        // A Play Games bind reports empty bind info, so the email and name are read from the
        // tp_data it sent.
        assertEquals("bound ", awaitHeard());
        assertEquals("{\"email\":\"gina@example.com\",\"name\":\"Gina\"}", lastReceived("tp_user_bind").getString("tp_data"));
        Xinyd.tpBind(Xinyd.TpTypes.DEVICE, bind);
        assertEquals("bound ", awaitHeard());

        assertEquals("gpg-7007", alice.tpUsers.get("gpg"));
        assertEquals(Constant.deviceID, alice.deviceId);
        // Seven providers are bound: Twitter, Facebook, Google, VK, LINE, Amazon and gpg. The
        // device is stored in its own field.
        assertEquals(7, alice.tpUsers.size());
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
        // tpCodes sorts the codes, so the order of the server's answer doesn't matter.
        assertEquals("[fb, line]", tpCodes(awaitHeard()));
        Xinyd.tpUnbind(Xinyd.TpTypes.LINE, unbind);
        assertEquals("unbound", awaitHeard());
        Xinyd.tpUnbind(Xinyd.TpTypes.FACEBOOK, unbind);
        // Facebook is refused with 4006 because, once LINE is unbound, it is the account's only
        // way to sign in.
        assertEquals("unbind failed 4006 this is the account's only way to sign in", awaitHeard());
        Xinyd.tpUnbind("weibo", unbind);
        // "weibo" is refused with -101, and the server never receives it, which is why
        // unbind_tp_user counts only 2 (LINE and Facebook).
        assertEquals("unbind failed -101 " + words("exception"), awaitHeard());
        Xinyd.getCurrentUserBindedTpTypes(boundTypes);
        assertEquals("[fb]", tpCodes(awaitHeard()));
        assertEquals(2, server.received("unbind_tp_user").size());
    }

    @Test
    public void bindsRefusedByTheServerReportItsCodeAndTheOtherAccount() throws Exception {
        PlatformServer.Account fiona = server.newAccount();
        fiona.tpUsers.put("fb", "fb-1001");
        fiona.tpUsers.put("vk", "4004");
        fiona.playedServers.add(3);
        startGame();
        Xinyd.mafiaLogin(login, true);
        // mafiaLogin completes as a new guest, whose uid is the last word of the text.
        String guest = awaitHeard().replaceAll(".* ", "");
        LoginManager.standInAccount("fb-1001", "Fiona", "fb-token-1");
        Xinyd.tpBind(Xinyd.TpTypes.FACEBOOK, bind);

        // the code is NewFBFunction's own bind failure code (0x13b); the server's answer names the player
        assertEquals("bind failed 315 this fb account is bound to another account {\"uid\":\"" + fiona.uid
                + "\",\"nickname\":\"Player@" + fiona.uid + "\",\"server_list\":[3]}", awaitHeard());
        // The guest gains no binding on the server.
        assertTrue(server.accounts.get(guest).tpUsers.isEmpty());
        // nor is a refused bind kept on the device
        VKSdk.standInAccount(4004, "Vera", "K");
        Xinyd.tpBind(Xinyd.TpTypes.VK, bind);
        answerSignInScreen();
        assertTrue(awaitHeard().startsWith("bind failed -101 "));
        // A refused VK bind also leaves no VK user on the library's current user.
        assertNull(Constant.CURRENT_USER.getTpUser(XinydUser.XinydUserType.TYPE_VK));

        // the device's guest already holds this device, so another account can't take it
        TwitterAuthClient.standInAccount(3003L, "tom");
        Xinyd.twitterLogin(login);
        answerSignInScreen();
        // The Twitter sign-in makes a third account, which then tries to take the guest's device.
        assertSignedIn("twitter", "3003", 7);
        Xinyd.tpBind(Xinyd.TpTypes.DEVICE, bind);
        assertEquals("bind failed 4003 this device is bound to another account " + guest, awaitHeard());
    }

    @Test
    public void bindCallsBeforeStartupOrWithoutAUserAreRefusedByTheLibrary() throws Exception {
        resetStandIns();
        startApp();
        Xinyd.tpBind(Xinyd.TpTypes.FACEBOOK, bind);
        // Before startup finishes, the library refuses with -401 and sends nothing.
        assertEquals("bind exception -401 sdk start up failed.", awaitHeard());

        waitUntil("startup", () -> Constant.isStartUpFinished);
        Xinyd.tpBind(Xinyd.TpTypes.TWITTER, bind);
        // After startup but with no signed-in user, each call below is refused locally with -3001,
        // so neither tp_user_bind nor get_user_tp_info reaches the server.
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
        // With a server id given, the lookup answers with that player's uid, nickname and
        // server_id.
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
        // Without a server id, as with Amazon here, the answer lists every server the player has
        // played on.
        assertEquals("player {\"uid\":\"" + player.uid + "\",\"nickname\":\"Player@" + player.uid + "\",\"server_list\":[5,3]}", awaitHeard());

        Xinyd.getTpUserGameInfo(Xinyd.TpTypes.LINE, "9", playerLookup);
        answerSignInScreen();
        // A known account on a server where it has no player gives 4007; an account bound to no
        // one gives 4002.
        assertEquals("no player 4007 no player on server 9", awaitHeard());
        LineLoginApi.standInAccount("U9999", "Nobody");
        Xinyd.getTpUserGameInfo(Xinyd.TpTypes.LINE, "5", playerLookup);
        answerSignInScreen();
        assertEquals("no player 4002 this line account is not bound", awaitHeard());
        // Lookups only ask the server and never make the account the current user.
        assertTrue("a lookup signs no one in", TextUtils.isEmpty(Constant.CURRENT_USER.getUserId()));
    }

    @Test
    public void facebookTokenUpdateSharesAndEventsGoWhereTheGameAsked() throws Exception {
        startGame();
        LoginManager.standInAccount("fb-1001", "Fiona", "fb-token-1");
        Xinyd.fbLogin(login);
        assertSignedIn("fb", "fb-1001", 1);

        LoginManager.standInAccount("fb-1001", "Fiona", "fb-token-2");
        Xinyd.fbLoginToUpdateToken(tokenUpdate);
        assertEquals("token updated", awaitHeard());
        // The token update sends the newly signed-in token to update_third_token.
        assertEquals("fb-token-2", lastReceived("update_third_token").getString("access_token"));

        ShareDialog.standInPostId("post-77");
        Xinyd.fbShareWithHashTag(true, "Mafia night", "https://play.example/invite", "Join us", "https://img.example/1.png",
                "#mafia", "Who is the boss?", "p31", "invite", share);
        assertEquals("shared", awaitHeard());
        ShareLinkContent shown = (ShareLinkContent) ShareDialog.shownContents.get(ShareDialog.shownContents.size() - 1);
        // The shared link is gameDomain + fb_share.php with the title, description, image, app id
        // and redirect URL form-encoded, for example "Mafia night" as "Mafia+night".
        assertEquals(Constant.gameDomain + "fb_share.php?use_app_link=1&title=Mafia+night&description=Join+us"
                + "&image=https%3A%2F%2Fimg.example%2F1.png&app_id=" + Constant.fbAppID
                + "&redirect_url=https%3A%2F%2Fplay.example%2Finvite", shown.getContentUrl().toString());
        assertEquals("#mafia", shown.getShareHashtag().getHashtag());
        waitUntil("the share record", () -> !server.received("record_share_data").isEmpty());
        JSONObject record = lastReceived("record_share_data");
        // A successful share is recorded on the server with status 1, the given player id and
        // type, and the signed-in uid.
        assertEquals("1 p31 invite " + loggedIn.getUserId(), record.getString("status") + " " + record.getString("player_id")
                + " " + record.getString("type") + " " + record.getString("uid"));

        ShareDialog.standInPostId(null);
        Xinyd.fbShareWithHomePage(false, "https://home.example/", "t", "https://play.example/", "d", "https://img.example/2.png",
                "", "", "p31", "invite", share);
        assertEquals("share cancelled", awaitHeard());
        // With no post id set the share reports a cancel, and no second record is sent.
        assertEquals(1, server.received("record_share_data").size());

        Bundle level = new Bundle();
        level.putString("level", "10");
        // The count of logged events is taken before the call, so the wait catches the new event
        // even though AppEventsLogger's list is static.
        int events = AppEventsLogger.loggedEvents.size();
        Xinyd.fbTracking("level_reached", 10.0, level);
        waitUntil("the app event", () -> AppEventsLogger.loggedEvents.size() > events);
        AppEventsLogger.LoggedEvent event = AppEventsLogger.loggedEvents.get(AppEventsLogger.loggedEvents.size() - 1);
        assertEquals("level_reached 10.0 10", event.eventName + " " + event.valueToSum + " " + event.parameters.getString("level"));
    }

    @Test
    public void facebookFriendsAreListedWithTheTokenTheServerKeptAndInvited() throws Exception {
        startGame();
        LoginManager.standInAccount("fb-1001", "Fiona", "fb-token-1");
        Xinyd.fbLogin(login);
        assertSignedIn("fb", "fb-1001", 1);
        String fiona = loggedIn.getUserId();

        // the next start signs in again with the stored account: the library has no Facebook
        // token then, and asks the server for the one it kept
        restartGame();
        LoginManager.standInAccount("fb-1001", "Fiona", "fb-token-1");
        GraphRequest.standInFriends.add(friend("f-1", "Ann", false));
        GraphRequest.standInFriends.add(friend("f-2", "Bob", true));
        Xinyd.login(login, true);
        click(words("login"));
        assertEquals(loginCode() + " " + fiona, awaitHeard());
        Xinyd.getInvitabeFriendsList(true, friends);
        // Passing true lists friends marked as not installed (Ann), passing false lists those
        // marked as installed (Bob). Each friend is flattened to id, name and a picture taken from
        // picture.data.url.
        assertEquals("friends [{\"picture\":\"https://pic.example/f-1.png\",\"id\":\"f-1\",\"name\":\"Ann\"}]", awaitHeard());
        // get_fb_token carries the signed-in uid, which is how the library gets the token the
        // server kept.
        assertEquals(fiona, lastReceived("get_fb_token").getString("uid"));
        Xinyd.getInvitabeFriendsList(false, friends);
        assertEquals("friends [{\"picture\":\"https://pic.example/f-2.png\",\"id\":\"f-2\",\"name\":\"Bob\"}]", awaitHeard());

        GameRequestDialog.standInRequestId("req-5");
        Xinyd.fbInviteFriends("Join my family", "f-1", invite);
        assertEquals("invited", awaitHeard());
        GameRequestContent request = GameRequestDialog.shownContents.get(GameRequestDialog.shownContents.size() - 1);
        assertEquals("f-1 Join my family", request.getTo() + " " + request.getMessage());
        GameRequestDialog.standInRequestId(null);
        Xinyd.fbInviteFriends("Join my family", "f-1", invite);
        // With no request id set, the invite reports -5001 "user cancel".
        assertEquals("invite failed -5001 user cancel", awaitHeard());
    }

    @Test
    public void fanPageWindowOpensThePageAndLikesAndTheDeferredLinkReachTheGame() throws Exception {
        resetStandIns();
        // The deferred link and its listener are both set before launch, so the link reaches the
        // game during startup.
        AppLinkData.standInDeferredLink(Uri.parse("gameofmafia://invite?from=p31"));
        Xinyd.setFacebookDeferredAppLinkDataFetchedListener(link -> heard.add("deferred link " + link));
        launch();
        assertEquals("deferred link gameofmafia://invite?from=p31", awaitHeard());

        Xinyd.showFacebookPlatform("https://www.facebook.com/gameofmafia", "1234567");
        View window = screen();
        assertEquals(words("fbFanPage"), ((TextView) window.findViewById(Constant.ViewIdSetting.FACEBOOK_WINDOW_TV2)).getText().toString());
        assertNotNull(window.findViewById(Constant.ViewIdSetting.FACEBOOK_WINDOW_DIAMOND_IMAGEVIEW2));
        window.findViewById(Constant.ViewIdSetting.FACEBOOK_WINDOW_IV1).performClick();
        // The fan page image opens the page with an ACTION_VIEW intent.
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " https://www.facebook.com/gameofmafia", page.getAction() + " " + page.getDataString());
        window.findViewById(Constant.ViewIdSetting.FACEBOOK_WINDOW_ISTARTGETICNO).performClick();
        assertNull("the window is closed", screen());

        Xinyd.getFacebookLikeAmount(likes);
        // The like count comes back through the listener.
        assertEquals("likes 1284", awaitHeard());
    }

    @Test
    public void twitterAndVkSharesVkFriendsAndInstagramShareReportBack() throws Exception {
        startGame();
        String image = new File(activity.getFilesDir(), "share.png").getPath();
        TwitterAuthClient.standInAccount(3003L, "tom");
        ComposerActivity.standInPost(true);
        Xinyd.twitterShare("Join my family", image, "#mafia", tweet);
        answerSignInScreen();
        Intent composer = nextStarted(ComposerActivity.class);
        // The composer gets the share text as its "text" extra, and creating that activity is what
        // reports the post.
        assertEquals("Join my family", composer.getStringExtra("text"));
        Robolectric.buildActivity(ComposerActivity.class, composer).create();
        assertEquals("tweet posted", awaitHeard());

        VKSdk.standInAccount(4004, "Vera", "K");
        VKShareDialog.standInPost(true);
        // Whether VK already has a session decides whether vkShare opens a sign-in screen first,
        // so the test answers one only when it will appear.
        boolean signedIn = VKSdk.isLoggedIn();
        Xinyd.vkShare("Join my family", "Game of Mafia", "https://play.example/", image, vkShare);
        if (!signedIn) answerSignInScreen();
        assertEquals("vk shared", awaitHeard());
        VKSdk.standInFriends.add(new JSONObject().put("id", 77).put("first_name", "Ivan").put("last_name", "P")
                .put("photo_50", "https://pic.example/77.png"));
        Xinyd.getVKFriendsList(vkFriends);
        assertEquals("vk friends [Ivan P 77 https://pic.example/77.png]", awaitHeard());

        Xinyd.instagramShare(image, () -> heard.add("instagram shared"));
        // The Instagram share goes through a chooser started for a result, and an OK result calls
        // the runnable.
        ShadowActivity.IntentForResult chooser = nextStartedForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        assertEquals("instagram shared", awaitHeard());
    }

    @Test
    public void playGamesAchievementsAreUnlockedIncrementedAndShown() {
        startGame();
        Xinyd.initGooglePlayGamesClient(playGames);
        // Without the Play services package installed, the client fails to initialise.
        assertEquals("play games failed googlePlayService is not available", awaitHeard());

        installPackage("com.google.android.gms");
        Games.standInAccount("gina@example.com", "gpg-7007", "Gina");
        Xinyd.initGooglePlayGamesClient(playGames);
        Xinyd.unlockGooglePlayGamesAchievement("ach_first_kill", achievement);
        // An unlock asked for while the client is still connecting reports onClientConnecting; the
        // connect callback then follows.
        assertEquals("achievement: client connecting", awaitHeard());
        assertEquals("play games connected", awaitHeard());
        Xinyd.unlockGooglePlayGamesAchievement("ach_first_kill", achievement);
        assertEquals("achievement finished", awaitHeard());
        assertTrue(Games.Achievements.unlocked.contains("ach_first_kill"));
        // getOrDefault is used because the step counts are static and may hold steps from earlier
        // tests; the increment adds exactly 3.
        int stepsBefore = Games.Achievements.incrementedSteps.getOrDefault("ach_ten_games", 0);
        Xinyd.unlockGooglePlayGamesAchievement("ach_ten_games", 3, achievement);
        assertEquals("achievement finished", awaitHeard());
        assertEquals(stepsBefore + 3, (int) Games.Achievements.incrementedSteps.get("ach_ten_games"));
        Xinyd.unlockGooglePlayGamesAchievement("", achievement);
        // An empty achievement id reports failure.
        assertEquals("achievement failed", awaitHeard());

        Xinyd.showDefaultGooglePlayGamesAchievementActivity();
        ShadowActivity.IntentForResult shown = nextStartedForResult();
        assertEquals(74832, shown.requestCode);
        // The achievement screen is started for a result with request code 74832 and carries the
        // signed-in Play Games email.
        assertEquals("gina@example.com", shown.intent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
    }

    @Test
    public void weiboAndWeChatButtonsSignInThroughTheirSdks() throws Exception {
        startGame();
        // resetStandIns sets showWxWb to -1, so each test that uses the Weibo or WeChat buttons
        // sets it to 1 first.
        Constant.showWxWb = 1;
        WbSdk.standInAccount("wb-8008");
        Xinyd.login(login, true);
        click(words("wblogin"));
        answerSignInScreen();
        String result = awaitHeard();
        PlatformServer.Account weibo = bound("wb", "wb-8008");
        assertEquals("complete 0x0 " + weibo.uid, result);
        // Weibo accounts get user type 4.
        assertEquals(4, Constant.CURRENT_USER.getUserType());
        assertNull("the login screen is closed", screen());

        // WeChat answers through the app's entry activity, which hands the code on to the game;
        // the game exchanges it at WeChat's own server, which no test reaches
        installPackage("com.tencent.mm");
        WXAPIFactory.standInAccount("wx-open-9");
        Xinyd.login(login, true);
        click(words("wxlogin"));
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, nextStarted(WXEntryActivity.class)).create().get();
        Intent back = shadowOf(entry).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        assertEquals("weixinCode", back.getStringExtra("type"));
        // The code the entry activity passes on starts with the WeChat account's id followed by
        // ":".
        assertTrue(back.getStringExtra("code").startsWith("wx-open-9:"));

        WXAPIFactory.standInAccount(null);
        click(words("wxlogin"));
        Robolectric.buildActivity(WXEntryActivity.class, nextStarted(WXEntryActivity.class)).create();
        // With no WeChat account set, the entry activity reports a cancel and the login screen
        // stays open.
        assertEquals("fail -5001 " + words("cancel"), awaitHeard());
        assertNotNull("the login screen stays", screen());
    }

    // ---- helpers ----

    /** Starts the game as a new process would, with no stored accounts. */
    private void startGame() {
        resetStandIns();
        launch();
        // Stored users survive between tests, so each one is deleted, and the test waits until the
        // database is empty.
        for (XinydUser user : UserDBManager.getAllUser(activity)) {
            UserDBManager.deleteUser(activity, user.getUserId());
        }
        waitUntil("no stored accounts", () -> UserDBManager.getAllUser(activity).isEmpty());
    }

    /** Starts the game again as a new process would, keeping what it stored. */
    private void restartGame() {
        resetStandIns();
        launch();
    }

    private void launch() {
        startApp();
        waitUntil("startup", () -> Constant.isStartUpFinished);
        // Every test that uses launch relies on a successful startup.
        assertTrue(Constant.isStartUpSuccessed);
    }

    /**
     * The library and the sign-in stand-ins keep their state in static fields, which carry over
     * between the methods of this class: a new process starts without it.
     */
    private void resetStandIns() {
        // Each static field is put back to the value a fresh process would have, and each SDK
        // class gets no account, so that no sign-in, session or pending answer carries over into
        // the next test.
        Constant.isGetGamePackageInfoFinished = false;
        Constant.CURRENT_USER = new XinydUser();
        Constant.callbackManager = null;
        Constant.fbAccessToken = null;
        Constant.googleMode = "";
        Constant.googleID = "";
        Constant.googleName = "";
        Constant.googleApiClient = null;
        Constant.showWxWb = -1;
        Constant.facebookDeferredAppLinkDataFetchedListener = null;
        AppLinkData.standInDeferredLink(null);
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
        // Texts are taken first in, first out, and each is consumed once, so a test must await
        // them in the order they are heard.
        return heard.remove(0);
    }

    /** What a successful tp_user_login reports: its message id in the high bits. */
    private static String loginCode() {
        // Example: a tp_user_login message id m becomes "complete 0x" followed by the hex of m ×
        // 65536.
        return "complete 0x" + Integer.toHexString(XinydMid.mid("tp_user_login") << 16);
    }

    /**
     * The listener heard a successful tp_user_login for the account bound to this third-party user
     * (a new one), and the library's current user is that account, of this user type.
     */
    private void assertSignedIn(String tpCode, String tpUserId, int userType) {
        String result = awaitHeard();
        // The prefix is checked first so that a failure shows the whole text the listener heard.
        assertTrue(result, result.startsWith(loginCode()));
        PlatformServer.Account account = bound(tpCode, tpUserId);
        // The account is found through its binding, so a new account and a reused one are checked
        // the same way.
        assertEquals(loginCode() + " " + account.uid, result);
        assertEquals(account.uid, Constant.CURRENT_USER.getUserId());
        assertEquals(userType, Constant.CURRENT_USER.getUserType());
    }

    /** The bind listener heard this provider's bind info, and the server bound it to the current account. */
    private void assertBound(String tpCode, String tpUserId, String nickname) throws Exception {
        String result = awaitHeard();
        // The bind info is a JSON object after "bound ", with the provider user id, code and
        // nickname.
        assertTrue(result, result.startsWith("bound {"));
        JSONObject info = new JSONObject(result.substring("bound ".length()));
        assertEquals(tpUserId, info.getString("tp_user_id"));
        assertEquals(tpCode, info.getString("tp_code"));
        assertEquals(nickname, info.getString("tp_nickname"));
        // The server must bind this provider user to the library's current user.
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
        // Fails with the message id when nothing of that kind was sent, rather than with an index
        // error.
        assertTrue("no " + mid + " was sent", !sent.isEmpty());
        return sent.get(sent.size() - 1);
    }

    /** Installs an app on the device (Play services or WeChat, which the stand-ins look for). */
    private void installPackage(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // Code that checks whether Play services or WeChat is present sees the package after this
        // call.
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    /** The server's account bound to this third-party user. */
    private PlatformServer.Account bound(String tpCode, String tpUserId) {
        for (PlatformServer.Account account : server.accounts.values()) {
            // Returns the first account whose binding for this code has the given user id, and
            // fails the test when none does.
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
        // the started activities are a stack, with earlier sign-in screens still under it
        waitUntil("the Google sign-in page", () -> {
            // Only peeks, so intents that are not ACTION_VIEW stay on the list until one for the
            // page is on top.
            Intent next = shadowOf(activity).peekNextStartedActivity();
            return next != null && Intent.ACTION_VIEW.equals(next.getAction());
        });
        Intent browser = shadowOf(activity).getNextStartedActivity();
        // The page is fetched over HTTP from the server the intent points to.
        HttpURLConnection page = (HttpURLConnection) new URL(browser.getDataString()).openConnection();
        String html;
        try (InputStream in = page.getInputStream()) {
            html = new String(PlatformServer.readAll(in), StandardCharsets.UTF_8);
        }
        // Captures everything after "url=" up to the closing quote in the page, which is the
        // address the player is sent back to.
        Matcher back = Pattern.compile("url=([^\"]+)\"").matcher(html);
        assertTrue("the page sends the player back: " + html, back.find());
        // Delivering the address as a new ACTION_VIEW intent to MainActivity finishes the Google
        // sign-in, as the system would through the game's scheme.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(back.group(1))));
    }

    /** Answers the sign-in screen that the library started for a result, as that screen does. */
    private void answerSignInScreen() {
        ShadowActivity.IntentForResult started = nextStartedForResult();
        // The screen class is read from the intent's component; creating it runs the code that
        // sets its result, which is then handed back to the game.
        Activity screen = Robolectric.buildActivity(screenClass(started.intent), started.intent).create().get();
        shadowOf(activity).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /** The next activity started for a result (Robolectric lists plain starts there too, with -1). */
    private ShadowActivity.IntentForResult nextStartedForResult() {
        // A one-element array, because the lambda below cannot assign a local variable.
        ShadowActivity.IntentForResult[] next = new ShadowActivity.IntentForResult[1];
        waitUntil("an activity started for a result", () -> {
            // Drains entries whose request code is negative until it finds one with a real request
            // code, and retries until waitUntil gives up.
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

    private static JSONObject friend(String id, String name, boolean installed) throws Exception {
        // The friend is built in Graph's shape, with the picture URL nested under
        // picture.data.url, and that URL is what the friends listener sees flattened.
        return new JSONObject().put("id", id).put("name", name).put("installed", installed)
                .put("picture", new JSONObject().put("data", new JSONObject().put("url", "https://pic.example/" + id + ".png")));
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> screenClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}

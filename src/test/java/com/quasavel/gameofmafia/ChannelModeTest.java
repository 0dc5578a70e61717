/*
 * Each test puts one channel's entry from channel_sdks into the package info, starts the game,
 * switches to cn_channel mode and fetches the package info again. It then drives login and payment
 * through the listed SDK classes, whose standInAccount and standInPay calls choose the account and
 * the pay outcome the test sees. Outcomes are read from the test server's accounts and orders and
 * from the latest toast. login runs Xinyd.login on a separate thread and returns a Login listener
 * whose await blocks until one of its callbacks fires.
 */
package com.quasavel.gameofmafia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Process;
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
import com.bravalio.platform.android.utility.XinydUtils;
import com.gionee.gamesdk.GamePlatform;
import com.huawei.android.hms.agent.HMSAgent;
import com.nearme.game.sdk.GameCenterSDK;
import com.qihoo.gamecenter.sdk.matrix.Matrix;
import com.tencent.ysdk.api.YSDKApi;
import com.uc.gamesdk.UcGameSdk;
import com.vivo.unionsdk.open.VivoUnionSDK;
import com.xiaomi.gamecenter.sdk.MiCommplatform;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import platformserver.PlatformServer;

/**
 * China channel mode: each channel logs in and pays from the game's start, with its SDK
 * stand-in set by the test; back opens the channel's exit dialog; an unpaid recharge completes no
 * order; a cancelled or refused login reaches the listener as a failure.
 */
public class ChannelModeTest extends GameTestBase {

    @Test
    public void huaweiLogsInAndPays() throws Exception {
        HMSAgent.standInAccount("hw-player-1", "Hua", 12, "hw-auth-sign");
        HMSAgent.standInPay(true);
        // Every channel test follows the same steps: log in, match the user id against the server
        // account linked to the channel user, then pay 6 and read the toast.
        assertLoggedInAs("hw", "hw-player-1", startAndLogin("hw"));
        assertEquals(XinydUtils.getWords("Stored value success"), pay("6"));
    }

    @Test
    public void xiaomiLogsInAndPays() throws Exception {
        MiCommplatform.standInAccount("mi-uid-1", "mi-session");
        MiCommplatform.standInPay(true);
        assertLoggedInAs("xiaomi", "mi-uid-1", startAndLogin("xiaomi"));
        assertEquals(XinydUtils.getWords("Stored value success"), pay("6"));
    }

    @Test
    public void oppoLogsInAndPays() throws Exception {
        GameCenterSDK.standInAccount("oppo-ssoid-1", "oppo-token");
        GameCenterSDK.standInPay(true);
        assertLoggedInAs("oppo", "oppo-ssoid-1", startAndLogin("oppo"));
        // The oppo flow expects a literal toast text rather than a getWords entry.
        assertEquals("支付成功", pay("6"));
    }

    @Test
    public void qihooLogsInAndPays() throws Exception {
        Matrix.standInAccount("qihoo-token-1");
        Matrix.standInPay(true);
        assertLoggedInAs("qihoo", "qihoo-token-1", startAndLogin("qihoo"));
        assertEquals(XinydUtils.getWords("Stored value success"), pay("6"));
    }

    @Test
    public void vivoLogsInAndPays() throws Exception {
        VivoUnionSDK.standInAccount("Vi", "vivo-open-1", "vivo-auth");
        VivoUnionSDK.standInPay(true);
        // For vivo, the channel user linked on the server is the third standInAccount value, not
        // the second.
        assertLoggedInAs("vivo", "vivo-auth", startAndLogin("vivo"));
        assertEquals(XinydUtils.getWords("Stored value success"), pay("6"));
    }

    @Test
    public void amigoLogsInAndPays() throws Exception {
        GamePlatform.standInAccount("amigo-token-1");
        GamePlatform.standInPay(true);
        assertLoggedInAs("amigo", "amigo-token-1", startAndLogin("amigo"));
        assertEquals(XinydUtils.getWords("Stored value success"), pay("6"));
    }

    @Test
    public void ucLogsInAndPays() throws Exception {
        UcGameSdk.standInAccount("uc-token-1");
        UcGameSdk.standInPay(true);
        assertLoggedInAs("uc", "uc-token-1", startAndLogin("uc"));
        assertEquals(XinydUtils.getWords("Stored value success"), pay("6"));
    }

    @Test
    public void tencentLogsInWithQQAndPaysWithRechargedCoins() throws Exception {
        YSDKApi.standInAccount("qq-open-1", "qq-access", "qq-pay");
        YSDKApi.standInPay(true);
        startChannel("tencent");
        // login() returns while the channel's login buttons are still on screen, so the click
        // comes next and the result is awaited only after it.
        Login login = login();
        clickInAnyWindow("QQ登录");
        assertLoggedInAs("tencent", "qq-open-1", login.await());
        int coins = YSDKApi.standInBalance("qq-open-1");
        int saved = YSDKApi.standInSaveAmt("qq-open-1");

        // Paying amount 6 must raise the save amount by 60 and leave the coin balance unchanged,
        // so the coins recharged for the order are spent on it.
        Xinyd.doTpPurchase(activity, "7", "3", "6", "101", "", "");
        waitUntil("the order completed from the coins", () -> server.orders.values().stream().anyMatch(o -> o.optBoolean("paid")));
        assertEquals("6", order().getString("pay_amount"));
        assertEquals(saved + 60, YSDKApi.standInSaveAmt("qq-open-1"));
        assertEquals(coins, YSDKApi.standInBalance("qq-open-1"));
    }

    @Test
    public void unpaidRechargeCompletesNoOrder() throws Exception {
        YSDKApi.standInAccount("wx-open-1", "wx-access", "wx-pay");
        YSDKApi.standInPay(false);
        startChannel("tencent");
        Login login = login();
        clickInAnyWindow("微信登录");
        assertLoggedInAs("tencent", "wx-open-1", login.await());
        int saved = YSDKApi.standInSaveAmt("wx-open-1");

        // With standInPay(false), the payment ends with this toast, the order stays unpaid, no
        // complete_tencent_order request is made and the save amount does not move.
        assertEquals("用户取消支付", pay("6"));
        assertFalse(order().optBoolean("paid"));
        assertTrue(server.received("complete_tencent_order").isEmpty());
        assertEquals(saved, YSDKApi.standInSaveAmt("wx-open-1"));
    }

    @Test
    public void cancelledOrRefusedLoginReachesTheListenerAsAFailure() throws Exception {
        // Null account values must end the login with no user.
        VivoUnionSDK.standInAccount(null, null, null);
        Login cancelled = startAndLoginAttempt("vivo");
        assertNull(cancelled.await());

        // The second attempt has a valid channel account but every server request is refused, so
        // the login must fail and no server account may gain a vivo link.
        VivoUnionSDK.standInAccount("Vi", "vivo-open-2", "vivo-auth-2");
        server.refuseAllWith = 5100;
        Login refused = login();
        assertNull(refused.await());
        assertTrue(server.accounts.values().stream().noneMatch(a -> a.tpUsers.containsKey("vivo")));
    }

    @Test
    public void cancelledHuaweiLoginReachesTheListenerAsAFailure() throws Exception {
        HMSAgent.standInAccount(null, null, 0, null);
        assertNull(startAndLoginAttempt("hw").await());
    }

    @Test
    public void backOpensTheChannelsExitDialogAndTheEndReachesTheChannel() throws Exception {
        // Each pass restarts the game on the next channel. Back must open that channel's exit
        // dialog, and the wait holds until the activity is finishing.
        for (String type : new String[] {"oppo", "vivo", "qihoo"}) {
            startChannel(type);
            activity.onBackPressed();
            waitUntil(type + "'s exit dialog to end the game", () -> activity.isFinishing());
        }
        // Android then destroys the activity; 360's SDK ends the game's process (a device's pid is not 0).
        ShadowProcess.setPid(4242);
        controller.pause().stop().destroy();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    /**
     * Starts the game with the channel's data in its package info; as a channel build of the game
     * does, it then sets cn_channel mode and fetches the package info, which creates the channel.
     */
    private void startChannel(String type) throws Exception {
        server.data.put("channel_sdk", server.data.getJSONObject("channel_sdks").getJSONObject(type));
        // The player allowed the phone state permission that 360 and Tencent ask for.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Counting earlier fetches first lets the wait tell a fetch made by this start from one
        // made by an earlier start in the same test, as in the back-button loop.
        int fetched = server.received("get_game_package_info").size();
        startApp();
        // The wait also requires that no fetch is still in progress, so the second fetch below
        // does not overlap the startup one.
        waitUntil("startup", () -> server.received("get_game_package_info").size() > fetched
                && !Constant.isGetGamePackageInfoIng && Constant.isStartUpFinished);
        Xinyd.setMode(Xinyd.Mode.MODE_CN_CHANNEL);
        // A one-element array gives the anonymous listener a flag it can set, since captured
        // locals must be effectively final. onFailed leaves the flag unset, so after a failed
        // fetch the wait never sees done.
        boolean[] done = {false};
        Xinyd.getGamePackageInfo(new XinydUtils.OnGetGamePackageInfoListener() {
            @Override
            public void onSuccess() {
                done[0] = true;
            }

            @Override
            public void onFailed() {
            }
        });
        waitUntil("the channel's package info", () -> done[0]);
        // The fetched package info must have switched the library to the requested channel type.
        assertEquals(type, Constant.cnChannel_sdkType);
    }

    private Login startAndLoginAttempt(String type) throws Exception {
        startChannel(type);
        return login();
    }

    private XinydUser startAndLogin(String type) throws Exception {
        return startAndLoginAttempt(type).await();
    }

    /** Calls Xinyd.login as the game does, from its own (Unity) thread. */
    private Login login() throws Exception {
        Login login = new Login();
        // The login call runs on its own thread and is joined, but the outcome can arrive later;
        // that is why callers use await.
        Thread game = new Thread(() -> {
            try {
                Xinyd.login(login, true);
            } catch (XinydCallMethodBeforeInitException e) {
                throw new IllegalStateException(e);
            }
        });
        game.start();
        game.join();
        return login;
    }

    private void assertLoggedInAs(String type, String channelUser, XinydUser user) {
        // The user id must equal the uid of the server account whose tpUsers maps this channel
        // type to the channel user. If no account matches, uid stays null and the check fails for
        // any non-null id.
        assertNotNull(type + " login failed", user);
        String uid = null;
        for (PlatformServer.Account a : server.accounts.values()) {
            if (channelUser.equals(a.tpUsers.get(type))) uid = a.uid;
        }
        assertEquals(uid, user.getUserId());
    }

    /** Pays through the 11-argument doPurchase; returns the toast that the channel shows. */
    private String pay(String amount) throws Exception {
        // The toast count is read before paying, so only a toast shown after this payment ends the
        // wait.
        int shown = ShadowToast.shownToastCount();
        // The order checks below expect server_id to be the "3" passed here and pay_amount to be
        // the requested amount.
        Xinyd.doPurchase(activity, "7", "3", false, false, null, new int[] {101}, "", "", amount, "");
        waitUntil("the pay result", () -> ShadowToast.shownToastCount() > shown);
        JSONObject order = order();
        assertEquals(amount, order.getString("pay_amount"));
        assertEquals("3", order.getString("server_id"));
        return ShadowToast.getTextOfLatestToast();
    }

    /** The one channel order made in this test. */
    private JSONObject order() {
        // Orders are matched on their channel field against the current channel type. Exactly one
        // is required, so a second order in the same test fails here.
        JSONObject[] orders = server.orders.values().stream()
                .filter(o -> o.optString("channel").equals(Constant.cnChannel_sdkType)).toArray(JSONObject[]::new);
        assertEquals(1, orders.length);
        return orders[0];
    }

    /** Clicks the view that shows the text, in any window (its clickable parent when it has none). */
    private static void clickInAnyWindow(String text) {
        waitUntil("\"" + text + "\" on screen", () -> find(text) != null);
        View view = find(text);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
    }

    private static View find(String text) {
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames()) {
            View found = findText(windows.getRootView(name), text);
            if (found != null) return found;
        }
        return null;
    }

    private static View findText(View view, String text) {
        // contentEquals compares the displayed CharSequence directly, so styled text matches as
        // well as plain text.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A login listener that keeps its outcome: the user, or null after onFail/onException. */
    private static class Login implements Xinyd.XydLoginListener {
        /**
         * Both fields are volatile because the callbacks may write them on a thread other than the
         * one that reads them in await.
         */
        volatile boolean done;
        volatile XinydUser user;

        @Override
        public void onComplete(XinydResponse response, XinydUser user) {
            // done is written after user, so a reader that sees done as true also sees the user.
            this.user = user;
            done = true;
        }

        @Override
        public void onException(XinydLoginException e) {
            done = true;
        }

        @Override
        public void onFail(int errorCode, String errorMessage) {
            done = true;
        }

        XinydUser await() {
            waitUntil("the login result", () -> done);
            return user;
        }
    }
}

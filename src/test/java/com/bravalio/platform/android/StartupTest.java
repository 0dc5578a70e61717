/*
 * Drives the library through a normal start against the test server. Init fills the values that
 * ExtraParamsProvider returns and the words table, and the setters check their input. Startup
 * applies the package info and then loads the payment settings, and afterAutoLogin settles stored
 * orders and sends stored feedback. Each test starts the app itself; startAndWait also blocks
 * until the library flags startup as finished.
 */
package com.bravalio.platform.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.appsflyer.AppsFlyerLib;
import com.bravalio.platform.android.extra.ExtraParamsProvider;
import com.bravalio.platform.android.model.Feedback;
import com.bravalio.platform.android.utility.ExtraOrderDBManager;
import com.bravalio.platform.android.utility.FeedbackDBManager;
import com.bravalio.platform.android.utility.XinydUtils;
import com.quasavel.gameofmafia.GameTestBase;
import com.quasavel.gameofmafia.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

public class StartupTest extends GameTestBase {

    private void startAndWait() {
        startApp();
        waitUntil("startup", () -> Constant.isStartUpFinished);
    }

    @Test
    public void initSetsUpTheLibraryAndItsSetters() throws Exception {
        startApp();
        assertEquals(MainActivity.CLIENT_ID, ExtraParamsProvider.getClientID());
        assertEquals(String.valueOf(MainActivity.GAME_ID), ExtraParamsProvider.getGameID());
        assertEquals(MainActivity.PLATFORM_ID, ExtraParamsProvider.getPlatformID());
        // The words table is usable right after startApp, with no wait, so a key resolves to its
        // English text at once.
        assertEquals("Loading...", XinydUtils.getWords("loading"));

        // An unknown language leaves en_EN in place. Further down, an unknown mode string falls
        // back to MODE_NORMAL rather than keeping the MODE_ANONYMOUS_ONLY set just before.
        Xinyd.setLanguage("xx_XX");
        assertEquals("en_EN", Constant.language);
        Xinyd.setMode(Xinyd.Mode.MODE_ANONYMOUS_ONLY);
        assertEquals(Xinyd.Mode.MODE_ANONYMOUS_ONLY, Constant.mode);
        Xinyd.setMode("bogus");
        assertEquals(Xinyd.Mode.MODE_NORMAL, Constant.mode);
        MainActivity other = Robolectric.buildActivity(MainActivity.class).get();
        Xinyd.setActivity(other);
        assertSame(other, ExtraParamsProvider.getActivity());
        // Puts back the activity that startApp created, so the rest of the run keeps using it.
        Xinyd.setActivity(activity);
    }

    @Test
    public void startupAppliesPackageInfoAndLoadsPaymentSettings() throws Exception {
        startAndWait();
        assertTrue(Constant.isStartUpSuccessed);
        JSONObject packageInfo = server.data.getJSONObject("package_info");
        assertEquals(packageInfo.getString("fbAppId"), Constant.fbAppID);
        assertTrue(Constant.shouldOpenRechargeView);
        // Payment info and the method list are fetched after startup reports done, so the test
        // waits for both requests and for tp_on instead of asserting at once.
        waitUntil("payment requests", () -> server.received("get_payment_info").size() > 0
                && server.received("get_payment_method_list").size() > 0 && Constant.tp_on);
    }

    @Test
    public void afterAutoLoginChecksStoredOrdersAndSendsStoredFeedback() throws Exception {
        startAndWait();
        // Times are in seconds. PAID1 is paid; OLD1 is unpaid and was created 2 × 24 × 3600 =
        // 172800 seconds ago; NEW1 is unpaid and was just created. Only NEW1 is expected to stay
        // in the stored order list.
        long now = System.currentTimeMillis() / 1000;
        server.orders.put("PAID1", new JSONObject().put("paid", true).put("pay_amount", "9.99").put("create_time", String.valueOf(now)));
        server.orders.put("OLD1", new JSONObject().put("paid", false).put("create_time", String.valueOf(now - 2 * 24 * 3600)));
        server.orders.put("NEW1", new JSONObject().put("paid", false).put("create_time", String.valueOf(now)));
        for (String sn : new String[]{"PAID1", "OLD1", "NEW1"}) ExtraOrderDBManager.insertExtraOrder(sn);
        HashMap<String, String> params = new HashMap<>();
        params.put("msg", "kept while offline");
        FeedbackDBManager.insertFeedback(activity, new Feedback("-1",
                XinydUtils.getFeedbackBody(params, XinydMid.mid("send_information_to_website")), String.valueOf(now)));
        shadowIdle();

        Xinyd.afterAutoLogin();

        waitUntil("orders checked", () -> ExtraOrderDBManager.getAllExtraOrderList().size() == 1);
        assertEquals("NEW1", ExtraOrderDBManager.getAllExtraOrderList().get(0));
        // The paid order must also be reported to AppsFlyer as an af_purchase_plus event.
        assertTrue(AppsFlyerLib.trackedEvents.stream().anyMatch(e -> e.eventName.equals("af_purchase_plus")));
        // An empty feedback table means the stored entry was sent, and its msg field must reach
        // the server unchanged.
        waitUntil("feedback sent", () -> FeedbackDBManager.selectAllFeedback(activity).isEmpty());
        assertEquals("kept while offline", server.received("send_information_to_website").get(0).getString("msg"));
    }

    @Test
    public void getGamePackageInfoReportsSuccess() throws Exception {
        startAndWait();
        AtomicReference<String> result = new AtomicReference<>();
        Xinyd.getGamePackageInfo(new XinydUtils.OnGetGamePackageInfoListener() {
            public void onSuccess() {
                result.set("success");
            }

            public void onFailed() {
                result.set("failed");
            }
        });
        waitUntil("package info", () -> result.get() != null);
        assertEquals("success", result.get());
    }

    private static void shadowIdle() {
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}

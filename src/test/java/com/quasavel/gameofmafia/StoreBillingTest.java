/*
 * Tests store billing from a fresh game start, against the store classes and the test server.
 * Google Play runs both through the recharge screen and by direct buy; Amazon runs through the
 * recharge screen, the resend at the next start, and ADM push; OneStore is also covered. A
 * purchase screen the game starts is built as an activity by answerPurchaseScreen or
 * answerOneStoreScreen, and its result is handed back through Xinyd.xinydOnActivityResult. That is
 * the only way a flow completes here, so each test must answer the screen after starting a buy.
 * Store pay flags and library listeners are static, so storesPayNoMore turns them off after every
 * test.
 */
package com.quasavel.gameofmafia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.widget.Button;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.messaging.ADM;
import com.android.vending.billing.StandInBillingService;
import com.android.vending.billing.StandInPurchaseActivity;
import com.bravalio.platform.android.Constant;
import com.bravalio.platform.android.PurchaseActivity;
import com.bravalio.platform.android.Xinyd;
import com.bravalio.platform.android.amazon.notification.AmazonADMHandler;
import com.bravalio.platform.android.model.OneStoreOrder;
import com.bravalio.platform.android.model.XinydUser;
import com.bravalio.platform.android.utility.AmazonOrderDBManager;
import com.bravalio.platform.android.utility.ExtraOrderDBManager;
import com.bravalio.platform.android.utility.OneStoreOrderDBManager;
import com.bravalio.platform.android.utility.OrderDBManager;
import com.onestore.iap.api.PurchaseClient;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import platformserver.PlatformServer;

/**
 * Store billing: Google Play through the recharge screen and by direct buy,
 * the resend of refused completions at the next start, Amazon (recharge screen, resend on resume,
 * push) and OneStore, each from the game's start against the store stand-ins and the server
 * stand-in. A store pays only where the test's own standInPay(true) says so.
 */
public class StoreBillingTest extends GameTestBase {

    /** What the game's Google Play purchase listener heard: "status msg". */
    private final List<String> gameHeard = new CopyOnWriteArrayList<>();
    /**
     * The last Google Play flow that was answered, so the next answer waits for a new request and
     * doesn't answer the same one twice.
     */
    private ShadowActivity.IntentSenderRequest lastFlow;
    /** The name of the store's 330 gold on the recharge screen while it is a first charge. */
    private static final String GOLD_330 = "330 Gold, doubled on your first buy";

    /**
     * Store pay flags, the listener and Constant.gppf are static, so leaving them set would change
     * later tests.
     */
    @After
    public void storesPayNoMore() {
        StandInBillingService.standInPay(false);
        PurchasingService.standInPay(false);
        PurchaseClient.standInPay(false);
        Constant.mXinydGooglePlayPurchaseListener = null;
        Constant.gppf = null;
    }

    @Test
    public void googlePlayMethodOfTheRechargeScreenDeliversAPaidPurchase() throws Exception {
        startSignedIn();
        installGooglePlay();
        PurchaseActivity screen = storeMethodOfTheRechargeScreen();
        StandInBillingService.standInPay(true);

        buy(screen, GOLD_330);
        answerPurchaseScreen(screen);

        waitUntil("success dialog", () -> "Purchase successful".equals(latestDialogMessage()));
        String sn = onlyOrder().getString("order_sn");
        assertTrue(onlyOrder().getBoolean("paid"));
        // Status 3 is the same value the resend test waits on as the order being done.
        assertEquals(3, OrderDBManager.getOrderBySn(screen, sn).getOrderStatus());
        assertEquals(Arrays.asList("1 offer success"), gameHeard);
        // Charge id 12 was the first charge given to the screen; a paid delivery removes it from
        // the list.
        assertFalse("the first charge is spent", Constant.firstChargeIdList.contains(12));
        // The delivery redraws the rows, and binding a row makes its button clickable whatever the lock says.
        assertEquals("the buy buttons are unlocked", 0, Constant.googlePlayPurchaseLockCount);
    }

    @Test
    public void unpaidGooglePlayPurchaseShowsTheFailureAndFreesTheBuyButtons() throws Exception {
        startSignedIn();
        installGooglePlay();
        PurchaseActivity screen = storeMethodOfTheRechargeScreen();

        Button button = buy(screen, GOLD_330);
        answerPurchaseScreen(screen);

        waitUntil("failure dialog", () -> "Purchase failed".equals(latestDialogMessage()));
        assertEquals(Arrays.asList("-1 Purchase failed"), gameHeard);
        // The buy button must be clickable again after a failure, or the user could not retry.
        assertTrue("the buy buttons work again", button.isClickable());
        assertEquals(0, OrderDBManager.getOrderBySn(screen, onlyOrder().getString("order_sn")).getOrderStatus());
        // An unpaid purchase is never sent to the server for completion, and its local order stays
        // at status 0.
        assertTrue(server.received("complete_google_order").isEmpty());
    }

    @Test
    public void directGoogleBuyIsDeliveredAndTheGameHearsIt() throws Exception {
        // A game without the recharge screen: the default method is a direct Google Play buy.
        server.data.getJSONObject("package_info").put("openRechargeView", 0);
        startSignedIn();
        installGooglePlay();
        StandInBillingService.standInPay(true);

        // "3" comes back in game_data as sdk_id and "hero" as extra, which the assertion below
        // checks.
        Xinyd.doPurchaseWithDefaultMethod(activity, "3", "7", false, false, null, new int[] {2}, "hero", "", "4.99", "");
        answerPurchaseScreen(activity);

        waitUntil("the game told", () -> gameHeard.contains("1 offer success"));
        JSONObject order = server.received("cn_channel_pay").get(0);
        assertEquals("{\"sdk_id\":\"3\",\"extra\":\"hero\"}", order.getString("game_data"));
        String sn = onlyOrder().getString("order_sn");
        assertTrue(server.orders.get(sn).getBoolean("paid"));
        JSONObject purchase = new JSONObject(server.received("complete_google_order").get(0).getString("purchase"));
        assertEquals("gold_330", purchase.getString("productId"));
        assertEquals(3, OrderDBManager.getOrderBySn(activity, sn).getOrderStatus());
    }

    @Test
    public void subscriptionIsCompletedWithoutConsuming() throws Exception {
        startSignedIn();
        installGooglePlay();
        StandInBillingService.standInPay(true);

        // A subscription uses its own create and complete requests, and is never sent to
        // complete_google_order.
        Xinyd.buySubscription("7", "3", "3", "");
        answerPurchaseScreen(activity);

        waitUntil("the game told", () -> gameHeard.contains("1 offer success"));
        assertEquals(1, server.received("create_subscribe_order").size());
        assertEquals(1, server.received("complete_google_subscibe").size());
        assertTrue(server.received("complete_google_order").isEmpty());
        assertEquals("boss_pass", onlyOrder().getString("third_product_id"));
        assertTrue(onlyOrder().getBoolean("paid"));
    }

    @Test
    public void purchaseWhoseSignatureDoesNotVerifyIsNotDelivered() throws Exception {
        // A package info without the game's key: Google Play's signature can't be checked.
        server.data.getJSONObject("package_info").put("base64EncodedPublicKey", "");
        startSignedIn();
        installGooglePlay();
        StandInBillingService.standInPay(true);

        // Without the key the purchase is reported as failed to the game, and no completion is
        // ever sent.
        Xinyd.doGooglePurchase(activity, "3", "7", "0.99", "1", "", "");
        answerPurchaseScreen(activity);

        waitUntil("the game told", () -> !gameHeard.isEmpty());
        assertEquals(Arrays.asList("-1 Purchase failed"), gameHeard);
        assertFalse(onlyOrder().getBoolean("paid"));
        assertTrue(server.received("complete_google_order").isEmpty());
    }

    @Test
    public void refusedGoogleCompletionIsResentAtTheNextStart() throws Exception {
        startSignedIn();
        installGooglePlay();
        StandInBillingService.standInPay(true);
        Xinyd.doGooglePurchase(activity, "3", "7", "0.99", "1", "", "");
        waitUntil("order", () -> server.orders.size() == 1);
        String sn = onlyOrder().getString("order_sn");

        // Every server request is now refused with 6999. The completion is tried four times, and
        // the local order stays at status 2, unpaid.
        server.refuseAllWith = 6999;
        answerPurchaseScreen(activity);
        waitUntil("the game told", () -> gameHeard.contains("-1 offer failed"));
        assertEquals(4, server.received("complete_google_order").size());
        assertEquals(2, OrderDBManager.getOrderBySn(activity, sn).getOrderStatus());
        assertFalse(onlyOrder().getBoolean("paid"));

        server.refuseAllWith = 0;
        // Restarting with the server accepting again resends the stored completion. The order
        // becomes paid, moves to status 3, and the game hears the delivery.
        startApp();
        waitUntil("order delivered", () -> onlyOrder().optBoolean("paid"));
        waitUntil("order done", () -> OrderDBManager.getOrderBySn(activity, sn).getOrderStatus() == 3);
        waitUntil("the game told", () -> gameHeard.contains("1 offer Success"));
    }

    @Test
    public void amazonMethodOfTheRechargeScreenDeliversOnlyAPaidPurchase() throws Exception {
        // The installer is set before the start because the start reads it to choose the store.
        installedFromAmazon();
        startSignedIn();
        PurchaseActivity screen = storeMethodOfTheRechargeScreen();

        Button button = buy(screen, GOLD_330);
        // The store doesn't pay yet, so the buy fails, sends no completion and unlocks the
        // buttons.
        waitUntil("failure dialog", () -> "Purchase failed".equals(latestDialogMessage()));
        String unpaid = onlyOrder().getString("order_sn");
        assertTrue(server.received("complete_amazon_order").isEmpty());
        assertTrue("the buy buttons work again", button.isClickable());

        PurchasingService.standInPay(true);
        buy(screen, GOLD_330);
        waitUntil("success dialog", () -> "Purchase successful".equals(latestDialogMessage()));
        JSONObject completion = server.received("complete_amazon_order").get(0);
        String sn = completion.getString("order_sn");
        assertTrue(server.orders.get(sn).getBoolean("paid"));
        assertFalse(server.orders.get(unpaid).getBoolean("paid"));
        assertEquals(3, AmazonOrderDBManager.getOrder(screen, completion.getString("receipt_id")).getStatus());
        // Only the paid order's sn is kept; the unpaid one is not.
        assertEquals(Arrays.asList(sn), ExtraOrderDBManager.getAllExtraOrderList());
    }

    @Test
    public void refusedAmazonCompletionIsResentOnResumeAfterTheNextStart() throws Exception {
        installedFromAmazon();
        startSignedIn();
        ActivityController<PurchaseActivity> recharge = rechargeScreen(true, true, new int[0], new int[0], "[12]");
        PurchaseActivity screen = recharge.get();
        pick(screen, Constant.ViewIdSetting.ID_PURCHASE_LISTVIEW, "Google Play");
        PurchasingService.standInPay(true);
        // Only complete_amazon_order is refused here, unlike refuseAllWith, which refuses every
        // request.
        server.on("complete_amazon_order", request -> PlatformServer.error(6999, "server refused"));

        buy(screen, GOLD_330);
        // Three refused attempts leave the receipt's stored order at status 2.
        waitUntil("refused three times", () -> server.received("complete_amazon_order").size() == 3);
        waitUntil("failure dialog", () -> "Purchase failed".equals(latestDialogMessage()));
        String sn = onlyOrder().getString("order_sn");
        String receiptId = server.received("complete_amazon_order").get(0).getString("receipt_id");
        assertEquals(2, AmazonOrderDBManager.getOrder(screen, receiptId).getStatus());

        // The recharge screen is gone before the game starts again.
        recharge.pause().stop().destroy();
        startApp();
        waitUntil("order delivered", () -> server.orders.get(sn).optBoolean("paid"));
        // At the next start the resend goes to a different request name,
        // complete_amazon_order_new, carrying the same receipt id.
        assertEquals(receiptId, server.received("complete_amazon_order_new").get(0).getString("receipt_id"));
        waitUntil("order done", () -> AmazonOrderDBManager.getOrder(activity, receiptId).getStatus() == 3);
    }

    @Test
    public void amazonPushRegistersTheDeviceAndShowsItsMessages() throws Exception {
        startApp();
        waitUntil("startup", () -> Constant.isStartUpFinished);
        Application app = RuntimeEnvironment.getApplication();

        // Registration is done by the ADM handler service, which the test must run itself.
        Xinyd.registAmazonADMMessagingID();
        runAdmHandler(app);
        waitUntil("registration sent", () -> !server.received("record_reg_id").isEmpty());
        JSONObject registration = server.received("record_reg_id").get(0);
        assertEquals(new ADM(app).getRegistrationId(), registration.getString("reg_id"));
        assertEquals("amazon", registration.getString("subtype"));

        // The broadcast is addressed to the game's package and category, and the "default" extra
        // carries the JSON title and text that the notification shows.
        app.sendBroadcast(new Intent("com.amazon.device.messaging.intent.RECEIVE").setPackage(app.getPackageName())
                .addCategory(app.getPackageName())
                .putExtra("default", "{\"title\":\"Boss fight\",\"text\":\"Your crew is waiting\"}"));
        // The handler is run again for the message, because the receiver only starts the service.
        runAdmHandler(app);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitUntil("notification", () -> shadowOf(notifications).getAllNotifications().size() == 1);
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Boss fight", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Your crew is waiting", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void oneStorePurchaseIsCompletedOnlyWhenPaid() throws Exception {
        startSignedIn();

        Xinyd.doOneStorePurchase("7", "2", "3", "");
        // The first buy is unpaid: the order exists, but nothing is completed and nothing is
        // stored locally.
        answerOneStoreScreen();
        waitUntil("order", () -> server.orders.size() == 1);
        assertTrue(server.received("complete_onestore_order_new").isEmpty());
        assertTrue(OneStoreOrderDBManager.getAllOrder(activity).isEmpty());

        PurchaseClient.standInPay(true);
        Xinyd.doOneStorePurchase("7", "2", "3", "");
        answerOneStoreScreen();
        waitUntil("stored done", () -> OneStoreOrderDBManager.getAllOrder(activity).size() == 1);
        OneStoreOrder stored = OneStoreOrderDBManager.getAllOrder(activity).get(0);
        // A paid OneStore purchase is stored with status 2 and its product id, and the server
        // order is marked paid.
        assertEquals(2, stored.getOrderStatus());
        assertEquals("os_gold_330", stored.getProductId());
        assertTrue(server.orders.get(stored.getOrderSn()).getBoolean("paid"));
    }

    @Test
    public void refusedOneStoreCompletionIsResentAtTheNextStart() throws Exception {
        startSignedIn();
        PurchaseClient.standInPay(true);
        Xinyd.doOneStorePurchase("7", "2", "3", "");
        waitUntil("order", () -> server.orders.size() == 1);
        // Refusals start only after the order exists, so only the completion is refused, which
        // leaves the stored order at status 1.
        server.refuseAllWith = 6999;
        answerOneStoreScreen();
        waitUntil("failure toast", () -> "Purchase failed".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, OneStoreOrderDBManager.getAllOrder(activity).get(0).getOrderStatus());

        server.refuseAllWith = 0;
        startApp();
        waitUntil("order delivered", () -> onlyOrder().optBoolean("paid"));
        waitUntil("stored done", () -> OneStoreOrderDBManager.getAllOrder(activity).get(0).getOrderStatus() == 2);
    }

    /** Starts the game, signs a platform account in and lets the game hear Google Play results. */
    private void startSignedIn() {
        startApp();
        waitUntil("startup", () -> Constant.isStartUpFinished && Constant.isStartUpSuccessed);
        XinydUser user = new XinydUser();
        user.setUserId(server.newAccount().uid);
        Constant.CURRENT_USER = user;
        // Records each result as "status msg", the format the tests compare against.
        Constant.mXinydGooglePlayPurchaseListener = (status, msg) -> gameHeard.add(status + " " + msg);
    }

    /** A device with Google Play: Play services and the Play Store's billing service. */
    private static void installGooglePlay() {
        // Installs Play services, then makes the billing BIND intent resolve to
        // StandInBillingService. The service's binder is registered for that component, so the
        // game's bindService receives it.
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo services = new PackageInfo();
        services.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(services);
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ResolveInfo billing = new ResolveInfo();
        billing.serviceInfo = new ServiceInfo();
        billing.serviceInfo.packageName = "com.android.vending";
        billing.serviceInfo.name = StandInBillingService.class.getName();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, billing);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(billing.serviceInfo.packageName, billing.serviceInfo.name),
                Robolectric.buildService(StandInBillingService.class, bind).create().get().onBind(bind));
    }

    /** A device that installed the game from the Amazon Appstore, as the start reads it. */
    private static void installedFromAmazon() {
        Application app = RuntimeEnvironment.getApplication();
        // Marks the Amazon Appstore as the game's installer.
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.amazon.venezia");
    }

    /**
     * The recharge screen as the game opens it, with charge id 12 as a first charge, showing the
     * store's method (the server lists it as "Google Play"; Amazon's when installed by Amazon).
     */
    private PurchaseActivity storeMethodOfTheRechargeScreen() throws Exception {
        // "[12]" makes charge id 12 the first charge, which is why the goods row is named
        // GOLD_330.
        PurchaseActivity screen = rechargeScreen(true, true, new int[0], new int[0], "[12]").get();
        pick(screen, Constant.ViewIdSetting.ID_PURCHASE_LISTVIEW, "Google Play");
        return screen;
    }

    /**
     * Google Play's purchase screen for the flow that this activity started: its result goes to the
     * library as the activity's onActivityResult hands it on.
     */
    private void answerPurchaseScreen(Activity from) throws Exception {
        // Waits for an intent-sender request newer than the last one answered.
        waitUntil("purchase screen", () -> shadowOf(from).getLastIntentSenderRequest() != null
                && shadowOf(from).getLastIntentSenderRequest() != lastFlow);
        lastFlow = shadowOf(from).getLastIntentSenderRequest();
        // The saved intent of the flow's pending intent starts the purchase activity. Its result
        // code, result intent and the flow's request code are then passed to the library.
        Intent screen = shadowOf(((RoboIntentSender) lastFlow.intentSender).getPendingIntent()).getSavedIntent();
        StandInPurchaseActivity play = Robolectric.buildActivity(StandInPurchaseActivity.class, screen).setup().get();
        Xinyd.xinydOnActivityResult(lastFlow.requestCode, shadowOf(play).getResultCode(), shadowOf(play).getResultIntent());
    }

    /** ONE store's payment screen, opened for the game's result. */
    private void answerOneStoreScreen() throws Exception {
        // Takes the next activity started for result and hands the result of that screen to the
        // library under the original request code.
        waitUntil("payment screen", () -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        com.onestore.iap.api.StandInPurchaseActivity screen =
                Robolectric.buildActivity(com.onestore.iap.api.StandInPurchaseActivity.class, request.intent).setup().get();
        Xinyd.xinydOnActivityResult(request.requestCode, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /** Runs the ADM handler service that the ADM receiver started, as Android would. */
    private static void runAdmHandler(Application app) {
        Intent[] started = new Intent[1];
        waitUntil("handler started", () -> {
            // Drains started services until the ADM handler appears, and discards any other
            // started services on the way.
            for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
                if (next.getComponent().getClassName().equals(AmazonADMHandler.class.getName())) {
                    started[0] = next;
                    return true;
                }
            }
            return false;
        });
        // The handler is created and sent one start command with flags 0 and start id 1, as
        // Android would deliver it.
        Robolectric.buildService(AmazonADMHandler.class, started[0]).create().startCommand(0, 1);
    }

    private JSONObject onlyOrder() {
        // Unlike the waiting version in RechargeTest, this fails at once if the server holds
        // anything but exactly one order.
        assertEquals(1, server.orders.size());
        return server.orders.values().iterator().next();
    }

    private static String latestDialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Gives null when no dialog has been shown yet; a dialog without a message gives the
        // string "null".
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }
}

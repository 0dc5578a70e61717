/*
 * Tests for the recharge screen, driven from a fresh game start through to the screen the game
 * opens for a signed-in user, with every answer coming from the test server. Each test calls
 * openRecharge first, which resets the startup flags, starts the game, waits for startup and signs
 * in a new server account. Only then does it create the screen with charge id 11 as a first
 * charge. The tests pick an area and a payment method by row text, buy a goods row, and then check
 * three things: what the server received, what the screen showed in toasts and dialogs, and which
 * order sns ExtraOrderDBManager kept for the later order check. Static library state such as
 * Constant.onClosePayViewListener and WXAPIFactory's pay flag is set and reset inside the test
 * that uses it.
 */
package com.quasavel.gameofmafia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerLib;
import com.bravalio.platform.android.Constant;
import com.bravalio.platform.android.PurchaseActivity;
import com.bravalio.platform.android.Xinyd;
import com.bravalio.platform.android.model.XinydUser;
import com.bravalio.platform.android.purchase.BankInfoFragment;
import com.bravalio.platform.android.purchase.GooglePlayPurchaseFragment;
import com.bravalio.platform.android.purchase.WebViewFragment;
import com.bravalio.platform.android.utility.ExtraOrderDBManager;
import com.quasavel.gameofmafia.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The recharge screen: Xinyd.doPurchase from the game's start opens PurchaseActivity,
 * whose areas, methods and goods come from the server stand-in, and each payment method's job runs
 * from the buy buttons against the stand-in.
 */
public class RechargeTest extends GameTestBase {

    /**
     * Lists areas, methods and goods for each method, then closes the screen and checks that the
     * close listener ran only after the activity was torn down. The one-element array lets the
     * lambda set a flag the test can read afterwards.
     */
    @Test
    public void screenListsAreasMethodsAndGoodsWithFirstChargeTips() throws Exception {
        boolean[] closed = {false};
        Constant.onClosePayViewListener = () -> closed[0] = true;
        // Passing empty token and packageId arrays with both flags on offers every goods item, as
        // the seven-method and three-goods assertions below show.
        PurchaseActivity screen = openRecharge(true, true, new int[0], new int[0]);
        // The first-charge tip arrives asynchronously from the server, so the row assertions wait
        // for it before reading rows that include the tip text.
        waitUntil("first-charge tip", () -> !Constant.firstChargeTip.isEmpty());
        assertEquals(Arrays.asList("All", "Global", "Indonesia", "Thailand", "China"), rowTexts(list(screen, Constant.ViewIdSetting.ID_AREA_LISTVIEW)));
        pick(screen, Constant.ViewIdSetting.ID_AREA_LISTVIEW, "Indonesia");
        // Picking an area filters the method list: Indonesia leaves two methods, and picking All
        // afterwards restores all seven.
        assertEquals(Arrays.asList("Bank transfer", "Virtual account"), rowTexts(list(screen, Constant.ViewIdSetting.ID_PURCHASE_LISTVIEW)));
        pick(screen, Constant.ViewIdSetting.ID_AREA_LISTVIEW, "All");
        assertEquals(7, rowTexts(list(screen, Constant.ViewIdSetting.ID_PURCHASE_LISTVIEW)).size());

        pick(screen, Constant.ViewIdSetting.ID_PURCHASE_LISTVIEW, "Web payment");
        assertEquals("Web payment", ((TextView) screen.findViewById(Constant.ViewIdSetting.ID_TEXTVIEW_PURCHASE_TYPE)).getText().toString());
        // Charge id 11 is a first charge: its row shows the event name and the tip with its amount.
        assertEquals(Arrays.asList("60 Gold, doubled on your first buy|120 gold in all|$0.99", "330 Gold|$4.99", "Starter pack|$1.99"), goodsRows(screen));
        pick(screen, Constant.ViewIdSetting.ID_PURCHASE_LISTVIEW, "Prepaid card");
        // Prices follow the method's currency (THB here), and the second row is the method's tips
        // text rather than a goods row.
        assertEquals(Arrays.asList("330 Gold|150 THB", "Cards of 50 and 100 THB are accepted; a card smaller than the price pays part of it."), goodsRows(screen));
        pick(screen, Constant.ViewIdSetting.ID_PURCHASE_LISTVIEW, "Web wallet");
        // A method with no goods for this request shows a single explanatory row instead of an
        // empty list.
        assertEquals(Arrays.asList("This payment method has no items, please choose another"), goodsRows(screen));
        pick(screen, Constant.ViewIdSetting.ID_PURCHASE_LISTVIEW, "Google Play");
        assertTrue(shown(screen) instanceof GooglePlayPurchaseFragment);
        // Google Play is shown by its own fragment type, and it lists only the two gold items,
        // without the starter pack.
        assertEquals(Arrays.asList("60 Gold, doubled on your first buy|120 gold in all|$0.99", "330 Gold|$4.99"), goodsRows(screen));

        screen.findViewById(Constant.ViewIdSetting.ID_IMAGEBUTTON_CLOSE).performClick();
        assertTrue(screen.isFinishing());
        // The close click only marks the activity as finishing; the listener is checked after the
        // controller runs pause, stop and destroy. The listener is cleared afterwards because
        // Constant is static and would leak into later tests.
        screenController.pause().stop().destroy();
        assertTrue(closed[0]);
        Constant.onClosePayViewListener = null;
    }

    @Test
    public void withoutTokensOnlyTheRequestedPackagesAreOffered() throws Exception {
        // With isNeedToken false, the token {1, 2} and packageId {10} restrict the offer to one
        // web item, and the prepaid card method ends up with no goods.
        PurchaseActivity screen = openRecharge(false, false, new int[] {1, 2}, new int[] {10});
        pick(screen, Constant.ViewIdSetting.ID_PURCHASE_LISTVIEW, "Web payment");
        assertEquals(Arrays.asList("Starter pack|$1.99"), goodsRows(screen));
        pick(screen, Constant.ViewIdSetting.ID_PURCHASE_LISTVIEW, "Prepaid card");
        assertEquals(Arrays.asList("This payment method has no items, please choose another"), goodsRows(screen));
    }

    /**
     * Buying by web payment creates one server order, loads its pay page in a WebView and keeps
     * the order sn. A call through the page's JavaScript bridge then ends the screen.
     */
    @Test
    public void webPaymentOpensTheOrderPageUntilThePageClosesTheScreen() throws Exception {
        PurchaseActivity screen = openRecharge(false, true, new int[] {2}, new int[0]);
        pick(screen, Constant.ViewIdSetting.ID_PURCHASE_LISTVIEW, "Web payment");
        buy(screen, "330 Gold");
        waitUntil("order page", () -> shown(screen) instanceof WebViewFragment);
        JSONObject order = onlyOrder();
        assertEquals("4.99", order.getString("pay_amount"));
        WebView page = (WebView) shown(screen).getView();
        // The page URL is built from the test server's port and the new order's sn, so it only
        // matches if the order round trip completed.
        assertEquals("http://127.0.0.1:" + server.port() + "/pay/web/?order_sn=" + order.getString("order_sn"), shadowOf(page).getLastLoadedUrl());
        assertEquals(Arrays.asList(order.getString("order_sn")), ExtraOrderDBManager.getAllExtraOrderList());

        // The bridge is looked up by the name it was registered under. setAccessible lets the
        // reflective call through even when the bridge's class is not public, and passing true
        // reports success.
        Object bridge = shadowOf(page).getJavascriptInterface("close_self");
        Method closeSelf = bridge.getClass().getMethod("closeSelf", boolean.class);
        closeSelf.setAccessible(true);
        closeSelf.invoke(bridge, true);
        waitUntil("success toast", () -> "Purchase successful".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(screen.isFinishing());
    }

    /**
     * A bank transfer first shows the account to pay to, then sends the typed details with the
     * order and reports success in a dialog.
     */
    @Test
    public void bankTransferSendsTheTransferAndShowsTheSuccessDialog() throws Exception {
        PurchaseActivity screen = openRecharge(false, true, new int[] {2}, new int[0]);
        pick(screen, Constant.ViewIdSetting.ID_AREA_LISTVIEW, "Indonesia");
        pick(screen, Constant.ViewIdSetting.ID_PURCHASE_LISTVIEW, "Bank transfer");
        buy(screen, "330 Gold");
        waitUntil("bank form", () -> shown(screen) instanceof BankInfoFragment);
        View form = shown(screen).getView();
        assertTrue(texts(form).containsAll(Arrays.asList("Transfer the amount to this account:", "Account name", "PT Quasavel Games",
                "Account number", "5270 1188 09", "Bank", "Bank Central Asia", "Branch", "Jakarta Sudirman")));
        // inputs returns the form's EditTexts in depth-first view order. Indices 0, 2 and 3 are
        // the account, name and bank fields, and field 1 is left empty.
        List<EditText> inputs = inputs(form);
        inputs.get(0).setText("12345678");
        inputs.get(2).setText("Budi Santoso");
        inputs.get(3).setText("Bank Mandiri");
        button(form, "Submit").performClick();
        // null accepts any showing dialog, because none was shown before this one in the test.
        AlertDialog dialog = nextDialog(null);
        assertEquals("Your transfer was recorded. We will confirm it and write to pay@quasavel.example for Game of Mafia",
                shadowOf(dialog).getMessage().toString());
        JSONObject transfer = onlyOrder().getJSONObject("pay_method_data");
        assertEquals("12345", transfer.getString("bank_account"));
        assertEquals("Budi Santoso", transfer.getString("name"));
        assertEquals("Bank Mandiri", transfer.getString("bank_name"));
        // The kept list is compared with the single order's sn, and onlyOrder inside the lambda
        // also waits until exactly one order exists.
        waitUntil("order kept", () -> ExtraOrderDBManager.getAllExtraOrderList().equals(Arrays.asList(onlyOrder().optString("order_sn"))));
    }

    @Test
    public void refusedOrdersShowTheServerMessage() throws Exception {
        PurchaseActivity screen = openRecharge(false, true, new int[] {2}, new int[0]);
        // A transfer without its details is refused.
        pick(screen, Constant.ViewIdSetting.ID_PURCHASE_LISTVIEW, "Bank transfer");
        buy(screen, "330 Gold");
        waitUntil("bank form", () -> shown(screen) instanceof BankInfoFragment);
        button(shown(screen).getView(), "Submit").performClick();
        waitUntil("refusal toast", () -> "please fill in the account, name and bank of your transfer".equals(ShadowToast.getTextOfLatestToast()));
        // An order for a user the server does not know is refused.
        Constant.CURRENT_USER.setUserId("999999");
        pick(screen, Constant.ViewIdSetting.ID_PURCHASE_LISTVIEW, "Virtual account");
        buy(screen, "330 Gold");
        waitUntil("refusal toast", () -> "unknown user".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(server.orders.isEmpty());
        assertTrue(ExtraOrderDBManager.getAllExtraOrderList().isEmpty());
    }

    @Test
    public void virtualBankShowsTheAccountToPayTo() throws Exception {
        PurchaseActivity screen = openRecharge(false, true, new int[] {2}, new int[0]);
        pick(screen, Constant.ViewIdSetting.ID_PURCHASE_LISTVIEW, "Virtual account");
        buy(screen, "330 Gold");
        AlertDialog dialog = nextDialog(null);
        String sn = onlyOrder().getString("order_sn");
        // The virtual account number is "8808" followed by the sn's last eight characters. For an
        // sn ending in 12345678 the account would be 880812345678.
        assertEquals("Transfer Rp 75.000 to the virtual account 8808" + sn.substring(sn.length() - 8) + " (Bank Central Asia) within 24 hours. Order " + sn + ".",
                shadowOf(dialog).getMessage().toString());
        assertEquals(Arrays.asList(sn), ExtraOrderDBManager.getAllExtraOrderList());
    }

    /**
     * One 150 THB purchase is paid with two cards: a 100 THB card first, then a second card for
     * the remaining 50 THB (150 − 100). Reusing a card and giving a wrong password are both
     * refused.
     */
    @Test
    public void prepaidCardsPayInFullInPartOrNot() throws Exception {
        PurchaseActivity screen = openRecharge(false, true, new int[] {2}, new int[0]);
        pick(screen, Constant.ViewIdSetting.ID_PURCHASE_LISTVIEW, "Prepaid card");
        // A 100 THB card pays part of the 150 THB price; the card dialog then tells what is left.
        submitCard(openCardDialog(screen), "5001000001", "8812345670");
        waitUntil("partial toast", () -> "Paid 100.0; please pay the remaining 50.0 with another card".equals(ShadowToast.getTextOfLatestToast()));
        AlertDialog dialog = openCardDialog(screen);
        // The reopened card dialog already shows the partial state, so the next card is expected
        // to cover the remaining 50.0.
        assertTrue(texts(dialog.getWindow().getDecorView()).contains("This card pays 100.0; the remaining 50.0 must be paid with another card"));
        submitCard(dialog, "5001000002", "8812345671");
        waitUntil("success toast", () -> "Top-up succeeded".equals(ShadowToast.getTextOfLatestToast()));
        List<String> paid = new ArrayList<>();
        // Only one order is marked paid after both cards, and that sn alone is expected in the
        // kept list.
        for (JSONObject order : server.orders.values()) {
            if (order.getBoolean("paid")) paid.add(order.getString("order_sn"));
        }
        assertEquals(1, paid.size());
        waitUntil("paid order kept for the order check", () -> ExtraOrderDBManager.getAllExtraOrderList().equals(paid));
        submitCard(openCardDialog(screen), "5001000002", "8812345671");
        waitUntil("failure toast", () -> "This card was already used".equals(ShadowToast.getTextOfLatestToast()));
        submitCard(openCardDialog(screen), "5001000003", "0000000000");
        waitUntil("invalid toast", () -> "The card number or password is wrong".equals(ShadowToast.getTextOfLatestToast()));
        // Neither the reused card nor the wrong password adds an sn to the kept list.
        assertEquals(paid, ExtraOrderDBManager.getAllExtraOrderList());
    }

    @Test
    public void cardDialogChecksItsInputsBeforeOrdering() throws Exception {
        PurchaseActivity screen = openRecharge(false, true, new int[] {2}, new int[0]);
        pick(screen, Constant.ViewIdSetting.ID_PURCHASE_LISTVIEW, "Prepaid card");
        // Each check fails before any order is sent, which is why server.orders is still empty at
        // the end. submitCard idles the main looper, so each toast can be read at once without
        // waiting.
        AlertDialog dialog = openCardDialog(screen);
        submitCard(dialog, "", "8812345670");
        assertEquals("Card number cannot be empty", ShadowToast.getTextOfLatestToast());
        // After an empty field the same dialog stays open and is reused for the next attempt.
        assertTrue(dialog.isShowing());
        submitCard(dialog, "5001000001", "");
        assertEquals("Password cannot be empty", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        submitCard(dialog, "500100", "8812345670");
        assertEquals("Card number is too short", ShadowToast.getTextOfLatestToast());
        // A fresh dialog is opened here before trying the five-character password.
        submitCard(openCardDialog(screen), "5001000001", "88123");
        assertEquals("Password is too short", ShadowToast.getTextOfLatestToast());
        assertTrue(server.orders.isEmpty());
    }

    /**
     * WeChat Pay creates an order carrying WeChat's product id, and the result comes back through
     * WXPayEntryActivity. An unpaid answer fails, and a paid answer is confirmed by one
     * order-status check on the server.
     */
    @Test
    public void weChatPayGoesToWeChatAndItsAnswerIsCheckedWithTheServer() throws Exception {
        PurchaseActivity screen = openRecharge(false, true, new int[] {2}, new int[0]);
        pick(screen, Constant.ViewIdSetting.ID_AREA_LISTVIEW, "China");
        pick(screen, Constant.ViewIdSetting.ID_PURCHASE_LISTVIEW, "WeChat Pay");
        // WeChat answers unpaid unless it is set to pay.
        buy(screen, "330 Gold");
        answerFromWeChat();
        waitUntil("failure toast", () -> "Top-up failed".equals(ShadowToast.getTextOfLatestToast()));
        JSONObject first = onlyOrder();
        assertEquals("wx_gold_330", first.getJSONObject("pay_method_data").getString("third_product_id"));
        assertEquals(Arrays.asList(first.getString("order_sn")), ExtraOrderDBManager.getAllExtraOrderList());
        // The pay flag is static, so the finally block turns it off again even when an assertion
        // fails.
        try {
            WXAPIFactory.standInPay(true);
            buy(screen, "330 Gold");
            waitUntil("second order", () -> server.orders.size() == 2);
            for (JSONObject order : server.orders.values()) {
                // WeChat's own server tells the platform server that this order is paid.
                if (order != first) order.put("paid", true);
            }
            answerFromWeChat();
            waitUntil("success toast", () -> "Top-up succeeded".equals(ShadowToast.getTextOfLatestToast()));
            // The count covers both answers, so the unpaid answer earlier caused no status check
            // at all.
            assertEquals(1, server.received("check_order_status_for_wxpay").size());
        } finally {
            WXAPIFactory.standInPay(false);
        }
    }

    /**
     * Three orders are created and kept. Then the web order is marked paid and the first transfer
     * is aged to 25 hours (90000 seconds) before now in epoch seconds. Running the order check
     * must leave only the second, recent and unpaid transfer kept, and must track the paid order.
     */
    @Test
    public void orderCheckTracksPaidOrdersAndDropsStaleUnpaidOnes() throws Exception {
        PurchaseActivity screen = openRecharge(false, true, new int[] {2}, new int[0]);
        pick(screen, Constant.ViewIdSetting.ID_PURCHASE_LISTVIEW, "Virtual account");
        buy(screen, "330 Gold");
        AlertDialog first = nextDialog(null);
        buy(screen, "330 Gold");
        // Passing the first dialog makes the wait hold until the second order's own dialog shows.
        nextDialog(first);
        pick(screen, Constant.ViewIdSetting.ID_PURCHASE_LISTVIEW, "Web payment");
        buy(screen, "330 Gold");
        waitUntil("three orders kept", () -> ExtraOrderDBManager.getAllExtraOrderList().size() == 3);
        // The test reads the kept list in creation order: index 0 and 1 are the transfers, and
        // index 2 is the web order.
        List<String> kept = ExtraOrderDBManager.getAllExtraOrderList();
        // The web order was paid; the first transfer is a day old and was never paid.
        server.orders.get(kept.get(2)).put("paid", true);
        server.orders.get(kept.get(0)).put("create_time", String.valueOf(System.currentTimeMillis() / 1000 - 25 * 3600));
        // Clearing the tracked events first ensures the check at the end sees only events caused
        // by the order check.
        AppsFlyerLib.trackedEvents.clear();

        Xinyd.afterAutoLogin();
        waitUntil("orders checked", () -> ExtraOrderDBManager.getAllExtraOrderList().equals(Arrays.asList(kept.get(1))));
        List<String> events = new ArrayList<>();
        for (AppsFlyerLib.TrackedEvent event : AppsFlyerLib.trackedEvents) {
            // Each event is reduced to its name, or to name plus revenue "/" af_param_1 when it
            // carries values. A null value prints as "null", which the expected strings below
            // depend on.
            events.add(event.eventName + (event.values == null ? "" : event.values.get(AFInAppEventParameterName.REVENUE) + "/" + event.values.get("af_param_1")));
        }
        assertTrue(events.toString(), events.contains(AFInAppEventType.PURCHASE + "4.99/null") && events.contains("af_purchase_small" + "null/official"));
    }

    // ---- helpers

    private ActivityController<PurchaseActivity> screenController;

    /** Starts the game, signs a user in as a login would, and opens the recharge screen with doPurchase. */
    private PurchaseActivity openRecharge(boolean isOn, boolean isNeedToken, int[] token, int[] packageId) throws Exception {
        // The library's flags outlive a test; this start runs the whole startup again.
        Constant.isStartUpFinished = false;
        // The startup must both finish and succeed; otherwise the user and the screen would be set
        // up against a half-started library.
        startApp();
        waitUntil("startup", () -> Constant.isStartUpFinished && Constant.isStartUpSuccessed);
        XinydUser user = new XinydUser();
        user.setUserId(server.newAccount().uid);
        Constant.CURRENT_USER = user;
        // "[11]" makes charge id 11 the first charge for this screen.
        screenController = rechargeScreen(isOn, isNeedToken, token, packageId, "[11]");
        return screenController.get();
    }

    /** The goods list of the shown payment fragment: name|first-charge detail|price per goods row (hidden parts left out), the tips row as its text. */
    private static List<String> goodsRows(PurchaseActivity screen) {
        // The goods list is the first child of the shown fragment's root view. A fragment with a
        // different layout would make this cast fail.
        ListView goods = (ListView) ((ViewGroup) shown(screen).getView()).getChildAt(0);
        return rowTexts(goods);
    }

    /**
     * Collects EditTexts depth-first in child order, so the index of a field in the result follows
     * its place in the layout.
     */
    private static List<EditText> inputs(View view) {
        List<EditText> inputs = new ArrayList<>();
        if (view instanceof EditText) inputs.add((EditText) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) inputs.addAll(inputs(((ViewGroup) view).getChildAt(i)));
        }
        return inputs;
    }

    /**
     * Returns the first Button, depth-first, whose text equals the given text exactly, or null
     * when none matches.
     */
    private static Button button(View view, String text) {
        if (view instanceof Button && ((Button) view).getText().toString().equals(text)) return (Button) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button button = button(((ViewGroup) view).getChildAt(i), text);
                if (button != null) return button;
            }
        }
        return null;
    }

    /** Waits for an alert dialog other than the given one to show. */
    private static AlertDialog nextDialog(AlertDialog previous) {
        // All three checks are needed: a dialog must exist, differ from the previous one so an
        // earlier dialog isn't taken again, and be showing.
        waitUntil("dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog() != previous
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static AlertDialog openCardDialog(PurchaseActivity screen) {
        // The latest dialog is noted before the buy, so the card dialog this buy opens is told
        // apart from any earlier one.
        AlertDialog previous = ShadowAlertDialog.getLatestAlertDialog();
        buy(screen, "330 Gold");
        return nextDialog(previous);
    }

    /**
     * The two EditTexts are found by the ids the card dialog gives them; the positive button
     * submits both.
     */
    private static void submitCard(AlertDialog dialog, String cardId, String password) {
        ((EditText) dialog.findViewById(0x1013)).setText(cardId);
        ((EditText) dialog.findViewById(0x1014)).setText(password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work posted by the click, so input-check toasts are
        // ready as soon as this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The only order the server got. */
    private JSONObject onlyOrder() {
        // Waits until the server holds exactly one order and then returns that stored object
        // itself.
        waitUntil("order", () -> server.orders.size() == 1);
        return server.orders.values().iterator().next();
    }

    /** WeChat answers by starting the game's WXPayEntryActivity, as Android would. */
    private void answerFromWeChat() {
        // The intent comes from the start of WXPayEntryActivity, and creating the activity with it
        // delivers WeChat's answer to the game.
        Robolectric.buildActivity(WXPayEntryActivity.class, nextStarted(WXPayEntryActivity.class)).create();
    }
}

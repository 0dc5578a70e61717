/*
 * Drives the phone-first login and bind views end to end. Each test starts the game signed out,
 * calls a Xinyd entry point, fills and clicks the real views by id or shown text, and then checks
 * the listener, the server's account records and the stored-account database. A code for a number
 * is registered with PhoneMessages before a view asks for it; enterCode types six digits, and the
 * last box sends the request. Login outcomes queue in LoginTestBase's responses and bind outcomes
 * in bindResults, each consumed oldest first, so every await pairs with one request in order.
 */
package com.quasavel.gameofmafia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bravalio.platform.android.Constant;
import com.bravalio.platform.android.Constant.ViewIdSetting;
import com.bravalio.platform.android.Xinyd;
import com.bravalio.platform.android.login.oversea.LoginManager;
import com.bravalio.platform.android.model.XinydUser;
import com.bravalio.platform.android.utility.UserDBManager;

import org.junit.Test;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import platformserver.PhoneMessages;
import platformserver.PlatformServer;

/**
 * The phone-first account views (guest login, phone login, choose account, bind and
 * change the bound number), driven from MainActivity's start through the real views against the
 * platform server stand-in.
 */
public class PhoneAccountViewsTest extends LoginTestBase {

    /** What reached the bind listener: "success" or "code message". */
    private final List<String> bindResults = new CopyOnWriteArrayList<>();

    /**
     * Turns each bind outcome into one string, so an assertion compares code and message in one
     * equals; onFailed joins them with a space, as in "4003 wrong verification code".
     */
    private final LoginManager.DoRequestListener bindListener = new LoginManager.DoRequestListener() {
        @Override
        public void onSuccess() {
            bindResults.add("success");
        }

        @Override
        public void onFailed(int code, String msg) {
            bindResults.add(code + " " + msg);
        }
    };

    @Test
    public void guestLogsInAtOnceOrFromTheFirstLoginView() {
        startGame();
        // With true the guest login completes with no clicks; with false, further down, the first
        // login view opens instead and the guest path is reached through its menu.
        Xinyd.guestLogin(listener, true);
        assertCode("anony_login", 0, awaitResponse());
        PlatformServer.Account guest = server.accounts.get(loggedIn.getUserId());
        assertTrue(guest.anonymous);
        // The server's record for the new guest keeps the device id the library sent.
        assertEquals(Constant.deviceID, guest.deviceId);
        assertEquals(loggedIn, Constant.CURRENT_USER);
        assertEquals("Guest@" + guest.uid, text(ViewIdSetting.LOGIN_VIEW_LOGIN_SUCCESS_ACCOUNT_VIEW));
        assertEquals(words("welcome"), text(ViewIdSetting.LOGIN_VIEW_LOGIN_SUCCESS_WELCOME_VIEW));
        // Advances the main looper's clock two seconds so the success view's timed close runs
        // before screen() is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull("the success view closes by itself", screen());

        Xinyd.guestLogin(listener, false);
        assertNotNull(screen().findViewById(ViewIdSetting.LOGIN_VIEW_FIRST_LOGIN_PHONE_NUMBER_VIEW));
        // More login, then the fast-login entry, signs in as a guest again; the same uid and a
        // single stored account show that the earlier guest was reused, not duplicated.
        click(ViewIdSetting.LOGIN_VIEW_FIRST_LOGIN_MORE_LOGIN_TEXT);
        click(words("fastLogin"));
        assertCode("anony_login", 0, awaitResponse());
        assertEquals(guest.uid, loggedIn.getUserId());
        awaitStoredAccounts(1);
    }

    @Test
    public void phoneNumberAndItsCodeLogIn() {
        startGame();
        // Registers the code the server will accept for this number; the test types the same
        // digits below.
        PhoneMessages.standInCode("5550100", "314159");
        Xinyd.guestLogin(listener, false);
        type(ViewIdSetting.LOGIN_VIEW_FIRST_LOGIN_PHONE_NUMBER_VIEW, "5550100");
        // Next step moves to the verification view, which shows the typed number back.
        click(ViewIdSetting.LOGIN_VIEW_FIRST_LOGIN_NEXT_STEP_BUTTON);
        assertEquals("5550100", text(ViewIdSetting.LOGIN_VIEW_VERIFICATION_CODE_PHONE_NUMBER_TEXT));
        enterCode("314159");

        assertEquals(0, awaitResponse().getShortErrorCode());
        // Type 10 is the phone account type, the same one storeAccount uses for stored phone
        // accounts.
        assertEquals(10, loggedIn.getUserType());
        assertEquals("5550100", server.accounts.get(loggedIn.getUserId()).phone);
        assertEquals("5550100", text(ViewIdSetting.LOGIN_VIEW_LOGIN_SUCCESS_ACCOUNT_VIEW));
        assertEquals(loggedIn.getUserId(), awaitStoredAccounts(1).get(0).getUserId());
    }

    @Test
    public void emptyNumberAndWrongOrUnsetCodesAreRefused() {
        startGame();
        PhoneMessages.standInCode("5550100", "314159");
        Xinyd.guestLogin(listener, false);
        // Next step with the number box empty only raises a toast; the verification view's prompt
        // never appears, so the flow stays on the first view.
        click(ViewIdSetting.LOGIN_VIEW_FIRST_LOGIN_NEXT_STEP_BUTTON);
        assertToast(words("phoneEmpty"));
        assertNull(screen().findViewById(ViewIdSetting.LOGIN_VIEW_VERIFICATION_CODE_PROMPT_TEXT));

        type(ViewIdSetting.LOGIN_VIEW_FIRST_LOGIN_PHONE_NUMBER_VIEW, "5550100");
        click(ViewIdSetting.LOGIN_VIEW_FIRST_LOGIN_NEXT_STEP_BUTTON);
        // A wrong code gets 4003, loggedIn stays null and the six boxes are cleared, so enterCode
        // can retry on the same view with the right code.
        enterCode("271828");
        assertEquals(4003, awaitResponse().getShortErrorCode());
        assertNull(loggedIn);
        assertToast("wrong verification code");
        assertEquals("the boxes empty for another code", "", text(ViewIdSetting.LOGIN_VIEW_VERIFICATION_CODE_VERIFICATION_CODE_VIEW_1));
        enterCode("314159");
        assertEquals(0, awaitResponse().getShortErrorCode());

        // a used code, and a number that no code was set for, sign in no more
        Xinyd.guestLogin(listener, false);
        type(ViewIdSetting.LOGIN_VIEW_FIRST_LOGIN_PHONE_NUMBER_VIEW, "5550100");
        click(ViewIdSetting.LOGIN_VIEW_FIRST_LOGIN_NEXT_STEP_BUTTON);
        // 314159 was already spent by the login above, so the same digits now get 4003.
        enterCode("314159");
        assertEquals(4003, awaitResponse().getShortErrorCode());
        assertNull(loggedIn);

        // a number that the server refuses goes back to where the number is typed
        Xinyd.guestLogin(listener, false);
        // The server refuses "12" with code 7 after the code is sent; the view then drops back to
        // the number entry instead of staying on the code boxes.
        type(ViewIdSetting.LOGIN_VIEW_FIRST_LOGIN_PHONE_NUMBER_VIEW, "12");
        click(ViewIdSetting.LOGIN_VIEW_FIRST_LOGIN_NEXT_STEP_BUTTON);
        enterCode("123456");
        assertEquals(7, awaitResponse().getShortErrorCode());
        assertToast("bad phone number");
        assertNull(screen().findViewById(ViewIdSetting.LOGIN_VIEW_VERIFICATION_CODE_PROMPT_TEXT));
        assertNotNull(screen().findViewById(ViewIdSetting.LOGIN_VIEW_FIRST_LOGIN_PHONE_NUMBER_VIEW));
    }

    @Test
    public void storedAccountsAreExpandedDeletedPickedAndLoggedIn() {
        startGame();
        PlatformServer.Account guest = server.newAccount();
        guest.anonymous = true;
        PlatformServer.Account alice = server.newAccount();
        alice.name = "alice01";
        alice.password = "secret1";
        // Three stored accounts of types 0, 3 and 10; the phone one has no server account, as only
        // its stored row matters here.
        storeAccount(guest.uid, 0, "Guest@" + guest.uid, "");
        storeAccount(alice.uid, 3, "alice01", "secret1");
        storeAccount("100999", 10, "5550111", "5550111");
        awaitStoredAccounts(3);

        Xinyd.chooseAccount(listener);
        // The choose-account layout is the parent of the shown-account text: child 1 opens the
        // drop-down and child 2 is the list, hidden until then.
        ViewGroup accountLayout = (ViewGroup) screen().findViewById(ViewIdSetting.LOGIN_VIEW_CHOOSE_ACCOUNT_ACCOUNT_VIEW).getParent();
        ListView list = (ListView) accountLayout.getChildAt(2);
        assertEquals(View.GONE, list.getVisibility());
        accountLayout.getChildAt(1).performClick();
        assertEquals(View.VISIBLE, list.getVisibility());
        // The list holds one row fewer than the stored accounts, here 2 of 3 and later 1 of 2.
        assertEquals(2, list.getAdapter().getCount());

        // Picks the guest unless it is already shown, so the test holds whichever account the view
        // selects first.
        select(list, "Guest@" + guest.uid);
        assertEquals("Guest@" + guest.uid, text(ViewIdSetting.LOGIN_VIEW_CHOOSE_ACCOUNT_ACCOUNT_VIEW));
        ((ViewGroup) row(list, "alice01")).getChildAt(1).performClick();
        click(words("ok"));
        assertEquals(2, awaitStoredAccounts(2).size());
        assertEquals(1, list.getAdapter().getCount());
        assertNull("alice01 is gone", UserDBManager.getUserById(activity, alice.uid));
        click(words("login"));

        assertCode("anony_login", 0, awaitResponse());
        assertEquals(guest.uid, loggedIn.getUserId());
        // The last anony_login the server received must carry the guest's uid, showing the stored
        // guest was logged in rather than a new one.
        List<org.json.JSONObject> sent = server.received("anony_login");
        assertEquals(guest.uid, sent.get(sent.size() - 1).optString("uid"));
    }

    @Test
    public void storedPhoneAccountLogsInAgainWithANewCode() {
        startGame();
        PlatformServer.Account phone = server.newAccount();
        phone.phone = "5550111";
        storeAccount(phone.uid, 10, "5550111", "5550111");
        awaitStoredAccounts(1);
        PhoneMessages.standInCode("5550111", "123456");

        Xinyd.chooseAccount(listener);
        // A stored phone account cannot log in directly: login goes to the verification view for
        // its number and needs the fresh code registered above.
        click(words("login"));
        assertEquals("5550111", text(ViewIdSetting.LOGIN_VIEW_VERIFICATION_CODE_PHONE_NUMBER_TEXT));
        enterCode("123456");
        assertEquals(0, awaitResponse().getShortErrorCode());
        assertEquals(phone.uid, loggedIn.getUserId());
    }

    @Test
    public void currentUserBindsAPhoneNumberAndChangesIt() {
        startGame();
        Xinyd.guestLogin(listener, true);
        // Consumes the guest login's response so it cannot be mistaken for a later outcome.
        awaitResponse();
        PlatformServer.Account guest = server.accounts.get(loggedIn.getUserId());
        PhoneMessages.standInCode("5550100", "111111");
        PhoneMessages.standInCode("5550199", "222222");

        // bindEmail opens the bind-phone view titled bindPhone; it reuses the first login view's
        // number box id.
        Xinyd.bindEmail(bindListener);
        assertEquals(words("bindPhone"), text(ViewIdSetting.LOGIN_VIEW_BIND_PHONE_NUMBER_BIND_PHONE_TEXT));
        type(ViewIdSetting.LOGIN_VIEW_FIRST_LOGIN_PHONE_NUMBER_VIEW, "5550100");
        click(ViewIdSetting.LOGIN_VIEW_BIND_PHONE_NUMBER_LOGIN_BUTTON);
        enterCode("111111");
        assertEquals("success", awaitBindResult());
        // Binding updates the server record in place and turns the signed-in guest into a type 10
        // account with the same uid.
        assertEquals("5550100", guest.phone);
        assertFalse(guest.anonymous);
        assertEquals(10, Constant.CURRENT_USER.getUserType());
        assertEquals(guest.uid, Constant.CURRENT_USER.getUserId());

        // changeBindEmail opens the same view under the changeBindPhone title and replaces the
        // bound number.
        Xinyd.changeBindEmail(bindListener);
        assertEquals(words("changeBindPhone"), text(ViewIdSetting.LOGIN_VIEW_BIND_PHONE_NUMBER_BIND_PHONE_TEXT));
        type(ViewIdSetting.LOGIN_VIEW_FIRST_LOGIN_PHONE_NUMBER_VIEW, "5550199");
        click(ViewIdSetting.LOGIN_VIEW_BIND_PHONE_NUMBER_LOGIN_BUTTON);
        enterCode("222222");
        assertEquals("success", awaitBindResult());
        assertEquals("5550199", guest.phone);
        assertNull("the bind view is closed", screen().findViewById(ViewIdSetting.LOGIN_VIEW_BIND_PHONE_NUMBER_BIND_PHONE_TEXT));
    }

    @Test
    public void bindingIsRefusedForAnotherAccountsNumberAWrongCodeOrNoLogin() {
        startGame();
        Xinyd.guestLogin(listener, true);
        awaitResponse();
        // Lets the login success view close on its timer first, so the later null screen() checks
        // see only the bind window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        PlatformServer.Account guest = server.accounts.get(loggedIn.getUserId());
        // Another account already owns 5550111, so binding it must fail even with its right code.
        server.newAccount().phone = "5550111";
        PhoneMessages.standInCode("5550111", "111111");
        PhoneMessages.standInCode("5550100", "222222");

        Xinyd.bindEmail(bindListener);
        type(ViewIdSetting.LOGIN_VIEW_FIRST_LOGIN_PHONE_NUMBER_VIEW, "5550111");
        click(ViewIdSetting.LOGIN_VIEW_BIND_PHONE_NUMBER_LOGIN_BUTTON);
        enterCode("111111");
        // Code 4005 reaches the listener, a toast shows the message and the window closes.
        assertEquals("4005 this phone number is bound to another account", awaitBindResult());
        assertToast("this phone number is bound to another account");
        assertNull("a refused number closes the window", screen());

        Xinyd.bindEmail(bindListener);
        type(ViewIdSetting.LOGIN_VIEW_FIRST_LOGIN_PHONE_NUMBER_VIEW, "5550100");
        click(ViewIdSetting.LOGIN_VIEW_BIND_PHONE_NUMBER_LOGIN_BUTTON);
        // A wrong code gets 4003 and keeps this window open, so the code is typed again below in
        // the same view.
        enterCode("999999");
        assertEquals("4003 wrong verification code", awaitBindResult());

        // Clearing the current user mid-flow makes the next request go out signed out; the server
        // answers 401 and the window closes.
        Constant.CURRENT_USER = new XinydUser();
        enterCode("222222");
        assertEquals("401 please log in again", awaitBindResult());
        assertNull(screen());
        // The guest's number stays empty because none of the three attempts bound anything.
        assertEquals("", guest.phone);
    }

    /** Starts the game as a new process would, with no stored accounts. */
    /** An account that an earlier run kept: type 0 guest, 3 platform account (password), 10 phone. */
    private void storeAccount(String uid, int type, String name, String secret) {
        XinydUser user = new XinydUser();
        user.setUserId(uid);
        user.setUserType(type);
        if (type == 10) {
            user.addTpUser(10, name, secret);
        } else {
            user.setEmail(name);
            if (type == 3) user.setPassword(secret);
        }
        UserDBManager.insertUser(activity, user);
    }

    /**
     * Waits for any bind outcome and takes the oldest, keeping outcomes matched to requests in
     * order.
     */
    private String awaitBindResult() {
        waitUntil("the bind listener", () -> !bindResults.isEmpty());
        return bindResults.remove(0);
    }

    /** Types the code into the six boxes; the last one sends it. */
    private static void enterCode(String code) {
        // The six boxes have consecutive ids starting at VIEW_1; a code shorter than six
        // characters makes substring throw.
        for (int i = 0; i < 6; i++) {
            type(ViewIdSetting.LOGIN_VIEW_VERIFICATION_CODE_VERIFICATION_CODE_VIEW_1 + i, code.substring(i, i + 1));
        }
    }

    /** Picks the stored account with this name, unless it is the selected one already. */
    private static void select(ListView list, String name) {
        // Clicking the row's first child selects the account, so it is skipped when that account
        // is already shown.
        if (!text(ViewIdSetting.LOGIN_VIEW_CHOOSE_ACCOUNT_ACCOUNT_VIEW).equals(name)) {
            ((ViewGroup) row(list, name)).getChildAt(0).performClick();
        }
    }

    /** The account list's row that shows this name. */
    private static View row(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Builds a new row view through the adapter rather than reading the one on screen;
            // clicks on it work through the listeners the adapter sets on it.
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) ((ViewGroup) row).getChildAt(0)).getText().toString().equals(name)) return row;
        }
        // A missing name fails the test at once instead of returning null to the caller.
        throw new AssertionError("no row " + name);
    }

    private static String text(int id) {
        return ((TextView) byId(id)).getText().toString();
    }

    private static void type(int id, String text) {
        ((EditText) byId(id)).setText(text);
    }
}

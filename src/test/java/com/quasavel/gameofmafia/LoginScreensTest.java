/*
 * Drives the login flow from a started game. Each test opens a login screen through a static Xinyd
 * call, clicks and types into views found by the text a words key maps to, and then waits for the
 * reply the listener records. It then checks three things: the server object's account store, its
 * log of received requests, and the stored-account database. Raw ids are used only for views that
 * carry no text to search by. Results are always awaited with awaitResponse, awaitStoredAccounts
 * or waitUntil rather than read at once, since a click only starts the request.
 */
package com.quasavel.gameofmafia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bravalio.platform.android.Constant;
import com.bravalio.platform.android.Xinyd;
import com.bravalio.platform.android.model.XinydUser;
import com.bravalio.platform.android.utility.UserDBManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import platformserver.PlatformServer;

/**
 * The login screens, stored accounts and game servers, driven from MainActivity's start
 * through the real windows against the platform server stand-in.
 */
public class LoginScreensTest extends LoginTestBase {

    /** Ids that Navigate and the account rows give their views. */
    private static final int SELECTED_ACCOUNT = 17;
    private static final int DROP_DOWN = 18;
    private static final int ACCOUNT_LIST = 20;
    /**
     * DELETE_ROW is looked up inside a single row view built by the adapter, not on the whole
     * screen.
     */
    private static final int DELETE_ROW = 3;
    /**
     * Closes the register window, as LOGIN_WINDOW_BACK closes the login window; the later clicks
     * need the first screen back.
     */
    private static final int REGISTER_BACK = 515;


    @Test
    public void loginScreenOpensItsWindowsAndFastLoginMakesTheDevicesGuest() throws Exception {
        startGame();
        Xinyd.login(listener, true);
        // Opening each window and backing out again checks that both back buttons return to the
        // first screen, where the fastLogin button is then searched for.
        click(words("login"));
        assertNotNull(field(words("username")));
        click(Constant.ViewIdSetting.LOGIN_WINDOW_BACK);
        click(words("regist"));
        assertNotNull(field(words("comfirmPassword")));
        click(REGISTER_BACK);
        click(words("fastLogin"));
        assertCode("anony_login", 0, awaitResponse());
        // The server record is found by the uid the client received, which ties the client's user
        // to the guest the server made for this device.
        PlatformServer.Account guest = server.accounts.get(loggedIn.getUserId());
        assertTrue(guest.anonymous);
        assertEquals(Constant.deviceID, guest.deviceId);
        assertEquals(0, loggedIn.getUserType());
        // A guest's email is built from its uid, so a guest with uid 7 has the email Guest@7.
        assertEquals("Guest@" + guest.uid, loggedIn.getEmail());
        assertEquals(loggedIn, Constant.CURRENT_USER);
        // The stored row is waited for rather than read once, as it may be written after the
        // listener has been called.
        awaitStoredAccounts(1);
        assertNull("the login screen is closed", screen());
    }

    @Test
    public void accountLoginWindowLogsInWithUserNameAndPassword() throws Exception {
        PlatformServer.Account alice = platformAccount("alice01", "secret1");
        startGame();
        Xinyd.login(listener, true);
        click(words("login"));
        type(words("username"), "alice01");
        type(words("password"), "secret1");
        click(words("login"));

        assertCode("platform_user_login", 0, awaitResponse());
        assertEquals(alice.uid, loggedIn.getUserId());
        assertEquals(3, loggedIn.getUserType());
        assertEquals("alice01", awaitStoredAccounts(1).get(0).getEmail());
        waitUntil("the screen to close", () -> screen() == null);
    }

    @Test
    public void accountLoginWindowChecksItsFieldsAndShowsTheServersRefusal() throws Exception {
        platformAccount("alice01", "secret1");
        startGame();
        Xinyd.login(listener, true);
        click(words("login"));
        // The first click has both fields empty and must hit the user name check first; each later
        // try fills one more field to reach the next check.
        click(words("login"));
        assertToast(words("usernameEmpty"));
        type(words("username"), "alice01");
        click(words("login"));
        assertToast(words("passwordEmpty"));
        // A space makes the name fail its format check even though a password is now present.
        type(words("username"), "alice 01");
        type(words("password"), "secret1");
        click(words("login"));
        assertToast(words("usernameInvalid"));
        // All three refusals above are decided by the window itself, so no login request may have
        // reached the server.
        assertTrue(server.received("platform_user_login").isEmpty());

        type(words("username"), "alice01");
        type(words("password"), "wrong12");
        // Only this try passes the client checks, so its request is the one the server answers
        // with 403, and the server's message becomes the toast.
        click(words("login"));
        assertCode("platform_user_login", 403, awaitResponse());
        assertNull(loggedIn);
        assertToast("wrong user name or password");
        assertNotNull("the window stays for another try", field(words("username")));
    }

    @Test
    public void refusedFastLoginKeepsTheScreenAndReportsTheCode() throws Exception {
        startGame();
        Xinyd.login(listener, true);
        // From here the server answers every request with 500; the client must show its message
        // and keep the fast login button on screen.
        server.refuseAllWith = 500;
        click(words("fastLogin"));

        assertCode("anony_login", 500, awaitResponse());
        assertNull(loggedIn);
        assertToast("server refused");
        assertNotNull(view(words("fastLogin")));
    }

    @Test
    public void registerWindowMakesAPlatformAccount() throws Exception {
        startGame();
        Xinyd.login(listener, true);
        click(words("regist"));
        fillRegister("bob_player", "secret22", "secret22");
        click(words("regist"));

        assertCode("register_platform", 0, awaitResponse());
        PlatformServer.Account bob = server.accountByName("bob_player");
        assertEquals("secret22", bob.password);
        assertEquals(bob.uid, loggedIn.getUserId());
        assertEquals(3, loggedIn.getUserType());
        assertEquals("bob_player", awaitStoredAccounts(1).get(0).getEmail());
        waitUntil("the screen to close", () -> screen() == null);
    }

    @Test
    public void registerWindowChecksItsFieldsAndShowsTheServersRefusal() throws Exception {
        platformAccount("taken01", "secret1");
        startGame();
        Xinyd.login(listener, true);
        click(words("regist"));
        // Each row holds the name, password, repeated password and the key of the expected toast,
        // ordered from the name checks to the password match. For example, "bob" passes the
        // character check but fails the length check.
        String[][] refused = {
                {"", "secret22", "secret22", "usernameEmpty"},
                {"bob player", "secret22", "secret22", "usernameInvalid"},
                {"bob", "secret22", "secret22", "usernameLength"},
                {"bob_player", "", "", "passwordEmpty"},
                {"bob_player", "abc", "abc", "passwordInvalid"},
                {"bob_player", "secret22", "secret23", "passwordInconsistent"},
        };
        for (String[] entry : refused) {
            // The form is refilled on every row, so one row's text never carries into the next.
            fillRegister(entry[0], entry[1], entry[2]);
            click(words("regist"));
            assertToast(words(entry[3]));
        }
        assertTrue(server.received("register_platform").isEmpty());

        fillRegister("taken01", "secret22", "secret22");
        click(words("regist"));
        // A name already on the server passes every client check and is refused only by the
        // server, whose message is awaited as the latest toast.
        waitUntil("the refusal", () -> "the user name taken01 is taken".equals(ShadowToast.getTextOfLatestToast()));
        // Only the account made before the game started exists, so the refused name created
        // nothing.
        assertEquals(1, server.accounts.size());
        assertNotNull(field(words("inputUsername")));
    }

    @Test
    public void guestBindUpgradesTheGuestToAPlatformAccount() throws Exception {
        startGame();
        Xinyd.login(listener, true);
        click(words("fastLogin"));
        awaitResponse();
        String guestUid = loggedIn.getUserId();
        awaitStoredAccounts(1);

        // Reopening the screen while the guest is logged in offers bind. Binding keeps the guest's
        // uid and turns the same server record into a named account, with no second record.
        Xinyd.login(listener, true);
        click(words("bind"));
        fillRegister("guest_up", "secret33", "secret33");
        click(words("bind"));

        assertCode("anony_update", 0, awaitResponse());
        assertEquals(guestUid, loggedIn.getUserId());
        assertEquals(3, loggedIn.getUserType());
        PlatformServer.Account account = server.accounts.get(guestUid);
        assertFalse(account.anonymous);
        assertEquals("guest_up", account.name);
        assertEquals(account, server.accountByName("guest_up"));
    }

    @Test
    public void storedAccountsAreListedPickedDeletedAndLoggedInAgain() throws Exception {
        platformAccount("alice01", "secret1");
        startGame();
        Xinyd.login(listener, true);
        click(words("fastLogin"));
        awaitResponse();
        String guestUid = loggedIn.getUserId();
        awaitStoredAccounts(1);
        Xinyd.login(listener, true);
        // The drop-down offers otherAccount, which opens the login window so a second account is
        // stored next to the guest.
        click(DROP_DOWN);
        click(words("otherAccount"));
        type(words("username"), "alice01");
        type(words("password"), "secret1");
        click(words("login"));
        awaitResponse();
        awaitStoredAccounts(2);

        Xinyd.login(listener, true);
        click(DROP_DOWN);
        // The list order is not assumed; row finds each account by its uid.
        ListView list = (ListView) screen().findViewById(ACCOUNT_LIST);
        assertEquals(2, list.getAdapter().getCount());
        // Picking the guest row puts its Guest@uid label in the selected field, and the bind
        // button must be on screen for it.
        list.performItemClick(null, row(list, guestUid), 0);
        assertEquals("Guest@" + guestUid, ((TextView) screen().findViewById(SELECTED_ACCOUNT)).getText().toString());
        assertNotNull("a guest can be bound", view(words("bind")));
        click(DROP_DOWN);
        // With two rows the other index is 1 minus the guest's: a guest at row 0 gives row 1.
        int aliceRow = 1 - row(list, guestUid);
        // getView builds the row directly from the adapter, so its delete button can be clicked
        // without the list laying out children.
        list.getAdapter().getView(aliceRow, null, list).findViewById(DELETE_ROW).performClick();
        // Idling the main looper lets the confirm dialog be shown before it is read back.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(words("ok"), confirm.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming leaves only the guest stored, so the login click below logs the guest in
        // again.
        assertEquals(guestUid, awaitStoredAccounts(1).get(0).getUserId());
        click(words("login"));

        assertCode("anony_login", 0, awaitResponse());
        assertEquals(guestUid, loggedIn.getUserId());
        List<JSONObject> sent = server.received("anony_login");
        // The last anony_login request must carry the guest's uid, showing the stored guest was
        // reused.
        assertEquals(guestUid, sent.get(sent.size() - 1).getString("uid"));
    }

    @Test
    public void storedThirdPartyAccountLogsInAgainUnderItsOwnId() throws Exception {
        PlatformServer.Account gina = server.newAccount();
        // The third-party id is set on the server record so the id sent on login matches this uid.
        gina.tpUsers.put("google", "108234567");
        startGame();
        // a Google account that an earlier run kept
        XinydUser stored = new XinydUser();
        stored.setUserId(gina.uid);
        stored.setUserType(2);
        stored.addTpUser(2, "108234567", "{\"name\":\"Gina\"}");
        // Written straight into the database after startGame, so the screen lists it the next time
        // login opens.
        UserDBManager.insertUser(activity, stored);
        awaitStoredAccounts(1);

        Xinyd.login(listener, true);
        // The stored account is shown by the name inside its stored third-party data.
        assertNotNull(view("Gina"));
        click(words("login"));

        assertCode("tp_user_login", 0, awaitResponse());
        assertEquals(gina.uid, loggedIn.getUserId());
        assertEquals("108234567", server.received("tp_user_login").get(0).getString("tp_user_id"));
    }

    @Test
    public void storedPlatformAccountLogsInAgainAndA403OpensTheLoginWindowWithItsName() throws Exception {
        PlatformServer.Account alice = platformAccount("alice01", "secret1");
        startGame();
        Xinyd.login(listener, true);
        click(words("login"));
        type(words("username"), "alice01");
        type(words("password"), "secret1");
        click(words("login"));
        awaitResponse();
        awaitStoredAccounts(1);
        Xinyd.login(listener, true);
        // The icon is the first child of the selected field's parent. The wait passes once its
        // drawable no longer comes from a resource, which Robolectric reports as -1.
        ImageView icon = (ImageView) ((ViewGroup) screen().findViewById(SELECTED_ACCOUNT).getParent()).getChildAt(0);
        waitUntil("the game icon from the server", () -> shadowOf(icon.getDrawable()).getCreatedFromResId() == -1);
        click(words("login"));
        assertCode("platform_user_login", 0, awaitResponse());
        // Index 1 is the second platform login, the one made from the stored account, and it must
        // send the account's uid.
        assertEquals(alice.uid, server.received("platform_user_login").get(1).getString("uid"));
        // Changing the password on the server makes the stored one stale. The next login is then
        // refused, and the client opens the login window with the stored name filled in.
        alice.password = "secret2";

        Xinyd.login(listener, true);
        click(words("login"));
        waitUntil("the login window", () -> screen() != null && find(screen(), words("username")) != null);
        assertEquals("alice01", field(words("username")).getText().toString());
        assertToast("wrong user name or password");
        type(words("password"), "secret2");
        click(words("login"));

        assertCode("platform_user_login", 0, awaitResponse());
        assertEquals(alice.uid, loggedIn.getUserId());
    }

    @Test
    public void zombieFastLoginMakesTheGuestAndAGuestGetsTheBindTip() throws Exception {
        startGame();
        // This entry point shows a different set of screens, whose fast login sends auto_login
        // rather than anony_login.
        Xinyd.showLoginView(true, listener, true);
        click(words("fastLogin"));

        assertCode("auto_login", 0, awaitResponse());
        assertEquals(0, loggedIn.getUserType());
        assertTrue(server.accounts.get(loggedIn.getUserId()).anonymous);
        waitUntil("the screen to close", () -> screen() == null);
        awaitStoredAccounts(1);

        Xinyd.showLoginView(true, listener, true);
        assertNotNull(view(words("bind_new")));
        // For a logged-in guest this click must first show a dialog; its two button texts are
        // compared literally.
        click(words("fblogin"));
        AlertDialog tip = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(tip.isShowing());
        assertEquals("綁定當前帳號", tip.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("確定註冊新帳號", tip.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
    }

    @Test
    public void zombieLoginAndRegisterWindowsLogIn() throws Exception {
        PlatformServer.Account alice = platformAccount("alice01", "secret1");
        startGame();
        Xinyd.showLoginView(true, listener, true);
        click(words("login"));
        type(words("username"), "alice01");
        type(words("password"), "secret1");
        click(words("login"));
        assertCode("platform_user_login", 0, awaitResponse());
        assertEquals(alice.uid, loggedIn.getUserId());
        awaitStoredAccounts(1);

        Xinyd.showLoginView(true, listener, true);
        click(words("regist"));
        fillRegister("bob_player", "secret22", "secret22");
        click(words("regist"));
        assertCode("register_platform", 0, awaitResponse());
        assertEquals(server.accountByName("bob_player").uid, loggedIn.getUserId());
        assertEquals(loggedIn, Constant.CURRENT_USER);
    }

    @Test
    public void silentLoginsReachTheListenerWithoutAScreen() throws Exception {
        startGame();
        // In this mode all three login calls below send auto_login without a screen and reuse one
        // guest. The server therefore sees three requests for the same uid.
        Xinyd.setMode("anonymous_only");
        Xinyd.login(listener, true);
        assertCode("auto_login", 0, awaitResponse());
        String guestUid = loggedIn.getUserId();
        assertEquals(Constant.deviceID, server.accounts.get(guestUid).deviceId);
        assertEquals(loggedIn, Constant.CURRENT_USER);
        waitUntil("the screen to close", () -> screen() == null);
        awaitStoredAccounts(1);

        Xinyd.mafiaLogin(listener, true);
        assertCode("auto_login", 0, awaitResponse());
        assertEquals(guestUid, loggedIn.getUserId());
        Xinyd.loginAfterWaiting(listener, true);
        assertCode("auto_login", 0, awaitResponse());
        assertEquals(guestUid, loggedIn.getUserId());
        assertEquals(3, server.received("auto_login").size());
        waitUntil("the screen to close", () -> screen() == null);
    }

    @Test
    public void selectedServersAreListedNewestFirstForTheLoggedInUser() throws Exception {
        startGame();
        Xinyd.mafiaLogin(listener, true);
        awaitResponse();
        // Selecting 3, then 5, then 3 again leaves 3 current. The played list is expected newest
        // first with the repeat collapsed, so it is [3, 5].
        Xinyd.selectServer(3, "p31");
        Xinyd.selectServer(5);
        Xinyd.selectServer(3, "p31");
        assertEquals("3", Constant.CURRENT_SERVER);
        // Only the first update_played_server request is checked; it carries the player id passed
        // along with the server.
        JSONObject sent = server.received("update_played_server").get(0);
        assertEquals(loggedIn.getUserId(), sent.getString("uid"));
        assertEquals("p31", sent.getString("player_id"));

        // The listener may fill this list from another thread while the test's wait reads it,
        // hence a concurrent list.
        List<Object> result = new CopyOnWriteArrayList<>();
        Xinyd.GetPlayerServerListener servers = new Xinyd.GetPlayerServerListener() {
            @Override
            public void onComplete(ArrayList<Integer> serverList) {
                result.add(serverList);
            }

            @Override
            public void onFailed(int errorCode, String message) {
                result.add(errorCode + " " + message);
            }
        };
        Xinyd.getLastLoginUserPlayedServer(servers);
        waitUntil("the played servers", () -> !result.isEmpty());
        // remove(0) empties the list, so the next wait sees only the refusal.
        assertEquals(Arrays.asList(3, 5), result.remove(0));

        // without a logged-in user the server refuses, and the listener hears why
        Constant.CURRENT_USER = new XinydUser();
        Xinyd.getLastLoginUserPlayedServer(servers);
        waitUntil("the refusal", () -> !result.isEmpty());
        assertEquals("401 please log in again", result.get(0));
    }

    /**
     * Starts the game as a new process would: the library keeps its state in static fields and its
     * database open across the methods of this class, so both are reset first.
     */
    private PlatformServer.Account platformAccount(String name, String password) {
        // The account is put straight into the server's store before the game starts, so no
        // register request is ever sent for it.
        PlatformServer.Account account = server.newAccount();
        account.name = name;
        account.password = password;
        return account;
    }

    private void fillRegister(String name, String password, String repassword) {
        // All three fields are set every time, empty strings included, so no earlier text remains.
        type(words("inputUsername"), name);
        type(words("inputPassword"), password);
        type(words("comfirmPassword"), repassword);
    }

    /** The row of the stored account with this uid in the account list. */
    private static int row(ListView list, String uid) {
        // A linear search over the adapter; a uid that is not listed fails the test instead of
        // returning an index.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((XinydUser) list.getAdapter().getItem(i)).getUserId().equals(uid)) return i;
        }
        throw new AssertionError("no stored account " + uid + " in the list");
    }

    private static EditText field(String hint) {
        // The cast fails the test if the text found belongs to a view that is not an EditText.
        return (EditText) view(hint);
    }

    private static void type(String hint, String text) {
        // setText replaces the whole content, so typing into a field again overwrites what was
        // there.
        field(hint).setText(text);
    }
}

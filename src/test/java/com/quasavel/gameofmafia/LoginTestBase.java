/*
 * Gives the login tests one shared game listener and a signed-out start. The listener queues every
 * outcome in responses and records the signed-in user in loggedIn. startGame resets the library's
 * static login state, launches the app and empties the account database, and awaitResponse then
 * takes outcomes oldest first, one per request.
 */
package com.quasavel.gameofmafia;

import static org.junit.Assert.assertTrue;

import com.bravalio.platform.android.Constant;
import com.bravalio.platform.android.Xinyd;
import com.bravalio.platform.android.XinydResponse;
import com.bravalio.platform.android.exception.XinydLoginException;
import com.bravalio.platform.android.model.XinydUser;
import com.bravalio.platform.android.utility.UserDBManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The login screens' tests: a game listener that keeps what reached it, and a signed-out start. */
public abstract class LoginTestBase extends GameTestBase {

    /** What reached the game's login listener, in order: onComplete's response and user. */
    protected final List<XinydResponse> responses = new CopyOnWriteArrayList<>();
    /**
     * Written on whichever thread runs the callback and read by the test, hence volatile; only
     * onComplete sets it, so failures leave it as it was.
     */
    protected volatile XinydUser loggedIn;

    protected final Xinyd.XydLoginListener listener = new Xinyd.XydLoginListener() {
        @Override
        public void onComplete(XinydResponse response, XinydUser user) {
            loggedIn = user;
            responses.add(response);
        }

        @Override
        public void onException(XinydLoginException e) {
            // A thrown login error is queued like a failure, with code -1 and its message, so
            // awaitResponse needs no separate path.
            responses.add(new XinydResponse(-1, e.getMessage(), null));
        }

        @Override
        public void onFail(int errorCode, String errorMessage) {
            responses.add(new XinydResponse(errorCode, errorMessage, null));
        }
    };

    /** Starts the game with no user and no stored account (the library's state carries over). */
    protected void startGame() {
        // These flags and the current user are static, so they are reset before startApp;
        // otherwise a previous test's startup or login would satisfy the checks below.
        Constant.isGetGamePackageInfoFinished = false;
        Constant.CURRENT_USER = new XinydUser();
        startApp();
        waitUntil("startup", () -> Constant.isStartUpFinished);
        assertTrue(Constant.isStartUpSuccessed);
        // Deletes every account an earlier run stored, then waits until the database reports none.
        for (XinydUser user : UserDBManager.getAllUser(activity)) {
            UserDBManager.deleteUser(activity, user.getUserId());
        }
        awaitStoredAccounts(0);
    }

    protected List<XinydUser> awaitStoredAccounts(int count) {
        waitUntil(count + " stored accounts", () -> UserDBManager.getAllUser(activity).size() == count);
        return UserDBManager.getAllUser(activity);
    }

    protected XinydResponse awaitResponse() {
        waitUntil("the login listener", () -> !responses.isEmpty());
        return responses.remove(0);
    }
}

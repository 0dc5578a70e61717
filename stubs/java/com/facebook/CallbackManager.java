package com.facebook;

import android.content.Intent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the Facebook SDK's CallbackManager (not rebuilt). It routes an activity result by
 * request code to the handler that LoginManager, ShareDialog or GameRequestDialog registered on
 * it; a later registration for the same request code replaces the earlier one. The stand-in
 * screens answer by posting their result to onActivityResult on the main Looper, the same call the
 * host's onActivityResult makes.
 */
public class CallbackManager {

    /** Request codes of the stand-in login, share and game request screens. */
    public static final int LOGIN_REQUEST_CODE = 0xFB00;
    public static final int SHARE_REQUEST_CODE = 0xFB01;
    public static final int GAME_REQUEST_REQUEST_CODE = 0xFB02;

    /** What a screen registers for its request code. */
    public interface ResultHandler {
        void onActivityResult(int resultCode, Intent data);
    }

    public static class Factory {

        private Factory() {
        }

        /**
         * The SDK's CallbackManager is an interface and create returns an implementation of it;
         * here it is this concrete class.
         */
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    private final Map<Integer, ResultHandler> handlers = new ConcurrentHashMap<Integer, ResultHandler>();

    private CallbackManager() {
    }

    public void registerHandler(int requestCode, ResultHandler handler) {
        handlers.put(requestCode, handler);
    }

    /** Hands the result to the handler registered for requestCode; false when there is none. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        ResultHandler handler = handlers.get(requestCode);
        if (handler == null) {
            return false;
        }
        handler.onActivityResult(resultCode, data);
        return true;
    }
}

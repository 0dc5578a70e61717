/*
 * Uses a UnityPlayerWrapper as the whole screen and starts the Xinyd platform library in onCreate.
 * After that, every lifecycle, new-intent, activity-result, permission and back-key callback goes
 * to the matching Xinyd method. Each forwarded call except the permission one is wrapped so that
 * XinydCallMethodBeforeInitException is only logged, and a failed init never stops the activity.
 */
package com.quasavel.gameofmafia;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import com.bravalio.platform.android.Xinyd;
import com.bravalio.platform.android.exception.XinydCallMethodBeforeInitException;

/**
 * The game's player activity: the Unity player is its content view, and every lifecycle call is
 * handed on to the platform library.
 */
public class MainActivity extends Activity {
    public static final String TAG = "MainActivity";
    /**
     * Passed unchanged to Xinyd.init together with the client id and secret.
     */
    public static final int GAME_ID = 100;
    public static final int PLATFORM_ID = Xinyd.Platform.TEST;
    public static final String CLIENT_ID = "gameofmafia";
    public static final String CLIENT_SECRET = "0f4760f064723db5e7f023b244fbc721";

    protected UnityPlayerWrapper mUnityPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come before setContentView; Android rejects a window feature requested after
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        mUnityPlayer = new UnityPlayerWrapper(this);
        setContentView(mUnityPlayer);
        // Gives the player view the focus, so key input goes to the game.
        mUnityPlayer.requestFocus();
        // init comes before any other Xinyd call. xinydOnCreate and startup share one try block,
        // so if xinydOnCreate throws, startup is skipped.
        Xinyd.init(this, GAME_ID, Xinyd.Language.LANG_EN, PLATFORM_ID, CLIENT_ID, CLIENT_SECRET, false);
        try {
            Xinyd.xinydOnCreate(savedInstanceState);
            Xinyd.startup();
        } catch (XinydCallMethodBeforeInitException e) {
            Log.e(TAG, "init failed", e);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            Xinyd.xinydOnStart();
        } catch (XinydCallMethodBeforeInitException e) {
            Log.e(TAG, "onStart", e);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        try {
            Xinyd.xinydOnRestart();
        } catch (XinydCallMethodBeforeInitException e) {
            Log.e(TAG, "onRestart", e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            Xinyd.xinydOnResume();
        } catch (XinydCallMethodBeforeInitException e) {
            Log.e(TAG, "onResume", e);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            Xinyd.xinydOnPause();
        } catch (XinydCallMethodBeforeInitException e) {
            Log.e(TAG, "onPause", e);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            Xinyd.xinydOnStop();
        } catch (XinydCallMethodBeforeInitException e) {
            Log.e(TAG, "onStop", e);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            Xinyd.xinydOnDestroy();
        } catch (XinydCallMethodBeforeInitException e) {
            Log.e(TAG, "onDestroy", e);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent instead of the one that first
        // created the activity, for example the weixinCode intent from WXEntryActivity when this
        // activity is reused.
        setIntent(intent);
        try {
            Xinyd.xinydOnNewIntent(intent);
        } catch (XinydCallMethodBeforeInitException e) {
            Log.e(TAG, "onNewIntent", e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            Xinyd.xinydOnActivityResult(requestCode, resultCode, data);
        } catch (XinydCallMethodBeforeInitException e) {
            Log.e(TAG, "onActivityResult", e);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarded without a try block, unlike the other callbacks.
        Xinyd.xinydOnRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is never called, so the back key never closes the activity by
        // itself; Xinyd decides what it does.
        try {
            Xinyd.xinydOnBackPressed();
        } catch (XinydCallMethodBeforeInitException e) {
            Log.e(TAG, "onBackPressed", e);
        }
    }
}

package com.qihoo.gamecenter.sdk.activity;

import android.app.Activity;

/**
 * Stand-in for the Qihoo 360 SDK's ContainerActivity (its screens, not rebuilt): only named as the
 * target of request intents; the stand-in Matrix answers those without starting it.
 */
public class ContainerActivity extends Activity {
}

/*
 * Launches MainActivity and checks that startup initialises the library with this activity and
 * puts the Unity player first under the content view.
 */
package com.quasavel.gameofmafia;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import com.bravalio.platform.android.Constant;

import org.junit.Test;

public class MainActivityTest extends GameTestBase {

    @Test
    public void launchInitsTheLibraryWithTheUnityPlayerAsContent() {
        startApp();
        assertTrue(Constant.isInitFinished);
        assertSame(activity, Constant.activity);
        assertSame(activity.mUnityPlayer, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
    }
}

package com.bravalio.platform.android;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.bravalio.platform.android.utility.XinydUtils;

/**
 * Platform-account login window opened by Navigate (sibling of ZombieLoginWindow). For now it
 * holds only the back button, which returns to the navigate window; the username/password form
 * and the platform_user_login request are not built yet, so it never logs anyone in.
 */
public class LoginWindow {
	private View mWindow;
	private Activity mActivity;
	private ImageButton backButton;

	private Bundle mInhAttr = null;
	private Navigate.OnWindowEventListener listener = null;

	public LoginWindow(Activity activity, Bundle inheritAttribute, Navigate.OnWindowEventListener listener) {
		mActivity = activity;
		mInhAttr = inheritAttribute;
		this.listener = listener;
	}

	public void showWindow(boolean isLandscape) {
		if (mActivity.getRequestedOrientation() < 0) {
			int choice = isLandscape ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			mActivity.setRequestedOrientation(choice);
		}
		try {
			View window = createWindow();
			WindowManager.LayoutParams params = new WindowManager.LayoutParams(
					XinydUtils.dip2px(mActivity, 250), WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
					PixelFormat.TRANSLUCENT);
			params.gravity = Gravity.CENTER;
			mActivity.getWindowManager().addView(window, params);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private View createWindow() {
		if (mWindow != null) {
			return mWindow;
		}
		LinearLayout outerLayout = new LinearLayout(mActivity);
		outerLayout.setId(Constant.ViewIdSetting.LOGIN_WINDOW_LL1);
		outerLayout.setOrientation(LinearLayout.VERTICAL);
		outerLayout.setBackgroundColor(Color.argb(102, 0, 0, 0));

		backButton = new ImageButton(mActivity);
		backButton.setId(Constant.ViewIdSetting.LOGIN_WINDOW_BACK);
		int backId = mActivity.getResources().getIdentifier("back", "drawable", Constant.resPackageName);
		if (backId != 0) {
			backButton.setBackground(mActivity.getResources().getDrawable(backId));
		}
		LinearLayout.LayoutParams backParams = new LinearLayout.LayoutParams(
				XinydUtils.dip2px(mActivity, 25), XinydUtils.dip2px(mActivity, 25));
		int margin = XinydUtils.dip2px(mActivity, 10);
		backParams.setMargins(margin, margin, margin, margin);
		backButton.setLayoutParams(backParams);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				removeWindow(Navigate.WindowEventCode.WINDOW_RETURN_NAVIGATE, "back to navigate");
			}
		});
		outerLayout.addView(backButton);

		mWindow = outerLayout;
		return mWindow;
	}

	private void removeWindow(final int type, final String msg) {
		if (mWindow != null && mActivity != null) {
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						mActivity.getWindowManager().removeView(mWindow);
						mInhAttr = null;
						if (listener != null) {
							listener.onWindowClose(type, msg, null);
						}
						XinydUtils.hideNavigation(mActivity);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	public View getWindow() {
		return mWindow;
	}
}

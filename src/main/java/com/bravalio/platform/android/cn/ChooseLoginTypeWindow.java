/*
 * Builds a fixed-size overlay with a logo and two gradient buttons, WeChat and QQ, and adds it
 * straight to the activity's WindowManager. showWindow calls createWindow, which builds the view
 * tree once and caches it in mWindow. removeWindow later detaches that same cached view on the UI
 * thread. Clicking either button removes the overlay, then passes a type code to CNYyb.login: 0
 * for QQ, 1 for Weixin. Every size is a design value scaled by ZOOM_RATE and then converted from
 * dp to pixels.
 */
package com.bravalio.platform.android.cn;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.bravalio.platform.android.utility.XinydPictureUtils;
import com.bravalio.platform.android.utility.XinydUtils;

public class ChooseLoginTypeWindow {

	private static String TAG = "ChooseLoginTypeWindow";
	
	private Activity mActivity;
	private View mWindow;
	private RelativeLayout QQButton;
	private RelativeLayout WeixinButton;

	/**
	 * Design values are multiplied by 720/945 (about 0.762) before dp conversion, so the 490
	 * window width becomes about 373.3 dp.
	 */
	private static final float ZOOM_RATE = 720f/945f;
	/**
	 * Values passed to CNYyb.login by the matching button's click handler.
	 */
	private static final int QQ = 0;
	private static final int Weixin = 1;

	public ChooseLoginTypeWindow(Activity _activity) {
		mActivity = _activity;
	}

	public void showWindow(boolean isLandscape) {
		Log.i(TAG, "--显示登录界面--");
		// Only a negative requested orientation is replaced, for example UNSPECIFIED (-1); an
		// orientation the activity already requested explicitly is left alone.
		if(mActivity.getRequestedOrientation() < 0) {
			int screenOrientation = isLandscape ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			mActivity.setRequestedOrientation(screenOrientation);
		}
		try {
				View rootView = this.createWindow();	
				// A 490 by 370 design size gives about 373 by 282 dp, shown as an attached dialog
				// that dims what is behind it and keeps the screen on.
				WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
						this.dp2px(this.zoom(490)), this.dp2px(this.zoom(370)),
						WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG,
						WindowManager.LayoutParams.FLAG_DIM_BEHIND
								| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, PixelFormat.TRANSLUCENT);
				lp.gravity = Gravity.CENTER;
				lp.dimAmount = 0.4f;
				// Failures from addView, such as the cached view already being attached, are
				// caught and only printed.
				mActivity.getWindowManager().addView(rootView, lp);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void removeWindow() {
		Log.i(TAG, "---移除登录界面---");
		// Returns early if createWindow never ran, since there is no view to detach.
		if (mWindow == null || mActivity == null)
			return;
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				try {
						// mWindow is not cleared, so a later showWindow adds the same cached view
						// tree again instead of rebuilding it.
						mActivity.getWindowManager().removeView(mWindow);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	public View createWindow() {
		Log.i(TAG, "--创建登录界面--");

		if (mWindow != null)
			return mWindow;
		RelativeLayout window = new RelativeLayout(mActivity);
		GradientDrawable windowDrawable = new GradientDrawable();
		windowDrawable.setColor(Color.rgb(255, 255, 255));
		// Eight radii give an x and a y value for each of the four corners, all 10 design units
		// (about 7.6 dp), so every corner is rounded.
		windowDrawable.setCornerRadii(new float[] {
				(float) this.dp2px(this.zoom(10)),
				(float) this.dp2px(this.zoom(10)),
				(float) this.dp2px(this.zoom(10)),
				(float) this.dp2px(this.zoom(10)),
				(float) this.dp2px(this.zoom(10)),
				(float) this.dp2px(this.zoom(10)),
				(float) this.dp2px(this.zoom(10)),
				(float) this.dp2px(this.zoom(10)) });
		window.setBackgroundDrawable(windowDrawable);

		ImageView logo = new ImageView(mActivity);
		LayoutParams logolp = new LayoutParams(this.dp2px(this.zoom(228)), this.dp2px(this.zoom(88)));
		logolp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		logolp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		logolp.setMargins(0, this.dp2px(this.zoom(45)), 0, 0);
		window.addView(logo,logolp);
		// The image is looked up by resource name through XinydPictureUtils.
		logo.setBackgroundDrawable(getDrawableFromResource("yotta_logo"));
		

		/********************** 微信登录 ***********************/
		WeixinButton = new RelativeLayout(mActivity);
		LayoutParams WeixinButtonlp = new LayoutParams(this.dp2px(this.zoom(430)), this.dp2px(this.zoom(60)));
		WeixinButtonlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		WeixinButtonlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// Top margins of 188 and 268 stack the two 60-unit buttons with a 20-unit gap: WeChat
		// spans 188 to 248 and QQ 268 to 328, inside the 370-unit window.
		WeixinButtonlp.setMargins(0, this.dp2px(this.zoom(188)), 0, 0);
		WeixinButton.setLayoutParams(WeixinButtonlp);
		WeixinButton.setGravity(Gravity.CENTER);

		TextView WeixinButtonText = new TextView(mActivity);
		WeixinButton.addView(WeixinButtonText);
		WeixinButtonText.setText("微信登录");
		WeixinButtonText.setTextColor(Color.rgb(255, 255, 255));
		WeixinButtonText.setTextSize(TypedValue.COMPLEX_UNIT_PX,(float) this.dp2px(this.zoom(24)));
		WeixinButtonText.setGravity(Gravity.CENTER);
		Drawable WeixinButtonTextPic = getDrawableFromResource("yyb_weixin_icon");
		// setCompoundDrawables draws a drawable only within the bounds set on it, so the icon size
		// must be given here.
		WeixinButtonTextPic.setBounds(0, 0, this.dp2px(this.zoom(37)),this.dp2px(this.zoom(30)));
		WeixinButtonText.setCompoundDrawables(WeixinButtonTextPic, null, null, null);
		WeixinButtonText.setCompoundDrawablePadding(this.dp2px(this.zoom(15)));
		WeixinButtonText.setPadding(0, 0, 0, 0);
		// Turning off font padding makes the text box only as tall as the glyphs, so the text
		// lines up with the icon's height.
		WeixinButtonText.setIncludeFontPadding(false);

		GradientDrawable WeixinButtonDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
							new int[] { Color.rgb(44, 217, 104), Color.rgb(80, 182, 116)});
		WeixinButtonDrawable.setCornerRadii(new float[] {(float) this.dp2px(this.zoom(3)),(float) this.dp2px(this.zoom(3)),
								(float) this.dp2px(this.zoom(3)),(float) this.dp2px(this.zoom(3)),
								(float) this.dp2px(this.zoom(3)),(float) this.dp2px(this.zoom(3)),
								(float) this.dp2px(this.zoom(3)),(float) this.dp2px(this.zoom(3)) });
		WeixinButton.setBackgroundDrawable(WeixinButtonDrawable);
		
		/********************** QQ登录 ***********************/
		QQButton = new RelativeLayout(mActivity);
		LayoutParams QQbuttonlp = new LayoutParams(this.dp2px(this.zoom(430)), this.dp2px(this.zoom(60)));
		QQbuttonlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		QQbuttonlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		QQbuttonlp.setMargins(0, this.dp2px(this.zoom(268)), 0, 0);
		QQButton.setLayoutParams(QQbuttonlp);
		QQButton.setGravity(Gravity.CENTER);

		TextView QQButtonText = new TextView(mActivity);
		QQButton.addView(QQButtonText);
		QQButtonText.setText("QQ登录");
		QQButtonText.setTextColor(Color.rgb(255, 255, 255));
		QQButtonText.setTextSize(TypedValue.COMPLEX_UNIT_PX,(float) this.dp2px(this.zoom(24)));
		QQButtonText.setGravity(Gravity.CENTER);		
		
		Drawable QQButtonTextPic = getDrawableFromResource("yyb_qq_icon");
		QQButtonTextPic.setBounds(0, 0, this.dp2px(this.zoom(34)),this.dp2px(this.zoom(35)));
		QQButtonText.setCompoundDrawables(QQButtonTextPic, null, null, null);
		QQButtonText.setCompoundDrawablePadding(this.dp2px(this.zoom(15)));
		QQButtonText.setPadding(0, 0, 0, 0);
		QQButtonText.setIncludeFontPadding(false);

		GradientDrawable QQButtonDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
							new int[] { Color.rgb(17, 158, 238), Color.rgb(32, 124, 223)});
		QQButtonDrawable.setCornerRadii(new float[] {(float) this.dp2px(this.zoom(3)),(float) this.dp2px(this.zoom(3)),
								(float) this.dp2px(this.zoom(3)),(float) this.dp2px(this.zoom(3)),
								(float) this.dp2px(this.zoom(3)),(float) this.dp2px(this.zoom(3)),
								(float) this.dp2px(this.zoom(3)),(float) this.dp2px(this.zoom(3)) });
		QQButton.setBackgroundDrawable(QQButtonDrawable);
		
		// The buttons keep the params set earlier with setLayoutParams, because addView without
		// params uses the child's existing ones.
		window.addView(WeixinButton);
		window.addView(QQButton);

		//add listener
		QQButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The overlay is removed before login starts, so the two buttons cannot both fire
				// during one showing.
				removeWindow();				
				CNYyb.login(QQ);
			}
		});
		
		WeixinButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				removeWindow();				
				CNYyb.login(Weixin);
			}
		});

		// Cached here, so later calls to createWindow return this same tree.
		mWindow = window;
		return mWindow;
	}

	
	public int dp2px(float dpValue) {
		return XinydUtils.dip2px(mActivity, dpValue);
	}
	
	public int px2dp(float pxValue) {
		return XinydUtils.px2dip(mActivity, pxValue);
	}
	
	/**
	 * For example, the button text size zoom(24) gives about 18.29 before it is converted to
	 * pixels.
	 */
	public float zoom(float value) {
		return value * ZOOM_RATE;
	}
	
	public Drawable getDrawableFromResource(String name) {
		return XinydPictureUtils.getDrawableFromResource(mActivity, name);
	}

}

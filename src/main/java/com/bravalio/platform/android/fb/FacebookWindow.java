/*
 * Building the object shows the window: the constructor assembles the view tree in code and adds
 * it straight to the activity's WindowManager. A RelativeLayout places the icon, then the
 * text-and-diamond row to its right, then the close text to the right of that, using the
 * ViewIdSetting IDs as anchors. Drawables are looked up by name at runtime. The added view is the
 * only state used afterwards, and the close handler removes it.
 */
package com.bravalio.platform.android.fb;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravalio.platform.android.Constant;
import com.bravalio.platform.android.Constant.ViewIdSetting;
import com.bravalio.platform.android.utility.XinydUtils;

/**
 * Floating Facebook fan-page window, opened by Xinyd.showFacebookPlatform on the UI thread: the
 * Facebook icon and its text (with the reward diamond) open pageUrl, and the close mark removes the
 * window. It floats over the game without taking its touches.
 */
public class FacebookWindow {
	private Activity mActivity;
	private String pageUrl;
	private String pageId;
	/**
	 * Assigned right after addView. The close listener reads it only when tapped, and by then it
	 * is set.
	 */
	private View mWindow;

	public FacebookWindow(Activity activity, String pageUrl, String pageId) {
		this.mActivity = activity;
		this.pageUrl = pageUrl;
		this.pageId = pageId;
		// WindowManager.addView works with views, so construction has to happen on the UI thread
		// of an activity that has a window.
		showWindow();
	}

	private void showWindow() {
		RelativeLayout layout = new RelativeLayout(mActivity);
		layout.setId(ViewIdSetting.FACEBOOK_WINDOW_MIDDLE_RELATIVELAYOUT);
		// An alpha of 204 out of 255 is 80% opaque, so the game stays partly visible behind the
		// blue panel.
		layout.setBackgroundColor(Color.argb(204, 59, 89, 152));
		int padding = XinydUtils.dip2px(mActivity, 6);
		layout.setPadding(padding, padding, padding, padding);

		ImageView icon = new ImageView(mActivity);
		icon.setId(ViewIdSetting.FACEBOOK_WINDOW_IV1);
		// getIdentifier returns 0 when no drawable of that name exists in the package.
		icon.setImageResource(drawable("facebook"));
		RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(
				XinydUtils.dip2px(mActivity, 36), XinydUtils.dip2px(mActivity, 36));
		iconParams.addRule(RelativeLayout.CENTER_VERTICAL);
		layout.addView(icon, iconParams);

		LinearLayout textLayout = new LinearLayout(mActivity);
		textLayout.setId(ViewIdSetting.FACEBOOK_WINDOW_TV1LINEARLAYOUT);
		textLayout.setGravity(Gravity.CENTER_VERTICAL);
		textLayout.setPadding(padding, 0, padding, 0);
		TextView text = new TextView(mActivity);
		text.setId(ViewIdSetting.FACEBOOK_WINDOW_TV2);
		text.setText(XinydUtils.getWords("fbFanPage"));
		text.setTextColor(Color.WHITE);
		textLayout.addView(text);
		ImageView diamond = new ImageView(mActivity);
		diamond.setId(ViewIdSetting.FACEBOOK_WINDOW_DIAMOND_IMAGEVIEW2);
		diamond.setImageResource(drawable("diamond"));
		textLayout.addView(diamond, new LinearLayout.LayoutParams(
				XinydUtils.dip2px(mActivity, 20), XinydUtils.dip2px(mActivity, 20)));
		RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// RIGHT_OF needs the icon's ID, set above, as its anchor; without it the text row would
		// sit over the icon at the left edge.
		textParams.addRule(RelativeLayout.RIGHT_OF, ViewIdSetting.FACEBOOK_WINDOW_IV1);
		textParams.addRule(RelativeLayout.CENTER_VERTICAL);
		layout.addView(textLayout, textParams);

		TextView close = new TextView(mActivity);
		close.setId(ViewIdSetting.FACEBOOK_WINDOW_ISTARTGETICNO);
		close.setText(XinydUtils.getWords("close"));
		close.setTextColor(Color.LTGRAY);
		RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// The close text is anchored to textLayout's ID, so textLayout must keep its setId call
		// even though nothing else reads that ID.
		closeParams.addRule(RelativeLayout.RIGHT_OF, ViewIdSetting.FACEBOOK_WINDOW_TV1LINEARLAYOUT);
		closeParams.addRule(RelativeLayout.CENTER_VERTICAL);
		layout.addView(close, closeParams);

		OnClickListener openPage = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// An ACTION_VIEW intent for the page URL lets the system choose the app that opens
				// it; the floating window stays in place.
				mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(pageUrl)));
			}
		};
		icon.setOnClickListener(openPage);
		textLayout.setOnClickListener(openPage);
		close.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mActivity.getWindowManager().removeView(mWindow);
			}
		});

		// TYPE_APPLICATION_PANEL attaches the panel to the activity's window. FLAG_NOT_FOCUSABLE
		// leaves key focus with the game, and FLAG_NOT_TOUCH_MODAL sends touches outside the panel
		// to the windows behind it. TRANSLUCENT lets the alpha background show through.
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
				PixelFormat.TRANSLUCENT);
		// The panel is pinned to the left edge and centred vertically.
		params.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
		mActivity.getWindowManager().addView(layout, params);
		mWindow = layout;
	}

	/**
	 * Resolves drawables by name in Constant.resPackageName rather than through generated R
	 * fields, and returns 0 when the name is missing.
	 */
	private int drawable(String name) {
		return mActivity.getResources().getIdentifier(name, "drawable", Constant.resPackageName);
	}
}

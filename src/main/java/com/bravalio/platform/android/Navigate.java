/*
 * Builds the SDK's login entry panel, adds it straight to the activity's WindowManager as a
 * centred panel 250dp wide, and runs the login flows started from it. The constructor loads saved
 * users through UserDBManager. createNavigateView then builds one of two layouts: an account
 * picker with login and register-or-bind buttons when users exist, or fast-login, login and
 * register buttons when there are none; initListener wires the buttons. Logins run on worker
 * threads against Constant.platformURL, put the result in Constant.CURRENT_USER and the user
 * database, report to Constant.mXydLoginListener and close the panel. RegisterWindow and
 * LoginWindow replace this panel and report back through onWindowEventListener, while
 * currentWindow tracks whichever panel is shown so activity start and stop can re-add or remove
 * it.
 */
package com.bravalio.platform.android;

import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.common.AccountPicker;
import com.bravalio.platform.android.adapter.AccountAdapter;
import com.bravalio.platform.android.exception.XinydLoginException;
import com.bravalio.platform.android.fb.FacebookInterface;
import com.bravalio.platform.android.fb.FacebookUtils;
import com.bravalio.platform.android.fb.NewFBFunction;
import com.bravalio.platform.android.google.auth.GetNameInForeground;
import com.bravalio.platform.android.google.auth.GoogleLoginHelper;
import com.bravalio.platform.android.model.XinydUser;
import com.bravalio.platform.android.model.XinydUser.XinydUserType;
import com.bravalio.platform.android.utility.UserDBManager;
import com.bravalio.platform.android.utility.XinydDebug;
import com.bravalio.platform.android.utility.XinydGoogleUtils;
import com.bravalio.platform.android.utility.XinydPictureUtils;
import com.bravalio.platform.android.utility.XinydToastUtil;
import com.bravalio.platform.android.utility.XinydUtils;
import com.bravalio.platform.android.weibo.WeiboFunction;
import com.bravalio.platform.android.weixin.WeixinFunction;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class Navigate {

	private static final String TAG = "Navigate";
	/**
	 * Host activity. Every view, dialog and window change here is built on it, and removals are
	 * posted to its UI thread so worker threads can request them.
	 */
	private final Activity mActivity;
	/**
	 * Saved users read in the constructor, in the order the account list shows them; list clicks
	 * index straight into it. It stays null if that read threw, which sends createNavigateView to
	 * the no-account layout.
	 */
	private ArrayList<XinydUser> userList = null;
	/**
	 * User shown in the spinner row and signed in by the login button. Most paths that change it
	 * also set Constant.CURRENT_USER to the same object; clearSelectedUser can set it to null.
	 */
	private XinydUser selectedUser = null;
	/**
	 * True when createNavigateView built the account layout. initListener uses it to choose the
	 * login handler, and only the no-account layout creates fastLogin.
	 */
	private boolean hasAccount = false;
	private LinearLayout userProtocolLayout = null;
	private CheckBox userProtocolCheckBox = null;
	/**
	 * Mirrors the protocol check box. It starts true and changes only through that box, whose row
	 * is added only for platformID 58, so on other platforms nothing is blocked by it.
	 */
	private boolean isAgreeProtocol = true;
	
	/**
	 * Cached navigate view. createNavigateView returns it unchanged once it is set, and only
	 * clearWindow resets it so that the next show builds a new layout.
	 */
	private View mWindow;
	/**
	 * Account list panel. showAccountWindows builds it once and then only re-adds it; the drop
	 * arrow and list clicks remove it from changeFrameLayout.
	 */
	private LinearLayout accountLayout;
	/**
	 * Holds the login and register buttons and, while the list is open, the account panel laid
	 * over them.
	 */
	private FrameLayout changeFrameLayout;
	private RelativeLayout spinnerLayout;
	private ImageView dropImg;
	private ImageView icon;
	private TextView textView;
	private LinearLayout listLayout;
	/**
	 * Loading dialog created together with the view. Login handlers show it and dismiss it on
	 * their result paths, sometimes from worker threads.
	 */
	private Dialog waitDialog;	
	/**
	 * True while the account list is open. The drop arrow, list items and the other-account row
	 * change it together with the arrow rotation so that the two stay in step.
	 */
	private boolean isDrop = false;
	private Button fastLogin;
	private Button loginButton;
	private Button checkinButton;
	private Button fButton;
	private Button gButton;
	private Button wbButton;
	private Button wxButton;
	/**
	 * Google account name returned by the account picker, kept so that handleAuthorizeResult can
	 * repeat the profile request after an authorisation screen.
	 */
	private String memail;
	/**
	 * The register and login windows are created on first use and then reused.
	 */
	private RegisterWindow registerWindow = null;
	private LoginWindow loginWindow = null;
	/**
	 * Panel currently added to the window manager: mWindow or a register or login window.
	 * onActivitystart and onActivityStop re-add or remove it, and ClearcurrentWindow drops it
	 * after a login so it is not shown again.
	 */
	private View currentWindow;
	/**
	 * Adapter over userList, built in the constructor with this navigator passed in.
	 */
	private AccountAdapter accountAdapter;

	/**
	 * Builds a guest name: "Guest@" followed by length characters. With no device ID, or one
	 * shorter than length, the characters are the digits after "1." in 1 + Math.random(); for
	 * example 1.2345678 with length 6 gives "234567". Otherwise they are taken from the device ID
	 * around its middle, alternating right and left of centre as i counts down. For a 15-character
	 * ID and length 6 the indices are 10, 5, 9, 6, 8, 7.
	 */
	public static String randomGuestId(int length) {

		String guest;


		// A null or empty device ID falls back to random digits.
		if (Constant.deviceID == null || Constant.deviceID.equals("")) {
			double random = 1 + Math.random();
			guest = String.valueOf(random).substring(2, length + 2);
		} else {

			int imei_length = Constant.deviceID.length();
			if (imei_length < length) {
				double random = 1 + Math.random();
				guest = String.valueOf(random).substring(2, length + 2);
			} else {
				StringBuilder sb = new StringBuilder();
				char[] sd = Constant.deviceID.toCharArray();
				for (int i = length; i > 0; i--) {
					char c;
					// Even i takes the index right of centre and odd i the index left of it, so
					// the picks close in on the middle as i falls.
					if (i % 2 == 0) {
						c = sd[(imei_length + i) / 2];
					} else {
						c = sd[(imei_length - i) / 2];
					}
					sb.append(c);
				}
				guest = sb.toString();
			}
		}

		return "Guest@" + guest;
	}
	/**
	 * Callback passed to RegisterWindow and LoginWindow so that they can report opening and
	 * closing to this navigator.
	 */
	public interface OnWindowEventListener {

		public void onWindowOpen(int code, String data, String info);

		public void onWindowClose(int code, String data, String info);
	}
	/**
	 * Codes for onWindowClose. The listener below ignores WINDOW_OPEN, as well as any code it does
	 * not list.
	 */
	public class WindowEventCode {
		public static final int WINDOW_OPEN = 0;
		public static final int WINDOW_CLOSE = 1;
		public static final int WINDOW_RETURN_NAVIGATE = 2;
		public static final int WINDOW_CLOSE_AND_DO = 3;
	}
	/**
	 * Default listener handed to the register and login windows. A return code shows this navigate
	 * view again, reusing the cached mWindow. A close removes the child panel, forgets it and
	 * dismisses the loading dialog; CLOSE_AND_DO also runs XinydUtils.doAfterLogin afterwards.
	 */
	public OnWindowEventListener onWindowEventListener = new Navigate.OnWindowEventListener() {

		@Override
		public void onWindowOpen(int code, String data, String info) {
		}

		@Override
		public void onWindowClose(int code, String data, String info) {
			switch (code) {
			case WindowEventCode.WINDOW_RETURN_NAVIGATE:
				showWindow(true);
				break;
			case WindowEventCode.WINDOW_CLOSE:
				// currentWindow still names the child panel here. Clearing it right after posting
				// the removal stops onActivitystart from adding it back; removeView has already
				// captured the view.
				removeView(currentWindow);
			   ClearcurrentWindow();
				if(waitDialog != null){
					waitDialog.dismiss();
				}
				break;
			case WindowEventCode.WINDOW_CLOSE_AND_DO:
				removeView(currentWindow);
				ClearcurrentWindow();
				if(waitDialog != null){
					waitDialog.dismiss();
				}
				XinydUtils.doAfterLogin();
				break;
			}
		}
	};
	
	/**
	 * Reads the saved users and prepares the account adapter. The two showTable calls run first
	 * for the user and user_type tables. Any exception is printed and swallowed, which can leave
	 * userList or accountAdapter null; the window then falls back to the no-account layout.
	 */
	public Navigate(Activity activity) {
		 mActivity = activity;
		 try {
		      UserDBManager.showTable(mActivity, "user");
		      UserDBManager.showTable(mActivity, "user_type");
		      this.userList = UserDBManager.getAllUser(activity);
		      XinydDebug.log(TAG, "\u53ef\u89c1\u7528\u6237\u6570\u76ee\uff1a" + this.userList.size(), Log.WARN);
		      
		      this.accountAdapter = new AccountAdapter(activity, this.userList, this);
		} catch (Exception e) {
		      e.printStackTrace();
		}
	}
	

	/**
	 * Adds the navigate view to the window manager. When the activity has no requested orientation
	 * (a negative value means unspecified), shield true forces landscape and false forces
	 * portrait. The view is cached, so a second call adds the same view again. If addView throws,
	 * the exception is printed and currentWindow keeps its old value.
	 */
	public void showWindow(boolean shield) {
		if (mActivity.getRequestedOrientation() < 0) {
			int or = shield ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			mActivity.setRequestedOrientation(or);
		}
		try {
			View mView = createNavigateView();
			// These are the same parameters ShowcurrentWindowView uses, 250dp wide, wrapped height
			// and centred, so a restored panel keeps its size.
			WindowManager.LayoutParams params = new WindowManager.LayoutParams(
					XinydUtils.dip2px(mActivity, 250), WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
					PixelFormat.TRANSLUCENT);
			params.gravity = Gravity.CENTER;
			mActivity.getWindowManager().addView(mView, params);
			currentWindow = mWindow;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Removes only the navigate view, posted to the UI thread so worker threads may call this.
	 * Failures, such as the view not being attached, are printed and ignored. Unlike removeView,
	 * it does not call XinydUtils.hideNavigation.
	 */
	public void removeWindow() {
		if (mWindow != null && mActivity != null) {
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						mActivity.getWindowManager().removeView(mWindow);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	}
	
	/**
	 * Forgets the shown panel without removing it. Callers post removeView first, and after this
	 * onActivitystart has nothing to restore.
	 */
	public void ClearcurrentWindow() {
		if ( currentWindow != null) {
			currentWindow=null;
		}
	}
	
	/**
	 * Removes any panel on the UI thread and then calls XinydUtils.hideNavigation. The view is
	 * captured as a final argument, so nulling the field that held it right after this call does
	 * not affect the removal.
	 */
	public void removeView(final View view ) {
		if (view != null && mActivity != null) {
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						mActivity.getWindowManager().removeView(view);
						XinydUtils.hideNavigation(mActivity);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	}
	/**
	 * Builds the navigate view once and caches it in mWindow. With saved users, the first becomes
	 * selectedUser and Constant.CURRENT_USER and is shown in a spinner row above login and
	 * register-or-bind buttons. With none, fast login, login and register buttons are shown. Both
	 * layouts end with a row of two third-party login buttons, plus a protocol row for platformID
	 * 58, and initListener wires everything before the view is returned.
	 */
	private View createNavigateView() {
		if (mWindow != null) {
			return mWindow;
		}
		 // The loading dialog is created here, so updateUI and the login handlers rely on this
		 // method having run first.
		 waitDialog = XinydUtils.createLoadingDialog(mActivity, XinydUtils.getWords("loading"));
		if (this.userList != null && !this.userList.isEmpty()) {
			// The first user in database order is preselected.
			this.selectedUser = this.userList.get(0);
			this.hasAccount = true;

			Constant.CURRENT_USER = this.selectedUser;

			LinearLayout navigateFrame = new LinearLayout(mActivity);
			LinearLayout mainframe = new LinearLayout(mActivity);
			LinearLayout topLayout = new LinearLayout(mActivity);
			ImageView logo = new ImageView(mActivity);
			LinearLayout mainContent = new LinearLayout(mActivity);
			spinnerLayout = new RelativeLayout(mActivity);
			textView = new TextView(mActivity);
			// The fixed IDs 16 for the icon, 17 for the text and 18 for the arrow let the
			// RelativeLayout rules below place the text between the icon and the arrow.
			textView.setId(17);
			icon = new ImageView(mActivity);
			icon.setId(16);
			dropImg = new ImageView(mActivity);
			dropImg.setId(18);
			changeFrameLayout = new FrameLayout(mActivity);
			listLayout = new LinearLayout(mActivity);
			loginButton = new Button(mActivity);
			checkinButton = new Button(mActivity);
			
			LinearLayout contentButton = new LinearLayout(mActivity);
			RelativeLayout f_rl = new RelativeLayout(mActivity);
			RelativeLayout g_rl = new RelativeLayout(mActivity);
			fButton = new Button(mActivity);
			ImageView f_img = new ImageView(mActivity);
			gButton = new Button(mActivity);
			ImageView g_img = new ImageView(mActivity);
			ImageView wb_img = null;
			ImageView wx_img = null;
			// The Weibo and WeChat buttons are created only for platformID 56 or showWxWb 1; in
			// other cases initListener finds them null and skips them.
			if(Constant.platformID == 56 || Constant.showWxWb == 1 ){
				wbButton = new Button(mActivity);
				wb_img = new ImageView(mActivity);
				wxButton = new Button(mActivity);
				wx_img = new ImageView(mActivity);	
			}
			
			
			LinearLayout.LayoutParams navigateFrameParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			navigateFrame.setOrientation(LinearLayout.VERTICAL);
			navigateFrame.setBackgroundColor(Color.TRANSPARENT);
			navigateFrame.setLayoutParams(navigateFrameParam);
			navigateFrame.setId(19);
			LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
					XinydUtils.dip2px(mActivity, 250),
					XinydUtils.dip2px(mActivity, 250));
			param.gravity = Gravity.CENTER_HORIZONTAL;
			mainframe.setLayoutParams(param);
			// Alpha 102 of 255 gives a black backdrop at about 40 percent opacity behind the whole
			// panel.
			mainframe.setBackgroundColor(Color.argb(102, 0, 0, 0));
			mainframe.setOrientation(LinearLayout.VERTICAL);

			LinearLayout.LayoutParams topParam = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			// The top, content and button rows use weights 2, 6 and 2, so they share the fixed
			// 250dp height in that ratio after their own content.
			topParam.topMargin = 8;
			topParam.weight = 2;
			topLayout.setLayoutParams(topParam);
			topLayout.setOrientation(LinearLayout.VERTICAL);

			LinearLayout.LayoutParams logoParam = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					XinydUtils.dip2px(mActivity, 34));
			logoParam.gravity = Gravity.CENTER;
			logo.setLayoutParams(logoParam);
			logo.setScaleType(ScaleType.FIT_CENTER);

			String logoName = XinydUtils.getPlatformLogoName();
			logo.setImageDrawable(mActivity
					.getResources()
					.getDrawable(
							mActivity.getResources().getIdentifier(logoName,
									"drawable", Constant.resPackageName)));
			logo.setId(21);

			
			LinearLayout.LayoutParams ctParam = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			ctParam.topMargin = 5;
			ctParam.weight = 6;
			mainContent.setOrientation(LinearLayout.VERTICAL);
			mainContent.setLayoutParams(ctParam);


			LinearLayout.LayoutParams p1 = new LinearLayout.LayoutParams(
					XinydUtils.dip2px(mActivity, 220),
					XinydUtils.dip2px(mActivity, 35));
			 p1.gravity = Gravity.CENTER_HORIZONTAL;

			LinearLayout.LayoutParams p2 = new LinearLayout.LayoutParams(
					XinydUtils.dip2px(mActivity, 220),
					XinydUtils.dip2px(mActivity, 35));
			p2.gravity = Gravity.CENTER_HORIZONTAL;
			p2.topMargin = 15;

			
			LinearLayout.LayoutParams SpinnerLayoutParam = new LinearLayout.LayoutParams(
					XinydUtils.dip2px(mActivity, 220),
					XinydUtils.dip2px(mActivity, 35));
			SpinnerLayoutParam.gravity = Gravity.CENTER_HORIZONTAL;
			spinnerLayout.setLayoutParams(SpinnerLayoutParam);
			spinnerLayout.setBackgroundDrawable(mActivity.getResources()
					.getDrawable(
							mActivity.getResources().getIdentifier("shape",
									"drawable", Constant.resPackageName)));

			
			RelativeLayout.LayoutParams textViewParam = new RelativeLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					XinydUtils.dip2px(mActivity, 35));
			// The text stretches between the icon and the drop arrow, so long emails are cut to
			// one line rather than pushing the arrow out.
			textViewParam.addRule(RelativeLayout.RIGHT_OF, 16);
			textViewParam.addRule(RelativeLayout.LEFT_OF, 18);

			// -1 is 0xFFFFFFFF, opaque white.
			textView.setBackgroundColor(-1);
			textView.setGravity(Gravity.CENTER);
			textView.setSingleLine(true);
			textView.setTextColor(Color.BLACK);
			textView.setTypeface(Typeface.SANS_SERIF);
			textView.setTextSize(15);
			textView.setLayoutParams(textViewParam);


			
			RelativeLayout.LayoutParams iconLayoutParam = new RelativeLayout.LayoutParams(
					XinydUtils.dip2px(mActivity, 25),
					XinydUtils.dip2px(mActivity, 25));
			iconLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			iconLayoutParam.setMargins(8, 0, 0, 0);
			iconLayoutParam.addRule(RelativeLayout.CENTER_VERTICAL);
			icon.setLayoutParams(iconLayoutParam);
			icon.setImageDrawable(mActivity
					.getResources()
					.getDrawable(
							mActivity.getResources().getIdentifier("platform",
									"drawable", Constant.resPackageName)));
			// Normal users get the game icon once it loads asynchronously. The callback checks
			// icon for null because it can arrive after the view has changed.
			if(selectedUser.getUserType() == XinydUserType.TYPE_NORMAL){
				
				XinydPictureUtils.getGameIcon(new XinydUtils.OnLoadImageListener() {
				      @Override
				      public void onLoadImage(Drawable drawable, String msg) {
				              if (drawable != null && icon != null) {
				            	  XinydDebug.log(TAG, "设置头像图片icon 2", Log.WARN);
				                icon.setImageDrawable(drawable);
				              }
				      }
				  });
			}
			RelativeLayout.LayoutParams dropImgLayoutParam = new RelativeLayout.LayoutParams(
					XinydUtils.dip2px(mActivity, 25),
					XinydUtils.dip2px(mActivity, 25));
			dropImgLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			dropImgLayoutParam.setMargins(0, 0, 8, 0);
			dropImgLayoutParam.addRule(RelativeLayout.CENTER_VERTICAL);
			dropImg.setLayoutParams(dropImgLayoutParam);
			dropImg.setImageDrawable(mActivity.getResources().getDrawable(
					mActivity.getResources().getIdentifier("down", "drawable",
							Constant.resPackageName)));


			LinearLayout.LayoutParams param2 = new LinearLayout.LayoutParams(
					XinydUtils.dip2px(mActivity, 220),
					LinearLayout.LayoutParams.WRAP_CONTENT);
			param2.gravity = Gravity.CENTER;
			changeFrameLayout.setLayoutParams(param2);
			listLayout.setOrientation(LinearLayout.VERTICAL);
			listLayout.setLayoutParams(new LinearLayout.LayoutParams(
					XinydUtils.dip2px(mActivity, 220),
					LinearLayout.LayoutParams.MATCH_PARENT));
			loginButton.setBackgroundDrawable(mActivity.getResources().getDrawable(
					mActivity.getResources().getIdentifier("white_button",
							"drawable", Constant.resPackageName)));
			loginButton.setTypeface(Typeface.SANS_SERIF);
			loginButton.setLayoutParams(p2);

			loginButton.setTextColor(Color.rgb(0, 0, 0));
			loginButton.setPadding(0, 0, 0, 0);
			
			loginButton.setTextSize(15);
			checkinButton.setBackgroundDrawable(mActivity.getResources().getDrawable(
					mActivity.getResources().getIdentifier("white_button",
							"drawable", Constant.resPackageName)));
			checkinButton.setTypeface(Typeface.SANS_SERIF);
			checkinButton.setLayoutParams(p2);
			checkinButton.setTextColor(Color.rgb(0, 0, 0));
			checkinButton.setTextSize(15);
			checkinButton.setPadding(0, 0, 0, 0);

			 
			LinearLayout.LayoutParams btparam = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			btparam.weight = 2;
			contentButton.setLayoutParams(btparam);
			contentButton.setGravity(Gravity.CENTER);
			contentButton.setOrientation(LinearLayout.HORIZONTAL);

			LinearLayout.LayoutParams fbtparam = new LinearLayout.LayoutParams(
					XinydUtils.dip2px(mActivity, 110),
					LinearLayout.LayoutParams.WRAP_CONTENT);
			LinearLayout.LayoutParams gbtparam = new LinearLayout.LayoutParams(
					XinydUtils.dip2px(mActivity, 110),
					LinearLayout.LayoutParams.WRAP_CONTENT);
			gbtparam.leftMargin = 5;
			f_rl.setLayoutParams(fbtparam);
			f_rl.setPadding(5, 0, 0, 0);
			g_rl.setLayoutParams(gbtparam);
			g_rl.setPadding(5, 0, 0, 0);
			RelativeLayout.LayoutParams f_g_btn_param = new RelativeLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					XinydUtils.dip2px(mActivity, 35));
			RelativeLayout.LayoutParams f_g_btn_img_param = new RelativeLayout.LayoutParams(
					XinydUtils.dip2px(mActivity, 25),
					XinydUtils.dip2px(mActivity, 25));
			f_g_btn_img_param.addRule(RelativeLayout.CENTER_VERTICAL);
			f_g_btn_img_param.setMargins(8, 0, 0, 0);


			
			// The protocol row holds a check box and a link button that opens the protocol dialog.
			// It is built in both layouts but added only when platformID is 58.
			userProtocolLayout = new LinearLayout(mActivity);
			LinearLayout.LayoutParams userProtocolLinearLayoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			userProtocolLayout
					.setLayoutParams(userProtocolLinearLayoutParams);
			userProtocolLayout.setPadding(XinydUtils.dip2px(mActivity, 8), 0, 0, 0);
			userProtocolLayout.setBackgroundColor(Color.TRANSPARENT);
			userProtocolLayout
					.setGravity(android.view.Gravity.CENTER_VERTICAL);

			userProtocolCheckBox = new CheckBox(mActivity);
			LinearLayout.LayoutParams userProtocolLayoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			userProtocolCheckBox.setLayoutParams(userProtocolLayoutParams);
			userProtocolCheckBox
					.setGravity(android.view.Gravity.CENTER_VERTICAL);
			userProtocolCheckBox.setText(XinydUtils.getWords("protocolCheckBoxText1"));
			userProtocolCheckBox.setTextSize(10);
			userProtocolCheckBox.setTextColor(Color.WHITE);
			userProtocolCheckBox.setBackgroundColor(Color.TRANSPARENT);

			// Starts checked to match isAgreeProtocol, so nothing is dimmed or blocked at first.
			userProtocolCheckBox.setChecked(true);
			isAgreeProtocol = true;
			userProtocolCheckBox
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@SuppressLint("NewApi")
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							isAgreeProtocol = isChecked;
							 // View.setAlpha exists from API 11 on. On older devices only the flag
							 // changes and the buttons are not dimmed.
							 if (Build.VERSION.SDK_INT >= 11) {
								 if(!isChecked){
									 spinnerLayout.setAlpha(0.5f);
									 loginButton.setAlpha(0.5f);
									 checkinButton.setAlpha(0.5f);
								 }else{
									 spinnerLayout.setAlpha(1.0f);
									 loginButton.setAlpha(1.0f);
									 checkinButton.setAlpha(1.0f);
								 }
								 
							 }
		   
						}
					});
			Button userProtocolLinkButton = new Button(mActivity);
			userProtocolLinkButton
					.setLayoutParams(new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT));
			userProtocolLinkButton.setTextSize(10);
			userProtocolLinkButton.setText(XinydUtils.getWords("protocolCheckBoxText2"));
			userProtocolLinkButton.setTextColor(Color.YELLOW);
			userProtocolLinkButton.setBackgroundColor(Color.TRANSPARENT);
			userProtocolLinkButton
					.setGravity(android.view.Gravity.CENTER_VERTICAL);
			// The protocol texts load in ProtocolTask off the UI thread. API 11 and later run it
			// on a new cached thread pool instead of the default serial executor.
			userProtocolLinkButton
					.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							if (Build.VERSION.SDK_INT < 11) {
								new ProtocolTask().execute();
							}else{
								new ProtocolTask().executeOnExecutor(Executors.newCachedThreadPool());
							}
							
						}
					});
			userProtocolLayout.addView(userProtocolCheckBox);
			userProtocolLayout.addView(userProtocolLinkButton);

			fButton.setLayoutParams(f_g_btn_param);
			fButton.setBackgroundDrawable(mActivity.getResources().getDrawable(
					mActivity.getResources().getIdentifier("white_button",
							"drawable", Constant.resPackageName)));
			XinydUtils.SetTextViewFromLanguage(mActivity,fButton, new int[] { 8, 30 },
					new int[] { 10, 55 });
			fButton.setTextColor(Color.BLACK);
			fButton.setTypeface(Typeface.SANS_SERIF);

			f_img.setLayoutParams(f_g_btn_img_param);
			Drawable fbDrawable = mActivity.getResources().getDrawable(
					mActivity.getResources().getIdentifier("facebook",
							"drawable", Constant.resPackageName));
			f_img.setBackgroundDrawable(fbDrawable);
			XinydUtils.logE("fbDrawable ------------> "+ fbDrawable);


			gButton.setLayoutParams(f_g_btn_param);
			gButton.setBackgroundDrawable(mActivity.getResources().getDrawable(
					mActivity.getResources().getIdentifier("white_button",
							"drawable", Constant.resPackageName)));
			XinydUtils.SetTextViewFromLanguage(mActivity,gButton, new int[] { 8, 30 },
					new int[] { 10, 55 });
			gButton.setTextColor(Color.BLACK);
			gButton.setTypeface(Typeface.SANS_SERIF);
			g_img.setLayoutParams(f_g_btn_img_param);
			Drawable ggDrawable = mActivity.getResources().getDrawable(
					mActivity.getResources().getIdentifier("google",
							"drawable", Constant.resPackageName));
			g_img.setBackgroundDrawable(ggDrawable);
			XinydUtils.logE("ggDrawable -------------> " +ggDrawable);
			if(Constant.platformID == 56 || Constant.showWxWb == 1 ){
				wbButton.setLayoutParams(f_g_btn_param);
				wbButton.setBackgroundDrawable(mActivity.getResources().getDrawable(
							mActivity.getResources().getIdentifier("white_button",
									"drawable", Constant.resPackageName)));
				XinydUtils.SetTextViewFromLanguage(mActivity,wbButton, new int[] { 8, 30 },
							new int[] { 10, 25 });
				wbButton.setTextColor(Color.BLACK);
				wbButton.setTypeface(Typeface.SANS_SERIF);
				wb_img.setLayoutParams(f_g_btn_img_param);
				wb_img.setImageDrawable(mActivity.getResources().getDrawable(
								mActivity.getResources().getIdentifier("wb", "drawable",
										Constant.resPackageName)));
					
				wxButton.setLayoutParams(f_g_btn_param);
				wxButton.setBackgroundDrawable(mActivity.getResources().getDrawable(
							mActivity.getResources().getIdentifier("white_button",
									"drawable", Constant.resPackageName)));
					XinydUtils.SetTextViewFromLanguage(mActivity,wxButton, new int[] { 8, 30 },
							new int[] { 10, 25 });
					wxButton.setTextColor(Color.BLACK);
					wxButton.setTypeface(Typeface.SANS_SERIF);
					wx_img.setLayoutParams(f_g_btn_img_param);
					wx_img.setImageDrawable(mActivity.getResources().getDrawable(
									mActivity.getResources().getIdentifier("wx", "drawable",
											Constant.resPackageName)));		
			}

			
			// The view tree is frame > mainframe > (logo row, content, button row). The account
			// list later opens inside changeFrameLayout, over the login and register buttons.
			navigateFrame.addView(mainframe);
			mainframe.addView(topLayout);
			mainframe.addView(mainContent);

			topLayout.addView(logo);
			mainContent.addView(spinnerLayout);
			spinnerLayout.addView(icon);
			spinnerLayout.addView(textView);
			spinnerLayout.addView(dropImg);

			mainContent.addView(changeFrameLayout);
			changeFrameLayout.addView(listLayout);
			listLayout.addView(loginButton);
			listLayout.addView(checkinButton);
			
			if(Constant.platformID == 58){
				mainContent.addView(userProtocolLayout);
			}
			
			mainframe.addView(contentButton);
			contentButton.addView(f_rl);
			contentButton.addView(g_rl);
			// Weibo and WeChat take the two button slots here. The Facebook and Google buttons
			// still exist and get listeners in initListener, but they are not attached.
			if((Constant.platformID == 56 || Constant.showWxWb == 1 )){
				f_rl.addView(wbButton);
				f_rl.addView(wb_img);
				g_rl.addView(wxButton);
				g_rl.addView(wx_img);	
			}else{
				   f_rl.addView(fButton);
				   f_rl.addView(f_img);
				  g_rl.addView(gButton);
				  g_rl.addView(g_img);
			}

			

			// Icon and text show the preselected user. List clicks and delete_current_account
			// update both later.
			setIconImg(mActivity, this.selectedUser, icon);
			String email = this.selectedUser.getEmail();
			textView.setText(email);



			// The arrow toggles the account list. It rotates from 0 to -180 degrees to open and
			// back to close, with isDrop tracking the state. Until the protocol is agreed, only a
			// toast is shown.
			dropImg.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
				    if(!isAgreeProtocol) {
                        XinydToastUtil.showMessage(mActivity, XinydUtils.getWords("plzagreeprotocol"));
                    } else {
                        if (selectedUser != null) {
                            selectedUser.show();

                        }
                        try {
                            if (isDrop) {
                                isDrop = false;
                                dropImg.startAnimation(getRotateAnimation(-180, 0));
                                changeFrameLayout.removeView(accountLayout);
                            } else {
                                isDrop = true;
                                dropImg.startAnimation(getRotateAnimation(0, -180));
                                showAccountWindows();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
				}
			});


			// An anonymous user's second button offers binding in the fast_login style; other
			// users see register. The list click handler repeats this choice when the selection
			// changes.
			if (selectedUser.getUserType() == XinydUserType.TYPE_ANONYMOUS) {
				checkinButton.setText(XinydUtils.getWords("bind"));
				checkinButton.setBackgroundDrawable(mActivity.getResources().getDrawable(
						mActivity.getResources().getIdentifier("fast_login",
								"drawable", Constant.resPackageName)));
			} else {
				checkinButton.setText(XinydUtils.getWords("regist"));
				checkinButton.setBackgroundDrawable(mActivity.getResources().getDrawable(
						mActivity.getResources().getIdentifier("white_button",
								"drawable", Constant.resPackageName)));
			}
			loginButton.setText(XinydUtils.getWords("login"));
			fButton.setText(XinydUtils.getWords("fblogin"));
			gButton.setText(XinydUtils.getWords("glogin"));
			// These null checks match the creation condition, so the labels are set only where the
			// buttons exist.
			if(wbButton != null && wxButton != null){
				wbButton.setText(XinydUtils.getWords("wblogin"));
				wxButton.setText(XinydUtils.getWords("wxlogin"));
			}
			
			mWindow = navigateFrame;

		} else {

			// No saved users, so fast login takes the place of the spinner row.
			hasAccount = false;

			LinearLayout navigateFrame = new LinearLayout(mActivity);
			LinearLayout mainframe = new LinearLayout(mActivity);
			LinearLayout topLayout = new LinearLayout(mActivity);
			ImageView logo = new ImageView(mActivity);
			LinearLayout mainContent = new LinearLayout(mActivity);

			fastLogin = new Button(mActivity);
			loginButton = new Button(mActivity);
			checkinButton = new Button(mActivity);
			
			
			LinearLayout contentButton = new LinearLayout(mActivity);
			RelativeLayout f_rl = new RelativeLayout(mActivity);
			RelativeLayout g_rl = new RelativeLayout(mActivity);			
			fButton = new Button(mActivity);
			ImageView f_img = new ImageView(mActivity);
			gButton = new Button(mActivity);
			ImageView g_img = new ImageView(mActivity);
			ImageView wb_img = null;
			ImageView wx_img = null;
			if(Constant.platformID == 56 || Constant.showWxWb == 1 ){
				wbButton = new Button(mActivity);
				wb_img = new ImageView(mActivity);
				wxButton = new Button(mActivity);
				wx_img = new ImageView(mActivity);
			}
			
			
			LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
					XinydUtils.dip2px(mActivity, 250),
					XinydUtils.dip2px(mActivity, 250));
			navigateFrame.setOrientation(LinearLayout.VERTICAL);
			navigateFrame.setBackgroundColor(Color.TRANSPARENT);
			navigateFrame.setLayoutParams(param);

			LinearLayout.LayoutParams mainframeParam = new LinearLayout.LayoutParams(
					XinydUtils.dip2px(mActivity, 250),
					XinydUtils.dip2px(mActivity, 250));
			mainframeParam.gravity = Gravity.CENTER;
			mainframe.setLayoutParams(mainframeParam);
			mainframe.setBackgroundColor(Color.argb(102, 0, 0, 0));
			mainframe.setOrientation(LinearLayout.VERTICAL);

			LinearLayout.LayoutParams topParam = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			topParam.topMargin = 15;
			topParam.weight = 2;
			topLayout.setLayoutParams(topParam);
			topLayout.setOrientation(LinearLayout.VERTICAL);


			LinearLayout.LayoutParams logoParam = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					XinydUtils.dip2px(mActivity, 34));
			logoParam.gravity = Gravity.CENTER;
			logo.setLayoutParams(logoParam);
			logo.setScaleType(ScaleType.FIT_CENTER);
			String logoname = XinydUtils.getPlatformLogoName();
			logo.setImageDrawable(mActivity
					.getResources()
					.getDrawable(
							mActivity.getResources().getIdentifier(logoname,
									"drawable", Constant.resPackageName)));
			logo.setId(21);


			LinearLayout.LayoutParams ctParam = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			ctParam.topMargin = 8;
			ctParam.weight = 6;
			mainContent.setOrientation(LinearLayout.VERTICAL);
			mainContent.setLayoutParams(ctParam);
 
			LinearLayout.LayoutParams p1 = new LinearLayout.LayoutParams(
					XinydUtils.dip2px(mActivity, 220),
					XinydUtils.dip2px(mActivity, 35));
			 p1.gravity = Gravity.CENTER_HORIZONTAL;

			LinearLayout.LayoutParams p2 = new LinearLayout.LayoutParams(
					XinydUtils.dip2px(mActivity, 220),
					XinydUtils.dip2px(mActivity, 35));
			p2.gravity = Gravity.CENTER_HORIZONTAL;
			p2.topMargin = 15;


			fastLogin.setBackgroundDrawable(mActivity.getResources().getDrawable(
					mActivity.getResources().getIdentifier("fast_login",
							"drawable", Constant.resPackageName)));
			fastLogin.setTypeface(Typeface.SANS_SERIF);
			fastLogin.setLayoutParams(p1);
			fastLogin.setPadding(0, 0, 0, 0);
			fastLogin.setTextSize(15);

			loginButton.setBackgroundDrawable(mActivity.getResources().getDrawable(
					mActivity.getResources().getIdentifier("white_button",
							"drawable", Constant.resPackageName)));
			loginButton.setTypeface(Typeface.SANS_SERIF);
			loginButton.setLayoutParams(p2);
			loginButton.setPadding(0, 0, 0, 0);
			loginButton.setTextColor(Color.rgb(0, 0, 0));
			loginButton.setTextSize(15);

			checkinButton.setBackgroundDrawable(mActivity.getResources().getDrawable(
					mActivity.getResources().getIdentifier("white_button",
							"drawable", Constant.resPackageName)));
			checkinButton.setTypeface(Typeface.SANS_SERIF);
			checkinButton.setLayoutParams(p2);
			checkinButton.setTextColor(Color.rgb(0, 0, 0));
			checkinButton.setTextSize(15);
			checkinButton.setPadding(0, 0, 0, 0);


			LinearLayout.LayoutParams btparam = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			btparam.weight = 2;
			contentButton.setLayoutParams(btparam);
			contentButton.setGravity(Gravity.CENTER);
			contentButton.setOrientation(LinearLayout.HORIZONTAL);

			LinearLayout.LayoutParams fbtparam = new LinearLayout.LayoutParams(
					XinydUtils.dip2px(mActivity, 120),
					LinearLayout.LayoutParams.WRAP_CONTENT);
			LinearLayout.LayoutParams gbtparam = new LinearLayout.LayoutParams(
					XinydUtils.dip2px(mActivity, 120),
					LinearLayout.LayoutParams.WRAP_CONTENT);
			gbtparam.leftMargin = 5;
			f_rl.setLayoutParams(fbtparam);
			f_rl.setPadding(5, 0, 0, 0);
			g_rl.setLayoutParams(gbtparam);
			g_rl.setPadding(5, 0, 0, 0);
			RelativeLayout.LayoutParams f_g_btn_param = new RelativeLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					XinydUtils.dip2px(mActivity, 35));
			RelativeLayout.LayoutParams f_g_btn_img_param = new RelativeLayout.LayoutParams(
					XinydUtils.dip2px(mActivity, 25),
					XinydUtils.dip2px(mActivity, 25));
			f_g_btn_img_param.addRule(RelativeLayout.CENTER_VERTICAL);
			f_g_btn_img_param.setMargins(8, 0, 0, 0);
			
			userProtocolLayout = new LinearLayout(mActivity);
			LinearLayout.LayoutParams userProtocolLinearLayoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			userProtocolLayout
					.setLayoutParams(userProtocolLinearLayoutParams);
			userProtocolLayout.setPadding(XinydUtils.dip2px(mActivity, 8), 0, 0, 0);
			userProtocolLayout.setBackgroundColor(Color.TRANSPARENT);
			userProtocolLayout
					.setGravity(android.view.Gravity.CENTER_VERTICAL);
			
			userProtocolCheckBox = new CheckBox(mActivity);
			LinearLayout.LayoutParams userProtocolLayoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			userProtocolCheckBox.setLayoutParams(userProtocolLayoutParams);
			userProtocolCheckBox
					.setGravity(android.view.Gravity.CENTER_VERTICAL);
			userProtocolCheckBox.setText(XinydUtils.getWords("protocolCheckBoxText1"));
			userProtocolCheckBox.setTextSize(10);
			userProtocolCheckBox.setTextColor(Color.WHITE);
			userProtocolCheckBox.setBackgroundColor(Color.TRANSPARENT);

			userProtocolCheckBox.setChecked(true);
			isAgreeProtocol = true;
			userProtocolCheckBox
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@SuppressLint("NewApi")
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							isAgreeProtocol = isChecked;
							 if (Build.VERSION.SDK_INT >= 11) {
								 if(!isChecked){
									 fastLogin.setAlpha(0.5f);
									 loginButton.setAlpha(0.5f);
									 checkinButton.setAlpha(0.5f);
								 }else{
									 fastLogin.setAlpha(1.0f);
									 loginButton.setAlpha(1.0f);
									 checkinButton.setAlpha(1.0f);
								 }
								 
							 }
		   
						}
					});
			Button userProtocolLinkButton = new Button(mActivity);
            
			userProtocolLinkButton
					.setLayoutParams(new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT));
			userProtocolLinkButton.setTextSize(10);
			userProtocolLinkButton.setText(XinydUtils.getWords("protocolCheckBoxText2"));
			userProtocolLinkButton.setTextColor(Color.YELLOW);
			userProtocolLinkButton.setBackgroundColor(Color.TRANSPARENT);
			userProtocolLinkButton
					.setGravity(android.view.Gravity.CENTER_VERTICAL);
			userProtocolLinkButton
					.setOnClickListener(new OnClickListener() {

						public void onClick(View v) {
							if (Build.VERSION.SDK_INT < 11) {
								new ProtocolTask().execute();
							}else{
								new ProtocolTask().executeOnExecutor(Executors.newCachedThreadPool());
							}
							
						}
					});
			userProtocolLayout.addView(userProtocolCheckBox);
			userProtocolLayout.addView(userProtocolLinkButton);
			

			fButton.setLayoutParams(f_g_btn_param);
			fButton.setBackgroundDrawable(mActivity.getResources().getDrawable(
					mActivity.getResources().getIdentifier("white_button",
							"drawable", Constant.resPackageName)));
			XinydUtils.SetTextViewFromLanguage(mActivity,fButton, new int[] { 8, 30 },
					new int[] { 10, 55 });
			fButton.setTextColor(Color.BLACK);
			fButton.setTypeface(Typeface.SANS_SERIF);
			f_img.setLayoutParams(f_g_btn_img_param);
			Drawable fbDrawable = mActivity.getResources().getDrawable(
					mActivity.getResources().getIdentifier("facebook",
							"drawable", Constant.resPackageName));
			f_img.setBackgroundDrawable(fbDrawable);
			XinydUtils.logE("fbDrawable is -------------> "+fbDrawable);
			gButton.setLayoutParams(f_g_btn_param);
			gButton.setBackgroundDrawable(mActivity.getResources().getDrawable(
					mActivity.getResources().getIdentifier("white_button",
							"drawable", Constant.resPackageName)));
			XinydUtils.SetTextViewFromLanguage(mActivity,gButton, new int[] { 8, 30 },
					new int[] { 10, 55 });
			gButton.setTextColor(Color.BLACK);
			gButton.setTypeface(Typeface.SANS_SERIF);
			g_img.setLayoutParams(f_g_btn_img_param);
			Drawable ggDrawable = mActivity.getResources().getDrawable(
					mActivity.getResources().getIdentifier("google",
							"drawable", Constant.resPackageName));
			g_img.setBackgroundDrawable(ggDrawable);
			XinydUtils.logE("ggDrawable is -------------> "+ggDrawable);
		
			if(Constant.platformID == 56 || Constant.showWxWb == 1 ){
				wbButton.setLayoutParams(f_g_btn_param);
			wbButton.setBackgroundDrawable(mActivity.getResources().getDrawable(
						mActivity.getResources().getIdentifier("white_button",
								"drawable", Constant.resPackageName)));
			
				XinydUtils.SetTextViewFromLanguage(mActivity,wbButton, new int[] { 8, 30 },
						new int[] { 10, 25 });
				wbButton.setTextColor(Color.BLACK);
				wbButton.setTypeface(Typeface.SANS_SERIF);
				wb_img.setLayoutParams(f_g_btn_img_param);
				wb_img.setImageDrawable(mActivity.getResources().getDrawable(
								mActivity.getResources().getIdentifier("wb", "drawable",
										Constant.resPackageName)));
				
				wxButton.setLayoutParams(f_g_btn_param);
				wxButton.setBackgroundDrawable(mActivity.getResources().getDrawable(
							mActivity.getResources().getIdentifier("white_button",
									"drawable", Constant.resPackageName)));
					XinydUtils.SetTextViewFromLanguage(mActivity,wxButton, new int[] { 8, 30 },
							new int[] { 10, 25 });
					wxButton.setTextColor(Color.BLACK);
					wxButton.setTypeface(Typeface.SANS_SERIF);
					wx_img.setLayoutParams(f_g_btn_img_param);
					wx_img.setImageDrawable(mActivity.getResources().getDrawable(
									mActivity.getResources().getIdentifier("wx", "drawable",
											Constant.resPackageName)));
			}

			navigateFrame.addView(mainframe);
			mainframe.addView(topLayout);
			mainframe.addView(mainContent);
			topLayout.addView(logo);
			mainContent.addView(fastLogin);
			mainContent.addView(loginButton);
			mainContent.addView(checkinButton);
			
			if(Constant.platformID == 58){
			mainContent.addView(userProtocolLayout);
			}
			
			mainframe.addView(contentButton);


			contentButton.addView(f_rl);
			contentButton.addView(g_rl);
			// This attach test also excludes gameID 88 for platformID 56, which the creation test
			// above does not. In that case the Weibo and WeChat buttons exist and get listeners,
			// but Facebook and Google are shown.
			if ((Constant.platformID == 56 && Constant.gameID != 88 ) || Constant.showWxWb == 1 ) {
				f_rl.addView(wbButton);
				f_rl.addView(wb_img);
				g_rl.addView(wxButton);
				g_rl.addView(wx_img);
			} else {
				   f_rl.addView(fButton);
				   f_rl.addView(f_img);
				  g_rl.addView(gButton);
				  g_rl.addView(g_img);
			}


			// In this layout the labels come straight from the Constant.words table for
			// Constant.language rather than through XinydUtils.getWords.
			String lang = Constant.language;
			fastLogin.setText(Constant.words.get(lang).get("fastLogin"));
			loginButton.setText(Constant.words.get(lang).get("login"));
			checkinButton.setText(Constant.words.get(lang).get("regist"));
			fButton.setText(Constant.words.get(lang).get("fblogin"));
			gButton.setText(Constant.words.get(lang).get("glogin"));
			if(wbButton != null && wxButton != null){
				wbButton.setText(Constant.words.get(lang).get("wblogin"));
				wxButton.setText(Constant.words.get(lang).get("wxlogin"));
			}

			mWindow = navigateFrame;
		}
			
			// Runs only when the view is newly built, since a cached mWindow returns earlier, so
			// each button gets its listener once per build.
			initListener();
			return mWindow;
		

	}
	/**
	 * Hands a Weibo or WeChat login (XinydUtils.tpLogin) on to the game's login listener. A
	 * signed-in user closes the window.
	 */
	private final Xinyd.XydLoginListener tpLoginListener = new Xinyd.XydLoginListener() {
		@Override
		public void onComplete(XinydResponse response, XinydUser user) {
			if (user != null) {
				removeView(currentWindow);
				ClearcurrentWindow();
			}
			if (Constant.mXydLoginListener != null) {
				Constant.mXydLoginListener.onComplete(response, user);
			}
		}

		@Override
		public void onException(XinydLoginException e) {
			if (Constant.mXydLoginListener != null) {
				Constant.mXydLoginListener.onException(e);
			}
		}

		@Override
		public void onFail(int errorCode, String errorMessage) {
			if (Constant.mXydLoginListener != null) {
				Constant.mXydLoginListener.onFail(errorCode, errorMessage);
			}
		}
	};

	/**
	 * Wires the buttons of the current layout. Facebook, Google and register behave the same in
	 * both layouts. Login and, without saved accounts, fast login get handlers chosen by
	 * hasAccount.
	 */
	private void initListener() {
		fButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
		
				// Writes a trace line to the SDK log file before the Facebook flow starts.
				SDKLog.writeLogTOFile("open login view to facebook login", 0);
				facebookLogin();

			}
		});

		gButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				SDKLog.writeLogTOFile("open login view to google login", 0);
				googleLogin();
			}
		});
		
		
		
		// Opens the register window. For an anonymous selected user that window is set up with the
		// user's uid for binding.
		checkinButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				if(!isAgreeProtocol) {
                    XinydToastUtil.showMessage(mActivity, XinydUtils.getWords("plzagreeprotocol"));
                } else {
                    XinydDebug.log(TAG, "start check login", Log.WARN);
                    changeToRegisterWindow();
                }
			}
		});
		// The wb and wx buttons sign in with Weibo or WeChat, then XinydUtils.tpLogin signs in
		// the platform account of that user.
		if(wbButton!=null){
			wbButton.setOnClickListener(new OnClickListener() {
		
				@Override
				public void onClick(View v) {
					// Weibo success passes the uid and token to tpLogin with an empty second
					// argument. Failure and cancel go straight to tpLoginListener.onFail.
					WeiboFunction.getInstance(mActivity).login(new WeiboFunction.WBLoginListener() {
						@Override
						public void onSuccess(Oauth2AccessToken token) {
							XinydUtils.tpLogin("wb", "", token.getUid(), token.getToken(), tpLoginListener);
						}
						@Override
						public void onFailed(int code, String err) {
							tpLoginListener.onFail(code, err);
						}
						@Override
						public void onCancel() {
							// -5001 is the code this file reports when the user cancels a Weibo or
							// WeChat sign-in.
							tpLoginListener.onFail(-5001, XinydUtils.getWords("cancel"));
						}
					});
				}
			});
		}
		if(wxButton != null){
			wxButton.setOnClickListener(new OnClickListener() {
		
				@Override
				public void onClick(View v) {
					WeixinFunction.getInstance(mActivity).login(new WeixinFunction.WXLoginListener() {
						@Override
						public void onSuccess(String accessToken, String openId) {
							// openId takes the uid slot and accessToken the token slot, in the
							// same order as the Weibo call.
							XinydUtils.tpLogin("wx", "", openId, accessToken, tpLoginListener);
						}
						@Override
						public void onCancel() {
							tpLoginListener.onFail(-5001, XinydUtils.getWords("cancel"));
						}
						@Override
						public void onError(String err) {
							// WeChat errors that come without a code are reported as -101.
							tpLoginListener.onFail(-101, err);
						}
						@Override
						public void onFailed(int code, String err) {
							tpLoginListener.onFail(code, err);
						}
					});
				}
			});
		}

		
		// Without saved users, login opens the login window and fast login creates an anonymous
		// account. With saved users, login signs in the selected one.
		if (!hasAccount) {

			loginButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					
					// The checks run in order, protocol first and network second, before this
					// panel is left.
					if(!isAgreeProtocol) {
						XinydToastUtil.showMessage(mActivity, XinydUtils.getWords("plzagreeprotocol"));
					} else if (!XinydUtils.isNetAvailable(mActivity)) {
						XinydToastUtil.showMessage(mActivity, XinydUtils.getWords("networkError"));
					} else {
						XinydDebug.log(TAG, "\u8f6c\u5165\u767b\u5f55\u754c\u9762", Log.WARN);
						 changeToLoginWindow();
					}
				}
			});

			fastLogin.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					
					if(!isAgreeProtocol) {
						XinydToastUtil.showMessage(mActivity, XinydUtils.getWords("plzagreeprotocol"));
					} else {
						// The loading dialog is shown and Facebook logged out before the network
						// check, so offline the dialog is shown and then dismissed at once.
						waitDialog.show();
						NewFBFunction.getInstance(mActivity).logout();
						
					if (!XinydUtils.isNetAvailable(mActivity)) {
						XinydToastUtil.showMessage(mActivity, XinydUtils.getWords("networkError"));
						waitDialog.dismiss();
					} else {
						XinydDebug.log(TAG, "\u5f00\u59cb\u5feb\u901f\u767b\u5f55", Log.WARN);
						
						// The request and the database writes run on a new thread so that the UI
						// thread is not blocked.
						new Thread(new Runnable() {
							@Override
							public void run() {
								Map<String, String> params = new HashMap<String, String>();
								String tp_code = "anonymous";
								params.put("tp_code", tp_code);
								params.put("game_id", String.valueOf(Constant.gameID));
								// mid names the request type for makeRequest and fills the top 16
								// bits of every result code reported below.
								int mid = XinydMid.mid("anony_login");
								
								try {
									String result = XinydUtils.makeRequest(Constant.platformURL, params, mid);
									JSONObject resultJson = new JSONObject(result);
									// Zero means success. Any other value is reported as (mid <<
									// 16) | error_code; for example, mid 3 with error 7 gives
									// 196608 + 7 = 196615.
									int error_code = resultJson.getInt("error_code");
									if (error_code == 0) {
										
										XinydDebug.log(TAG, "\u5feb\u901f\u767b\u5f55\u6210\u529f", Log.WARN);

										String uid = resultJson.getString("uid");
										String login_email = resultJson.optString("nickname");
										// The nickname arrives URL-encoded and is stored as the
										// user's display email.
										login_email = URLDecoder.decode(login_email, "UTF-8");
										
										XinydUtils.logE("login_email:" + login_email);
										int user_type = -1;
										// is_anonymous 0 marks a platform account (type 3). Any
										// other value, including the -1 default for a missing key,
										// keeps the user anonymous (type 0).
										int isAnonymous = resultJson.optInt("is_anonymous", -1);
										if (isAnonymous == 0) {
											user_type = 3;
										} else {
											user_type = 0;
										}
										
										XinydUser sessionUser = new XinydUser();
										sessionUser.setUserId(uid);
										sessionUser.setUserType(user_type);
										sessionUser.setEmail(login_email);
										// A session is requested for the new user, whether or not
										// a current user existed before this login.
										XinydUser.UserSession session = XinydUtils.getLoginSession(params, mid, 0);
										sessionUser.setSession(session);
										sessionUser.setLastLoginTime(System.currentTimeMillis() / 1000);
										// The user is stored with its session and a login time in
										// seconds before it becomes CURRENT_USER.
										UserDBManager.insertUser(mActivity, sessionUser);
										Constant.CURRENT_USER = sessionUser;
										
										
										
										// is_reg 1 marks a newly created account and is tracked as
										// a registration. Anything else, including a missing key,
										// is tracked as a login.
										int is_reg = resultJson.optInt("is_reg", -1);
										if (is_reg == 1) {
											XinydTracking.registerTracking(sessionUser);
										} else {
											XinydTracking.loginTracking(sessionUser);																
										}
										// The listener hears of the success before the panel
										// closes and before doAfterLogin runs.
										if (Constant.mXydLoginListener != null) {
											Constant.mXydLoginListener.onComplete(
													new XinydResponse(
															XinydMid.mid("anony_login") << 16,
															XinydUtils.getWords("loginSuccess"), null),
															sessionUser);
											XinydUtils.logE("login session received");
										}
										waitDialog.dismiss();
										// removeView posts to the UI thread, so this worker can
										// call it directly.
										removeView(currentWindow);
								       	ClearcurrentWindow();
										XinydUtils.doAfterLogin();
									} else {

										// optString returns an empty string for a missing key
										// rather than null, so the toast shows error_msg, which
										// may be empty.
										String msg = resultJson.optString("error_msg");
										XinydToastUtil.showMessage(mActivity, msg != null ? msg: XinydUtils.getWords("loginFailed"));
										if (Constant.mXydLoginListener != null) {
											Constant.mXydLoginListener
													.onComplete(
															new XinydResponse(
																	XinydMid.mid("anony_login") << 16 | error_code,
																	XinydUtils.getWords("loginFailed"),
																	null), null);
										}
										waitDialog.dismiss();
									}
								} catch (JSONException e) {
									XinydToastUtil.showMessage(mActivity, XinydUtils.getWords("exception"));
									if (Constant.mXydLoginListener != null) {
										Constant.mXydLoginListener
												.onComplete(
														new XinydResponse(
																XinydMid.mid("anony_login") << 16 | 0x1000,
																XinydUtils.getWords("loginFailed"),
																null), null);
									}
									waitDialog.dismiss();
								} catch (IOException e) {
									XinydToastUtil.showMessage(mActivity, XinydUtils.getWords("exception"));
									if (Constant.mXydLoginListener != null) {
										Constant.mXydLoginListener
												.onComplete(
														new XinydResponse(
																XinydMid.mid("anony_login") << 16 | 0x1000,
																XinydUtils.getWords("loginFailed"),
																null), null);
									}
									waitDialog.dismiss();
								}

							}
						}).start();

					}
				}
				}
			});
		} else {
			// Signs in the selected saved user with the request that getMidPayload builds for its
			// type.
			loginButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					
					if(!isAgreeProtocol) {
						XinydToastUtil.showMessage(mActivity, XinydUtils.getWords("plzagreeprotocol"));
					} else {
					
					
					waitDialog.show();
					NewFBFunction.getInstance(mActivity).logout();
					if (!XinydUtils.isNetAvailable(mActivity)) {
						XinydToastUtil.showMessage(mActivity, XinydUtils.getWords("networkError"));
						waitDialog.dismiss();
					} else {
						XinydDebug.log(TAG, "\u7528\u6237\u666e\u901a\u767b\u5f55", Log.WARN);
						new Thread(new Runnable() {

							@Override
							public void run() {
								String result;
								Map<String, String> params = new HashMap<String, String>();
								// params are built from selectedUser before the database reload
								// below, so they carry the credentials of the in-memory user.
								int mid = getMidPayload(selectedUser, params);
								
								// The stored copy of the user is preferred if it exists. After
								// either branch, selectedUser and CURRENT_USER are the same
								// object, which the session code below relies on.
								Constant.CURRENT_USER = UserDBManager
										.getUserById(mActivity,
												selectedUser.getUserId());
								if (Constant.CURRENT_USER != null
										&& !TextUtils.isEmpty(Constant.CURRENT_USER
												.getUserId())) {
									selectedUser = Constant.CURRENT_USER;
								} else {
									Constant.CURRENT_USER = selectedUser;
								}

								try {
									result = XinydUtils.makeRequest(
											Constant.platformURL, params,mid);
									JSONObject resultJson = new JSONObject(
											result);
									int error_code = resultJson
											.getInt("error_code");
									if (error_code == 0) {
										// An existing session with a non-empty SID is kept. An
										// empty SID, or no session at all, gets a new one from
										// getLoginSession with the same params and mid.
										if (Constant.CURRENT_USER != null
												&& Constant.CURRENT_USER
														.getSession() != null) {
											if (TextUtils
													.isEmpty(Constant.CURRENT_USER
															.getSession()
															.getSID())) {
												XinydUser.UserSession currentUserSession = XinydUtils
														.getLoginSession(
																params, mid, 0);
												selectedUser
														.setSession(currentUserSession);
											}

										} else {
											XinydUser.UserSession session = XinydUtils
													.getLoginSession(params,
															mid, 0);
											selectedUser.setSession(session);
										}

										// The stored row is rewritten with any new session before
										// tracking and the listener run.
										UserDBManager.updateUser(mActivity,
												selectedUser);
										

										XinydTracking
												.loginTracking(selectedUser);

										// Here doAfterLogin runs before the listener is told, the
										// reverse of the order in fast login.
										waitDialog.dismiss();
										
										
										removeView(currentWindow);
								       	ClearcurrentWindow();
										XinydUtils.doAfterLogin();
										if (Constant.mXydLoginListener != null) {
											Constant.mXydLoginListener
													.onComplete(
															new XinydResponse(
																	mid << 16,
																	"success",
																	null),
															selectedUser);
										}

									} else if (error_code == 403) {

										String msg = resultJson
												.optString("error_msg");
										XinydToastUtil.showMessage(mActivity,
												msg != null ? msg
														: XinydUtils.getWords("loginFailed"));
										waitDialog.dismiss();

										mActivity
												.runOnUiThread(new Runnable() {

													@Override
													public void run() {

														Bundle bundle = new Bundle();
														bundle.putBoolean(
																"isLoginFailed",
																true);
														bundle.putString(
																"username",
																selectedUser
																		.getEmail());
														changeToLoginWindow(bundle);
													}
												});

									} else {
										waitDialog.dismiss();
										String msg = resultJson
												.optString("error_msg");
										XinydToastUtil
												.showMessage(
														mActivity,
														msg != null ? msg
																: XinydUtils.getWords("fastLoginFailed"));
										if (Constant.mXydLoginListener != null) {
											Constant.mXydLoginListener
													.onComplete(
															new XinydResponse(
																	mid << 16
																			| error_code,
																	XinydUtils.getWords("loginFailed"),
																	null), null);
										}
									}

								} catch (JSONException e) {
									waitDialog.dismiss();
									XinydToastUtil.showMessage(mActivity,
											XinydUtils.getWords("exception"));
									if (Constant.mXydLoginListener != null) {
										Constant.mXydLoginListener
												.onComplete(
														new XinydResponse(
																mid << 16
																		| 0x1000,
																XinydUtils.getWords("loginFailed"),
																null), null);
									}
								} catch (IOException e) {
									waitDialog.dismiss();
									XinydToastUtil.showMessage(mActivity,
											XinydUtils.getWords("exception"));
									if (Constant.mXydLoginListener != null) {
										Constant.mXydLoginListener
												.onComplete(
														new XinydResponse(
																mid << 16
																		| 0x1000,
																XinydUtils.getWords("loginFailed"),
																null), null);
									}
								}

							}

						}).start();

					}
				}
				}
			});
		}
	}

	/**
	 * Sets the row icon from the user type: 0 anony, 1 facebook, 2 google, 4 wb, 5 wx. Other types
	 * leave img unchanged. Type 3 sets the icon field instead of img, shows anony, and then swaps
	 * in the game icon if one loads.
	 */
	private void setIconImg(Context context, XinydUser user, ImageView img) {

		 final int tp_type = user.getUserType();
		 if (tp_type == 0) {
		 img.setImageDrawable(context.getResources()
		 .getDrawable(
		 context.getResources().getIdentifier("anony",
		 "drawable",
		 Constant.resPackageName)));
		 } else if (tp_type == 1) {
		 img.setImageDrawable(context.getResources()
		 .getDrawable(
		 context.getResources().getIdentifier("facebook",
		 "drawable",
		 Constant.resPackageName)));
		 } else if (tp_type == 2) {
		 img.setImageDrawable(context.getResources()
		 .getDrawable(
		 context.getResources()
		 .getIdentifier("google", "drawable",
		 Constant.resPackageName)));
		 } else if (tp_type == 3) {
		 
		 icon.setImageDrawable(mActivity
		 .getResources()
		 .getDrawable(
		 mActivity.getResources().getIdentifier("anony",
		 "drawable",
		 Constant.resPackageName)));
		         
		  XinydPictureUtils.getGameIcon(new XinydUtils.OnLoadImageListener() {
				      @Override
				      public void onLoadImage(Drawable drawable, String msg) {
				              if (drawable != null && icon != null) {
				            	  XinydDebug.log(TAG, "设置头像图片icon 2", Log.WARN);
				                icon.setImageDrawable(drawable);
				              }
				      }
				  });
		 } else if (tp_type == 4) {
		 img.setImageDrawable(context.getResources()
		 .getDrawable(
		 context.getResources().getIdentifier("wb",
		 "drawable", Constant.resPackageName)));
		 } else if (tp_type == 5) {
		 img.setImageDrawable(context.getResources()
		 .getDrawable(
		 context.getResources().getIdentifier("wx",
		 "drawable", Constant.resPackageName)));
		 }
	}

	/**
	 * Shows next_user in the spinner row and makes it both selectedUser and Constant.CURRENT_USER.
	 * The account list panel is not rebuilt here; invalidateAccountLayout does that.
	 */
	public void delete_current_account(XinydUser next_user) {
		setIconImg(mActivity, next_user, this.icon);
		String email = next_user.getEmail();
		this.textView.setText(email);
		this.selectedUser = next_user;
		Constant.CURRENT_USER = next_user;
	}

	/**
	 * Rotates around the view centre over 500ms, slowing towards the end. fillAfter keeps the
	 * final angle, so the arrow stays turned until the reverse animation runs.
	 */
	private Animation getRotateAnimation(float fromDegrees, float toDegrees) {
		RotateAnimation rotateAnimation = new RotateAnimation(fromDegrees,
				toDegrees, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		rotateAnimation.setFillAfter(true);
		rotateAnimation.setInterpolator(new DecelerateInterpolator());
		rotateAnimation.setDuration(500);
		return rotateAnimation;
	}

	/**
	 * Opens the account list over the login buttons. The panel, a list of saved users followed by
	 * an other-account row, is built once and cached in accountLayout; later calls only add it
	 * back. A row click switches the selected user and closes the list. The other-account row
	 * closes the list and opens the login window.
	 */
	protected void showAccountWindows() {

		XinydDebug.log(TAG, "\u5c55\u5f00\u6240\u6709\u7684\u7528\u6237\u5217\u8868", Log.WARN);
		if (this.accountLayout == null) {
		
			FrameLayout.LayoutParams flLp = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT);
			this.accountLayout = new LinearLayout(mActivity);
			this.accountLayout.setLayoutParams(flLp);

			ListView listView = new ListView(mActivity);
			
			TextView otherAccount = new TextView(mActivity);


			this.accountLayout
					.setOrientation(android.widget.LinearLayout.VERTICAL);
			this.accountLayout
					.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
			LinearLayout.LayoutParams listViewParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			listView.setLayoutParams(listViewParams);

			listView.setCacheColorHint(Color.TRANSPARENT);
			listView.setFooterDividersEnabled(true);
			listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
			listView.setId(20);
			this.accountLayout.addView(listView);

			LinearLayout.LayoutParams ll_params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					XinydUtils.dip2px(mActivity, 35));

			otherAccount.setLayoutParams(ll_params);

			otherAccount.setGravity(Gravity.CENTER);
			otherAccount.setBackgroundColor(Color.rgb(255, 255, 255));
			otherAccount.setTextSize(15);
			otherAccount.setTextColor(Color.rgb(0, 0, 0));
			otherAccount.setText(XinydUtils.getWords("otherAccount"));
			

			this.accountLayout.addView(otherAccount);

			listView.setAdapter(this.accountAdapter);
			// The divider height is set to 0 before measuring, so the divider term in
			// setListViewHeightBasedOnChildren adds nothing.
			listView.setDividerHeight(0);
			setListViewHeightBasedOnChildren(listView);
			listView.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					
					XinydDebug.log(TAG, "onItemClick", Log.WARN);
					// position indexes userList directly, the same list the adapter was built on
					// in the constructor.
					String email = userList.get(position).getEmail();
					textView.setText(email);
					selectedUser = userList.get(position);
					Constant.CURRENT_USER = selectedUser;
					setIconImg(mActivity, selectedUser, icon);
					isDrop = false;
					dropImg.startAnimation(getRotateAnimation(-180, 0));
					changeFrameLayout.removeView(accountLayout);

					// The same bind-or-register choice as when the view was built.
					if (selectedUser.getUserType() == XinydUserType.TYPE_ANONYMOUS) {

						checkinButton.setText(XinydUtils.getWords("bind"));
						checkinButton
								.setBackgroundDrawable(mActivity
										.getResources()
										.getDrawable(
												mActivity
														.getResources()
														.getIdentifier(
																"fast_login",
																"drawable",
																Constant.resPackageName)));
					} else {
						checkinButton.setText(XinydUtils.getWords("regist"));
						checkinButton
								.setBackgroundDrawable(mActivity
										.getResources()
										.getDrawable(
												mActivity
														.getResources()
														.getIdentifier(
																"white_button",
																"drawable",
																Constant.resPackageName)));
					}
				}
			});

			otherAccount.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if(!isAgreeProtocol) {
						XinydToastUtil.showMessage(mActivity, XinydUtils.getWords("plzagreeprotocol"));
					} else {
					isDrop = false;
					dropImg.startAnimation(getRotateAnimation(-180, 0));
					// The list closes before the login window replaces this panel.
					changeFrameLayout.removeView(accountLayout);
					
					changeToLoginWindow();
					}
				}
			});

			if (changeFrameLayout != null) {
				changeFrameLayout.addView(this.accountLayout);
			}
		} else {
			if (changeFrameLayout != null) {
				changeFrameLayout.addView(this.accountLayout);
			}
		}
	}

	/**
	 * Fixes the list height to at most its first two rows, so longer lists scroll within that
	 * space. For example, three rows of 40px with divider 0 give 40 + 40 + 0 * 2 = 80px. Without
	 * an adapter it returns without changing anything.
	 */
	private void setListViewHeightBasedOnChildren(ListView listView) {


		ListAdapter listAdapter = listView.getAdapter();
		if (listAdapter == null) {
			return;
		}



		int totalHeight = 0;
		for (int i = 0; i < listAdapter.getCount() && i < 2; i++) {
			View listItem = listAdapter.getView(i, null, listView);
			// measure(0, 0) passes unspecified specs, giving each row its natural height.
			listItem.measure(0, 0);
			totalHeight += listItem.getMeasuredHeight();
		}

		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = totalHeight
				+ (listView.getDividerHeight() * (listAdapter.getCount() - 1));
		listView.setLayoutParams(params);
	}

	/**
	 * Fills params for the login request that matches the user's type and returns its mid. Type 0
	 * is anonymous login by uid and device. Types 1, 2, 4 and 5 (Facebook, Google, Weibo, WeChat)
	 * use tp_user_login with the stored tp data. Type 3 is platform login by email and password.
	 * Any other type leaves params empty and returns 0. Only Facebook and Google add game_id.
	 */
	private int getMidPayload(XinydUser selectedUser2, Map<String, String> params) {
		int user_type = selectedUser2.getUserType();
		int mid = 0;
		if (user_type == 0) {
			mid = XinydMid.mid("anony_login");
			params.put("tp_code", "anonymous");
			if (selectedUser2 != null
					&& !TextUtils.isEmpty(selectedUser2.getUserId())) {
				params.put("uid", selectedUser2.getUserId());
			}

			params.put("device_id", Constant.deviceID);

		} else if (user_type == 1) {
			mid = XinydMid.mid("tp_user_login");
			params.put("tp_code", "fb");
			XinydUser.XinydTpUser xinydTpUser = selectedUser2.getTpUser(XinydUserType.TYPE_FACEBOOK);
			if (xinydTpUser != null) {
				params.put("tp_data", xinydTpUser.getTpData());
			}
			if (xinydTpUser != null) {
				// Facebook sends getFacebookUserId as tp_user_id, while Google, Weibo and WeChat
				// send the stored tp user's id.
				params.put("tp_user_id", selectedUser2.getFacebookUserId());
			}
			params.put("device_id", Constant.deviceID);
			params.put("game_id", String.valueOf(Constant.gameID));
			if (selectedUser2 != null
					&& !TextUtils.isEmpty(selectedUser2.getUserId())) {
				params.put("uid", selectedUser2.getUserId());
			}
		} else if (user_type == 2) {
			mid = XinydMid.mid("tp_user_login");
			params.put("tp_code", "google");
			XinydUser.XinydTpUser xinydTpUser = selectedUser2.getTpUser(XinydUserType.TYPE_GOOGLE);
			if (xinydTpUser != null) {
				params.put("tp_data", xinydTpUser.getTpData());
			}
			if (xinydTpUser != null) {
				params.put("tp_user_id", xinydTpUser.getTpUserId());
			}
			params.put("device_id", Constant.deviceID);
			params.put("game_id", String.valueOf(Constant.gameID));
			if (selectedUser2 != null
					&& !TextUtils.isEmpty(selectedUser2.getUserId())) {
				params.put("uid", selectedUser2.getUserId());
			}
		} else if (user_type == 3) {
			mid = XinydMid.mid("platform_user_login");
			params.put("login_email", selectedUser2.getEmail());
			// Platform accounts sign in with the stored email and password together with uid and
			// device ID.
			params.put("password", selectedUser2.getPassword());
			params.put("uid", selectedUser2.getUserId());
			params.put("device_id", Constant.deviceID);
		} else if (user_type == 4) {
			mid = XinydMid.mid("tp_user_login");
			params.put("tp_code", "wb");
			XinydUser.XinydTpUser xinydTpUser = selectedUser2.getTpUser(XinydUserType.TYPE_WEIBO);
			if (xinydTpUser != null) {
				params.put("tp_data", xinydTpUser.getTpData());
			}
			if (xinydTpUser != null) {
				params.put("tp_user_id", xinydTpUser.getTpUserId());
			}
			params.put("device_id", Constant.deviceID);
			if (selectedUser2 != null
					&& !TextUtils.isEmpty(selectedUser2.getUserId())) {
				params.put("uid", selectedUser2.getUserId());
			}
		} else if (user_type == 5) {
			mid = XinydMid.mid("tp_user_login");
			params.put("tp_code", "wx");
			XinydUser.XinydTpUser xinydTpUser = selectedUser2.getTpUser(XinydUserType.TYPE_WEIXIN);
			if (xinydTpUser != null) {
				params.put("tp_data", xinydTpUser.getTpData());
			}
			if (xinydTpUser != null) {
				params.put("tp_data", selectedUser2.getTpUser(XinydUserType.TYPE_WEIXIN).getTpData());
			}
			if (xinydTpUser != null) {
				params.put("tp_user_id", xinydTpUser.getTpUserId());
			}
			params.put("device_id", Constant.deviceID);
			if (selectedUser2 != null
					&& !TextUtils.isEmpty(selectedUser2.getUserId())) {
				params.put("uid", selectedUser2.getUserId());
			}
		}
		return mid;
	}

	/**
	 * Replaces the navigate view with the register window. An anonymous selected user passes anony
	 * true and its uid; any other case passes anony false. A reused window receives the new extras
	 * through updateInhAttr.
	 */
	private void changeToRegisterWindow() {
		removeWindow();
		
		Bundle extras = new Bundle();
		if (this.selectedUser != null
				&& this.selectedUser.getUserType() == XinydUserType.TYPE_ANONYMOUS) {
			extras.putBoolean("anony", true);
			extras.putString("uid", this.selectedUser.getUserId());
			XinydDebug.log(TAG, "\u533f\u540d\u7528\u6237\u5347\u7ea7", Log.WARN);
		} else {
			extras.putBoolean("anony", false);
			XinydDebug.log(TAG, "\u7528\u6237\u6ce8\u518c", Log.WARN);
		}
		
		if (this.registerWindow == null) {
			this.registerWindow = new RegisterWindow(mActivity,extras, this.onWindowEventListener);
		} else {
			this.registerWindow.updateInhAttr(extras);
		}
		registerWindow.showWindow(true);
		// currentWindow now points at the register panel, so activity stop and start act on it.
		currentWindow = registerWindow.getWindow();
	}

	/**
	 * Replaces the navigate view with the login window. It is created once with empty extras and
	 * then reused as it is.
	 */
	private void changeToLoginWindow() {
		removeWindow();
		
		Bundle extras = new Bundle();
		if (this.loginWindow == null) {
			this.loginWindow = new LoginWindow(mActivity,extras, this.onWindowEventListener);
		}
		
		this.loginWindow.showWindow(true);
		currentWindow = loginWindow.getWindow();
	}

	/**
	 * Like changeToLoginWindow, but with extras such as the 403 retry data. The extras reach
	 * LoginWindow only when it is created here; an existing window is reused without them. A
	 * selected user that is not anonymous adds anony false, and null extras become an empty
	 * bundle.
	 */
	private void changeToLoginWindow(Bundle extras) {
		removeWindow();
		if (extras == null) {
			extras = new Bundle();
		}

		if (this.selectedUser != null && this.selectedUser.getUserType() != XinydUserType.TYPE_ANONYMOUS) {
			extras.putBoolean("anony", false);
		}

		if (this.loginWindow == null) {
			this.loginWindow = new LoginWindow(mActivity,extras, this.onWindowEventListener);
		}

		this.loginWindow.showWindow(true);
		currentWindow = loginWindow.getWindow();
	}




	/**
	 * Handles activity results passed in by the host. Code 4000 comes from the account picker: OK
	 * stores the account name and fetches the Google profile, while cancel closes the loading
	 * dialog. Codes 4001 and 4002 with OK go to handleAuthorizeResult and return. The checks after
	 * that block run for any other request: 4002 cancelled, 1001 with 2001, and 1002 with 2001,
	 * 2002 or 2003.
	 */
	public void onActivityResult(final int requestCode, final int resultCode,
			Intent data) {

		XinydDebug.log(TAG, "onActivityReuslt-[requestCode:" + requestCode
				+ " ,resultCode:" + resultCode + "]", Log.WARN);
		SDKLog.writeLogTOFile("navigate onActivityReuslt-[requestCode:" + requestCode
				+ " ,resultCode:" + resultCode + "], data: " + data, 0);
		
		// Matches the request code used by pickUserAccount.
		final int REQUEST_CODE_PICK_ACCOUNT = 4000;
       if(requestCode == REQUEST_CODE_PICK_ACCOUNT){
    	 
		if (resultCode == Activity.RESULT_OK) {
			
			memail = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
					
			XinydDebug.log(TAG, "\u83b7\u53d6\u5230\u8d26\u6237\uff0c\u51c6\u5907\u5411\u8c37\u6b4c\u53d1\u8d77\u8bf7\u6c42", Log.WARN);
			String scopes = "oauth2:https://www.googleapis.com/auth/userinfo.profile";
			
	        new GetNameInForeground(this, memail, scopes).execute();

		} else if (resultCode == Activity.RESULT_CANCELED) {
			if(waitDialog!= null && waitDialog.isShowing()){
				waitDialog.dismiss();
			}
			XinydDebug.log(TAG, "onActivityResult:RESULT_CANCELED", Log.WARN);
		}
       } else if (requestCode == 4001 || requestCode == 4002) {
    	  
                if (resultCode == mActivity.RESULT_OK) {
                    handleAuthorizeResult(resultCode, data);
                    return;
                }
            }
            // Reached for any request code that did not return above, so a cancelled 4002 stops
            // the loading dialog and shows the oauthCancel message.
            if (requestCode == 4002 && resultCode == Activity.RESULT_CANCELED) {
                   updateUI(false);
                   XinydToastUtil.showMessage(mActivity, XinydUtils.getWords("oauthCancel"));
            }            
            if(requestCode == 1001 && resultCode!=0){
        	  if(resultCode == 2001){
        		  XinydToastUtil.showMessage(mActivity, "onbackpress");
       	  }
            }
         
            if(requestCode == 1002){
               if(resultCode == 2001){
            	   XinydToastUtil.showMessage(mActivity, XinydUtils.getWords("oauthCancel"));
            	} else if(resultCode == 2002){
      		
            	   XinydToastUtil.showMessage(mActivity, XinydUtils.getWords("oauthCancel"));
       		  } else if(resultCode ==2003){
       			  // 2003 reports a Google login success with the current user and closes the shown
       			  // panel.
       			  XinydDebug.log(TAG, "google login success,\u6b64\u5904\u8981\u54cd\u5e94\u767b\u5f55\u7684\u56de\u8c03", Log.WARN);
       			  if(Constant.mXydLoginListener!=null){
       			    Constant.mXydLoginListener.onComplete(new XinydResponse(XinydMid.mid("tp_user_login")<<16, "success", null),Constant.CURRENT_USER); 			    
       			  }
     		
     		  removeView(currentWindow);
     		 ClearcurrentWindow();
               }
            } 	
    }
	

	/**
	 * Re-adds the panel that onActivityStop removed. Nothing happens once a login has cleared
	 * currentWindow.
	 */
	public void onActivitystart(){
		if( currentWindow != null){
			ShowcurrentWindowView();
		}
	}
	/**
	 * Adds currentWindow back with the same panel parameters as showWindow. Errors, such as the
	 * view already being attached, are logged rather than thrown.
	 */
	public void ShowcurrentWindowView() {
		if ( currentWindow != null) {
			WindowManager.LayoutParams params = new WindowManager.LayoutParams(
					XinydUtils.dip2px(mActivity, 250), WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
					PixelFormat.TRANSLUCENT);
			params.gravity = Gravity.CENTER;
			try{
				mActivity.getWindowManager().addView(currentWindow, params);
			}catch(Exception e){
				XinydUtils.logE("show window error:"+e.getMessage());
			}
		}
	}
	/**
	 * Removes the shown panel but keeps currentWindow, so onActivitystart can restore it.
	 */
	public void onActivityStop(){
		if( currentWindow != null){
			removeView(currentWindow);
		}
	}
	/**
	 * Removes the navigate view and drops the cache, so the next showWindow builds a new layout
	 * from userList.
	 */
	public void clearWindow() {
		try {
			removeView(mWindow);
          mWindow = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	
	/**
	 * Shows or hides the loading dialog from any thread. It needs the dialog created by
	 * createNavigateView.
	 */
	public void updateUI(final boolean isLoading) {
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (isLoading) {
					waitDialog.show();
				} else {
					waitDialog.dismiss();
				}
			}
		});
	}

	public void showMessage(final String message) {
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				XinydToastUtil.showMessage(mActivity, message);
			}
		});
	}

		/**
		 * Completes a Google login from a profile JSON string with id, name and gender. The
		 * loading dialog is shown on the UI thread and dismissed in finally whatever the outcome.
		 * The profile fields are sent as tp_data to tp_user_login. On success a new Google user is
		 * built, stored, made current, tracked and reported, and the panel closes.
		 */
		public void googleLogin(final String profileStr,final String email) {
			
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {				
				if (waitDialog != null && !waitDialog.isShowing()) {
					waitDialog.show();
				}
			}
		});

			new Thread(new Runnable() {

				@Override
				public void run() {
					// The old session is cleared before the request, so it is gone even if this
					// login fails.
					Constant.CURRENT_USER.getSession().clearSession();
					try {
						JSONObject profile = new JSONObject(profileStr);
						String tp_user_id = profile.optString("id");
						String tp_user_name = profile.optString("name");
						String tp_user_gender = profile.optString("gender");

						

						 JSONObject dataJsonObject = new JSONObject();
                        dataJsonObject.put("tp_user_id", tp_user_id);
                        dataJsonObject.put("name", tp_user_name);
                        dataJsonObject.put("gender", tp_user_gender);

						Map<String, String> params = new HashMap<String, String>();
						params.put("tp_code", "google");
						 params.put("tp_data", dataJsonObject.toString());
						params.put("tp_user_id", tp_user_id);
						params.put("game_id", String.valueOf(Constant.gameID));
						String googleResult = XinydUtils.makeRequest(
								Constant.platformURL, params,
								XinydMid.mid("tp_user_login"));
						JSONObject googleJson = new JSONObject(googleResult);
						int error_code = googleJson.getInt("error_code");
						if (error_code == 0) {
							SDKLog.writeLogTOFile("Navigate googleLogin(final String profileStr,final String email) success, result: " + googleJson.toString(), 0);
							String uid = googleJson.getString("uid");
							

							// A blank Google name is replaced by the server nickname. params have
							// already been sent, so this changes only the tp data stored with the
							// user.
							if (TextUtils.isEmpty(dataJsonObject.getString("name"))&& !TextUtils.isEmpty(googleJson.optString("nickname"))) {
                                    dataJsonObject.remove("name");
                                    dataJsonObject.put("name",googleJson.optString("nickname"));
                                }
							XinydDebug.log(TAG,"谷歌登录后，此处可能有问题",Log.WARN);


							XinydUser newUser = new XinydUser();
							newUser.setUserId(uid);
							XinydUser.UserSession session = XinydUtils.getLoginSession(params,XinydMid.mid("tp_user_login"),0);
							newUser.setSession(session);
							newUser.setUserType(XinydUserType.TYPE_GOOGLE);
							newUser.addTpUser(XinydUserType.TYPE_GOOGLE, tp_user_id, dataJsonObject.toString());
							
							newUser.setLastLoginTime(System.currentTimeMillis()/1000);
							// The new user becomes current before the database insert and
							// tracking.
							Constant.CURRENT_USER = newUser;

							UserDBManager.insertUser(mActivity, newUser);

							int is_reg = googleJson.optInt("is_reg", -1);
							if (is_reg == 1) {
								XinydTracking.registerTracking(newUser);
							} else {
								XinydTracking.loginTracking(newUser);
							}							

							if (Constant.mXydLoginListener != null) {
								Constant.mXydLoginListener
										.onComplete(
												new XinydResponse(
														XinydMid.mid("tp_user_login") << 16,
														XinydUtils.getWords("success"), null),
												newUser);
							}
							removeView(currentWindow);
					       	 ClearcurrentWindow();
							XinydUtils.doAfterLogin();

						} else {
							// Failures report (mid << 16) | error_code with the server message, or
							// loginFailed when that message is empty.
							String msg = googleJson.optString("error_msg", "");
							XinydDebug.log(TAG, "\u8c37\u6b4c\u767b\u5f55\u5931\u8d25:error_code" + error_code, Log.WARN);
							SDKLog.writeLogTOFile("Navigate googleLogin(final String profileStr,final String email) failed, result: " + googleJson.toString(), 0);
							if (Constant.mXydLoginListener != null) {
								Constant.mXydLoginListener
										.onComplete(
												new XinydResponse(
														XinydMid.mid("tp_user_login") << 16 | error_code,
														TextUtils.isEmpty(msg) ? XinydUtils.getWords("loginFailed") : msg, null),
												null);
							}
						}
					} catch (JSONException e) {
						XinydDebug.log(TAG, "JSON\u89e3\u6790\u9519\u8bef", Log.WARN);
						SDKLog.writeLogTOFile("Navigate googleLogin(final String profileStr,final String email) failed: JSON error", 0);
						if (Constant.mXydLoginListener != null) {
							Constant.mXydLoginListener
									.onComplete(new XinydResponse(XinydMid.mid("tp_user_login") << 16 | 0x1000, XinydUtils
											.getWords("loginFailed"), null), null);
						}
					} catch (IOException e) {
						XinydDebug.log(TAG, "IOException", Log.WARN);
						SDKLog.writeLogTOFile("Navigate googleLogin(final String profileStr,final String email) failed: IOException", 0);
						if (Constant.mXydLoginListener != null) {
							Constant.mXydLoginListener.onComplete(new XinydResponse(XinydMid.mid("tp_user_login") << 16 | 0x1000, XinydUtils.getWords("loginFailed"), null),
									null);
						}

					} finally {
						mActivity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								if (waitDialog != null && waitDialog.isShowing()) {
									waitDialog.dismiss();
								}
							}
						});
					}
				}

			}).start();

	}

	
	public Context getContext() {
		return mActivity;
	}

	/**
	 * Starts the system Google account chooser. API 26 and later use AccountManager's intent;
	 * earlier versions use the Play Services AccountPicker. The result arrives in onActivityResult
	 * with request code 4000.
	 */
	private void pickUserAccount() {
		
			  String[] accountTypes = new String[] {
			          "com.google"};
			  
			    Intent intent;
			 
			    if (android.os.Build.VERSION.SDK_INT >= 26) {
			        intent = AccountManager.newChooseAccountIntent(null, null,
			                accountTypes, false, null, null, null, null);
			    } else {
			        intent = AccountPicker.newChooseAccountIntent(null, null,
			                accountTypes, false, null, null, null, null);
			    }
			  mActivity.startActivityForResult(intent, 4000);

	}

	
	/**
	 * Handles the result of an authorisation screen. Missing data shows an error and stops
	 * loading. OK repeats the profile fetch for memail. Cancel stops loading and shows
	 * oauthCancel.
	 */
	private void handleAuthorizeResult(int resultCode, Intent data) {
        if (data == null) {
            XinydToastUtil.showMessage(mActivity, "Unknown error, click the button again");
            updateUI(false);
            return;
        }
        if (resultCode == mActivity.RESULT_OK) {
        	 
        	XinydDebug.log(TAG, "retry login", Log.WARN);
         
     String scopes = "oauth2:https://www.googleapis.com/auth/userinfo.profile";      
     
     new GetNameInForeground(this, memail, scopes).execute();
    
            return;
        }
        if (resultCode == mActivity.RESULT_CANCELED) {
               updateUI(false);
               XinydToastUtil.showMessage(mActivity, XinydUtils.getWords("oauthCancel"));
        } else {
               XinydToastUtil.showMessage(mActivity, "Unknown error, click the button again");
        }
  }
	
	/**
	 * Rebuilds the account list panel and shows it again. removeView on a view that is not
	 * attached does nothing. The panel is added whether or not the list was open, and isDrop is
	 * left unchanged.
	 */
	public void invalidateAccountLayout(){
		try {
			if (changeFrameLayout != null) {
				changeFrameLayout.removeView(accountLayout);
				accountLayout = null;
				showAccountWindows();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Only nulls the field. CURRENT_USER and the shown row keep their values.
	 */
	public void clearSelectedUser() {
        this.selectedUser = null;
    }
	
	/**
	 * Loads both protocol texts off the UI thread under its own loading dialog, then shows them in
	 * a tabbed dialog. Its agree and disagree buttons set the protocol check box, whose listener
	 * then updates isAgreeProtocol and the button dimming.
	 */
	private class ProtocolTask extends AsyncTask<Void, Void, String[]> {
		Dialog waitingDialog = null;
		
		@Override
		protected void onPreExecute() {
			if(waitingDialog == null) {
				waitingDialog = XinydUtils.createLoadingDialog(mActivity, XinydUtils.getWords("loading"));
			}
			if (!waitingDialog.isShowing()) {
				waitingDialog.show();
			}
			super.onPreExecute();
		}

		@Override
		protected String[] doInBackground(Void... params) {
			// isOneStore uses tip 9 as the first text; the second is tip 2 in both cases.
			if(Constant.isOneStore) {
			    return new String[]{getProtocolText(9), getProtocolText(2)};
            } else {
                return new String[]{getProtocolText(1), getProtocolText(2)};
            }
		}
		
		@SuppressLint("NewApi")
		@Override
		protected void onPostExecute(String[] result) {
			if (waitingDialog != null && waitingDialog.isShowing()) {
				waitingDialog.dismiss();
			}
			
			// doInBackground returns two entries, either of which may be an empty string when
			// loading failed.
			if(result!=null && result.length>=2) {
				final String protocolText1 = result[0];
				final String protocolText2 = result[1];
				
				AlertDialog.Builder dialogBuilder;
				// The holo light theme constant needs API 11.
				if (Build.VERSION.SDK_INT < 11) {
					dialogBuilder = new AlertDialog.Builder(mActivity);
				} else {
					dialogBuilder = new AlertDialog.Builder(mActivity, AlertDialog.THEME_HOLO_LIGHT);
				}
				
				final LinearLayout innerDialogView = new LinearLayout(mActivity);
				innerDialogView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
				innerDialogView.setOrientation(LinearLayout.VERTICAL);
				LinearLayout innerDialogTitle = new LinearLayout(mActivity);
				innerDialogTitle.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				
				// With isOneStore only the first tab is added, and weight sum 1 lets it fill the
				// row. Otherwise the two tabs share the row equally.
				if(Constant.isOneStore) {
					innerDialogTitle.setWeightSum(1);
                } else {
                    innerDialogTitle.setWeightSum(2);
                }
				final Button protocol1 = new Button(mActivity);
				protocol1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
				if(Constant.isOneStore) {
					protocol1.setText(XinydUtils.getProtocolTips(9));
                } else {
                    protocol1.setText(XinydUtils.getProtocolTips(1));
                }
				protocol1.setTextSize(12);
				protocol1.setBackgroundColor(Color.GRAY);
				final Button protocol2 = new Button(mActivity);
				protocol2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
				protocol2.setText(XinydUtils.getProtocolTips(2));
				protocol2.setTextSize(12);
				protocol2.setBackgroundColor(Color.TRANSPARENT);
				
				
				innerDialogTitle.addView(protocol1);
				if(!Constant.isOneStore) {
				    innerDialogTitle.addView(protocol2);
                }
				
				ScrollView sv = new ScrollView(mActivity);
				sv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				
				
				final TextView protocol = new TextView(mActivity);
				protocol.setText(protocolText1);
				protocol.setLayoutParams(new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				

				sv.addView(protocol);
				
				// The tab buttons swap the shown text and mark the active tab grey.
				protocol1.setOnClickListener(new OnClickListener() {  
		            @Override  
		            public void onClick(View v) {  
		            	protocol.setText(protocolText1);
		            	protocol1.setBackgroundColor(Color.GRAY);
		            	protocol2.setBackgroundColor(Color.TRANSPARENT);
		            }  
		        });
				
				protocol2.setOnClickListener(new OnClickListener() {  
		            @Override  
		            public void onClick(View v) {  
		            	protocol.setText(protocolText2);
		            	protocol1.setBackgroundColor(Color.TRANSPARENT);
		            	protocol2.setBackgroundColor(Color.GRAY);
		            }  
		        });
				
				innerDialogView.addView(innerDialogTitle);
				innerDialogView.addView(sv);
				
				
				dialogBuilder.setView(innerDialogView)
						.setTitle(XinydUtils.getWords("protocolDialogTitle")).setPositiveButton(XinydUtils.getWords("agree"), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Agree checks the box and disagree unchecks it, which fires the
								// check box listener so the flag and the dimming follow.
								if (which == DialogInterface.BUTTON_POSITIVE) {
									userProtocolCheckBox.setChecked(true);
								}
							}
						})
						.setNegativeButton(XinydUtils.getWords("disagree"), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == DialogInterface.BUTTON_NEGATIVE) {
							userProtocolCheckBox.setChecked(false);
						}						
					}
				}).show();
				super.onPostExecute(result);
			} else {
				XinydToastUtil.showMessage(mActivity, XinydUtils.getWords("networkError"));
			}
			
		}
		
	}
	
	// Reads the cached protocol text; on a cache miss downloads it and stores a copy.
	private String getProtocolText(int tipIndex) {
		String text = "";
		final String TEXT_STORAGE_PATH;
		
		// The cache is used only when external storage reports mounted, although the files live in
		// the app's internal files directory at xydtext/<gameID>/<name>.txt. Otherwise the text is
		// downloaded on every call.
		boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		if(sdCardExist) {
			TEXT_STORAGE_PATH = Constant.activity.getFilesDir().getAbsolutePath()+"/xydtext/";
			final File textFile = new File(TEXT_STORAGE_PATH+Constant.gameID+"/"+XinydUtils.getProtocolTipsTextName(tipIndex)+".txt");
			File textFileDir = new File(TEXT_STORAGE_PATH+Constant.gameID+"/");
			if (!textFileDir.exists()) {
				textFileDir.mkdirs();
			}
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(textFile);
				BufferedReader br = new BufferedReader(new InputStreamReader(
						fis));
				StringBuffer sb = new StringBuffer();
				String temp = null;
				try {
					// readLine drops line breaks and nothing adds them back, so text read from the
					// cache comes back joined into one line.
					while ((temp = br.readLine()) != null) {
						sb.append(temp);
					}
				} catch (IOException e) {
				}
				text = sb.toString();
	
			} catch (FileNotFoundException e) {
				try {
					// A missing file starts a download from
					// <platformURL>assets/text/<gameID>/<name>.txt. Only non-empty text is cached,
					// so an empty download returns "" and is tried again on the next call.
					text = XinydUtils.downloadText(new URL(Constant.platformURL+"assets/text/"+Constant.gameID+"/"+XinydUtils.getProtocolTipsTextName(tipIndex)+".txt"));
					
					if(!TextUtils.isEmpty(text)) {
						textFile.createNewFile();
						PrintWriter pw = new PrintWriter(textFile);
						// println adds a trailing line break, which the readLine loop later drops.
						pw.println(text);
						pw.close();
                    } else {
                        return "";
                    }
				} catch (IOException e1) {
					e.printStackTrace();
				}
			} finally {
				try {
					fis.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		} else {
			try {
				text = XinydUtils.downloadText(new URL(Constant.platformURL+"assets/text/"+Constant.gameID+"/"+XinydUtils.getProtocolTipsTextName(tipIndex)+".txt"));
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}
		return text;
	}
	
	/**
	 * Shows a dialog on the UI thread for a third-party login of type 1 (Facebook) or 2 (Google).
	 * The positive button binds that account to the current user through FacebookUtils or
	 * XinydGoogleUtils and reports success with CURRENT_USER. The negative button starts a normal
	 * login of that type.
	 */
	private void showTipDialog(final int tpType){
		if(mActivity != null){
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(Constant.activity).setTitle("\u63d0\u793a")
				.setMessage("\u6ce8\u610f\uff01\u60a8\u6b63\u5728\u5617\u8a66\u7528\u7b2c\u4e09\u65b9\u5e33\u865f\u8a3b\u518a\u4e00\u500b\u65b0\u7684\u904a\u6232\u5e33\u865f\uff0c\u5982\u679c\u60a8\u662f\u60f3\u8981\u5347\u7d1a\u7576\u524d\u904a\u5ba2\u5e33\u865f\u70ba\u6b63\u5f0f\u5e33\u865f\uff0c\u8acb\u9078\u64c7\u7d81\u5b9a\u7576\u524d\u5e33\u865f")
				.setPositiveButton("\u7d81\u5b9a\u7576\u524d\u5e33\u865f", new DialogInterface.OnClickListener() {
		 		@Override
			public void onClick(DialogInterface dialog, int which) {
				if(tpType == 1){
				FacebookUtils.bindFacebookUser(new Xinyd.TpBindListener() {

				    @Override
				    public void onFailed(int errorCode, String message, String playerInfo) {
				      XinydToastUtil.showMessage(Constant.activity, message);
				      if(Constant.mXydLoginListener!=null){
				        Constant.mXydLoginListener.onFail(errorCode, message);
				      }
				    }

				    @Override
				    public void onException(int errorCode_hex, Exception e) {
				      XinydToastUtil.showMessage(Constant.activity, XinydUtils.getWords("exception"));
				      if(Constant.mXydLoginListener!=null){
				        Constant.mXydLoginListener.onFail(errorCode_hex,e.getMessage());
				      }
				    }

				    @Override
				    public void onComplete(String playerInfo) {
				    	XinydUtils.logE("regist window fb bind success");
				      // A successful bind reports code 0 and removes the navigate view, not
				      // currentWindow.
				      removeWindow();
				      if(Constant.mXydLoginListener!=null){
				        Constant.mXydLoginListener.onComplete(new XinydResponse(0,"success",null),Constant.CURRENT_USER);
				      }
				    }
				  });
				
				} else if(tpType == 2) {
					XinydGoogleUtils.bindGoogleUser(new Xinyd.TpBindListener() {

                    @Override
                    public void onFailed(int errorCode, String message, String playerInfo) {
                      XinydToastUtil.showMessage(Constant.activity, message);
                      if(Constant.mXydLoginListener!=null){
                        Constant.mXydLoginListener.onFail(errorCode, message);
                      }
                    }

                    @Override
                    public void onException(int errorCode_hex, Exception e) {
                      XinydToastUtil.showMessage(Constant.activity, XinydUtils.getWords("exception"));
                      if(Constant.mXydLoginListener!=null){
                        Constant.mXydLoginListener.onFail(errorCode_hex,e.getMessage());
                      }
                    }

                    @Override
                    public void onComplete(String playerInfo) {
                      removeWindow();
                      if(Constant.mXydLoginListener!=null){
                        Constant.mXydLoginListener.onComplete(new XinydResponse(0,"success",null),Constant.CURRENT_USER);
                      }
                    }
                  });
				}
			}}).setNegativeButton("\u78ba\u5b9a\u8a3b\u518a\u65b0\u5e33\u865f", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(tpType == 1){
						facebookLogin();
					} else if(tpType == 2) {
						googleLogin();
					}
					
				}
			}).show();
		
			}});
		}
	}
	
	
	/**
	 * Starts a Google login after logging out of Facebook. Offline, only a toast is shown. When
	 * checkGoogleService returns false, GoogleLoginHelper runs the login and reports to the
	 * listener. Otherwise the loading dialog shows and the account picker opens, and the flow
	 * continues in onActivityResult.
	 */
	private void googleLogin(){
		XinydGoogleUtils.googleBindFlag = false;
		NewFBFunction.getInstance(mActivity).logout();
	    	if (!XinydUtils.isNetAvailable(mActivity)) {
				XinydToastUtil.showMessage(mActivity, XinydUtils.getWords("networkError"));
			} else {
				if (!XinydGoogleUtils.checkGoogleService(mActivity, false)) {
					if(waitDialog != null || waitDialog.isShowing()){
						waitDialog.dismiss();
					}
					
						Constant.activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						NewFBFunction.getInstance(Constant.activity).logout();
 						XinydUtils.logE("start get new instance and google login");
						// The helper is a task run on a new cached thread pool on API 11 and
						// later. When it completes, it removes the shown panel and forwards the
						// response and user.
						final GoogleLoginHelper helper = GoogleLoginHelper.getNewInstance(Constant.activity, "login",new GoogleLoginHelper.GoogleLoginListener() {
								@Override
								public void onFailed(int errorCode, String errorMsg, Exception ex) {
								if (ex != null) {
                                    if(Constant.mXydLoginListener != null){
                                        Constant.mXydLoginListener.onException(new XinydLoginException(TextUtils.isEmpty(ex.getMessage()) ? "" : ex.getMessage()));
                                    }
								} else {
                                    if(Constant.mXydLoginListener != null){
                                        Constant.mXydLoginListener.onFail(errorCode, errorMsg);
                                    }
                                }
							}
					
							@Override
							public void onComplete(XinydResponse response, XinydUser xinydUser) {
								if(currentWindow!=null){
								    removeView(currentWindow);
							    }
								if (Constant.mXydLoginListener != null) {
									Constant.mXydLoginListener.onComplete(response, xinydUser);
								}
								}
							}
                        );
						if (helper != null) {
							XinydUtils.logE("helper is not null");
							if (Build.VERSION.SDK_INT >= 11) {
								helper.executeOnExecutor(Executors.newCachedThreadPool());
							} else {
								helper.execute();
							}
						}			
					}
				});
				} else {
					
						waitDialog.show();

					pickUserAccount();
				}
			}
	}
	
	/**
	 * Starts a Facebook login through NewFBFunction after logging out any previous session. Below
	 * API 15 it only shows the facebook_low_api message. When the login completes, a successful
	 * response closes the shown panel, and the response is forwarded with Constant.CURRENT_USER
	 * whatever the outcome.
	 */
	private void facebookLogin(){
		if (waitDialog != null && waitDialog.isShowing()) {
			waitDialog.dismiss();
		}

			if (android.os.Build.VERSION.SDK_INT >= 15) {
                XinydUtils.logE("use new facebook function: fb login");
			NewFBFunction.getInstance(mActivity).logout();
			NewFBFunction.getInstance(Constant.activity).login(0,
					new FacebookInterface.FbLoginListener() {
						@Override
						public void onComplete(XinydResponse response) {
							XinydDebug.log(TAG, "facebook login result:error_code"
									+ response.getErrorCodeHex(), Log.WARN);
							if (response.isSuccess()
									&& currentWindow != null) {
								removeView(currentWindow);
							}
							if (Constant.mXydLoginListener != null) {
								Constant.mXydLoginListener.onComplete(
										response, Constant.CURRENT_USER);
							}
						}
					});
                }
                else {
                                XinydUtils.logE("facebook sdk\u4e0d\u652f\u6301api15\u4ee5\u4e0b\u7cfb\u7edf");
       				XinydToastUtil.showMessage(Constant.activity, XinydUtils.getWords("facebook_low_api"));
                            }	
	}
	
}

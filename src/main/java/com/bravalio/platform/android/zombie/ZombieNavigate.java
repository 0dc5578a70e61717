/*
 * Drives the SDK's first login screen, drawn as a floating panel added straight to the activity's
 * WindowManager rather than as part of its layout. The screen is built once in one of two forms: a
 * guest and registration form when no accounts are stored, or an account picker when the local
 * user database already holds users. Clicks start one of several login paths (quick auto login,
 * stored-account login, Facebook, Google, or handing off to ZombieLoginWindow or
 * ZombieRegisterWindow), and most of them run network requests on worker threads. Results are
 * reported through Constant.mXydLoginListener, and the chosen user is mirrored into
 * Constant.CURRENT_USER. currentWindow tracks whichever panel is on screen, so activity stop and
 * start can detach it and attach it again.
 */
package com.bravalio.platform.android.zombie;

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
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.common.AccountPicker;
import com.bravalio.platform.android.Constant;
import com.bravalio.platform.android.SDKLog;
import com.bravalio.platform.android.Xinyd;
import com.bravalio.platform.android.XinydMid;
import com.bravalio.platform.android.XinydResponse;
import com.bravalio.platform.android.XinydTracking;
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

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * NewApi lint is suppressed for the whole class because newer-API calls such as View.setBackground
 * are made without version checks, except where Build.VERSION is tested explicitly.
 */
@SuppressLint("NewApi")
public class ZombieNavigate
{
	private static final String TAG = "ZombieNavigate";

	/**
	 * Host activity. It supplies the WindowManager, the UI thread and the resources for every view
	 * and dialog built here.
	 */
	private final Activity mActivity;

	private ArrayList<XinydUser> userList = null;//目前可见的user列表，随着账号新增或切换而增删或新增
	/**
	 * Adapter over userList for the drop-down account list. It receives this navigator so that it
	 * can call back into it.
	 */
	private AccountAdapter accountAdapter;

	private XinydUser selectedUser = null;// 当前选中的用户
	private RelativeLayout spinnerLayout;
	private TextView textView;
	private ImageView icon;
	/**
	 * Shared by both layouts, except fastLogin, which is created only in the no-account layout and
	 * stays null otherwise.
	 */
	private Button gButton, fButton, loginButton, checkinButton, fastLogin;

	/**
	 * In the account layout, holds the login and register buttons. accountLayout is stacked over
	 * it inside changeFrameLayout while the drop-down is open.
	 */
	private LinearLayout listLayout;
	private FrameLayout changeFrameLayout;
	private LinearLayout accountLayout;
	private ImageView dropImg, bottomImg;
	/**
	 * Set by createNavigateView to record which layout was built. initListener reads it to pick
	 * matching click handlers.
	 */
	private boolean hasAccount = false;
	/**
	 * True while accountLayout is attached to changeFrameLayout. The drop arrow and item clicks
	 * flip it so that the layout is never added twice.
	 */
	private boolean isDrop = false;

	/**
	 * Loading dialog, created on the first build of the navigate view. Network paths show it
	 * before starting and dismiss it on every exit.
	 */
	private Dialog waitDialog;

	/**
	 * Cached navigate panel. createNavigateView returns it as long as it is non-null, and
	 * clearWindow nulls it to force a rebuild.
	 */
	private View mWindow;// 主窗口
	private View currentWindow;//当前显示的窗口

	/**
	 * Created lazily and reused on later navigation. Both are given onZombieWindowEventListener so
	 * that they can close or return to this screen.
	 */
	private ZombieRegisterWindow zRegisterWindow = null;
	private ZombieLoginWindow zLoginWindow = null;

	// google元素
	private String memail;

	private static String TEXT_STORAGE_PATH = "";

	/**
	 * A database failure is swallowed here, leaving userList and accountAdapter null.
	 * createNavigateView then treats the null list as "no accounts" and builds the guest layout.
	 */
	public ZombieNavigate(final Activity activity)
	{
		this.mActivity = activity;
		try
		{
			// Debug dump of the two user tables. It has no effect on the state held here.
			UserDBManager.showTable(mActivity, "user");
			UserDBManager.showTable(mActivity, "user_type");
			// Order matters: the list must be loaded before the adapter is built over it, and the
			// adapter keeps this same list instance.
			userList = UserDBManager.getAllUser(activity);
			XinydDebug.log(TAG, "可见用户数目：" + userList.size(),5);
			accountAdapter = new AccountAdapter(activity, userList, this);
		} catch (Exception e)
		{
			e.printStackTrace();
		}

		
	}

	/**
	 * Callback contract handed to the secondary login and register windows so they can report back
	 * using ZombieWindowEventCode values.
	 */
	public interface OnZombieWindowEventListener
	{
		// 预留开关，供一些窗口有事件需要执行时使用
		public void onWindowOpen(int code, String message, String data);

		public void onWindowClose(int code, String message, String data);

	}

	/**
	 * Non-static inner class used only as a holder of int codes. The switch in
	 * onZombieWindowEventListener relies on these codes being compile-time constants.
	 */
	public class ZombieWindowEventCode
	{
		// 窗口打开、关闭、回首页
		public static final int WINDOW_OPEN = 0;
		public static final int WINDOW_CLOSE = 1;
		public static final int WINDOW_RETURN_NAVIGATE = 2;

		// 执行后续登录操作
		public static final int WINDOW_CLOSE_AND_DO = 3;

	}

	

	/**
	 * Single listener shared by the login and register windows. Only onWindowClose acts;
	 * onWindowOpen is an empty hook.
	 */
	private OnZombieWindowEventListener onZombieWindowEventListener = new OnZombieWindowEventListener()
	{

		@Override
		public void onWindowOpen(int code, String message, String data)
		{
		}

		@Override
		public void onWindowClose(int code, String message, String data)
		{
			switch (code)
			{
			// Closes the secondary window and clears currentWindow, so a later activity start does
			// not re-add it.
			case ZombieWindowEventCode.WINDOW_CLOSE:// 退出操作
				removeView(currentWindow);
				ClearcurrentWindow();
				if (waitDialog != null)
				{
					waitDialog.dismiss();
				}

				break;
			// Goes back to the navigate panel. showWindow reuses the cached mWindow if one exists,
			// and it passes true, so a still-unspecified orientation becomes landscape.
			case ZombieWindowEventCode.WINDOW_RETURN_NAVIGATE:// 返回
				showWindow(true);
				break;
			// Same teardown as WINDOW_CLOSE, then runs the shared post-login step.
			case ZombieWindowEventCode.WINDOW_CLOSE_AND_DO:// 退出登录窗口并执行登录后回调
				removeView(currentWindow);
				ClearcurrentWindow();
				if (waitDialog != null)
				{
					waitDialog.dismiss();
				}
				XinydUtils.doAfterLogin();
				break;
			default:
				break;
			}

		}

	};

	/**
	 * Entry point that shows the navigate panel centred at 250dp wide with wrap-content height.
	 * Any failure, for example adding a view that is already attached, is caught and only printed.
	 */
	public void showWindow(final boolean isLandscape)
	{
		// Orientation is forced only when the activity has not requested one, since negative
		// values such as SCREEN_ORIENTATION_UNSPECIFIED (-1) mean "none". An explicit request by
		// the game is left alone.
		if (mActivity.getRequestedOrientation() < 0) {
			int orientationMode = isLandscape ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			mActivity.setRequestedOrientation(orientationMode);
		}
		
		try
		{
			// Returns the cached panel when present, so repeated calls re-add the same view and
			// keep its state, including the selected account.
			View window = createNavigateView();
			final int windowWidth = XinydUtils.dip2px(mActivity, 250);

			// TYPE_APPLICATION_PANEL ties the panel to the activity's window. TRANSLUCENT lets the
			// semi-transparent backgrounds show the game behind it.
			WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
					windowWidth,
					WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
					WindowManager.LayoutParams.FLAG_FULLSCREEN|WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
					PixelFormat.TRANSLUCENT);// 透明度
			lp.gravity = Gravity.CENTER;
			mActivity.getWindowManager().addView(window, lp);// 显示主窗口
			// Marks the navigate panel as the one to restore in onActivitystart.
			currentWindow = mWindow;
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	
	}

	/**
	 * Detaches the navigate panel on the UI thread, so it can be called from any thread. The
	 * reference is kept so that the panel can be shown again.
	 */
	public void removeWindow()
	{
		if (mWindow != null && mActivity != null) {
			mActivity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					try
					{
						mActivity.getWindowManager().removeView(mWindow);
					} catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			});
		}
	}

	/**
	 * Drops the reference to the shown window without detaching it. Callers detach first via
	 * removeView, then clear, so onActivitystart has nothing to restore.
	 */
	public void ClearcurrentWindow()
	{
		if (currentWindow != null)
		{
			currentWindow = null;
		}
	}

	/**
	 * Posts the removal to the UI thread because login results arrive on worker threads. The view
	 * is captured as a final parameter, so later changes to the fields do not affect which view is
	 * removed.
	 */
	public void removeView(final View view)
	{
		if (view != null && mActivity != null) {
			mActivity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					try
					{
						mActivity.getWindowManager().removeView(view);
						// Re-applies the activity's navigation hiding after the panel goes away.
						XinydUtils.hideNavigation(mActivity);
						
					} catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			});
		}
	}

	/**
	 * Builds the navigate panel once and caches it in mWindow. The branch depends on whether
	 * userList has entries, and the chosen branch decides which widget fields are non-null.
	 * Listeners are attached only on this first build.
	 */
	private View createNavigateView()
	{

		// A cached panel is returned without calling initListener again, so click handlers stay
		// bound to the widgets of the first build.
		if (mWindow != null)
		{
			return mWindow;
		}

		// The loading dialog is made here, so every login path that shows it depends on this view
		// having been built first.
		waitDialog = XinydUtils.createLoadingDialog(mActivity, XinydUtils.getWords("loading"));
		// A null list, left by a failed constructor, is treated the same as an empty one.
		if (userList == null || userList.isEmpty())
		{
			hasAccount = false;

			LinearLayout navigateLayout = new LinearLayout(mActivity);
			LinearLayout mainLayout = new LinearLayout(mActivity);
			LinearLayout topLayout = new LinearLayout(mActivity);
			ImageView logoImageView = new ImageView(mActivity);
			LinearLayout middleLayout = new LinearLayout(mActivity);
			fastLogin = new Button(mActivity);
			loginButton = new Button(mActivity);
			checkinButton = new Button(mActivity);
			LinearLayout bottomLayout = new LinearLayout(mActivity);
			RelativeLayout rl1 = new RelativeLayout(mActivity);
			RelativeLayout rl2 = new RelativeLayout(mActivity);
			fButton = new Button(mActivity);
			ImageView fImage = new ImageView(mActivity);
			gButton = new Button(mActivity);
			ImageView gImage = new ImageView(mActivity);

			LinearLayout.LayoutParams navigateLayoutLp;
			LinearLayout.LayoutParams mainLayoutLp;
			LinearLayout.LayoutParams topLayoutLp;
			LinearLayout.LayoutParams logoLayoutLp;
			LinearLayout.LayoutParams middleLayoutLp;
			LinearLayout.LayoutParams buttonLayoutLp1, buttonLayoutLp2;
			LinearLayout.LayoutParams bottomLayoutLp;
			LinearLayout.LayoutParams fLayoutLp, gLayoutLp;
			RelativeLayout.LayoutParams btnLp, imgLp;

			// The outer container is fixed at 250x250dp in this layout. The account layout uses
			// MATCH_PARENT instead.
			navigateLayoutLp = new LinearLayout.LayoutParams(XinydUtils.dip2px(mActivity, 250), XinydUtils.dip2px(mActivity, 250));
			navigateLayout.setOrientation(LinearLayout.VERTICAL);
			navigateLayout.setBackgroundColor(0x00000000);// 透明
			navigateLayout.setLayoutParams(navigateLayoutLp);

			mainLayoutLp = new LinearLayout.LayoutParams(XinydUtils.dip2px(mActivity, 250), XinydUtils.dip2px(mActivity, 250));
			mainLayoutLp.gravity = Gravity.CENTER;
			mainLayout.setLayoutParams(mainLayoutLp);
			mainLayout.setBackgroundColor(Color.argb(160, 255, 255, 255));// 灰色透明
			mainLayout.setOrientation(LinearLayout.VERTICAL);

			topLayoutLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			topLayoutLp.topMargin = 15;
			// Within mainLayout the top, middle and bottom bands use weights 2, 6 and 2, so
			// leftover height is shared out as 20%, 60% and 20% of the space not taken by content.
			topLayoutLp.weight = 2;
			topLayout.setLayoutParams(topLayoutLp);
			topLayout.setOrientation(LinearLayout.VERTICAL);

			logoLayoutLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, XinydUtils.dip2px(mActivity, 34));
			logoLayoutLp.gravity = Gravity.CENTER;
			logoImageView.setLayoutParams(logoLayoutLp);
			logoImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			String logo_name = XinydUtils.getPlatformLogoName();
			logoImageView.setImageDrawable(mActivity.getResources().getDrawable(mActivity.getResources().getIdentifier(logo_name, "drawable",
					Constant.resPackageName)));
			logoImageView.setId(21);

			middleLayoutLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			middleLayoutLp.topMargin = 8;
			middleLayoutLp.weight = 6;
			middleLayout.setOrientation(LinearLayout.VERTICAL);
			middleLayout.setLayoutParams(middleLayoutLp);

			buttonLayoutLp1 = new LinearLayout.LayoutParams(XinydUtils.dip2px(mActivity, 220), XinydUtils.dip2px(mActivity, 35));
			buttonLayoutLp1.gravity = Gravity.CENTER_HORIZONTAL;
			buttonLayoutLp2 = new LinearLayout.LayoutParams(XinydUtils.dip2px(mActivity, 220), XinydUtils.dip2px(mActivity, 35));
			buttonLayoutLp2.gravity = Gravity.CENTER_HORIZONTAL;
			// The 30px top margin on the second shared params object spaces both loginButton and
			// checkinButton below the button above each of them.
			buttonLayoutLp2.topMargin = 30;

			fastLogin.setBackgroundDrawable(mActivity.getResources().getDrawable(
					mActivity.getResources().getIdentifier("fast_login", "drawable", Constant.resPackageName)));
			fastLogin.setTypeface(Typeface.SANS_SERIF);
			fastLogin.setLayoutParams(buttonLayoutLp1);
			fastLogin.setPadding(0, 0, 0, 0);
			fastLogin.setTextSize(15);
			fastLogin.setTextColor(Color.WHITE);

			loginButton.setBackgroundDrawable(mActivity.getResources().getDrawable(
					mActivity.getResources().getIdentifier("login_button", "drawable", Constant.resPackageName)));
			loginButton.setTypeface(Typeface.SANS_SERIF);
			loginButton.setLayoutParams(buttonLayoutLp2);
			loginButton.setPadding(0, 0, 0, 0);
			loginButton.setTextColor(Color.rgb(0, 0, 0));
			loginButton.setTextSize(15);
			loginButton.setTextColor(Color.WHITE);

			checkinButton.setBackgroundDrawable(mActivity.getResources().getDrawable(
					mActivity.getResources().getIdentifier("login_button", "drawable",Constant.resPackageName)));
			checkinButton.setTypeface(Typeface.SANS_SERIF);
			checkinButton.setLayoutParams(buttonLayoutLp2);
			checkinButton.setTextColor(Color.rgb(0, 0, 0));
			checkinButton.setTextSize(15);
			checkinButton.setPadding(0, 0, 0, 0);
			checkinButton.setTextColor(Color.WHITE);

			bottomLayoutLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			bottomLayoutLp.weight = 2;
			bottomLayout.setGravity(Gravity.CENTER);
			bottomLayout.setOrientation(LinearLayout.HORIZONTAL);
			bottomLayout.setLayoutParams(bottomLayoutLp);

			fLayoutLp = new LinearLayout.LayoutParams(XinydUtils.dip2px(mActivity, 120), LinearLayout.LayoutParams.WRAP_CONTENT);
			gLayoutLp = new LinearLayout.LayoutParams(XinydUtils.dip2px(mActivity, 120), LinearLayout.LayoutParams.WRAP_CONTENT);
			gLayoutLp.leftMargin = 5;
			rl1.setLayoutParams(fLayoutLp);
			rl1.setPadding(5, 0, 0, 0);
			rl2.setLayoutParams(gLayoutLp);
			rl2.setPadding(5, 0, 0, 0);

			btnLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, XinydUtils.dip2px(mActivity, 35));
			imgLp = new RelativeLayout.LayoutParams(XinydUtils.dip2px(mActivity, 25), XinydUtils.dip2px(mActivity, 25));
			imgLp.addRule(RelativeLayout.CENTER_VERTICAL);
			imgLp.setMargins(8, 0, 0, 0);

			fButton.setLayoutParams(btnLp);
			fButton.setBackgroundDrawable(mActivity.getResources().getDrawable(
					mActivity.getResources().getIdentifier("white_button", "drawable", Constant.resPackageName)));
			XinydUtils.SetTextViewFromLanguage(mActivity, fButton, new int[]{8,30}, new int[]{10,55});
			fButton.setTextColor(Color.BLACK);
			fButton.setTypeface(Typeface.SANS_SERIF);

			fImage.setLayoutParams(imgLp);
			fImage.setImageDrawable(mActivity.getResources().getDrawable(
					mActivity.getResources().getIdentifier("facebook", "drawable", Constant.resPackageName)));

			gButton.setLayoutParams(btnLp);
			gButton.setBackgroundDrawable(mActivity.getResources().getDrawable(
					mActivity.getResources().getIdentifier("white_button", "drawable", Constant.resPackageName)));
			XinydUtils.SetTextViewFromLanguage(mActivity, gButton, new int[]{8,30}, new int[]{10,55});
			gButton.setTextColor(Color.BLACK);
			gButton.setTypeface(Typeface.SANS_SERIF);

			gImage.setLayoutParams(imgLp);
			gImage.setImageDrawable(mActivity.getResources().getDrawable(
					mActivity.getResources().getIdentifier("google", "drawable", Constant.resPackageName)));

			navigateLayout.addView(mainLayout);
			mainLayout.addView(topLayout);
			mainLayout.addView(middleLayout);
			mainLayout.addView(bottomLayout);
			topLayout.addView(logoImageView);
			middleLayout.addView(fastLogin);
			middleLayout.addView(loginButton);
			middleLayout.addView(checkinButton);
			bottomLayout.addView(rl1);
			bottomLayout.addView(rl2);
			rl1.addView(fButton);
			rl1.addView(fImage);
			rl2.addView(gButton);
			rl2.addView(gImage);

			String lang = Constant.language;
			// Labels come straight from the per-language word table for Constant.language. The
			// account layout goes through XinydUtils.getWords instead.
			fastLogin.setText(Constant.words.get(lang).get("fastLogin"));
			loginButton.setText(Constant.words.get(lang).get("login"));
			checkinButton.setText(Constant.words.get(lang).get("regist"));
			fButton.setText(Constant.words.get(lang).get("fblogin"));
			gButton.setText(Constant.words.get(lang).get("glogin"));

			// Cached so later showWindow calls reuse this exact tree.
			mWindow = navigateLayout;
		} else
		{
			{
				hasAccount = true;
				// The first stored user becomes the default selection and is published globally,
				// before any click, so other SDK code sees it as the current user.
				selectedUser = userList.get(0);
				Constant.CURRENT_USER = selectedUser;
				LinearLayout navigateLayout = new LinearLayout(mActivity);
				LinearLayout mainLayout = new LinearLayout(mActivity);
				LinearLayout topLayout = new LinearLayout(mActivity);
				ImageView logoImageView = new ImageView(mActivity);
				LinearLayout middleLayout = new LinearLayout(mActivity);
				spinnerLayout = new RelativeLayout(mActivity);
				textView = new TextView(mActivity);
				textView.setId(17);
				icon = new ImageView(mActivity);
				icon.setId(16);
				dropImg = new ImageView(mActivity);
				dropImg.setId(18);
				changeFrameLayout = new FrameLayout(mActivity);
				listLayout = new LinearLayout(mActivity);
				loginButton = new Button(mActivity);
				checkinButton = new Button(mActivity);
				LinearLayout bottomLayout = new LinearLayout(mActivity);
				RelativeLayout rl1 = new RelativeLayout(mActivity);
				RelativeLayout rl2 = new RelativeLayout(mActivity);
				fButton = new Button(mActivity);
				ImageView fImage = new ImageView(mActivity);
				gButton = new Button(mActivity);
				ImageView gImage = new ImageView(mActivity);
				
				LinearLayout.LayoutParams navigateLayoutLp;
				LinearLayout.LayoutParams mainLayoutLp;
				LinearLayout.LayoutParams topLayoutLp;
				LinearLayout.LayoutParams logoLayoutLp;
				LinearLayout.LayoutParams middleLayoutLp;
				LinearLayout.LayoutParams buttonLayoutLp1, buttonLayoutLp2;
				LinearLayout.LayoutParams bottomLayoutLp;
				LinearLayout.LayoutParams fLayoutLp, gLayoutLp;
				RelativeLayout.LayoutParams btnLp, imgLp;
				
				// Ids 19 and 21 are set on views here, while the RelativeLayout rules below refer
				// only to ids 16, 17 and 18.
				navigateLayoutLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
				navigateLayout.setOrientation(LinearLayout.VERTICAL);
				navigateLayout.setBackgroundColor(0x00000000);// 透明
				navigateLayout.setLayoutParams(navigateLayoutLp);
				navigateLayout.setId(19);
				
				mainLayoutLp = new LinearLayout.LayoutParams(XinydUtils.dip2px(mActivity, 250), XinydUtils.dip2px(mActivity, 250));
				mainLayoutLp.gravity = Gravity.CENTER_HORIZONTAL;
				mainLayout.setLayoutParams(mainLayoutLp);
				mainLayout.setBackgroundColor(Color.argb(160, 255, 255, 255));// 灰色透明
				mainLayout.setOrientation(LinearLayout.VERTICAL);
				
				topLayoutLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				topLayoutLp.topMargin = 8;
				topLayoutLp.weight = 2;
				topLayout.setLayoutParams(topLayoutLp);
				topLayout.setOrientation(LinearLayout.VERTICAL);
				
				logoLayoutLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, XinydUtils.dip2px(mActivity, 34));
				logoLayoutLp.gravity = Gravity.CENTER;
				logoImageView.setLayoutParams(logoLayoutLp);
				logoImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

				String logo_name = XinydUtils.getPlatformLogoName();

				logoImageView.setImageDrawable(mActivity.getResources().getDrawable(mActivity.getResources().getIdentifier(logo_name, "drawable",
						Constant.resPackageName)));
				
				logoImageView.setId(21);
				
				middleLayoutLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				middleLayoutLp.topMargin = 5;
				middleLayoutLp.weight = 6;
				middleLayout.setOrientation(LinearLayout.VERTICAL);
				middleLayout.setLayoutParams(middleLayoutLp);
				
				buttonLayoutLp1 = new LinearLayout.LayoutParams(XinydUtils.dip2px(mActivity, 220), XinydUtils.dip2px(mActivity, 35));
				buttonLayoutLp1.gravity = Gravity.CENTER_HORIZONTAL;
				buttonLayoutLp2 = new LinearLayout.LayoutParams(XinydUtils.dip2px(mActivity, 220), XinydUtils.dip2px(mActivity, 35));
				buttonLayoutLp2.gravity = Gravity.CENTER_HORIZONTAL;
				buttonLayoutLp2.topMargin = 30;
				
				LinearLayout.LayoutParams rlLayoutLp = new LinearLayout.LayoutParams(XinydUtils.dip2px(mActivity, 220), XinydUtils.dip2px(mActivity, 35));
				rlLayoutLp.gravity = Gravity.CENTER_HORIZONTAL;
				spinnerLayout.setLayoutParams(rlLayoutLp);

				RelativeLayout.LayoutParams tvLayoutLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, XinydUtils.dip2px(
						mActivity, 35));
				// Places the email text between the icon (id 16) and the drop arrow (id 18). This
				// is why those ids are set before the rules are built.
				tvLayoutLp.addRule(RelativeLayout.RIGHT_OF, 16);
				tvLayoutLp.addRule(RelativeLayout.LEFT_OF, 18);
				textView.setGravity(Gravity.CENTER);
				textView.setSingleLine(true);
				textView.setTextColor(Color.BLACK);
				textView.setTypeface(Typeface.SANS_SERIF);
				textView.setTextSize(15);
				textView.setLayoutParams(tvLayoutLp);
				
				RelativeLayout.LayoutParams iconLayoutLp = new RelativeLayout.LayoutParams(XinydUtils.dip2px(mActivity, 25), XinydUtils.dip2px(mActivity, 25));
				iconLayoutLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				iconLayoutLp.setMargins(8, 0, 0, 0);
				iconLayoutLp.addRule(RelativeLayout.CENTER_VERTICAL);

				icon.setLayoutParams(iconLayoutLp);

				// Loads the icon asynchronously. The null check guards against the callback
				// arriving before the field is assigned.
				XinydPictureUtils.getGameIcon(new XinydUtils.OnLoadImageListener() {
					@Override
					public void onLoadImage(Drawable drawable, String msg) {
						if (drawable != null && icon != null) {
							XinydDebug.log(TAG, "设置头像图片icon 2", 5);
							icon.setImageDrawable(drawable);
						}
					}
				});

				RelativeLayout.LayoutParams dropLayoutLp = new RelativeLayout.LayoutParams(XinydUtils.dip2px(mActivity, 25), XinydUtils.dip2px(mActivity, 25));
				dropLayoutLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				dropLayoutLp.setMargins(0, 0, 8, 0);
				dropLayoutLp.addRule(RelativeLayout.CENTER_VERTICAL);
				dropImg.setLayoutParams(dropLayoutLp);
				dropImg.setImageDrawable(mActivity.getResources().getDrawable(
						mActivity.getResources().getIdentifier("down", "drawable", Constant.resPackageName)));
				
				// A 2dp underline pinned to the bottom of the spinner row.
				bottomImg = new ImageView(mActivity);
				RelativeLayout.LayoutParams bottomImgLp = new RelativeLayout.LayoutParams(XinydUtils.dip2px(mActivity, 220), XinydUtils.dip2px(mActivity, 2));
				bottomImgLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				bottomImg.setLayoutParams(bottomImgLp);
				bottomImg.setBackground(mActivity.getResources().getDrawable(mActivity.getResources().getIdentifier("line", "drawable", Constant.resPackageName)));
				
				// FrameLayout, so the account list added later is drawn over listLayout's buttons
				// instead of pushing them down.
				LinearLayout.LayoutParams changeLp = new LinearLayout.LayoutParams(XinydUtils.dip2px(mActivity, 220), LinearLayout.LayoutParams.WRAP_CONTENT);
				changeLp.gravity = Gravity.CENTER;
				changeFrameLayout.setLayoutParams(changeLp);
				
				// In this layout the login and register buttons live inside listLayout, not
				// directly in middleLayout as in the guest layout.
				listLayout.setOrientation(LinearLayout.VERTICAL);
				listLayout.setLayoutParams(new LinearLayout.LayoutParams(XinydUtils.dip2px(mActivity, 220), LinearLayout.LayoutParams.MATCH_PARENT));
				
				loginButton.setBackgroundDrawable(mActivity.getResources().getDrawable(
						mActivity.getResources().getIdentifier("fast_login", "drawable", Constant.resPackageName)));
				loginButton.setTypeface(Typeface.SANS_SERIF);// 字体
				loginButton.setLayoutParams(buttonLayoutLp2);
				loginButton.setTextColor(Color.rgb(0, 0, 0));// 文字颜色
				loginButton.setPadding(0, 0, 0, 0);// 间隔
				loginButton.setTextSize(15);
				loginButton.setTextColor(Color.WHITE);
				
				checkinButton.setBackgroundDrawable(mActivity.getResources().getDrawable(
						mActivity.getResources().getIdentifier("fast_login", "drawable", Constant.resPackageName)));
				checkinButton.setTypeface(Typeface.SANS_SERIF);// 字体
				checkinButton.setLayoutParams(buttonLayoutLp2);
				checkinButton.setTextColor(Color.rgb(0, 0, 0));// 文字颜色
				checkinButton.setTextSize(15);
				checkinButton.setPadding(0, 0, 0, 0);// 间隔
				checkinButton.setTextColor(Color.WHITE);
				
				bottomLayoutLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				bottomLayoutLp.weight = 2;
				bottomLayout.setGravity(Gravity.CENTER);
				bottomLayout.setOrientation(LinearLayout.HORIZONTAL);
				bottomLayout.setLayoutParams(bottomLayoutLp);
				
				fLayoutLp = new LinearLayout.LayoutParams(XinydUtils.dip2px(mActivity, 110), LinearLayout.LayoutParams.WRAP_CONTENT);
				gLayoutLp = new LinearLayout.LayoutParams(XinydUtils.dip2px(mActivity, 110), LinearLayout.LayoutParams.WRAP_CONTENT);
				gLayoutLp.leftMargin = 5;
				rl1.setLayoutParams(fLayoutLp);
				rl1.setPadding(5, 0, 0, 0);
				rl2.setLayoutParams(gLayoutLp);
				rl2.setPadding(5, 0, 0, 0);

				btnLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, XinydUtils.dip2px(mActivity, 35));
				imgLp = new RelativeLayout.LayoutParams(XinydUtils.dip2px(mActivity, 25), XinydUtils.dip2px(mActivity, 25));
				imgLp.addRule(RelativeLayout.CENTER_VERTICAL);
				imgLp.setMargins(8, 0, 0, 0);
				
				fButton.setLayoutParams(btnLp);
				fButton.setBackgroundDrawable(mActivity.getResources().getDrawable(
						mActivity.getResources().getIdentifier("white_button", "drawable", Constant.resPackageName)));
				XinydUtils.SetTextViewFromLanguage(mActivity, fButton,new int[]{8,30},new int[]{10,55});
				fButton.setTextColor(Color.BLACK);
				fButton.setTypeface(Typeface.SANS_SERIF);

				fImage.setLayoutParams(imgLp);
				fImage.setImageDrawable(mActivity.getResources().getDrawable(
						mActivity.getResources().getIdentifier("facebook", "drawable", Constant.resPackageName)));
				gButton.setLayoutParams(btnLp);
				gButton.setBackgroundDrawable(mActivity.getResources().getDrawable(
						mActivity.getResources().getIdentifier("white_button", "drawable", Constant.resPackageName)));
				XinydUtils.SetTextViewFromLanguage(mActivity,gButton,new int[]{8,30},new int[]{10,55});
				gButton.setTextColor(Color.BLACK);
				gButton.setTypeface(Typeface.SANS_SERIF);

				gImage.setLayoutParams(imgLp);
				gImage.setImageDrawable(mActivity.getResources().getDrawable(
						mActivity.getResources().getIdentifier("google", "drawable", Constant.resPackageName)));

				navigateLayout.addView(mainLayout);
				mainLayout.addView(topLayout);
				mainLayout.addView(middleLayout);
				mainLayout.addView(bottomLayout);
				topLayout.addView(logoImageView);
				middleLayout.addView(spinnerLayout);
				spinnerLayout.addView(icon);
				spinnerLayout.addView(textView);
				spinnerLayout.addView(dropImg);
				spinnerLayout.addView(bottomImg);
				
				middleLayout.addView(changeFrameLayout);
				changeFrameLayout.addView(listLayout);
				listLayout.addView(loginButton);
				listLayout.addView(checkinButton);

				bottomLayout.addView(rl1);
				bottomLayout.addView(rl2);
				rl1.addView(fButton);
				rl1.addView(fImage);

				rl2.addView(gButton);
				rl2.addView(gImage);
				
				// The text shows the selected user's email. The icon is the game icon, not one per
				// user.
				setIconImg(mActivity, selectedUser, icon);
				String email = selectedUser.getEmail();
				textView.setText(email);
				
				// Toggles the drop-down. The arrow rotates 0 to -180 degrees when opening and back
				// when closing, and isDrop decides which, so the account layout is only added when
				// not already attached.
				dropImg.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {

						//account切换按钮点击事件
						if (selectedUser != null) {
							selectedUser.show();
						}

						try {

							// Closing only detaches accountLayout. The built layout stays cached
							// for the next opening.
							if (isDrop) {
								//切换为普通登陆界面
								isDrop = false;
								dropImg.startAnimation(getRotateAnimation(-180f, 0f));
								changeFrameLayout.removeView(accountLayout);

							} else {
								//弹出账户列表
								isDrop = true;
								dropImg.startAnimation(getRotateAnimation(0f, -180f));
								showAccountWindows();
							}

						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				});
				
				// For a guest account the register button offers to bind the guest to a new
				// account rather than register a separate one. The background is the same in both
				// cases; only the label changes.
				if (selectedUser.getUserType() == XinydUserType.TYPE_ANONYMOUS) {
					checkinButton.setText(XinydUtils.getWords("bind_new"));
					checkinButton.setBackgroundDrawable(mActivity.getResources().getDrawable(
							mActivity.getResources().getIdentifier("login_button", "drawable", Constant.resPackageName)));
				} else {
					checkinButton.setText(XinydUtils.getWords("regist"));
					checkinButton.setBackgroundDrawable(mActivity.getResources().getDrawable(
							mActivity.getResources().getIdentifier("login_button", "drawable", Constant.resPackageName)));
				}
				loginButton.setText(XinydUtils.getWords("login"));
				fButton.setText(XinydUtils.getWords("fblogin"));
				gButton.setText(XinydUtils.getWords("glogin"));
				
				// The account layout is cached the same way as the guest layout. A later change in
				// stored users needs clearWindow to rebuild it.
				mWindow = navigateLayout;
				
			}
		}
		
		// Runs after the layout branch because the listeners it sets depend on hasAccount and on
		// which buttons were created.
		initListener();
		
		return mWindow;
	}
	
	/**
	 * Binds click handlers for whichever layout was built. The Facebook, Google and register
	 * buttons behave the same in both layouts, while the login and quick-login buttons depend on
	 * hasAccount.
	 */
	private void initListener()
	{
		fButton.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				// With a guest account selected, a third-party login would create a separate
				// account, so the user is first asked via the tip dialog whether to bind instead.
				// Code 1 means Facebook there.
				if (selectedUser == null) {
					facebookLogin();
				} else if (selectedUser.getUserType() == XinydUserType.TYPE_ANONYMOUS) {
					//临时游客账号,提示用户当前操作容易引起混乱
					showTipDialog(1);
				} else {
					facebookLogin();
					
				}
				
			}
		});
		
		gButton.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				if (selectedUser == null) {
					googleLogin();

				} else if (selectedUser.getUserType() == XinydUserType.TYPE_ANONYMOUS) {
					//临时游客账号,提示用户当前操作容易引起混乱
					showTipDialog(2);

				} else {
					googleLogin();
				}
			}

		});
		
		// Registration always goes through changeToRegisterWindow, which reads selectedUser to
		// decide between a guest upgrade and a plain signup.
		checkinButton.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				XinydDebug.log(TAG, "start check login", 5);
				changeToRegisterWindow();
				
				
			}
		});
		
		// Must match the branch taken in createNavigateView. In the account layout fastLogin is
		// null, so binding it there would fail.
		if (!hasAccount)
		{
			loginButton.setOnClickListener(new View.OnClickListener()
			{
				
				@Override
				public void onClick(View v)
				{
					if(!XinydUtils.isNetAvailable(mActivity)){
						XinydToastUtil.showMessage(mActivity, XinydUtils.getWords("networkError"));
					} else {
						XinydDebug.log(TAG, "转入登录界面", 5);
						changeToLoginWindow();
					}
					
				}
			});
			
			// Quick login. With no local account, it asks the server to create or resume an
			// account for this game and saves the returned user locally.
			fastLogin.setOnClickListener(new View.OnClickListener()
			{
				
				@Override
				public void onClick(View v)
				{
					// The Facebook session is logged out before any other login, so a stale
					// Facebook identity is not carried into the new one.
					waitDialog.show();
					NewFBFunction.getInstance(mActivity).logout();
					if(!XinydUtils.isNetAvailable(mActivity)){
						XinydToastUtil.showMessage(mActivity, XinydUtils.getWords("networkError"));
						waitDialog.dismiss();
					} else {
						XinydDebug.log(TAG, "开始快速登录", 5);
						//此处逻辑,直接请求服务器，提示并进入游戏
						new Thread(new Runnable() {
							
							@SuppressWarnings("null")
							@Override
							public void run()
							{	
								// Only game_id is sent. XinydUtils.makeRequest is expected to add
								// any common parameters, for example a device id.
								Map<String, String> params = new HashMap<String, String>();
								params.put("game_id", String.valueOf(Constant.gameID));	
								
								ArrayList<XinydUser> userList = UserDBManager.getAllUser(Constant.activity);
								if (userList == null || userList.size() == 0)
								{
									
								}else
								{
									Constant.CURRENT_USER = userList.get(0);
								}
								
								try
								{
									// Blocking HTTP call, which is why this runs on a plain Thread
									// rather than the UI thread.
									String result = XinydUtils.makeRequest(Constant.platformURL, params, XinydMid.mid("auto_login"));
									XinydUtils.logE("auto_login result : " + result);
									JSONObject resultJson = new JSONObject(result);
									// getInt throws JSONException when error_code is missing,
									// which sends a malformed reply to the JSON catch block.
									int error_code = resultJson.getInt("error_code");
									if (error_code ==0)
									{
										
										XinydDebug.log(TAG, "快速登录成功", 5);
										String uid = resultJson.getString("uid");
										// optString yields an empty string for a missing nickname,
										// and decoding leaves it empty, so the saved email may be
										// blank.
										String login_email =URLDecoder.decode(resultJson.optString("nickname"),"UTF-8");
										XinydUtils.logE("login_email:"+login_email);
										String tp_code = resultJson.optString("tp_code");
										// A missing is_anonymous flag defaults to -1, so it falls
										// into the "<= 0" test and user_type becomes 3. Only
										// tp_code other than "email" together with is_anonymous
										// above 0 keeps type 0.
										int isAnonymous = resultJson.optInt("is_anonymous", -1);
										
										int user_type = 0;
										XinydUser sessionUser = null;
										if (tp_code.equals("email") ||isAnonymous <= 0)
										{
											user_type = 3;
										}
										sessionUser = new XinydUser();
										sessionUser.setUserId(uid);
										sessionUser.setEmail(login_email);
										sessionUser.setUserType(user_type);
										if (Constant.CURRENT_USER != null) {
											// A session is fetched only when CURRENT_USER is
											// non-null at this point. Otherwise the new user is
											// stored without one.
											XinydUser.UserSession session = XinydUtils.getLoginSession(params, XinydMid.mid("auto_login"), 0);
											sessionUser.setSession(session);
										}

										// Despite the name, this holds Unix seconds, because
										// milliseconds are divided by 1000, e.g. 1700000000123 ms
										// becomes 1700000000.
										long lastLoginTimeMs = System.currentTimeMillis() / 1000;
										sessionUser.setLastLoginTime(lastLoginTimeMs);
										UserDBManager.insertUser(Constant.activity, sessionUser);
										Constant.CURRENT_USER = sessionUser;
										
										// Only an explicit is_reg of 1 counts as a new
										// registration. 0 or a missing flag (-1) records a login.
										int is_reg = resultJson.optInt("is_reg",-1);
										if(is_reg == 1){
											XinydTracking.registerTracking(sessionUser);
										} else {
											XinydTracking.loginTracking(sessionUser);
										}
										
										// The response code puts the endpoint mid in the upper 16
										// bits and the server error in the lower bits. A success
										// therefore carries just mid << 16, e.g. mid 5 gives
										// 327680.
										if (Constant.mXydLoginListener != null)
										{
											Constant.mXydLoginListener.onComplete(
													new XinydResponse(XinydMid.mid("auto_login") << 16, 
															XinydUtils.getWords("loginSuccess"), null), sessionUser);
											XinydUtils.logE("auto login success");
										}

										// Teardown runs after the listener callback. removeView
										// posts to the UI thread, so the panel actually disappears
										// later.
										waitDialog.dismiss();
										removeView(currentWindow);
										ClearcurrentWindow();
										XinydUtils.doAfterLogin();
										
									} else
									{	
										// When error_msg is missing, the localized "exception"
										// word is shown, so the loginFailed fallback is never used
										// here.
										String msg = resultJson.optString("error_msg", XinydUtils.getWords("exception"));
										XinydUtils.logE("autoLogin failed:" + msg);
										XinydToastUtil.showMessage(Constant.activity,
												msg != null ? msg : XinydUtils.getWords("loginFailed"));
										if (Constant.mXydLoginListener != null)
										{
											// Failure code combines the mid and the server error,
											// e.g. mid 5 with error 403 gives 327680 | 403 =
											// 328083.
											Constant.mXydLoginListener.onComplete(new XinydResponse(XinydMid.mid("auto_login") << 16
													| error_code, msg, null), null);
										}
										waitDialog.dismiss();
									}

								} catch (JSONException e)
								{									
										// Parse and IO failures both report the fixed low code
										// 0x1000 (4096). Callers can use it to tell client-side
										// failures apart from server error codes.
										XinydUtils.logE("autoLogin json failed");	
										XinydToastUtil.showMessage(Constant.activity, XinydUtils.getWords("exception"));
										if (Constant.mXydLoginListener != null)
										{
											Constant.mXydLoginListener.onComplete(
													new XinydResponse(XinydMid.mid("auto_login") << 16 | 0x1000,
															XinydUtils.getWords("loginFailed"), null), null);

										}
										waitDialog.dismiss();
								} catch (IOException e)
								{
										XinydUtils.logE("autoLogin IO failed");
										XinydToastUtil.showMessage(Constant.activity, XinydUtils.getWords("exception"));
										if (Constant.mXydLoginListener != null)
										{
											Constant.mXydLoginListener.onComplete(
													new XinydResponse(XinydMid.mid("auto_login") << 16 | 0x1000,
															XinydUtils.getWords("loginFailed"), null), null);
										}
										
										waitDialog.dismiss();
								}									
								
								} 
						}).start();
						
					}
					
					
				}
			});
			
		} else
		{
			// Stored-account login. It re-authenticates the account currently chosen in the
			// drop-down, using the credentials or third-party data saved with it.
			loginButton.setOnClickListener(new View.OnClickListener()
			{
				
				@Override
				public void onClick(View v)
				{
					waitDialog.show();
					NewFBFunction.getInstance(mActivity).logout();
					if(!XinydUtils.isNetAvailable(mActivity)){
						XinydToastUtil.showMessage(mActivity, XinydUtils.getWords("networkError"));
						waitDialog.dismiss();
					} else {	
						XinydDebug.log(TAG, "用户普通登录", 5);
						new Thread(new Runnable() {
							
							
							@Override
							public void run()
							{	
								
								// getMidPayload fills params from the in-memory selectedUser
								// before the database refresh below. The request therefore uses
								// the selection as it was at click time.
								Map<String, String> params = new HashMap<String, String>();
								// 获取baseparams
								final int mid = getMidPayload(selectedUser, params);	
								
								// Prefers the database copy of the user. If it is found,
								// selectedUser is replaced by it, so the session check and the
								// update below work on the stored record.
								Constant.CURRENT_USER = UserDBManager.getUserById(mActivity, selectedUser.getUserId());
								if (Constant.CURRENT_USER == null || 
										TextUtils.isEmpty(Constant.CURRENT_USER.getUserId())) {
									//如果数据库中不存在该用户数据,（建议操作：判断用户类型，如果是普通用户，需要去重新请求用户的session）
									Constant.CURRENT_USER = selectedUser;
								} else {
									selectedUser = Constant.CURRENT_USER;
								}
								
								try
								{
									// mid picks the server endpoint for this account type:
									// anonymous, third-party or platform login.
									String response = XinydUtils.makeRequest(Constant.platformURL, params, mid);
									XinydUtils.logE("mid: " + mid + ",response: " +response);

									JSONObject resultJson = new JSONObject(response);
									int error_code = resultJson.getInt("error_code");
									//登录口必须更新user
									if (error_code == 0)
									{
										// An existing session with a non-empty SID is kept as-is.
										// Only otherwise is a fresh session fetched, using the
										// same params and mid.
										if (Constant.CURRENT_USER != null && Constant.CURRENT_USER.getSession() != null
												&& !TextUtils.isEmpty(Constant.CURRENT_USER.getSession().getSID())) {
											
										} else {
											XinydUser.UserSession session = XinydUtils.getLoginSession(params, mid, 0);
											selectedUser.setSession(session);
											
										}
										// Writes back the possibly refreshed session so the next
										// launch starts from it.
										UserDBManager.updateUser(mActivity, selectedUser);
										XinydTracking.loginTracking(selectedUser);
										waitDialog.dismiss();
										removeView(currentWindow);
										ClearcurrentWindow();
										XinydUtils.doAfterLogin();
										
										if (Constant.mXydLoginListener != null)
										{
											Constant.mXydLoginListener.onComplete(
													new XinydResponse(mid << 16, "success", null), selectedUser);
										}
										
									} else
									{
										waitDialog.dismiss();
										String msg = resultJson.optString("error_msg", "");
										XinydToastUtil.showMessage(mActivity, 
												!TextUtils.isEmpty(msg) ? msg : XinydUtils.getWords("fastLoginFailed"));
										
										// Error 403 is the only code that opens the full login
										// window, prefilled with this account's email and an
										// isLoginFailed flag. Construction is posted to the UI
										// thread, and the login listener is not called in this
										// case.
										if (error_code == 403) {
											mActivity.runOnUiThread(new Runnable() {
												
												@Override
												public void run() {
													Bundle bundle = new Bundle();
													bundle.putBoolean("isLoginFailed", true);
													bundle.putString("username", selectedUser.getEmail());
													changeToLoginWindow(bundle);
												}
											});
										} else {
											// Every other server error goes to the listener with
											// the combined mid and error code. An empty message is
											// replaced by the fastLoginFailed word.
											if (Constant.mXydLoginListener != null) {
												Constant.mXydLoginListener.onComplete(new XinydResponse((mid << 16 | error_code), 
														TextUtils.isEmpty(msg) ? XinydUtils.getWords("fastLoginFailed") : msg,null), null);
											}
										}
										
									}
								} catch (JSONException e)
								{
									// Same 0x1000 client-failure code as the quick-login path, but
									// combined with this account type's mid.
									waitDialog.dismiss();
									XinydToastUtil.showMessage(mActivity, XinydUtils.getWords("exception"));
									
									if (Constant.mXydLoginListener != null)
									{
										Constant.mXydLoginListener.onComplete(
												new XinydResponse(mid << 16 | 0x1000,
														XinydUtils.getWords("loginFailed"), null), null);
									}
									
								} catch (IOException e)
								{
									waitDialog.dismiss();
									XinydToastUtil.showMessage(mActivity, XinydUtils.getWords("exception"));
									
									if (Constant.mXydLoginListener != null)
									{
										Constant.mXydLoginListener.onComplete(
												new XinydResponse(mid << 16 | 0x1000,
														XinydUtils.getWords("loginFailed"), null), null);
									}
									
								}

								
							}
						}).start();
					}
					
					
				}
			});
			
		}
		
		
	}
	
	/**
	 * Loads the game icon asynchronously into view. The context and user parameters play no part,
	 * so every account shows the same image.
	 */
	private void setIconImg(Context context, XinydUser user, final ImageView view)
	{
		XinydPictureUtils.getGameIcon(new XinydUtils.OnLoadImageListener() {
			@Override
			public void onLoadImage(Drawable drawable, String msg) {
				if (drawable != null && icon != null) {
					XinydDebug.log(TAG, "设置头像图片icon 2", 5);
					view.setImageDrawable(drawable);
				}
			}
		});
	}
	
	/**
	 * Builds a guest label of the form "Guest@" plus dig characters. It uses the device id when
	 * that id is set and has at least dig characters, and random digits otherwise.
	 */
	public static String randomGuestId(int dig)
	{
		if (Constant.deviceID == null || Constant.deviceID.equals(""))
		{
			// The random number 1 + Math.random() lies in [1, 2), so its string starts with "1."
			// and substring(2, dig + 2) keeps dig fraction digits, e.g. "1.48213…" with dig 3
			// gives "482".
			double coeficient = 1 + Math.random();
			String uuId = "Guest@" + String.valueOf(coeficient).substring(2, dig + 2);
			return uuId;
		} else
		{
			// 从设备ID中间位置向两侧交替取字符
			int imei_length = Constant.deviceID.length();
			if (imei_length < dig)
			{
				double coeficient = 1 + Math.random();
				String uuId = "Guest@" + String.valueOf(coeficient).substring(2, dig + 2);
				return uuId;

			} else
			{
				int currentLocation;
				StringBuilder sb = new StringBuilder();
				String data = Constant.deviceID;
				for (int i = dig; i > 0; i--)
				{
					// Walks outward from the middle of the id. With length 15 and dig 4, i = 4, 3,
					// 2, 1 gives indexes 9, 6, 8, 7, all within range because i never exceeds the
					// length.
					currentLocation = i % 2 == 0 ? (imei_length + i) / 2 : (imei_length - i) / 2;
					sb.append(data.charAt(currentLocation));
				}

				String uuid = "Guest@" + sb.toString();
				return uuid;
			}

		}
	}
	
	/**
	 * Switches the spinner row and global current user to next_user. It relies on the account
	 * layout having been built, because textView and icon exist only there.
	 */
	public void delete_current_account(XinydUser next_user)
	{
		setIconImg(mActivity, next_user, icon);
		String email = next_user.getEmail();
		textView.setText(email);
		selectedUser = next_user;
		Constant.CURRENT_USER = next_user;
	}
	
	/**
	 * Rotates around the view's centre for 500 ms with deceleration. setFillAfter keeps the arrow
	 * at its final angle instead of snapping back when the animation ends.
	 */
	private Animation getRotateAnimation(float fromDegrees, float toDegrees)
	{
		RotateAnimation rotateAnim = new RotateAnimation(fromDegrees, toDegrees, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		rotateAnim.setFillAfter(true);
		rotateAnim.setInterpolator(new DecelerateInterpolator());
		rotateAnim.setDuration(500);
		return rotateAnim;
	}
	
	/**
	 * Opens the drop-down by attaching accountLayout over the buttons. The layout is built only on
	 * the first call, then reused until invalidateAccountLayout discards it.
	 */
	protected void showAccountWindows()
	{
		XinydDebug.log(TAG, "展开所有的用户列表", 5);
		// A cached layout keeps the list height measured when it was built, so changes in stored
		// users need invalidateAccountLayout to take effect.
		if (accountLayout == null)
		{
			LinearLayout.LayoutParams ll_params;
			LinearLayout.LayoutParams lh_params;
			FrameLayout.LayoutParams flLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT);

			accountLayout = new LinearLayout(mActivity);
			accountLayout.setLayoutParams(flLp);
			
			ListView listView = new ListView(mActivity);
			TextView otherAccount = new TextView(mActivity);
			
			accountLayout.setOrientation(LinearLayout.VERTICAL);
			// Blocks focus for children so that taps reach the ListView's item click handler and
			// otherAccount's click listener directly.
			accountLayout.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
			
			lh_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			listView.setLayoutParams(lh_params);
			listView.setCacheColorHint(0x00000000);
			listView.setFooterDividersEnabled(true);
			listView.setSelector(new ColorDrawable(0));
			listView.setId(20);
			
			accountLayout.addView(listView);
			
			ImageView line = new ImageView(mActivity);
			LinearLayout.LayoutParams lineLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, XinydUtils.dip2px(mActivity, 1));
			line.setLayoutParams(lineLp);
			line.setBackgroundColor(Color.BLACK);
			accountLayout.addView(line);
			
			ll_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, XinydUtils.dip2px(mActivity, 35));
			otherAccount.setLayoutParams(ll_params);
			otherAccount.setGravity(Gravity.CENTER);
			otherAccount.setBackgroundColor(Color.rgb(255, 255, 255));
			otherAccount.setTextSize(15);
			otherAccount.setTextColor(Color.rgb(0, 0, 0));
			otherAccount.setText(XinydUtils.getWords("otherAccount"));
			accountLayout.addView(otherAccount);
			
			// The adapter must be set before measuring, since the height calculation reads it back
			// from the ListView.
			listView.setAdapter(accountAdapter);
			listView.setFooterDividersEnabled(true);
			listView.setHeaderDividersEnabled(false);
			listView.setDividerHeight(XinydUtils.dip2px(mActivity, 1));
			// Fixes the ListView height because a ListView inside a wrap-content parent would not
			// size itself to its rows.
			setListViewHeightBasedOnChildren(listView);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					XinydDebug.log(TAG, "onItemClick", 5);
					// Positions map straight into userList, the same list instance the adapter was
					// built over, so the two must stay in step.
					String email = userList.get(position).getEmail();
					textView.setText(email);
					selectedUser = userList.get(position);
					Constant.CURRENT_USER = selectedUser;
					
					setIconImg(mActivity, selectedUser, icon);
					isDrop = false;
					dropImg.startAnimation(getRotateAnimation(-180f, 0f));// 旋转度为-180->0度
					changeFrameLayout.removeView(accountLayout);
					// Keeps the register button's label matched to the new selection, exactly as
					// createNavigateView does for the initial one.
					if (selectedUser.getUserType() == XinydUserType.TYPE_ANONYMOUS)
					{

						checkinButton.setText(XinydUtils.getWords("bind_new"));
						checkinButton.setBackgroundDrawable(mActivity.getResources().getDrawable(
								mActivity.getResources().getIdentifier("login_button", "drawable", Constant.resPackageName)));
					} else
					{

						checkinButton.setText(XinydUtils.getWords("regist"));
						checkinButton.setBackgroundDrawable(mActivity.getResources().getDrawable(
								mActivity.getResources().getIdentifier("login_button", "drawable", Constant.resPackageName)));
					}
				}
			});
			
			otherAccount.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					
					// Collapses the drop-down first so isDrop stays accurate if this screen is
					// shown again after the login window.
					isDrop = false;
					dropImg.startAnimation(getRotateAnimation(-180f, 0f));
					changeFrameLayout.removeView(accountLayout);
					changeToLoginWindow();
				}
			});
			
			
			// Added last to the FrameLayout so it is drawn above listLayout's buttons.
			if (changeFrameLayout != null)
				changeFrameLayout.addView(accountLayout);
			
		} else
		{
			if (changeFrameLayout != null)
				changeFrameLayout.addView(accountLayout);
		}
	}
	
	/**
	 * Sizes the list to fit at most its first two rows. Longer lists scroll inside that height.
	 */
	private void setListViewHeightBasedOnChildren(ListView listView)
	{
		// 获取ListView对应的Adapter
		ListAdapter listAdapter = listView.getAdapter();
		if (listAdapter == null)
		{
			return;
		}
		int totalHeight = 0;
		// 最多统计前两项的高度
		for (int i = 0, len = listAdapter.getCount(); i < len && i < 2; i++)
		{ // listAdapter.getCount()返回数据项的数目
			View listItem = listAdapter.getView(i, null, listView);
			// measure(0, 0) passes UNSPECIFIED specs for both dimensions, so each row reports its
			// natural height.
			listItem.measure(0, 0); // 计算子项View 的宽高
			totalHeight += listItem.getMeasuredHeight(); // 统计子项的总高度

		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// Total height is the sum of the measured rows plus one divider per gap across all items.
		// For example, rows of 60px and 60px in a three-item list with a 3px divider give 120 + 3
		// * 2 = 126.
		params.height = totalHeight + listView.getDividerHeight() * (listAdapter.getCount() - 1);
		listView.setLayoutParams(params);
	}
	
	/**
	 * Fills params for the stored user's account type and returns the endpoint mid to call. An
	 * unmatched type returns 0 and leaves params untouched.
	 */
	private int getMidPayload(XinydUser user, Map<String, String> params)
	{
		int mid = 0;
		// 设置参数
		if (user.getUserType() == XinydUserType.TYPE_ANONYMOUS)
		{
			// Guest logins send the stored uid and the device id so the server can find the same
			// guest account again.
			mid = XinydMid.mid("anony_login");
			params.put("tp_code", "anonymous");// 设置登陆方式id，用于判断是否为第三方登录或者游客，和账户管理中心的界面判断
			if (user != null && !TextUtils.isEmpty(user.getUserId()))
				params.put("uid", user.getUserId());
			params.put("device_id", Constant.deviceID);
		} else if (user.getUserType() == XinydUserType.TYPE_FACEBOOK)
		{
			// The third-party branches differ only in tp_code and the saved third-party record.
			// Only the Facebook and Google branches also send game_id.
			mid = XinydMid.mid("tp_user_login");
			params.put("tp_code", "fb");// 设置登陆方式id，用于判断是否为第三方登录或者游客，和账户管理中心的界面判断
			XinydUser.XinydTpUser tpUser = user.getTpUser(XinydUserType.TYPE_FACEBOOK);
			if (tpUser != null) {
				params.put("tp_data", tpUser.getTpData());
			}

			// For Facebook the tp_user_id comes from the user's Facebook id getter, while the
			// other third-party branches read it from the saved third-party record.
			if (tpUser != null)
				params.put("tp_user_id", user.getFacebookUserId());
			params.put("device_id", Constant.deviceID);
			params.put("game_id", String.valueOf(Constant.gameID));

			if (user != null && !TextUtils.isEmpty(user.getUserId()))
				params.put("uid", user.getUserId());
		} else if (user.getUserType() == XinydUserType.TYPE_GOOGLE)
		{
			mid = XinydMid.mid("tp_user_login");
			params.put("tp_code", "google");// 设置登陆方式id，用于判断是否为第三方登录或者游客，和账户管理中心的界面判断
			XinydUser.XinydTpUser tpUser = user.getTpUser(XinydUserType.TYPE_GOOGLE);
			if (tpUser != null) {
				params.put("tp_data", tpUser.getTpData());
			}

			if (tpUser != null)
				params.put("tp_user_id", tpUser.getTpUserId());
			params.put("device_id", Constant.deviceID);
			params.put("game_id", String.valueOf(Constant.gameID));

			if (user != null && !TextUtils.isEmpty(user.getUserId()))
				params.put("uid", user.getUserId());
		} else if (user.getUserType() == XinydUserType.TYPE_NORMAL)
		{
			// Platform accounts log in with the email and password stored in the local database.
			mid = XinydMid.mid("platform_user_login");
			params.put("login_email", user.getEmail());
			params.put("password", user.getPassword());
			params.put("uid", user.getUserId());
			params.put("device_id", Constant.deviceID);
		} else if (user.getUserType() == XinydUserType.TYPE_WEIBO) {
			mid = XinydMid.mid("tp_user_login");
			params.put("tp_code", "wb");// 设置登陆方式id，用于判断是否为第三方登录或者游客，和账户管理中心的界面判断
			XinydUser.XinydTpUser tpUser = user.getTpUser(XinydUserType.TYPE_WEIBO);
			if (tpUser != null) {
				params.put("tp_data", tpUser.getTpData());
			}

			if (tpUser != null)
				params.put("tp_user_id", tpUser.getTpUserId());
			params.put("device_id", Constant.deviceID);
			if (user != null && !TextUtils.isEmpty(user.getUserId()))
				params.put("uid", user.getUserId());
		} else if (user.getUserType() == XinydUserType.TYPE_WEIXIN) {
			mid = XinydMid.mid("tp_user_login");
			params.put("tp_code", "wx");// 设置登陆方式id，用于判断是否为第三方登录或者游客，和账户管理中心的界面判断
			XinydUser.XinydTpUser tpUser = user.getTpUser(XinydUserType.TYPE_WEIXIN);
			if (tpUser != null) {
				params.put("tp_data", tpUser.getTpData());
			}
			if (tpUser != null)
				params.put("tp_data", user.getTpUser(XinydUserType.TYPE_WEIXIN).getTpData());
			params.put("tp_user_id", tpUser.getTpUserId());
			params.put("device_id", Constant.deviceID);
			if (user != null && !TextUtils.isEmpty(user.getUserId()))
				params.put("uid", user.getUserId());

		}

		return mid;
	}
	
	/**
	 * Hides the navigate panel and shows the register window, telling it whether to upgrade the
	 * selected guest account (anony true plus its uid) or to do a plain signup.
	 */
	private void changeToRegisterWindow()
	{
		// The navigate panel is detached but kept, so WINDOW_RETURN_NAVIGATE can show it again.
		removeWindow();
		Bundle extras = new Bundle();
		if (selectedUser != null && selectedUser.getUserType() == XinydUserType.TYPE_ANONYMOUS)
		{
			extras.putBoolean("anony", true);
			extras.putString("uid", selectedUser.getUserId());
			XinydDebug.log(TAG, "匿名用户升级", 5);
		} else
		{
			extras.putBoolean("anony", false);
			XinydDebug.log(TAG, "用户注册", 5);
		}

		// Unlike the login window, an existing register window is refreshed with the new extras,
		// so a change of selected account between openings is picked up.
		if (zRegisterWindow == null)
		{
			zRegisterWindow = new ZombieRegisterWindow(mActivity, extras, onZombieWindowEventListener);
		} else
		{
			zRegisterWindow.updateInhAttr(extras);
		}
		
		zRegisterWindow.showWindow(true);
		// Recorded so that activity stop and start detach and re-add the register window instead
		// of the navigate panel.
		currentWindow = zRegisterWindow.getWindow();
		
	}
	
	/**
	 * Switches to the login window with empty extras. An existing login window is reused as it is.
	 */
	private void changeToLoginWindow() {
		removeWindow();
		Bundle extras = new Bundle();
		// Extras reach ZombieLoginWindow only when it is constructed. A later call reuses the
		// instance without passing them.
		if (zLoginWindow == null)
		{
			zLoginWindow = new ZombieLoginWindow(mActivity, extras, onZombieWindowEventListener);
		} 
		
		zLoginWindow.showWindow(true);
		currentWindow = zLoginWindow.getWindow();
	}

	/**
	 * Variant used after a stored-account login is rejected with 403. It carries the prefill
	 * bundle built there.
	 */
	private void changeToLoginWindow(Bundle extras) {
		removeWindow();
		if (extras == null)
			extras = new Bundle();
		// anony is set to false only for a non-guest selection. For a guest or no selection the
		// key is left out.
		if (selectedUser != null && selectedUser.getUserType() != XinydUserType.TYPE_ANONYMOUS)
		{
			extras.putBoolean("anony", false);
		}

		// As in the no-argument variant, extras apply only when the window is first constructed.
		if (zLoginWindow == null)
		{
			zLoginWindow = new ZombieLoginWindow(mActivity, extras, onZombieWindowEventListener);
		} 
		
		zLoginWindow.showWindow(true);
		currentWindow = zLoginWindow.getWindow();
	}

	/**
	 * Must be forwarded from the host activity's onActivityResult. It finishes the Google
	 * account-picker flow started by pickUserAccount, handles the follow-up authorization results,
	 * and reports some results from the SDK's own screens.
	 */
	public void onActivityResult(int requestCode, int resultCode, final Intent data)
	{
		XinydDebug.log(TAG, "onActivityReuslt-[requestCode:" + requestCode + " ,resultCode:" + resultCode + "]", 5);
		
		SDKLog.writeLogTOFile("zombieNavigate onActivityReuslt-[requestCode:" + requestCode + " ,resultCode:" + resultCode + "], data: " + String.valueOf(data), 0);
		
		// 4000 is the request code pickUserAccount uses for the account chooser.
		if (requestCode == 4000)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				// Stored in memail because handleAuthorizeResult retries the token request with
				// this same account after authorization.
				memail = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
				XinydDebug.log(TAG, "获取到账户，准备向谷歌发起请求", 5);
				// Requests a token for the basic profile scope for the chosen account.
				new GetNameInForeground(this, memail, "oauth2:https://www.googleapis.com/auth/userinfo.profile").execute();
			} else if (resultCode == Activity.RESULT_CANCELED)
			{
				if (waitDialog != null && waitDialog.isShowing())
					waitDialog.dismiss();
				
				XinydDebug.log(TAG, "onActivityResult:RESULT_CANCELED", 5);
				
			}
		} else if (requestCode == 4001 || requestCode == 4002)
		{
			// On success these codes retry the Google request and return early, skipping the
			// cancel handling below.
			if (resultCode == Activity.RESULT_OK) {
				// After the user grants a permission, try to bind user again
				handleAuthorizeResult(resultCode, data);
				return;

			}
		}

		// A cancelled 4002 result hides the loading dialog and tells the user the authorization
		// was cancelled.
		if (requestCode == 4002 && resultCode == Activity.RESULT_CANCELED) {
			updateUI(false);
			XinydToastUtil.showMessage(mActivity, XinydUtils.getWords("oauthCancel"));
		}
		// 游戏内的登录界面按手势的反馈
		if (requestCode == 1001)
		{
			if (resultCode == 2001)
			{
				XinydToastUtil.showMessage(mActivity, "onbackpress");
			}
		}
		// Codes 2001 and 2002 both just report cancellation. 2003 is treated as a completed
		// third-party login: the listener gets the tp_user_login mid shifted left by 16 with no
		// error bits, and the shown window is closed.
		if (requestCode == 1002)
		{
			if (resultCode == 2001)
			{
				XinydToastUtil.showMessage(mActivity, XinydUtils.getWords("oauthCancel"));
			} else if (resultCode == 2002)
			{
				XinydToastUtil.showMessage(mActivity, XinydUtils.getWords("oauthCancel"));
			} else if (resultCode == 2003)
			{
				// CURRENT_USER is passed as the logged-in user, so whatever set that result is
				// expected to have updated it already.
				XinydDebug.log(TAG, "google login success,此处要响应登录的回调", 5);
				if (Constant.mXydLoginListener != null)
				{
					Constant.mXydLoginListener.onComplete(new XinydResponse(XinydMid.mid("tp_user_login") << 16, "success", null),
							Constant.CURRENT_USER);
				}
				removeView(currentWindow);
				ClearcurrentWindow();

			}

		}

	}
	
	/**
	 * Meant for the host activity's start callback. It re-adds whichever window was showing when
	 * onActivityStop detached it.
	 */
	public void onActivitystart()
	{
		if (currentWindow != null)
		{
			ShowcurrentWindowView();
		}

	}

	/**
	 * Re-attaches currentWindow at 250dp wide. It uses FLAG_FORCE_NOT_FULLSCREEN where showWindow
	 * used FLAG_FULLSCREEN, and a failure such as the view being already attached is only logged.
	 */
	public void ShowcurrentWindowView()
	{
		if (currentWindow != null)
		{
			final int windowWidth = XinydUtils.dip2px(mActivity, 250);
			WindowManager.LayoutParams lp = new WindowManager.LayoutParams(windowWidth, WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.TYPE_APPLICATION_PANEL, 
					WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
					PixelFormat.TRANSLUCENT);
			lp.gravity = Gravity.CENTER;
			try
			{
				mActivity.getWindowManager().addView(currentWindow, lp);
			} catch (Exception e)
			{
				XinydUtils.logE("show window error:" + e.getMessage());
			}

		}
	}
	
	/**
	 * Detaches the shown window but keeps currentWindow set, which is what lets onActivitystart
	 * restore it.
	 */
	public void onActivityStop()
	{
		if (currentWindow != null)
		{
			removeView(currentWindow);
		}
	}
	
	/**
	 * Detaches the navigate panel and drops the cache, so the next showWindow rebuilds it from
	 * userList with fresh listeners.
	 */
	public void clearWindow()
	{
		try
		{
			removeView(mWindow);
			// Safe to null right away because removeView captured the view before this assignment.
			mWindow = null;
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Shows or hides the loading dialog from any thread by posting to the UI thread. It requires
	 * the navigate view to have been built so that waitDialog exists.
	 */
	public void updateUI(final boolean show)
	{
		mActivity.runOnUiThread(new Runnable()
		{

			@Override
			public void run()
			{
				if (show)
				{
					waitDialog.show();
				} else
				{
					waitDialog.dismiss();
				}
			}
		});
	}

	/**
	 * Shows a toast from any thread by posting to the UI thread.
	 */
	public void showMessage(final String message)
	{
		mActivity.runOnUiThread(new Runnable()
		{

			@Override
			public void run()
			{
				XinydToastUtil.showMessage(mActivity, message);
			}
		});
	}

	/**
	 * Completes a Google login from a profile JSON string. It shows the loading dialog, then on a
	 * worker thread exchanges the profile for a platform account, saves it, and reports through
	 * the login listener. The finally block always hides the dialog.
	 */
	public void googleLogin(final String profileStr, final String email)
	{
		mActivity.runOnUiThread(new Runnable()
		{

			@Override
			public void run()
			{
				if (waitDialog != null)
				{
					if (!waitDialog.isShowing())
						waitDialog.show();
				}
			}
		});
		// Precondition: Constant.CURRENT_USER and its session must be non-null, because the old
		// session is cleared before the new login starts.
		new Thread(new Runnable() {

			@Override
			public void run()
			{
				Constant.CURRENT_USER.getSession().clearSession();
					try {
						JSONObject profile = new JSONObject(profileStr);
						String tp_user_id;
						tp_user_id = profile.optString("id");
						String tp_user_name = profile.optString("name");
						String tp_user_gender = profile.optString("gender");

						// Only id, name and gender are copied from the profile into tp_data. This
						// object is later saved with the user as its Google record.
						JSONObject dataJsonObject = new JSONObject();
						dataJsonObject.put("tp_user_id", tp_user_id);
						dataJsonObject.put("name", tp_user_name);
						dataJsonObject.put("gender", tp_user_gender);

						Map<String, String> params = new HashMap<String, String>();
						params.put("tp_code", "google");// 设置登陆方式id，用于判断是否为第三方登录或者游客，和账户管理中心的界面判断
						params.put("tp_data", dataJsonObject.toString());
						params.put("tp_user_id", tp_user_id);
						params.put("game_id", String.valueOf(Constant.gameID));

						String result = XinydUtils.makeRequest(Constant.platformURL, params,
								XinydMid.mid("tp_user_login"));
						JSONObject resultObject;
						resultObject = new JSONObject(result);
						int error_code = resultObject.getInt("error_code");

						if (error_code == 0) {
							SDKLog.writeLogTOFile("ZombieNavigate googleLogin(final String profileStr,final String email) success, result: " + resultObject.toString(), 0);
							
							String uid;

							uid = resultObject.getString("uid");

							// An empty Google name is filled from the server's nickname, so the
							// saved record always gets a name whenever the server has one.
							if (TextUtils.isEmpty(dataJsonObject.getString("name")) && !TextUtils.isEmpty(resultObject.optString("nickname"))) {
								dataJsonObject.remove("name");
								dataJsonObject.put("name", resultObject.optString("nickname"));
							}

							XinydDebug.log(TAG, "谷歌登录后，此处可能有问题", 5);

							XinydUser sessionUser;

							sessionUser = new XinydUser();
							sessionUser.setUserId(uid);
							// The session is fetched with the same params and mid as the login
							// request, mirroring the other login paths.
							XinydUser.UserSession session = XinydUtils.getLoginSession(params, XinydMid.mid("tp_user_login"), 0);
							sessionUser.setSession(session);
							sessionUser.setUserType(XinydUserType.TYPE_GOOGLE);
							sessionUser.addTpUser(XinydUserType.TYPE_GOOGLE, tp_user_id,
									dataJsonObject.toString());

							// Unix seconds, as in quick login.
							long lastLoginTimeMs = System.currentTimeMillis() / 1000;
							sessionUser.setLastLoginTime(lastLoginTimeMs);
							Constant.CURRENT_USER = sessionUser;
							UserDBManager.insertUser(mActivity, sessionUser);

							int is_reg = resultObject.optInt("is_reg", -1);
							if (is_reg == 1) {
								XinydTracking.registerTracking(sessionUser);
							} else {
								XinydTracking.loginTracking(sessionUser);
							}

							if (Constant.mXydLoginListener != null) {
								Constant.mXydLoginListener.onComplete(
										new XinydResponse(XinydMid.mid("tp_user_login") << 16, XinydUtils.getWords("success"),
												null), sessionUser);
							}

							// The window is closed only on success. Failures leave it showing so
							// the user can try another method.
							removeView(currentWindow);
							ClearcurrentWindow();
							XinydUtils.doAfterLogin();



						}else
						{

							SDKLog.writeLogTOFile("ZombieNavigate googleLogin(final String profileStr,final String email) failed, result: " + resultObject.toString(),0);

							// Server failures reach the listener with the error in the low bits.
							// An empty message falls back to the loginFailed word.
							String msg = resultObject.optString("error_msg", "");

							XinydDebug.log(TAG, "谷歌登录失败:error_code" + error_code, 5);
							if (Constant.mXydLoginListener != null) {
								Constant.mXydLoginListener.onComplete(new XinydResponse(XinydMid.mid("tp_user_login") << 16 | error_code,
										TextUtils.isEmpty(msg) ? XinydUtils.getWords("loginFailed") : msg, null), null);
							}
						}

					} catch (JSONException e) {
						SDKLog.writeLogTOFile("ZombieNavigate googleLogin(final String profileStr,final String email) failed: json exception",0);
						XinydDebug.log(TAG, "JSON解析错误", 5);
						if (Constant.mXydLoginListener != null) {
							Constant.mXydLoginListener.onComplete(
									new XinydResponse(XinydMid.mid("tp_user_login") << 16 | 0x1000,
											XinydUtils.getWords("loginFailed"), null), null);
						}
					} catch (IOException e) {
						SDKLog.writeLogTOFile("ZombieNavigate googleLogin(final String profileStr,final String email) failed: io exception",0);
						XinydDebug.log(TAG, "IOException", 5);
						if (Constant.mXydLoginListener != null) {
							Constant.mXydLoginListener.onComplete(
									new XinydResponse(XinydMid.mid("tp_user_login") << 16 | 0x1000,
											XinydUtils.getWords("loginFailed"), null), null);
						}

					} finally {
						// Runs on every outcome, including exceptions, so the dialog shown at the
						// start never stays up.
						mActivity.runOnUiThread(new Runnable()
						{

							@Override
							public void run()
							{
								if (waitDialog != null)
								{
									if (waitDialog.isShowing())
										waitDialog.dismiss();
								}
							}
						});
					}
				
				}
		}).start();
	}
	
	/**
	 * Exposes the host activity as a Context.
	 */
	public Context getContext()
	{
		return mActivity;
	}
	
	/**
	 * Opens the system chooser limited to Google accounts. The pick comes back to onActivityResult
	 * with request code 4000.
	 */
	private void pickUserAccount()
	{
		String[] accountTypes = new String[] { "com.google" };
		Intent intent;
		// From API 26 the platform AccountManager chooser is used. Older versions use the Play
		// Services AccountPicker with the same arguments.
		if (Build.VERSION.SDK_INT >= 26) {
			intent = AccountManager.newChooseAccountIntent(null, null, accountTypes, false, null, null, null, null);
		} else {
			intent = AccountPicker.newChooseAccountIntent(null, null, accountTypes, false, null, null, null, null);

		}
		mActivity.startActivityForResult(intent, 4000);

	}

	/**
	 * Handles the result of the authorization step. Missing data aborts with a toast and hides the
	 * dialog, and RESULT_OK retries the token request for the account saved in memail.
	 */
	private void handleAuthorizeResult(int resultCode, Intent data) {
		if (data == null) {
			XinydToastUtil.showMessage(mActivity, "Unknown error, click the button again");
			updateUI(false);
			return;
		}
		if (resultCode == Activity.RESULT_OK) {
			XinydDebug.log(TAG, "retry login", 5);
			// Depends on memail having been set by an earlier account pick.
			new GetNameInForeground(this, memail, "oauth2:https://www.googleapis.com/auth/userinfo.profile").execute();
			return;
		}
		if (resultCode == Activity.RESULT_CANCELED) {
			updateUI(false);
			XinydToastUtil.showMessage(mActivity, XinydUtils.getWords("oauthCancel"));
			return;
		}
		XinydToastUtil.showMessage(mActivity, "Unknown error, click the button again");
	}

	/**
	 * Discards the cached drop-down and rebuilds it, so that list contents and measured height
	 * reflect the current users. It only rebuilds when the account layout exists.
	 */
	public void invalidateAccountLayout() {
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
	 * With no selection, the Facebook and Google buttons log in directly without the guest tip
	 * dialog.
	 */
	public void clearSelectedUser() {
		selectedUser = null;
	}

	/**
	 * Warns a guest user before a third-party login. tpType 1 means Facebook and 2 means Google.
	 * The positive choice binds the guest account to that provider; the negative one goes on with
	 * a separate login.
	 */
	private void showTipDialog(final int tpType) {
		if (mActivity != null) {
			mActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// Built on the UI thread with Constant.activity. The texts are fixed Chinese
					// strings, not words from the language table.
					new AlertDialog.Builder(Constant.activity).setTitle("提示")
							.setMessage("注意！您正在嘗試用第三方帳號註冊一個新的遊戲帳號，如果您是想要升級當前遊客帳號為正式帳號，請選擇綁定當前帳號")
							.setPositiveButton("綁定當前帳號",
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {
											// The bind result goes to the login listener. On
											// success, response code 0 and the unchanged current
											// user are reported, and the navigate panel is hidden.
											if (tpType == 1) {
												FacebookUtils.bindFacebookUser(new Xinyd.TpBindListener() {

													@Override
													public void onFailed(int errorCode, String message, String playerInfo) {
														XinydToastUtil.showMessage(Constant.activity, message);
														if (Constant.mXydLoginListener != null) {
															Constant.mXydLoginListener.onFail(errorCode, message);
														}
													}

													@Override
													public void onException(int errorCode, Exception e) {
														XinydToastUtil.showMessage(Constant.activity, XinydUtils.getWords("exception"));
														if (Constant.mXydLoginListener != null) {
															Constant.mXydLoginListener.onFail(errorCode, e.getMessage());
														}
													}

													@Override
													public void onComplete(String bindInfo) {
														// 提示操作成功
														XinydUtils.logE("regist window fb bind success");
														removeWindow();

														if (Constant.mXydLoginListener != null) {
															Constant.mXydLoginListener.onComplete(
																	new XinydResponse(0, "success", null),
																	Constant.CURRENT_USER);
														}

													}
												});
											} else if (tpType == 2) {
												XinydGoogleUtils.bindGoogleUser(new Xinyd.TpBindListener() {

													@Override
													public void onFailed(int errorCode, String message, String playerInfo) {
														XinydToastUtil.showMessage(Constant.activity, message);
														if (Constant.mXydLoginListener != null) {
															Constant.mXydLoginListener.onFail(errorCode, message);
														}
													}

													@Override
													public void onException(int errorCode, Exception e) {
														XinydToastUtil.showMessage(Constant.activity, XinydUtils.getWords("exception"));
														if (Constant.mXydLoginListener != null) {
															Constant.mXydLoginListener.onFail(errorCode, e.getMessage());
														}
													}

													@Override
													public void onComplete(String bindInfo) {
														removeWindow();
														if (Constant.mXydLoginListener != null) {
															Constant.mXydLoginListener.onComplete(
																	new XinydResponse(0, "success", null),
																	Constant.CURRENT_USER);
														}
													}
												});
											}

										}
									})
							.setNegativeButton("確定註冊新帳號",
									new DialogInterface.OnClickListener() {
										// Choosing a new account runs the same login the button
										// would have run for a non-guest user.
										@Override
										public void onClick(DialogInterface dialog, int which) {
											if (tpType == 1) {
												facebookLogin();
											} else if (tpType == 2) {
												googleLogin();
											}
										}

									})
							.show();
				}
			});

		}
	}

	/**
	 * Google login. When checkGoogleService returns true, it uses the account-picker flow that
	 * returns through onActivityResult; otherwise it runs GoogleLoginHelper, which reports
	 * straight to the login listener.
	 */
	private void googleLogin() {
		// Clearing the bind flag marks the Google flow as a login rather than a bind, as the
		// original comment notes.
		XinydGoogleUtils.googleBindFlag = false;// 这样才能发起请求
		NewFBFunction.getInstance(mActivity).logout();
		if (!XinydUtils.isNetAvailable(mActivity)) {
			XinydToastUtil.showMessage(mActivity, XinydUtils.getWords("networkError"));
		} else {
			// Only this branch shows the loading dialog. onActivityResult and
			// googleLogin(profileStr, email) dismiss it later.
			if (XinydGoogleUtils.checkGoogleService(mActivity, false)) {
				waitDialog.show();
				pickUserAccount();

			} else {
				if (waitDialog != null || waitDialog.isShowing())
					waitDialog.dismiss();
				Constant.activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						NewFBFunction.getInstance(Constant.activity).logout();

						XinydUtils.logE("start get new instance and google login");
						// A new helper instance is created for each attempt with the "login" mode.
						// On completion it removes whatever window is showing before forwarding
						// the response.
						GoogleLoginHelper helper = GoogleLoginHelper
								.getNewInstance(Constant.activity, "login", new GoogleLoginHelper.GoogleLoginListener() {
									@Override
									public void onFailed(int errorCode, String errorMsg, Exception exception) {
										if (exception != null) {
											if (Constant.mXydLoginListener != null) {
												Constant.mXydLoginListener.onException(new XinydLoginException(
														TextUtils.isEmpty(exception.getMessage()) ? "" : exception.getMessage()));
											}
										} else {
											if (Constant.mXydLoginListener != null) {
												Constant.mXydLoginListener.onFail(errorCode, errorMsg);
											}
										}
									}

									@Override
									public void onComplete(XinydResponse response, XinydUser user) {
										if (currentWindow != null)
											removeView(currentWindow);

										if (Constant.mXydLoginListener != null) {
											Constant.mXydLoginListener.onComplete(response, user);
										}
									}
								});

						if (helper != null) {
							XinydUtils.logE("helper is not null");
							// On API 11 and later the task runs on a cached thread pool rather
							// than the default executor.
							if (Build.VERSION.SDK_INT >= 11)
								helper.executeOnExecutor(Executors.newCachedThreadPool());
							else
								helper.execute();
						}

					}
				});

			}
		}
	}

	/**
	 * Facebook login for API 15 and above. Older systems get only a toast and no listener
	 * callback.
	 */
	private void facebookLogin() {
		if (waitDialog != null && waitDialog.isShowing())
			waitDialog.dismiss();
		// Any Facebook session is logged out first so that the login starts fresh.
		if (Build.VERSION.SDK_INT >= 15) {
			XinydUtils.logE("use new facebook function: fb login");
			NewFBFunction.getInstance(mActivity).logout();
			NewFBFunction.getInstance(Constant.activity).login(0,
					new FacebookInterface.FbLoginListener() {
						@Override
						public void onComplete(XinydResponse response) {
							XinydDebug.log(TAG, "facebook login result:error_code" + response.getErrorCodeHex(), 5);
							// The window is closed only on success, but the listener gets every
							// response along with CURRENT_USER, which may be stale after a
							// failure.
							if (response.isSuccess() && currentWindow != null)
								removeView(currentWindow);
							if (Constant.mXydLoginListener != null) {
								Constant.mXydLoginListener.onComplete(response, Constant.CURRENT_USER);
							}
						}
					});
		} else {
			XinydUtils.logE("facebook sdk不支持api15以下系统");
			XinydToastUtil.showMessage(Constant.activity, XinydUtils.getWords("facebook_low_api"));
		}
	}
}

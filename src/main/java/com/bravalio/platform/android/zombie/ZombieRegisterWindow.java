/*
 * Builds a registration form and adds it straight to the activity's WindowManager as a floating
 * panel, outside any Activity or Dialog. showWindow locks the orientation and adds the view that
 * createWindow builds. createWindow caches that view in mWindow and attaches the click handlers
 * through initListener. The register button checks the three fields on the UI thread, then sends
 * the request on a new thread. On success it stores the user, replaces Constant.CURRENT_USER and
 * closes the form through removeWindow, which reports to the optional listener. When the bundle's
 * "anony" flag is set, the form instead upgrades an anonymous account and adds two extra bind
 * buttons.
 */
package com.bravalio.platform.android.zombie;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.bravalio.platform.android.Constant;
import com.bravalio.platform.android.Xinyd;
import com.bravalio.platform.android.XinydMid;
import com.bravalio.platform.android.XinydResponse;
import com.bravalio.platform.android.XinydTracking;
import com.bravalio.platform.android.fb.FacebookUtils;
import com.bravalio.platform.android.fb.NewFBFunction;
import com.bravalio.platform.android.model.XinydUser;
import com.bravalio.platform.android.model.XinydUser.XinydUserType;
import com.bravalio.platform.android.utility.UserDBManager;
import com.bravalio.platform.android.utility.XinydDebug;
import com.bravalio.platform.android.utility.XinydGoogleUtils;
import com.bravalio.platform.android.utility.XinydToastUtil;
import com.bravalio.platform.android.utility.XinydUtils;
import com.bravalio.platform.android.zombie.ZombieNavigate.OnZombieWindowEventListener;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class ZombieRegisterWindow {
	private static final String TAG = "ZombieRegisterWindow";
	private EditText username;
	private EditText password;
	private EditText repassword;
	private Button registButton;
	private Dialog registDialog;
	private ImageButton backButton;
	/**
	 * Root of the built form. While it is non-null, createWindow returns it unchanged.
	 * removeWindow resets it to null, so the next createWindow rebuilds every view.
	 */
	private View mWindow;
	private ImageView logo;
	private Activity mActivity;
	/**
	 * Read by key: "anony" selects bind mode and "uid" gives the anonymous account to update in
	 * that mode.
	 */
	private Bundle mInhAttr;
	/**
	 * Optional. Only the three-argument constructor sets it, so with the two-argument constructor
	 * window closes go unreported.
	 */
	private OnZombieWindowEventListener listener;

	private LinearLayout bottomLayout;
	private RelativeLayout rl1, rl2;
	private Button fButton, gButton;
	/**
	 * Decides whether the bind row is built, which handlers are attached and whether the main
	 * button reads "bind" or "regist". It must be set before createWindow runs.
	 */
	private boolean hasFbAndGgBind = false;

	/**
	 * Leaves listener null and hasFbAndGgBind false whatever the bundle holds. The form is built
	 * in register mode unless updateInhAttr turns bind mode on before createWindow.
	 */
	public ZombieRegisterWindow(Activity activity, Bundle inhAttr) {
		mActivity = activity;
		mInhAttr = inhAttr;
	}

	public ZombieRegisterWindow(Activity activity, Bundle inhAttr,
			OnZombieWindowEventListener onWindowEventListener) {
		mActivity = activity;
		mInhAttr = inhAttr;
		listener = onWindowEventListener;
		if (inhAttr.getBoolean("anony")) {
			hasFbAndGgBind = true;
		}
	}

	/**
	 * orientation true requests landscape and false requests portrait.
	 */
	public void showWindow(boolean orientation) {
		// for orientation
		if (mActivity.getRequestedOrientation() < 0) {
			int ori;
			if (orientation == true) {
				ori = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			} else {
				ori = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			}
			mActivity.setRequestedOrientation(ori);
		}

		try {
			View view = createWindow();
			// 250dp wide with the height wrapping the form, centred as an application panel.
			// Because it goes straight into the WindowManager, it must later be taken out the same
			// way, which removeWindow does.
			LayoutParams params = new LayoutParams(
					XinydUtils.dip2px(mActivity, 250), LayoutParams.WRAP_CONTENT,
					LayoutParams.TYPE_APPLICATION_PANEL,
					LayoutParams.FLAG_FULLSCREEN
							| LayoutParams.FLAG_KEEP_SCREEN_ON,
					PixelFormat.TRANSLUCENT);
			params.gravity = Gravity.CENTER;
			mActivity.getWindowManager().addView(view, params);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * type and msg go to the listener unchanged. The code passes 2 for the back button and 1 after
	 * a successful register or bind.
	 */
	public void removeWindow(final int type, final String msg) {
		// Does nothing when no window was built or it was already removed, so a second call has no
		// effect.
		if (mWindow != null && mActivity != null) {
			// Posted to the UI thread because the registration worker thread and the bind
			// callbacks also call it.
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						mActivity.getWindowManager().removeView(mWindow);
						mWindow = null;
						// After this, a later createWindow builds the plain register form unless
						// updateInhAttr sets "anony" again first.
						hasFbAndGgBind = false;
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

	/**
	 * Builds the whole view tree on the first call and returns the same view afterwards. The
	 * loading dialog is also created only here, so registDialog stays null until this runs and
	 * initListener's handlers depend on it.
	 */
	public View createWindow() {
		if (mWindow != null) {
			return mWindow;
		}

		registDialog = XinydUtils.createLoadingDialog(mActivity,
				XinydUtils.getWords("registing"));

		LinearLayout ll1 = new LinearLayout(mActivity);
		// The ids 513 to 515 let the RelativeLayout rules below refer to views by id.
		ll1.setId(513);
		LinearLayout ll2 = new LinearLayout(mActivity);
		ll2.setId(514);
		RelativeLayout rl = new RelativeLayout(mActivity);
		username = new EditText(mActivity);
		password = new EditText(mActivity);
		repassword = new EditText(mActivity);
		registButton = new Button(mActivity);
		backButton = new ImageButton(mActivity);
		logo = new ImageView(mActivity);

		// 外层LL1属性
		ll1.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT));
		// Semi-transparent white backing with alpha 0xa0, which is 160 of 255.
		ll1.setBackgroundColor(Color.argb(0xa0, 0xff, 0xff, 0xff));
		ll1.setOrientation(LinearLayout.VERTICAL);

		// 内层LL2属性
		ll2.setBackgroundColor(Color.TRANSPARENT);
		ll2.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams ll2_params = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		ll2_params.gravity = Gravity.CENTER;

		// rl内布局
		rl.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		// Every drawable is looked up by name in Constant.resPackageName. getIdentifier returns 0
		// when the name is missing, and getDrawable(0) then throws, which showWindow catches.
		backButton
				.setBackground(mActivity
						.getResources()
						.getDrawable(
								mActivity
										.getResources()
										.getIdentifier("back", "drawable",
												Constant.resPackageName)));
		RelativeLayout.LayoutParams back_params = new RelativeLayout.LayoutParams(
				XinydUtils.dip2px(mActivity, 25),
				XinydUtils.dip2px(mActivity, 25));
		back_params.leftMargin = 10;
		back_params.rightMargin = 10;
		back_params.topMargin = 10;
		backButton.setLayoutParams(back_params);
		backButton.setPadding(8, 8, 8, 8);
		backButton.setId(515);

		String logoname = XinydUtils.getPlatformLogoName();
		logo.setImageDrawable(mActivity.getResources().getDrawable(
				mActivity.getResources().getIdentifier(logoname, "drawable",
						Constant.resPackageName)));
		RelativeLayout.LayoutParams logo_params = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, XinydUtils.dip2px(mActivity, 34));
		logo_params.topMargin = 20;
		logo_params.addRule(RelativeLayout.ALIGN_TOP, 513);
		// Places the logo to the right of the back button, which has id 515.
		logo_params.addRule(RelativeLayout.RIGHT_OF, 515);
		logo.setLayoutParams(logo_params);
		logo.setScaleType(ScaleType.FIT_CENTER);

		rl.addView(logo);
		rl.addView(backButton);

		// username编辑框属性
		LinearLayout.LayoutParams username_params = new LinearLayout.LayoutParams(
				XinydUtils.dip2px(mActivity, 220),
				XinydUtils.dip2px(mActivity, 40));
		username_params.topMargin = 10;
		username_params.gravity = Gravity.CENTER_HORIZONTAL;
		username.setLayoutParams(username_params);
		Drawable username_drawable = mActivity.getResources().getDrawable(
				mActivity.getResources().getIdentifier("user_name_indi",
						"drawable", Constant.resPackageName));
		// setCompoundDrawables draws nothing unless the drawable has bounds, so each field icon is
		// sized to its own minimum width and height first.
		username_drawable.setBounds(0, 0,
				username_drawable.getMinimumWidth(),
				username_drawable.getMinimumHeight());
		username.setCompoundDrawables(username_drawable, null, null, null);
		username.setBackgroundDrawable(mActivity
				.getResources()
				.getDrawable(
						mActivity.getResources().getIdentifier("shape",
								"drawable", Constant.resPackageName)));
		username.setTypeface(Typeface.SANS_SERIF);
		username.setSingleLine(true);
		username.setTextColor(Color.rgb(0, 0, 0));
		int username_padding = 8;
		XinydUtils.SetTextViewFromLanguage(mActivity, username, new int[] { 8, 30 },
				new int[] { 10, 25 });
		username.setPadding(username_padding, username_padding,
				username_padding, username_padding);
		username.setGravity(Gravity.CENTER_VERTICAL);

		// password编辑框属性
		LinearLayout.LayoutParams password_params = new LinearLayout.LayoutParams(
				XinydUtils.dip2px(mActivity, 220),
				XinydUtils.dip2px(mActivity, 40));
		password_params.topMargin = 10;
		password_params.gravity = Gravity.CENTER_HORIZONTAL;
		password.setLayoutParams(password_params);
		Drawable password_drawable = mActivity.getResources().getDrawable(
				mActivity.getResources().getIdentifier("password_indi",
						"drawable", Constant.resPackageName));
		password_drawable.setBounds(0, 0,
				password_drawable.getMinimumWidth(),
				password_drawable.getMinimumHeight());
		password.setCompoundDrawables(password_drawable, null, null, null);
		password.setBackgroundDrawable(mActivity
				.getResources()
				.getDrawable(
						mActivity.getResources().getIdentifier("shape",
								"drawable", Constant.resPackageName)));
		password.setTypeface(Typeface.SANS_SERIF);
		password.setSingleLine(true);
		password.setTextColor(Color.rgb(0, 0, 0));
		int password_padding = 8;
		XinydUtils.SetTextViewFromLanguage(mActivity, password, new int[] { 8, 30 },
				new int[] { 10, 25 });
		password.setPadding(password_padding, password_padding,
				password_padding, password_padding);
		password.setGravity(Gravity.CENTER_VERTICAL);
		// TYPE_CLASS_TEXT is needed for the password variation to take effect and mask the typed
		// characters.
		password.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_PASSWORD);

		// repassword编辑框属性
		LinearLayout.LayoutParams repassword_params = new LinearLayout.LayoutParams(
				XinydUtils.dip2px(mActivity, 220),
				XinydUtils.dip2px(mActivity, 40));
		repassword_params.topMargin = 8;
		repassword_params.gravity = Gravity.CENTER_HORIZONTAL;
		repassword.setLayoutParams(password_params);
		Drawable repassword_drawable = mActivity.getResources().getDrawable(
				mActivity.getResources().getIdentifier("password_indi",
						"drawable", Constant.resPackageName));
		repassword_drawable.setBounds(0, 0,
				repassword_drawable.getMinimumWidth(),
				repassword_drawable.getMinimumHeight());
		repassword.setCompoundDrawables(repassword_drawable, null, null, null);
		repassword.setBackgroundDrawable(mActivity
				.getResources()
				.getDrawable(
						mActivity.getResources().getIdentifier("shape",
								"drawable", Constant.resPackageName)));
		repassword.setTypeface(Typeface.SANS_SERIF);
		repassword.setSingleLine(true);
		repassword.setTextColor(Color.rgb(0, 0, 0));
		int repassword_padding = 8;
		XinydUtils.SetTextViewFromLanguage(mActivity, repassword, new int[] { 8,
				30 }, new int[] { 10, 25 });
		repassword.setPadding(repassword_padding, repassword_padding,
				repassword_padding, repassword_padding);
		repassword.setGravity(Gravity.CENTER_VERTICAL);
		repassword.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_PASSWORD);

		// 注册按钮属性
		LinearLayout.LayoutParams button_params = new LinearLayout.LayoutParams(
				XinydUtils.dip2px(mActivity, 220),
				XinydUtils.dip2px(mActivity, 40));
		button_params.topMargin = 30;
		button_params.bottomMargin = 20;
		button_params.gravity = Gravity.CENTER_HORIZONTAL;
		registButton.setLayoutParams(button_params);
		registButton.setTextSize(15f);
		registButton.setGravity(Gravity.CENTER);
		registButton.setPadding(0, 0, 0, 0);
		registButton.setTextColor(Color.rgb(0, 0, 0));
		registButton.setTypeface(Typeface.SANS_SERIF);
		
		
		// For gameID 95 only a different background drawable is chosen. Size, text and colour are
		// the same in both branches.
		if(Constant.gameID == 95){
			registButton
			.setBackgroundDrawable(mActivity
					.getResources()
					.getDrawable(
							mActivity.getResources().getIdentifier(
									"blue_button", "drawable", Constant.resPackageName)));
			
		}else{
			registButton
			.setBackgroundDrawable(mActivity
					.getResources()
					.getDrawable(
							mActivity.getResources().getIdentifier(
									"fast_login", "drawable", Constant.resPackageName)));
			
		}
		
		// Replaces the black text colour set above, so the button text ends up white.
		registButton.setTextColor(Color.WHITE);

		// The bind row and its buttons are created only in bind mode. Otherwise fButton and
		// gButton stay null, which initListener checks before attaching handlers.
		if (hasFbAndGgBind) {
			bottomLayout = new LinearLayout(mActivity);
			LinearLayout.LayoutParams bottomLayoutLp = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			bottomLayoutLp.weight = 2.0f;
			bottomLayout.setGravity(Gravity.CENTER);
			bottomLayout.setOrientation(LinearLayout.HORIZONTAL);
			bottomLayout.setLayoutParams(bottomLayoutLp);
			bottomLayout.setPadding(0, 0, 0, 10);
			rl1 = new RelativeLayout(mActivity);
			rl2 = new RelativeLayout(mActivity);
			LinearLayout.LayoutParams fLayoutLp = new LinearLayout.LayoutParams(
					XinydUtils.dip2px(mActivity, 110),
					LayoutParams.WRAP_CONTENT);
			LinearLayout.LayoutParams gLayoutLp = new LinearLayout.LayoutParams(
					XinydUtils.dip2px(mActivity, 110),
					LayoutParams.WRAP_CONTENT);
			gLayoutLp.leftMargin = 5;
			rl1.setLayoutParams(fLayoutLp);
			rl1.setPadding(5, 0, 0, 0);
			rl2.setLayoutParams(gLayoutLp);
			rl2.setPadding(5, 0, 0, 0);

			fButton = new Button(mActivity);
			ImageView fImage = new ImageView(mActivity);
			gButton = new Button(mActivity);
			ImageView gImage = new ImageView(mActivity);
			RelativeLayout.LayoutParams btnLp = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, XinydUtils.dip2px(mActivity, 35));
			RelativeLayout.LayoutParams imgLp = new RelativeLayout.LayoutParams(
					XinydUtils.dip2px(mActivity, 25),
					XinydUtils.dip2px(mActivity, 25));
			// The icon is centred vertically and inset 8px from the left. It is added after its
			// button in the same RelativeLayout, so it sits on top of the button's left end.
			imgLp.addRule(RelativeLayout.CENTER_VERTICAL);
			imgLp.setMargins(8, 0, 0, 0);
			fButton.setLayoutParams(btnLp);
			fButton.setBackgroundDrawable(mActivity
					.getResources()
					.getDrawable(
							mActivity.getResources().getIdentifier(
									"white_button", "drawable",
									Constant.resPackageName)));
			XinydUtils.SetTextViewFromLanguage(mActivity, fButton, new int[] { 8, 30 },
					new int[] { 10, 55 });
			fButton.setTextColor(Color.BLACK);
			fButton.setTypeface(Typeface.SANS_SERIF);
			fImage.setLayoutParams(imgLp);
			fImage.setImageDrawable(mActivity
					.getResources()
					.getDrawable(
							mActivity.getResources().getIdentifier("facebook",
									"drawable", Constant.resPackageName)));
			gButton.setLayoutParams(btnLp);
			gButton.setBackgroundDrawable(mActivity
					.getResources()
					.getDrawable(
							mActivity.getResources().getIdentifier(
									"white_button", "drawable",
									Constant.resPackageName)));
			XinydUtils.SetTextViewFromLanguage(mActivity, gButton, new int[] { 8, 30 },
					new int[] { 10, 55 });
			gButton.setTextColor(Color.BLACK);
			gButton.setTypeface(Typeface.SANS_SERIF);
			gImage.setLayoutParams(imgLp);
			gImage.setImageDrawable(mActivity
					.getResources()
					.getDrawable(
							mActivity.getResources().getIdentifier("google",
									"drawable", Constant.resPackageName)));

			// Labels come from Constant.words for the current Constant.language, using the keys
			// "fbbind" and "gbind".
			fButton.setText(Constant.words.get(Constant.language).get("fbbind"));
			gButton.setText(Constant.words.get(Constant.language).get("gbind"));
			rl1.addView(fButton);
			rl1.addView(fImage);
			rl2.addView(gButton);
			rl2.addView(gImage);
		}

		// 布局结构建立
		ll2.addView(rl);
		ll2.addView(username);
		ll2.addView(password);
		ll2.addView(repassword);
		ll2.addView(registButton);
		ll1.addView(ll2);
		if (hasFbAndGgBind && bottomLayout != null) {
			bottomLayout.addView(rl1);
			bottomLayout.addView(rl2);
			ll1.addView(bottomLayout);
		}

		username.setHint(XinydUtils.getWords("inputUsername"));
		password.setHint(XinydUtils.getWords("inputPassword"));
		repassword.setHint(XinydUtils.getWords("comfirmPassword"));
		// In bind mode the same button sends the anonymous-upgrade request, so only its label
		// changes.
		registButton.setText(XinydUtils.getWords(hasFbAndGgBind ? "bind" : "regist"));
		mWindow = ll1;
		// init Listener
		initListener();
		return mWindow;
	}

	private void initListener() {
		// back
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Type 2 tells the listener the user backed out without registering.
				removeWindow(2, "返回navigate");
			}
		});

		// main
		registButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// The dialog is shown before validation, and every failing branch below dismisses
				// it. Any new branch has to dismiss it too, or the spinner stays up.
				registDialog.show();
				XinydDebug.log(TAG, "start regist", 3);
				// Any session held by NewFBFunction is logged out on every press, even when
				// validation then fails.
				NewFBFunction.getInstance(mActivity).logout();
				if (XinydUtils.isNetAvailable(mActivity)) {
					final String nameString = username.getText().toString();
					final String passwordString = password.getText()
							.toString();
					final String repasswordString = repassword.getText()
							.toString();
					XinydDebug.log(TAG, "[" + nameString + "]", 3);
					if (nameString == null || nameString.isEmpty()) {
						XinydToastUtil.showMessage(mActivity,
								XinydUtils.getWords("usernameEmpty"));
						registDialog.dismiss();
					} else {
						// The first character must be a letter or digit, followed by letters,
						// digits or the punctuation in the middle class. For example "ab.cd@x"
						// matches, while ".abcdef" fails on its first character.
						String tmp = "^[A-Za-z0-9]+[A-Za-z0-9-._@]*[A-Za-z0-9]*$";
						Pattern pattern = Pattern.compile(tmp);
						Matcher matcher = pattern.matcher(nameString);
						if (!matcher.matches()) {
							XinydToastUtil.showMessage(mActivity,
									XinydUtils.getWords("usernameInvalid"));
							registDialog.dismiss();
						} else if (nameString.length() < 6
								|| nameString.length() > 50) {
							XinydToastUtil.showMessage(mActivity,
									XinydUtils.getWords("usernameLength"));
							registDialog.dismiss();
						} else if (passwordString == null
								|| passwordString.isEmpty()) {
							XinydToastUtil.showMessage(mActivity,
									XinydUtils.getWords("passwordEmpty"));
							registDialog.dismiss();
						} else if (!Pattern.compile("[A-Za-z0-9]{6,15}")
								.matcher(passwordString).matches()) {
							XinydToastUtil.showMessage(mActivity,
									XinydUtils.getWords("passwordInvalid"));
							registDialog.dismiss();
						} else if (passwordString.length() < 6
								|| passwordString.length() > 15) {
							XinydToastUtil.showMessage(mActivity,
									XinydUtils.getWords("passwordLength"));
							registDialog.dismiss();
						} else if (!passwordString.equals(repasswordString)) {
							XinydToastUtil.showMessage(mActivity,
									XinydUtils.getWords("passwordInconsistent"));
							registDialog.dismiss();
						} else {
							// The request runs off the UI thread. The worker reads only the final
							// strings copied above and the shared fields.
							new Thread(new Runnable() {
								@Override
								public void run() {
									Map<String, String> params = new HashMap<String, String>();
									params.put("login_email", nameString);
									params.put("password", passwordString);
									params.put("repassword", repasswordString);
									XinydDebug.log(TAG, params.keySet().toString(),
											3);
									XinydDebug.log(TAG, "loging_url:"
											+ Constant.platformURL,
											3);
									// Sent with the request, and on success shifted into the
									// response code passed to mXydLoginListener.
									int mid = 0;
									boolean is_update = mInhAttr
											.getBoolean("anony");
									// With "anony" set, the request upgrades the account named by
									// the bundle's "uid" rather than creating a new one.
									if (is_update) {
										params.put("uid",
												mInhAttr.getString("uid"));
										mid = XinydMid.mid("anony_update");
									} else {
										if (!mInhAttr.getBoolean("anony")) {
											// Register mode drops the current user's session
											// before creating the new account and tags the request
											// with Constant.gameID.
											Constant.CURRENT_USER
													.getSession().clearSession();
											params.put("game_source",
													String.valueOf(Constant.gameID));
											mid = XinydMid.mid("register_platform");
										}
									}

									try {
										String result = XinydUtils
												.makeRequest(
														Constant.platformURL,
														params, mid);
										JSONObject resultJsonObject = new JSONObject(
												result);
										// getInt throws JSONException when error_code is absent,
										// which leads to the generic exception toast below.
										int retcode = resultJsonObject
												.getInt("error_code");
										if (retcode == 0) {
											String uid = resultJsonObject
													.getString("uid");
											XinydUser sessionUser = new XinydUser();
											String login_email = resultJsonObject
													.getString("login_email");
											sessionUser.setUserId(uid);
											XinydUser.UserSession session = sessionUser
													.getSession();
											// Session values come from getLoginSession with the
											// same params and the register_platform mid in both
											// modes, and are copied field by field into the new
											// user's session.
											XinydUser.UserSession cur_session = XinydUtils
													.getLoginSession(
															params,
															XinydMid.mid("register_platform"),
															0);
											session.setSID(cur_session.getSID());
											session.setTOKEN(cur_session
													.getToken());
											session.setUID(cur_session.getUID());
											session.setUNAME(cur_session
													.getUNAME());
											sessionUser
													.setUserType(XinydUserType.TYPE_NORMAL);
											sessionUser.setEmail(login_email);
											sessionUser.setVisiable(1);
											sessionUser
													.setPassword(passwordString);
											// Stored in seconds, for example 1700000000123 ms
											// becomes 1700000000.
											sessionUser
													.setLastLoginTime(System
															.currentTimeMillis() / 1000);

											// 注册后更新UserTable
											UserDBManager
													.insertUser(mActivity,
															sessionUser);
											Constant.CURRENT_USER = sessionUser;
											Constant.CURRENT_USER
													.setPassword("");

											XinydTracking
													.registerTracking(sessionUser);
											registDialog.dismiss();
											// Only posts the removal to the UI thread, so
											// doAfterLogin and the login listener below may run
											// before the view is actually gone.
											removeWindow(1,
													"注册并登录");
											XinydUtils.doAfterLogin();
											if (Constant.mXydLoginListener != null) {
												Constant.mXydLoginListener
														.onComplete(
																new XinydResponse(
																		mid << 16,
																		"success",
																		null),
																Constant.CURRENT_USER);
											}
										} else if (retcode == 7) {
											// Codes 7 and 14 and the default branch all show
											// error_msg. They differ only in which word key is
											// offered as the alternative text.
											if (is_update) {
												String msg = resultJsonObject
														.optString("error_msg");
												XinydToastUtil
														.showMessage(
																mActivity,
																msg != null ? msg
																		: XinydUtils
																				.getWords("registFailedDetail"));
											} else {
												String msg = resultJsonObject
														.optString("error_msg");
												XinydToastUtil
														.showMessage(
																mActivity,
																msg != null ? msg
																		: XinydUtils
																				.getWords("registFailed"));
											}
											registDialog.dismiss();
										} else if (retcode == 14) {
											String msg = resultJsonObject
													.optString("error_msg");
											XinydToastUtil
													.showMessage(
															mActivity,
															msg != null ? msg
																	: XinydUtils
																			.getWords("registFailedDetail"));
											registDialog.dismiss();
										} else {
											String msg = resultJsonObject
													.optString("error_msg");
											XinydToastUtil
													.showMessage(
															mActivity,
															msg != null ? msg
																	: XinydUtils
																			.getWords("registFailed"));
											registDialog.dismiss();
										}
									} catch (JSONException e) {
										XinydToastUtil.showMessage(mActivity,
												XinydUtils.getWords("exception"));
										registDialog.dismiss();
										XinydDebug.log(TAG, e.getMessage(),
												-2);
										e.printStackTrace();
									} catch (IOException e) {
										XinydToastUtil.showMessage(mActivity,
												XinydUtils.getWords("exception"));
										registDialog.dismiss();
										XinydDebug.log(TAG, e.getMessage(),
												-2);
										e.printStackTrace();
									}

								}
							}).start();
						}
					}
				} else {
					// With no network the dialog is just dismissed and only a debug line is
					// logged, so the user sees no message.
					XinydDebug.log(TAG,
							"network error:please check network",
							3);
					registDialog.dismiss();
				}
			}
		});

		// Checks the flag as well as the button, because the button reference can remain from a
		// previous bind-mode build.
		if (fButton != null && hasFbAndGgBind) {
			fButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					registDialog.show();
					// All three callbacks dismiss the dialog. Failures forward their code and text
					// to mXydLoginListener, while success closes the form with type 1.
					FacebookUtils
							.bindFacebookUser(new Xinyd.TpBindListener() {

								@Override
								public void onException(int mid, Exception e) {
									registDialog.dismiss();
									// Toasts go through Constant.activity here, not mActivity.
									XinydToastUtil.showMessage(
											Constant.activity,
											XinydUtils.getWords("exception"));
									if (Constant.mXydLoginListener != null) {
										Constant.mXydLoginListener.onFail(mid,
												e.getMessage());
									}
								}

								@Override
								public void onFailed(int response,
										String console, String errorMsg) {
									registDialog.dismiss();
									XinydToastUtil.showMessage(
											Constant.activity,
											console);
									if (Constant.mXydLoginListener != null) {
										Constant.mXydLoginListener.onFail(
												response, console);
									}
								}

								@Override
								public void onComplete(String code) {
									XinydUtils.logE("regist window fb bind success");
									registDialog.dismiss();
									removeWindow(1,
											"注册并登录");
									if (Constant.mXydLoginListener != null) {
										// Reports code 0 here, while password registration reports
										// mid << 16. Constant.CURRENT_USER is passed as-is,
										// without this window setting it.
										Constant.mXydLoginListener.onComplete(
												new XinydResponse(0,
														"success", null),
												Constant.CURRENT_USER);
									}
								}
							});
				}
			});
		}

		if (gButton != null && hasFbAndGgBind) {
			gButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					registDialog.show();
					// Mirrors the bind handler above, calling XinydGoogleUtils.bindGoogleUser with
					// the same dismiss, toast and listener reporting in each callback.
					XinydGoogleUtils
							.bindGoogleUser(new Xinyd.TpBindListener() {

								@Override
								public void onException(int mid, Exception e) {
									registDialog.dismiss();
									XinydToastUtil.showMessage(
											Constant.activity,
											XinydUtils.getWords("exception"));
									if (Constant.mXydLoginListener != null) {
										Constant.mXydLoginListener.onFail(mid,
												e.getMessage());
									}
								}

								@Override
								public void onFailed(int response,
										String console, String errorMsg) {
									registDialog.dismiss();
									XinydToastUtil.showMessage(
											Constant.activity,
											console);
									if (Constant.mXydLoginListener != null) {
										Constant.mXydLoginListener.onFail(
												response, console);
									}
								}

								@Override
								public void onComplete(String code) {
									registDialog.dismiss();
									removeWindow(1,
											"注册并登录");
									if (Constant.mXydLoginListener != null) {
										Constant.mXydLoginListener.onComplete(
												new XinydResponse(0,
														"success", null),
												Constant.CURRENT_USER);
									}
								}
							});
				}
			});
		}
	}

	/**
	 * Returns null before createWindow and after removeWindow has run.
	 */
	public View getWindow() {
		return mWindow;
	}

	/**
	 * Only ever switches bind mode on: a bundle without "anony" leaves the flag as it was. The
	 * change shows only after removeWindow, since createWindow returns the cached view until then.
	 */
	public void updateInhAttr(Bundle inhAttr) {
		mInhAttr = inhAttr;
		if (inhAttr.getBoolean("anony")) {
			hasFbAndGgBind = true;
		}
	}
}

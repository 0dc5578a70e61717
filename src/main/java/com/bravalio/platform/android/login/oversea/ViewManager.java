/*
 * Builds the login views in code and keeps one FrameLayout added to the activity's WindowManager
 * as an application panel. addView builds the requested view, creates and adds the panel the first
 * time, and swaps its content. codeViews is non-null only while the verification code view is the
 * shown view, which is how LoginManager tells where a result arrived. The choose-account view
 * works with AccountAdapter, which reports the selected user through setChooseAccount_user and
 * uses this class's delete confirmation. removeAll takes the panel off the screen, and the next
 * addView builds a fresh one.
 */
package com.bravalio.platform.android.login.oversea;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravalio.platform.android.Constant;
import com.bravalio.platform.android.Constant.ViewIdSetting;
import com.bravalio.platform.android.model.XinydUser;
import com.bravalio.platform.android.utility.XinydPictureUtils;
import com.bravalio.platform.android.utility.XinydUtils;

/**
 * Builds and swaps the oversea login views in one panel window over the game: each addView
 * replaces the shown view, except the delete confirmation, which goes over the account list. Sizes
 * are in design units of a 1080 wide screen.
 */
public class ViewManager {
	private Activity activity;
	private LoginManager loginManager;
	/**
	 * Null while no panel is on screen. addView creates it and removeAll clears it.
	 */
	private FrameLayout window = null;
	/**
	 * Set by the account adapter when a stored account is selected. The choose-account login
	 * button passes it to loginAccount.
	 */
	private XinydUser chooseAccount_user = null;
	/**
	 * Kept so the delete confirmation's OK button can call back into the adapter that asked for
	 * it.
	 */
	private AccountAdapter accountAdapter = null;
	/**
	 * Non-null only while the verification code view is shown. addView clears it and
	 * verificationCodeView sets it.
	 */
	private EditText[] codeViews = null;

	public ViewManager(Activity activity, LoginManager loginManager) {
		this.activity = activity;
		this.loginManager = loginManager;
	}

	public void setChooseAccount_user(XinydUser user) {
		this.chooseAccount_user = user;
	}

	/**
	 * Drawable by name from Constant.resPackageName; throws when the name is missing.
	 */
	public Drawable getDrawableFromResource(String name) {
		return XinydPictureUtils.getDrawableFromResource(activity, name);
	}

	/**
	 * Design units to pixels: the screen's shorter side counts as 1080.
	 */
	public int dp2px(int dp) {
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		// Multiplying before dividing keeps precision. On a 1080x1920 screen dp2px(40) is 40, and
		// on 720x1280 it is 40 * 720 / 1080 = 26 after integer division.
		return dp * Math.min(metrics.widthPixels, metrics.heightPixels) / 1080;
	}

	public void addView(ViewType viewType) {
		// The confirmation is layered over the current content without clearing it or codeViews.
		// The panel must already exist, as it does under the choose-account view.
		if (viewType == ViewType.CONFIRM_DELETE_ACCOUNT) {
			window.addView(confirmDeleteView());
			return;
		}
		// Cleared before any other view is built, so a result arriving later is not taken as a
		// reply to the code view.
		codeViews = null;
		View view;
		switch (viewType) {
		case FIRST_LOGIN:
			view = firstLoginView();
			break;
		case BIND_PHONE_NUMBER:
			view = bindPhoneNumberView();
			break;
		case CHOOSE_ACCOUNT:
			view = chooseAccountView();
			break;
		case VERIFICATION_CODE:
			view = verificationCodeView();
			break;
		// Covers LOGIN_SUCCESS, the only remaining type.
		default:
			view = loginSuccessView();
			break;
		}
		if (window == null) {
			window = new FrameLayout(activity);
			// 1000 units wide out of 1080 and as tall as its content, centred. FLAG_KEEP_SCREEN_ON
			// keeps the display on while the panel shows.
			WindowManager.LayoutParams params = new WindowManager.LayoutParams(
					dp2px(1000), WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
					PixelFormat.TRANSLUCENT);
			params.gravity = Gravity.CENTER;
			activity.getWindowManager().addView(window, params);
		}
		// Removing all children also drops a delete confirmation still layered on top.
		window.removeAllViews();
		window.addView(view);
	}

	/**
	 * Closes the window with whatever view it shows.
	 */
	void removeAll() {
		// A second call does nothing, as when the success view's timer fires after the panel was
		// already closed.
		if (window != null) {
			activity.getWindowManager().removeView(window);
			// Forgetting the panel makes the next addView create and add a new one.
			window = null;
		}
	}

	boolean showsCodeView() {
		return codeViews != null;
	}

	/**
	 * Empties the code boxes, when the code view shows, for another code.
	 */
	void clearCodeViews() {
		if (codeViews != null) {
			for (EditText codeView : codeViews) {
				codeView.setText("");
			}
			// Each setText("") fires the box's watcher, but the joined code is then shorter than
			// six and the box is empty, so nothing is sent and focus does not move.
			codeViews[0].requestFocus();
		}
	}

	private View firstLoginView() {
		LinearLayout view = column();
		logo(view, ViewIdSetting.LOGIN_VIEW_FIRST_LOGIN_LOGO);
		final EditText phoneView = phoneNumberView(view);
		button(view, ViewIdSetting.LOGIN_VIEW_FIRST_LOGIN_NEXT_STEP_BUTTON, XinydUtils.getWords("nextStep")).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The number is trimmed here, before nextStep checks it for emptiness.
				loginManager.nextStep(phoneView.getText().toString().trim());
			}
		});
		TextView moreLogin = text(view, ViewIdSetting.LOGIN_VIEW_FIRST_LOGIN_MORE_LOGIN_TEXT, XinydUtils.getWords("moreLogin"));
		final Button guestButton = button(view, View.NO_ID, XinydUtils.getWords("fastLogin"));
		guestButton.setCompoundDrawablesWithIntrinsicBounds(getDrawableFromResource("guest_icon"), null, null, null);
		// The guest button stays hidden until "more login" is tapped.
		guestButton.setVisibility(View.GONE);
		moreLogin.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				guestButton.setVisibility(View.VISIBLE);
			}
		});
		guestButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				loginManager.guestLogin();
			}
		});
		return view;
	}

	private View bindPhoneNumberView() {
		LinearLayout view = column();
		text(view, ViewIdSetting.LOGIN_VIEW_BIND_PHONE_NUMBER_BIND_PHONE_TEXT,
				XinydUtils.getWords(loginManager.isChangeBind() ? "changeBindPhone" : "bindPhone"));
		text(view, ViewIdSetting.LOGIN_VIEW_BIND_PHONE_NUMBER_UPGRADE_ACCOUNT_TEXT, XinydUtils.getWords("upgradeAccount"));
		// Uses the same phone field and id as the first-login view; only one of the two is ever
		// shown.
		final EditText phoneView = phoneNumberView(view);
		button(view, ViewIdSetting.LOGIN_VIEW_BIND_PHONE_NUMBER_LOGIN_BUTTON, XinydUtils.getWords("nextStep")).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The same nextStep as the first-login view. LoginManager's doRequestListener
				// decides later whether the code binds or logs in.
				loginManager.nextStep(phoneView.getText().toString().trim());
			}
		});
		return view;
	}

	/**
	 * The selected account with an expand arrow over the list of the others (AccountAdapter), and
	 * the login button for the selected one.
	 */
	private View chooseAccountView() {
		LinearLayout view = column();
		logo(view, ViewIdSetting.LOGIN_VIEW_CHOOSE_ACCOUNT_LOGO);
		RelativeLayout accountLayout = new RelativeLayout(activity);
		view.addView(accountLayout);
		TextView accountView = new TextView(activity);
		accountView.setId(ViewIdSetting.LOGIN_VIEW_CHOOSE_ACCOUNT_ACCOUNT_VIEW);
		accountView.setTextColor(Color.rgb(49, 49, 49));
		accountView.setTextSize(TypedValue.COMPLEX_UNIT_PX, dp2px(40));
		accountView.setGravity(Gravity.CENTER_VERTICAL);
		accountView.setCompoundDrawablePadding(dp2px(30));
		// The selected account fills a 160-unit row. The arrow sits at its right, and the list
		// opens below it.
		accountLayout.addView(accountView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, dp2px(160)));
		ImageView expandImage = new ImageView(activity);
		expandImage.setImageDrawable(getDrawableFromResource("down"));
		RelativeLayout.LayoutParams expandParams = new RelativeLayout.LayoutParams(dp2px(160), dp2px(160));
		expandParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		accountLayout.addView(expandImage, expandParams);
		final ListView listView = new ListView(activity);
		listView.setVisibility(View.GONE);
		// The list is 160 units high and scrolls within that height.
		RelativeLayout.LayoutParams listParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, dp2px(160));
		listParams.addRule(RelativeLayout.BELOW, ViewIdSetting.LOGIN_VIEW_CHOOSE_ACCOUNT_ACCOUNT_VIEW);
		accountLayout.addView(listView, listParams);
		// The adapter receives the row, arrow and list views so it can show the selected account
		// and report it through setChooseAccount_user.
		accountAdapter = new AccountAdapter(activity, loginManager, this, listView, accountView, expandImage);
		listView.setAdapter(accountAdapter);
		expandImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				listView.setVisibility(listView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			}
		});
		button(view, View.NO_ID, XinydUtils.getWords("login")).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passes whichever account the adapter last selected.
				loginManager.loginAccount(chooseAccount_user);
			}
		});
		return view;
	}

	private View confirmDeleteView() {
		final LinearLayout view = column();
		// A clickable confirmation takes the touches, so they do not reach the account list under
		// it in the same FrameLayout.
		view.setClickable(true);
		text(view, View.NO_ID, XinydUtils.getWords("message"));
		button(view, View.NO_ID, XinydUtils.getWords("ok")).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The confirmation goes first, then the adapter deletes the account it marked for
				// deletion.
				window.removeView(view);
				accountAdapter.deleteUser();
			}
		});
		button(view, View.NO_ID, XinydUtils.getWords("cancel")).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				window.removeView(view);
			}
		});
		return view;
	}

	/**
	 * Six one-digit boxes; the code goes to the login manager once all six are filled.
	 */
	private View verificationCodeView() {
		LinearLayout view = column();
		text(view, ViewIdSetting.LOGIN_VIEW_VERIFICATION_CODE_PROMPT_TEXT, XinydUtils.getWords("codePrompt"));
		text(view, ViewIdSetting.LOGIN_VIEW_VERIFICATION_CODE_PHONE_NUMBER_TEXT, loginManager.getPhoneNumber());
		LinearLayout boxes = new LinearLayout(activity);
		view.addView(boxes);
		// The local array is captured by every box's watcher. It becomes the field only once all
		// six boxes exist.
		final EditText[] codeViews = new EditText[6];
		for (int i = 0; i < 6; i++) {
			final int index = i;
			codeViews[i] = new EditText(activity);
			// The boxes take consecutive ids, starting at VERIFICATION_CODE_VIEW_1.
			codeViews[i].setId(ViewIdSetting.LOGIN_VIEW_VERIFICATION_CODE_VERIFICATION_CODE_VIEW_1 + i);
			codeViews[i].setInputType(InputType.TYPE_CLASS_NUMBER);
			// One character per box. Together with the number input type, each box holds one
			// digit.
			codeViews[i].setFilters(new InputFilter[] {new InputFilter.LengthFilter(1)});
			codeViews[i].setGravity(Gravity.CENTER);
			// Zero width with weight 1 splits the row equally among the six boxes.
			boxes.addView(codeViews[i], new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			codeViews[i].addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					// Every change rebuilds the whole code from all six boxes, so editing any box
					// is counted.
					StringBuilder code = new StringBuilder();
					for (EditText codeView : codeViews) {
						code.append(codeView.getText());
					}
					// Typing into box index 2 moves focus to index 3. The last box, index 5, keeps
					// focus, and emptying a box moves nothing.
					if (s.length() > 0 && index < 5) {
						codeViews[index + 1].requestFocus();
					}
					// The code reaches six characters only when every box holds a digit. For
					// example, boxes 1 2 3 4 5 6 send "123456".
					if (code.length() == 6) {
						loginManager.sendCode(code.toString());
					}
				}
			});
		}
		text(view, ViewIdSetting.LOGIN_VIEW_VERIFICATION_CODE_USER_AGREEMENT_TEXT_1, XinydUtils.getWords("phoneAgreement"));
		// Assigned last, so showsCodeView turns true only after the code view is fully built.
		this.codeViews = codeViews;
		return view;
	}

	/**
	 * The current user's name and a welcome; the window closes by itself after two seconds.
	 */
	private View loginSuccessView() {
		LinearLayout view = column();
		// Reads Constant.CURRENT_USER, which login() sets before showLoginResult adds this view.
		text(view, ViewIdSetting.LOGIN_VIEW_LOGIN_SUCCESS_ACCOUNT_VIEW, Constant.CURRENT_USER.getEmail());
		text(view, ViewIdSetting.LOGIN_VIEW_LOGIN_SUCCESS_WELCOME_VIEW, XinydUtils.getWords("welcome"));
		// Posted on the main looper. After 2000 ms removeAll closes the panel, together with
		// whatever view it shows by then.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				removeAll();
			}
		}, 2000);
		return view;
	}

	private LinearLayout column() {
		LinearLayout view = new LinearLayout(activity);
		view.setOrientation(LinearLayout.VERTICAL);
		view.setBackgroundColor(Color.WHITE);
		// 40 units of padding on every side of each view.
		view.setPadding(dp2px(40), dp2px(40), dp2px(40), dp2px(40));
		return view;
	}

	private void logo(LinearLayout parent, int id) {
		ImageView logo = new ImageView(activity);
		logo.setId(id);
		logo.setImageDrawable(getDrawableFromResource(XinydUtils.getPlatformLogoName()));
		// Full width and 160 units high, with the logo drawable named by
		// XinydUtils.getPlatformLogoName.
		parent.addView(logo, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp2px(160)));
	}

	private TextView text(LinearLayout parent, int id, String text) {
		TextView textView = new TextView(activity);
		textView.setId(id);
		textView.setText(text);
		textView.setTextColor(Color.rgb(49, 49, 49));
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, dp2px(40));
		parent.addView(textView);
		return textView;
	}

	private Button button(LinearLayout parent, int id, String text) {
		Button button = new Button(activity);
		button.setId(id);
		button.setText(text);
		parent.addView(button);
		return button;
	}

	private EditText phoneNumberView(LinearLayout parent) {
		EditText phoneView = new EditText(activity);
		// Both number views share this id, which is harmless because only one is in the panel at a
		// time.
		phoneView.setId(ViewIdSetting.LOGIN_VIEW_FIRST_LOGIN_PHONE_NUMBER_VIEW);
		phoneView.setHint(XinydUtils.getWords("phoneNumber"));
		phoneView.setInputType(InputType.TYPE_CLASS_PHONE);
		parent.addView(phoneView);
		return phoneView;
	}

	public enum ViewType {
		FIRST_LOGIN, BIND_PHONE_NUMBER, CHOOSE_ACCOUNT, VERIFICATION_CODE, LOGIN_SUCCESS, CONFIRM_DELETE_ACCOUNT
	}
}

/*
 * Builds a 250dp-wide, centred login panel in code and adds it straight to the activity's
 * WindowManager. showWindow calls createWindow, which builds the views once, prefills the name
 * from the inherited bundle and wires the buttons. The login button checks the fields on the UI
 * thread. login then runs on a new thread: it posts the request, stores and publishes the new user
 * on success, and closes the panel through removeWindow, which always goes back to the UI thread
 * and reports a close code to the listener. Every outcome is also passed to
 * Constant.mXydLoginListener as an XinydResponse.
 */
package com.bravalio.platform.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.bravalio.platform.android.Navigate.OnWindowEventListener;
import com.bravalio.platform.android.fb.NewFBFunction;
import com.bravalio.platform.android.model.XinydUser;
import com.bravalio.platform.android.model.XinydUser.XinydUserType;
import com.bravalio.platform.android.model.XinydUser.UserSession;
import com.bravalio.platform.android.utility.UserDBManager;
import com.bravalio.platform.android.utility.XinydDebug;
import com.bravalio.platform.android.utility.XinydToastUtil;
import com.bravalio.platform.android.utility.XinydUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Platform-account login window opened from Navigate (Login without stored accounts, "other
 * account", or a stored account that the server refused with 403). It logs in with
 * platform_user_login; back returns to the navigate window.
 */
public class LoginWindow {

    private static final String TAG = "LoginWindow";

    /**
     * Root view once createWindow has run. It is both the cache that makes createWindow return the
     * same view and the view that removeWindow detaches; while it is null, removeWindow does
     * nothing.
     */
    private View mWindow;
    private Activity mActivity;
    private EditText username, password;
    private Button loginButton;
    private ImageView logo;
    private ImageButton backButton;

    /**
     * Created in createWindow, shown before the request and dismissed on every outcome of login.
     */
    private Dialog loginDialog;
    private OnWindowEventListener listener;

    /**
     * Bundle handed over by the opener; only isLoginFailed and username are read, and it is
     * dropped when the window closes.
     */
    private Bundle mInhAttr;

    public LoginWindow(Activity mActivity, Bundle inhAttr, OnWindowEventListener listener) {
        this.mActivity = mActivity;
        this.mInhAttr = inhAttr;
        this.listener = listener;
    }

    public void showWindow(boolean isLandscape) {
        // A negative requested orientation (SCREEN_ORIENTATION_UNSPECIFIED is -1) means the
        // activity has not fixed one, so the panel locks it to match isLandscape; an orientation
        // the activity already requested is left alone.
        if (mActivity.getRequestedOrientation() < 0) {
            int initOrientation = isLandscape ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            mActivity.setRequestedOrientation(initOrientation);
        }
        try {
            View window = createWindow();
            // 250dp wide and as tall as its content, as an application panel over the activity;
            // FLAG_FORCE_NOT_FULLSCREEN keeps the status bar visible while it is up.
            WindowManager.LayoutParams mLayoutparam = new WindowManager.LayoutParams(
                    XinydUtils.dip2px(mActivity, 250),
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                    PixelFormat.TRANSLUCENT);
            mLayoutparam.gravity = Gravity.CENTER;
            // Any failure here, from building the views or adding them, is only printed, so the
            // caller gets no sign that the panel did not appear.
            mActivity.getWindowManager().addView(window, mLayoutparam);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void removeWindow(final int type, final String msg) {
        if (mWindow != null && mActivity != null) {
            // login calls this from its worker thread, and views added through the WindowManager
            // are removed on the UI thread, so the work is posted there.
            mActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    try {
                        mActivity.getWindowManager().removeView(mWindow);
                        // Order matters: the view is detached first, then the bundle is dropped,
                        // then the listener gets the type and message with a null extra, and last
                        // the navigation bar is hidden again.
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

    public View createWindow() {
        // Returning the cached view means the views, dialog and listeners are built only once per
        // LoginWindow, however often this is called.
        if (mWindow != null) {
            return mWindow;
        }
        // The dialog is built before initListener runs, so it always exists by the time the login
        // button can be pressed.
        loginDialog = XinydUtils.createLoadingDialog(mActivity, XinydUtils.getWords("logining"));
        LinearLayout ll1 = new LinearLayout(mActivity);// main
        ll1.setId(Constant.ViewIdSetting.LOGIN_WINDOW_LL1);
        LinearLayout ll2 = new LinearLayout(mActivity);
        ll2.setId(Constant.ViewIdSetting.LOGIN_WINDOW_LL2);
        RelativeLayout rl = new RelativeLayout(mActivity);
        username = new EditText(mActivity);
        password = new EditText(mActivity);
        loginButton = new Button(mActivity);
        backButton = new ImageButton(mActivity);
        logo = new ImageView(mActivity);

        ll1.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        // Alpha 102 of 255 is about 40% opaque black behind the form.
        ll1.setBackgroundColor(Color.argb(102, 0, 0, 0));
        ll1.setOrientation(LinearLayout.VERTICAL);
        ll2.setBackgroundColor(Color.TRANSPARENT);
        ll2.setOrientation(LinearLayout.VERTICAL);

        // back and logo
        rl.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        backButton.setBackgroundColor(Color.TRANSPARENT);
        // Drawables are looked up by name in Constant.resPackageName at run time; an unknown name
        // gives id 0, getDrawable then throws, and the failure ends in showWindow's catch.
        backButton.setImageDrawable(mActivity.getResources().
                getDrawable(mActivity.getResources().getIdentifier("back", "drawable", Constant.resPackageName)));
        RelativeLayout.LayoutParams back_params = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                XinydUtils.dip2px(mActivity, 33));
        // These margins and paddings are raw pixels, unlike the dip2px sizes, so they shrink on
        // denser screens.
        back_params.leftMargin = 10;
        back_params.rightMargin = 10;
        back_params.topMargin = 10;
        backButton.setLayoutParams(back_params);
        backButton.setPadding(8, 8, 8, 8);
        backButton.setId(Constant.ViewIdSetting.LOGIN_WINDOW_BACK);

        logo.setImageDrawable(mActivity.getResources().getDrawable(mActivity.getResources()
                .getIdentifier(XinydUtils.getPlatformLogoName(), "drawable", Constant.resPackageName)));
        RelativeLayout.LayoutParams logo_params = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                XinydUtils.dip2px(mActivity, 34));
        logo_params.topMargin = 20;
        logo_params.addRule(RelativeLayout.ALIGN_TOP, Constant.ViewIdSetting.LOGIN_WINDOW_LL1);
        // RIGHT_OF places the logo after the back button, which needs the LOGIN_WINDOW_BACK id set
        // on the button above.
        logo_params.addRule(RelativeLayout.RIGHT_OF, Constant.ViewIdSetting.LOGIN_WINDOW_BACK);
        logo.setLayoutParams(logo_params);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // RelativeLayout resolves its rules by id, so adding the logo before the back button still
        // lays out correctly.
        rl.addView(logo);
        rl.addView(backButton);

        // Both fields get the same 220x40dp box with a named icon on their left; only the icon
        // differs.
        setInputLook(username, "user_name_indi");
        setInputLook(password, "password_indi");
        // 129 is TYPE_CLASS_TEXT (1) plus TYPE_TEXT_VARIATION_PASSWORD (128), so the typed
        // password is masked.
        password.setInputType(129);//设置输入类型

        LinearLayout.LayoutParams button_params = new LinearLayout.LayoutParams(
                XinydUtils.dip2px(mActivity, 220),
                XinydUtils.dip2px(mActivity, 40));
        button_params.topMargin = 30;
        button_params.bottomMargin = 20;
        button_params.gravity = Gravity.CENTER_HORIZONTAL;
        loginButton.setLayoutParams(button_params);
        loginButton.setTextSize(15);
        loginButton.setGravity(Gravity.CENTER);
        loginButton.setPadding(0, 0, 0, 0);
        loginButton.setTextColor(Color.rgb(0, 0, 0));
        loginButton.setTypeface(Typeface.SANS_SERIF);
        loginButton.setBackgroundDrawable(mActivity.getResources()
                .getDrawable(mActivity.getResources()
                        .getIdentifier("fast_login", "drawable", Constant.resPackageName)));

        // Final tree: ll1, with the dim background, holds ll2, which stacks the back/logo row, the
        // two fields and the button.
        ll2.addView(rl);
        ll2.addView(username);
        ll2.addView(password);
        ll2.addView(loginButton);
        ll1.addView(ll2);

        username.setHint(XinydUtils.getWords("username"));
        password.setHint(XinydUtils.getWords("password"));
        loginButton.setText(XinydUtils.getWords("login"));

        // mWindow is set before initViewText and initListener, which work on the fields built
        // above.
        mWindow = ll1;
        initViewText();
        initListener();
        return mWindow;
    }

    private void setInputLook(EditText input, String indicator) {
        LinearLayout.LayoutParams input_params = new LinearLayout.LayoutParams(
                XinydUtils.dip2px(mActivity, 220),
                XinydUtils.dip2px(mActivity, 40));
        input_params.topMargin = 10;
        input_params.gravity = Gravity.CENTER_HORIZONTAL;
        input.setLayoutParams(input_params);
        Drawable drawable = mActivity.getResources()
                .getDrawable(mActivity.getResources()
                        .getIdentifier(indicator, "drawable", Constant.resPackageName));
        // setCompoundDrawables draws nothing without bounds, so the bounds are set to the
        // drawable's own minimum size.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        input.setCompoundDrawables(drawable, null, null, null);
        input.setBackgroundDrawable(mActivity.getResources()
                .getDrawable(mActivity.getResources()
                        .getIdentifier("shape", "drawable", Constant.resPackageName)));// 设置背景
        input.setTypeface(Typeface.SANS_SERIF);
        input.setSingleLine(true);
        input.setTextColor(Color.rgb(0, 0, 0));
        // Text size follows the current language; the two pairs are passed as they stand to
        // SetTextViewFromLanguage.
        XinydUtils.SetTextViewFromLanguage(mActivity, input, new int[]{8, 30}, new int[]{10, 25});
        input.setPadding(8, 8, 8, 8);
        input.setGravity(Gravity.CENTER_VERTICAL);
    }

    private void initListener() {
        backButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // WINDOW_RETURN_NAVIGATE is the close code the Navigate listener receives; the
                // message is only a label.
                removeWindow(Navigate.WindowEventCode.WINDOW_RETURN_NAVIGATE, "返回navigate");
            }
        });

        loginButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                final String name = username.getText().toString();
                final String pass = password.getText().toString();
                // The checks run in order and stop at the first failure with a toast: empty name,
                // then empty password, then name format. Nothing is sent until all of them pass.
                if (TextUtils.isEmpty(name)) {
                    XinydToastUtil.showMessage(mActivity, XinydUtils.getWords("usernameEmpty"));
                    return;
                }
                if (TextUtils.isEmpty(pass)) {
                    XinydToastUtil.showMessage(mActivity, XinydUtils.getWords("passwordEmpty"));
                    return;
                }
                // rule -> 第一位和最后一位必须是数字或则英文，中间可以包含数字\英文\.\-\_\@
                Matcher matcher = Pattern.compile("[A-Za-z0-9]+[A-Za-z0-9-._@]*[A-Za-z0-9]").matcher(name);
                // matches() needs the whole name to fit, and the pattern needs at least two
                // characters. "ab" and "a_b@c" pass, while "a" and ".ab" fail.
                if (!matcher.matches()) {
                    XinydToastUtil.showMessage(mActivity, XinydUtils.getWords("usernameInvalid"));
                    return;
                }
                // The dialog is shown, and any Facebook login held by NewFBFunction is ended, on
                // the UI thread before the request starts.
                loginDialog.show();
                NewFBFunction.getInstance(mActivity).logout();
                // The request blocks on the network, so it runs off the UI thread with the name
                // and password that were checked above.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        login(name, pass);
                    }
                }).start();
            }
        });
    }

    private void login(String name, String pass) {
        XinydDebug.log(TAG, "启动登录", 4);
        // the new account's session comes back in the cookies, so the old one is not sent
        Constant.CURRENT_USER.getSession().clearSession();
        // Sent as login_email and password; the same map and mid are reused below by
        // getLoginSession to read the session.
        Map<String, String> requestParams = new HashMap<String, String>();
        requestParams.put("login_email", name);
        requestParams.put("password", pass);
        int mid = XinydMid.mid("platform_user_login");
        try {
            // An IOException from the request, or any JSON parse or missing-key error (a missing
            // uid included), ends in loginFailed and leaves the window open.
            String res = XinydUtils.makeRequest(Constant.platformURL, requestParams, mid);
            JSONObject json = new JSONObject(res);
            int error_code = json.getInt("error_code");
            // error_code 0 is the only success. Any other value keeps the window open and shows
            // the server's message, so the user can try again.
            if (error_code == 0) {
                XinydUser newUser = new XinydUser();
                // The session fields come from getLoginSession, not from this response; only uid
                // is read from json.
                UserSession curUserSession = XinydUtils.getLoginSession(requestParams, mid, 0);
                newUser.setUserType(XinydUserType.TYPE_NORMAL);
                newUser.setEmail(name);
                newUser.setPassword(pass);
                newUser.setUserId(json.getString("uid"));
                UserSession session = newUser.getSession();
                session.setSID(curUserSession.getSID());
                session.setTOKEN(curUserSession.getToken());
                session.setUID(curUserSession.getUID());
                session.setUNAME(curUserSession.getUNAME());
                // Seconds since the epoch, not milliseconds.
                newUser.setLastLoginTime(System.currentTimeMillis() / 1000);
                UserDBManager.insertUser(mActivity, newUser);
                // The user is stored and becomes Constant.CURRENT_USER before the window closes
                // and before doAfterLogin and the listener run, so both see the new account.
                Constant.CURRENT_USER = newUser;
                XinydTracking.loginTracking(newUser);

                loginDialog.dismiss();
                removeWindow(Navigate.WindowEventCode.WINDOW_CLOSE, "登录成功");
                XinydUtils.doAfterLogin();
                if (Constant.mXydLoginListener != null) {
                    // The success code is mid << 16 with zero low bits; for example, mid 3 gives
                    // 0x30000, whose short error code is 0.
                    Constant.mXydLoginListener.onComplete(new XinydResponse(mid << 16, "success", null), newUser);
                }
            } else {
                String msg = json.optString("error_msg", "");
                // An empty or absent error_msg falls back to the localized loginFailed text.
                msg = TextUtils.isEmpty(msg) ? XinydUtils.getWords("loginFailed") : msg;
                XinydToastUtil.showMessage(mActivity, msg);
                loginDialog.dismiss();
                if (Constant.mXydLoginListener != null) {
                    // The server code goes in the low 16 bits: mid 3 and error_code 5 give
                    // 0x30005, and no user is passed.
                    Constant.mXydLoginListener.onComplete(new XinydResponse(mid << 16 | error_code, msg, null), null);
                }
            }
        } catch (JSONException e) {
            loginFailed(mid);
        } catch (IOException e) {
            loginFailed(mid);
        }
    }

    /**
     * Client-side failure: the low bits carry 0x1000 instead of a server code, so mid 3 gives
     * 0x31000.
     */
    private void loginFailed(int mid) {
        XinydToastUtil.showMessage(mActivity, XinydUtils.getWords("exception"));
        loginDialog.dismiss();
        if (Constant.mXydLoginListener != null) {
            Constant.mXydLoginListener.onComplete(new XinydResponse(mid << 16 | 0x1000,
                    XinydUtils.getWords("loginFailed"), null), null);
        }
    }

    public View getWindow() {
        return mWindow;
    }

    /**
     * The name is prefilled only when the opener marked the last login as failed and passed a
     * username; otherwise the field stays empty.
     */
    private void initViewText() {
        if (mInhAttr != null && mInhAttr.getBoolean("isLoginFailed", false)) {
            // 把最后一次登录的用户名写入
            String email = mInhAttr.getString("username");
            if (email != null) {
                username.setText(email);
            }
        }
    }
}

/*
 * Builds a username and password login panel, adds it straight to the activity's WindowManager,
 * and runs the platform account login when its button is pressed. showWindow sets the orientation
 * if none is requested, then builds the view tree once through createWindow, which also prefills
 * text with initViewText and attaches click handlers with initListener. The login click checks the
 * input on a worker thread and posts the credentials. On success it stores the user, makes it
 * Constant.CURRENT_USER and reports it to Constant.mXydLoginListener; on failure it reports a
 * coded XinydResponse instead. removeWindow detaches the view on the UI thread and tells the
 * optional listener why: type 1 after a login, type 2 after back.
 */
package com.bravalio.platform.android.zombie;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.bravalio.platform.android.Constant;
import com.bravalio.platform.android.XinydMid;
import com.bravalio.platform.android.XinydResponse;
import com.bravalio.platform.android.XinydTracking;
import com.bravalio.platform.android.fb.NewFBFunction;
import com.bravalio.platform.android.model.XinydUser;
import com.bravalio.platform.android.model.XinydUser.XinydUserType;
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

public class ZombieLoginWindow {
    /**
     * Root view built by createWindow. It is also the cache that makes later createWindow calls
     * return the same tree, and the view removeWindow detaches.
     */
    private View mWindow;
    private Activity mActivity;

    private EditText username;
    private EditText password;
    private Button login_button;
    /**
     * Loading dialog shown when a login attempt starts; every outcome path of that attempt
     * dismisses it.
     */
    private Dialog loginDialog;
    private ImageButton backButton;
    private ImageView logo;

    private static final String TAG = "ZombieLoginWindow";

    /**
     * Caller attributes; initViewText reads "isLoginFailed" and "username" from it, and
     * removeWindow clears it once the view is gone.
     */
    private Bundle mInhAttr = null;
    /**
     * Stays null with the two-argument constructor, in which case close events are not reported to
     * anyone.
     */
    private ZombieNavigate.OnZombieWindowEventListener listener = null;

    public ZombieLoginWindow(Activity activity,Bundle inheritAttribute) {
        mActivity = activity;
        mInhAttr = inheritAttribute;
    }

    public ZombieLoginWindow(Activity activity,Bundle inheritAttribute,ZombieNavigate.OnZombieWindowEventListener listener) {
        mActivity = activity;
        mInhAttr = inheritAttribute;
        this.listener = listener;
    }

    /**
     * The view must be built and added here before removeWindow or a login can do anything.
     */
    public void showWindow(boolean isLandscape) {
        // request portrait direction or landscape direction
        if(mActivity.getRequestedOrientation() < 0) {
            int choice = isLandscape? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            mActivity.setRequestedOrientation(choice);
        }
        try {
            // createWindow also stores the root in the mWindow field, and that field is what
            // removeWindow later detaches.
            View mWindow = createWindow();
            // The panel is 250 dp wide, converted to pixels for this device, and its height wraps
            // the content.
            WindowManager.LayoutParams loginWindowLayoutParams = new WindowManager.LayoutParams(
                    XinydUtils.dip2px(mActivity, 250),
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    1000,128|1024,
                    PixelFormat.TRANSLUCENT
            );
            loginWindowLayoutParams.gravity = Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL;
            mActivity.getWindowManager().addView(mWindow,loginWindowLayoutParams);
        }catch(Exception e){
            // Any failure while building or adding, such as a drawable name not found, is only
            // printed, so the panel simply does not appear.
            e.printStackTrace();
        }
    }

    /**
     * Does nothing if no view was built. The removal is posted with runOnUiThread because the
     * login path calls this from its worker thread; type and msg go unchanged to onWindowClose,
     * with null as the third argument.
     */
    public void removeWindow(final int type, final String msg) {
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

    /**
     * Builds the tree only on the first call. mWindow is assigned at the end, so an exception
     * partway leaves it null, and the next call starts over with a new loading dialog.
     */
    public View createWindow(){
        if(this.mWindow != null){
            return this.mWindow;
        }else{
            this.loginDialog = XinydUtils.createLoadingDialog(mActivity, XinydUtils.getWords("logining"));

            LinearLayout outerLayout = new LinearLayout(this.mActivity);
            // The ids 0x0101 and 0x0103 are the ones the logo's RelativeLayout rules refer to
            // below.
            outerLayout.setId(0x0101);
            LinearLayout innerLayout = new LinearLayout(this.mActivity);
            innerLayout.setId(0x0102);
            RelativeLayout headerLayout = new RelativeLayout(this.mActivity);
            this.username = new EditText(this.mActivity);
            this.password = new EditText(this.mActivity);
            this.login_button = new Button(this.mActivity);
            this.backButton = new ImageButton(this.mActivity);
            this.logo = new ImageView(this.mActivity);

            outerLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            // Alpha 160 of 255 gives a semi-transparent white backdrop.
            outerLayout.setBackgroundColor(Color.argb(160,255,255,255));
            outerLayout.setOrientation(LinearLayout.VERTICAL);

            innerLayout.setBackgroundColor(Color.TRANSPARENT);
            innerLayout.setOrientation(LinearLayout.VERTICAL);

            int px = 250;
            LinearLayout.LayoutParams innerLayout_params =  new LinearLayout.LayoutParams(
                    XinydUtils.dip2px(mActivity, px),
                    XinydUtils.dip2px(mActivity, px));
            innerLayout_params.gravity = Gravity.CENTER_HORIZONTAL;

            headerLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            // Drawables are found by name in Constant.resPackageName. A name that is missing
            // yields id 0, getDrawable then throws, and the whole build is abandoned.
            this.backButton.setBackground(mActivity.getResources().getDrawable(mActivity.getResources().getIdentifier("back","drawable",Constant.resPackageName)));
            RelativeLayout.LayoutParams back_params =  new RelativeLayout.LayoutParams(
                    XinydUtils.dip2px(mActivity, 25),
                    XinydUtils.dip2px(mActivity, 25));
            int param = 10;
            int back_margin = XinydUtils.dip2px(mActivity, param);
            back_params.leftMargin = back_margin;
            back_params.rightMargin = back_margin;
            back_params.topMargin = back_margin;
            this.backButton.setLayoutParams(back_params);
            this.backButton.setPadding(0,0,0,0);
            this.backButton.setId(0x0103);

            String logoname = XinydUtils.getPlatformLogoName();
            logo.setImageDrawable(mActivity.getResources().getDrawable(mActivity.getResources().getIdentifier(logoname,"drawable", Constant.resPackageName)));
            RelativeLayout.LayoutParams logo_params =  new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    XinydUtils.dip2px(mActivity, 34));
            logo_params.addRule(RelativeLayout.ALIGN_TOP, 0x0101);
            // Places the logo to the right of the back button (id 0x0103) in the header.
            logo_params.addRule(RelativeLayout.RIGHT_OF, 0X0103);
            // This margin is raw pixels, unlike the dip2px sizes around it.
            logo_params.topMargin = 20;
            logo.setLayoutParams(logo_params);
            logo.setScaleType(ImageView.ScaleType.FIT_CENTER);

            headerLayout.addView(backButton);
            headerLayout.addView(logo);

            LinearLayout.LayoutParams username_params =  new LinearLayout.LayoutParams(
                    XinydUtils.dip2px(mActivity, 220),
                    XinydUtils.dip2px(mActivity, 35));
            username_params.topMargin = XinydUtils.dip2px(mActivity, 10);
            username_params.gravity = Gravity.CENTER_HORIZONTAL;
            this.username.setLayoutParams(username_params);
            Drawable drawable = mActivity.getResources().getDrawable(mActivity.getResources().getIdentifier("user_name_indi", "drawable", Constant.resPackageName));
            // setCompoundDrawables draws with the drawable's own bounds, so without this setBounds
            // the icon would have zero size.
            drawable.setBounds(0,0,drawable.getMinimumWidth(), drawable.getMinimumHeight());
            this.username.setCompoundDrawables(drawable, null, null, null);
            this.username.setBackgroundDrawable(mActivity.getResources().getDrawable(mActivity.getResources().getIdentifier("shape","drawable", Constant.resPackageName)));
            this.username.setTypeface(Typeface.SANS_SERIF);
            this.username.setSingleLine(true);
            this.username.setTextColor(Color.rgb(0, 0, 0));
            int padding = 10;
            // Padding here is raw pixels, not dp.
            this.username.setPadding(padding, padding, padding, padding);
            this.username.setTextSize(15);
            this.username.setGravity(Gravity.CENTER_VERTICAL);

            LinearLayout.LayoutParams password_params =  new LinearLayout.LayoutParams(
                    XinydUtils.dip2px(mActivity, 220),
                    XinydUtils.dip2px(mActivity, 35));
            password_params.topMargin = XinydUtils.dip2px(mActivity,10);
            password_params.gravity = Gravity.CENTER_HORIZONTAL;
            this.password.setLayoutParams(password_params);
            drawable = mActivity.getResources().getDrawable(mActivity.getResources().getIdentifier("password_indi","drawable", Constant.resPackageName));
            drawable.setBounds(0,0,drawable.getMinimumWidth(),drawable.getMinimumHeight());
            this.password.setCompoundDrawables(drawable,null,null,null);
            this.password.setBackgroundDrawable(mActivity.getResources().getDrawable(mActivity.getResources().getIdentifier("shape","drawable", Constant.resPackageName)));
            this.password.setTypeface(Typeface.SANS_SERIF);
            this.password.setSingleLine(true);
            this.password.setTextColor(Color.rgb(0, 0, 0));
            int password_edit_padding = 10;
            this.password.setPadding(password_edit_padding, password_edit_padding, password_edit_padding, password_edit_padding);
            this.password.setTextSize(15);
            this.password.setGravity(Gravity.CENTER_VERTICAL);
            // The password variation masks the typed characters.
            this.password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

            LinearLayout.LayoutParams button_params =  new LinearLayout.LayoutParams(
                    XinydUtils.dip2px(mActivity, 220),
                    XinydUtils.dip2px(mActivity, 35));
            button_params.topMargin = XinydUtils.dip2px(mActivity, 35);
            button_params.bottomMargin = XinydUtils.dip2px(mActivity, 10);
            button_params.gravity = Gravity.CENTER_HORIZONTAL;
            this.login_button.setLayoutParams(button_params);
            this.login_button.setTextSize(15);
            this.login_button.setPadding(0,0,0,0);
            this.login_button.setGravity(Gravity.CENTER);
            this.login_button.setTextColor(Color.rgb(0, 0, 0));
            this.login_button.setTypeface(Typeface.SANS_SERIF);
            // gameID 95 picks the "blue_button" background; every other game uses "fast_login".
            drawable = mActivity.getResources().getDrawable(mActivity.getResources().getIdentifier(Constant.gameID == 95 ? "blue_button" : "fast_login", "drawable", Constant.resPackageName));
            this.login_button.setBackgroundDrawable(drawable);
            // This later call replaces the black text colour set a few lines above, so the button
            // text ends up white.
            this.login_button.setTextColor(Color.WHITE);

            // Order of addView is the on-screen order, top to bottom: header, username, password,
            // button.
            innerLayout.addView(headerLayout);
            innerLayout.addView(username);
            innerLayout.addView(password);
            innerLayout.addView(login_button);
            outerLayout.addView(innerLayout);

            username.setHint(XinydUtils.getWords("username"));
            password.setHint(XinydUtils.getWords("password"));
            login_button.setText(XinydUtils.getWords("login"));


            mWindow = outerLayout;
            // Runs after the hints are set, so an inherited username appears as text rather than
            // as a hint.
            initViewText();
            initListener();
            return mWindow;
        }
    }

    /**
     * Attaches the back and login handlers. It runs once per built tree, because later
     * createWindow calls return the cached view.
     */
    private void initListener() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Type 2 tells the listener the user went back to the navigation screen rather
                // than logging in.
                removeWindow(2, "返回navigate");
                XinydDebug.log(TAG, "返回navigate", 4);
            }
        });
        login_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is shown on the UI thread before the worker starts; each branch below
                // dismisses it.
                loginDialog.show();
                new Thread (new Runnable(){
                    @Override
                    public void run() {
                        // The Facebook session is logged out and the current session cleared
                        // before any validation, so even an attempt rejected for an empty field
                        // ends the previous login state.
                        NewFBFunction.getInstance(mActivity).logout();
                        XinydDebug.log(TAG, "启动登录", 4);
                        Constant.CURRENT_USER.getSession().clearSession();
                        String name = username.getText().toString();
                        String pass = password.getText().toString();
                        // Checks run in order (empty name, empty password, then the pattern) and
                        // only the first failure is shown. A name of spaces passes the empty check
                        // but fails the pattern.
                        if("".equals(name)){
                            XinydToastUtil.showMessage(mActivity, XinydUtils.getWords("usernameEmpty"));
                            loginDialog.dismiss();
                        }else if("".equals(pass)){
                            XinydToastUtil.showMessage(mActivity, XinydUtils.getWords("passwordEmpty"));
                            loginDialog.dismiss();
                        }else{
                            // rule -> 第一位和最后一位必须是数字或则英文，中间可以包含数字\英文\.\-\_\@
                            Pattern pattern = Pattern.compile("[A-Za-z0-9]+[A-Za-z0-9-._@]*[A-Za-z0-9]");
                            // matches() needs the whole name to fit, and the two fixed end classes
                            // need at least two characters. "ab" and "a.b@c" pass; "a" and ".ab"
                            // fail.
                            Matcher matcher = pattern.matcher(name);
                            if(!matcher.matches()){
                                XinydToastUtil.showMessage(mActivity, XinydUtils.getWords("usernameInvalid"));
                                loginDialog.dismiss();
                                return;
                            }
                            Map<String, String> requestParams = new HashMap<String, String>();
                            // The entered name is sent under the login_email key.
                            requestParams.put("login_email", name);
                            requestParams.put("password", pass);
                            try {
                                // makeRequest is a blocking network call, which is why this work
                                // runs on its own thread instead of in onClick.
                                String res = XinydUtils.makeRequest(Constant.platformURL, requestParams, XinydMid.mid("platform_user_login"));
                                XinydUtils.logE("platform_user_login res: " + res);
                                JSONObject json = new JSONObject(res);
                                int error_code = json.getInt("error_code");
                                if (error_code == 0) {
                                    XinydDebug.log(TAG, "登录成功", 4);
                                    String user_id = json.getString("uid");
                                    XinydUser newUser = new XinydUser();
                                    // Session values come from XinydUtils.getLoginSession, called
                                    // with the same parameters and mid, not from the login
                                    // response parsed above.
                                    XinydUser.UserSession curUserSession = XinydUtils.getLoginSession(requestParams,
                                            XinydMid.mid("platform_user_login"), 0);

                                    newUser.setUserType(XinydUserType.TYPE_NORMAL);
                                    newUser.setEmail(name);
                                    newUser.setPassword(pass);
                                    newUser.setUserId(user_id);

                                    XinydUser.UserSession session = newUser.getSession();
                                    session.setSID(curUserSession.getSID());
                                    session.setTOKEN(curUserSession.getToken());
                                    session.setUID(curUserSession.getUID());
                                    session.setUNAME(curUserSession.getUNAME());

                                    // Stored as whole seconds since the epoch.
                                    newUser.setLastLoginTime(System.currentTimeMillis()/1000);
                                    // The user is saved locally before it becomes the current
                                    // user.
                                    UserDBManager.insertUser(mActivity, newUser);
                                    Constant.CURRENT_USER = newUser;
                                    XinydTracking.loginTracking(newUser);
                                    loginDialog.dismiss();

                                    // Type 1 marks a successful login. The dialog is already
                                    // dismissed here; doAfterLogin and the external listener run
                                    // right after the close is queued on the UI thread.
                                    removeWindow(1, "登录成功");
                                    XinydUtils.doAfterLogin();
                                    if(Constant.mXydLoginListener != null) {
                                        // Success code is the mid shifted left 16 bits with zero
                                        // low bits. If mid returned 5, the code would be 327680.
                                        Constant.mXydLoginListener.onComplete(
                                                new XinydResponse(XinydMid.mid("platform_user_login") <<16, "success", null), newUser);
                                    }
                                } else {
                                    // The server's error_msg is used for both the toast and the
                                    // response if it is present and non-empty; otherwise the
                                    // localized "loginFailed" text is used.
                                    String msg = json.optString("error_msg", "");
                                    XinydToastUtil.showMessage(mActivity, !TextUtils.isEmpty(msg) ? msg : XinydUtils.getWords("loginFailed"));
                                    if(Constant.mXydLoginListener != null) {
                                        // The server error_code goes in the low 16 bits. With mid
                                        // 5 and error_code 3, the code is 327683, and no user is
                                        // passed.
                                        Constant.mXydLoginListener.onComplete(new
                                                        XinydResponse(XinydMid.mid("platform_user_login")<<16|error_code,
                                                        TextUtils.isEmpty(msg) ?XinydUtils.getWords("loginFailed") : msg, null), null);
                                    }
                                    loginDialog.dismiss();
                                }
                            } catch (JSONException e) {
                                // Reached when the reply is not JSON or lacks error_code, or lacks
                                // uid on success. The low bits are 0x1000 (4096), so mid 5 gives
                                // 331776.
                                e.printStackTrace();
                                XinydToastUtil.showMessage(mActivity, XinydUtils.getWords("exception"));
                                if(Constant.mXydLoginListener != null) {
                                    Constant.mXydLoginListener.onComplete(new
                                                    XinydResponse(XinydMid.mid("platform_user_login")<<16|0x1000,
                                                    XinydUtils.getWords("loginFailed"), null), null);
                                }
                                loginDialog.dismiss();
                            } catch (IOException e) {
                                // A network failure gets the same 0x1000 code and message as a
                                // parse failure, so the two cannot be told apart by code.
                                e.printStackTrace();
                                XinydToastUtil.showMessage(mActivity, XinydUtils.getWords("exception"));
                                if(Constant.mXydLoginListener != null) {
                                    Constant.mXydLoginListener.onComplete(new XinydResponse(XinydMid.mid("platform_user_login")<<16|0x1000,
                                            XinydUtils.getWords("loginFailed"), null), null);
                                }
                                loginDialog.dismiss();
                            }
                        }
                    }
                }).start();
            }
        });

    }

    /**
     * Returns null until createWindow has run successfully.
     */
    public View getWindow() {
        return mWindow;
    }

    /**
     * Prefills the username only when the caller marks a previous failed login. Any exception is
     * logged and swallowed, so the window is still built.
     */
    private void initViewText() {
        try{
            if (mInhAttr != null) {
                if(mInhAttr.getBoolean("isLoginFailed", false)) {
                    if (username != null) {
                        //把最后一次登录的用户名写入
                        String email = mInhAttr.getString("username");
                        if (email != null) {
                            username.setText(email);
                        }
                    }
                }
            }
        }catch (Exception e) {
            XinydDebug.log(TAG, "初始化登录页面的时候遇到了异常", 4);
        }
    }
}

/*
 * Wraps the Weibo SDK's OAuth login and a call that fetches the user's profile.
 * getInstance(Context) builds or replaces one shared instance, which installs the SDK with an
 * AuthInfo and creates an SsoHandler. login stores the caller's listener and starts authorization.
 * The host Activity must forward onActivityResult so the SDK can deliver the result to the inner
 * AuthListener, which saves the token and passes the outcome on. The static getUserInfoByToken
 * methods work on their own: they read a saved token when none is given, query the users endpoint
 * on a background thread and report through WBRequestListener.
 */
package com.bravalio.platform.android.weibo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.sina.weibo.sdk.WbSdk;
import com.sina.weibo.sdk.auth.AccessTokenKeeper;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WbAuthListener;
import com.sina.weibo.sdk.auth.WbConnectErrorMessage;
import com.sina.weibo.sdk.auth.sso.SsoHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class WeiboFunction {

  public static String APP_KEY = "";
  public static final String REDIRECT_URL = "https://api.weibo.com/oauth2/default.html";
  public static final String SCOPE = null;

  private static WeiboFunction mWbLogin; // WeiboFunction 实例
  private AuthInfo mAuthInfo; // 授权信息
  private SsoHandler mSsoHandler; // 用于从客户端唤起微博登录
  private Oauth2AccessToken mAccessToken; // 用于访问Api

  private static Context wb_context; // 上下文
  private static String TAG = "WBLogin";

  private WBLoginListener mWBLoginListener; //登录监听器

  /**
   * 初始化 WeiboFunction 实例，并且初始化 Auth 信息。
   * 登录时在 Activity 上实现接口 WBLoginListener 并传入。<br/>
   */
  private WeiboFunction(Context mContext) {
    // Kept static so getInstance can compare contexts by reference and AuthListener can save the
    // token; it must be an Activity because initData casts it for the SsoHandler.
    wb_context = mContext;
    initData();
  }

  public void initData() {
    // 创建授权信息并注册微博 SDK
    mAuthInfo = new AuthInfo(wb_context, APP_KEY, REDIRECT_URL, SCOPE);
    // The AuthInfo must be built first, because install needs it; the handler is created only
    // after the SDK is installed.
    WbSdk.install(wb_context, mAuthInfo);
    // 创建用于发起授权的处理器
    mSsoHandler = new SsoHandler((Activity)wb_context);
  }

  /** 获取 WeiboFunction 实例<br/> */
  public static WeiboFunction getInstance(Context mContext) {
    // context 变化时重新创建实例
    if (null == mWbLogin || wb_context != mContext) {
      // A different context object replaces the whole instance, so the previous handler and
      // listener are dropped.
      mWbLogin = new WeiboFunction(mContext);
    }
    return mWbLogin;
  }

  /** 获取 WeiboFunction 实例<br/> */
  public static WeiboFunction getInstance() {
    // Returns null until getInstance(Context) has been called once.
    return mWbLogin;
  }

  /**
   * 发起登录操作<br/>
   * <p>最终的结果需要在 WBLoginListener 中接收.</p>
   * @param listener 监听器
   */
  public void login(WBLoginListener listener) {
    if(mSsoHandler == null) initData();
    // Each call replaces the previous listener, so only the latest caller hears the result of a
    // pending login.
    mWBLoginListener = listener;
    mSsoHandler.authorize(new AuthListener());
  }

  /**
   * 在父 Activity 上调用此方法，获取界面跳转结果
   */
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (mSsoHandler != null) {
      // If this forwarding is skipped, an authorization that goes through the Weibo client never
      // reaches AuthListener.
      mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
    }
    Log.d(TAG, "weibo onActivityResult");
  }

  /**
   * 登录返回对象.<br/>
   *<br/>
   */
  public interface WBLoginListener {
    public void onSuccess(Oauth2AccessToken token);

    public void onFailed(int code, String err);

    public void onCancel();
  }

  /**
   * 登录操作接口.<br/>
   *
   */
  class AuthListener implements WbAuthListener {
    @Override
    public void cancel() {
      Log.d(TAG, "微博登录取消");
      mWBLoginListener.onCancel();
    }

    // 应用登录授权成功时需要实现的方法，将获取到的access token和uid等信息交给调用者.
    @Override
    public void onSuccess(Oauth2AccessToken token) {
      Log.d(TAG, "微博登录成功");
      // 登录成功时，保存Oauth2AccessToken对象
      mAccessToken = token;
      // Saving the token lets the one-argument getUserInfoByToken read it later without going
      // through login again.
      AccessTokenKeeper.writeAccessToken(wb_context, mAccessToken);
      mWBLoginListener.onSuccess(token);
    }

    @Override
    public void onFailure(WbConnectErrorMessage msg) {
      // The caller always receives the fixed code 769, not the SDK's error code; only the SDK's
      // message is passed through.
      Log.d(TAG, "微博登录失败，code:" + msg.getErrorCode() + "message:" + msg.getErrorMessage());
      // 登录失败
      mWBLoginListener.onFailed(769, msg.getErrorMessage());
    }
  }

  /**
   * 请求返回对象.<br/>
   *<br/>
   */
  public interface WBRequestListener {
    public void onComplete(int code, String result);

    public void onFailed(int code, String err);

    public void onException(String msg);
  }

  /** 使用已保存的令牌调取用户信息 */
  public static void getUserInfoByToken(Activity mActivity, WBRequestListener listener) {
    Oauth2AccessToken token = AccessTokenKeeper.readAccessToken(mActivity);
    getUserInfoByToken(mActivity, token, listener);
  }

  /**
   * 调取用户信息
   */
  public static void getUserInfoByToken(final Activity mActivity, final Oauth2AccessToken token, final WBRequestListener listener) {
    // Callbacks run on this new thread, not the UI thread, so listeners must switch threads before
    // touching views.
    new Thread(new Runnable() {
      public void run() {
        HttpURLConnection connection = null;
        try {
          // The token and uid are added to the URL as they are, without encoding.
          URL url = new URL("https://api.weibo.com/2/users/show.json" + "?access_token=" + token.getToken() + "&uid=" + token.getUid());
          connection = (HttpURLConnection) url.openConnection();
          connection.setRequestMethod("GET");
          connection.setConnectTimeout(5000);
          connection.setReadTimeout(5000);
          InputStream in = connection.getInputStream();
          BufferedReader reader = new BufferedReader(new InputStreamReader(in));
          StringBuilder result = new StringBuilder();
          String line;
          while ((line = reader.readLine()) != null) {
            result.append(line);
          }
          // Success is reported as code 0 with the raw body.
          listener.onComplete(0, result.toString());
        } catch (IOException e) {
          // An HTTP error status makes getInputStream throw; the error stream then holds the
          // server's error body, and it is null when no response arrived.
          InputStream in = connection == null ? null : connection.getErrorStream();
          if (in == null) {
            listener.onException(e.getMessage());
            return;
          }
          BufferedReader reader = new BufferedReader(new InputStreamReader(in));
          StringBuilder result = new StringBuilder();
          String line;
          try {
            while ((line = reader.readLine()) != null) {
              result.append(line);
            }
          } catch (IOException e1) {
            listener.onException(e1.getMessage());
          }
          try {
            // Server errors also arrive through onComplete, so callers must check for a nonzero
            // code, e.g. a body {"error_code":100,"error":"x"} becomes onComplete(100, "x").
            listener.onComplete(new JSONObject(result.toString()).getInt("error_code"), new JSONObject(result.toString()).getString("error"));
          } catch (JSONException e1) {
            // Passes on the original IOException message when the error body is not JSON or lacks
            // these keys.
            listener.onException(e.getMessage());
          }
        }
      }
    }).start();
  }

}

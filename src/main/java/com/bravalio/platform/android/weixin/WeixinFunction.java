/*
 * Drives WeChat login as a chain of calls. login checks the client and sends an authorization
 * request. The code that comes back must be passed to getAccessToken, which trades it on a
 * background thread for an access token and openid and reports them to the static listener.
 * getUserInfo then uses these to fetch the profile. As with the Weibo class, getInstance keeps one
 * shared instance, and the listener and dialog are static so other classes can reach them.
 */
package com.bravalio.platform.android.weixin;

import android.app.Dialog;
import android.content.Context;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.bravalio.platform.android.utility.XinydUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class WeixinFunction {

  public static String APP_ID = "";
  public static String APP_SECRET = "";
  
  private static WeixinFunction mWxLogin;
  private IWXAPI wxAPI;

  private static Context wx_context; //上下文对象
  private static String TAG = "WXLogin";

  public static WXLoginListener mWXLoginListener;
  public static Dialog waitDialog;

  /**
   * Sent as req.state with every authorization request from login.
   */
  private static final String STATE = "com.yotta168.moemoegirls";
  private static final String URL_GET_TOKEN = "https://api.weixin.qq.com/sns/oauth2/access_token?";
  private static final String URL_USER_INFO =  "https://api.weixin.qq.com/sns/userinfo?";

  /**
   * 初始化 WeixinFunction 实例，并且注册微信应用。
   * 登录时在 Activity 上实现接口 WXLoginListener 并传入。<br/>
   */
  public WeixinFunction(Context mContext) {
    wx_context = mContext;
    initData();
  }

  /** 初始化数据 */
  private void initData() {
    // APP_ID is read here, so it must be set before the first getInstance call.
    wxAPI = WXAPIFactory.createWXAPI(wx_context, APP_ID);
    wxAPI.registerApp(APP_ID);
  }

  /** 获取 WeixinFunction 实例 */
  public static WeixinFunction getInstance(Context mContext) {
    // context 变化时重新创建实例
    if (null == mWxLogin || wx_context != mContext) {
      // A different context object, compared by reference, rebuilds the instance and registers the
      // app again.
      mWxLogin = new WeixinFunction(mContext);
    }
    return mWxLogin;
  }

  /** 获取 WeixinFunction 实例 */
  public static WeixinFunction getInstance() {
    // Returns null until getInstance(Context) has been called once.
    return mWxLogin;
  }

  /** 发起登录操作 */
  public void login(WXLoginListener listener) {
	 XinydUtils.logE("in to wx login");
    if(wxAPI == null){
    	initData();
    }
    mWXLoginListener = listener;
    // Checks run in order: a missing client is reported before an outdated one, and in either case
    // no request is sent.
    if (!wxAPI.isWXAppInstalled()) {
    	mWXLoginListener.onError("没有微信客户端");
    } else if (!wxAPI.isWXAppSupportAPI()) {
    	mWXLoginListener.onError("请升级微信客户端至最新版本");
    } else {
      final SendAuth.Req req = new SendAuth.Req();
      // The snsapi_userinfo scope is what lets the token be used later by getUserInfo.
      req.scope = "snsapi_userinfo";
      req.state = STATE;
      wxAPI.sendReq(req);
    }
  }
  
  /**
   * 用 code去获取 token 
   * @param code 授权返回的 code
   */
  public void getAccessToken(String code) {
	  // The secret and code are added to the query without encoding.
	  final String url = URL_GET_TOKEN + "appid=" + APP_ID
			  + "&secret=" + APP_SECRET + "&code=" + code
			  + "&grant_type=authorization_code";
	  XinydUtils.logE("wx start get token!");
	  new Thread(new Runnable() {
		public void run() {
			try {
				// Any failure, whether network, bad JSON or a missing field, becomes the same
				// onError message, sent on this background thread.
				String result = XinydUtils.urlGet(url);
				JSONObject jsonObject = new JSONObject(result);
				String accessToken = jsonObject.getString("access_token");
				String openid = jsonObject.getString("openid");
				XinydUtils.logE("wx get token success!");
				// mWXLoginListener is the static listener stored by the latest login call.
				mWXLoginListener.onSuccess(accessToken,openid);
			} catch (Exception e) {
				mWXLoginListener.onError("网络连接错误");
			}
		}
	}).start();
  }
  
  public void getUserInfo(final String accessToken, final String openId,
		  final WXRequestListener listener) {
	  new Thread(new Runnable() {
		  public void run() {
			  HttpURLConnection connection = null;
			  try {
				  URL url = new URL(URL_USER_INFO +
						  "access_token=" + accessToken +
						  "&openid=" + openId);
				  connection = (HttpURLConnection) url.openConnection();
				  connection.setRequestMethod("GET");
				  connection.setConnectTimeout(5000);
				  connection.setReadTimeout(5000);
				  InputStream in = connection.getInputStream();
				  XinydUtils.logE("wx get user info success!");
				  //获取输入流，读取响应
				  BufferedReader reader = new BufferedReader(new InputStreamReader(in));
				  StringBuilder result = new StringBuilder();
				  String line;
				  while ((line = reader.readLine()) != null) {
					  result.append(line);
				  }
			
				  JSONObject resultJson = new JSONObject(result.toString());
				  // Errors come in a normal response body; when errcode is absent, optInt returns
				  // 0, so a body without errcode counts as success.
				  if (resultJson.optInt("errcode", 0) != 0) {
					  listener.onFailed(resultJson.optInt("errcode"), resultJson.optString("errmsg"));
					  return;
				  }
				  // The token is added to the profile JSON so the receiver gets both in one
				  // string.
				  resultJson.put("access_token", accessToken);
				  listener.onComplete(0, resultJson.toString());
			  } catch (Exception e) {
				  // JSONExceptions also land here; after a successful status the error stream is
				  // null, so they end in onException.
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
					  // Expects error_code and error keys; a body without them causes a
					  // JSONException and falls through to onException with the first exception's
					  // message.
					  listener.onComplete(new JSONObject(result.toString())
					  .getInt("error_code"), new JSONObject(
							  result.toString()).getString("error"));
				  } catch (JSONException e1) {
					  listener.onException(e.getMessage());
				  }
			  }
		  }
	  }).start();
  }

  /** 登录响应监听器 */
  public interface WXLoginListener {
	  public void onSuccess(String accessToken, String openId);
	  public void onCancel();
	  public void onError(String err);
	  public void onFailed(int code, String err);
  }

  /** 请求响应监听器 */
  public interface WXRequestListener {
    public void onComplete(int code, String result);

    public void onFailed(int code, String err);

    public void onException(String msg);
  }
}

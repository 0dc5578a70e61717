/*
 * Turns the result of a Google web sign-in into a profile and, in bind mode, binds it through
 * XinydGoogleUtils.googleBind. A loading dialog is shown on the main thread. In the background,
 * the authorization code is cut from the sign-in result and exchanged for an access token by a
 * form POST, and the token is then used to fetch the profile JSON. Back on the main thread, the
 * dialog is dismissed and the profile is built and passed on. The bind listener must be set before
 * the task finishes, since onPostExecute reads it.
 */
package com.bravalio.platform.android.utility;

import android.app.Dialog;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.bravalio.platform.android.Constant;
import com.bravalio.platform.android.Xinyd;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleWebLoginGetProfileTask extends AsyncTask<String, Void, String>{
	/**
	 * Any value other than "bind" makes onPostExecute stop after building the profile.
	 */
	private String mode = "";
	private Xinyd.TpBindListener listener = null;
	private Dialog waitingDialog = null;
	/**
	 * 默认为登录模式
	 */
	public GoogleWebLoginGetProfileTask() {
		mode = "login";
	}
	
	/**
	 * 
	 * @param mode 绑定模式：bind
	 */
	public GoogleWebLoginGetProfileTask(String mode) {
		this.mode = mode;
	}
	
	/**
	 * 绑定模式下设置绑定监听器
	 * @param listener
	 */
	public void setBindListener(Xinyd.TpBindListener listener) {
		this.listener = listener;
	}
	
	@Override
	protected void onPreExecute() {
		waitingDialog = XinydUtils.createLoadingDialog(Constant.activity,
				XinydUtils.getWords("loading"));
		if (waitingDialog != null && !waitingDialog.isShowing()) {
			waitingDialog.show();
		}
		super.onPreExecute();
	}
	
	@Override
	protected String doInBackground(String... params) {
		String result = "";
		// Expects exactly four non-empty strings, in this order: sign-in result, web client id,
		// client secret and redirect URI; otherwise the empty result leads to the network error
		// toast.
		if(params == null || params.length != 4 
				|| TextUtils.isEmpty(params[0]) || TextUtils.isEmpty(params[1]) 
				|| TextUtils.isEmpty(params[2]) || TextUtils.isEmpty(params[3])) {
			return result;
		}
		String googleResult = params[0];
		String web_client_id = params[1];
		String web_client_secret = params[2];
		String redirect_uri = params[3];
		
		String code = ""; // 返回的code，用于获取access token
		int index = googleResult.indexOf("code=");
		int end = googleResult.indexOf("&authuser");
		if(index < 0 || end < 0) {
			return result;
		}
		// Takes the text between "code=" and "&authuser". For "x?code=ab12&authuser=0", index is
		// 2, so the cut starts at 7, and end is 11, giving "ab12".
		code = googleResult.substring(index + 5, end);
		XinydUtils.logE("code received");
		
		String getTokenUrl = "https://www.googleapis.com/oauth2/v3/token";
		
		try {
			HttpPost post = new HttpPost(getTokenUrl);
			List<NameValuePair> postParams = new ArrayList<NameValuePair>(); // 后台请求的参数
			postParams.add(new BasicNameValuePair("code", code));
			postParams.add(new BasicNameValuePair("client_id", web_client_id));
			postParams.add(new BasicNameValuePair("client_secret", web_client_secret));
			postParams.add(new BasicNameValuePair("redirect_uri", redirect_uri));
			postParams.add(new BasicNameValuePair("grant_type", "authorization_code"));
			post.setEntity(new UrlEncodedFormEntity(postParams, "UTF-8"));
			
	        HttpResponse httpResponse = new DefaultHttpClient().execute(post);
	        result = EntityUtils.toString(httpResponse.getEntity());
	        // 此时的result就是一个json字符串，包含了access token等信息
	        
	        XinydUtils.logE("request code:" + httpResponse.getStatusLine().getStatusCode());
	        JSONObject jObj = new JSONObject(result);
	        String getProfileUrl = "https://www.googleapis.com/plus/v1/people/me?access_token=";
	        // The status code is only logged. With no access_token field, optString gives an empty
	        // token and the profile request is still sent.
	        String token = jObj.optString("access_token");
	        result = XinydUtils.urlGet(getProfileUrl + token);
	        
	        XinydUtils.logE("get result:" + result);
		} catch (IOException e) {
			XinydUtils.logE("google login error:" + e.getMessage());
			e.printStackTrace();
			result = "";
		} catch (JSONException e) {
			XinydUtils.logE("google login error:" + e.getMessage());
			e.printStackTrace();
			result = "";
		}
		return result;
	}
	
	@Override
	protected void onPostExecute(String result) {
		if (waitingDialog != null && waitingDialog.isShowing()) {
            waitingDialog.dismiss();
        }
		if(TextUtils.isEmpty(result)) {
			XinydToastUtil.showMessage(Constant.activity, XinydUtils.getWords("networkError"));
		} else {
			try {
				JSONObject jObj = new JSONObject(result);
				
				// Builds a new object holding only id, name taken from displayName, and gender,
				// which becomes "no data" when it is missing.
				JSONObject profile = new JSONObject();
				profile.put("id", jObj.optString("id"));
				profile.put("name", jObj.optString("displayName"));
				String gender = jObj.optString("gender");
				if(TextUtils.isEmpty(gender)) {
					gender = "no data";
				}
				profile.put("gender", gender);
				String profileStr = profile.toString();
				
				String email = "";
				// A missing or empty emails array only shows a toast; email stays empty and the
				// bind still goes ahead.
				try {
					JSONArray emails = jObj.getJSONArray("emails");
					email = (emails.getJSONObject(0)).optString("value");
				} catch (Exception e) {
					XinydUtils.logE("google web login can't get email");
					XinydToastUtil.showMessage(Constant.activity, XinydUtils.getWords("networkError"));
				}
				
				XinydUtils.logE("google login result:" + "\nprofile:" + profileStr + "email" + email);
				// In login mode nothing further happens here.
				if(mode.equals("bind")) {
					XinydGoogleUtils.googleBind(profileStr, email, listener);
				}
			} catch (Exception e) {
				XinydToastUtil.showMessage(Constant.activity, XinydUtils.getWords("networkError"));
				if(listener != null) {
					// Reached when the result is not valid JSON or the bind call throws; the
					// listener gets code -401 along with the exception.
					listener.onException(-401, e);
				}
			}
		}
		super.onPostExecute(result);
	}
}

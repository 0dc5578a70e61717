/*
 * Defines the callback contracts that Facebook operations use to report back to their callers.
 * Most of them hand back one XinydResponse, and some also pass a permission list, request ids,
 * user info with a type and an exception, or FacebookUser results.
 */
package com.bravalio.platform.android.fb;

import com.bravalio.platform.android.XinydResponse;

import java.util.ArrayList;
import java.util.List;

public class FacebookInterface {

	public interface FbLoginListener {
		public void onComplete(XinydResponse response);
	};

	public interface FbLogoutListener {
		public void onComplete(XinydResponse response);
	};

	public interface FbIsBindListener {
		public void onComplete(XinydResponse response);
	};

	public interface OnBindCompleteListener {
		public void onComplete(XinydResponse response);
	};

	public interface OnPermissionChangeListener {
		/**
		 * @param permission_list 当前所有permission
		 */
		public void onComplete(XinydResponse response, List<String> permission_list);
	};
	
	public interface InviteCompleteListener{
		public void onComplete(XinydResponse response,List<String> list_request_ids);
	}
	
	public interface OnCheckInfoListener {
		public void onComplete(XinydResponse response, String userInfo,int type,Exception error_exception);
	};
	
	public interface OnUnbindFriendListener {
		public void onComplete(XinydResponse response,ArrayList<FacebookUser> res);
	};
	

	/**
	 * FacebookUtils.fbLoginToUpdateToken adapts this listener to its own callback. It passes on
	 * only error_message, so the numeric error_code ends there.
	 */
	public interface OnUpdateTokenListener {
		public void onSuccess();
		public void onError(int error_code,String error_message);
		public void onCancel();
	};
	
	public interface OnFbPublishListener {
		public void onComplete(XinydResponse res);
	};
	
	public interface OnPublicCompleteListener {
		public void onComplete(XinydResponse res);
	};
	
}

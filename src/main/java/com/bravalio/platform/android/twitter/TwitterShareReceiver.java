/*
 * Turns tweet composer broadcasts into calls on the share listener that twitterShare stored in
 * Constant.onTwitterShareListener. An upload success calls onSuccess, an upload failure calls
 * onFailure, and a compose cancel calls onCancel. Any other action is ignored, and nothing is
 * called when no listener is set.
 */
package com.bravalio.platform.android.twitter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bravalio.platform.android.Constant;
import com.bravalio.platform.android.utility.XinydUtils;

public class TwitterShareReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Calling equals on the literal action string means an intent with a null action simply
		// matches no branch.
		if ("com.twitter.sdk.android.tweetcomposer.UPLOAD_SUCCESS".equals(intent.getAction())) {
			XinydUtils.logE("TweetUploadService.UPLOAD_SUCCESS");
			// success
			if (Constant.onTwitterShareListener != null) {
				Constant.onTwitterShareListener.onSuccess();
			}
		} else if ("com.twitter.sdk.android.tweetcomposer.UPLOAD_FAILURE".equals(intent.getAction())) {
			XinydUtils.logE("TweetUploadService.UPLOAD_FAILURE");
			// failure
			if (Constant.onTwitterShareListener != null) {
				Constant.onTwitterShareListener.onFailure();
			}
		} else if ("com.twitter.sdk.android.tweetcomposer.TWEET_COMPOSE_CANCEL".equals(intent.getAction())){
			XinydUtils.logE("TweetUploadService.TWEET_COMPOSE_CANCEL");
			// cancel
			if (Constant.onTwitterShareListener != null) {
				Constant.onTwitterShareListener.onCancel();
			}
		}
	}

}

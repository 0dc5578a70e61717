package com.bravalio.platform.android.fb;

import android.app.Activity;

/**
 * Floating Facebook fan-page window (page link, likes task and reward), opened by
 * Xinyd.showFacebookPlatform. Not built yet: constructing it shows nothing.
 */
public class FacebookWindow {
	private Activity mActivity;
	private String pageUrl;
	private String pageId;

	public FacebookWindow(Activity activity, String pageUrl, String pageId) {
		this.mActivity = activity;
		this.pageUrl = pageUrl;
		this.pageId = pageId;
	}
}

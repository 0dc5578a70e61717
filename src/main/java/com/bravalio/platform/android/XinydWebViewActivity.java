/*
 * Builds a vertical layout in code: the shared title bar on top, then a WebView with JavaScript
 * on, which fills the rest and loads the url extra. createTitleBar is static, so other screens get
 * the same bar. Back steps through the page history before the activity closes.
 */
package com.bravalio.platform.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravalio.platform.android.utility.XinydPictureUtils;
import com.bravalio.platform.android.utility.XinydUtils;

/**
 * Web page screen opened by Xinyd.openXinydWebViewActivity, with String extras "folder", "title"
 * and "url"; it gives no result. A title bar with a back button (page back, then close) above the
 * page. "folder" has no use in the code that opens it, so it is not read.
 */
public class XinydWebViewActivity extends Activity {

	private WebView webView;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String title = getIntent().getStringExtra("title");
		String url = getIntent().getStringExtra("url");

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);

		TextView titleView = new TextView(this);
		// A missing title shows empty text instead of "null".
		titleView.setText(title == null ? "" : title);
		RelativeLayout titleLayout = createTitleBar(this, titleView);
		layout.addView(titleLayout, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, XinydUtils.dip2px(this, 50)));

		webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		// With a WebViewClient set, links the page follows load in this WebView rather than
		// leaving for a browser.
		webView.setWebViewClient(new WebViewClient());
		// Height 0 with weight 1 gives the WebView all the space below the 50dp title bar.
		layout.addView(webView, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		setContentView(layout);
		// A null or empty url leaves the WebView blank.
		if (!TextUtils.isEmpty(url)) {
			webView.loadUrl(url);
		}
	}

	/**
	 * The document screens' title bar: a back button (the activity's back) and the title view in
	 * the middle. GameHelperDocumentActivity shares it.
	 */
	public static RelativeLayout createTitleBar(final Activity activity, TextView titleView) {
		RelativeLayout titleLayout = new RelativeLayout(activity);
		// The backgrounds are loaded by resource name through XinydPictureUtils.
		titleLayout.setBackground(XinydPictureUtils.getDrawableFromResource(activity, "document_title_background"));
		titleLayout.setPadding(XinydUtils.dip2px(activity, 10), 0, 0, 0);
		ImageButton backBtn = new ImageButton(activity);
		RelativeLayout.LayoutParams backBtnLp = new RelativeLayout.LayoutParams(XinydUtils.dip2px(activity, 40),
				XinydUtils.dip2px(activity, 40));
		backBtnLp.addRule(RelativeLayout.CENTER_VERTICAL);
		backBtn.setLayoutParams(backBtnLp);
		backBtn.setBackground(XinydPictureUtils.getDrawableFromResource(activity, "document_back"));
		backBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Calling the activity's own onBackPressed lets any override, such as this class's
				// page-history back, decide what back does.
				activity.onBackPressed();
			}
		});
		RelativeLayout.LayoutParams titleLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				XinydUtils.dip2px(activity, 40));
		titleLp.addRule(RelativeLayout.CENTER_IN_PARENT);
		titleView.setLayoutParams(titleLp);
		titleView.setTextSize(20);
		titleView.setTextColor(Color.WHITE);
		titleView.setGravity(Gravity.CENTER);
		titleView.setBackground(XinydPictureUtils.getDrawableFromResource(activity, "document_title_text_background"));
		titleLayout.addView(backBtn);
		titleLayout.addView(titleView);
		return titleLayout;
	}

	@Override
	public void onBackPressed() {
		// Each back press undoes one page; the activity finishes only when no history is left.
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			finish();
		}
	}
}

package com.bravalio.platform.android.mafia;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Forum screen opened by Xinyd.openMafiaForumActivity for request 521, with String extras "title"
 * and "url". For now it shows the title and the page; closing it gives RESULT_CANCELED, which
 * Xinyd reports as onClose. The forum's own title/bottom bars and the jump back to the game
 * (result 528 with a "params" extra) are not built yet.
 */
public class MafiaForumActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED);
		String title = getIntent().getStringExtra("title");
		String url = getIntent().getStringExtra("url");

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView titleView = new TextView(this);
		titleView.setText(title == null ? "" : title);
		layout.addView(titleView, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		WebView webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient());
		layout.addView(webView, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		setContentView(layout);
		if (!TextUtils.isEmpty(url)) {
			webView.loadUrl(url);
		}
	}
}

/*
 * Builds the forum screen entirely in code: a RelativeLayout with a title bar pinned at the top, a
 * bottom bar pinned at the bottom, and between them a body holding the WebView. onCreate sets the
 * cancelled result first, so every exit without a jump link reports a close. The WebViewClient
 * turns the two special link schemes into finishing the activity. The back key and the title bar's
 * back button share onBackPressed, which goes back through the page history before leaving.
 */
package com.bravalio.platform.android.mafia;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravalio.platform.android.Constant;
import com.bravalio.platform.android.utility.XinydPictureUtils;
import com.bravalio.platform.android.utility.XinydUtils;

/**
 * Forum screen opened by Xinyd.openMafiaForumActivity for request 521, with String extras "title"
 * and "url": the title bar (page back), the page in a WebView, and the bottom bar (back to the
 * game). Leaving gives RESULT_CANCELED, which Xinyd reports as onClose; a page link
 * jump_to_game://params gives 528 with the "params" extra, reported as onJumpTo(params), and
 * command://close closes. It never gives RESULT_OK, which Xinyd would take for a camera photo.
 */
public class MafiaForumActivity extends Activity {

	/**
	 * Created in onCreate and read by onBackPressed for its page history.
	 */
	private WebView webView;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before anything else, so the back key, the return button and the close link all end
		// with RESULT_CANCELED. Only a jump link replaces it.
		setResult(RESULT_CANCELED);
		String title = getIntent().getStringExtra("title");
		// A missing extra gives null, and then no page is loaded.
		String url = getIntent().getStringExtra("url");

		RelativeLayout mainLayout = new RelativeLayout(this);
		mainLayout.setBackgroundColor(Color.rgb(72, 65, 56));

		// Game 107 uses fixed pixel sizes for the bars and the back button, like MafiaChatImageWindow.
		RelativeLayout titleLayout = new RelativeLayout(this);
		titleLayout.setId(Constant.ViewIdSetting.FORUM_TITLE_LAYOUT);
		RelativeLayout.LayoutParams titleLayoutLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				Constant.gameID == 107 ? 100 : XinydUtils.dip2px(this, 50));
		titleLayoutLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		titleLayout.setLayoutParams(titleLayoutLp);
		titleLayout.setBackground(XinydPictureUtils.getDrawableFromResource(this, "document_title_background"));
		// Game 107 gets no left padding, which matches its fixed-size back button.
		if (Constant.gameID != 107) {
			titleLayout.setPadding(XinydUtils.dip2px(this, 10), 0, 0, 0);
		}

		ImageButton backBtn = new ImageButton(this);
		RelativeLayout.LayoutParams backBtnLp = Constant.gameID == 107 ? new RelativeLayout.LayoutParams(168, 98)
				: new RelativeLayout.LayoutParams(XinydUtils.dip2px(this, 40), XinydUtils.dip2px(this, 40));
		backBtnLp.addRule(RelativeLayout.CENTER_VERTICAL);
		backBtnLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		backBtn.setLayoutParams(backBtnLp);
		backBtn.setBackground(XinydPictureUtils.getDrawableFromResource(this, "document_back"));
		backBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Shares the back key's path, so the button first goes back through the pages.
				onBackPressed();
			}
		});

		TextView titleView = new TextView(this);
		RelativeLayout.LayoutParams titleLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				XinydUtils.dip2px(this, 40));
		titleLp.addRule(RelativeLayout.CENTER_IN_PARENT);
		titleView.setLayoutParams(titleLp);
		// A missing title shows as empty text.
		titleView.setText(title == null ? "" : title);
		titleView.setTextSize(20);
		titleView.setTextColor(Color.WHITE);
		titleView.setGravity(Gravity.CENTER);
		titleView.setBackground(XinydPictureUtils.getDrawableFromResource(this, "document_title_text_background"));
		titleLayout.addView(backBtn);
		titleLayout.addView(titleView);

		RelativeLayout bottomLayout = new RelativeLayout(this);
		// The ids let the body be placed between the two bars through its BELOW and ABOVE rules.
		bottomLayout.setId(Constant.ViewIdSetting.FORUM_BOTTOM_LAYOUT);
		RelativeLayout.LayoutParams bottomLayoutLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				XinydUtils.dip2px(this, 50));
		bottomLayoutLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		bottomLayout.setLayoutParams(bottomLayoutLp);
		bottomLayout.setBackground(XinydPictureUtils.getDrawableFromResource(this,
				Constant.gameID == 107 ? "document_bottom_background" : "mafia_bottom_background"));

		Button returnBtn = new Button(this);
		RelativeLayout.LayoutParams returnBtnLp = new RelativeLayout.LayoutParams(XinydUtils.dip2px(this, 120),
				XinydUtils.dip2px(this, 40));
		returnBtnLp.addRule(RelativeLayout.CENTER_IN_PARENT);
		returnBtn.setLayoutParams(returnBtnLp);
		returnBtn.setText(XinydUtils.getWords("forum_return"));
		returnBtn.setTextSize(15);
		returnBtn.setTextColor(Color.WHITE);
		returnBtn.setPadding(0, 0, 0, 0);
		returnBtn.setBackground(XinydPictureUtils.getDrawableFromResource(this, "mafia_send_image"));
		returnBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Leaves at once, even when the page has history, unlike the title's back button.
				finish();
			}
		});
		bottomLayout.addView(returnBtn);

		RelativeLayout bodyLayout = new RelativeLayout(this);
		bodyLayout.setId(Constant.ViewIdSetting.FORUM_BODY_LAYOUT);
		RelativeLayout.LayoutParams bodyLayoutLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		// Matching the parent and then bounding it by both bars makes the body fill exactly the
		// space between them.
		bodyLayoutLp.addRule(RelativeLayout.BELOW, Constant.ViewIdSetting.FORUM_TITLE_LAYOUT);
		bodyLayoutLp.addRule(RelativeLayout.ABOVE, Constant.ViewIdSetting.FORUM_BOTTOM_LAYOUT);
		bodyLayout.setLayoutParams(bodyLayoutLp);

		webView = new WebView(this);
		webView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if ("command://close".equals(url)) {
					finish();
					return true;
				}
				if (url.startsWith("jump_to_game://")) {
					Intent data = new Intent();
					data.putExtra("params", url.substring("jump_to_game://".length()));
					// Replaces the cancelled result set at the start, before finishing.
					setResult(Constant.RESULT_CODE_MAFIA_FORUM, data);
					finish();
					return true;
				}
				// Returning false lets the WebView load every other link itself.
				return false;
			}
		});
		bodyLayout.addView(webView);

		mainLayout.addView(titleLayout);
		mainLayout.addView(bottomLayout);
		mainLayout.addView(bodyLayout);
		setContentView(mainLayout);
		// isEmpty covers both null and an empty extra, so nothing is loaded for either.
		if (!TextUtils.isEmpty(url)) {
			webView.loadUrl(url);
		}
	}

	@Override
	public void onBackPressed() {
		// The page history is used up before the activity finishes with its cancelled result.
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			finish();
		}
	}
}

/*
 * The whole screen is built in code in onCreate: a title bar above a FrameLayout that holds the
 * scrolling list and a hidden WebView, with only one of the two visible at a time. Requests run on
 * plain threads and come back through runOnUiThread, and every failure path ends in
 * closeWithError. The target fields in Constant are read each time the list is shown, and
 * isShowingContent and isTargetOpened together decide what back does.
 */
package com.bravalio.platform.android.helper;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bravalio.platform.android.Constant;
import com.bravalio.platform.android.XinydMid;
import com.bravalio.platform.android.XinydWebViewActivity;
import com.bravalio.platform.android.utility.XinydFileUtils;
import com.bravalio.platform.android.utility.XinydToastUtil;
import com.bravalio.platform.android.utility.XinydUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * Help-document screen opened by Xinyd.openHelperActivity for request 529. It shows the document
 * list (get_list_of_help_system, kept in Constant.help_system_list until the language changes) and
 * a chosen document's content (get_content_of_help_system, kept in XinydFileUtils' article
 * cache); Constant.helperTargetTiele / Constant.helperTargetId open that document directly. Once
 * the list is shown the result is RESULT_OK (onFinished); a failed request, or a target that is not
 * in the list, closes it with RESULT_CANCELED (onError).
 */
public class GameHelperDocumentActivity extends Activity {

	private TextView titleView;
	private ScrollView listScrollView;
	private LinearLayout listLayout;
	private WebView contentView;
	/**
	 * True while the WebView is shown in place of the list.
	 */
	private boolean isShowingContent = false;
	// The document was opened from a target, so back closes the screen instead of showing the list.
	private boolean isTargetOpened = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Canceled by default, so leaving before the list appears, such as pressing back during
		// loading, reports RESULT_CANCELED.
		setResult(RESULT_CANCELED);

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(Color.rgb(72, 65, 56));

		titleView = new TextView(this);
		titleView.setText(XinydUtils.getWords("helper_title"));
		RelativeLayout titleLayout = XinydWebViewActivity.createTitleBar(this, titleView);
		layout.addView(titleLayout, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, XinydUtils.dip2px(this, 50)));

		FrameLayout body = new FrameLayout(this);
		listScrollView = new ScrollView(this);
		listLayout = new LinearLayout(this);
		listLayout.setOrientation(LinearLayout.VERTICAL);
		// A loading placeholder that stays until showDocuments clears listLayout.
		listLayout.addView(createItemView(XinydUtils.getWords("loading")));
		listScrollView.addView(listLayout);
		contentView = new WebView(this);
		contentView.setVisibility(View.GONE);
		body.addView(listScrollView);
		body.addView(contentView);
		// Height 0 with weight 1 makes the body fill all the space below the 50 dp title bar.
		layout.addView(body, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		setContentView(layout);

		// A list cached by an earlier opening is reused without a request.
		if (Constant.help_system_list != null) {
			showDocuments();
		} else {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						String result = XinydUtils.makeRequest(Constant.platformURL, new HashMap<String, String>(),
								XinydMid.mid(XinydMid.GET_LIST_OF_HELP_SYSTEM));
						JSONObject json = new JSONObject(result);
						// A missing error_code reads as -1 and counts as failure; only 0 stores
						// and shows the list.
						if (json.optInt("error_code", -1) == 0) {
							Constant.help_system_list = json;
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									showDocuments();
								}
							});
							// The return skips closeWithError. Every other outcome, including an
							// exception, falls through to it.
							return;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					closeWithError();
				}
			}).start();
		}
	}

	private TextView createItemView(String text) {
		TextView item = new TextView(this);
		item.setText(text);
		item.setTextSize(17);
		// ARGB with alpha FF, so the text is fully opaque.
		item.setTextColor(0xFFEADB9A);
		int padding = XinydUtils.dip2px(this, 12);
		item.setPadding(padding, padding, padding, padding);
		return item;
	}

	private void showDocuments() {
		JSONArray list = Constant.help_system_list.optJSONArray("help_list");
		DocumentObject target = null;
		// Removes the loading placeholder and any entries from an earlier call.
		listLayout.removeAllViews();
		// A null help_list skips the loop and leaves an empty list.
		for (int i = 0; list != null && i < list.length(); i++) {
			final DocumentObject document = new DocumentObject(list.optJSONObject(i));
			TextView item = createItemView(document.title);
			item.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					openDocument(document);
				}
			});
			listLayout.addView(item);
			// A document matches by title or by id. The loop goes on after a match, so the last
			// matching document wins; with helperTargetId 5, the document whose id is 5 is opened.
			if ((!TextUtils.isEmpty(Constant.helperTargetTiele) && Constant.helperTargetTiele.equals(document.title))
					|| (Constant.helperTargetId != -1 && Constant.helperTargetId == document.id)) {
				target = document;
			}
		}
		if (target != null) {
			isTargetOpened = true;
			openDocument(target);
		} else if (!TextUtils.isEmpty(Constant.helperTargetTiele) || Constant.helperTargetId != -1) {
			closeWithError();
			return;
		}
		// Reached both when the list is shown and after a target starts opening; a later content
		// failure in closeWithError sets the result back to canceled.
		setResult(RESULT_OK);
	}

	private void openDocument(final DocumentObject document) {
		Constant.targetDocumentObject = document;
		titleView.setText(document.title);
		final String name = document.getCacheName();
		// Cached content is shown without a network request, so reopening the same version of a
		// document is immediate.
		String cached = XinydFileUtils.canFindArticleInLocal(name) ? XinydFileUtils.getContentFromFiles(name) : null;
		if (cached != null) {
			showContent(cached);
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("id", String.valueOf(document.id));
					String result = XinydUtils.makeRequest(Constant.platformURL, params,
							XinydMid.mid(XinydMid.GET_CONTENT_OF_HELP_SYSTEM));
					JSONObject json = new JSONObject(result);
					if (json.optInt("error_code", -1) == 0) {
						final String content = json.optString("content", "");
						// Cached on the background thread before it is shown, under the name that
						// includes language and update time.
						XinydFileUtils.cacheDocumentContent(name, content);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								showContent(content);
							}
						});
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// A failed content request closes the whole screen, even when the document was
				// chosen from the list.
				closeWithError();
			}
		}).start();
	}

	private void showContent(String content) {
		isShowingContent = true;
		listScrollView.setVisibility(View.GONE);
		contentView.setVisibility(View.VISIBLE);
		// With a null base URL, the content is rendered as UTF-8 HTML that has no origin.
		contentView.loadDataWithBaseURL(null, content, "text/html", "utf-8", null);
	}

	/**
	 * Safe to call from any thread because the work is posted to the UI thread.
	 */
	private void closeWithError() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				XinydToastUtil.showMessage(GameHelperDocumentActivity.this, XinydUtils.getWords("networkError"));
				// Overrides any RESULT_OK set earlier by showDocuments.
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	@Override
	public void onBackPressed() {
		// From content opened through the list, back returns to the list. From a targeted
		// document, or from the list itself, back closes the screen.
		if (isShowingContent && !isTargetOpened) {
			isShowingContent = false;
			contentView.setVisibility(View.GONE);
			listScrollView.setVisibility(View.VISIBLE);
			titleView.setText(XinydUtils.getWords("helper_title"));
		} else {
			finish();
		}
	}
}

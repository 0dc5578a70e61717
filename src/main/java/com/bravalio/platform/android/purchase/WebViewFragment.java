/*
 * Shows a web page inside a fragment, using a WebView built in code instead of an inflated layout.
 * When the view is created, a loading dialog appears, and it is dismissed once the page reports
 * progress 100. Pages can call back through a JavaScript object registered as "close_self". Its
 * closeSelf methods can finish the host activity, and one of them first shows a success or failure
 * toast. The activity comes from the two-argument constructor, and onAttach replaces it with the
 * activity the fragment is actually attached to.
 */
package com.bravalio.platform.android.purchase;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bravalio.platform.android.Constant;
import com.bravalio.platform.android.utility.XinydToastUtil;
import com.bravalio.platform.android.utility.XinydUtils;

public class WebViewFragment extends Fragment {
	/**
	 * Host activity used to build the WebView and given to the JavaScript bridge, so it must be
	 * set before onCreateView runs.
	 */
	private Activity mActivity = null;
	private String url = "";
	private Dialog progressDialog = null;

	public WebViewFragment() {
	}

	/**
	 * Keeps the page address for onCreateView; with the no-argument constructor the url stays
	 * empty.
	 */
	public WebViewFragment(String url, Activity mActivity) {
		this();
		this.mActivity = mActivity;
		this.url = url;
	}

	@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The dialog is built on Constant.purchaseActivity, not on mActivity, so that static
		// activity must exist when the view is created.
		progressDialog = XinydUtils.createLoadingDialog(Constant.purchaseActivity, XinydUtils.getWords("loading"));
		progressDialog.show();
		// Reporting itself as a text editor lets the soft keyboard open for input fields on the
		// page.
		WebView webView = new WebView(mActivity) {
			public boolean onCheckIsTextEditor() {
				return true;
			}
		};
		webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				if (newProgress == 100) {
					WebViewFragment.this.progressDialog.dismiss();
				}
			}
		});
		// An empty WebViewClient keeps link navigation inside this WebView instead of handing it
		// to an external browser.
		webView.setWebViewClient(new WebViewClient() {
		});
		webView.setHorizontalScrollBarEnabled(true);
		// Taking focus on press and release lets page inputs receive keyboard events; returning
		// false leaves the touch for the WebView to handle as usual.
		webView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			@SuppressLint("ClickableViewAccessibility")
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_UP:
						if (!v.hasFocus()) {
							v.requestFocus();
						}
						break;
					default:
						break;
				}
				return false;
			}
		});
		webView.addJavascriptInterface(new JavascriptInterface(webView, mActivity), "close_self");
		webView.loadUrl(url);
		return webView;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Overwrites any activity given to the constructor, so the bridge and WebView use the
		// attached activity.
		mActivity = activity;
	}

	/**
	 * Only the methods annotated with android.webkit.JavascriptInterface can be reached from page
	 * script.
	 */
	final class JavascriptInterface {

		private WebView webView = null;
		private Activity activity = null;

		public JavascriptInterface(WebView webView, Activity activity) {
			this.webView = webView;
			this.activity = activity;
		}

		@android.webkit.JavascriptInterface
		public void closeSelf() {
			XinydUtils.logE("close self with no result");
			// webView is set by the constructor, so this check only skips closing when a null view
			// was passed in.
			if (this.webView != null) {//process close result
				activity.finish();
			}
		}

		@android.webkit.JavascriptInterface
		public void closeSelf(boolean result) {
			XinydUtils.logE("close self!");
			if (this.webView != null) {//process close result
				XinydToastUtil.showMessage(activity, result ? XinydUtils.getWords("offerSuccess") : XinydUtils.getWords("offerFailed"));
				activity.finish();
			}
		}

		/**
		 * Unlike the other overloads, this one only logs and leaves the activity open.
		 */
		@android.webkit.JavascriptInterface
		public void closeSelf(Object obj) {
			XinydUtils.logE("close self with obj");
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

}

/*
 * Turns a plain chat string into a TextView, rendering embedded link markup as tappable spans. The
 * constructor runs convertTextToHTML, which rewrites each {T:label}[L:target]E# pair into an HTML
 * anchor wrapped in <html> tags. createMessageView parses that HTML and passes every URLSpan to
 * makeLinkClickable, which swaps it for a ClickableSpan. When the span is tapped, its onClick
 * dispatches on the URL prefix: close the activity, copy text, switch service mode, send a reply,
 * show a rating dialog, open an article, return to a game, or hand the URL to the system.
 */
package com.bravalio.platform.android.customerservice;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravalio.platform.android.Constant;
import com.bravalio.platform.android.Xinyd;
import com.bravalio.platform.android.utility.XinydToastUtil;
import com.bravalio.platform.android.utility.XinydUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class TextMessage extends Message {

	/**
	 * Holds the converted form of the content, not the raw string; createMessageView renders this
	 * value.
	 */
	protected String messageText = null;

	public TextMessage(Activity activity, String contentString,
			int messageUserType, String time, String uid) throws Exception {
		super(activity, contentString, 22273, messageUserType,
				time, uid);

		// Only the displayed text is converted; contentSource and contentToSend below keep the raw
		// markup.
		messageText = convertTextToHTML(contentString);

		contentSource = contentString;
		contentToSend = contentString;
	}

	@Override
	protected View createMessageView() {
		TextView tView = new TextView(mActivity);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		lp.setMargins(XinydUtils.dip2px(mActivity, 5),
				XinydUtils.dip2px(mActivity, 5),
				XinydUtils.dip2px(mActivity, 5),
				XinydUtils.dip2px(mActivity, 5));
		tView.setLayoutParams(lp);
		// On API 11 and above the text is selectable and the system handles the long press. Older
		// versions get a manual long-click handler that opens the activity's own menu.
		if (Build.VERSION.SDK_INT >= 11) {
			tView.setTextIsSelectable(true);
			tView.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					// The static slot is filled only while empty, so the first view touched wins
					// until something else clears it.
					if (CustomerServiceActivity.lastLongClickedView == null) {
						CustomerServiceActivity.lastLongClickedView = v;
					}
					// Returning false leaves the long press unconsumed, so default handling such
					// as text selection still runs.
					return false;
				}
			});

			tView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (CustomerServiceActivity.lastLongClickedView == null) {
						CustomerServiceActivity.lastLongClickedView = v;
					}
				}
			});
		} else {
			tView.setLongClickable(true);
			tView.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					XinydUtils.logE("on long click");
					try {
						if (CustomerServiceActivity.lastLongClickedView == null) {
							CustomerServiceActivity.lastLongClickedView = v;
						}

						// The menu exists only on CustomerServiceActivity; under any other host
						// the long press just records the view.
						if (mActivity instanceof CustomerServiceActivity) {
							((CustomerServiceActivity) mActivity)
									.showLongClickMenu(v);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					return false;
				}
			});
		}
		
		tView.setTextColor(Color.WHITE);
		tView.setLinkTextColor(Color.YELLOW);
		tView.setTextSize(15);
		// Plain text skips HTML parsing, so its line breaks survive as they are; convertTextToHTML
		// adds <br> only when it has written a link.
		if (!TextUtils.isEmpty(messageText) && messageText.contains("<html>")) {
			tView.setMovementMethod(new CustomMovementMethod());
			tView.setLinksClickable(true);
			CharSequence sequence = Html.fromHtml(messageText);
			SpannableStringBuilder strBuilder = new SpannableStringBuilder(
					sequence);
			URLSpan[] urls = strBuilder.getSpans(0, sequence.length(),
					URLSpan.class);
			// Every URLSpan from the parsed HTML is replaced, so the default link handling never
			// fires for these messages.
			for (URLSpan span : urls) {
				makeLinkClickable(strBuilder, span);
			}
			tView.setText(strBuilder);
		} else {
			tView.setText(messageText);
		}

		return tView;
	}

	/**
	 * Copies the span's start, end and flags onto a new ClickableSpan so the same characters stay
	 * linked, then removes the original URLSpan.
	 */
	private void makeLinkClickable(SpannableStringBuilder strBuilder,
			final URLSpan span) {
		int start = strBuilder.getSpanStart(span);
		int end = strBuilder.getSpanEnd(span);
		int flags = strBuilder.getSpanFlags(span);
		ClickableSpan clickable = new ClickableSpan() {
			public void onClick(View view) {
				try {
					// 点击链接在这里处理
					String url = span.getURL();
					XinydUtils.logE("get url:"+ url);

					// A null URL makes this switch throw, and the outer catch only logs it.
					switch (url) {
					case "command://close":
						if (mActivity != null) {
							mActivity.finish();
						}
						return;
					default:
						break;
					}

					try {
						if (url.startsWith("copyip://")) {
							android.text.ClipboardManager cbm = (android.text.ClipboardManager) mActivity
									.getSystemService(Context.CLIPBOARD_SERVICE);
							cbm.setText(url.substring(9));
						} else if (url.startsWith("jump_to_manual_service://")) {
							if (mActivity instanceof CustomerServiceActivity) {
								if (!((CustomerServiceActivity) mActivity)
										.isManualService()) {
									((CustomerServiceActivity) mActivity)
											.hideLongClickMenu();
									((CustomerServiceActivity) mActivity)
											.changeServiceMode();
								}
							}
						} else if (url.startsWith("send://")) {
							if (mActivity instanceof CustomerServiceActivity) {
								int userType = -1;
								if (messageUserType == 22119) {
									userType = 22117;
								}
								if (messageUserType == 22120) {
									userType = 22118;
								}

								// 直接发送
								Message mm = MessageFactory.createTextMessage(
										mActivity, url.substring(7), userType);
								mm.sendWithHttp((CustomerServiceActivity) mActivity);
							}
						} else if (url.startsWith("rate://")) {
							final String rateMessageId = url.substring("rate://"
									.length());
							AlertDialog.Builder alert = new AlertDialog.Builder(
									mActivity);

							RelativeLayout layout = new RelativeLayout(
									mActivity);
							layout.setLayoutParams(new ViewGroup.LayoutParams(
									ViewGroup.LayoutParams.WRAP_CONTENT,
									ViewGroup.LayoutParams.WRAP_CONTENT));
							layout.setGravity(Gravity.CENTER);
							layout.setBackgroundColor(Color.TRANSPARENT);

							final RatingBar ratingBar = new RatingBar(mActivity);
							ratingBar.setLayoutParams(new ViewGroup.LayoutParams(
									ViewGroup.LayoutParams.WRAP_CONTENT,
									ViewGroup.LayoutParams.WRAP_CONTENT));
							ratingBar.setMax(5);
							ratingBar.setRating(5);
							ratingBar.setNumStars(3);
							ratingBar.setStepSize(1);
							layout.addView(ratingBar);
							ratingBar
									.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

										@Override
										public void onRatingChanged(
												RatingBar ratingBar,
												float rating, boolean fromUser) {
											XinydUtils.logE("rate change:"
													+ rating);
										}
									});
							alert.setTitle("请为这次的服务质量评分：")//
									.setView(layout)
									.setPositiveButton(
											"评分",
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													try {
														// The message is marked rated locally before the
														// network call and whether or not that call
														// succeeds.
														CustomerServiceDBManager
																.getInstance(
																		mActivity)
																.rateMessage(
																		rateMessageId);
													} catch (Exception e1) {
														e1.printStackTrace();
													}

													// The request runs on a new thread to keep network
													// I/O off the UI thread; only the success path goes
													// back to the UI thread.
													new Thread() {
														@Override
														public void run() {
															super.run();
															try {
																float rate = ratingBar
																		.getRating();
																HashMap<String, String> params = new HashMap<String, String>();
																params.put(
																		"msg_id",
																		rateMessageId);
																params.put(
																		"grade",
																		String.valueOf(rate));
																final String res = XinydUtils
																		.makeCustomerRequest(
																				Constant.platformURL,
																				params,
																				"grade_for_gm");
																XinydUtils
																		.logE("rate result:"
																				+ res);
																// optInt falls back to -1, so a reply without
																// error_code counts as a failure and shows no toast.
																final int errorCode = new JSONObject(
																		res)
																		.optInt("error_code",
																				-1);
																if (errorCode == 0) {
																	mActivity
																			.runOnUiThread(new Runnable() {
																				@Override
																				public void run() {
																					XinydToastUtil
																							.showMessage(
																									mActivity,
																									"感谢您的评价");
																					if (mActivity instanceof CustomerServiceActivity) {
																						((CustomerServiceActivity) mActivity)
																								.refreshGMMessages(false); // 这里刷新只刷新GM聊天哦
																					}

																				}
																			});
																}
															} catch (Exception e) {
																e.printStackTrace();
															}
														}
													}.start();
												}
											})
									.setNeutralButton(
											"不再显示",
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													// The neutral button also marks the message rated
													// locally, so it is handled like a rated message
													// from then on.
													try {
														CustomerServiceDBManager
																.getInstance(
																		mActivity)
																.rateMessage(
																		rateMessageId);
													} catch (Exception e1) {
														e1.printStackTrace();
													}
													new Thread() {
														@Override
														public void run() {
															super.run();
															try {
																HashMap<String, String> params = new HashMap<String, String>();
																params.put(
																		"msg_id",
																		rateMessageId);
																// A grade of -1 is sent in place of a star value for
																// this choice.
																params.put(
																		"grade",
																		String.valueOf(-1));
																final String res = XinydUtils
																		.makeCustomerRequest(
																				Constant.platformURL,
																				params,
																				"grade_for_gm");
																XinydUtils
																		.logE("rate result:"
																				+ res);
															} catch (IOException e) {
																e.printStackTrace();
															}
														}
													}.start();
												}
											}).setNegativeButton("下次再说", null)
									.create().show();

						} else if (url.startsWith("jump_to_article_by_id://")) {
							// Integer.parseInt throws on a non-numeric id; the enclosing catch
							// logs it and nothing opens.
							final String articleID = url
									.substring("jump_to_article_by_id://"
											.length());
							Xinyd.openHelperActivity(mActivity,
									Integer.parseInt(articleID), null);
						} else if (url.startsWith("jump_to_game://")) {
							String gameId = url
									.substring("jump_to_game://".length());
							// The activity is finished only if it is a CustomerServiceActivity,
							// but the static listener is called whenever it is set.
							if (mActivity instanceof CustomerServiceActivity) {
								mActivity.finish();
							}
							if (CustomerServiceActivity.onLinkBackToGameListener != null) {
								CustomerServiceActivity.onLinkBackToGameListener
										.onLink(gameId);
							}
						} else {
							// Any other scheme, such as http, goes to an ACTION_VIEW intent; if no
							// app can handle it, the thrown exception is caught and logged.
							Intent intent = new Intent(Intent.ACTION_VIEW,
									Uri.parse(url));
							if (mActivity != null) {
								mActivity.startActivity(intent);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		// Reusing the original flags keeps the span's expansion behaviour; removing the URLSpan
		// afterwards stops a second click handler.
		strBuilder.setSpan(clickable, start, end, flags);
		strBuilder.removeSpan(span);
	}

	/**
	 * 用的是{T: AA}以及[L: AA] E#
	 */
	protected String convertTextToHTML(String orig) {
		String result = orig;
		try {
			String TPattern = "\\{T:.*?\\}";// 非贪婪的匹配规则——在！ 在｝出现时就直接停下来，不吃了！
			String LPattern = "\\[L:.+?\\]E#";
			Pattern pt = Pattern.compile(TPattern);
			Pattern pl = Pattern.compile(LPattern);
			// The combined pattern matches only when a T block is directly followed by an L block;
			// a lone {T:...} or [L:...]E# is left untouched.
			Pattern p = Pattern.compile(TPattern + LPattern);
			Matcher m = p.matcher(result);
			// The matcher keeps scanning the original string even after result is reassigned, so
			// each match is replaced in the latest result by exact text. Identical pairs are all
			// replaced on the first pass, and later passes find nothing left to change.
			while (m.find()) {
				try {

					String temp = m.group();
					if (!TextUtils.isEmpty(temp)) {
						String text = getPatternString(pt, temp, 3, 1);// {T:A}
						String link = getPatternString(pl, temp, 3, 3);// [L:A]E#
						String replacement = "<html><a href='"//
								+ link + "'>"//
								+ (TextUtils.isEmpty(text) ? link : text)//
								+ "</a>"//
								+ "</html>";
						// A failure in one pair is caught inside the loop, so the other pairs
						// still convert.
						result = result.replace(temp, replacement);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Newlines are turned into <br> only when a link was written, because only then will the
		// text go through Html.fromHtml.
		if (!result.equals(orig)) {
			result = result.replace("\n", "<br>");
		}

		return result;
	}

	/**
	 * Returns the first match of p with startLength characters cut from the front and endLength
	 * from the end. On a null pattern, empty input, no match or any exception it returns "".
	 */
	private String getPatternString(Pattern p, String origString,
			int startLength, int endLength) {
		String result = "";
		try {
			if (p == null || TextUtils.isEmpty(origString)) {
				return result;
			}

			Matcher m = p.matcher(origString);
			if (m.find()) {
				String temp = m.group();
				if (!TextUtils.isEmpty(temp)) {
					// With startLength 3 and endLength 1, "{T:Home}" gives "Home". With 3 and 3,
					// "[L:url]E#" gives "url".
					result = temp.substring(startLength, temp.length()
							- endLength);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
}

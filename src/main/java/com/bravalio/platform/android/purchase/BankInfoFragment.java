/*
 * Builds a bank-transfer order form in code and turns it into a server order when the buy button
 * is tapped. The constructors take the goods and a map of display texts; onCreateView lays out the
 * bank details, four input rows and optional notes, all using Constant.purchaseActivity as the
 * context. The field calendar is shared: the date and time picker listeners write into it, and the
 * buy handler reads it as the payment time. On buy, a worker thread posts the inputs and the goods
 * fields to the platform URL. It then shows a success dialog and records the order number, or
 * shows a toast with the error.
 */
package com.bravalio.platform.android.purchase;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.bravalio.platform.android.Constant;
import com.bravalio.platform.android.XinydMid;
import com.bravalio.platform.android.model.Goods;
import com.bravalio.platform.android.utility.ExtraOrderDBManager;
import com.bravalio.platform.android.utility.XinydPurchaseUtils;
import com.bravalio.platform.android.utility.XinydToastUtil;
import com.bravalio.platform.android.utility.XinydUtils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class BankInfoFragment extends Fragment {

	/**
	 * Payment time the user picks. It starts at construction time, is changed only by the picker
	 * listeners, and is sent as pay_time in epoch milliseconds.
	 */
	private Calendar calendar = null;

	/**
	 * The four input fields are created in onCreateView and read by the buy handler's worker
	 * thread, so buy can only run after the view has been built.
	 */
	private EditText etCardNo = null;
	private EditText etDate = null;
	private EditText etName = null;
	private EditText etBank = null;

	/**
	 * Goods being bought. Only the constructors that take goods set it, and the buy handler reads
	 * pay_amount, payment_id, product_id and currency_name from it.
	 */
	private Goods good = null;

	/**
	 * Texts placed into the success message around the order-success tips.
	 */
	private String email = "";
	private String FBName = "";

	/**
	 * Values shown in red beside the four bank labels. If bankinfoparam4value is empty, the fourth
	 * row is left out.
	 */
	private String bankinfoparam1value = "";
	private String bankinfoparam2value = "";
	private String bankinfoparam3value = "";
	private String bankinfoparam4value = "";
	/**
	 * Free-text notes. Each becomes a TextView that is added only when its text is non-empty.
	 */
	private String bankinfo1 = "";
	private String bankinfo2 = "";
	private String bankinfo3 = "";
	private String bankinfo4 = "";

	public BankInfoFragment() {
		calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
	}

	/**
	 * Delegates to the no-argument constructor, then sets the goods.
	 */
	public BankInfoFragment(Goods good) {
		this();
		this.good = good;
		calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
	}

	/**
	 * Reads every text from params, so params must be non-null. A key missing from the map leaves
	 * that field null instead of the empty default.
	 */
	public BankInfoFragment(Goods good, HashMap<String, String> params) {
		this();
		this.good = good;
		calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		this.email = params.get("email");
		this.FBName = params.get("FBName");
		this.bankinfo1 = params.get("bankinfo1");
		this.bankinfo2 = params.get("bankinfo2");
		this.bankinfo3 = params.get("bankinfo3");
		this.bankinfo4 = params.get("bankinfo4");

		this.bankinfoparam1value = params.get("bankinfoparam1value");
		this.bankinfoparam2value = params.get("bankinfoparam2value");
		this.bankinfoparam3value = params.get("bankinfoparam3value");
		this.bankinfoparam4value = params.get("bankinfoparam4value");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// Every view is created with Constant.purchaseActivity as its context, so that activity
		// must be set before this fragment is shown.
		ScrollView sv = new ScrollView(Constant.purchaseActivity);
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		sv.setLayoutParams(layoutParams);
		sv.setBackgroundColor(Color.WHITE);
		sv.setPadding(XinydUtils.dip2px(getActivity(), 5), 0, 0, 0);
		//Layout
		LinearLayout linearLayout = new LinearLayout(Constant.purchaseActivity);
		linearLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		linearLayout.setGravity(Gravity.CENTER);
		linearLayout.setId(8449);

		TextView tv = new TextView(Constant.purchaseActivity);
		tv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		tv.setTypeface(Typeface.SANS_SERIF);
		tv.setTextColor(Color.BLACK);
		tv.setTextSize(15);
		tv.setText(bankinfo1);

		// Each label row puts a black tip from getBankTips next to its red value from the
		// constructor map. Tip keys bankinfoparam1 to bankinfoparam4 match the value fields 1 to
		// 4.
		LinearLayout nameLayout = new LinearLayout(Constant.purchaseActivity);
		nameLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		TextView nama = new TextView(Constant.purchaseActivity);
		nama.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		nama.setTypeface(Typeface.SANS_SERIF);
		nama.setTextColor(Color.BLACK);
		nama.setTextSize(20);
		nama.setText(XinydPurchaseUtils.getBankTips("bankinfoparam1"));
		TextView sunqin = new TextView(Constant.purchaseActivity);
		sunqin.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		sunqin.setTypeface(Typeface.SANS_SERIF);
		sunqin.setTextColor(Color.RED);
		sunqin.setTextSize(20);
		sunqin.setText(bankinfoparam1value);
		nameLayout.addView(nama);
		nameLayout.addView(sunqin);

		LinearLayout nomorLayout = new LinearLayout(Constant.purchaseActivity);
		nomorLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		TextView nomor = new TextView(Constant.purchaseActivity);
		nomor.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		nomor.setTypeface(Typeface.SANS_SERIF);
		nomor.setTextColor(Color.BLACK);
		nomor.setTextSize(20);
		nomor.setText(XinydPurchaseUtils.getBankTips("bankinfoparam2"));
		TextView akun = new TextView(Constant.purchaseActivity);
		akun.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		akun.setTypeface(Typeface.SANS_SERIF);
		akun.setTextColor(Color.RED);
		akun.setTextSize(20);
		akun.setText(bankinfoparam2value);
		nomorLayout.addView(nomor);
		nomorLayout.addView(akun);

		LinearLayout bankLayout = new LinearLayout(Constant.purchaseActivity);
		bankLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		TextView banktv = new TextView(Constant.purchaseActivity);
		banktv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		banktv.setTypeface(Typeface.SANS_SERIF);
		banktv.setTextColor(Color.BLACK);
		banktv.setTextSize(20);
		banktv.setText(XinydPurchaseUtils.getBankTips("bankinfoparam3"));
		TextView bankName = new TextView(Constant.purchaseActivity);
		bankName.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		bankName.setTypeface(Typeface.SANS_SERIF);
		bankName.setTextColor(Color.RED);
		bankName.setTextSize(20);
		bankName.setText(bankinfoparam3value);
		bankLayout.addView(banktv);
		bankLayout.addView(bankName);

		LinearLayout cabangLayout = new LinearLayout(Constant.purchaseActivity);
		cabangLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		TextView cabang = new TextView(Constant.purchaseActivity);
		cabang.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		cabang.setTypeface(Typeface.SANS_SERIF);
		cabang.setTextColor(Color.BLACK);
		cabang.setTextSize(20);
		cabang.setText(XinydPurchaseUtils.getBankTips("bankinfoparam4"));
		TextView cabangName = new TextView(Constant.purchaseActivity);
		cabangName.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		cabangName.setTypeface(Typeface.SANS_SERIF);
		cabangName.setTextColor(Color.RED);
		cabangName.setTextSize(20);
		cabangName.setText(bankinfoparam4value);
		cabangLayout.addView(cabang);
		cabangLayout.addView(cabangName);

		TextView tv3 = new TextView(Constant.purchaseActivity);
		tv3.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		tv3.setTypeface(Typeface.SANS_SERIF);
		tv3.setTextColor(Color.BLACK);
		tv3.setTextSize(15);
		tv3.setGravity(Gravity.CENTER_VERTICAL);
		tv3.setText(bankinfo2);

		LinearLayout cardNo = new LinearLayout(Constant.purchaseActivity);
		cardNo.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		TextView tvCardNo = new TextView(Constant.purchaseActivity);
		tvCardNo.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		tvCardNo.setTypeface(Typeface.SANS_SERIF);
		tvCardNo.setTextColor(Color.BLACK);
		tvCardNo.setTextSize(15);
		tvCardNo.setText(XinydPurchaseUtils.getBankTips("bankinput1"));
		// setMinEms(11) on both the labels and the fields gives each column the same minimum
		// width, so the four input rows line up.
		tvCardNo.setMinEms(11);

		etCardNo = new EditText(Constant.purchaseActivity);

		ViewGroup.MarginLayoutParams etCardNoLayoutParams = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		etCardNoLayoutParams.setMargins(XinydUtils.dip2px(Constant.purchaseActivity, 5), 0, 0, 0);
		etCardNo.setLayoutParams(etCardNoLayoutParams);

		etCardNo.setSingleLine();
		etCardNo.setHint(XinydPurchaseUtils.getBankTips("bankinputhint1"));
		etCardNo.setTextSize(15);
		etCardNo.setTextColor(Color.BLACK);
		etCardNo.setTypeface(Typeface.SANS_SERIF);
		// Limits the account entry to at most 5 characters.
		etCardNo.setFilters(new InputFilter[]{new InputFilter.LengthFilter(5)});
		etCardNo.setMinEms(11);

		cardNo.addView(tvCardNo);
		cardNo.addView(etCardNo);

		LinearLayout date = new LinearLayout(Constant.purchaseActivity);
		date.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		TextView tvDate = new TextView(Constant.purchaseActivity);
		tvDate.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		tvDate.setTypeface(Typeface.SANS_SERIF);
		tvDate.setTextColor(Color.BLACK);
		tvDate.setTextSize(15);
		tvDate.setText(XinydPurchaseUtils.getBankTips("bankinput2"));
		tvDate.setMinEms(11);

		etDate = new EditText(Constant.purchaseActivity);

		ViewGroup.MarginLayoutParams etDateLayoutParams = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		etDateLayoutParams.setMargins(XinydUtils.dip2px(Constant.purchaseActivity, 5), 0, 0, 0);
		etDate.setLayoutParams(etDateLayoutParams);

		etDate.setSingleLine();
		etDate.setHint(XinydPurchaseUtils.getBankTips("bankinputhint2"));
		// The date field is disabled and not focusable, so it cannot be typed in. Only the time
		// picker's OK button fills it.
		etDate.setEnabled(false);
		etDate.setFocusable(false);
		etDate.setTextSize(15);
		etDate.setTextColor(Color.BLACK);
		etDate.setTypeface(Typeface.SANS_SERIF);
		etDate.setMinEms(11);

		Button chooseDate = new Button(Constant.purchaseActivity);
		ViewGroup.MarginLayoutParams chooseDateLayoutParams = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		chooseDateLayoutParams.setMargins(XinydUtils.dip2px(Constant.purchaseActivity, 5), 0, 0, 0);
		chooseDate.setLayoutParams(chooseDateLayoutParams);
		chooseDate.setText("▽");
		// Opens a date dialog and, on its OK, a time dialog. Each picker writes into calendar only
		// when its value changes, so confirming without moving a picker keeps calendar's earlier
		// date or hour and minute.
		chooseDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DatePicker datePicker = new DatePicker(Constant.purchaseActivity);
				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(System.currentTimeMillis());
				// DatePicker months are zero-based like Calendar's: the third month arrives as
				// monthOfYear 2 and is passed straight to calendar.set.
				datePicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
					@Override
					public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						// This call sets only year, month and day. The hour and minute already in
						// calendar are kept until the time picker changes them.
						calendar.set(year, monthOfYear, dayOfMonth);
					}
				});

				AlertDialog.Builder builder = new AlertDialog.Builder(Constant.purchaseActivity);
				builder.setView(datePicker)
					   .setTitle(XinydPurchaseUtils.getBankTips("bankselectdate"))
					   .setPositiveButton(XinydUtils.getWords("ok"), new DialogInterface.OnClickListener() {
						   @Override
						   public void onClick(DialogInterface dialog, int which) {
							   dialog.dismiss();
							   Calendar cal = Calendar.getInstance();
							   cal.setTimeInMillis(System.currentTimeMillis());
							   // The time picker starts at the current hour and minute for display
							   // only. Those values reach calendar only through onTimeChanged.
							   TimePicker timePicker = new TimePicker(Constant.purchaseActivity);
							   timePicker.setIs24HourView(true);

							   timePicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
							   timePicker.setCurrentMinute(cal.get(Calendar.MINUTE));

							   timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
								   @Override
								   public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
									   calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
									   calendar.set(Calendar.MINUTE, minute);
								   }
							   });

							   AlertDialog.Builder tbuilder = new AlertDialog.Builder(Constant.purchaseActivity);
							   tbuilder.setView(timePicker)
									   .setTitle(XinydPurchaseUtils.getBankTips("bankselecttime"))
									   .setPositiveButton(XinydUtils.getWords("ok"), new DialogInterface.OnClickListener() {
										   @Override
										   public void onClick(DialogInterface dialog, int which) {
											   // Formats calendar with the default locale. Hour 9
											   // and minute 5 show as "HH:mm" = 09:05, after the
											   // four-digit year, two-digit month and two-digit
											   // day.
											   etDate.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(calendar.getTime()));
										   }
									   })
									   .show();
						   }
					   })
					   .show();
			}
		});

		date.addView(tvDate);
		date.addView(etDate);
		date.addView(chooseDate);

		LinearLayout name = new LinearLayout(Constant.purchaseActivity);
		name.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		TextView tvName = new TextView(Constant.purchaseActivity);
		tvName.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		tvName.setTypeface(Typeface.SANS_SERIF);
		tvName.setTextColor(Color.BLACK);
		tvName.setTextSize(15);
		tvName.setText(XinydPurchaseUtils.getBankTips("bankinput3"));
		tvName.setMinEms(11);

		etName = new EditText(Constant.purchaseActivity);

		ViewGroup.MarginLayoutParams etNameLayoutParams = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		etNameLayoutParams.setMargins(XinydUtils.dip2px(Constant.purchaseActivity, 5), 0, 0, 0);
		etName.setLayoutParams(etNameLayoutParams);

		etName.setSingleLine();
		etName.setHint(XinydPurchaseUtils.getBankTips("bankinputhint3"));
		etName.setTextSize(15);
		etName.setTextColor(Color.BLACK);
		etName.setTypeface(Typeface.SANS_SERIF);
		etName.setMinEms(11);

		name.addView(tvName);
		name.addView(etName);

		LinearLayout bank = new LinearLayout(Constant.purchaseActivity);
		bank.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		TextView tvBank = new TextView(Constant.purchaseActivity);
		tvBank.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		tvBank.setTypeface(Typeface.SANS_SERIF);
		tvBank.setTextColor(Color.BLACK);
		tvBank.setTextSize(15);
		tvBank.setText(XinydPurchaseUtils.getBankTips("bankinput4"));
		tvBank.setMinEms(11);

		etBank = new EditText(Constant.purchaseActivity);

		ViewGroup.MarginLayoutParams etBankLayoutParams = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		etBankLayoutParams.setMargins(XinydUtils.dip2px(Constant.purchaseActivity, 5), 0, 0, 0);
		etBank.setLayoutParams(etBankLayoutParams);

		etBank.setSingleLine();
		etBank.setHint(XinydPurchaseUtils.getBankTips("bankinputhint4"));
		etBank.setTextSize(15);
		etBank.setTextColor(Color.BLACK);
		etBank.setTypeface(Typeface.SANS_SERIF);
		etBank.setMinEms(11);

		bank.addView(tvBank);
		bank.addView(etBank);

		TextView tv2 = new TextView(Constant.purchaseActivity);
		tv2.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		tv2.setTypeface(Typeface.SANS_SERIF);
		tv2.setTextColor(Color.BLACK);
		tv2.setTextSize(15);
		tv2.setText(bankinfo3);

		TextView tv4 = new TextView(Constant.purchaseActivity);
		tv4.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		tv4.setTypeface(Typeface.SANS_SERIF);
		tv4.setTextColor(Color.RED);
		tv4.setTextSize(15);
		tv4.setText(bankinfo4);

		Button buy = new Button(Constant.purchaseActivity);
		buy.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		buy.setGravity(Gravity.CENTER);
		buy.setText(XinydPurchaseUtils.getBankTips("buy"));
		StateListDrawable drawable = new StateListDrawable();
		// The pressed state is added before the enabled one because StateListDrawable uses the
		// first matching state, and a pressed button is also enabled. Both drawables are found by
		// name in Constant.resPackageName. If a name is not found, getIdentifier returns 0 and
		// getDrawable throws.
		drawable.addState(new int[]{android.R.attr.state_pressed}, Constant.purchaseActivity.getResources().getDrawable(Constant.purchaseActivity.getResources().getIdentifier("purchase_buy_selected", "drawable", com.bravalio.platform.android.Constant.resPackageName)));
		drawable.addState(new int[]{android.R.attr.state_enabled}, Constant.purchaseActivity.getResources().getDrawable(Constant.purchaseActivity.getResources().getIdentifier("purchase_buy", "drawable", com.bravalio.platform.android.Constant.resPackageName)));
		buy.setBackgroundDrawable(drawable);
		buy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The loading dialog is shown on the UI thread before the network work starts. The
				// worker thread dismisses it after either outcome.
				final Dialog waitingDialog = XinydUtils.createLoadingDialog(Constant.purchaseActivity, XinydUtils.getWords("loading"));
				waitingDialog.show();

				// The request runs off the main thread because makeRequest blocks. The UI work on
				// success is posted back with runOnUiThread.
				new Thread() {
				@Override
				public void run() {
				try {
					// Form fields of the order request: server, user, the goods fields and three
					// JSON strings built below.
					Map<String, String> params = new HashMap<>();
					params.put("server_id", String.valueOf(Constant.CURRENT_SERVER));
					params.put("uid", Constant.CURRENT_USER.getUserId());
					params.put("pay_amount", String.valueOf(good.getPay_amount()));
					params.put("payment_id", String.valueOf(good.getPayment_id()));
					params.put("product_id", String.valueOf(good.getProduct_id()));
					params.put("currency_name", good.getCurrency_name());

					// game_data always carries sdk_id. It adds extra only when
					// Constant.purchaseExtra is non-empty, so an empty value leaves the key out.
					JSONObject game_data = new JSONObject();
					try {
						game_data.put("sdk_id", String.valueOf(Constant.channelID));
						if (!TextUtils.isEmpty(com.bravalio.platform.android.Constant.purchaseExtra)) {
							game_data.put("extra", com.bravalio.platform.android.Constant.purchaseExtra);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					params.put("game_data", game_data.toString());

					// extra_data carries only the channel from Constant.
					JSONObject extra_data = new JSONObject();
					try {
						extra_data.put("channel", Constant.channel);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					params.put("extra_data", extra_data.toString());

					// Transfer details typed by the user. pay_time is calendar's epoch
					// milliseconds, so if no date was picked it is the time the fragment was
					// constructed.
					JSONObject json = new JSONObject();
					json.put("bank_account", etCardNo.getText().toString());
					json.put("pay_time", calendar.getTimeInMillis());
					json.put("name", etName.getText());
					json.put("bank_name", etBank.getText().toString());
					params.put("pay_method_data", json.toString());

					// Blocking call, made on this worker thread. The response must be a JSON object
					// carrying error_code, or it falls through to the JSONException branch.
					String response = XinydUtils.makeRequest(com.bravalio.platform.android.Constant.platformURL, params, XinydMid.mid("create_order_for_web"));
					JSONObject orderObject = new JSONObject(response);
					XinydUtils.logE(response);
					// getInt throws JSONException when error_code is missing, and that exception
					// is handled as a failed order.
					int error_code = orderObject.getInt("error_code");
					// Zero means the order was created. Any other code goes to the error branch.
					if (error_code == 0) {
						Constant.purchaseActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
						AlertDialog.Builder builder = new AlertDialog.Builder(Constant.purchaseActivity);
						// The success message joins the two tip parts with email and FBName from
						// the constructor map.
						builder.setMessage(XinydPurchaseUtils.getBankTips("bankordersuccesspart1") + email + XinydPurchaseUtils.getBankTips("bankordersuccesspart2") + FBName)
							   .setPositiveButton(XinydUtils.getWords("ok"), null)
							   .show();
						}
						});
						// Runs on the worker thread after the dialog has been posted. It saves the
						// returned order_sn through ExtraOrderDBManager, and getString throws
						// JSONException if the response has no order_sn.
						ExtraOrderDBManager.insertExtraOrder(orderObject.getString("order_sn"));
					} else {
						// optString returns an empty string when error_msg is absent, and the
						// generic initial_order_failed text is shown in its place.
						String msg = orderObject.optString("error_msg");
						XinydToastUtil.showMessage(Constant.purchaseActivity, TextUtils.isEmpty(msg) ? XinydUtils.getWords("initial_order_failed") : msg);
					}
				} catch (IOException e) {
					// Network failures from makeRequest end here with the networkError text.
					XinydToastUtil.showMessage(Constant.purchaseActivity, XinydUtils.getWords("networkError"));
				} catch (JSONException e) {
					// A response that is not JSON, or that lacks a required key, gives the generic
					// failure text.
					XinydToastUtil.showMessage(Constant.purchaseActivity, XinydUtils.getWords("initial_order_failed"));
				}

				// The IOException and JSONException branches do not rethrow, so this line is
				// reached after success or either handled failure.
				XinydUtils.dismissLoadingDialog(waitingDialog);
				}
				}.start();
			}
		});

		// Optional parts are added only when their text is non-empty, so empty or missing texts
		// leave no blank rows. Order in the column: note 1, three bank rows, optional fourth row,
		// note 2, inputs, notes 3 and 4, buy.
		if (!TextUtils.isEmpty(tv.getText().toString())) {
			linearLayout.addView(tv);
		}

		linearLayout.addView(nameLayout);
		linearLayout.addView(nomorLayout);
		linearLayout.addView(bankLayout);

		// The fourth bank row depends only on its red value bankinfoparam4value, not on its label.
		if (!TextUtils.isEmpty(cabangName.getText().toString())) {
			linearLayout.addView(cabangLayout);
		}

		if (!TextUtils.isEmpty(tv3.getText().toString())) {
			linearLayout.addView(tv3);
		}

		linearLayout.addView(cardNo);
		linearLayout.addView(date);
		linearLayout.addView(name);
		linearLayout.addView(bank);

		if (!TextUtils.isEmpty(tv2.getText().toString())) {
			linearLayout.addView(tv2);
		}

		if (!TextUtils.isEmpty(tv4.getText().toString())) {
			linearLayout.addView(tv4);
		}

		linearLayout.addView(buy);

		// The column goes inside a ScrollView so the form can scroll on short screens.
		sv.addView(linearLayout);

		return sv;
	}
}

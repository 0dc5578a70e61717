/*
 * Shows a prepaid-card dialog in which the user enters a card number and password. It then posts
 * them with goods and session data from Constant to the platform's create_order call on a
 * background thread and reports the outcome in toasts. createOrder posts the dialog to the UI
 * thread; the positive button validates the input, sets isValidate and calls OrderExchange, which
 * only starts the request while that flag is true and clears it afterwards. A response can mark a
 * goods item as partly paid by storing the charged amount as its totalPay in Constant.goodsList,
 * and createInnerView shows that amount and the remainder the next time the dialog opens.
 */
package com.bravalio.platform.android.purchase;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.bravalio.platform.android.Constant;
import com.bravalio.platform.android.XinydMid;
import com.bravalio.platform.android.model.Goods;
import com.bravalio.platform.android.utility.ExtraOrderDBManager;
import com.bravalio.platform.android.utility.XinydPurchaseUtils;
import com.bravalio.platform.android.utility.XinydToastUtil;
import com.bravalio.platform.android.utility.XinydUtils;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CardPaymethedFragment extends PaymentBaseFragment {

    /**
     * Created in createInnerView and read in the positive-button handler, so they hold the views
     * of the dialog built most recently.
     */
    private EditText cardId, cardPwd;
    private String password, card_id;
    private TextView cardIdText, cardPwdText;

    /**
     * res holds the raw response written by the request thread; result is what createAlertDialog
     * returns and is set from OrderExchange's return value.
     */
    private String res;
    private String result;
    /**
     * Kept here as well as in the base class so refreshFirstDouble can be passed the same list and
     * tips after each exchange.
     */
    private ArrayList<Goods> goodsList = new ArrayList<Goods>();
    private String tips = "";

    /**
     * True only between a passed validation and the end of OrderExchange; OrderExchange reads it
     * to decide whether to start the request.
     */
    private boolean isValidate = false;

    public CardPaymethedFragment() {
    }

    public CardPaymethedFragment(ArrayList<Goods> newgoodsList, String newTips) {
        super(newgoodsList, newTips);
        goodsList = newgoodsList;
        tips = newTips;
    }

    @Override
    public void handleOrder(String res, Goods good) {

    }

    @Override
    public String createOrder(Goods goods) {
        return createAlertDialog(goods);
    }

    @SuppressLint("NewApi")
    private String createAlertDialog(final Goods goods) {
        // Building and showing the dialog is posted to the activity's UI thread; this method does
        // not wait for the user to answer.
        Constant.purchaseActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                AlertDialog mdialog;

                Builder builder;
                // Holo themes exist only from API 11, so older devices get the default builder
                // theme.
                if (Build.VERSION.SDK_INT > 10)
                    builder = new Builder(CardPaymethedFragment.this.getActivity(), AlertDialog.THEME_HOLO_LIGHT);
                else
                    builder = new Builder(CardPaymethedFragment.this.getActivity());
                // The title is the method name of the payment method that matches the goods'
                // payment_id.
                mdialog = builder.setTitle(
                        XinydPurchaseUtils.getPaymentMethodWithPaymentID(goods.getPayment_id()).getMethod_name())
                        .setNegativeButton(XinydUtils.getWords("card_back"), new OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Back passes true so the dialog closes, and clears isValidate so
                                // no request can start.
                                dialogDismissController(dialog, true);
                                isValidate = false;
                            }
                        }).setView(createInnerView(goods))
                        .setPositiveButton(XinydUtils.getWords("card_input_card_commit"), new OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Checks run in order: empty card number, empty password, card
                                // number under 10 characters, password under 10 characters. For
                                // example, a 9-character card number with any password stops at
                                // the third check with the "too short" toast.
                                try {
                                    card_id = cardId.getText().toString();
                                    password = cardPwd.getText().toString();
                                    if (TextUtils.isEmpty(card_id)) {
                                        Toast.makeText(CardPaymethedFragment.this.getActivity(),
                                                XinydUtils.getWords("Card number cannot be empty"), Toast.LENGTH_SHORT)
                                                .show();
                                        // Passing false keeps the dialog open so the user can
                                        // correct the empty field.
                                        dialogDismissController(dialog, false);
                                        isValidate = false;
                                    } else if (TextUtils.isEmpty(password)) {
                                        Toast.makeText(CardPaymethedFragment.this.getActivity(),
                                                XinydUtils.getWords("Password cannot be empty"), Toast.LENGTH_SHORT)
                                                .show();
                                        dialogDismissController(dialog, false);
                                        isValidate = false;
                                    } else if (cardId.length() < 10) {
                                        Toast.makeText(CardPaymethedFragment.this.getActivity(),
                                                XinydUtils.getWords("Card number are too short"), Toast.LENGTH_SHORT)
                                                .show();
                                        isValidate = false;
                                    } else if (password.length() < 10) {
                                        Toast.makeText(CardPaymethedFragment.this.getActivity(),
                                                XinydUtils.getWords("Password are too short"), Toast.LENGTH_SHORT)
                                                .show();
                                        isValidate = false;
                                    } else {
                                        // isValidate is set to true before OrderExchange is
                                        // called, because OrderExchange checks it right away; if
                                        // the order were swapped, no request would start.
                                        dialogDismissController(dialog, true);
                                        isValidate = true;
                                        result = OrderExchange(goods, card_id, password);
                                    }
                                } catch (Exception e) {
                                    // Any exception thrown while reading the fields or starting
                                    // the exchange only produces a generic toast.
                                    Toast.makeText(CardPaymethedFragment.this.getActivity(),
                                            XinydUtils.getWords("unknown error"), Toast.LENGTH_SHORT).show();
                                }
                            }
                        }).create();
                mdialog.show();
            }
        });

        // This line runs right after the runnable is posted, before any button is pressed.
        return result;
    }

    private View createInnerView(Goods goods) {
        // Despite its name this is a vertical LinearLayout: an optional hint line followed by a
        // card-number row and a password row.
        LinearLayout relativeLayout = new LinearLayout(getActivity());
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        relativeLayout.setLayoutParams(layoutParams);
        relativeLayout.setOrientation(LinearLayout.VERTICAL);
        relativeLayout.setBackgroundColor(Color.rgb(255, 255, 255));

        // -1.0 means nothing has been charged yet. For example, totalPay 30 with pay_amount 100
        // builds a hint that contains 30 and the remaining 70.
        if(goods.getTotalPay()!=-1.0){
            TextView cardhint = new TextView(getActivity());
            cardhint.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            cardhint.setTextSize(12);
            cardhint.setTextColor(Color.rgb(0, 0, 0));
            cardhint.setGravity(Gravity.CENTER_HORIZONTAL);
            cardhint.setTypeface(Typeface.SANS_SERIF);
            cardhint.setText(XinydUtils.getWords("smallcardhint1")+goods.getTotalPay()+XinydUtils.getWords("smallcardhint2")+(goods.getPay_amount()-goods.getTotalPay())+XinydUtils.getWords("smallcardhint3"));
            relativeLayout.addView(cardhint);
        }

        LinearLayout linearLayout1 = new LinearLayout(getActivity());
        LayoutParams linearLayout1Params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        linearLayout1.setLayoutParams(linearLayout1Params);
        linearLayout1.setBackgroundColor(Color.rgb(255, 255, 255));
        linearLayout1.setOrientation(LinearLayout.HORIZONTAL);

        cardIdText = new TextView(getActivity());
        // The label has a fixed width of 100dp. The edit text has width 0 and weight 1, so it
        // fills the rest of the row.
        LinearLayout.LayoutParams cardIdTextLayoutParams = new LayoutParams(XinydUtils.dip2px(getActivity(), 100),
                LayoutParams.WRAP_CONTENT);
        cardIdText.setLayoutParams(cardIdTextLayoutParams);
        cardIdText.setMinHeight(XinydUtils.dip2px(getActivity(), 30));
        cardIdText.setTypeface(Typeface.SANS_SERIF);
        cardIdText.setSingleLine(true);
        cardIdText.setTextColor(Color.rgb(0, 0, 0));
        cardIdText.setText(XinydUtils.getWords("card_input_card_id"));
        cardIdText.setGravity(Gravity.CENTER);
        cardIdText.setTextSize(12);
        cardIdText.setId(0x1011);

        cardId = new EditText(getActivity());
        LayoutParams cardIdLayoutParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT);
        cardIdLayoutParams.weight = 1;
        cardId.setLayoutParams(cardIdLayoutParams);
        cardId.setMinHeight(XinydUtils.dip2px(getActivity(), 30));
        // The background drawable is looked up by name in Constant.resPackageName at run time
        // rather than through a generated resource id.
        cardId.setBackgroundDrawable(getResources().getDrawable(
                getResources().getIdentifier("mycard_dialog_view_edittext", "drawable", Constant.resPackageName)));
        cardId.setTextColor(Color.rgb(0, 0, 0));
        cardId.setSingleLine(true);
        cardId.setTextSize(12);
        cardId.setId(0x1013);

        LinearLayout linearLayout2 = new LinearLayout(getActivity());
        LayoutParams linearLayout2Params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        linearLayout2.setLayoutParams(linearLayout2Params);
        linearLayout2.setBackgroundColor(Color.rgb(255, 255, 255));
        linearLayout2.setOrientation(LinearLayout.HORIZONTAL);

        cardPwdText = new TextView(getActivity());
        LinearLayout.LayoutParams cardPwdTextLayoutParams = new LayoutParams(XinydUtils.dip2px(getActivity(), 100),
                LayoutParams.WRAP_CONTENT);
        cardPwdText.setLayoutParams(cardPwdTextLayoutParams);
        cardPwdText.setMinHeight(XinydUtils.dip2px(getActivity(), 30));
        cardPwdText.setSingleLine(true);
        cardPwdText.setTypeface(Typeface.SANS_SERIF);
        cardPwdText.setTextColor(Color.rgb(0, 0, 0));
        cardPwdText.setText(XinydUtils.getWords("card_input_card_pwd"));
        cardPwdText.setGravity(Gravity.CENTER);
        cardPwdText.setTextSize(12);
        cardPwdText.setId(0x1012);

        cardPwd = new EditText(getActivity());
        LayoutParams cardPwdLayoutParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT);
        cardPwdLayoutParams.weight = 1;
        cardPwd.setLayoutParams(cardPwdLayoutParams);
        cardPwd.setMinHeight(XinydUtils.dip2px(getActivity(), 30));
        cardPwd.setInputType(128);
        cardPwd.setBackgroundDrawable(getResources().getDrawable(
                getResources().getIdentifier("mycard_dialog_view_edittext", "drawable", Constant.resPackageName)));
        cardPwd.setTextColor(Color.rgb(0, 0, 0));
        cardPwd.setSingleLine(true);
        cardPwd.setTextSize(12);
        cardPwd.setId(0x1014);

        linearLayout1.addView(cardIdText);
        linearLayout1.addView(cardId);

        relativeLayout.addView(linearLayout1);

        linearLayout2.addView(cardPwdText);
        linearLayout2.addView(cardPwd);

        relativeLayout.addView(linearLayout2);

        return relativeLayout;
    }

    // Sets the dialog's internal showing flag before dismiss(); false keeps the dialog open
    private void dialogDismissController(DialogInterface dialog, boolean flag) {
        try {
            // mShowing is looked up on the direct superclass of the dialog's runtime class. Any
            // exception there is swallowed, and dismiss() is then skipped, because it comes later
            // in the same try block.
            Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
            field.setAccessible(true);
            field.set(dialog, flag);
            dialog.dismiss();
        } catch (Exception e) {
        }
    }

    private String OrderExchange(final Goods goods, final String card_id, final String password) throws IOException {
        // The loading dialog is shown on the calling thread and dismissed from the request thread
        // after makeRequest returns.
        final Dialog pd = XinydUtils.createLoadingDialog(Constant.purchaseActivity, XinydUtils.getWords("processing"));
        if (pd != null && !pd.isShowing()) {
            pd.show();
            XinydUtils.logE("pd show");
        }
        // Only a call made after a passed validation finds this true, so only that call starts the
        // request thread.
        if (isValidate) {
            new Thread() {
                @Override
                public void run() {
                    // Every request field is sent as a string. Amounts and ids are converted with
                    // String.valueOf, and the user and server ids come from the shared Constant
                    // session state.
                    HashMap<String, String> post = new HashMap<String, String>();
                    post.put("pay_amount", String.valueOf(goods.getPay_amount()));
                    post.put("uid", Constant.CURRENT_USER.getUserId());
                    post.put("game_id", String.valueOf(Constant.gameID));
                    post.put("server_id", Constant.CURRENT_SERVER);
                    post.put("payment_id", String.valueOf(goods.getPayment_id()));
                    post.put("product_id", String.valueOf(goods.getProduct_id()));
                    post.put("currency_name",
                            XinydPurchaseUtils.getPaymentMethodWithPaymentID(goods.getPayment_id()).getCurrency_name());

                    // The card number and password are nested as a JSON string under
                    // pay_method_data rather than sent as top-level fields.
                    JSONObject pay_method_data = new JSONObject();
                    try {
                        pay_method_data.put("cardId", card_id);
                        pay_method_data.put("cardPwd", password);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    post.put("pay_method_data", pay_method_data.toString());

                    JSONObject game_data = new JSONObject();

                    try {
                        game_data.put("sdk_id", String.valueOf(Constant.channelID));
                        // extra is added only when Constant.purchaseExtra is non-empty, so an
                        // empty value leaves the key out.
                        if (!TextUtils.isEmpty(Constant.purchaseExtra)) {
                            game_data.put("extra", Constant.purchaseExtra);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    post.put("game_data", game_data.toString());

                    JSONObject extra_data = new JSONObject();
                    try {
                        extra_data.put("channel", Constant.channel);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    post.put("extra_data", extra_data.toString());

                    try {
                        // An IOException is only printed. res then keeps whatever value it held
                        // before, and the parsing below handles that value.
                        res = XinydUtils.makeRequest(Constant.platformURL, post,
                                XinydMid.mid("create_order"));
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }

                    // The loading dialog is dismissed before parsing, so every outcome below
                    // leaves it closed.
                    if (pd != null && pd.isShowing()) {
                        pd.dismiss();
                    }

                    // Both codes stay at -1 until they are read from the response. The outer code
                    // shows whether the order call succeeded, and the inner code gives the card's
                    // result.
                    int errorCode = -1;
                    int error_code = -1;

                    try {
                        // Any parse failure or missing key from here on lands in the final catch
                        // and shows the "unknown error" toast.
                        JSONObject json = new JSONObject(res);
                        JSONObject initial_res = null;
                        XinydUtils.logE("card_res:" + res);

                        error_code = json.getInt("error_code");

                        if (error_code == 0) {
                            initial_res = json.getJSONObject("initial_res");
                            errorCode = initial_res.getInt("error_code");

                            double temppay;
                            switch (errorCode) {
                                case 0:
                                    // Inner code 0 is a full charge. When first_double_on is set,
                                    // the goods' charge id is removed, and the order_sn is later
                                    // stored on the UI thread.
                                    if (Constant.first_double_on&&goods != null) {
                                        XinydPurchaseUtils.removeChargeID(goods);
                                    }
                                    // After a full charge, every entry in Constant.goodsList with
                                    // the same product_id gets totalPay 0.0. The -1.0 check skips
                                    // goods that had no partial charge.
                                    if(goods.getTotalPay()!=-1.0){
                                        for(Goods temp:Constant.goodsList){
                                            if(temp.getProduct_id() == goods.getProduct_id()){
                                                temp.setTotalPay(0.0);
                                            }
                                        }
                                    }
                                    final JSONObject jsonObject =json;
                                    XinydToastUtil.showMessage(CardPaymethedFragment.this.getActivity(),
                                            initial_res.optString("error_msg") == null ? XinydUtils.getWords("Stored value success")
                                                    : initial_res.optString("error_msg"));
                                    // The insert runs on the UI thread and reads order_sn from the
                                    // top-level response, not from initial_res.
                                    Constant.purchaseActivity.runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            try {
                                                ExtraOrderDBManager.insertExtraOrder(jsonObject.getString("order_sn"));
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                    break;

                                case 1:
                                    // Inner code 1 is a partial charge. With pay_amount 100 and a
                                    // returned 30, the matching goods get totalPay 30 and the
                                    // toast shows 30 and the remaining 70. A returned -1.0 shows
                                    // the failure toast instead.
                                    temppay = initial_res.getDouble("pay_amount");
                                    XinydUtils.logE("charged:" +temppay);
                                    if(temppay !=-1.0){
                                        for(Goods temp:Constant.goodsList){
                                            if(temp.getProduct_id() == goods.getProduct_id()){
                                               temp.setTotalPay(temppay);
                                            }
                                        }
                                        XinydToastUtil.showMessage(CardPaymethedFragment.this.getActivity(),
                                                XinydUtils.getWords("smallcardsuccesshint1")+temppay+XinydUtils.getWords("smallcardsuccesshint2")+(goods.getPay_amount()-temppay)+XinydUtils.getWords("smallcardsuccesshint3"));
                                    } else{
                                        XinydToastUtil.showMessage(CardPaymethedFragment.this.getActivity(),
                                                XinydUtils.getWords("getpaymentFailed"));
                                    }
                                    break;


                                // Codes 2 and 3 only show a toast. Any other inner code matches no
                                // case and shows nothing.
                                case 2:
                                    XinydToastUtil.showMessage(CardPaymethedFragment.this.getActivity(),
                                            initial_res.optString("error_msg") == null ? XinydUtils.getWords("Stored value failure")
                                                    : initial_res.optString("error_msg"));

                                    break;

                                case 3:
                                    XinydToastUtil.showMessage(CardPaymethedFragment.this.getActivity(),
                                            initial_res.optString("error_msg") == null ? XinydUtils.getWords("Card is invalid")
                                                    : initial_res.optString("error_msg"));

                                    break;
                            }
                        } else {
                            // A non-zero outer error_code means initial_res is never read, and the
                            // top-level error_msg is shown.
                            XinydToastUtil.showMessage(CardPaymethedFragment.this.getActivity(),
                                    json.optString("error_msg") == null ? XinydUtils.getWords("initial_order_failed")
                                            : json.optString("error_msg"));

                        }
                    } catch (Exception e) {
                        XinydToastUtil.showMessage(CardPaymethedFragment.this.getActivity(),
                                XinydUtils.getWords("unknown error"));
                    }
                }

            }.start();
        }
        // This runs as soon as the thread has started or been skipped, before any response
        // arrives.
        refreshFirstDouble(goodsList, tips);
        // Cleared so that a later call to OrderExchange starts no request unless validation sets
        // the flag again.
        isValidate = false;
        return null;
    }

}

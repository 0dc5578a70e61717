/*
 * Parses one goods JSON object into typed fields, falling back to a default for every optional
 * key, and records in initSuccess whether parsing reached the end. GoodsDBManager writes Goods out
 * through the getters and rebuilds them by feeding each stored row back through this same
 * constructor. Callers must check isInitSuccess before use, because a failed parse leaves a partly
 * filled object. total_pay is the only field a setter changes after construction.
 */
package com.bravalio.platform.android.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One goods entry of get_product_price_info's product_price_info, also kept in the token_list
 * table. Keys: product_class ("credit"/"subscription"), product_name, pay_amount, display_price,
 * payment_id, currency_name, product_id, extra (store SKU / third product id), total_pay (amount
 * already paid by card, -1 for none), charge_id, goods_event_name (first-charge double name) and
 * product_tips (array, or a string holding one). payment_id and product_id are required.
 */
public class Goods {
    /**
     * Set to true only by the constructor's last statement, so any JSONException, including a
     * missing payment_id or product_id, leaves it false.
     */
    private boolean initSuccess = false;

    private String product_class = "";
    private String product_name = "";
    private double pay_amount = 0;
    private String display_price = "";
    private int payment_id = 0;
    private String currency_name = "";
    private int product_id = 0;
    private String extra = "";
    /**
     * The default equals the optDouble fallback below, so an object whose parse stopped early and
     * one without the key both report -1.0.
     */
    private double total_pay = -1.0;
    private int charge_id = 0;
    private String goods_event_name = "";
    /**
     * Never null: when product_tips is absent, empty or of another type, this empty array stays.
     */
    private String[] product_tips = new String[0];

    public Goods(String json) {
        try {
            JSONObject object = new JSONObject(json);
            // getInt throws on a missing or non-numeric value and aborts the parse; fields
            // assigned before the throw keep their parsed values.
            payment_id = object.getInt("payment_id");
            product_id = object.getInt("product_id");
            product_class = object.optString("product_class", "");
            product_name = object.optString("product_name", "");
            pay_amount = object.optDouble("pay_amount", 0);
            display_price = object.optString("display_price", "");
            currency_name = object.optString("currency_name", "");
            extra = object.optString("extra", "");
            total_pay = object.optDouble("total_pay", -1.0);
            charge_id = object.optInt("charge_id", 0);
            goods_event_name = object.optString("goods_event_name", "");
            // opt returns the raw value, so both an array and a string holding array text can be
            // accepted; any other type falls through and leaves the tips empty.
            Object tips = object.opt("product_tips");
            JSONArray tipsArray = null;
            if (tips instanceof JSONArray) {
                tipsArray = (JSONArray) tips;
            } else if (tips instanceof String && ((String) tips).length() > 0) {
                // The string must itself be JSON array text, e.g. ["a","b"], which is the form
                // GoodsDBManager stores; any other non-empty text throws and fails the whole
                // parse.
                tipsArray = new JSONArray((String) tips);
            }
            if (tipsArray != null) {
                product_tips = new String[tipsArray.length()];
                for (int i = 0; i < tipsArray.length(); i++) {
                    // optString converts numbers and other non-string elements to their text, so
                    // each slot gets a string.
                    product_tips[i] = tipsArray.optString(i);
                }
            }
            initSuccess = true;
        } catch (JSONException e) {
            initSuccess = false;
        }
    }

    public boolean isInitSuccess() {
        return initSuccess;
    }

    public String getProduct_class() {
        return product_class;
    }

    public String getProduct_name() {
        return product_name;
    }

    public double getPay_amount() {
        return pay_amount;
    }

    public String getDisplay_price() {
        return display_price;
    }

    public int getPayment_id() {
        return payment_id;
    }

    public String getCurrency_name() {
        return currency_name;
    }

    public int getProduct_id() {
        return product_id;
    }

    public String getExtra() {
        return extra;
    }

    public double getTotalPay() {
        return total_pay;
    }

    public void setTotalPay(double totalPay) {
        this.total_pay = totalPay;
    }

    public int getChargeID() {
        return charge_id;
    }

    public String getGoods_event_name() {
        return goods_event_name;
    }

    public String[] getProductTipsArray() {
        return product_tips;
    }

    @Override
    public String toString() {
        // The keys and strings are unquoted, so this text is not valid JSON and cannot be fed back
        // to the constructor; display_price, currency_name, goods_event_name and the tips are left
        // out.
        return "{product_id:" + product_id + ",payment_id:" + payment_id + ",product_class:" + product_class
                + ",product_name:" + product_name + ",pay_amount:" + pay_amount + ",extra:" + extra
                + ",total_pay:" + total_pay + ",charge_id:" + charge_id + "}";
    }
}

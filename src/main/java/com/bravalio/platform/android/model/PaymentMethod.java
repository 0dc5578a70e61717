/*
 * Parses one payment method JSON object into typed fields with defaults for the optional keys and
 * flags success in initSuccess. payment_area is not parsed here; it starts empty and callers fill
 * it through the live list that getPayment_area returns. compareTo orders methods by sort alone,
 * so a list of them can be sorted for display. Callers must check isInitSuccess, since a failed
 * parse leaves defaults in place.
 */
package com.bravalio.platform.android.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One entry of get_payment_method_list's payment_method_list. Keys: payment_id and payment_type
 * are required; currency_name, method_name, img_source (drawable / image name), sort (display
 * order, lower first, default 0), tips (text under the goods) and bank_info (a bank transfer's
 * payee texts, see PurchaseActivity) are optional. The areas are added afterwards from
 * payment_area. PurchaseActivity opens a fragment by payment_type: 1 Google Play (Amazon when
 * installed by Amazon), 2 web, 3 bank transfer, 4 virtual bank account, 5 prepaid card, 6 WeChat
 * Pay.
 */
public class PaymentMethod implements Comparable<PaymentMethod> {
    private boolean initSuccess = false;

    private int payment_id = 0;
    private int payment_type = 0;
    private String currency_name = "";
    private String method_name = "";
    private String img_source = "";
    private int sort = 0;
    private String tips = "";
    /**
     * Starts as an empty object so getBank_info never returns null, even after a failed parse.
     */
    private JSONObject bank_info = new JSONObject();
    /**
     * Not read from the JSON; the constructor leaves it empty.
     */
    private List<String> payment_area = new ArrayList<String>();

    public PaymentMethod(String json) {
        try {
            JSONObject object = new JSONObject(json);
            // getInt throws JSONException on a missing or non-numeric value, so these two keys
            // alone decide whether initSuccess ends up true.
            payment_id = object.getInt("payment_id");
            payment_type = object.getInt("payment_type");
            currency_name = object.optString("currency_name", "");
            method_name = object.optString("method_name", "");
            img_source = object.optString("img_source", "");
            sort = object.optInt("sort", 0);
            tips = object.optString("tips", "");
            // optJSONObject returns null for a missing key or a non-object value, such as a string
            // or JSON null, and the empty default is then kept.
            if (object.optJSONObject("bank_info") != null) {
                bank_info = object.getJSONObject("bank_info");
            }
            initSuccess = true;
        } catch (JSONException e) {
            initSuccess = false;
        }
    }

    public boolean isInitSuccess() {
        return initSuccess;
    }

    public int getPayment_id() {
        return payment_id;
    }

    public int getPayment_type() {
        return payment_type;
    }

    public String getCurrency_name() {
        return currency_name;
    }

    public String getMethod_name() {
        return method_name;
    }

    public String getImg_source() {
        return img_source;
    }

    public String getTips() {
        return tips;
    }

    public JSONObject getBank_info() {
        return bank_info;
    }

    /**
     * The areas this method is offered in; callers add to it directly.
     */
    public List<String> getPayment_area() {
        return payment_area;
    }

    /**
     * Orders by sort; equal values keep the server's order, since Collections.sort is stable.
     */
    @Override
    public int compareTo(PaymentMethod another) {
        // Integer.compare avoids the overflow that subtracting the two sort values could cause;
        // e.g. sort 1 against sort 3 gives a negative result, so sort 1 comes first.
        return Integer.compare(sort, another.sort);
    }
}

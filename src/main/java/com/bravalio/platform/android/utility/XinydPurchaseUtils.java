/*
 * Static helpers that load, query and display the purchase state kept in Constant: payment
 * methods, payment areas, first-charge ids and the first-charge tip text. setPaymentMethods and
 * GetResourceTip each send a request on a new thread and write the reply into Constant fields, so
 * readers such as getPaymentMethodWithPaymentID, showFirstDouble and getTotlegood see that data
 * only after those threads finish. setPaymentMethods calls setPaymentArea only after it has filled
 * the method list, because areas are attached to methods already in that list.
 * getFirstChargeIdList must run before removeChargeID or showFirstDouble have any ids to act on.
 */
package com.bravalio.platform.android.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.bravalio.platform.android.Constant;
import com.bravalio.platform.android.XinydMid;
import com.bravalio.platform.android.model.Goods;
import com.bravalio.platform.android.model.PaymentMethod;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class XinydPurchaseUtils {

  public static final String TAG = "PurchaseUtils";

  /**
   * get the goods list with payment method
   * 
   * @param pm
   *          the payment method
   * @param goods_class
   *          the goods class(credit or subscription)
   * @return
   */
  public static ArrayList<Goods> getGoodsListWithPaymentMethodAndGoodType(
      PaymentMethod pm, String goods_class) {
    ArrayList<Goods> goodsList = new ArrayList<Goods>();
    // A good matches only when both the payment id and the exact product class string agree; with
    // no match the new list is returned empty.
    for (Goods g : Constant.goodsList) {
      if (g.getPayment_id() == pm.getPayment_id()
          && g.getProduct_class().equals(goods_class)) {
        goodsList.add(g);
      }
    }
    return goodsList;
  }

  /**
   * get the bank tips
   * 
   * @param bankname
   * @return
   */
  public static String getBankTips(String bankname) {
    String key = bankname;
    // If the lookup throws, for example when there is no entry for the current platform, the bank
    // name itself is returned.
    try {
      key = Constant.banktips.get(Constant.platformID).get(bankname);
    } catch (Exception e) {
    }
    return key;
  }

  public static void setPaymentMethods() {
    // The request runs on a new thread, so this method returns before the list is filled.
    new Thread() {
      @Override
      public void run() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("os_type", getOsType());
        if (!TextUtils.isEmpty(Constant.packageName)) {
          params.put("package_name", Constant.packageName);
        }
        if (!TextUtils.isEmpty(Constant.channel)) {
          params.put("channel", Constant.channel);
        }

        try {
          // The list is replaced with an empty one before the request, so while it runs, and after
          // any failure, readers see no methods rather than the old ones.
          Constant.paymentMethodsList = new ArrayList<PaymentMethod>();
          String res = XinydUtils.makeRequest(Constant.platformURL, params,
              XinydMid.mid("get_payment_method_list"));
          JSONObject json;
          try {
            json = new JSONObject(res);
            XinydUtils.logE("payment method res:" + res);
            int errorCode = json.getInt("error_code");
            if (errorCode == 0) {

              JSONArray jarray = json.getJSONArray("payment_method_list");
              for (int i = 0; i < jarray.length(); i++) {
                PaymentMethod temp = new PaymentMethod(jarray.getJSONObject(i)
                    .toString());
                if (temp.isInitSuccess()) {
                  // payment type 1 is skipped when Google is not available
                  if (Constant.noGoogle
                      && temp.getPayment_type() == 1) {
                  } else {
                    // Adding the method before loading its picture means a picture failure still
                    // keeps the method in the list.
                    try {
                      Constant.paymentMethodsList.add(temp);
                      XinydPictureUtils.getDrawableWithPaymentMethod(temp);
                    } catch (Exception e) {
                    }
                  }
                }
              }
              // add payment area information
              JSONObject payment_area = json.getJSONObject("payment_area");
              XinydUtils.logE("payment_area:" + payment_area.toString());
              // This must follow the loop, because areas are matched against the ids already added
              // to paymentMethodsList.
              setPaymentArea(payment_area);
            }
            // When error_code is not zero the list stays empty and this sort has nothing to order.
            Collections.sort(Constant.paymentMethodsList);
          } catch (JSONException e) {
            XinydUtils.logE(e.getMessage());
          }
        } catch (IOException e) {
          XinydUtils.logE("IOException");
        }
      }
    }.start();
    
  }

  /**
   * set the payment area of a payment method
   * 
   * @param payment_area
   */
  public static void setPaymentArea(JSONObject payment_area) {
    try {
      // Each key is an area name mapped to an array of payment ids; for example {"asia":[3,5]}
      // adds "asia" to the areas of methods 3 and 5 and appends "asia" to paymentAreaList.
      Iterator<String> jsonIter = payment_area.keys();
      while (jsonIter.hasNext()) {
        String key = jsonIter.next();
        JSONArray array = payment_area.getJSONArray(key);
        for (int i = 0; i < array.length(); i++) {
          for (int j = 0; j < Constant.paymentMethodsList.size(); j++) {
            PaymentMethod paymentMethod = Constant.paymentMethodsList.get(j);
            if (paymentMethod.getPayment_id() == array.getInt(i)) {
              paymentMethod.getPayment_area().add(key);
            }
          }
        }
        // The area list is created on first use with the localized "allPurchaseArea" word as its
        // first entry, so that entry comes before every real area.
        if (Constant.paymentAreaList == null) {
          Constant.paymentAreaList = new ArrayList<String>();
          Constant.paymentAreaList.add(XinydUtils.getWords("allPurchaseArea"));
        }
        // The contains check keeps an area name from being listed twice when it reappears on a
        // later call.
        if (!Constant.paymentAreaList.contains(key)) {
          Constant.paymentAreaList.add(key);
        }
      }
    } catch (Exception e) {
    }
  }

  public static PaymentMethod getPaymentMethodWithPaymentID(int payment_id) {
    // Returns null when the list is missing or empty, or when no id matches; otherwise the first
    // method with that id.
    if (Constant.paymentMethodsList == null
        || Constant.paymentMethodsList.size() == 0) {
      return null;
    }
    for (PaymentMethod p : Constant.paymentMethodsList) {
      if (p.getPayment_id() == payment_id) {
        return p;
      }
    }
    return null;
  }

  /**
   * popup a dialog
   * 
   * @param message
   *          the message will show in the dialog
   */
  public static void complain(Activity activity, String message) {
    // The dialog is shown only for an activity other than Constant.activity, unless isNewPay is
    // set; any exception while building or showing it is ignored.
    if (activity != Constant.activity || Constant.isNewPay) {
      try {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(message)
            .setNeutralButton(XinydUtils.getWords("ok"), null).setCancelable(false)
            .show();
      } catch (Exception e) {
      }
    }
  }

  /**
   * It will get the firstChargeIdList from the String to FirstChargeIdList
   * */

  public static void getFirstChargeIdList() {
    // The list is reset first, so a firstChargeId string that fails to parse leaves it empty; a
    // string such as "[101,102]" yields 101 and 102, and elements that are not integers are
    // skipped one by one.
    Constant.firstChargeIdList = new ArrayList<Integer>();

    JSONArray temp_jsonarray;
    try {
      temp_jsonarray = new JSONArray(Constant.firstChargeId);

      for (int i = 0; i < temp_jsonarray.length(); i++) {

        try {
          int temp = temp_jsonarray.getInt(i);
          Constant.firstChargeIdList.add(temp);
        } catch (JSONException e) {

        }
      }
    } catch (JSONException e1) {
    }
  }

  /**
   * remove the compelte chargeid from the firstChargeIdList
   * */

  public static void removeChargeID(Goods g) {
    int chargeID = g.getChargeID();
    if (Constant.firstChargeIdList != null
        && Constant.firstChargeIdList.size() > 0
        && Constant.firstChargeIdList.contains(chargeID)) {

      // Integer.valueOf makes this call remove(Object); a plain int would call remove(int) and
      // treat a charge id such as 101 as a list index.
      Constant.firstChargeIdList.remove(Integer.valueOf(chargeID));
    }
  }

  /**
   * show the double item for the chargeID which is double
   * */

  public static void showFirstDouble(Goods g, TextView goodsName,
      TextView totle_Goods) {
    int chargeID = g.getChargeID();
    // While the charge id is still in the first-charge list, the event name and the tip line are
    // shown; otherwise the product name is shown and the tip view is hidden.
    if (Constant.firstChargeIdList != null
        && Constant.firstChargeIdList.size() > 0
        && Constant.firstChargeIdList.contains(chargeID)) {
      goodsName.setText(g.getGoods_event_name());
      totle_Goods.setVisibility(View.VISIBLE);
      totle_Goods.setText(getTotlegood(g));
    } else {
      goodsName.setText(g.getProduct_name());
      totle_Goods.setVisibility(View.GONE);
    }

  }

  /**
   * get the totle goods or gold from the for the ProductTips
   * */
  public static String getTotlegood(Goods g) {
    String totle = "";
    if (g.getProductTipsArray() != null && g.getProductTipsArray().length > 0) {
      // Every "%@" in the tip is replaced with the first product tip entry, so "Get %@ gold" with
      // a first entry of 500 gives "Get 500 gold"; goods without tips give an empty string.
      totle = Constant.firstChargeTip
          .replace("%@", String.valueOf(g.getProductTipsArray()[0]));
    }
    XinydUtils.logE("totle:" + totle);
    return totle;
  }
    public static void GetResourceTip(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // 设置请求参数
                    Map<String, String> params = new HashMap<String, String>();
                    // The resource name joins the game id with "_product_tips", so game id 12 asks
                    // for "12_product_tips".
                    params.put("resource_name", String.valueOf(Constant.gameID)+"_product_tips");
                    String response= XinydUtils.makeRequest(Constant.platformURL, params, XinydMid.mid("get_resource"));
                    JSONObject result = new JSONObject(response);
                    XinydUtils.logE("getresourcetip response:" + response);
                    int retcode = result.getInt("error_code"); // 返回码
                    if (retcode == 0) {
                        String resource=result.getString("resource");
                        Constant.firstChargeTip = resource;
                        XinydUtils.logE("GetResourceTip"+Constant.firstChargeTip);
                    } else {
                        // A non-zero error code clears the tip; an exception leaves the previous
                        // tip unchanged.
                        Constant.firstChargeTip= "";
                        XinydUtils.logE("have_no_tip"+Constant.firstChargeTip);
                    }
                }catch (Exception e){
                    XinydUtils.logE("GetResourceTip_error"+e.getMessage());
                }
            }
        }).start();

    }

  public static String getOsType() {
    String os_type = "android";
    // The Amazon check comes first, so a build flagged both ways reports "amazon"; "android" is
    // the default.
    if (Constant.isInstalledByAmazon) {
      os_type = "amazon";
    } else if (Constant.isOneStore) {
      os_type = "onestore";
    }
    return os_type;
  }

}

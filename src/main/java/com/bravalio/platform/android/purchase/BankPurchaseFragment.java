/*
 * Collects ten bank-related string values through setters and, once an order is handled, replaces
 * the purchase container in Constant.purchaseActivity with a BankInfoFragment that receives the
 * goods and those values as a map. createOrder makes no request and returns an empty string. The
 * setters must be called before handleOrder's posted runnable runs, since that is when the fields
 * are read.
 */
package com.bravalio.platform.android.purchase;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.bravalio.platform.android.Constant;
import com.bravalio.platform.android.model.Goods;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public final class BankPurchaseFragment extends PaymentBaseFragment {
    /**
     * All ten values start as the empty string, so any value no setter has filled reaches
     * BankInfoFragment as "" rather than null.
     */
    private String email = "";
    private String FBName = "";
    private String bankinfoparam1value = "";
    private String bankinfoparam2value = "";
    private String bankinfoparam3value = "";
    private String bankinfoparam4value = "";

    private String bankinfo1 = "";
    private String bankinfo2 = "";
    private String bankinfo3 = "";
    private String bankinfo4 = "";

    public BankPurchaseFragment() {
    }

    public BankPurchaseFragment(ArrayList<Goods> newgoodsList, String newTips) {
        super(newgoodsList, newTips);
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setFBName(String FBName) {
        this.FBName = FBName;
    }

    public void setBankinfoparam1value(String bankinfoparam1value) {
        this.bankinfoparam1value = bankinfoparam1value;
    }

    public void setBankinfoparam2value(String bankinfoparam2value) {
        this.bankinfoparam2value = bankinfoparam2value;
    }

    public void setBankinfoparam3value(String bankinfoparam3value) {
        this.bankinfoparam3value = bankinfoparam3value;
    }

    public void setBankinfoparam4value(String bankinfoparam4value) {
        this.bankinfoparam4value = bankinfoparam4value;
    }

    public void setBankinfo1(String bankinfo1) {
        this.bankinfo1 = bankinfo1;
    }

    public void setBankinfo2(String bankinfo2) {
        this.bankinfo2 = bankinfo2;
    }

    public void setBankinfo3(String bankinfo3) {
        this.bankinfo3 = bankinfo3;
    }

    public void setBankinfo4(String bankinfo4) {
        this.bankinfo4 = bankinfo4;
    }

    @Override
    public String createOrder(Goods goods) throws IOException {
        return "";
    }

    @Override
    public void handleOrder(String res, final Goods good) {
        // The swap is posted to the UI thread of the shared Constant.purchaseActivity; res is
        // ignored, and only good and the ten fields are used.
        Constant.purchaseActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Keys repeat the field names exactly, so renaming a key changes what the
                    // receiving fragment finds under it.
                    HashMap<String, String> params = new HashMap<String, String>();

                    params.put("email", email);
                    params.put("FBName", FBName);
                    params.put("bankinfoparam1value", bankinfoparam1value);
                    params.put("bankinfoparam2value", bankinfoparam2value);
                    params.put("bankinfoparam3value", bankinfoparam3value);
                    params.put("bankinfoparam4value", bankinfoparam4value);
                    params.put("bankinfo1", bankinfo1);
                    params.put("bankinfo2", bankinfo2);
                    params.put("bankinfo3", bankinfo3);
                    params.put("bankinfo4", bankinfo4);

                    // Uses the activity's support fragment manager, not this fragment's child
                    // manager, so the replacement happens at activity level.
                    FragmentManager fm = Constant.purchaseActivity.getSupportFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();

                    Fragment bankInfoFragment = new BankInfoFragment(good, params);

                    // 8193 is the id of the purchase container view
                    ft.replace(8193, bankInfoFragment, "Purchase");

                    ft.commit();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Cleared after the try block, so the flag resets even when building or committing
                // the transaction threw.
                BankPurchaseFragment.this.isInnerListViewShowing = false;
            }

        });
    }
}

package com.gionee.gamesdk;

/** Stand-in for the Gionee SDK's pay order (not rebuilt): API key, order number, submit time. */
public class OrderInfo {

    private String apiKey;
    private String outOrderNo;
    private String submitTime;

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public String getApiKey() {
        return apiKey;
    }

    public void setOutOrderNo(String outOrderNo) {
        this.outOrderNo = outOrderNo;
    }

    public String getOutOrderNo() {
        return outOrderNo;
    }

    public void setSubmitTime(String submitTime) {
        this.submitTime = submitTime;
    }

    public String getSubmitTime() {
        return submitTime;
    }
}

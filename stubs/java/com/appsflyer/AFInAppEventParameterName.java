package com.appsflyer;

/** Stand-in for AppsFlyer's AFInAppEventParameterName: names of the standard event values. */
public final class AFInAppEventParameterName {

    /**
     * Only these names are defined; AppsFlyer's class has many more.
     */
    public static final String PARAM_1 = "af_param_1";
    public static final String PARAM_2 = "af_param_2";
    public static final String PARAM_3 = "af_param_3";
    public static final String PARAM_4 = "af_param_4";
    public static final String PARAM_5 = "af_param_5";
    public static final String PARAM_10 = "af_param_10";
    public static final String LEVEL = "af_level";
    public static final String REVENUE = "af_revenue";
    public static final String CONTENT_TYPE = "af_content_type";
    public static final String CONTENT_ID = "af_content_id";
    public static final String CURRENCY = "af_currency";

    private AFInAppEventParameterName() {
    }
}

package com.amazon.device.iap.model;

/** Stand-in for Amazon In-App Purchasing's FulfillmentResult, passed to notifyFulfillment. */
public enum FulfillmentResult {
    /**
     * Amazon's FulfillmentResult also has UNAVAILABLE, absent here.
     */
    FULFILLED
}

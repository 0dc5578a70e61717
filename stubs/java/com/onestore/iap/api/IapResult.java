package com.onestore.iap.api;

/** Stand-in for the OneStore IAP SDK's IapResult: why a request did not succeed. */
public enum IapResult {
    /**
     * OneStore's enum has many more results, each with a code.
     */
    RESULT_USER_CANCELED("The user cancelled the purchase"),
    RESULT_ITEM_UNAVAILABLE("The product is not available");

    private final String description;

    IapResult(String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        return name() + ": " + description;
    }
}

package com.onestore.iap.api;

/** Stand-in for the OneStore IAP SDK's IapEnum: the product types. */
public class IapEnum {
    public enum ProductType {
        /**
         * OneStore also defines AUTO and ALL.
         */
        IN_APP("inapp");

        private final String type;

        ProductType(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }
    }
}

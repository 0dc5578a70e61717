package com.vivo.unionsdk.open;

/** Stand-in for the vivo SDK's pay request and its Builder (not rebuilt); price is in fen. */
public class VivoPayInfo {

    private final String productName;
    private final String productDes;
    private final String productPrice;
    private final String vivoSignature;
    private final String appId;
    private final String transNo;
    private final String uid;

    private VivoPayInfo(Builder b) {
        productName = b.productName;
        productDes = b.productDes;
        productPrice = b.productPrice;
        vivoSignature = b.vivoSignature;
        appId = b.appId;
        transNo = b.transNo;
        uid = b.uid;
    }

    public String getProductPrice() {
        return productPrice;
    }

    public String getTransNo() {
        return transNo;
    }

    public String getUid() {
        return uid;
    }

    public static class Builder {
        private String productName;
        private String productDes;
        private String productPrice;
        private String vivoSignature;
        private String appId;
        private String transNo;
        private String uid;

        public Builder setProductName(String productName) {
            this.productName = productName;
            return this;
        }

        public Builder setProductDes(String productDes) {
            this.productDes = productDes;
            return this;
        }

        public Builder setProductPrice(String productPrice) {
            this.productPrice = productPrice;
            return this;
        }

        public Builder setVivoSignature(String vivoSignature) {
            this.vivoSignature = vivoSignature;
            return this;
        }

        public Builder setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder setTransNo(String transNo) {
            this.transNo = transNo;
            return this;
        }

        public Builder setUid(String uid) {
            this.uid = uid;
            return this;
        }

        public VivoPayInfo build() {
            return new VivoPayInfo(this);
        }
    }
}

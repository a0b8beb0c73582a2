package com.rennelio.Objects;

import com.android.billingclient.api.SkuDetails;

public class Product {

    private String productId;

    private String inAppId;

    private String description;

    private String price;

    private Boolean discount;

    private String coupon;

    private Plan plan;

    // Set in code from the billing client, never read from JSON.
    private transient SkuDetails skuDetails;

    public static class Plan {

        private String planId;

        private String symbol;

        private String price;

        private String realPrice;

        public String getPlanId() {
            return planId;
        }

        public String getSymbol() {
            return symbol;
        }

        public String getPrice() {
            return price;
        }

        public String getRealPrice() {
            return realPrice;
        }
    }

    public String getProductId() {
        return productId;
    }

    public String getInAppId() {
        return inAppId;
    }

    public String getDescription() {
        return description;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public Boolean getDiscount() {
        return discount;
    }

    public String getCoupon() {
        return coupon;
    }

    public Plan getPlan() {
        return plan;
    }

    public SkuDetails getSkuDetails() {
        return skuDetails;
    }

    public void setSkuDetails(SkuDetails skuDetails) {
        this.skuDetails = skuDetails;
    }
}

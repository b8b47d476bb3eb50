/*
 * Read-only coupon parsed by Gson from the server's JSON by serialized name. A key missing from
 * the reply leaves 0 or null.
 */
package com.priribex.mytelanganastore.data.network.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model for a coupon: percentage off for a cart whose subtotal reaches amount.
 */
public class Coupon
{

    @SerializedName("id")
    @Expose
    private int id;
    @SerializedName("coupon_code")
    @Expose
    private String couponCode;
    @SerializedName("description")
    @Expose
    private String description;
    /**
     * A whole-number percentage, for example 10 for ten percent.
     */
    @SerializedName("percentage")
    @Expose
    private int percentage;
    /**
     * Kept as a double, so it can be compared directly with a cart subtotal.
     */
    @SerializedName("amount")
    @Expose
    private double amount;

    public int getId() {
        return id;
    }

    public String getCouponCode() {
        return couponCode;
    }

    public String getDescription() {
        return description;
    }

    public int getPercentage() {
        return percentage;
    }

    public double getAmount() {
        return amount;
    }
}

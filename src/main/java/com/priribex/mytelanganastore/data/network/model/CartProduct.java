/*
 * Gson fills one cart line from the server's JSON, matching fields by their serialized names.
 * Fields missing from the JSON keep their Java defaults: 0 for numbers and null for strings. Only
 * count can change after parsing, through setCount.
 */
package com.priribex.mytelanganastore.data.network.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model for a cart line. A subscription plan line has no name and carries month, rate and
 * subscription id instead.
 */
public class CartProduct
{

    @SerializedName("id")
    @Expose
    private int id;
    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("image")
    @Expose
    private String image;
    @SerializedName("price")
    @Expose
    private double price;
    @SerializedName("count")
    @Expose
    private int count;
    /**
     * The size as text; quantityId holds the numeric id that comes with it.
     */
    @SerializedName("quantity")
    @Expose
    private String quantity;
    @SerializedName("quantity_id")
    @Expose
    private int quantityId;
    @SerializedName("rate")
    @Expose
    private double rate;
    @SerializedName("month")
    @Expose
    private String month;
    /**
     * The Java name keeps the JSON spelling, and so does its getter. It is 0 when the key is
     * absent.
     */
    @SerializedName("subscription_id")
    @Expose
    private int subscription_id;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getImage() {
        return image;
    }

    public double getPrice() {
        return price;
    }

    public int getCount() {
        return count;
    }

    public String getQuantity() {
        return quantity;
    }

    public int getQuantityId() {
        return quantityId;
    }

    public double getRate() {
        return rate;
    }

    public String getMonth() {
        return month;
    }

    public int getSubscription_id() {
        return subscription_id;
    }

    /**
     * The only setter, so the count can be changed locally. Nothing here bounds it, unlike
     * Quantity.decrement, which stops at 0.
     */
    public void setCount(int count) {
        this.count = count;
    }
}

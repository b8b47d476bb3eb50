/*
 * Gson fills this from one order's JSON, including the nested array under the item key, which it
 * parses into OrderItem objects. All values are read-only after parsing, and a missing key leaves
 * 0 or null.
 */
package com.priribex.mytelanganastore.data.network.model;

import java.util.List;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model for one order with its items.
 */
public class OrderDetail
{

    @SerializedName("address")
    @Expose
    private String address;
    @SerializedName("payment_mode")
    @Expose
    private String paymentMode;
    @SerializedName("status")
    @Expose
    private String status;
    @SerializedName("date")
    @Expose
    private String date;
    @SerializedName("amount")
    @Expose
    private double amount;
    /**
     * The JSON key is item, but it holds the whole array of order lines.
     */
    @SerializedName("item")
    @Expose
    private List<OrderItem> item;

    public String getAddress() {
        return address;
    }

    public String getPaymentMode() {
        return paymentMode;
    }

    public String getStatus() {
        return status;
    }

    public String getDate() {
        return date;
    }

    public double getAmount() {
        return amount;
    }

    /**
     * Returns the list Gson built, or null when the JSON had no item key. Callers must cope with
     * both null and an empty list.
     */
    public List<OrderItem> getItem() {
        return item;
    }
}

/*
 * Read-only row of the order list, parsed by Gson. Each getter returns the parsed value unchanged,
 * and a missing key leaves 0 or null.
 */
package com.priribex.mytelanganastore.data.network.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model for a row of the order history.
 */
public class Order
{

    @SerializedName("id")
    @Expose
    private int id;
    @SerializedName("count")
    @Expose
    private int count;
    @SerializedName("amount")
    @Expose
    private double amount;
    /**
     * The date stays as the server's string. Turning it into a shown date is left to code such as
     * AppDate, which parses it with a pattern.
     */
    @SerializedName("date")
    @Expose
    private String date;
    @SerializedName("status")
    @Expose
    private String status;

    public int getId() {
        return id;
    }

    public int getCount() {
        return count;
    }

    public double getAmount() {
        return amount;
    }

    public String getDate() {
        return date;
    }

    public String getStatus() {
        return status;
    }
}

/*
 * Read-only wallet entry parsed by Gson. The amount is kept as parsed, and whether it is a credit
 * or a debit comes from type.
 */
package com.priribex.mytelanganastore.data.network.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model for a wallet transaction. Types 1 and 3 are credits, any other a debit.
 */
public class Transaction
{

    @SerializedName("time")
    @Expose
    private String time;
    @SerializedName("amount")
    @Expose
    private double amount;
    /**
     * For example, type 3 is a credit and type 2 is a debit. A missing key gives 0, which counts
     * as a debit.
     */
    @SerializedName("type")
    @Expose
    private int type;
    @SerializedName("detail")
    @Expose
    private String detail;

    public String getTime() {
        return time;
    }

    public double getAmount() {
        return amount;
    }

    public int getType() {
        return type;
    }

    public String getDetail() {
        return detail;
    }
}

/*
 * Subscription plan parsed by Gson, with every field kept as a string.
 */
package com.priribex.mytelanganastore.data.network.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model for a subscription plan.
 */
public class Subscrption
{

    @SerializedName("id")
    @Expose
    private String id;
    @SerializedName("month")
    @Expose
    private String month;
    /**
     * The rate is a string here, while CartProduct holds its rate as a double, so it must be
     * converted before any arithmetic.
     */
    @SerializedName("rate")
    @Expose
    private String rate;

    public String getId() {
        return id;
    }

    public String getMonth() {
        return month;
    }

    public String getRate() {
        return rate;
    }
}

/*
 * Holds the walletUseCondition reply: an error flag, a message and the two amounts under the
 * min_order and max_wallet keys, filled by Gson through the names in the SerializedName
 * annotations.
 */
package com.priribex.mytelanganastore.data.network.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UseWallet
{

    /**
     * Gson leaves an absent key at the Java default, so a reply without error reads as false and
     * missing amounts as 0.0.
     */
    @SerializedName("error")
    @Expose
    private boolean error;
    @SerializedName("message")
    @Expose
    private String message;
    @SerializedName("min_order")
    @Expose
    private double minOrder;
    @SerializedName("max_wallet")
    @Expose
    private double maxWallet;

    public boolean isError() {
        return error;
    }

    public void setError(boolean error) {
        this.error = error;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public double getMinOrder() {
        return minOrder;
    }

    public void setMinOrder(double minOrder) {
        this.minOrder = minOrder;
    }

    public double getMaxWallet() {
        return maxWallet;
    }

    public void setMaxWallet(double maxWallet) {
        this.maxWallet = maxWallet;
    }
}

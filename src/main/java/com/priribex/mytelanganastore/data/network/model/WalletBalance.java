/*
 * Holds the walletBalance reply, an error flag and the wallet_amount value, filled by Gson from
 * the keys named in SerializedName.
 */
package com.priribex.mytelanganastore.data.network.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class WalletBalance
{

    @SerializedName("error")
    @Expose
    private boolean error;
    /**
     * A reply without wallet_amount leaves 0.0, which reads the same as a zero balance.
     */
    @SerializedName("wallet_amount")
    @Expose
    private double walletAmount;

    public boolean isError() {
        return error;
    }

    public void setError(boolean error) {
        this.error = error;
    }

    public double getWalletAmount() {
        return walletAmount;
    }

    public void setWalletAmount(double walletAmount) {
        this.walletAmount = walletAmount;
    }

}

/*
 * Gson fills this from the referral reply. When the reply carries no code, referralCode stays null
 * and referralAmount stays 0.
 */
package com.priribex.mytelanganastore.data.network.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model for the user's referral code and the amount it pays.
 */
public class ReferralCode
{

    /**
     * Copied from the reply's error key; false when that key is missing.
     */
    @SerializedName("error")
    @Expose
    private boolean error;
    @SerializedName("referral_amount")
    @Expose
    private double referralAmount;
    @SerializedName("referral_code")
    @Expose
    private String referralCode;

    public boolean isError() {
        return error;
    }

    public double getReferralAmount() {
        return referralAmount;
    }

    public String getReferralCode() {
        return referralCode;
    }
}

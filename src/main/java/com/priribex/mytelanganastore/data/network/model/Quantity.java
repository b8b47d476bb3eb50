package com.priribex.mytelanganastore.data.network.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model for one size of a product, with its prices and this user's count in the cart. The
 * count never goes below 0.
 */
public class Quantity
{

    @SerializedName("id")
    @Expose
    private int id;
    @SerializedName("quantity")
    @Expose
    private String quantity;
    @SerializedName("price")
    @Expose
    private double price;
    @SerializedName("sprice")
    @Expose
    private double sprice;
    @SerializedName("count")
    @Expose
    private int count;

    public int getId() {
        return id;
    }

    public String getQuantity() {
        return quantity;
    }

    public double getPrice() {
        return price;
    }

    public double getSprice() {
        return sprice;
    }

    public int getCount() {
        return count;
    }

    public void increment() {
        count++;
    }

    public void decrement() {
        if (count > 0)
            count--;
    }
}

/*
 * One product line inside an OrderDetail. Gson parses it from the item array, and nothing changes
 * it afterwards.
 */
package com.priribex.mytelanganastore.data.network.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model for a product line of an order.
 */
public class OrderItem
{

    @SerializedName("image")
    @Expose
    private String image;
    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("description")
    @Expose
    private String description;
    /**
     * Stored as parsed. Nothing here multiplies it by count.
     */
    @SerializedName("price")
    @Expose
    private double price;
    @SerializedName("count")
    @Expose
    private int count;

    public String getImage() {
        return image;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public double getPrice() {
        return price;
    }

    public int getCount() {
        return count;
    }
}

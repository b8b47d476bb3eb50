/*
 * Read-only product parsed by Gson, whose nested quantity array becomes a list of Quantity
 * objects. Those are the sizes that QuantityAdapter and QuantityPrimeAdapter show, and their
 * counts can change through Quantity.increment and Quantity.decrement.
 */
package com.priribex.mytelanganastore.data.network.model;

import java.util.List;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model for a product with its sizes.
 */
public class Product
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
    @SerializedName("description")
    @Expose
    private String description;
    @SerializedName("subcategory")
    @Expose
    private String subcategory;
    @SerializedName("supplier")
    @Expose
    private String supplier;
    /**
     * The JSON key is quantity, but it holds the whole array of sizes.
     */
    @SerializedName("quantity")
    @Expose
    private List<Quantity> quantityList;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getImage() {
        return image;
    }

    public String getDescription() {
        return description;
    }

    public String getSubcategory() {
        return subcategory;
    }

    public String getSupplier() {
        return supplier;
    }

    /**
     * Returns the parsed list itself, so count changes on its Quantity objects are seen by
     * everything holding this product. It is null if the JSON had no quantity key.
     */
    public List<Quantity> getQuantityList() {
        return quantityList;
    }
}

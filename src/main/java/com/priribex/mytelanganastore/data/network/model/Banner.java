package com.priribex.mytelanganastore.data.network.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model for one banner image of a city.
 */
public class Banner
{

    @SerializedName("image")
    @Expose
    private String image;

    public String getImage() {
        return image;
    }
}

/*
 * Gson builds categories from JSON, and Android's Parcel carries them between screens.
 * writeToParcel and the private Parcel constructor must handle the same five fields in the same
 * order: id, name, then the three images. If the order differs, values land in the wrong fields.
 */
package com.priribex.mytelanganastore.data.network.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model for a category with up to three images. Parcelable, so screens hand it on in extras.
 */
public class Category implements Parcelable
{

    @SerializedName("id")
    @Expose
    private int id;
    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("image1")
    @Expose
    private String image1;
    @SerializedName("image2")
    @Expose
    private String image2;
    @SerializedName("image3")
    @Expose
    private String image3;

    /**
     * Android looks up this public static field by name to rebuild instances. newArray only
     * creates an empty array of the requested size.
     */
    public static final Creator<Category> CREATOR = new Creator<Category>() {
        @Override
        public Category createFromParcel(Parcel in) {
            return new Category(in);
        }

        @Override
        public Category[] newArray(int size) {
            return new Category[size];
        }
    };

    /**
     * Reads in exactly the order writeToParcel writes. A null image string comes back as null,
     * because readString returns what writeString wrote.
     */
    private Category(Parcel in) {
        id = in.readInt();
        name = in.readString();
        image1 = in.readString();
        image2 = in.readString();
        image3 = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(image1);
        dest.writeString(image2);
        dest.writeString(image3);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no special contents to flag.
        return 0;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getImage1() {
        return image1;
    }

    public String getImage2() {
        return image2;
    }

    public String getImage3() {
        return image3;
    }
}

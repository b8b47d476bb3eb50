/*
 * Plain holder for one delivery address. AddressDatabase.getAll fills it from a table row, and
 * insert reads it when a row is written. It is Serializable, so it can be put into an Intent or
 * Bundle whole.
 */
package com.priribex.mytelanganastore.data.db.model;

import java.io.Serializable;

/**
 * A delivery address kept on the device.
 */
public class Address implements Serializable {

    private String name;
    private String phone;
    private String address;
    private String city;
    private String areaName;
    /**
     * Stored in the area_id column. An Address whose area was never set keeps 0.
     */
    private int areaID;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getAreaName() {
        return areaName;
    }

    public void setAreaName(String areaName) {
        this.areaName = areaName;
    }

    public int getAreaID() {
        return areaID;
    }

    public void setAreaID(int areaID) {
        this.areaID = areaID;
    }
}

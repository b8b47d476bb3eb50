package com.priribex.mytelanganastore.adapter;

import android.content.Context;

import com.priribex.mytelanganastore.data.network.model.Quantity;

import java.util.List;

/**
 * Spinner adapter over a product's sizes that shows the subscriber price.
 */
public class QuantityPrimeAdapter extends QuantityAdapter {

    public QuantityPrimeAdapter(Context context, int resource, List<Quantity> quantityList) {
        super(context, resource, quantityList);
    }

    @Override
    protected double getPrice(Quantity quantity) {
        return quantity.getSprice();
    }
}

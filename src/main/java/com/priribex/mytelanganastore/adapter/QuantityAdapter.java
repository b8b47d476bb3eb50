/*
 * Fills a spinner from a list of product sizes, drawing the closed spinner and the drop-down rows
 * with the same layout and the same code. Each row shows the size text followed by a price
 * formatted through the rs_format string. Subclasses choose which price appears by overriding
 * getPrice, as QuantityPrimeAdapter does.
 */
package com.priribex.mytelanganastore.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.priribex.mytelanganastore.R;
import com.priribex.mytelanganastore.data.network.model.Quantity;

import java.util.List;

/**
 * Spinner adapter over a product's sizes: each row shows the size and its normal price.
 */
public class QuantityAdapter extends ArrayAdapter<Quantity> {

    /**
     * Layout inflated for every row. It must contain a TextView with id tv_quantity, or the lookup
     * in getDropDownView fails.
     */
    private final int resource;

    public QuantityAdapter(Context context, int resource, List<Quantity> quantityList) {
        super(context, resource, quantityList);
        this.resource = resource;
    }

    /**
     * The price that this adapter shows for a size.
     */
    protected double getPrice(Quantity quantity) {
        return quantity.getPrice();
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // The closed spinner reuses the drop-down row, so both show the same size and price.
        return getDropDownView(position, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
        if (convertView == null) {
            // Inflates only when there is no recycled row to fill.
            convertView = LayoutInflater.from(getContext()).inflate(resource, parent, false);
        }
        Quantity quantity = getItem(position);
        TextView tvQuantity = convertView.findViewById(R.id.tv_quantity);
        // Two spaces separate the size text from the formatted price.
        tvQuantity.setText(quantity.getQuantity() + "  "
                + String.format(getContext().getString(R.string.rs_format), getPrice(quantity)));
        return convertView;
    }
}

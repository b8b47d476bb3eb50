package com.priribex.mytelanganastore.listener;

import android.view.View;

/**
 * Tells a screen which view of which list row was clicked.
 */
public interface OnItemClickListener {

    void onItemClick(View view, int position);
}

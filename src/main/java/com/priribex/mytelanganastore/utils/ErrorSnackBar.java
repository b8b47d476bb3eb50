package com.priribex.mytelanganastore.utils;

import android.app.Activity;
import android.support.design.widget.Snackbar;
import android.view.View;

import com.priribex.mytelanganastore.R;

public class ErrorSnackBar {

    /**
     * Tells the user that a second back press exits.
     */
    public static void onBackExit(Activity activity, View view) {
        Snackbar.make(view, activity.getString(R.string.back_exit), Snackbar.LENGTH_SHORT).show();
    }
}

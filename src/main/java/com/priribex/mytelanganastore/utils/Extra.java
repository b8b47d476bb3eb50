/*
 * Holds two static view helpers. buildCounterDrawable lays out a small view without showing it and
 * paints it into a bitmap that can be used as a drawable. hideKeyboard closes the soft keyboard
 * for the window that holds a given view.
 */
package com.priribex.mytelanganastore.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.priribex.mytelanganastore.R;

public class Extra {

    /**
     * The cart icon with the count drawn on its badge. A count of 0 shows no badge.
     */
    public static Drawable buildCounterDrawable(Context context, int count) {
        // Inflating with a null parent leaves the view unattached, and the root's XML layout
        // params are dropped.
        View view = LayoutInflater.from(context).inflate(R.layout.content_cart_counter, null);
        TextView tvCounter = view.findViewById(R.id.tv_counter);
        // Only 0 hides the badge. Any other value, including a negative one, is printed as it is.
        if (count == 0) {
            tvCounter.setVisibility(View.GONE);
        } else {
            tvCounter.setText(String.valueOf(count));
        }

        // UNSPECIFIED lets the view pick its natural size. The layout call then gives it bounds,
        // and draw needs those bounds.
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());

        // createBitmap throws for a width or height of 0, so each side is kept at least 1 pixel.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getMeasuredWidth()),
                Math.max(1, view.getMeasuredHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // Passing the resources lets the drawable take the screen density into account.
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    public static void hideKeyboard(Activity activity, View view) {
        // The service lookup can return null, so that case is skipped. Flags of 0 hide the
        // keyboard unconditionally for the window that holds view.
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) {
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}

/*
 * Shows a long-duration toast built from a custom layout, pinned to the top of the screen across
 * its full width, with an icon and background colour chosen by a status code. Callers pass one of
 * the int constants below to onToast, which inflates the layout, styles it, sets the text and
 * shows it.
 */
package com.priribex.mytelanganastore.utils;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.priribex.mytelanganastore.R;

public class ToastMessage {

    /**
     * Status codes matched in onToast; any other value leaves the icon and background the inflated
     * layout already has.
     */
    public static int THEME = 7;
    public static int STOCK = 6;
    public static int INFO = 4;
    public static int ERROR = 3;
    public static int WARNING = 2;
    public static int SUCCESS = 1;

    public static void onToast(Context context, String text, int status) {

        Toast toast = new Toast(context);
        toast.setDuration(Toast.LENGTH_LONG);
        View layout = LayoutInflater.from(context).inflate(R.layout.content_custom_toast, null, false);
        toast.setView(layout);
        TextView tv = layout.findViewById(R.id.toast_message);
        ImageView iv = layout.findViewById(R.id.toast_icon);
        LinearLayout container = layout.findViewById(R.id.toast_layout);

        // Horizontal fill with zero offsets and zero margins makes the toast span the full width
        // at the very top edge.
        toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, 0);
        toast.setMargin(0, 0);

        if(status == SUCCESS){
            iv.setImageResource(R.drawable.ic_check);
            container.setBackgroundColor(context.getResources().getColor(R.color.colorGreen));
        } else if(status == WARNING){
            iv.setImageResource(R.drawable.ic_warning);
            container.setBackgroundColor(context.getResources().getColor(R.color.colorYellow));
        } else if(status == ERROR) {
            iv.setImageResource(R.drawable.ic_clear);
            container.setBackgroundColor(context.getResources().getColor(R.color.colorRed));
        } else if(status == INFO) {
            iv.setImageResource(R.drawable.ic_info);
            container.setBackgroundColor(context.getResources().getColor(R.color.colorIndigo));
        } else if(status == STOCK) {
            // Uses the same icon as INFO, so only the background colour tells the two apart.
            iv.setImageResource(R.drawable.ic_info);
            container.setBackgroundColor(context.getResources().getColor(R.color.colorBlueGrey));
        } else if (status == THEME) {
            iv.setImageResource(R.drawable.ic_stat_notification);
            container.setBackgroundColor(context.getResources().getColor(R.color.primary_color));
        }

        // Set after the status branch, so the text shows even when no status matched.
        tv.setText(text);

        toast.show();
    }
}

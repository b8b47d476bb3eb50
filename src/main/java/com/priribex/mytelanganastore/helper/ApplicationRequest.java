package com.priribex.mytelanganastore.helper;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Holds the one Volley request queue of the process. Requests keep the tag their caller set, so a
 * screen can cancel its own pending requests.
 */
public class ApplicationRequest {

    private static ApplicationRequest instance;
    private final RequestQueue requestQueue;

    private ApplicationRequest(Context context) {
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    /**
     * The context is read only on the first call, so later callers may pass null.
     */
    public static synchronized ApplicationRequest getInstance(Context context) {
        if (instance == null) {
            instance = new ApplicationRequest(context);
        }
        return instance;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        requestQueue.add(request);
    }

    public void cancelPendingRequests(Object tag) {
        requestQueue.cancelAll(tag);
    }
}

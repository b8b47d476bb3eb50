package com.priribex.mytelanganastore.ui;

import com.priribex.mytelanganastore.R;

/**
 * Shown when a request failed. Retry returns RESULT_OK, so the caller repeats its request; back
 * returns no result.
 */
public class NetworkFailedActivity extends NoConnectionActivity {

    @Override
    protected int getMessage() {
        return R.string.error_network_request_failed_message;
    }

    @Override
    protected boolean canRetry() {
        return true;
    }
}

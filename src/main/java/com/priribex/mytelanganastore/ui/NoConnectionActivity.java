package com.priribex.mytelanganastore.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.priribex.mytelanganastore.R;
import com.priribex.mytelanganastore.utils.NetworkConnection;

/**
 * Shown when the device is offline. Retry returns RESULT_OK once the device is connected, so the
 * caller repeats its request; back returns no result.
 */
public class NoConnectionActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_retry);

        TextView tvMessage = findViewById(R.id.tv_message);
        tvMessage.setText(getMessage());
        findViewById(R.id.btn_retry).setOnClickListener(this);
    }

    protected int getMessage() {
        return R.string.no_connection_message;
    }

    protected boolean canRetry() {
        return NetworkConnection.isConnected(this);
    }

    @Override
    public void onClick(View view) {
        if (canRetry()) {
            setResult(RESULT_OK);
            finish();
        }
    }
}

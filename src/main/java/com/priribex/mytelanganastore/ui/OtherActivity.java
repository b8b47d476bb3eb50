/*
 * Opens a web page inside this screen rather than in a separate browser. The address comes from
 * the extra named by the param_url string resource.
 */
package com.priribex.mytelanganastore.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.priribex.mytelanganastore.R;

/**
 * Shows the web page whose address comes in the param_url extra.
 */
public class OtherActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_other);

        WebView webView = findViewById(R.id.web_view);
        // A plain WebViewClient makes links tapped on the page load in this same WebView instead
        // of being handed to another app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra(getString(R.string.param_url)));
    }
}

/*
 * onCreate sets up the toolbar with an up arrow and sends both buttons to one listener. onStart
 * copies the stored account values into the views, and onClick opens the screen that matches the
 * tapped button.
 */
package com.priribex.mytelanganastore.ui.profile;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.priribex.mytelanganastore.R;
import com.priribex.mytelanganastore.custom.MTSGlideApp;
import com.priribex.mytelanganastore.utils.AccountUtils;

/**
 * The account as AccountUtils holds it: name, phone, e-mail, photo and subscription. It opens the
 * profile update and the phone change.
 */
public class ProfileActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.nav_profile);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        findViewById(R.id.btn_update).setOnClickListener(this);
        findViewById(R.id.btn_change_phone).setOnClickListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Read on every start, so a change made in the screens it opens shows on return.
        ((TextView) findViewById(R.id.tv_name)).setText(AccountUtils.getName(this));
        ((TextView) findViewById(R.id.tv_phone)).setText(AccountUtils.getPhone(this));
        ((TextView) findViewById(R.id.tv_email)).setText(AccountUtils.getEmail(this));
        // An empty subscription date leaves the line blank. Any other value is placed into the
        // subscription_ends_on format string.
        String subDate = AccountUtils.getSubscriptionDate(this);
        ((TextView) findViewById(R.id.tv_subscription)).setText(subDate.isEmpty()
                ? "" : getString(R.string.subscription_ends_on, subDate));
        // Glide shows the avatar placeholder until the photo at the stored address loads.
        MTSGlideApp.with(this).load(AccountUtils.getPhotoUrl(this)).placeholder(R.drawable.ic_avatar)
                .into((ImageView) findViewById(R.id.iv_avatar));
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onClick(View view) {
        // Only two buttons use this listener, so any id other than btn_update is the change-phone
        // button.
        if (view.getId() == R.id.btn_update) {
            startActivity(new Intent(this, UpdateProfileActivity.class));
        } else {
            startActivity(new Intent(this, ChangePhoneActivity.class));
        }
    }
}

package com.priribex.mytelanganastore.ui.refer;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.priribex.mytelanganastore.R;
import com.priribex.mytelanganastore.data.network.ApiClient;
import com.priribex.mytelanganastore.data.network.ApiDao;
import com.priribex.mytelanganastore.data.network.model.ReferralCode;
import com.priribex.mytelanganastore.ui.NetworkFailedActivity;
import com.priribex.mytelanganastore.ui.NoConnectionActivity;
import com.priribex.mytelanganastore.utils.AccountUtils;
import com.priribex.mytelanganastore.utils.NetworkConnection;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Shows the user's referral code and reward amount fetched from the server, and shares the code as
 * plain text.
 */
public class ReferralCodeActivity extends AppCompatActivity implements View.OnClickListener {

    private TextView tvReferralCode;
    private TextView tvReferralMessage;
    /**
     * These defaults of 0 and "" let setInitData render before the request returns.
     */
    private double amount = 0;
    private String code = "";

    private static final int REQUEST_NO_NETWORK = 44;
    private static final int REQUEST_NETWORK_FAILED = 11;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_referral_code);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        initializeViews();
        setInitData();
        getReferralCode();
    }

    private void initializeViews() {
        tvReferralCode = findViewById(R.id.tv_referral_code);
        tvReferralMessage = findViewById(R.id.tv_referral_message);
        Button btnShare = findViewById(R.id.btn_share);
        btnShare.setOnClickListener(this);
    }

    private void setInitData() {
        tvReferralCode.setText(code);
        // amount is a double, so the format string needs a floating-point placeholder. An integer
        // placeholder such as %d throws IllegalFormatConversionException.
        String message = String.format(getString(R.string.referral_code_message),
                amount);
        tvReferralMessage.setText(message);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        onShareLink();
    }

    private void onShareLink() {
        // Uses the current code field, so before a successful fetch the message carries an empty
        // code.
        String message =
                "Hi, \n" +
                        AccountUtils.getName(this) + " has invited you, " +
                        "use his referral code: " + code + " at registration, " +
                        "My Telangana Store are ready to deliver all store product at your home. " +
                        "Get it from https://play.google.com/store/apps/details?id=com.priribex.mytelanganastore";
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, message);
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent,
                getResources().getText(R.string.share_by)));
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both the no-connection and network-failed screens end up here. OK retries the fetch, and
        // any other result closes this screen.
        if(requestCode == REQUEST_NO_NETWORK || requestCode == REQUEST_NETWORK_FAILED){
            if (resultCode == RESULT_OK)  {
                getReferralCode();
            } else {
                finish();
            }
        }
    }

    private void getReferralCode() {
        if (!NetworkConnection.isConnected(this)) {
            Intent intent = new Intent(this, NoConnectionActivity.class);
            startActivityForResult(intent, REQUEST_NO_NETWORK);
            return;
        }
        ApiDao apiDao = ApiClient.getClient().create(ApiDao.class);
        apiDao.getReferralCode("referal_code",
                AccountUtils.getUserID(this))
                .enqueue(new Callback<ReferralCode>() {
                    @Override
                    public void onResponse(
                            @NonNull Call<ReferralCode> call,
                            @NonNull Response<ReferralCode> response) {
                        // body() is null for non-2xx replies. That case and replies flagged as
                        // errors leave the defaults on screen with no retry.
                        ReferralCode referralCode = response.body();
                        Log.e("Referral Code", "" + referralCode);
                        if(referralCode != null && !referralCode.isError()) {
                            amount = referralCode.getReferralAmount();
                            code = referralCode.getReferralCode();
                            // The fields are assigned first because setInitData reads them.
                            setInitData();
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<ReferralCode> call, @NonNull Throwable t) {
                        // Called only when no HTTP reply arrived. Its result returns through
                        // onActivityResult.
                        Intent intent = new Intent(ReferralCodeActivity.this,
                                NetworkFailedActivity.class);
                        startActivityForResult(intent, REQUEST_NETWORK_FAILED);
                    }
                });
    }
}

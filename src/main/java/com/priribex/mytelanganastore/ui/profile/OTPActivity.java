/*
 * Collects the one-time code for a phone-number change and checks it with the server. The new
 * number arrives in the launching intent under param_new_phone. When Continue is pressed, the new
 * number and the typed code are posted as a verify_otp request. A successful reply sets RESULT_OK
 * and finishes, which is the result ChangePhoneActivity's onActivityResult waits for before saving
 * the number; onFailed turns errors into toasts or opens NetworkFailedActivity. onStop cancels
 * pending requests by TAG.
 */
package com.priribex.mytelanganastore.ui.profile;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.priribex.mytelanganastore.R;
import com.priribex.mytelanganastore.helper.ApplicationRequest;
import com.priribex.mytelanganastore.ui.NetworkFailedActivity;
import com.priribex.mytelanganastore.ui.NoConnectionActivity;
import com.priribex.mytelanganastore.utils.AccountUtils;
import com.priribex.mytelanganastore.utils.Extra;
import com.priribex.mytelanganastore.utils.NetworkConnection;
import com.priribex.mytelanganastore.utils.ToastMessage;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * OTPActivity
 * Take OTP as a input from user
 */

public class OTPActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = OTPActivity.class.getSimpleName();
    private EditText etOtp;
    private Button btnContinue;

    /**
     * The new number from the intent; it stays null when the activity is started without extras.
     */
    private String newPhone;
    /**
     * Trimmed code captured by getViewData just before each request.
     */
    private String otp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_otp);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            newPhone = bundle.getString(getString(R.string.param_new_phone));
        }
        setSupportActionBar(findViewById(R.id.toolbar));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        initializeViews();
    }

    /**
     * To initialize the Views
     */
    private void initializeViews() {
        etOtp = findViewById(R.id.et_otp);
        btnContinue = findViewById(R.id.btn_continue);

        btnContinue.setOnClickListener(this);
    }

    /**
     * Sends the volley http request
     */
    private void sendHttpsRequest() {
        // Validation runs before the connectivity check, so bad input gets its toast even when
        // offline.
        if (isInvalid()) {
            return;
        }
        // When offline, NoConnectionActivity opens and nothing is sent.
        if (!NetworkConnection.isConnected(this)) {
            Intent intent = new Intent(OTPActivity.this,
                    NoConnectionActivity.class);
            startActivity(intent);
            return;
        }
        String url = getString(R.string.web_url);
        StringRequest request = new StringRequest(Request.Method.POST,
                url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    boolean error = jsonObject.getBoolean(getString(R.string.post_error));
                    if (!error) {
                        onSuccess();
                    } else {
                        // Server code 4 becomes local status 1, the invalid-OTP toast; every other
                        // server code becomes 3 and opens NetworkFailedActivity, so server codes
                        // never reach onFailed directly.
                        int errorCode = jsonObject.getInt(getString(R.string.post_error_code));
                        if (errorCode == 4) {
                            onFailed(1);
                        } else {
                            onFailed(3);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Local status 2 covers a reply that is not JSON or lacks an expected key.
                    onFailed(2);
                }
            }
        },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Local status 3 covers any Volley failure, including a timeout after the
                        // retries.
                        onFailed(3);
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put(getString(R.string.post_request), "verify_otp");
                params.put(getString(R.string.post_user_id), String.valueOf(AccountUtils.getUserID(OTPActivity.this)));
                params.put(getString(R.string.post_otp), otp);
                params.put(getString(R.string.post_new_mobile), newPhone);
                return params;
            }
        };

        // 30 000 ms socket timeout, with Volley's default retry count and backoff multiplier.
        int MY_SOCKET_TIMEOUT_MS = 30 * 1000;
        DefaultRetryPolicy policy = new DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        request.setTag(TAG);
        request.setRetryPolicy(policy);
        ApplicationRequest.getInstance(this).addToRequestQueue(request);
    }

    /**
     * To perform any action accordingly if failed
     *
     * @param status the status code
     */
    private void onFailed(int status) {
        // Mapping: 1 is an invalid OTP, 2 bad JSON, and any other value, 3 included, opens
        // NetworkFailedActivity.
        if (status == 1) {
            ToastMessage.onToast(OTPActivity.this,
                    getString(R.string.error_invalid_otp), ToastMessage.ERROR);
        } else if (status == 2) {
            ToastMessage.onToast(OTPActivity.this,
                    getString(R.string.error_invalid_json), ToastMessage.ERROR);
        } else {
            startActivity(new Intent(OTPActivity.this, NetworkFailedActivity.class));
        }
    }

    /**
     * In case of success
     */
    private void onSuccess() {
        // ChangePhoneActivity saves the new number only when it sees RESULT_OK for its request
        // code.
        setResult(RESULT_OK);
        overridePendingTransition(R.anim.enter_right, R.anim.exit_rigth);
        finish();
    }

    /**
     * To check whether the text fields are valid or not
     * @return true if not valid
     */
    private boolean isInvalid() {
        getViewData();
        boolean error = true;
        // Only the length is checked: exactly four characters after trimming. "1234" passes, while
        // "123" or "12345" shows the invalid-OTP toast; the characters are not checked to be
        // digits.
        if (otp.length() != 4) {
            ToastMessage.onToast(OTPActivity.this,
                    getString(R.string.error_invalid_otp), ToastMessage.ERROR);
        }else {
            error = false;
        }
        return error;
    }

    /**
     * get the input data
     */
    private void getViewData() {
        otp = etOtp.getText().toString().trim();
    }

    @Override
    public void onClick(View view) {
        // The keyboard is hidden first, even when validation then fails.
        Extra.hideKeyboard(this, btnContinue);
        sendHttpsRequest();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancels a pending verify_otp request, so no reply can set a result after this activity
        // has stopped.
        ApplicationRequest.getInstance(this).cancelPendingRequests(TAG);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Uses the same right-exit animation as a successful finish.
        overridePendingTransition(R.anim.enter_right, R.anim.exit_rigth);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow goes through onBackPressed, so the activity closes with no result set;
            // the caller then sees RESULT_CANCELED and keeps the old number.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}

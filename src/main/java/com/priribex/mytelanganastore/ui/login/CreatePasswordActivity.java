/*
 * Finishes a password reset by checking an OTP and a new password typed twice, then POSTing them
 * with request type "otp" to web_url, along with the phone number the caller passed under
 * param_phone. The JSON reply's error flag decides the outcome: false sets RESULT_OK and closes
 * the screen so the caller can continue, true or an unreadable body shows a toast, and a Volley
 * error opens NetworkFailedActivity. With no connection, NoConnectionActivity opens first, and the
 * request is resent only when it returns RESULT_OK. isValid must run before sending, because
 * getParams reads the field values that isValid stores.
 */
package com.priribex.mytelanganastore.ui.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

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
import com.priribex.mytelanganastore.utils.Extra;
import com.priribex.mytelanganastore.utils.NetworkConnection;
import com.priribex.mytelanganastore.utils.ToastMessage;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CreatePasswordActivity extends AppCompatActivity implements View.OnClickListener {

    private EditText etOtp, etNewPassword, etConfirmPassword;
    private Button btnCreatePassword;
    private ProgressBar pbLoading;

    /**
     * getViewData fills these, and getParams reads them only when Volley builds the body, so a
     * resend after NoConnectionActivity reuses the values from the last isValid call.
     */
    private String phone, confirmPassword;
    private String otpCode, newPassword;

    /**
     * Request codes for startActivityForResult; onActivityResult acts only on REQUEST_NO_NETWORK.
     */
    private static final int REQUEST_NO_NETWORK = 1;
    private static final int REQUEST_NETWORK_FAILED = 2;
    /**
     * Volley tag shared by the request and the cancellation in onStop.
     */
    private static final String TAG = CreatePasswordActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // hide the status bar
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                , WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_create_password);

        Bundle bundle = getIntent().getExtras();
        // phone stays null when the screen is started without extras.
        if (bundle != null)
            phone = bundle.getString(getString(R.string.param_phone));

        initializeViews();

    }

    private void initializeViews() {

        etOtp = findViewById(R.id.et_otp);
        etNewPassword = findViewById(R.id.et_new_password);
        etConfirmPassword = findViewById(R.id.et_confirm_password);
        TextView tvChangeMobileNumber = findViewById(R.id.tv_change_mobile_number);
        btnCreatePassword = findViewById(R.id.btn_create_password);
        pbLoading = findViewById(R.id.pb_loading);

        tvChangeMobileNumber.setOnClickListener(this);
        btnCreatePassword.setOnClickListener(this);

    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.tv_change_mobile_number:
                // Closing without setResult gives the caller RESULT_CANCELED, so the caller does
                // not move on.
                finish();
                overridePendingTransition(R.anim.enter_right, R.anim.exit_rigth);

                break;
            case R.id.btn_create_password:
                Extra.hideKeyboard(this, btnCreatePassword);
                onCreatePassword();

                break;
        }
    }

    private void onCreatePassword() {

        if (!isValid())
            return;

        sendHttpsRequest();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only a RESULT_OK from NoConnectionActivity retries; any other result or request code
        // leaves the screen as it is.
        if (requestCode == REQUEST_NO_NETWORK) {

            if (resultCode == Activity.RESULT_OK) {
                sendHttpsRequest();
            }
        }
    }

    private void sendHttpsRequest() {

        // The connectivity check comes before isLoading(true), so going to NoConnectionActivity
        // leaves the button visible.
        if (!NetworkConnection.isConnected(this)) {
            Intent intent = new Intent(this, NoConnectionActivity.class);
            startActivityForResult(intent, REQUEST_NO_NETWORK);
            return;
        }

        // Hiding the button blocks a second submit until the response or error listener, or
        // onStop, restores it.
        isLoading(true);

        String url = getString(R.string.web_url);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url
                , new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                isLoading(false);
                try {
                    JSONObject object = new JSONObject(response);
                    // getBoolean throws JSONException when the key is missing or not a boolean,
                    // which reaches the catch as code 2; a body that is not JSON at all ends there
                    // too.
                    boolean error = object.getBoolean(getString(R.string.post_error));
                    if (error)
                        onFailed(1);
                    else
                        onSuccess();

                } catch (JSONException e) {
                    e.printStackTrace();
                    onFailed(2);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                isLoading(false);
                // Volley calls this only after its retry policy is used up, and it always maps to
                // code 3.
                onFailed(3);
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                // Type "otp" marks this as the reset step; the other screens in this package post
                // to the same web_url with other type values.
                params.put(getString(R.string.post_request), "otp");
                params.put(getString(R.string.post_mobile), phone);
                params.put(getString(R.string.post_otp), otpCode);
                params.put(getString(R.string.post_password), newPassword);

                return params;
            }
        };

        // The first attempt gets a 30 000 ms timeout; the retry count and backoff multiplier are
        // Volley's defaults.
        DefaultRetryPolicy policy = new DefaultRetryPolicy(30000
                , DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);

        stringRequest.setTag(TAG);
        stringRequest.setRetryPolicy(policy);
        ApplicationRequest.getInstance(this).addToRequestQueue(stringRequest);

    }

    /**
     * Code 1 means the server set error true, code 2 means the reply was unreadable, and any other
     * code opens NetworkFailedActivity, whose result onActivityResult does not handle.
     */
    private void onFailed(int errorCode) {

        if (errorCode == 1)
            ToastMessage.onToast(this, getString(R.string.error_invalid_otp), ToastMessage.ERROR);
        else if (errorCode == 2)
            ToastMessage.onToast(this, getString(R.string.error_invalid_json), ToastMessage.ERROR);
        else {
            Intent intent = new Intent(this, NetworkFailedActivity.class);
            startActivityForResult(intent, REQUEST_NETWORK_FAILED);
            overridePendingTransition(R.anim.enter_left, R.anim.exit_left);
        }
    }

    private void onSuccess() {
        // RESULT_OK is the signal the caller waits for before moving on.
        setResult(Activity.RESULT_OK);
        finish();
        overridePendingTransition(R.anim.enter_right, R.anim.exit_rigth);
    }

    private boolean isValid() {

        getViewData();

        // Checks run in order and stop at the first failure, so at most one toast shows.
        if (otpCode.isEmpty()) {
            ToastMessage.onToast(this, getString(R.string.empty_otp_code), ToastMessage.ERROR);
            return false;
        } else if (newPassword.isEmpty()) {
            ToastMessage.onToast(this, getString(R.string.empty_new_password), ToastMessage.ERROR);
            return false;
        } else if (newPassword.length() > 14 || newPassword.length() < 8) {
            ToastMessage.onToast(this, getString(R.string.error_invalid_length), ToastMessage.ERROR);
            return false;
        } else if (!newPassword.equals(confirmPassword)) {
            ToastMessage.onToast(this, getString(R.string.error_password_not_match), ToastMessage.ERROR);
            return false;
        }

        return true;
    }

    private void getViewData() {

        // Only the OTP is trimmed; both password fields keep any spaces.
        otpCode = etOtp.getText().toString().trim();
        newPassword = etNewPassword.getText().toString();
        confirmPassword = etConfirmPassword.getText().toString();

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Any request still in flight is cancelled once the screen is no longer visible.
        // A cancelled request calls no listener, so the button comes back here.
        ApplicationRequest.getInstance(this).cancelPendingRequests(TAG);
        isLoading(false);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.enter_right, R.anim.exit_rigth);
    }

    /**
     * Swaps the button for the progress bar, so there is nothing to tap again while a request
     * runs.
     */
    private void isLoading(boolean state) {

        if (state) {
            btnCreatePassword.setVisibility(View.GONE);
            pbLoading.setVisibility(View.VISIBLE);
        } else {
            btnCreatePassword.setVisibility(View.VISIBLE);
            pbLoading.setVisibility(View.GONE);
        }
    }
}

/*
 * Changes the account's phone number in two steps. The user enters the current password and a new
 * number; these are checked locally and posted as a change_mobile request, and a successful reply
 * opens OTPActivity for a result, passing the new number. When OTPActivity returns RESULT_OK,
 * onActivityResult saves newPhone through AccountUtils and navigates up. The password and newPhone
 * fields are filled by getViewData during validation, then read by getParams, onSuccess and
 * onActivityResult, so they hold what was entered at the last Continue press.
 */
package com.priribex.mytelanganastore.ui.profile;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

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
import com.priribex.mytelanganastore.utils.NetworkConnection;
import com.priribex.mytelanganastore.utils.ToastMessage;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ChangePhoneActivity
 * To change the phone number
 */

public class ChangePhoneActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = ChangePhoneActivity.class.getSimpleName();
    /**
     * Request code for the OTP step; only RESULT_OK returned under this code makes the new number
     * stick.
     */
    private static final int REQUEST_CODE_FOR_NEW_PHONE = 1;

    private EditText etPhone;
    private EditText etNewPhone;
    private EditText etPassword;

    /**
     * Trimmed inputs captured by getViewData; the request parameters and the post-OTP save read
     * them later.
     */
    private String password;
    private String newPhone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_phone);
        setSupportActionBar(findViewById(R.id.toolbar));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        initializeViews();
        // Shows the stored phone in etPhone; the field is only filled here and never read back.
        setViewData();
    }

    /**
     * To initialize the Views
     */
    private void initializeViews() {
        etPhone = findViewById(R.id.et_phone);
        etNewPhone = findViewById(R.id.et_new_phone);
        etPassword = findViewById(R.id.et_password);
        Button btnContinue = findViewById(R.id.btn_continue);

        btnContinue.setOnClickListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other code or result, such as backing out of the OTP screen, leaves the stored phone
        // unchanged and keeps this screen open.
        if (requestCode == REQUEST_CODE_FOR_NEW_PHONE && resultCode == RESULT_OK) {
            AccountUtils.setPhone(ChangePhoneActivity.this, newPhone);
            NavUtils.navigateUpFromSameTask(this);
            // Called after the up navigation so that navigation uses the right-exit animation.
            overridePendingTransition(R.anim.enter_right, R.anim.exit_rigth);
        }
    }

    /**
     * Sends the volley https request
     */
    private void sendHttpsRequest() {
        // A rejected input stops here after its toast.
        if (isInvalid()) {
            return;
        }
        // When offline, NoConnectionActivity opens and nothing is sent; the user must press
        // Continue again.
        if (!NetworkConnection.isConnected(ChangePhoneActivity.this)) {
            Intent intent = new Intent(ChangePhoneActivity.this,
                    NoConnectionActivity.class);
            startActivity(intent);
            return;
        }
        String url = getString(R.string.web_url);
        StringRequest request = new StringRequest(Request.Method.POST,
                url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Logs the raw reply at error level under TAG.
                Log.e(TAG, response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // A false error flag moves on to the OTP step; otherwise the server's error
                    // code is passed unchanged to onFailed.
                    boolean error = jsonObject.getBoolean(getString(R.string.post_error));
                    if (!error) {
                        onSuccess();
                    } else {
                        onFailed(jsonObject.getInt(getString(R.string.post_error_code)));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Local status 2 marks a reply that is not JSON or lacks an expected key.
                    onFailed(2);
                }
            }
        },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Local status 3 marks any Volley failure, including a timeout after the
                        // retries; onFailed sends it to NetworkFailedActivity.
                        onFailed(3);
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(getString(R.string.post_request), "change_mobile");
                params.put(getString(R.string.post_user_id), String.valueOf(AccountUtils.getUserID(ChangePhoneActivity.this)));
                params.put(getString(R.string.post_password), password);
                params.put(getString(R.string.post_new_mobile), newPhone);
                return params;
            }
        };

        int MY_SOCKET_TIMEOUT_MS = 30 * 1000;
        DefaultRetryPolicy policy = new DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        request.setTag(TAG);
        request.setRetryPolicy(policy);
        ApplicationRequest.getInstance(ChangePhoneActivity.this).addToRequestQueue(request);
    }

    /**
     * To perform the necessary action in case of any error
     *
     * @param status the error code
     */
    private void onFailed(int status) {
        // Mapping: 9 is a wrong password, 4 a number already registered, 2 bad JSON, and any other
        // value, 3 included, opens NetworkFailedActivity. Server codes arrive unchanged, so a
        // server code of 2 also shows the JSON toast.
        if (status == 9) {
            ToastMessage.onToast(ChangePhoneActivity.this,
                    getString(R.string.error_password_not_valid), ToastMessage.ERROR);

        } else if (status == 4) {
            ToastMessage.onToast(ChangePhoneActivity.this,
                    getString(R.string.error_phone_already_registered), ToastMessage.ERROR);
        } else if (status == 2) {
            ToastMessage.onToast(ChangePhoneActivity.this,
                    getString(R.string.error_invalid_json), ToastMessage.ERROR);
        } else {
            startActivity(new Intent(ChangePhoneActivity.this, NetworkFailedActivity.class));
        }
    }

    /**
     * In case of success conditions
     */
    private void onSuccess() {
        Intent intent = new Intent(ChangePhoneActivity.this, OTPActivity.class);
        // OTPActivity reads the new number under this same param_new_phone key.
        intent.putExtra(getString(R.string.param_new_phone), newPhone);
        startActivityForResult(intent, REQUEST_CODE_FOR_NEW_PHONE);
        overridePendingTransition(R.anim.enter_left, R.anim.exit_left);
    }

    /**
     * To check whether input fields are valid or not
     *
     * @return true if input fields are not valid else false
     */
    private boolean isInvalid() {
        // Reads the fields first, so the checks and the later request use the same trimmed values.
        getViewData();
        boolean error = true;
        // The checks run in order and the first failure shows its toast and returns true; for
        // example, password "secret" with new number "abc" passes the first two checks, fails
        // Patterns.PHONE and shows the invalid-new-mobile toast.
        if (password.isEmpty()) {
            ToastMessage.onToast(ChangePhoneActivity.this,
                    getString(R.string.empty_password), ToastMessage.ERROR);
        } else if (newPhone.isEmpty()) {
            ToastMessage.onToast(ChangePhoneActivity.this,
                    getString(R.string.empty_new_mobile_number), ToastMessage.ERROR);
        } else if (!Patterns.PHONE.matcher(newPhone).matches()) {
            ToastMessage.onToast(ChangePhoneActivity.this,
                    getString(R.string.error_invalid_new_mobile), ToastMessage.ERROR);
        } else {
            error = false;
        }
        return error;
    }

    /**
     * To get the Edit Text data
     */
    private void getViewData() {
        // Trimming makes input of only spaces count as empty.
        password = etPassword.getText().toString().trim();
        newPhone = etNewPhone.getText().toString().trim();
    }

    /**
     * To set the edit text fields
     */
    private void setViewData() {
        etPhone.setText(AccountUtils.getPhone(this));
    }

    @Override
    public void onClick(View view) {
        sendHttpsRequest();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancels a pending change_mobile request, so no reply can open the OTP screen after this
        // activity has stopped.
        ApplicationRequest.getInstance(this).cancelPendingRequests(TAG);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Set after super so the back navigation uses the right-exit animation.
        overridePendingTransition(R.anim.enter_right, R.anim.exit_rigth);
    }
}

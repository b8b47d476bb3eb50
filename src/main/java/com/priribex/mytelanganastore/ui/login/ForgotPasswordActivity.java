/*
 * Starts a password reset: the user enters a phone number, isValid checks its format, and
 * sendHttpsRequest POSTs it with request type "forgot" to web_url. When the JSON reply's error
 * flag is false, CreatePasswordActivity opens for a result with the phone under param_phone. A
 * RESULT_OK back from there restarts LoginActivity in a cleared task. A true flag or an unreadable
 * reply shows a toast and a Volley error opens NetworkFailedActivity. With no connection,
 * NoConnectionActivity opens first and the request is resent only on its RESULT_OK.
 */
package com.priribex.mytelanganastore.ui.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Patterns;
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

public class ForgotPasswordActivity extends AppCompatActivity implements View.OnClickListener {

    private EditText etPhone;
    private Button btnReset;
    private ProgressBar pbLoading;

    /**
     * The trimmed phone from the last isValid call; getParams and onSuccess both read it.
     */
    private String phone;

    private static final String TAG = ForgotPasswordActivity.class.getSimpleName();
    /**
     * Request codes for startActivityForResult; onActivityResult has no branch for
     * REQUEST_NETWORK_FAILED.
     */
    private static final int REQUEST_NO_NETWORK = 2;
    private static final int REQUEST_CODE_FOR_PASSWORD = 1;
    private static final int REQUEST_NETWORK_FAILED = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // hide the status bar
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                , WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_forgot_password);

        initializeViews();

    }

    private void initializeViews() {

        etPhone = findViewById(R.id.et_phone);
        btnReset = findViewById(R.id.btn_reset);
        pbLoading = findViewById(R.id.pb_loading);
        TextView tvCreateNewAccount = findViewById(R.id.tv_create_new_account);

        btnReset.setOnClickListener(this);
        tvCreateNewAccount.setOnClickListener(this);

    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.btn_reset:
                Extra.hideKeyboard(this, btnReset);
                onResetPassword();

                break;
            case R.id.tv_create_new_account:
                // This screen finishes after opening registration, so back from there does not
                // return here.
                Intent intent = new Intent(this, RegistrationActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.enter_right, R.anim.exit_rigth);
                finish();

                break;
        }
    }

    private void onResetPassword() {

        if (!isValid())
            return;

        sendHttpsRequest();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only a RESULT_OK from NoConnectionActivity retries, and the retry reuses the phone
        // already stored.
        if (requestCode == REQUEST_NO_NETWORK) {
            if (resultCode == Activity.RESULT_OK) {
                sendHttpsRequest();
            }
        }

        else if (requestCode == REQUEST_CODE_FOR_PASSWORD) {

            // RESULT_OK means CreatePasswordActivity accepted the new password; any other result,
            // such as back, keeps this screen so the user can try again.
            if (resultCode == Activity.RESULT_OK) {

                Intent intent = new Intent(this, LoginActivity.class);
                // NEW_TASK with CLEAR_TASK removes every activity already in the task before
                // LoginActivity starts, so back cannot lead into the reset flow again.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                overridePendingTransition(R.anim.enter_right, R.anim.exit_rigth);
                finish();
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

        String url = getString(R.string.web_url);
        isLoading(true);

        StringRequest stringRequest =
                new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        isLoading(false);
                        try {
                            JSONObject object = new JSONObject(response);
                            // getBoolean throws JSONException when the key is missing or not a
                            // boolean, which reaches the catch as code 2, as does a body that is
                            // not JSON.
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
                        // Volley calls this only after its retry policy is used up, and it always
                        // maps to code 3.
                        onFailed(3);
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                // Type "forgot" requests the reset step, and the phone is the only other
                // parameter.
                params.put(getString(R.string.post_request), "forgot");
                params.put(getString(R.string.post_mobile), phone);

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
     * Code 1 means the server set error true for this number, code 2 means the reply was
     * unreadable, and any other code opens NetworkFailedActivity.
     */
    private void onFailed(int errorCode) {

        if (errorCode == 1)
            ToastMessage.onToast(this, getString(R.string.error_invalid_mobile_number), ToastMessage.ERROR);
        else if (errorCode == 2)
            ToastMessage.onToast(this, getString(R.string.error_invalid_json), ToastMessage.ERROR);
        else {
            Intent intent = new Intent(this, NetworkFailedActivity.class);
            startActivityForResult(intent, REQUEST_NETWORK_FAILED);
            overridePendingTransition(R.anim.enter_left, R.anim.exit_left);
        }

    }

    private void onSuccess() {

        // The phone is forwarded because the next screen sends it together with the OTP and the
        // new password.
        Intent intent = new Intent(this, CreatePasswordActivity.class);
        intent.putExtra(getString(R.string.param_phone), phone);
        startActivityForResult(intent, REQUEST_CODE_FOR_PASSWORD);
        overridePendingTransition(R.anim.enter_left, R.anim.exit_left);

    }

    private boolean isValid() {

        getViewData();

        // Checks stop at the first failure, so an empty field shows only the empty-mobile toast.
        if (phone.isEmpty()) {
            ToastMessage.onToast(this, getString(R.string.empty_mobile), ToastMessage.ERROR);
            return false;
        } else if (!Patterns.PHONE.matcher(phone).matches()) {
            ToastMessage.onToast(this, getString(R.string.error_invalid_mobile), ToastMessage.ERROR);
            return false;
        }

        return true;
    }

    private void getViewData() {

        // Trimmed, so spaces around the number do not fail the phone pattern.
        phone = etPhone.getText().toString().trim();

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
            btnReset.setVisibility(View.GONE);
            pbLoading.setVisibility(View.VISIBLE);
        } else {
            btnReset.setVisibility(View.VISIBLE);
            pbLoading.setVisibility(View.GONE);
        }
    }
}

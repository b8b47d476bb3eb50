/*
 * Signs a user in: isValid checks the phone and password, and sendHttpsRequest POSTs them to
 * web_url with request type "login" and the token from AccountUtils. A reply whose error flag is
 * false must also carry id, name, image, email and subcrip_id. onSuccess stores these through
 * AccountUtils, schedules a "token" request with the user id through NetworkRequestJobService, and
 * replaces the whole task with AreaActivity. Failures go through onFailed as on the other login
 * screens, and the links open ForgotPasswordActivity or RegistrationActivity on top of this
 * screen. Back must be pressed twice within TIME_DELAY to leave.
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

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.priribex.mytelanganastore.R;
import com.priribex.mytelanganastore.helper.ApplicationRequest;
import com.priribex.mytelanganastore.service.NetworkRequestJobService;
import com.priribex.mytelanganastore.ui.AreaActivity;
import com.priribex.mytelanganastore.ui.NetworkFailedActivity;
import com.priribex.mytelanganastore.ui.NoConnectionActivity;
import com.priribex.mytelanganastore.utils.AccountUtils;
import com.priribex.mytelanganastore.utils.ErrorSnackBar;
import com.priribex.mytelanganastore.utils.Extra;
import com.priribex.mytelanganastore.utils.NetworkConnection;
import com.priribex.mytelanganastore.utils.ToastMessage;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener {

    private EditText etUsername, etPassword;
    private Button btnLogin;
    private ProgressBar pbLoading;

    /**
     * getViewData fills these and getParams reads them when Volley builds the body; username is
     * later saved as the phone.
     */
    private String username, password;
    /**
     * Filled from a successful reply, then saved by setPreferences; id stays 0 until a reply sets
     * it.
     */
    private String profileImage, email,sub_id;
    private String name;
    private int id;

    /**
     * Time of the last back press in ms; it starts at 0, so the first press never exits.
     */
    private long backPressed;
    /**
     * Window in ms in which a second back press exits.
     */
    private static final long TIME_DELAY = 2000;
    private static final String TAG = LoginActivity.class.getSimpleName();
    private static final int REQUEST_NO_NETWORK = 1;
    private static final int REQUEST_NETWORK_FAILED = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // hide the status bar
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                , WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_login);

        initializeViews();
    }

    private void initializeViews() {

        etUsername = findViewById(R.id.et_username);
        etPassword = findViewById(R.id.et_password);
        btnLogin = findViewById(R.id.btn_login);
        pbLoading = findViewById(R.id.pb_loading);

        TextView tvForgotPassword = findViewById(R.id.tv_forgot_password);
        TextView tvCreateAccount = findViewById(R.id.tv_create_account);

        btnLogin.setOnClickListener(this);
        tvCreateAccount.setOnClickListener(this);
        tvForgotPassword.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            // login user
            case R.id.btn_login:
                Extra.hideKeyboard(this, btnLogin);
                onLogin();

                break;
            // redirect to reset password activity
            case R.id.tv_forgot_password:
                // Opened on top without finishing this screen, unlike the registration link on the
                // reset screen.
                Intent forgotIntent = new Intent(this, ForgotPasswordActivity.class);
                startActivity(forgotIntent);
                overridePendingTransition(R.anim.enter_left, R.anim.exit_left);

                break;
            // redirect to registration activity
            case R.id.tv_create_account:
                Intent registrationIntent = new Intent(this, RegistrationActivity.class);
                startActivity(registrationIntent);
                overridePendingTransition(R.anim.enter_left, R.anim.exit_left);

                break;
        }
    }

    private void onLogin() {

        if (!isValid())
            return;

        sendHttpsRequest();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only a RESULT_OK from NoConnectionActivity resends, and the resend uses the username and
        // password from the last isValid call.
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

        String url = getString(R.string.web_url);
        isLoading(true);

        StringRequest stringRequest =
                new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        // In this screen the loading state is cleared in onFailed, onSuccess and
                        // onStop, not in the listeners.
                        try {
                            JSONObject object = new JSONObject(response);
                            boolean error = object.getBoolean(getString(R.string.post_error));

                            if (error)
                                onFailed(1);

                            else {
                                // If any of these keys is missing, JSONException jumps to code 2,
                                // possibly after earlier fields were already assigned; getInt also
                                // accepts a numeric string such as "7".
                                id = object.getInt(getString(R.string.post_id));
                                name = object.getString(getString(R.string.post_name));
                                profileImage = object.getString(getString(R.string.post_image));
                                email = object.getString(getString(R.string.post_email));
                                sub_id=object.getString("subcrip_id");
                                onSuccess();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            onFailed(2);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Volley calls this only after its retry policy is used up; onFailed
                        // clears the loading state.
                        onFailed(3);
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(getString(R.string.post_request), "login");
                params.put(getString(R.string.post_mobile), username);
                params.put(getString(R.string.post_password), password);
                // The token from AccountUtils goes with the login and again in the later "token"
                // job.
                params.put(getString(R.string.post_token), AccountUtils.getToken(LoginActivity.this));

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

    private void onFailed(int errorCode) {

        // Runs for every code, so each failing reply path restores the button.
        isLoading(false);

        if (errorCode == 1)
            ToastMessage.onToast(this, getString(R.string.error_invalid_credential), ToastMessage.ERROR);
        else if (errorCode == 2)
            ToastMessage.onToast(this, getString(R.string.error_invalid_json), ToastMessage.ERROR);
        else {
            Intent intent = new Intent(this, NetworkFailedActivity.class);
            // onActivityResult has no branch for this request code, so nothing is resent when this
            // screen returns.
            startActivityForResult(intent, REQUEST_NETWORK_FAILED);
        }
    }

    private void onSuccess() {

        isLoading(false);
        
        // setPreferences must run before the task is cleared, and the token job it schedules reads
        // id.
        setPreferences();

        Intent intent = new Intent(LoginActivity.this, AreaActivity.class);
        // NEW_TASK with CLEAR_TASK removes the login screens from the back stack, so back from
        // AreaActivity does not return here.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        overridePendingTransition(R.anim.enter_top, R.anim.exit_top);
        finish();
    }

    private void getViewData() {

        // Not trimmed, unlike the reset screen: "9876543210 " with a trailing space fails
        // Patterns.PHONE, because a full match must end on a digit.
        username = etUsername.getText().toString();
        password = etPassword.getText().toString();

    }

    private boolean isValid() {

        getViewData();

        // Checks stop at the first failure, and the password is only checked for being non-empty,
        // with no length rule here.
        if (username.isEmpty()) {
            ToastMessage.onToast(LoginActivity.this, getString(R.string.empty_username), ToastMessage.ERROR);
            return false;
        } else if (!Patterns.PHONE.matcher(username).matches()) {
            ToastMessage.onToast(this, getString(R.string.error_phone_not_valid), ToastMessage.ERROR);
            return false;
        } else if (password.isEmpty()) {
            ToastMessage.onToast(LoginActivity.this, getString(R.string.empty_password), ToastMessage.ERROR);
            return false;
        }

        return true;
    }

    private void setPreferences() {

        // Saved one at a time; the stored phone is the typed username, not a value from the reply.
        AccountUtils.setUserID(this, id);
        AccountUtils.setName(this, name);
        AccountUtils.setPhone(this, username);
        AccountUtils.setEmail(this, email);
        AccountUtils.setPhotoUrl(this, profileImage);
        AccountUtils.setSubscriptionID(this,sub_id);

        sendRegistrationToServer();

    }

    @Override
    public void onBackPressed() {
        // Example: a press at time t shows the snackbar and records t. A press at t+1500 exits,
        // while one at t+2500 shows the snackbar again, because every press resets backPressed.
        if (backPressed + TIME_DELAY > System.currentTimeMillis()) {
            super.onBackPressed();
        } else {
            ErrorSnackBar.onBackExit(this, btnLogin);
        }
        backPressed = System.currentTimeMillis();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Any login request still in flight is cancelled once the screen is no longer visible.
        // A cancelled request calls no listener, so the button comes back here.
        ApplicationRequest.getInstance(this).cancelPendingRequests(TAG);
        isLoading(false);
    }

    private void sendRegistrationToServer() {

        // Payload for the "token" request, which pairs the device token with the user id just
        // received.
        HashMap<String, String> dataMap = new HashMap<>();
        dataMap.put(getString(R.string.post_request), "token");
        dataMap.put(getString(R.string.post_token), AccountUtils.getToken(this));
        dataMap.put(getString(R.string.post_user_id), String.valueOf(id));

        Bundle bundle = new Bundle();
        // HashMap is Serializable, so the whole map travels in the Bundle under param_post_param.
        bundle.putSerializable(getString(R.string.param_post_param), dataMap);

        // Handed to NetworkRequestJobService instead of this activity's tagged Volley queue, so
        // the cancellation in onStop does not reach it.
        NetworkRequestJobService.scheduleRequest(this, bundle, getString(R.string.post_token));

    }

    /**
     * Swaps the button for the progress bar, so there is nothing to tap again while a request
     * runs.
     */
    private void isLoading(boolean state) {

        if (state) {
            btnLogin.setVisibility(View.GONE);
            pbLoading.setVisibility(View.VISIBLE);
        } else {
            btnLogin.setVisibility(View.VISIBLE);
            pbLoading.setVisibility(View.GONE);
        }
    }
}

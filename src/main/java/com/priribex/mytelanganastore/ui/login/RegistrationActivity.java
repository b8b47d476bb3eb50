/*
 * Collects a name, phone, optional email and optional referral code for a new account, checks them
 * on the device, then posts a "reg" request through the app's shared Volley queue. On success it
 * opens the password-creation screen with the phone number. When that screen returns RESULT_OK, a
 * checked box with a server-validated code leads to a Retrofit call that applies the referral
 * before opening login in a fresh task; otherwise login opens directly. The referral field is
 * checked as the user types: every edit clears isValidReferral, and once the text is exactly six
 * characters a validation call may set it back to true. The name, phone and email fields are
 * filled by getViewData inside isInvalid and are then read by the request parameters and later
 * steps, so sign-up must pass through isInvalid first.
 */
package com.priribex.mytelanganastore.ui.login;

import android.animation.LayoutTransition;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.priribex.mytelanganastore.R;
import com.priribex.mytelanganastore.data.network.ApiClient;
import com.priribex.mytelanganastore.data.network.ApiDao;
import com.priribex.mytelanganastore.data.network.model.ApiResponse;
import com.priribex.mytelanganastore.helper.ApplicationRequest;
import com.priribex.mytelanganastore.ui.NetworkFailedActivity;
import com.priribex.mytelanganastore.ui.NoConnectionActivity;
import com.priribex.mytelanganastore.utils.AppConstantsUtils;
import com.priribex.mytelanganastore.utils.Extra;
import com.priribex.mytelanganastore.utils.NetworkConnection;
import com.priribex.mytelanganastore.utils.ToastMessage;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;

public class RegistrationActivity extends AppCompatActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private static final String TAG = "RegistrationActivity";
    /**
     * Request codes let onActivityResult tell which launched screen returned;
     * REQUEST_NETWORK_FAILED is passed when the failure screen is opened after a Volley error.
     */
    private static final int REQUEST_NO_NETWORK = 2;
    private static final int REQUEST_NETWORK_FAILED = 3;
    private static final int REQUEST_CODE_FOR_PASSWORD = 1;

    private EditText etName, etPhone, etEmail, etReferralCode;
    private CheckBox cbReferral;
    private Button btnSignUp;
    private ProgressBar pbLoading;

    /**
     * Snapshots of the inputs taken by getViewData and by isValidReferral(); the requests read
     * these rather than the views, so they carry what was checked.
     */
    private String name, phone, email, referralCode;
    /**
     * Becomes true only from a successful validation response for the code still in the field, and
     * the text watcher clears it before every edit.
     */
    private boolean isValidReferral;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_registration);
        initializeViews();
    }

    private void initializeViews() {
        etName = findViewById(R.id.et_name);
        etPhone = findViewById(R.id.et_phone);
        etEmail = findViewById(R.id.et_email);
        etReferralCode = findViewById(R.id.et_referral_code);
        // Attaching the watcher here means referral checking starts with the first edit of the
        // field.
        etReferralCode.addTextChangedListener(referralCodeFieldWatcher);
        cbReferral = findViewById(R.id.cb_referral);
        TextView tvLoginAccount = findViewById(R.id.tv_login_account);
        btnSignUp = findViewById(R.id.btn_sign_up);
        pbLoading = findViewById(R.id.pb_loading);
        tvLoginAccount.setOnClickListener(this);
        btnSignUp.setOnClickListener(this);
        cbReferral.setOnCheckedChangeListener(this);
        LinearLayout containerLayout = findViewById(R.id.container);
        // Fades the referral field in and out over 500 ms when the checkbox toggles its visibility
        // inside the container.
        LayoutTransition layoutTransition = new LayoutTransition();
        layoutTransition.setDuration(500);
        containerLayout.setLayoutTransition(layoutTransition);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            default:
                break;
            case R.id.btn_sign_up:
                // The keyboard is hidden before validation so that toasts and the progress bar are
                // not covered.
                Extra.hideKeyboard(this, btnSignUp);
                onCreateAccount();
                break;
            case R.id.tv_login_account:
                // Closes this screen instead of starting a new one, so the screen beneath it
                // reappears.
                finish();
                overridePendingTransition(R.anim.enter_right, R.anim.exit_rigth);
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // Hiding the field keeps its text and isValidReferral; onActivityResult also checks the
        // box, so an unchecked box skips the referral even when a valid code remains.
        if (isChecked) {
            etReferralCode.setVisibility(View.VISIBLE);
        } else {
            etReferralCode.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Retrying after the no-connection screen reuses the fields captured earlier and does not
        // run isInvalid again.
        if (requestCode == REQUEST_NO_NETWORK) {
            if (resultCode == RESULT_OK) {
                sendHttpsRequest();
            }
        } else if (requestCode == REQUEST_CODE_FOR_PASSWORD) {
            // A password was created. With the box still checked and the last six-character check
            // successful, the referral is applied first; an unchecked box or an unconfirmed code
            // goes straight to login.
            if (resultCode == RESULT_OK) {
                if (cbReferral.isChecked() && isValidReferral) {
                    applyReferralHttpRequest();
                } else {
                    onSuccessfulVerify();
                }
            }
        }
    }

    /**
     * A failed check stops here after its toast.
     */
    private void onCreateAccount() {
        if (isInvalid()) {
            return;
        }
        sendHttpsRequest();
    }

    private void onSuccessfulVerify() {
        Intent intent = new Intent(this, LoginActivity.class);
        // NEW_TASK with CLEAR_TASK empties the back stack, so Back from login cannot return to
        // registration or the password screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.enter_left, R.anim.exit_left);
    }

    private void sendHttpsRequest() {
        // When offline, no request is built and the loading state is never entered; the
        // no-connection screen's RESULT_OK brings control back to this method.
        if (!NetworkConnection.isConnected(this)) {
            final Intent intent = new Intent(this, NoConnectionActivity.class);
            startActivityForResult(intent, REQUEST_NO_NETWORK);
            return;
        }
        // Every request goes to the same URL; the request type travels in the POST body.
        String url = getString(R.string.web_url);
        // Hides the sign-up button while the request is in flight so it cannot be sent twice. Both
        // response listeners, or onStop, show it again.
        isLoading(true);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        isLoading(false);
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // The boolean flag named by post_error decides the outcome: true gives
                            // error type 1 (the already-registered toast). A missing flag or a
                            // body that is not JSON throws JSONException and gives type 2.
                            boolean error = jsonObject.getBoolean(getString(R.string.post_error));
                            if (!error) {
                                onSuccess();
                            } else {
                                onFailed(1);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            onFailed(2);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                isLoading(false);
                // Any Volley error, including a timeout after the retries, becomes type 3, which
                // falls to the default branch of onFailed.
                onFailed(3);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Request type is "reg". Address is always sent empty, and email may be empty
                // because isInvalid treats it as optional.
                params.put(getString(R.string.post_request), "reg");
                params.put(getString(R.string.post_name), name);
                params.put(getString(R.string.post_mobile), phone);
                params.put(getString(R.string.post_email), email);
                params.put(getString(R.string.post_address), "");
                return params;
            }
        };

        // Each attempt waits up to 30 s; with Volley's default of one retry and a backoff
        // multiplier of 1, the second attempt's timeout grows to 30000 + 30000 × 1 = 60000 ms.
        RetryPolicy retryPolicy = new DefaultRetryPolicy(
                30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);

        // The tag is what onStop uses to cancel this request.
        stringRequest.setTag(TAG);
        stringRequest.setRetryPolicy(retryPolicy);
        ApplicationRequest.getInstance(this).addToRequestQueue(stringRequest);
    }

    private void onSuccess() {
        Intent intent = new Intent(RegistrationActivity.this, CreatePasswordActivity.class);
        // The phone number goes to the password screen as an extra keyed by param_phone.
        intent.putExtra(getString(R.string.param_phone), phone);
        // The result comes back to the REQUEST_CODE_FOR_PASSWORD branch of onActivityResult.
        startActivityForResult(intent, REQUEST_CODE_FOR_PASSWORD);
        overridePendingTransition(R.anim.enter_left, R.anim.exit_left);
    }

    /**
     * Type 1 means the server set its error flag, type 2 means an unreadable response, and any
     * other value opens the network-failure screen.
     */
    private void onFailed(int errorType) {
        switch (errorType) {
            default:
                Intent intent = new Intent(RegistrationActivity.this, NetworkFailedActivity.class);
                startActivityForResult(intent, REQUEST_NETWORK_FAILED);
                overridePendingTransition(R.anim.enter_left, R.anim.exit_left);
                break;
            case 1:
                ToastMessage.onToast(RegistrationActivity.this, getString(R.string.error_already_register), ToastMessage.ERROR);
                break;
            case 2:
                ToastMessage.onToast(RegistrationActivity.this, getString(R.string.error_invalid_json), ToastMessage.ERROR);
                break;
        }
    }

    private boolean isInvalid() {
        getViewData();
        boolean error;
        // The checks run in order and stop at the first failure, so an empty name together with a
        // bad phone shows only the empty-name toast.
        if (name.isEmpty()) {
            error = true;
            ToastMessage.onToast(RegistrationActivity.this, getString(R.string.empty_name), ToastMessage.ERROR);
        } else if (name.length() > 16) {
            error = true;
            ToastMessage.onToast(RegistrationActivity.this, getString(R.string.error_name_length), ToastMessage.ERROR);
        } else if (phone.isEmpty()) {
            error = true;
            ToastMessage.onToast(RegistrationActivity.this, getString(R.string.empty_mobile), ToastMessage.ERROR);
        } else if (!Patterns.PHONE.matcher(phone).matches()) {
            error = true;
            ToastMessage.onToast(RegistrationActivity.this, getString(R.string.error_invalid_mobile), ToastMessage.ERROR);
        } else if (!email.isEmpty() && !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            error = true;
            ToastMessage.onToast(RegistrationActivity.this, getString(R.string.error_invalid_email), ToastMessage.ERROR);
        } else {
            error = false;
        }
        return error;
    }

    private void getViewData() {
        // Trimming here means the length and pattern checks, and the posted values, ignore
        // surrounding spaces.
        name = etName.getText().toString().trim();
        phone = etPhone.getText().toString().trim();
        email = etEmail.getText().toString().trim();
    }

    /**
     * As a side effect it stores the untrimmed text in referralCode, which checkReferralCode and
     * applyReferralHttpRequest read. It checks only that the length is 6, so any six characters,
     * spaces included, trigger a server check.
     */
    private boolean isValidReferral () {
        referralCode = etReferralCode.getText().toString();
        return referralCode.length() == 6;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancels only Volley requests tagged with TAG. The Retrofit referral calls keep running.
        // A cancelled request calls no listener, so the button comes back here.
        ApplicationRequest.getInstance(this).cancelPendingRequests(TAG);
        isLoading(false);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.enter_left, R.anim.exit_left);
    }

    /**
     * Swaps the sign-up button for the progress bar. Sign-up, referral validation and referral
     * apply all share it, so whichever call finishes first shows the button again.
     */
    private void isLoading (boolean isLoading) {
        if (isLoading) {
            btnSignUp.setVisibility(View.GONE);
            pbLoading.setVisibility(View.VISIBLE);
        } else {
            btnSignUp.setVisibility(View.VISIBLE);
            pbLoading.setVisibility(View.GONE);
        }
    }

    private void referralStatus () {
        if (isValidReferral) {
            // The check icon takes the end slot only while isValidReferral is true; passing 0 for
            // every slot removes it.
            etReferralCode.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_check_circle, 0);
        } else {
            etReferralCode.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
    }

    private TextWatcher referralCodeFieldWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // Clearing before each change means a valid flag never outlives an edit: deleting one
            // character of a validated six-character code drops the icon, and five characters
            // start no new check.
            isValidReferral = false;
            referralStatus();
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Every edit that leaves exactly six characters starts a new server check.
            if (isValidReferral()) {
                checkReferralCode();
            }
        }
    };

    private void checkReferralCode () {
        if (!NetworkConnection.isConnected(this)) {
            // Started without a request code, so closing the no-connection screen does not retry;
            // another edit has to reach six characters again.
            startActivity(new Intent(this, NoConnectionActivity.class));
            return;
        }
        isLoading(true);
        ApiDao apiDao = ApiClient.getClient().create(ApiDao.class);
        // Captured so the response can be compared with referralCode, which later edits overwrite.
        final String checkedCode = referralCode;
        Call<ApiResponse> call = apiDao.validateReferralCode(AppConstantsUtils.REQUEST_REFERRAL_VALIDATION, checkedCode);
        call.enqueue(new retrofit2.Callback<ApiResponse>() {
            @Override
            public void onResponse(@NonNull Call<ApiResponse> call, @NonNull retrofit2.Response<ApiResponse> response) {
                // A null body, an error flag or a code edited since the check leaves
                // isValidReferral false, so sign-up then skips the referral step.
                ApiResponse apiResponse = response.body();
                isLoading(false);
                if (apiResponse != null) {
                    if (!apiResponse.isError() && checkedCode.equals(referralCode)) {
                        isValidReferral = true;
                        referralStatus();
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<ApiResponse> call, @NonNull Throwable t) {
                // A failed call leaves isValidReferral false, so sign-up later skips the referral
                // step.
                isLoading(false);
            }
        });
    }

    private void applyReferralHttpRequest () {
        isLoading(true);
        ApiDao apiDao = ApiClient.getClient().create(ApiDao.class);
        // Uses the referralCode and phone fields captured earlier, with the request type constant
        // for applying a code.
        Call<ApiResponse> call = apiDao.applyReferralCode(AppConstantsUtils.REQUEST_APPLY_REFERRAL_CODE, referralCode, phone);
        call.enqueue(new retrofit2.Callback<ApiResponse>() {
            @Override
            public void onResponse(@NonNull Call<ApiResponse> call, @NonNull retrofit2.Response<ApiResponse> response) {
                ApiResponse apiResponse = response.body();
                isLoading(false);
                // Only an error-free body opens login. A null body, an error flag or a failure
                // just restores the button and leaves the user on this screen.
                if (apiResponse != null) {
                    if (!apiResponse.isError()) {
                        onSuccessfulVerify();
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<ApiResponse> call, @NonNull Throwable t) {
                isLoading(false);
            }
        });
    }
}

package com.priribex.mytelanganastore.ui.profile;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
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
 * Screen that edits the user's name, email and address and posts them to the server. The fields
 * start from the stored account values.
 */
public class UpdateProfileActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = UpdateProfileActivity.class.getSimpleName();
    private EditText etName;
    private EditText etEmail;
    private EditText etAddress;
    private Button btnUpdate;

    private String name;
    private String email;
    private String address;
    private static final int REQUEST_NO_NETWORK = 2;
    private static final int REQUEST_NETWORK_FAILED = 3;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_profile);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        initializeViews();
        // Preferences are read before setDefaultData so the fields show the stored name and email.
        // Address always starts empty.
        getPreferenceData();
        setDefaultData();
    }

    private void setDefaultData() {
        etName.setText(name);
        etEmail.setText(email);
        etAddress.setText(address);
    }

    private void initializeViews() {
        etName = findViewById(R.id.et_name);
        etEmail = findViewById(R.id.et_email);
        etAddress = findViewById(R.id.et_address);
        btnUpdate = findViewById(R.id.btn_update);
        btnUpdate.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Extra.hideKeyboard(this, btnUpdate);
        onUpdateAccount();
    }

    private void onUpdateAccount() {
        // isInvalid shows its own toast for a failed check, so the request is sent only when every
        // check passes.
        if (isInvalid()) return;
        sendHttpsRequest();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result from the no-connection screen retries the update. Any other result,
        // including one from the network-failed screen, does nothing.
        if (requestCode == REQUEST_NO_NETWORK && resultCode == RESULT_OK) {
            sendHttpsRequest();
        }
    }

    private void sendHttpsRequest() {
        // When offline, the no-connection screen opens instead of queuing the request, and its
        // result comes back through onActivityResult.
        if (!NetworkConnection.isConnected(this)) {
            Intent intent = new Intent(this, NoConnectionActivity.class);
            startActivityForResult(intent, REQUEST_NO_NETWORK);
            return;
        }
        String url = getString(R.string.web_url);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // getBoolean throws JSONException if the error key is missing or not a
                    // boolean, which lands in the catch below.
                    boolean isError = jsonObject.getBoolean(getString(R.string.post_error));
                    if (!isError) {
                        onSuccess();
                    } else {
                        // An error reported by the server passes 0, which is not
                        // REQUEST_NO_NETWORK, so onFailed opens the network-failed screen.
                        onFailed(0);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // An unparsable reply passes REQUEST_NO_NETWORK, so onFailed shows the
                    // invalid-JSON toast instead of opening a screen.
                    onFailed(REQUEST_NO_NETWORK);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onFailed(REQUEST_NETWORK_FAILED);
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // name, email and address hold the values last trimmed by getViewData during
                // isInvalid.
                params.put(getString(R.string.post_request), "update_profile");
                params.put(getString(R.string.post_name), name);
                params.put(getString(R.string.post_email), email);
                params.put(getString(R.string.post_address), address);
                params.put(getString(R.string.post_user_id), String.valueOf(AccountUtils.getUserID(UpdateProfileActivity.this)));
                return params;
            }
        };
        // Each attempt waits 30 s, and Volley's default retry count and backoff multiplier
        // lengthen the timeout on each retry.
        int socketTime = 30000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTime,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        // The tag lets onStop cancel this request so its callbacks do not reach a stopped screen.
        stringRequest.setTag(TAG);
        stringRequest.setRetryPolicy(policy);
        ApplicationRequest.getInstance(this).addToRequestQueue(stringRequest);
    }

    private void onSuccess() {
        setPreferenceData();
        // Preferences are written before navigating up to the parent.
        NavUtils.navigateUpFromSameTask(this);
        overridePendingTransition(R.anim.enter_right, R.anim.exit_rigth);
    }

    private void setPreferenceData() {
        AccountUtils.setName(this, name);
        AccountUtils.setEmail(this, email);
    }

    /**
     * Any code other than REQUEST_NO_NETWORK opens the network-failed screen. REQUEST_NO_NETWORK
     * here means the reply could not be parsed, so it only shows a toast.
     */
    private void onFailed(int error) {
        if (error != REQUEST_NO_NETWORK) {
            Intent intent = new Intent(UpdateProfileActivity.this, NetworkFailedActivity.class);
            startActivityForResult(intent, REQUEST_NETWORK_FAILED);
            return;
        }
        ToastMessage.onToast(this, getString(R.string.error_invalid_json), ToastMessage.ERROR);

    }

    /**
     * Returns true at the first failing check, after its toast. It returns false only when the
     * trimmed name is 1–16 chars and the email matches Patterns.EMAIL_ADDRESS. Address is never
     * checked and may be empty.
     */
    private boolean isInvalid() {
        getViewData();
        boolean isError = true;
        if (name.isEmpty()) {
            ToastMessage.onToast(UpdateProfileActivity.this, getString(R.string.empty_name), ToastMessage.ERROR);
        } else if (name.length() > 16) {
            ToastMessage.onToast(UpdateProfileActivity.this, getString(R.string.error_name_length), ToastMessage.ERROR);
        } else if (email.isEmpty()) {
            ToastMessage.onToast(this, getString(R.string.empty_email), ToastMessage.ERROR);
        } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            ToastMessage.onToast(this, getString(R.string.error_invalid_email), ToastMessage.ERROR);
        } else {
            isError = false;
        }
        return isError;
    }

    private void getViewData() {
        name = etName.getText().toString().trim();
        email = etEmail.getText().toString().trim();
        address = etAddress.getText().toString().trim();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancels by TAG so queued or in-flight updates are not delivered after the screen stops.
        ApplicationRequest.getInstance(this).cancelPendingRequests(TAG);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.enter_right, R.anim.exit_rigth);
    }

    private void getPreferenceData() {
        name = AccountUtils.getName(this);
        email = AccountUtils.getEmail(this);
        address = "";
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

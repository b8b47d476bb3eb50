/*
 * onCreate reads the total, address and coupon id, then calls getWalletCondition. That method
 * chains two Retrofit calls, the wallet rule and then the balance, which fill useWallet and
 * walletAmount. updateWalletView turns those two fields into the enabled state of the wallet radio
 * button and the use-wallet checkbox. A tap on pay builds paymentMode, runs the gateway when the
 * online option is chosen, and then sendOrderHttpsRequest posts the order with Volley. Offline
 * checks and failed posts open the retry screens, and onActivityResult sends each RESULT_OK to the
 * step its request code names.
 */
package com.priribex.mytelanganastore.ui.cart;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.example.payment.PaymentGateway;
import com.priribex.mytelanganastore.R;
import com.priribex.mytelanganastore.data.db.model.Address;
import com.priribex.mytelanganastore.data.network.ApiClient;
import com.priribex.mytelanganastore.data.network.ApiDao;
import com.priribex.mytelanganastore.data.network.model.UseWallet;
import com.priribex.mytelanganastore.data.network.model.WalletBalance;
import com.priribex.mytelanganastore.helper.ApplicationRequest;
import com.priribex.mytelanganastore.ui.NetworkFailedActivity;
import com.priribex.mytelanganastore.ui.NoConnectionActivity;
import com.priribex.mytelanganastore.ui.order.OrderHistoryActivity;
import com.priribex.mytelanganastore.utils.AccountUtils;
import com.priribex.mytelanganastore.utils.AppConstantsUtils;
import com.priribex.mytelanganastore.utils.NetworkConnection;
import com.priribex.mytelanganastore.utils.RandomString;
import com.priribex.mytelanganastore.utils.ToastMessage;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;

/**
 * Takes the cart's total, address and coupon, lets the user pick cash on delivery, wallet or
 * online, optionally with the wallet, and places the order. The wallet may join only where
 * get_restricted allows it (the total reaches min_order) and the balance shows funds; it then
 * pays at most max_wallet. The wallet alone pays only a total that the balance covers.
 */
public class PaymentActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Every order request is tagged with this value, so onStop can cancel all of them at once.
     */
    private static final String TAG = PaymentActivity.class.getSimpleName();
    /**
     * Both offline checks use this code, and a RESULT_OK that comes back under it reruns the
     * wallet lookup.
     */
    private static final int REQUEST_NO_NETWORK = 1;
    private static final int REQUEST_NETWORK_FAILED = 2;

    /**
     * This is the order total as received, and it is never reduced. The wallet part and the amount
     * charged at the gateway are worked out from it.
     */
    private double amount;
    private Address address;
    private int couponID;
    /**
     * walletAmount stays 0 until a balance reply without an error arrives. While it is 0, both
     * wallet controls stay disabled.
     */
    private double walletAmount;
    /**
     * useWallet is null until the rule call returns a body. getWalletPart may only run once it is
     * set.
     */
    private UseWallet useWallet;
    /**
     * paymentMode is written on each tap of pay and reused unchanged when a failed order is sent
     * again.
     */
    private String paymentMode;

    private TextView tvWalletBalance;
    private RadioGroup rgPaymentMode;
    private RadioButton rbWallet;
    private CheckBox cbUseWallet;
    private Button btnPay;
    private ProgressBar pbLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.pay);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // The extras bundle must be present. A missing key gives 0 from getDouble and getInt, and
        // null from getSerializable.
        Bundle bundle = getIntent().getExtras();
        amount = bundle.getDouble(getString(R.string.param_amount));
        address = (Address) bundle.getSerializable(getString(R.string.param_address));
        couponID = bundle.getInt(getString(R.string.param_coupon_id));

        TextView tvAmount = findViewById(R.id.tv_amount);
        tvAmount.setText(String.format(getString(R.string.rs_format), amount));
        tvWalletBalance = findViewById(R.id.tv_wallet_balance);
        rgPaymentMode = findViewById(R.id.rg_payment_mode);
        rbWallet = findViewById(R.id.rb_wallet);
        cbUseWallet = findViewById(R.id.cb_use_wallet);
        btnPay = findViewById(R.id.btn_pay);
        pbLoading = findViewById(R.id.pb_loading);
        btnPay.setOnClickListener(this);

        getWalletCondition();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Coming back from either retry screen without RESULT_OK does nothing, and the user stays
        // on this screen.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_NO_NETWORK)
                getWalletCondition();
            else if (requestCode == REQUEST_NETWORK_FAILED)
                sendOrderHttpsRequest();
        }
    }

    private void getWalletCondition() {
        if (!NetworkConnection.isConnected(this)) {
            startActivityForResult(new Intent(this, NoConnectionActivity.class), REQUEST_NO_NETWORK);
            return;
        }
        // The balance call is made only from inside the rule call's onResponse, so it never runs
        // if the rule call fails. Retrofit calls onResponse for HTTP error codes too, and then
        // body() is null.
        final ApiDao apiDao = ApiClient.getClient().create(ApiDao.class);
        apiDao.walletUseCondition(AppConstantsUtils.REQUEST_WALLET_CONDITION).enqueue(new Callback<UseWallet>() {
            @Override
            public void onResponse(@NonNull Call<UseWallet> call, @NonNull retrofit2.Response<UseWallet> response) {
                useWallet = response.body();
                apiDao.walletBalance(AppConstantsUtils.REQUEST_WALLET_BALANCE, AccountUtils.getUserID(PaymentActivity.this))
                        .enqueue(new Callback<WalletBalance>() {
                            @Override
                            public void onResponse(@NonNull Call<WalletBalance> call, @NonNull retrofit2.Response<WalletBalance> response) {
                                WalletBalance walletBalance = response.body();
                                // A null or error body leaves walletAmount as it was, which is 0
                                // on the first load.
                                if (walletBalance != null && !walletBalance.isError()) {
                                    walletAmount = walletBalance.getWalletAmount();
                                }
                                // Every path through the two calls ends in updateWalletView, so
                                // the controls always show the latest state of the fields.
                                updateWalletView();
                            }

                            @Override
                            public void onFailure(@NonNull Call<WalletBalance> call, @NonNull Throwable t) {
                                updateWalletView();
                            }
                        });
            }

            @Override
            public void onFailure(@NonNull Call<UseWallet> call, @NonNull Throwable t) {
                updateWalletView();
            }
        });
    }

    private void updateWalletView() {
        tvWalletBalance.setText(getString(R.string.wallet_balance) + " "
                + String.format(getString(R.string.rs_format), walletAmount));
        // The wallet alone must cover the whole total. With a total of 300, a balance of 250
        // leaves this button disabled, while 300 enables it.
        rbWallet.setEnabled(walletAmount > 0 && walletAmount >= amount);
        // The checkbox also needs the total to reach the minimum order. With a minimum of 200, a
        // total of 150 disables it even when the balance has funds.
        cbUseWallet.setEnabled(useWallet != null && !useWallet.isError()
                && walletAmount > 0 && amount >= useWallet.getMinOrder());
    }

    /**
     * The part of the total that the wallet pays when it is added to another mode.
     */
    private double getWalletPart() {
        // The wallet part is the smallest of the total, the balance and the maximum. For a total
        // of 500, a balance of 200 and a maximum of 100, it is 100; a total of 80 gives 80.
        // useWallet is set here because the only caller first checks that cbUseWallet is enabled,
        // and that requires useWallet.
        return Math.min(amount, Math.min(walletAmount, useWallet.getMaxWallet()));
    }

    @Override
    public void onClick(View view) {
        // This returns -1 when nothing is checked, and -1 falls into the cash-on-delivery branch.
        int checkedId = rgPaymentMode.getCheckedRadioButtonId();
        if (checkedId == R.id.rb_wallet) {
            // The wallet-alone mode never gets the with-wallet suffix and never goes through the
            // gateway.
            paymentMode = AppConstantsUtils.PaymentMode.WALLET;
        } else {
            paymentMode = checkedId == R.id.rb_online ? AppConstantsUtils.PaymentMode.ONLINE
                    : AppConstantsUtils.PaymentMode.COD;
            // A checkbox that is checked but disabled counts as not checked.
            boolean withWallet = cbUseWallet.isEnabled() && cbUseWallet.isChecked();
            if (withWallet)
                paymentMode += AppConstantsUtils.PaymentMode.WITH_WALLET;

            if (checkedId == R.id.rb_online) {
                // Using the same numbers, a total of 500 with a wallet part of 100 charges 400 at
                // the gateway.
                double toPay = withWallet ? amount - getWalletPart() : amount;
                // A false return stops here with a toast, and no order is sent.
                if (!PaymentGateway.pay(RandomString.getTransactionString(16), toPay)) {
                    ToastMessage.onToast(this, getString(R.string.error_payment_unpaid), ToastMessage.ERROR);
                    return;
                }
            }
        }
        // Wallet orders, cash-on-delivery orders and online orders that were paid all reach this
        // call.
        sendOrderHttpsRequest();
    }

    /**
     * This is also called from onActivityResult after a failed post. That path skips onClick, so
     * the gateway is not run again.
     */
    private void sendOrderHttpsRequest() {
        if (!NetworkConnection.isConnected(this)) {
            startActivityForResult(new Intent(this, NoConnectionActivity.class), REQUEST_NO_NETWORK);
            return;
        }
        // Hiding the button blocks a second order while one is being sent. Both listeners show it
        // again.
        btnPay.setVisibility(View.GONE);
        pbLoading.setVisibility(View.VISIBLE);

        StringRequest request = new StringRequest(Request.Method.POST, getString(R.string.web_url), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                btnPay.setVisibility(View.VISIBLE);
                pbLoading.setVisibility(View.GONE);
                try {
                    JSONObject object = new JSONObject(response);
                    // The reply must be JSON with a boolean under the post_error key. A missing
                    // key throws JSONException and shows the invalid-JSON toast.
                    if (!object.getBoolean(getString(R.string.post_error))) {
                        ToastMessage.onToast(PaymentActivity.this, getString(R.string.order_placed), ToastMessage.SUCCESS);
                        Intent intent = new Intent(PaymentActivity.this, OrderHistoryActivity.class);
                        // CLEAR_TOP removes any screens above an existing OrderHistoryActivity in
                        // the task, and finish removes this screen as well.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                    } else {
                        // The server's message is shown and the pay button is back, so the user
                        // can choose again.
                        ToastMessage.onToast(PaymentActivity.this, object.getString(getString(R.string.message)), ToastMessage.ERROR);
                    }
                } catch (JSONException e) {
                    ToastMessage.onToast(PaymentActivity.this, getString(R.string.error_invalid_json), ToastMessage.ERROR);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                btnPay.setVisibility(View.VISIBLE);
                pbLoading.setVisibility(View.GONE);
                // NetworkFailedActivity always allows a retry, and its RESULT_OK sends the same
                // parameters again.
                startActivityForResult(new Intent(PaymentActivity.this, NetworkFailedActivity.class), REQUEST_NETWORK_FAILED);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // The total posted is the full amount even when the wallet or the gateway paid
                // part of it. Only the payment mode string names that mix. The address is sent as
                // one line joined with commas.
                params.put(getString(R.string.post_request), AppConstantsUtils.REQUEST_ORDER);
                params.put(getString(R.string.post_user_id), String.valueOf(AccountUtils.getUserID(PaymentActivity.this)));
                params.put(getString(R.string.post_city_id), String.valueOf(AccountUtils.getCityID(PaymentActivity.this)));
                params.put(getString(R.string.post_name), address.getName());
                params.put(getString(R.string.post_mobile), address.getPhone());
                params.put(getString(R.string.post_address), address.getAddress() + ", " + address.getAreaName() + ", " + address.getCity());
                params.put(getString(R.string.post_total), String.valueOf(amount));
                params.put(getString(R.string.post_coupon_id), String.valueOf(couponID));
                params.put(getString(R.string.post_payment_mode), paymentMode);
                return params;
            }
        };
        request.setTag(TAG);
        // The first timeout is 30000 ms, with Volley's default retry count and backoff multiplier.
        request.setRetryPolicy(new DefaultRetryPolicy(30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        ApplicationRequest.getInstance(this).addToRequestQueue(request);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // This cancels queued and in-flight order posts when the screen stops. Volley delivers no
        // callback for a cancelled request.
        ApplicationRequest.getInstance(this).cancelPendingRequests(TAG);
    }
}

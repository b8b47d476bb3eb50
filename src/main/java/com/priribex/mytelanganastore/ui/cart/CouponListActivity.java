/*
 * Shows the coupons offered for the user's city in a pull-to-refresh list and, when opened with
 * the from-cart flag, lets the user apply one. getCouponList fetches the list through Retrofit
 * into itemList, which the inner adapter shares by reference, and updateView turns the outcome
 * into the list, an empty-state panel or the network-failed screen. Tapping a row opens a dialog
 * with the coupon's code and description, while tapping Apply posts a check_coupon request through
 * Volley and, on success, hands the coupon back to the caller with RESULT_OK. Volley requests
 * tagged with TAG are cancelled in onStop, and isRetryScreenOpen stops onStart from loading again
 * when a retry screen returns.
 */
package com.priribex.mytelanganastore.ui.cart;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.priribex.mytelanganastore.R;
import com.priribex.mytelanganastore.data.network.ApiClient;
import com.priribex.mytelanganastore.data.network.ApiDao;
import com.priribex.mytelanganastore.data.network.model.Coupon;
import com.priribex.mytelanganastore.helper.ApplicationRequest;
import com.priribex.mytelanganastore.listener.OnItemClickListener;
import com.priribex.mytelanganastore.ui.NetworkFailedActivity;
import com.priribex.mytelanganastore.ui.NoConnectionActivity;
import com.priribex.mytelanganastore.utils.AccountUtils;
import com.priribex.mytelanganastore.utils.NetworkConnection;
import com.priribex.mytelanganastore.utils.ToastMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;

public class CouponListActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener, OnItemClickListener {

    /**
     * Read once from the launching intent's extras and passed to the adapter when it is built,
     * where it decides whether rows show Apply. It stays false when the intent has no extras.
     */
    private boolean fromCart = false;
    private static final String TAG = "CouponListActivity";
    /**
     * Request codes for the two retry screens. onActivityResult treats both alike and reloads only
     * when the screen returns RESULT_OK.
     */
    private static final int REQUEST_NO_NETWORK = 1;
    private static final int REQUEST_NETWORK_FAILED = 2;
    /**
     * The one list behind the adapter. It is refilled in place with clear and addAll and never
     * replaced, so the adapter keeps seeing it, and onItemClick indexes into it with adapter
     * positions.
     */
    private ArrayList<Coupon> itemList;
    private CouponAdapter adapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private LinearLayout llEmptyState;
    private ImageView ivEmptyImage;
    private TextView tvEmptyText, tvSelectOperation;
    /**
     * Set while the no-connection or failed screen is open. Its result, not the onStart that
     * follows it, decides whether to load again.
     */
    private boolean isRetryScreenOpen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_toolbar_with_recyclerview);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // The flag must be read before initializeRecyclerView, because the adapter copies it in
        // its constructor and never reads it again.
        Bundle bundle = getIntent().getExtras();
        if(bundle != null) {
            fromCart = bundle.getBoolean(getString(R.string.param_from_cart));
        }

        initializeViews();
        initializeRecyclerView();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reloads every time the screen becomes visible, but for the return from the
        // no-connection and network-failed screens.
        if (isRetryScreenOpen) {
            isRetryScreenOpen = false;
            return;
        }
        // A load started in code shows the spinner itself, since only a swipe shows it on its own.
        // updateView hides it again whatever the outcome.
        swipeRefreshLayout.setRefreshing(true);
        getCouponList();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    private void initializeViews() {
        llEmptyState = findViewById(R.id.ll_empty_state);
        ivEmptyImage = findViewById(R.id.iv_empty_image);
        tvEmptyText = findViewById(R.id.tv_empty_message);
        tvSelectOperation = findViewById(R.id.tv_empty_operation);

        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(this, R.color.colorPrimary),
                ContextCompat.getColor(this, R.color.colorAccent), ContextCompat.getColor(this, R.color.colorGrey));
        swipeRefreshLayout.setOnRefreshListener(this);
    }

    private void initializeRecyclerView() {
        RecyclerView recyclerView = findViewById(R.id.rv_list);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));

        itemList = new ArrayList<>();
        // The activity is the adapter's click listener, so row and Apply taps come back to
        // onItemClick.
        adapter = new CouponAdapter(this, itemList, fromCart);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other result leaves the list as it was. The onStart that ran on return skipped its
        // load because isRetryScreenOpen was set, so the previous state stays on screen.
        if ((requestCode == REQUEST_NO_NETWORK || requestCode == REQUEST_NETWORK_FAILED) && resultCode == RESULT_OK) {
            swipeRefreshLayout.setRefreshing(true);
            getCouponList();
        }
    }

    // state: 0 = data loaded, 1 = empty list, 2 = invalid response, 3 = request failed
    private void updateView(int state) {
        // Every state stops the spinner and redraws the rows, so callers need not do either.
        swipeRefreshLayout.setRefreshing(false);
        adapter.notifyDataSetChanged();
        switch (state) {
            case 0:
                llEmptyState.setVisibility(View.GONE);
                break;
            case 1:
                llEmptyState.setVisibility(View.VISIBLE);
                ivEmptyImage.setImageResource(R.drawable.ic_coupon);
                tvEmptyText.setText(R.string.empty_coupons_message);
                tvSelectOperation.setText("");
                break;
            case 2:
                llEmptyState.setVisibility(View.VISIBLE);
                ivEmptyImage.setImageResource(R.drawable.ic_invalid_data);
                tvEmptyText.setText(R.string.error_invalid_json);
                tvSelectOperation.setText("");
                break;
            case 3:
                // The flag is set before the failed screen opens so that the onStart on return
                // does not load again. The panel set below is what shows once that screen closes.
                isRetryScreenOpen = true;
                startActivityForResult(new Intent(this, NetworkFailedActivity.class), REQUEST_NETWORK_FAILED);
                llEmptyState.setVisibility(View.VISIBLE);
                ivEmptyImage.setImageResource(R.drawable.ic_sad_cloud);
                tvEmptyText.setText(R.string.error_network_request_failed_message);
                tvSelectOperation.setText("");
                break;
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        Coupon item = itemList.get(position);
        // Any click other than Apply, including a tap on the row itself, opens the details dialog.
        // Apply is only visible when the screen came from the cart.
        if(view.getId() != R.id.tv_apply) {
            onCouponDetails(item.getCouponCode(), item.getDescription());
        } else {
            // The position is kept so that the response can read the percentage, code, id and
            // amount from itemList.
            onCouponStatusHttpsRequest(item.getId(), position);
        }
    }

    private void onCouponDetails(String couponCode, String description) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        // No root is passed, because the dialog supplies the parent for the inflated view.
        @SuppressLint("InflateParams") View dialogView = inflater.inflate(R.layout.dialog_coupon, null);
        TextView tvCouponCode = dialogView.findViewById(R.id.tv_coupon_code);
        TextView tvCouponDescription = dialogView.findViewById(R.id.tv_coupon_description);
        tvCouponCode.setText(couponCode);
        tvCouponDescription.setText(description);
        builder.setView(dialogView).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    @Override
    public void onRefresh() {
        // A swipe has already shown the spinner, so this only starts the load.
        getCouponList();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels the pending Volley requests tagged with TAG, so that their listeners do not run
        // after the screen has stopped.
        ApplicationRequest.getInstance(CouponListActivity.this).cancelPendingRequests(TAG);
    }

    private void onCouponStatusHttpsRequest(final int id, final int position) {
        // When offline nothing is sent. The no-connection screen opens instead, and its RESULT_OK
        // reloads the list rather than retrying the apply.
        if (!NetworkConnection.isConnected(this)) {
            isRetryScreenOpen = true;
            startActivityForResult(new Intent(this, NoConnectionActivity.class), REQUEST_NO_NETWORK);
        } else {
            String url = getString(R.string.web_url);
            StringRequest postRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // An error of false means the coupon can be used. If the key is missing or
                        // the body is not JSON, the code ends in the catch below, which only
                        // prints the trace and shows nothing.
                        boolean error = jsonObject.getBoolean(getString(R.string.post_error));
                        if (!error) {
                            Coupon coupon = itemList.get(position);
                            Intent intent = new Intent();
                            intent.putExtra(getString(R.string.param_coupon_discount_percent), coupon.getPercentage());
                            intent.putExtra(getString(R.string.param_coupon_code), coupon.getCouponCode());
                            intent.putExtra(getString(R.string.param_coupon_id), coupon.getId());
                            intent.putExtra(getString(R.string.param_coupon_amount), coupon.getAmount());
                            // The caller reads these four extras from the result. finish then
                            // closes the screen with the slide-left animation.
                            setResult(RESULT_OK, intent);
                            finish();
                            overridePendingTransition(R.anim.enter_left, R.anim.exit_left);
                        } else {
                            ToastMessage.onToast(CouponListActivity.this, getString(R.string.error_coupon_already_used), ToastMessage.INFO);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // A failed apply takes the same path as a failed list load and opens the
                    // network-failed screen.
                    updateView(3);
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> postParam = new HashMap<>();
                    postParam.put(getString(R.string.post_request), "check_coupon");
                    postParam.put(getString(R.string.post_user_id), String.valueOf(AccountUtils.getUserID(CouponListActivity.this)));
                    postParam.put(getString(R.string.post_coupon_id), String.valueOf(id));
                    return postParam;
                }
            };
            // Each attempt waits 30000 ms before timing out, while the retry count and backoff
            // multiplier are Volley's defaults.
            int timeout = 30000;
            DefaultRetryPolicy policy = new DefaultRetryPolicy(timeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
            postRequest.setTag(TAG);
            postRequest.setRetryPolicy(policy);
            ApplicationRequest.getInstance(this).addToRequestQueue(postRequest);
        }
    }

    private void getCouponList() {
        if (!NetworkConnection.isConnected(this)) {
            // The spinner stops, so that a swipe can retry once the screen is closed.
            swipeRefreshLayout.setRefreshing(false);
            isRetryScreenOpen = true;
            startActivityForResult(new Intent(this, NoConnectionActivity.class), REQUEST_NO_NETWORK);
        } else {
            ApiDao apiDao = ApiClient.getClient().create(ApiDao.class);
            // The list is requested under the name coupon_list for the city id saved in the
            // account.
            Call<List<Coupon>> couponListCall = apiDao.getCouponList("coupon_list", AccountUtils.getCityID(this));
            couponListCall.enqueue(new retrofit2.Callback<List<Coupon>>() {
                @Override
                public void onResponse(@NonNull Call<List<Coupon>> call, @NonNull retrofit2.Response<List<Coupon>> response) {
                    List<Coupon> couponList = response.body();
                    // Retrofit gives a null body for a non-2xx response, so that case goes to the
                    // invalid-data state 2 along with any other null body.
                    if (couponList != null) {
                        if (!couponList.isEmpty()) {
                            itemList.clear();
                            itemList.addAll(couponList);
                            updateView(0);
                            adapter.notifyDataSetChanged();
                        } else {
                            // Coupons shown before are no longer offered.
                            itemList.clear();
                            updateView(1);
                        }
                    } else {
                        updateView(2);
                    }
                }

                @Override
                public void onFailure(@NonNull Call<List<Coupon>> call, @NonNull Throwable t) {
                    // Reached when no response arrives at all, for example a timeout or a
                    // connection error. It opens the network-failed screen.
                    updateView(3);
                }
            });
        }
    }


    class CouponAdapter extends RecyclerView.Adapter<CouponAdapter.CouponViewHolder> {

        private OnItemClickListener listener;
        private ArrayList<Coupon> arrayList;
        private boolean fromCart = false;

        /**
         * arrayList is the activity's itemList itself, so its changes show here after a
         * notifyDataSetChanged call.
         */
        CouponAdapter(OnItemClickListener listener, ArrayList<Coupon> arrayList, boolean fromCart) {
            this.listener = listener;
            this.arrayList = arrayList;
            this.fromCart = fromCart;
        }

        @Override
        @NonNull
        public CouponViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.screen_coupon, parent, false);
            return new CouponViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull CouponViewHolder holder, int position) {
            Coupon item = arrayList.get(position);
            holder.tvCouponCode.setText(item.getCouponCode());
            holder.tvCouponDescription.setText(item.getDescription());
            // Visibility is set in both branches because holders are reused, so a recycled row
            // must not keep the state of a previous one.
            if(fromCart) {
                holder.tvApply.setVisibility(View.VISIBLE);
            } else {
                holder.tvApply.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            return arrayList.size();
        }

        class CouponViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            TextView tvCouponCode, tvCouponDescription, tvApply;
            CouponViewHolder(View view) {
                super(view);
                tvApply = view.findViewById(R.id.tv_apply);
                tvCouponCode = view.findViewById(R.id.tv_coupon_code);
                tvCouponDescription = view.findViewById(R.id.tv_coupon_discription);
                view.setOnClickListener(this);
                // The row and the Apply button share this handler. onItemClick tells them apart by
                // the view id.
                tvApply.setOnClickListener(this);
            }

            @Override
            public void onClick(View view) {
                // Passes the adapter position, which the listener uses as an index into itemList.
                // A row being reset by a refresh has no position yet.
                if (getAdapterPosition() != RecyclerView.NO_POSITION)
                    listener.onItemClick(view, getAdapterPosition());
            }
        }
    }
}

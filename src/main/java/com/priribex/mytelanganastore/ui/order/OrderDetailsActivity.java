/*
 * Shows one order, identified by the int extra param_id and fetched with Retrofit each time the
 * screen starts, and lists its items in a RecyclerView. setInitView copies the fetched OrderDetail
 * into the header views and refills the shared itemList that the inner adapter reads. A
 * cash-on-delivery order that is still "Pending" shows a cancel control; confirming its dialog
 * posts an "ordercancel" Volley request, and a reply whose message is "Success" triggers another
 * fetch so the new state is drawn. Failures become toasts or open the network-failure screen,
 * whose RESULT_OK triggers a fetch again.
 */
package com.priribex.mytelanganastore.ui.order;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.priribex.mytelanganastore.R;
import com.priribex.mytelanganastore.custom.MTSGlideApp;
import com.priribex.mytelanganastore.custom.date.AppDate;
import com.priribex.mytelanganastore.data.network.ApiClient;
import com.priribex.mytelanganastore.data.network.ApiDao;
import com.priribex.mytelanganastore.data.network.model.OrderDetail;
import com.priribex.mytelanganastore.data.network.model.OrderItem;
import com.priribex.mytelanganastore.helper.ApplicationRequest;
import com.priribex.mytelanganastore.listener.OnItemClickListener;
import com.priribex.mytelanganastore.ui.NetworkFailedActivity;
import com.priribex.mytelanganastore.ui.NoConnectionActivity;
import com.priribex.mytelanganastore.utils.AppConstantsUtils;
import com.priribex.mytelanganastore.utils.NetworkConnection;
import com.priribex.mytelanganastore.utils.ToastMessage;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;

public class OrderDetailsActivity extends AppCompatActivity implements View.OnClickListener, OnItemClickListener {

    private static final String TAG = "OrderDetailsActivity";
    /**
     * onActivityResult uses REQUEST_NETWORK_FAILED to decide whether to fetch again.
     */
    private static final int REQUEST_NO_NETWORK = 1;
    private static final int REQUEST_NETWORK_FAILED = 2;

    /**
     * Stays 0 when the intent carries no extras. The fetch, the header and the cancel request all
     * use it.
     */
    private int orderId;
    private TextView tvOrderId, tvAmount, tvPaymentMode, tvDateOn, tvStatus, tvAddress, tvCancel;
    /**
     * The adapter holds this same list instance, so it must be changed in place, never reassigned,
     * or the adapter keeps showing the old contents.
     */
    private ArrayList<OrderItem> itemList;
    private OrderProductListAdapter adapter;
    /**
     * Holds the most recent fetch result and stays null until the first successful response.
     */
    private OrderDetail orderDetail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_details);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // getInt returns 0 if the key is absent.
            orderId = extras.getInt(getString(R.string.param_id));
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        initializeViews();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on first display and every time the screen returns from being stopped, so coming
        // back from another screen reloads the order.
        getOrderDetail();
    }

    private void initializeViews() {
        tvOrderId = findViewById(R.id.tv_order_id);
        tvAmount = findViewById(R.id.tv_amount);
        tvPaymentMode = findViewById(R.id.tv_payment_modes);
        tvDateOn = findViewById(R.id.tv_date);
        tvStatus = findViewById(R.id.tv_status);
        tvAddress = findViewById(R.id.tv_address);
        tvCancel = findViewById(R.id.tv_cancel);
        tvCancel.setOnClickListener(this);
        initializeRecyclerView();
    }

    private void initializeRecyclerView() {
        RecyclerView recyclerView = findViewById(R.id.rv_order_item);
        // The list's own size does not depend on its contents, so item changes skip a full
        // relayout of the RecyclerView.
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        itemList = new ArrayList<>();
        // The activity is the click listener for items, and its onItemClick does nothing.
        adapter = new OrderProductListAdapter(this, itemList);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The toolbar's up arrow goes through onBackPressed so it uses the same navigation and
        // animation as Back.
        if(menuItem.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Type 1 shows the order-failed toast, type 2 shows the invalid-JSON toast, and anything else
     * opens the network-failure screen for a result.
     */
    private void onFailed(int errorType) {
        if (errorType == 1) {
            ToastMessage.onToast(this, getString(R.string.error_order_failed), ToastMessage.ERROR);
        } else if (errorType == 2) {
            ToastMessage.onToast(this, getString(R.string.error_invalid_json), ToastMessage.ERROR);
        } else {
            Intent intent = new Intent(this, NetworkFailedActivity.class);
            startActivityForResult(intent, REQUEST_NETWORK_FAILED);
        }
    }

    private void setInitView() {
        // The id shown is the one received in the extras, not one read from the response.
        tvOrderId.setText(String.valueOf(orderId));
        tvAddress.setText(orderDetail.getAddress());
        String paymentMode = orderDetail.getPaymentMode();
        tvPaymentMode.setText(paymentMode);
        String status = orderDetail.getStatus();
        tvStatus.setText(status);
        // The server date is passed to AppDate with this pattern, and the label joins its calendar
        // date and time with a single space.
        AppDate appDate = new AppDate("yyyy-MM-dd HH:mm:ss", orderDetail.getDate());
        String placedOn = appDate.getCalenderDate() + " " + appDate.getTime();
        tvDateOn.setText(placedOn);
        // The amount is formatted through the rs_format resource string, as item prices are in the
        // adapter.
        String amount = String.format(getString(R.string.rs_format), orderDetail.getAmount());
        tvAmount.setText(amount);
        // Both comparisons are exact and case-sensitive: COD with "Pending" shows cancel, while
        // COD with "pending" or any other mode hides it.
        if (paymentMode.equals(AppConstantsUtils.PaymentMode.COD) && status.equals("Pending")) {
            tvCancel.setVisibility(View.VISIBLE);
        } else {
            tvCancel.setVisibility(View.GONE);
        }

        // Clear, add all, then notify the whole set keeps the adapter's shared list in step with
        // the newest fetch.
        itemList.clear();
        itemList.addAll(orderDetail.getItem());
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_NETWORK_FAILED) {
            if (resultCode == RESULT_OK) {
                getOrderDetail();
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Only tvCancel registers this listener, so any click here opens the cancel confirmation.
        onOrderCancel();
    }

    @Override
    public void onItemClick(View view, int position) {

    }

    /**
     * An inner class that reads the activity's itemList through arrayList and passes item clicks
     * to the listener.
     */
    class OrderProductListAdapter extends RecyclerView.Adapter<OrderProductListAdapter.OrderProductItemViewHolder> {

        private Context context;
        private OnItemClickListener listener;
        private ArrayList<OrderItem> arrayList;

        OrderProductListAdapter(OnItemClickListener listener, ArrayList<OrderItem> arrayList) {
            this.listener = listener;
            this.arrayList = arrayList;
        }

        @NonNull
        @Override
        public OrderProductItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // The context is taken from the parent on creation and then used by onBindViewHolder
            // for Glide and string formatting.
            context = parent.getContext();
            View itemView = LayoutInflater.from(context).inflate(R.layout.screen_order_product, parent, false);
            return new OrderProductItemViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull OrderProductItemViewHolder holder, int position) {
            OrderItem orderItem = arrayList.get(position);
            // Disk and memory caching are both turned off, so every bind loads the image again;
            // the thumbnail request loads the same URL.
            MTSGlideApp.with(context).load(orderItem.getImage())
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .thumbnail(MTSGlideApp.with(context).load(orderItem.getImage()))
                    .skipMemoryCache(true)
                    .into(holder.ivImage);
            holder.tvName.setText(orderItem.getName());
            holder.tvSubcategoryName.setText(orderItem.getDescription());
            String price = String.format(context.getString(R.string.rs_format), orderItem.getPrice());
            holder.tvPrice.setText(price);
            holder.tvCount.setText(String.valueOf(orderItem.getCount()));
        }

        @Override
        public int getItemCount() {
            return arrayList.size();
        }

        class OrderProductItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            ImageView ivImage;
            TextView tvName;
            TextView tvSubcategoryName;
            TextView tvPrice;
            TextView tvCount;

            OrderProductItemViewHolder(View itemView) {
                super(itemView);
                ivImage = itemView.findViewById(R.id.iv_product_avatar);
                tvName = itemView.findViewById(R.id.tv_product_name);
                tvSubcategoryName = itemView.findViewById(R.id.tv_category);
                tvPrice = itemView.findViewById(R.id.tv_product_price);
                tvCount = itemView.findViewById(R.id.tv_product_count);
                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View view) {
                // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the layout is
                // changing, and the value is passed on as it is.
                listener.onItemClick(view, getAdapterPosition());
            }
        }
    }

    /**
     * Posts the cancel request with no progress indicator; the outcome is shown only by a fetch or
     * by onFailed.
     */
    private void onCancelHttpRequest() {
        String url = getString(R.string.web_url);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // A reply without a "message" key throws JSONException and gives type
                            // 2; any message other than "Success" leaves the screen as it is.
                            String message = jsonObject.getString("message");
                            if (message.equals("Success")) {
                                // Fetching again shows the new status, and once it is no longer
                                // "Pending" setInitView hides the cancel control.
                                getOrderDetail();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            onFailed(2);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onFailed(3);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // The server reads the request type and the order id from the form body.
                params.put(getString(R.string.post_request), "ordercancel");
                params.put(getString(R.string.post_order_id), String.valueOf(orderId));
                return params;
            }
        };

        // Same policy as the other requests: 30 s first, then one retry at 60 s with Volley's
        // default backoff.
        RetryPolicy retryPolicy = new DefaultRetryPolicy(
                30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);

        stringRequest.setTag(TAG);
        stringRequest.setRetryPolicy(retryPolicy);
        ApplicationRequest.getInstance(this).addToRequestQueue(stringRequest);
    }

    @Override
    public void onBackPressed() {
        // Replaces the default Back behaviour with navigation to the parent activity declared for
        // this screen.
        NavUtils.navigateUpFromSameTask(this);
        overridePendingTransition(R.anim.enter_right, R.anim.exit_rigth);
    }

    private void onOrderCancel() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.order_cancel_message)
                .setTitle(R.string.order_cancel);
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Only the positive button sends the cancel request.
                onCancelHttpRequest();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Closes the dialog and changes nothing else.
                dialog.cancel();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void getOrderDetail() {
        // When offline, the no-connection screen opens and no call is made.
        if (!NetworkConnection.isConnected(this)) {
            Intent intent = new Intent(this, NoConnectionActivity.class);
            startActivityForResult(intent, REQUEST_NO_NETWORK);
            return;
        }
        ApiDao apiDao = ApiClient.getClient().create(ApiDao.class);
        Call<OrderDetail> call = apiDao.getOrderDetail(AppConstantsUtils.REQUEST_ORDER_DETAIL, orderId);
        call.enqueue(new retrofit2.Callback<OrderDetail>() {
            @Override
            public void onResponse(@NonNull Call<OrderDetail> call, @NonNull retrofit2.Response<OrderDetail> response) {
                // A null body, for example from an unsuccessful response, becomes type 2 and the
                // views keep their last values.
                orderDetail = response.body();
                if (orderDetail != null) {
                    setInitView();
                } else {
                    onFailed(2);
                }
            }

            @Override
            public void onFailure(@NonNull Call<OrderDetail> call, @NonNull Throwable t) {
                // A transport failure opens the network-failure screen, whose RESULT_OK fetches
                // again.
                onFailed(3);
            }
        });
    }
}

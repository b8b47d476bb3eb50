package com.priribex.mytelanganastore.ui.order;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.NavUtils;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priribex.mytelanganastore.R;
import com.priribex.mytelanganastore.custom.date.AppDate;
import com.priribex.mytelanganastore.data.network.ApiClient;
import com.priribex.mytelanganastore.data.network.ApiDao;
import com.priribex.mytelanganastore.data.network.model.Order;
import com.priribex.mytelanganastore.listener.OnItemClickListener;
import com.priribex.mytelanganastore.ui.NetworkFailedActivity;
import com.priribex.mytelanganastore.ui.NoConnectionActivity;
import com.priribex.mytelanganastore.utils.AccountUtils;
import com.priribex.mytelanganastore.utils.AppConstantsUtils;
import com.priribex.mytelanganastore.utils.NetworkConnection;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Lists the signed-in user's orders. The list reloads on every start, on a swipe, and after a
 * connection screen returns RESULT_OK. Tapping a row opens its details.
 */
public class OrderHistoryActivity extends AppCompatActivity
        implements SwipeRefreshLayout.OnRefreshListener, OnItemClickListener {

    // Request related parameter value
    private static final int REQUEST_NO_NETWORK = 1;
    /**
     * Request codes let onActivityResult tell which connection screen returned.
     */
    private static final int REQUEST_NETWORK_FAILED = 2;

    // Storage for Order records
    private ArrayList<Order> itemList;

    // Adapter class object to populate the itemList data on the screen
    private OrderAdapter adapter;

    // SwipeRefreshLayout which shows the Linear Progress Indicator while refreshing the data
    // and handles its refresh action
    private SwipeRefreshLayout swipeRefreshLayout;

    // Layout which will get enabled when there is no data or error occurred during API call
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

        // Set Toolbar as action bar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Enable the Up button
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Initialize Views and its related objects
        initializeViews();
        // Initialize Order adapter class
        initializeRecyclerView();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (isRetryScreenOpen) {
            isRetryScreenOpen = false;
            return;
        }
        // Enable the Linear Progress Indicator and Refresh the order list
        swipeRefreshLayout.setRefreshing(true);
        getOrderList();
    }

    /**
     * Get references of the UI component
     */
    private void initializeViews() {
        llEmptyState = findViewById(R.id.ll_empty_state);
        ivEmptyImage = findViewById(R.id.iv_empty_image);
        tvEmptyText = findViewById(R.id.tv_empty_message);
        tvSelectOperation = findViewById(R.id.tv_empty_operation);

        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(this, R.color.colorPrimary),
                ContextCompat.getColor(this, R.color.colorAccent),
                ContextCompat.getColor(this, R.color.colorGrey));
        swipeRefreshLayout.setOnRefreshListener(this);
    }

    /**
     * Dynamically add RecyclerView
     */
    private void initializeRecyclerView() {
        // Reference to the RecyclerView
        RecyclerView recyclerView = findViewById(R.id.rv_list);
        // If the size of RecyclerView will not change
        recyclerView.setHasFixedSize(true);
        // Linear Layout Manager for vertical orientation
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        // Attach layout manager to the RecyclerView
        recyclerView.setLayoutManager(layoutManager);
        // Set default item animator for UI effects
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Add divider between the items
        RecyclerView.ItemDecoration dividerItemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(dividerItemDecoration);

        // Initialize ArrayList to store the current list items
        itemList = new ArrayList<>();
        // Set the adapter
        adapter = new OrderAdapter(OrderHistoryActivity.this, itemList);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK from one of the two connection screens triggers a reload. Any other
        // result leaves the current state as it is.
        if ((requestCode == REQUEST_NO_NETWORK || requestCode == REQUEST_NETWORK_FAILED)
                && resultCode == RESULT_OK) {
            // Returned from the no network or network failed screen with success,
            // so show the refresh indicator and try to refresh the data
            swipeRefreshLayout.setRefreshing(true);
            getOrderList();
        }
    }

    /**
     * This will take care of showing the Empty View when there is not connection or no matching records to show
     *
     * @param state To identify the type of the update required
     */
    private void updateView(int state) {
        // At any point in time stop the refresh indicator when this method is called
        swipeRefreshLayout.setRefreshing(false);

        // 0 hides the empty view, 1 means no orders, 2 means no usable body, and 3 means the
        // request failed. Any other value only stops the refresh indicator.
        switch (state) {
            // Make the empty view layout invisible
            case 0:
                llEmptyState.setVisibility(View.GONE);
                break;

            // Empty records case
            case 1:
                llEmptyState.setVisibility(View.VISIBLE);
                ivEmptyImage.setImageResource(R.drawable.ic_order_history);
                tvEmptyText.setText(R.string.empty_order_message);
                tvSelectOperation.setText("");
                break;

            // Invalid data response
            case 2:
                llEmptyState.setVisibility(View.VISIBLE);
                ivEmptyImage.setImageResource(R.drawable.ic_invalid_data);
                tvEmptyText.setText(R.string.error_invalid_json);
                tvSelectOperation.setText("");
                break;

            // When failed to reach the server, show a sad cloud icon
            case 3:
                llEmptyState.setVisibility(View.VISIBLE);
                ivEmptyImage.setImageResource(R.drawable.ic_sad_cloud);
                tvEmptyText.setText(R.string.error_network_request_failed_message);
                tvSelectOperation.setText("");
                // display the network failed screen
                Intent intent = new Intent(OrderHistoryActivity.this, NetworkFailedActivity.class);
                // Its RESULT_OK comes back through onActivityResult, which reloads the list.
                isRetryScreenOpen = true;
                startActivityForResult(intent, REQUEST_NETWORK_FAILED);
                break;

            default:
                break;
        }

    }

    @Override
    public void onItemClick(View view, int position) {
        Order order = itemList.get(position);
        Intent intent = new Intent(OrderHistoryActivity.this, OrderDetailsActivity.class);
        // OrderDetailsActivity must read the id under this same resource-defined key.
        intent.putExtra(getString(R.string.param_id), order.getId());
        // Shared-element transitions need API 21. The tapped row is the shared view, and its
        // transition name must match the one used in OrderDetailsActivity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ActivityOptionsCompat options = ActivityOptionsCompat.
                    makeSceneTransitionAnimation(OrderHistoryActivity.this, view, getString(R.string.activity_image_trans));
            startActivity(intent, options.toBundle());
        } else {
            startActivity(intent);
        }
    }

    /**
     * Refresh the data
     */
    @Override
    public void onRefresh() {
        getOrderList();
    }

    /**
     * Navigate up to the parent activity when back is pressed
     */
    @Override
    public void onBackPressed() {
        // Goes to the parent activity declared in the manifest instead of just finishing. NavUtils
        // throws IllegalArgumentException if no parent is declared.
        NavUtils.navigateUpFromSameTask(this);
        // Override the transition animation
        overridePendingTransition(R.anim.enter_right, R.anim.exit_rigth);
    }

    /**
     * Get the list of Order List from the server
     */
    private void getOrderList() {
        // Check whether the internet is switched On in the device or Not
        if (!NetworkConnection.isConnected(this)) {
            // When not connected then display the no connection screen
            Intent intent = new Intent(OrderHistoryActivity.this, NoConnectionActivity.class);
            // No request is made without a connection. The reload happens when this screen returns
            // RESULT_OK. The refresh indicator stops, so that a swipe can retry once the screen
            // is closed.
            swipeRefreshLayout.setRefreshing(false);
            isRetryScreenOpen = true;
            startActivityForResult(intent, REQUEST_NO_NETWORK);
            return;
        }
        ApiDao apiDao = ApiClient.getClient().create(ApiDao.class);
        apiDao.getOrderList(AppConstantsUtils.REQUEST_ORDER_HISTORY, AccountUtils.getUserID(this))
                .enqueue(new retrofit2.Callback<List<Order>>() {
                    // On Android, Retrofit delivers enqueue callbacks on the main thread, so views
                    // can be updated here directly.
                    @Override
                    public void onResponse(@NonNull Call<List<Order>> call, @NonNull Response<List<Order>> response) {
                        // Received data from the server
                        // If the response body is null then display appropriate message in the empty view layout
                        List<Order> list = response.body();
                        // Retrofit also returns a null body for non-2xx responses, so a server
                        // error shows the invalid-data state, not the network-failed state.
                        if (list != null) {
                            // If the size of the list is 0 then display appropriate message in the Empty View layout
                            if (!list.isEmpty()) {
                                // Received data with records, hide empty view layout if already visible and load up the data
                                itemList.clear();
                                // Fill itemList in place rather than reassigning it, because the
                                // adapter holds this same list object. Without the notify call,
                                // the RecyclerView keeps showing the old rows.
                                itemList.addAll(list);
                                adapter.notifyDataSetChanged();

                                // Make appropriate changes on the UI
                                updateView(0);
                            } else {
                                // Received list with no records; the orders shown before go
                                itemList.clear();
                                adapter.notifyDataSetChanged();
                                updateView(1);
                            }

                        } else {
                            // Response body with invalid data
                            updateView(2);
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<List<Order>> call, @NonNull Throwable t) {
                        // When failed to reach the server, show the failure state
                        updateView(3);
                    }
                });
    }

    /**
     * Recycler View Adapter class
     */
    class OrderAdapter extends RecyclerView.Adapter<OrderAdapter.OrderViewHolder> {

        /**
         * The same list instance as the activity's itemList, so it is changed only through the
         * activity.
         */
        private ArrayList<Order> arrayList;
        private Context context;
        private OnItemClickListener listener;

        OrderAdapter(OnItemClickListener listener, ArrayList<Order> list) {
            this.listener = listener;
            this.arrayList = list;
        }

        @NonNull
        @Override
        public OrderViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Kept for onBindViewHolder, which needs a context to resolve status colours. A holder
            // is always created before it is bound, so this is set by then.
            context = parent.getContext();
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            View view = layoutInflater.inflate(R.layout.screen_order, parent, false);

            return new OrderViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull OrderViewHolder holder, int position) {
            Order order = arrayList.get(position);
            // Display data
            holder.tvOrderId.setText(String.valueOf(order.getId()));
            holder.tvCount.setText(String.valueOf(order.getCount()));
            // Two decimal places in the default locale, e.g. 12.5 becomes "12.50". Some locales
            // use a comma as the separator.
            String amount = String.format("%.2f", order.getAmount());
            holder.tvAmount.setText(amount);

            String format = "yyyy-MM-dd HH:mm:ss";
            AppDate appDate = new AppDate(format, order.getDate());
            String date = appDate.getCalenderDate();
            holder.tvDate.setText(date);

            String status = order.getStatus();
            holder.tvStatus.setText(status);
            // The status must not be null, because a switch on a null String throws
            // NullPointerException. Matching is exact and case-sensitive, and any other value gets
            // the secondary text colour.
            switch (status) {
                case "Pending":
                    holder.tvStatus.setTextColor(ContextCompat.getColor(context, R.color.colorGreen));
                    break;
                case "Cancel":
                    holder.tvStatus.setTextColor(ContextCompat.getColor(context, R.color.colorRed));
                    break;
                default:
                    holder.tvStatus.setTextColor(ContextCompat.getColor(context, R.color.colorDarkSecondaryText));
                    break;
            }
        }

        @Override
        public int getItemCount() {
            return arrayList.size();
        }

        /**
         * ViewHolder class to store the reference of the each item view in the RecyclerView
         */
        class OrderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            TextView tvOrderId;
            TextView tvDate;
            TextView tvCount;
            TextView tvAmount;
            TextView tvStatus;

            /**
             * Create an instance for the ViewHolder class
             *
             * @param itemView View element from the Adapter class onCreateViewHolder()
             */
            OrderViewHolder(View itemView) {
                super(itemView);

                // Cache references to the UI components
                tvOrderId = itemView.findViewById(R.id.tv_order_id);
                tvDate = itemView.findViewById(R.id.tv_date);
                tvCount = itemView.findViewById(R.id.tv_count);
                tvAmount = itemView.findViewById(R.id.tv_amount);
                tvStatus = itemView.findViewById(R.id.tv_status);

                // Handle the click events
                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                // Handle the click events on the each item in the RecyclerView. A row being
                // reset by a refresh has no position yet.
                if (getAdapterPosition() != RecyclerView.NO_POSITION)
                    listener.onItemClick(itemView, getAdapterPosition());
            }
        }
    }
}

/*
 * Shows the signed-in user's wallet balance and transaction history, loading both from the server
 * whenever the screen starts. Loading starts from onStart, from a successful return from a retry
 * screen, or from the swipe gesture. getWalletAmount writes the balance text, and
 * getWalletTransaction refills transactionList and calls updateView, which stops the spinner and
 * picks the empty-state content by a numeric case. When the device is offline or a request fails,
 * a no-connection or failed screen is opened for a result, and isRetryScreenOpen keeps the two
 * parallel requests from opening it twice. The nested adapter draws transactionList, which it
 * shares by reference with the activity, and passes row clicks back to the activity.
 */
package com.priribex.mytelanganastore.ui.wallet;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priribex.mytelanganastore.R;
import com.priribex.mytelanganastore.custom.date.AppDate;
import com.priribex.mytelanganastore.data.network.ApiClient;
import com.priribex.mytelanganastore.data.network.ApiDao;
import com.priribex.mytelanganastore.data.network.model.Transaction;
import com.priribex.mytelanganastore.data.network.model.WalletBalance;
import com.priribex.mytelanganastore.listener.OnItemClickListener;
import com.priribex.mytelanganastore.ui.NetworkFailedActivity;
import com.priribex.mytelanganastore.ui.NoConnectionActivity;
import com.priribex.mytelanganastore.utils.AccountUtils;
import com.priribex.mytelanganastore.utils.AppConstantsUtils;
import com.priribex.mytelanganastore.utils.NetworkConnection;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Acts as the swipe layout's refresh listener, so a pull calls onRefresh, and as the click
 * listener handed to the adapter.
 */
public class WalletActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener, OnItemClickListener {
    private TextView tvBalance, tvEmptyText, tvSelectOperation;
    private LinearLayout llEmptyState;
    private ImageView ivEmptyImage;
    private SwipeRefreshLayout swipeRefreshLayout;
    private TransactionAdapter adapter;

    /**
     * The adapter is given this same list object. Change it in place with clear and addAll, never
     * by reassigning the field, or the adapter keeps drawing the old list.
     */
    private List<Transaction> transactionList;

    /**
     * Both codes tag a retry screen so onActivityResult can recognise it, and both are handled the
     * same way there.
     */
    private static final int REQUEST_NO_NETWORK = 1;
    private static final int REQUEST_NETWORK_FAILED = 2;
    /**
     * Set while the no-connection or failed screen is open, so that the balance and transaction
     * requests that fail together open it once. Its result, not the onStart that follows it,
     * decides whether to load again.
     */
    private boolean isRetryScreenOpen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById below, or every lookup returns null.
        setContentView(R.layout.activity_wallet);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(true);
            // Shows the up arrow, whose click reaches onOptionsItemSelected as android.R.id.home.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Views are looked up once here, but data loads in onStart, so it loads again each time
        // the screen becomes visible.
        initializeViews();
        initializeRecyclerView();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (isRetryScreenOpen) {
            isRetryScreenOpen = false;
            return;
        }
        // Both requests run in parallel. The spinner is stopped by updateView, or by the offline
        // check in either method.
        swipeRefreshLayout.setRefreshing(true);
        getWalletAmount();
        getWalletTransaction();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow behaves exactly like the back button and leaves this screen.
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void initializeViews() {
        tvBalance = findViewById(R.id.tv_balance);
        llEmptyState = findViewById(R.id.ll_empty_state);
        ivEmptyImage = findViewById(R.id.iv_empty_image);
        tvEmptyText = findViewById(R.id.tv_empty_message);
        tvSelectOperation = findViewById(R.id.tv_empty_operation);
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(this, R.color.colorPrimary),
                ContextCompat.getColor(this, R.color.colorAccent),
                ContextCompat.getColor(this, R.color.colorGrey));
        // Passing this activity makes a pull-down call onRefresh.
        swipeRefreshLayout.setOnRefreshListener(this);
    }

    private void initializeRecyclerView() {
        RecyclerView recyclerView = findViewById(R.id.rv_list);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        // The list must exist before the adapter is built, because the adapter keeps the reference
        // it is given.
        transactionList = new ArrayList<>();
        adapter = new TransactionAdapter(this, transactionList);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_NO_NETWORK:
            case REQUEST_NETWORK_FAILED:
                // Only RESULT_OK reloads. Any other result, such as the user backing out of the
                // retry screen, leaves the last empty state on screen.
                if (resultCode == RESULT_OK) {
                    swipeRefreshLayout.setRefreshing(true);
                    getWalletAmount();
                    getWalletTransaction();
                }
                break;
        }

    }

    /**
     * Case 0 hides the empty state so the list shows. Case 1 shows the wallet message, case 2 the
     * invalid-data message, and case 3 the network-failure message plus the failed screen. Every
     * case first stops the spinner and redraws the adapter, even if the list did not change.
     */
    private void updateView(int type) {
        swipeRefreshLayout.setRefreshing(false);
        adapter.notifyDataSetChanged();
        switch (type) {
            case 0:
                llEmptyState.setVisibility(View.GONE);
                break;
            case 1:
                /// no transactions or status is not successful
                llEmptyState.setVisibility(View.VISIBLE);
                ivEmptyImage.setImageResource(R.drawable.ic_wallet);
                tvEmptyText.setText(R.string.empty_wallet_transaction_message);
                tvSelectOperation.setText("");
                break;
            case 2:
                /// invalid json
                llEmptyState.setVisibility(View.VISIBLE);
                ivEmptyImage.setImageResource(R.drawable.ic_invalid_data);
                tvEmptyText.setText(R.string.error_invalid_json);
                tvSelectOperation.setText("");
                break;
            case 3:
                /// request failed
                Intent intent = new Intent(WalletActivity.this, NetworkFailedActivity.class);
                // Opens the failed screen only if no retry screen is already up. For example, when
                // both requests fail, the second failure only updates the empty state. The flag
                // stays set until the onStart that follows the return.
                if (!isRetryScreenOpen)
                    startActivityForResult(intent, REQUEST_NETWORK_FAILED);
                isRetryScreenOpen = true;
                llEmptyState.setVisibility(View.VISIBLE);
                ivEmptyImage.setImageResource(R.drawable.ic_no_item);
                tvEmptyText.setText(R.string.error_network_request_failed_message);
                tvSelectOperation.setText("");
                break;
        }
    }

    @Override
    public void onRefresh() {
        // A pull reloads only the transaction list, and the balance text keeps its last value. The
        // swipe layout has already turned its own spinner on.
        getWalletTransaction();
    }

    private void getWalletAmount() {
        // The same offline check runs in both loaders, one after the other in onStart. The first
        // opens the no-connection screen and sets the flag, so the second only stops the spinner
        // and returns.
        if (!NetworkConnection.isConnected(this)) {
            swipeRefreshLayout.setRefreshing(false);
            Intent intent = new Intent(WalletActivity.this, NoConnectionActivity.class);
            if (!isRetryScreenOpen)
                startActivityForResult(intent, REQUEST_NO_NETWORK);
            isRetryScreenOpen = true;
            return;
        }
        ApiDao apiDao = ApiClient.getClient().create(ApiDao.class);
        // AccountUtils gives 0 as the user ID when none is stored, and that 0 is sent as is.
        Call<WalletBalance> call = apiDao.walletBalance(AppConstantsUtils.REQUEST_WALLET_BALANCE, AccountUtils.getUserID(this));
        // Retrofit runs the call in the background and, on Android, delivers these callbacks on
        // the main thread, so they can touch views directly.
        call.enqueue(new Callback<WalletBalance>() {
            @Override
            public void onResponse(@NonNull Call<WalletBalance> call, @NonNull Response<WalletBalance> response) {
                WalletBalance walletBalance = response.body();
                Log.e("Wallet", "" + response.body());
                // Retrofit gives a null body for a non-2xx response as well as for an empty one,
                // and both show the invalid-data state.
                if (walletBalance != null) {
                    if (!walletBalance.isError()) {
                        String amount = String.format(getString(R.string.rs_format), walletBalance.getWalletAmount());
                        // A successful balance does not call updateView, so the spinner and empty
                        // state are left to the transaction request.
                        tvBalance.setText(amount);
                    } else {
                        /// status is not successful
                        updateView(1);
                    }
                } else {
                    /// invalid json
                    updateView(2);
                }
            }

            @Override
            public void onFailure(@NonNull Call<WalletBalance> call, @NonNull Throwable t) {
                Log.e("Wallet", "" + call + t);
                // Opens the failed screen through updateView, unless a retry screen is already
                // open.
                updateView(3);
            }
        });
    }

    private void getWalletTransaction() {
        if (!NetworkConnection.isConnected(this)) {
            swipeRefreshLayout.setRefreshing(false);
            Intent intent = new Intent(WalletActivity.this, NoConnectionActivity.class);
            if (!isRetryScreenOpen)
                startActivityForResult(intent, REQUEST_NO_NETWORK);
            isRetryScreenOpen = true;
            return;
        }
        ApiDao apiDao = ApiClient.getClient().create(ApiDao.class);
        Call<List<Transaction>> call = apiDao.walletTransaction(AppConstantsUtils.REQUEST_WALLET_TRANSACTION, AccountUtils.getUserID(this));
        call.enqueue(new Callback<List<Transaction>>() {
            @Override
            public void onResponse(@NonNull Call<List<Transaction>> call, @NonNull Response<List<Transaction>> response) {
                List<Transaction> transactions = response.body();
                if (transactions != null) {
                    if (!transactions.isEmpty()) {
                        // Clear, then addAll, keeps the list object the adapter holds, so
                        // notifyDataSetChanged in updateView draws the new rows.
                        transactionList.clear();
                        transactionList.addAll(transactions);
                        updateView(0);
                    } else {
                        // Transactions shown before go.
                        transactionList.clear();
                        updateView(1);
                    }
                } else updateView(2);
            }

            @Override
            public void onFailure(@NonNull Call<List<Transaction>> call, @NonNull Throwable t) {
                updateView(3);
            }
        });
    }

    @Override
    public void onItemClick(View view, int position) {

    }

    /**
     * Draws one row per entry of the list it is given, which here is the activity's
     * transactionList. Row taps go to the listener, which here is the activity.
     */
    class TransactionAdapter extends RecyclerView.Adapter<TransactionAdapter.TransactionViewHolder> {
        private OnItemClickListener listener;
        private List<Transaction> arrayList;

        TransactionAdapter(OnItemClickListener listener, List<Transaction> arrayList) {
            this.listener = listener;
            this.arrayList = arrayList;
        }

        /**
         * Set in onCreateViewHolder and read in onBindViewHolder. This works because RecyclerView
         * always creates a holder before it binds one.
         */
        private Context context;

        @Override
        @NonNull
        public TransactionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            context = parent.getContext();
            View view = LayoutInflater.from(context).inflate(R.layout.screen_transaction, parent, false);
            return new TransactionViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull TransactionViewHolder holder, int position) {
            Transaction transaction = arrayList.get(position);
            AppDate date = new AppDate("yyyy-MM-dd'T'HH:mm:ss", transaction.getTime());
            // The calendar date and the time from AppDate are joined with one space.
            String time = date.getCalenderDate() + " " + date.getTime();

            String price = String.format(context.getString(R.string.rs_format), transaction.getAmount());
            String title, amount;
            int resource;
            // Types 1 and 3 count as money in, with the deposit icon and a "+ " prefix. Every
            // other type, including unknown ones, counts as money out with "- ". For example, type
            // 3 gives "+ " followed by the rs_format price and the friend-benefit title.
            if (transaction.getType() == 1) {
                resource = R.drawable.ic_deposit;
                amount = "+ " + price;
                title = context.getString(R.string.referral_code_amount);
            } else if (transaction.getType() == 3) {
                resource = R.drawable.ic_deposit;
                amount = "+ " + price;
                title = context.getString(R.string.benefit_by_friend);
            } else {
                resource = R.drawable.ic_withdraw;
                amount = "- " + price;
                title = context.getString(R.string.paid_for_order);
            }
            holder.ivImage.setImageResource(resource);
            holder.tvTitle.setText(title);
            holder.tvAmount.setText(amount);
            holder.tvTime.setText(time);
            holder.tvDescription.setText(transaction.getDetail());
        }

        @Override
        public int getItemCount() {
            // Follows the shared list, so its size is read fresh whenever the activity clears or
            // refills it.
            return arrayList.size();
        }

        class TransactionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            ImageView ivImage;
            TextView tvTitle, tvDescription, tvAmount, tvTime;

            TransactionViewHolder(View view) {
                super(view);
                ivImage = view.findViewById(R.id.iv_image);
                tvAmount = view.findViewById(R.id.tv_amount);
                tvTitle = view.findViewById(R.id.tv_title);
                tvDescription = view.findViewById(R.id.tv_description);
                tvTime = view.findViewById(R.id.tv_time);
                view.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                // getAdapterPosition can be -1 (RecyclerView.NO_POSITION) while a row is being
                // removed, so a listener must check it before indexing the list.
                listener.onItemClick(v, getAdapterPosition());
            }
        }
    }
}

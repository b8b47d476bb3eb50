/*
 * Loads the subcategories of the Category passed in the fragment arguments, for the user's city,
 * and keeps the grid, spinner and empty-state panel in step with the reply. Fetches begin in
 * onStart, on a swipe or on a RESULT_OK from a retry screen, and all go through
 * getSubcategoryList, which opens the no-connection screen when offline or enqueues
 * getSubCategories. The callback rewrites itemList, which the adapter shares, and passes a code to
 * updateView; a failed call also opens the network-failed screen. A tapped tile opens
 * ProductActivity with its Subcategory.
 */
package com.priribex.mytelanganastore.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priribex.mytelanganastore.R;
import com.priribex.mytelanganastore.custom.MTSGlideApp;
import com.priribex.mytelanganastore.data.network.ApiClient;
import com.priribex.mytelanganastore.data.network.ApiDao;
import com.priribex.mytelanganastore.data.network.model.Category;
import com.priribex.mytelanganastore.data.network.model.Subcategory;
import com.priribex.mytelanganastore.listener.OnItemClickListener;
import com.priribex.mytelanganastore.ui.NetworkFailedActivity;
import com.priribex.mytelanganastore.ui.NoConnectionActivity;
import com.priribex.mytelanganastore.ui.product.ProductActivity;
import com.priribex.mytelanganastore.utils.AccountUtils;
import com.priribex.mytelanganastore.utils.NetworkConnection;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Shows the subcategories of one Category in a two-column grid and refetches them on every
 * onStart but the one that follows its retry screen.
 */
public class SubCategoryFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, OnItemClickListener {
    /**
     * onActivityResult reacts to both codes in the same way; they differ only so each retry screen
     * has its own code.
     */
    private static final int REQUEST_NO_NETWORK = 1;
    private static final int REQUEST_NETWORK_FAILED = 2;

    /**
     * Set in onAttach, before onCreateView, and used as the Context for colors, the grid and the
     * connection check.
     */
    private Activity activity;
    private LinearLayout llEmptyState;
    private ImageView ivEmptyImage;
    private TextView tvEmptyText, tvSelectOperation;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * The adapter holds this same object, so replies are copied in with clear and addAll rather
     * than by assigning a new list.
     */
    private ArrayList<Subcategory> itemList;
    /**
     * Set while the no-connection or failed screen is open. Its result, not the onStart that
     * follows it, decides whether to fetch again.
     */
    private boolean isRetryScreenOpen;
    private SubCategoryAdapter adapter;

    /**
     * Read from the arguments in onCreateView and needed by every fetch for its id; with no
     * arguments it stays null.
     */
    private Category category;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.activity = (Activity) context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.content_recycler_view, container, false);
        initializeViews(view);
        initializeRecyclerView(view);
        Bundle extra = getArguments();
        // The Category must have been put into the arguments as a Parcelable under the
        // param_category string, the key CategoryFragment also uses for its intent extra.
        if (extra != null)
            category = extra.getParcelable(getString(R.string.param_category));
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (isRetryScreenOpen) {
            // Cleared so just the first onStart after a retry screen is skipped; onActivityResult
            // handles that one.
            isRetryScreenOpen = false;
            return;
        }
        // The spinner is set here because a fetch from onStart, unlike a swipe, has no gesture
        // that shows it.
        swipeRefreshLayout.setRefreshing(true);
        getSubcategoryList();
    }

    // Initialize views
    private void initializeViews(View view) {
        llEmptyState = view.findViewById(R.id.ll_empty_state);
        ivEmptyImage = view.findViewById(R.id.iv_empty_image);
        tvEmptyText = view.findViewById(R.id.tv_empty_message);
        tvSelectOperation = view.findViewById(R.id.tv_empty_operation);

        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(activity, R.color.colorPrimary),
                ContextCompat.getColor(activity, R.color.colorAccent),
                ContextCompat.getColor(activity, R.color.colorGrey));
        swipeRefreshLayout.setOnRefreshListener(this);
    }

    // Initialize recyclerview
    private void initializeRecyclerView(View view) {
        RecyclerView rvList = view.findViewById(R.id.rv_list);
        rvList.setHasFixedSize(true);
        // With two spans, items 0 and 1 fill the first row, and an odd count, say 7, leaves one
        // tile alone on the fourth row.
        rvList.setLayoutManager(new GridLayoutManager(activity, 2));
        rvList.setItemAnimator(new DefaultItemAnimator());
        itemList = new ArrayList<>();
        adapter = new SubCategoryAdapter(this, itemList);
        rvList.setAdapter(adapter);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_NO_NETWORK || requestCode == REQUEST_NETWORK_FAILED) {
            // A result other than RESULT_OK fetches nothing and leaves the panel as it was; a
            // swipe can still retry.
            if (resultCode == Activity.RESULT_OK) {
                swipeRefreshLayout.setRefreshing(true);
                getSubcategoryList();
            }
        }
    }

    // Called to show different views
    private void updateView(int view) {
        swipeRefreshLayout.setRefreshing(false);
        switch (view) {
            case 0:
                llEmptyState.setVisibility(View.GONE);
                break;

            case 1:
                llEmptyState.setVisibility(View.VISIBLE);
                ivEmptyImage.setImageResource(R.drawable.ic_empty_box);
                tvEmptyText.setText(R.string.empty_category_message);
                tvSelectOperation.setText("");
                break;

            case 2:
                llEmptyState.setVisibility(View.VISIBLE);
                ivEmptyImage.setImageResource(R.drawable.ic_sad_cloud);
                tvEmptyText.setText(R.string.error_invalid_json);
                tvSelectOperation.setText("");
                break;

            case 3:
                llEmptyState.setVisibility(View.VISIBLE);
                ivEmptyImage.setImageResource(R.drawable.ic_sad_cloud);
                tvEmptyText.setText(R.string.error_network_request_failed_message);
                tvSelectOperation.setText("");
                // A fragment that has been taken off its screen can start nothing.
                if (isAdded()) {
                    isRetryScreenOpen = true;
                    startActivityForResult(new Intent(getActivity(), NetworkFailedActivity.class), REQUEST_NETWORK_FAILED);
                }
                break;
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        // position comes from the view holder, already checked against NO_POSITION, and indexes
        // the list the adapter draws.
        Subcategory subcategory = itemList.get(position);
        Intent intent = new Intent(getActivity(), ProductActivity.class);
        // ProductActivity receives the Subcategory under the param_subcategory key.
        intent.putExtra(getString(R.string.param_subcategory), subcategory);
        startActivity(intent);
    }

    @Override
    public void onRefresh() {
        // A swipe already shows the spinner, so only the fetch is started.
        getSubcategoryList();
    }

    private void getSubcategoryList() {
        // When offline no request is sent and updateView is not called. The spinner stops, so
        // that a swipe can retry once the no-connection screen is closed.
        if (!NetworkConnection.isConnected(activity)) {
            swipeRefreshLayout.setRefreshing(false);
            isRetryScreenOpen = true;
            startActivityForResult(new Intent(activity, NoConnectionActivity.class), REQUEST_NO_NETWORK);
        } else {
            // Each fetch creates a new service proxy on the Retrofit instance that ApiClient
            // keeps.
            ApiDao apiDao = ApiClient.getClient().create(ApiDao.class);
            // Category id comes before city id, as in ApiDao; both are ints, so nothing but this
            // call keeps their order right.
            Call<List<Subcategory>> call = apiDao.getSubCategories("subcategory", category.getId(), AccountUtils.getCityID(activity));
            call.enqueue(new Callback<List<Subcategory>>() {
                @Override
                public void onResponse(@NonNull Call<List<Subcategory>> call, @NonNull Response<List<Subcategory>> response) {
                    // Retrofit delivers callbacks on the main thread on Android, so views are
                    // updated directly. Items are replaced on a non-empty list and cleared on an
                    // empty one. On error the old items stay behind the panel.
                    List<Subcategory> subcategoryList = response.body();
                    if (subcategoryList != null) {
                        if (!subcategoryList.isEmpty()) {
                            itemList.clear();
                            itemList.addAll(subcategoryList);
                            adapter.notifyDataSetChanged();
                            updateView(0);
                        } else {
                            itemList.clear();
                            adapter.notifyDataSetChanged();
                            updateView(1);
                        }
                    } else updateView(2);
                }

                @Override
                public void onFailure(@NonNull Call<List<Subcategory>> call, @NonNull Throwable t) {
                    // Reached for any Throwable, including a timeout from ApiClient, a lost
                    // connection or a body Gson cannot turn into a Subcategory list.
                    updateView(3);
                }
            });
        }
    }

    /**
     * Draws the fragment's itemList, which it holds by reference, and passes taps back through the
     * listener, here the fragment itself.
     */
    class SubCategoryAdapter extends RecyclerView.Adapter<SubCategoryAdapter.SubCategoryViewHolder> {
        private OnItemClickListener listener;
        private ArrayList<Subcategory> arrayList;
        /**
         * Set from the parent in onCreateViewHolder and reused in onBindViewHolder, so MTSGlideApp
         * gets the RecyclerView's context.
         */
        private Context context;

        SubCategoryAdapter(OnItemClickListener listener, ArrayList<Subcategory> arrayList) {
            this.listener = listener;
            this.arrayList = arrayList;
        }

        @NonNull
        @Override
        public SubCategoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            context = parent.getContext();
            View itemView = LayoutInflater.from(context).inflate(R.layout.screen_sub_category, parent, false);
            return new SubCategoryViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull SubCategoryViewHolder holder, int position) {
            Subcategory item = arrayList.get(position);
            holder.tvName.setText(item.getName());

            // Loads getImage1 through MTSGlideApp into the holder's ivAvatar, using the context
            // kept from onCreateViewHolder.
            MTSGlideApp.with(context)
                    .load(item.getImage1())
                    .thumbnail(MTSGlideApp.with(context).load(item.getImage1()))
                    .into(holder.ivAvatar);
        }

        @Override
        public int getItemCount() {
            return arrayList.size();
        }

        class SubCategoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            TextView tvName;
            ImageView ivAvatar;

            SubCategoryViewHolder(View itemView) {
                super(itemView);
                tvName = itemView.findViewById(R.id.tv_name);
                ivAvatar = itemView.findViewById(R.id.iv_avatar);
                // Attached once when the row is created; a rebind for another position needs no
                // new listener, since onClick reads the current position.
                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                // A row being reset by a refresh has no position yet.
                if (getAdapterPosition() != RecyclerView.NO_POSITION)
                    listener.onItemClick(v, getAdapterPosition());
            }
        }
    }
}

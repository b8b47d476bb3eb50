/*
 * Loads the city's categories from the web service and keeps the grid, the spinner and the
 * empty-state panel in step with the result. Each fetch starts from onStart, a swipe or a
 * RESULT_OK from a retry screen, and goes through getCategoryList, which either opens the
 * no-connection screen or enqueues getCategories. The callback rewrites itemList, the list the
 * adapter reads, and hands a code to updateView, which picks the panel and, on a failed call,
 * opens the network-failed screen. isRetryScreenOpen carries state between those screens and the
 * next onStart. A tap on a tile opens SubCategoryActivity with that Category.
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
import com.priribex.mytelanganastore.listener.OnItemClickListener;
import com.priribex.mytelanganastore.ui.NetworkFailedActivity;
import com.priribex.mytelanganastore.ui.NoConnectionActivity;
import com.priribex.mytelanganastore.ui.product.SubCategoryActivity;
import com.priribex.mytelanganastore.utils.AccountUtils;
import com.priribex.mytelanganastore.utils.NetworkConnection;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Shows categories in a two-column grid and refetches them on every onStart but the one that
 * follows its retry screen. An empty-state panel is used for empty, unreadable and failed
 * responses.
 */
public class CategoryFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, OnItemClickListener {
    /**
     * Both codes lead to the same refetch in onActivityResult; they only tell the two retry
     * screens apart.
     */
    private static final int REQUEST_NO_NETWORK = 1;
    private static final int REQUEST_NETWORK_FAILED = 2;

    /**
     * Set in onAttach, so it is available to onCreateView and every later callback; the cast
     * throws if the host is not an Activity.
     */
    private Activity activity;
    private LinearLayout llEmptyState;
    private ImageView ivEmptyImage;
    private TextView tvEmptyText, tvSelectOperation;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Shared by reference with CategoryAdapter, so it is changed in place with clear and addAll
     * and never reassigned; a new list would leave the adapter showing the old one.
     */
    private ArrayList<Category> itemList;
    /**
     * Set while the no-connection or failed screen is open. Its result, not the onStart that
     * follows it, decides whether to fetch again.
     */
    private boolean isRetryScreenOpen;
    private CategoryAdapter adapter;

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
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (isRetryScreenOpen) {
            // Reset here so only one onStart is skipped; the next start, after leaving and coming
            // back, fetches again.
            isRetryScreenOpen = false;
            return;
        }
        // onStart turns the spinner on itself because a fetch from here has no swipe gesture to
        // show it.
        swipeRefreshLayout.setRefreshing(true);
        getCategoryList();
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
        // Two spans per row, so items 0 and 1 share the first row, 2 and 3 the second, and five
        // items fill three rows.
        rvList.setLayoutManager(new GridLayoutManager(activity, 2));
        rvList.setItemAnimator(new DefaultItemAnimator());
        itemList = new ArrayList<>();
        adapter = new CategoryAdapter(this, itemList);
        rvList.setAdapter(adapter);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_NO_NETWORK || requestCode == REQUEST_NETWORK_FAILED) {
            // Any other result, such as leaving the screen with back, starts no fetch; the user
            // can still swipe to retry.
            if (resultCode == Activity.RESULT_OK) {
                swipeRefreshLayout.setRefreshing(true);
                getCategoryList();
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
        // position was checked against NO_POSITION by the view holder and indexes itemList, the
        // list the adapter draws from.
        Category category = itemList.get(position);
        Intent intent = new Intent(getActivity(), SubCategoryActivity.class);
        // The extra key is the same param_category string that SubCategoryFragment reads back with
        // getParcelable.
        intent.putExtra(getString(R.string.param_category), category);
        startActivity(intent);
    }

    @Override
    public void onRefresh() {
        // The swipe gesture has already shown the spinner, so the fetch starts without setting it.
        getCategoryList();
    }

    private void getCategoryList() {
        // When offline no request is sent and updateView is not called. The spinner stops, so
        // that a swipe can retry once the no-connection screen is closed.
        if (!NetworkConnection.isConnected(activity)) {
            swipeRefreshLayout.setRefreshing(false);
            isRetryScreenOpen = true;
            startActivityForResult(new Intent(activity, NoConnectionActivity.class), REQUEST_NO_NETWORK);
        } else {
            // A new proxy is made per fetch from the one Retrofit instance ApiClient keeps.
            ApiDao apiDao = ApiClient.getClient().create(ApiDao.class);
            // The city id is read at each fetch, so a city change shows on the next start or
            // swipe.
            Call<List<Category>> call = apiDao.getCategories("category", AccountUtils.getCityID(activity));
            call.enqueue(new Callback<List<Category>>() {
                @Override
                public void onResponse(@NonNull Call<List<Category>> call, @NonNull Response<List<Category>> response) {
                    // Retrofit delivers callbacks on the main thread on Android, so views are
                    // updated directly. Items are replaced on a non-empty list and cleared on an
                    // empty one. On error the old items stay behind the panel.
                    List<Category> categoryList = response.body();
                    if (categoryList != null) {
                        if (!categoryList.isEmpty()) {
                            itemList.clear();
                            itemList.addAll(categoryList);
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
                public void onFailure(@NonNull Call<List<Category>> call, @NonNull Throwable t) {
                    // Any Throwable lands here: no reply within ApiClient's timeouts, a dropped
                    // connection, or a body Gson cannot convert to a Category list.
                    updateView(3);
                }
            });
        }
    }

    /**
     * Reads the fragment's itemList by reference and reports taps through the OnItemClickListener
     * passed in, which is the fragment.
     */
    class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder> {
        private OnItemClickListener listener;
        private ArrayList<Category> list;
        /**
         * Taken from the parent in onCreateViewHolder and used by onBindViewHolder for
         * MTSGlideApp, which relies on every bind following at least one create.
         */
        private Context context;

        CategoryAdapter(OnItemClickListener listener, ArrayList<Category> list) {
            this.listener = listener;
            this.list = list;
        }

        @NonNull
        @Override
        public CategoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            context = parent.getContext();
            View itemView = LayoutInflater.from(context).inflate(R.layout.screen_category, parent, false);
            return new CategoryViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull CategoryViewHolder holder, int position) {
            Category item = list.get(position);
            holder.tvName.setText(item.getName());

            // The image is loaded through MTSGlideApp into the row's ImageView, with the context
            // captured when the first holder was created.
            MTSGlideApp.with(context)
                    .load(item.getImage1())
                    .thumbnail(MTSGlideApp.with(context).load(item.getImage1()))
                    .into(holder.ivImage);
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        class CategoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            ImageView ivImage;
            TextView tvName;

            CategoryViewHolder(View itemView) {
                super(itemView);
                ivImage = itemView.findViewById(R.id.iv_image);
                tvName = itemView.findViewById(R.id.tv_name);
                // The holder listens to its own row once, at creation, so rebinding a recycled row
                // adds no second listener.
                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View view) {
                // A row being reset by a refresh has no position yet.
                if (getAdapterPosition() != RecyclerView.NO_POSITION)
                    listener.onItemClick(view, getAdapterPosition());
            }
        }
    }
}

/*
 * Loads subscription plans through a Retrofit call into a list that the adapter shares, and shows
 * them in a grid. updateView switches the empty-state panel by a code from 0 to 3. A missing
 * connection opens a no-connection screen and a failed load opens a failed screen; both set
 * isRetryScreenOpen, so the next onStart skips its reload and only an OK result from either screen
 * reloads. A tap on a row reaches onItemClick through the adapter, which posts the plan id with
 * Volley and opens the cart when the error flag is false.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.priribex.mytelanganastore.R;
import com.priribex.mytelanganastore.data.network.ApiClient;
import com.priribex.mytelanganastore.data.network.ApiDao;
import com.priribex.mytelanganastore.data.network.model.Subscrption;
import com.priribex.mytelanganastore.helper.ApplicationRequest;
import com.priribex.mytelanganastore.listener.OnItemClickListener;
import com.priribex.mytelanganastore.ui.NetworkFailedActivity;
import com.priribex.mytelanganastore.ui.NoConnectionActivity;
import com.priribex.mytelanganastore.ui.cart.CartActivity;
import com.priribex.mytelanganastore.utils.AccountUtils;
import com.priribex.mytelanganastore.utils.NetworkConnection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;

/**
 * Lists subscription plans in a three-column grid. The list reloads on swipe and on every onStart
 * but the one that follows its retry screen; tapping a plan posts it to the cart endpoint and opens
 * the cart if the server reports no error.
 */
public class SubscrptionFragement extends Fragment implements
        SwipeRefreshLayout.OnRefreshListener, OnItemClickListener {




    /**
     * Request codes that tell onActivityResult which started screen returned; the no-connection
     * and failed screens share one branch, and the cart's result is ignored.
     */
    private static final int REQUEST_NO_NETWORK = 1;
    private static final int REQUEST_NETWORK_FAILED = 2;
    private static final int REQUEST_SUBSCRPTION = 3;
    private LinearLayout llEmptyState;
    private ImageView ivEmptyImage;
    private TextView tvEmptyText;
    private TextView tvSelectOperation;
    private SwipeRefreshLayout swipeRefreshLayout;

    private Activity activity;
    private Context context;

    /**
     * Owned by the fragment and handed to the adapter by reference, so clearing or filling it here
     * changes what the grid shows once notifyDataSetChanged runs.
     */
    private ArrayList<Subscrption> itemList;
    private subscrptionAdapter adapter;
    /**
     * Set while the no-connection or failed screen is open. Its result, not the onStart that
     * follows it, decides whether to load again.
     */
    private boolean isRetryScreenOpen;

    private int cartCount = 0;
    private double totalAmount;

    /**
     * Read from AccountUtils in getPreferenceData and sent as strings with every cart post; both
     * stay 0 until onCreateView has run.
     */
    private int user_id;
    private int city_id;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for views, preferences and network checks; the cast throws if the host context is
        // not an Activity.
        activity = (Activity) context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.contents_recycler_view, container, false);

        initializeViews(rootView);

        initializeRecyclerView(rootView);

        // Runs after the views exist, so the ids are set before any cart post can read them in
        // getParams.
        getPreferenceData();

        return rootView;
    }

    private void getPreferenceData() {
        user_id = AccountUtils.getUserID(activity);
        city_id = AccountUtils.getCityID(activity);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Example: there is no connection at load, so the screen opens and the flag is set. On
        // return, this onStart clears the flag and skips, which leaves the reload to
        // onActivityResult.
        if (isRetryScreenOpen) {
            isRetryScreenOpen = false;
            return;
        }

        // Shows the spinner before the call; updateView turns it off on every outcome, and the
        // no-network path turns it off itself.
        swipeRefreshLayout.setRefreshing(true);

        getSubscriptionList();
    }

    private void initializeViews(View rootView) {
        llEmptyState = rootView.findViewById(R.id.ll_empty_state);
        ivEmptyImage = rootView.findViewById(R.id.iv_empty_image);
        tvEmptyText = rootView.findViewById(R.id.tv_empty_message);
        tvSelectOperation = rootView.findViewById(R.id.tv_empty_operation);

        swipeRefreshLayout = rootView.findViewById(R.id.swipeRefreshLayout);

        // Configure the refreshing colors
        swipeRefreshLayout.setColorSchemeColors(
                ContextCompat.getColor(activity, R.color.colorPrimary),
                ContextCompat.getColor(activity, R.color.colorAccent),
                ContextCompat.getColor(activity, R.color.colorGrey));

        swipeRefreshLayout.setOnRefreshListener(this);
    }

    private void initializeRecyclerView(View rootView) {
        RecyclerView mRecyclerView = rootView.findViewById(R.id.rv_list);
        // The grid's size does not depend on its items, so changes to the items do not re-measure
        // the RecyclerView.
        mRecyclerView.setHasFixedSize(true);

        // Three plans per row.
        GridLayoutManager mLayoutManager = new GridLayoutManager(activity, 3);
        mRecyclerView.setLayoutManager(mLayoutManager);

        RecyclerView.ItemAnimator itemAnimator = new DefaultItemAnimator();
        mRecyclerView.setItemAnimator(itemAnimator);

        itemList = new ArrayList<>();
        // The fragment itself is the click listener, so row taps arrive in onItemClick.
        adapter = new subscrptionAdapter(this, itemList);
        mRecyclerView.setAdapter(adapter);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_NO_NETWORK:
            case REQUEST_NETWORK_FAILED:
                // Any other result, such as backing out of the screen, leaves the list as it was;
                // a swipe can still retry.
                if (resultCode == Activity.RESULT_OK) {
                    swipeRefreshLayout.setRefreshing(true);

                    getSubscriptionList();
                }
                break;
            // After the cart closes, onStart runs with the flag clear and reloads the list, so
            // nothing is needed here.
            case REQUEST_SUBSCRPTION:
                break;
        }
    }

    /**
     * Codes: 0 hides the panel, 1 means an empty list, 2 a null body, and 3 a failed request,
     * which also opens the failed screen. Any other code only stops the spinner.
     */
    private void updateView(int i) {
        swipeRefreshLayout.setRefreshing(false);

        switch (i) {
            case 0:
                llEmptyState.setVisibility(View.GONE);
                break;

            case 1:
                llEmptyState.setVisibility(View.VISIBLE);
                ivEmptyImage.setImageResource(R.drawable.ic_empty_box);
                tvEmptyText.setText(R.string.empty_category_message);
                // Clears any operation hint left by an earlier state.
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
                    Intent intent = new Intent(getActivity(), NetworkFailedActivity.class);
                    startActivityForResult(intent, REQUEST_NETWORK_FAILED);
                }
                break;
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        // The position comes from the adapter over this same list, so it indexes itemList
        // directly.
        Subscrption mItem = itemList.get(position);
        addIntoCartHttpsRequest(mItem.getId());
    }

    private void addIntoCartHttpsRequest(final String mItem) {

        String mURL = getString(R.string.web_url);

        // Volley POST of form fields to the app's web URL; the reply must be a JSON object holding
        // a boolean under the post_error key.
        StringRequest mStringRequest = new StringRequest(Request.Method.POST, mURL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject responseObject = new JSONObject(response);

                            // getBoolean throws JSONException if the key is missing or not a
                            // boolean; that is caught below, so the cart does not open.
                            boolean error = responseObject.getBoolean(getString(R.string.post_error));

                            if (!error) {
                                onSuccess();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed cart post shows the same failed-request state as a failed list load and
                // opens the failed screen; an OK result there reloads the list and does not repeat
                // the post.
                updateView(3);
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Posting parameters to post url
                Map<String, String> params = new HashMap<>();
                // The request field selects the server action, and the plan id passed from
                // onItemClick goes in the subscription field.
                params.put(getString(R.string.post_request),"addsubcriptioncart");
                params.put(getString(R.string.post_user_id), String.valueOf(user_id));
                params.put(getString(R.string.post_city_id), String.valueOf(city_id));
                params.put(getString(R.string.post_subscription_id), mItem);

                return params;
            }

        };

        // 30000 ms per attempt, with Volley's default retry count and backoff.
        DefaultRetryPolicy policy = new DefaultRetryPolicy(30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);

        // Tagging lets requests with this tag be cancelled together from the queue.
        mStringRequest.setTag(VolleyLog.TAG);
        mStringRequest.setRetryPolicy(policy);
        ApplicationRequest.getInstance(context).addToRequestQueue(mStringRequest);
    }
    private void onSuccess() {
        Intent i = new Intent(activity, CartActivity.class);
        // Started for a result under REQUEST_SUBSCRPTION, whose branch in onActivityResult does
        // nothing.
        startActivityForResult(i, REQUEST_SUBSCRPTION);

    }

    @Override
    public void onRefresh() {
        // A swipe has already shown the spinner, so only the load is needed.
        getSubscriptionList();
    }

    private void getSubscriptionList() {
        if (!NetworkConnection.isConnected(activity)) {
            // The spinner stops, so that a swipe can retry once the screen is closed.
            swipeRefreshLayout.setRefreshing(false);
            isRetryScreenOpen = true;
            Intent intent = new Intent(activity, NoConnectionActivity.class);
            startActivityForResult(intent, REQUEST_NO_NETWORK);

            return;
        }

        // A new ApiDao proxy is created from the client on each load.
        ApiDao apiDao = ApiClient.getClient().create(ApiDao.class);

        Call<List<Subscrption>> call = apiDao.getSubscrption("subscription_types");

        // enqueue runs the call off the main thread, and on Android Retrofit delivers these
        // callbacks on the main thread, so views can be touched here.
        call.enqueue(new Callback<List<Subscrption>>() {
            @Override
            public void onResponse(@NonNull Call<List<Subscrption>> call,
                                   @NonNull retrofit2.Response<List<Subscrption>> response) {
                // body() is null for a non-2xx response, which leads to code 2 rather than the
                // failure path.
                List<Subscrption> mList = response.body();

                if (mList != null) {
                    if (!mList.isEmpty()) {
                        // Items are replaced only when the result is non-empty. An empty result
                        // clears them and shows the empty-state panel.
                        itemList.clear();
                        itemList.addAll(mList);

                        adapter.notifyDataSetChanged();

                        updateView(0);
                    } else {
                        itemList.clear();
                        adapter.notifyDataSetChanged();
                        updateView(1);
                    }
                } else {
                    updateView(2);
                }
            }

            @Override
            public void onFailure(@NonNull Call<List<Subscrption>> call, @NonNull Throwable t) {
                // Covers a call that got no usable response, such as a network error or a body
                // that could not be converted.
                updateView(3);
            }
        });
    }

    /**
     * Binds the shared plan list to grid rows; it keeps the list reference, so the fragment's
     * edits show after notifyDataSetChanged.
     */
    class subscrptionAdapter extends RecyclerView.Adapter<subscrptionAdapter.SubscriptionViewHolder> {
        private ArrayList<Subscrption> arrayList;
        private OnItemClickListener listener;
        private Context context;

         subscrptionAdapter(OnItemClickListener listener, ArrayList<Subscrption> arrayList) {
            this.listener = listener;
            this.arrayList = arrayList;
        }

        @NonNull
        @Override
        public SubscriptionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Taken from the parent at inflation time for the inflater.
            context = parent.getContext();
            View view = LayoutInflater.from(context)
                    .inflate(R.layout.screen_subscrption, parent, false);
            return new SubscriptionViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull SubscriptionViewHolder holder, int position) {
            Subscrption mItem = arrayList.get(position);

            holder.tvmonth.setText(mItem.getMonth());

            // Prefixes the rupee sign to the rate; for example, a rate of 499 shows as ₹499.
            holder.tvprice.setText( "₹" + mItem.getRate());
        }

        @Override
        public int getItemCount() {
            return arrayList.size();
        }

        class SubscriptionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            TextView tvmonth, tvprice;
            Button btn;
            SubscriptionViewHolder(View itemView) {
                super(itemView);
                tvmonth = itemView.findViewById(R.id.month);
                tvprice= itemView.findViewById(R.id.ruppes);
                btn= itemView.findViewById(R.id.btn);
                // Both the button and the whole row route to onClick, so either tap adds the plan
                // to the cart.
                btn.setOnClickListener(this);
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

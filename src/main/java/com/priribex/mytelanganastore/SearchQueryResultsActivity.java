/*
 * Shows the products that match a search query and lets the user change cart quantities from the
 * result rows. A search intent sets the query, saves it as a recent suggestion and starts a
 * Retrofit fetch; the reply fills the shared item list and picks one of four display states in
 * updateView. Each row's plus and minus buttons post add or decrement requests on the Volley
 * queue, and each success asks for cart_status, which refreshes the badge count. When the device
 * is offline or a request fails, a connection screen is started for a result, and an OK result
 * from that screen reloads the list. Every Volley request carries TAG, so onStop cancels them
 * together.
 */
package com.priribex.mytelanganastore;

import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.priribex.mytelanganastore.adapter.QuantityAdapter;
import com.priribex.mytelanganastore.custom.MTSGlideApp;
import com.priribex.mytelanganastore.data.network.ApiClient;
import com.priribex.mytelanganastore.data.network.ApiDao;
import com.priribex.mytelanganastore.data.network.model.Product;
import com.priribex.mytelanganastore.data.network.model.Quantity;
import com.priribex.mytelanganastore.helper.ApplicationRequest;
import com.priribex.mytelanganastore.listener.OnItemClickListener;
import com.priribex.mytelanganastore.ui.NetworkFailedActivity;
import com.priribex.mytelanganastore.ui.NoConnectionActivity;
import com.priribex.mytelanganastore.ui.cart.CartActivity;
import com.priribex.mytelanganastore.ui.product.ProductDetailActivity;
import com.priribex.mytelanganastore.utils.AccountUtils;
import com.priribex.mytelanganastore.utils.Constants;
import com.priribex.mytelanganastore.utils.Extra;
import com.priribex.mytelanganastore.utils.NetworkConnection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;

public class SearchQueryResultsActivity extends AppCompatActivity implements
        SwipeRefreshLayout.OnRefreshListener, OnItemClickListener {

    /**
     * Request codes for the two connection screens. onActivityResult reloads the list when either
     * one returns RESULT_OK.
     */
    private static final int REQUEST_NO_NETWORK = 1;
    private static final int REQUEST_NETWORK_FAILED = 2;

    private static final String TAG = "SearchQueryResultsActivity";

    /**
     * The same list instance is handed to ProductAdapter, so refreshes must change it in place and
     * never replace it.
     */
    private ArrayList<Product> itemList;
    /**
     * The text of the last ACTION_SEARCH intent. It stays null if the activity is opened with any
     * other action.
     */
    private String query;
    /**
     * Cart badge count. handleIntent seeds it from the value stored by AccountUtils, and each
     * cart_status reply replaces it.
     */
    private int count;
    private ProductAdapter adapter;
    private ImageView ivEmptyImage;
    private TextView tvEmptyText, tvSelectOperation;
    private LinearLayout llEmptyState;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Null until onPrepareOptionsMenu adds the cart item. The cart_status reply checks for this
     * before it updates the icon.
     */
    private MenuItem cart;
    private SearchView mSearchView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_toolbar_with_recyclerview);

        // Runs before the views exist, but the fetch it starts is asynchronous. Retrofit delivers
        // the reply on the main thread after onCreate returns, so itemList and adapter are created
        // by then.
        handleIntent(getIntent());

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getString(R.string.search) + " " + query);
        }
        initializeViews();
        initializeRecyclerView();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that a later getIntent call sees the newest search and not
        // the one that created the activity.
        setIntent(intent);
        handleIntent(intent);
        // The title names the new query.
        if (getSupportActionBar() != null)
            getSupportActionBar().setTitle(getString(R.string.search) + " " + query);
    }

    /**
     * Only ACTION_SEARCH intents are handled. Any other action leaves the query, the count and the
     * list as they were.
     */
    private void handleIntent(Intent intent) {
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            query = intent.getStringExtra(SearchManager.QUERY);

            // Saves the query under this app's suggestion authority. The search box can then offer
            // it again as a recent query.
            SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this,
                    "com.priribex.mytelanganastore",
                    SearchSuggestionProvider.DATABASE_MODE_QUERIES);

            suggestions.saveRecentQuery(query, null);

            // Reads the cached count first, so the badge has a value before the server reply
            // arrives.
            count = AccountUtils.getCartCount(this);
            getSearchProductList();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Reloads the results whenever the activity becomes visible again after being stopped, for
        // example on return from the cart or a product screen, where quantities may have changed.
        getSearchProductList();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Menu preparation can run many times, so the cart item is added only once. Later badge
        // updates go through the cart field in sendCartCountHttpsRequest, not through here. Its id
        // must not clash with any id in main_option_menu.
        if (menu.findItem(Constants.ACTION_CART_MENU_ID) == null) {
            //Register the menu item
            cart = menu.add(Menu.NONE, Constants.ACTION_CART_MENU_ID, 2, getString(R.string.cart));
            cart.setIcon(Extra.buildCounterDrawable(this,count));
            cart.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            // This matches the id that onPrepareOptionsMenu gives the cart item. Selecting the
            // item opens the cart screen.
            case Constants.ACTION_CART_MENU_ID:
                Intent cart = new Intent(this, CartActivity.class);
                startActivity(cart);
                return true;

            case android.R.id.home:
                // Up navigation closes this screen and plays any shared-element exit transition,
                // instead of starting the parent activity again.
                supportFinishAfterTransition();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.main_option_menu, menu);


        // Associate searchable configuration with the SearchView
        mSearchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        // The action view comes from main_option_menu, so that menu must contain an action_search
        // item with a SearchView. If it does not, mSearchView is null here.
        setupSearchView();

        return true;
    }

    private void setupSearchView() {

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        if (searchManager != null) {

            // Starts from this activity's own searchable configuration. Any globally searchable
            // entry whose suggest authority begins with "applications" replaces it, and when
            // several match, the last one wins.
            List<SearchableInfo> searchables = searchManager.getSearchablesInGlobalSearch();

            SearchableInfo info = searchManager.getSearchableInfo(getComponentName());

            for (SearchableInfo inf : searchables) {
                if (inf.getSuggestAuthority() != null
                        && inf.getSuggestAuthority().startsWith("applications")) {
                    info = inf;
                }

            }

            // Runs only when the search service is available. The IME option below is set in both
            // cases.
            mSearchView.setSearchableInfo(info);
        }

        // Makes the keyboard's action key read as search, which submits the query.
        mSearchView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
    }

    private void initializeViews() {
        llEmptyState = findViewById(R.id.ll_empty_state);
        ivEmptyImage = findViewById(R.id.iv_empty_image);
        tvEmptyText = findViewById(R.id.tv_empty_message);
        tvSelectOperation = findViewById(R.id.tv_empty_operation);

        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        // The refresh spinner cycles through the primary, accent and grey colours.
        swipeRefreshLayout.setColorSchemeColors(
                ContextCompat.getColor(this, R.color.colorPrimary),
                ContextCompat.getColor(this, R.color.colorAccent),
                ContextCompat.getColor(this, R.color.colorGrey)
        );
        // A pull-to-refresh gesture calls onRefresh, which fetches the search results again.
        swipeRefreshLayout.setOnRefreshListener(this);
    }

    private void initializeRecyclerView() {

        RecyclerView mRecyclerView = findViewById(R.id.rv_list);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);

        // Fixed size tells RecyclerView that content changes do not resize the list view itself.
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        itemList = new ArrayList<>();

        // The activity is passed as the click listener, so row taps arrive at onItemClick.
        adapter = new ProductAdapter(this, itemList);

        mRecyclerView.setAdapter(adapter);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other results, or a cancelled connection screen, leave the current view as it is.
        if ((requestCode == REQUEST_NO_NETWORK || requestCode == REQUEST_NETWORK_FAILED)
                && resultCode == RESULT_OK) {
            // Stops the spinner before the reload. updateView stops it again once the reply is
            // handled.
            swipeRefreshLayout.setRefreshing(false);
            getSearchProductList();
        }
    }

    // 0: content, 1: empty result, 2: invalid response, 3: network failure
    private void updateView(int display) {

        // Every state, including unknown codes, stops the pull-to-refresh spinner first.
        swipeRefreshLayout.setRefreshing(false);

        switch (display) {

            case 0:
                llEmptyState.setVisibility(View.GONE);
                break;

            case 1:
                llEmptyState.setVisibility(View.VISIBLE);
                ivEmptyImage.setImageResource(R.drawable.ic_empty_box);
                // The empty-state message is filled with the current query through the format
                // string.
                tvEmptyText.setText(
                        String.format(getString(R.string.empty_search_product_message),
                                query
                        )
                );
                tvSelectOperation.setText("");
                break;

            case 2:
                llEmptyState.setVisibility(View.VISIBLE);
                ivEmptyImage.setImageResource(R.drawable.ic_invalid_data);
                tvEmptyText.setText(R.string.error_invalid_json);
                tvSelectOperation.setText("");
                break;

            case 3:
                // Opens the failure screen for a result, which can lead to a reload. The empty
                // state underneath still shows the failure message. The cart add and decrement
                // error paths also end up here.
                Intent networkFailed = new Intent(this, NetworkFailedActivity.class);
                startActivityForResult(networkFailed, REQUEST_NETWORK_FAILED);
                llEmptyState.setVisibility(View.VISIBLE);
                ivEmptyImage.setImageResource(R.drawable.ic_sad_cloud);
                tvEmptyText.setText(R.string.error_network_request_failed_message);
                tvSelectOperation.setText("");
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        // The position comes from the view holder's adapter position, which indexes itemList
        // directly.
        Product product = itemList.get(position);
        Intent productDetail = new Intent(this, ProductDetailActivity.class);

        // Only the product id is passed to the detail screen, under the key held in param_id.
        productDetail.putExtra(
                getString(R.string.param_id),
                product.getId()
        );

        startActivity(productDetail);
    }

    @Override
    public void onRefresh() {
        getSearchProductList();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Shows the spinner while the cart count loads. It is stopped only in updateView, which
        // runs when the search reply is handled.
        swipeRefreshLayout.setRefreshing(true);
        sendCartCountHttpsRequest();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels every queued or in-flight Volley request tagged with TAG: cart status, add and
        // decrement. The Retrofit search call is not tagged and is not affected.
        ApplicationRequest.getInstance(this).cancelPendingRequests(TAG);
    }

    /**
     * Binds each product row. The constructor's list is the activity's itemList, and the cart
     * actions post back through the outer activity's request methods.
     */
    class ProductAdapter extends RecyclerView.Adapter<ProductAdapter.ProductViewHolder> {
        private OnItemClickListener listener;
        private ArrayList<Product> arrayList;
        private Context context;

        ProductAdapter(OnItemClickListener listener, ArrayList<Product> arrayList) {
            this.arrayList = arrayList;
            this.listener = listener;
        }

        @NonNull
        @Override
        public ProductViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // The context is captured here and later used by binding, updateCartItem and the
            // request methods. A holder must be created before any of these run.
            context = parent.getContext();
            View itemView = LayoutInflater.from(context)
                    .inflate(R.layout.screen_product, parent, false);
            return new ProductViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(
                @NonNull final ProductViewHolder holder,
                @SuppressLint("RecyclerView") final int position) {
            // The position argument indexes arrayList. The click handlers below also capture it to
            // reach the same product's quantity list.
            final Product item = arrayList.get(position);

            // Set image
            MTSGlideApp.with(context)
                    .load(item.getImage())
                    .thumbnail(MTSGlideApp.with(context).load(item.getImage()))
                    .into(holder.ivProductAvatar);

            // Set Name
            holder.tvProductName.setText(item.getName());

            // Set Description
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // The description is parsed as HTML. From Android N the compact mode is used, and
                // older versions fall back to the single-argument form.
                holder.tvCategory.setText(Html.fromHtml(
                        item.getDescription(),
                        Html.FROM_HTML_MODE_COMPACT
                ));
            } else {
                //noinspection deprecation
                holder.tvCategory.setText(Html.fromHtml(item.getDescription()));
            }

            // Set Quantity List

            final List<Quantity> quantityList = item.getQuantityList();

            // One quantity option shows its price as text and hides the spinner. Several options
            // show the spinner instead.
            if (quantityList.size() == 1) {
                holder.tvProductPrice.setVisibility(View.VISIBLE);
                holder.sprQuantity.setVisibility(View.GONE);
                // The price of the only option is formatted with the rupee format string.
                String mrp = String.format(
                        context.getString(R.string.rs_format),
                        quantityList.get(0).getPrice()
                );
                holder.tvProductPrice.setText(mrp);
            } else {
                holder.tvProductPrice.setVisibility(View.GONE);
                holder.sprQuantity.setVisibility(View.VISIBLE);
            }

            // The spinner gets the adapter even when it is hidden. Its selected position, 0 in
            // that case, still indexes quantityList in the click handlers.
            QuantityAdapter quantityAdapter =
                    new QuantityAdapter(context, R.layout.screen_quantity, quantityList);
            holder.sprQuantity.setAdapter(quantityAdapter);

            // Changing the selected quantity repaints the counter and background with that
            // option's count.
            holder.sprQuantity.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    Quantity quantity = quantityList.get(position);
                    updateCartItem(holder.rlContainer, holder.tvProductCounter,
                            quantity.getCount()
                    );
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            // When the spinner is at its first entry, the counter is painted here from the first
            // option. It does not wait for a selection callback.
            if (holder.sprQuantity.getSelectedItemPosition() == 0) {
                updateCartItem(holder.rlContainer, holder.tvProductCounter,
                        quantityList.get(0).getCount()
                );
            }

            holder.ivIncrement.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses the option selected at tap time, not the one selected at bind time.
                    Quantity quantity =
                            quantityList.get(holder.sprQuantity.getSelectedItemPosition());
                    int count = quantity.getCount();
                    // This local count is the option's quantity, not the activity's cart count
                    // field. For example, a count of 3 is shown as 4 at once, before the server
                    // answers.
                    count++;
                    updateCartItem(holder.rlContainer, holder.tvProductCounter, count);
                    // Posts addcart for this product and option id. On success the badge is
                    // refreshed from the server.
                    addIntoCartHttpsRequest(item, quantity);
                    // Increments the model object as well, so the next tap, a rebind or a spinner
                    // change reads the new count.
                    arrayList.get(position)
                            .getQuantityList()
                            .get(holder.sprQuantity.getSelectedItemPosition())
                            .increment();
                }
            });

            holder.ivDecrement.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Quantity quantity =
                            quantityList.get(holder.sprQuantity.getSelectedItemPosition());
                    int count = quantity.getCount();
                    // The decrement request is sent even when the count is already 0.
                    decrementCartHttpsRequest(item, quantity);
                    // The display never goes below zero. For example, 1 becomes 0 and the row
                    // turns white, while 0 stays 0.
                    if (count > 0) {
                        count--;
                        updateCartItem(holder.rlContainer, holder.tvProductCounter, count);
                    }
                    arrayList.get(position)
                            .getQuantityList()
                            .get(holder.sprQuantity.getSelectedItemPosition())
                            .decrement();
                }
            });
        }

        /**
         * Holds one row's views. A tap anywhere on the row outside the plus and minus buttons
         * opens the product detail.
         */
        class ProductViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            View rlContainer;
            ImageView ivProductAvatar, ivIncrement, ivDecrement;
            TextView tvProductName, tvProductPrice, tvCategory, tvProductCounter;
            Spinner sprQuantity;

            ProductViewHolder(View view) {
                super(view);
                rlContainer = view.findViewById(R.id.rl_container);
                ivProductAvatar = view.findViewById(R.id.iv_product_avatar);
                tvProductName = view.findViewById(R.id.tv_product_name);
                tvProductPrice = view.findViewById(R.id.tv_product_price);
                tvCategory = view.findViewById(R.id.tv_category);
                ivIncrement = view.findViewById(R.id.iv_increment);
                ivDecrement = view.findViewById(R.id.iv_decrement);
                tvProductCounter = view.findViewById(R.id.tv_product_count);
                sprQuantity = view.findViewById(R.id.spr_quantity);
                // The plus and minus images have their own click listeners, so taps on them go
                // there and not to the row.
                view.setOnClickListener(this);
            }

            @Override
            public void onClick(View view) {
                // A row being reset by a refresh has no position yet.
                if (getAdapterPosition() != RecyclerView.NO_POSITION)
                    listener.onItemClick(view, getAdapterPosition());
            }
        }

        /**
         * Shows the count and colours the row: white at 0, the selected colour for any other
         * value. For example, 2 shows "2" on the selected colour.
         */
        private void updateCartItem(View v, TextView counter, int count) {
            counter.setText(String.valueOf(count));
            if (count == 0) {
                v.setBackgroundColor(ContextCompat.getColor(context, R.color.colorWhite));
            } else {
                v.setBackgroundColor(ContextCompat.getColor(context, R.color.colorSelected));
            }
        }

        @Override
        public int getItemCount() {
            return arrayList.size();
        }

        /**
         * Posts an addcart request with the user, product and option ids. A failure shows the
         * network failure state.
         */
        private void addIntoCartHttpsRequest(final Product item, final Quantity quantity) {

            // Every request in this file goes to the same web_url endpoint. The request parameter
            // selects the operation.
            String url = getString(R.string.web_url);

            StringRequest stringRequest = new StringRequest(
                    Request.Method.POST,
                    url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // The add reply body is not read. Instead a cart_status request
                            // fetches the new total for the badge.
                            sendCartCountHttpsRequest();
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            updateView(3);
                        }
                    }
            ) {
                @Override
                protected Map<String, String> getParams() {
                    // Posting parameters to post url
                    Map<String, String> params = new HashMap<>();

                    // The keys come from string resources. The operation name and the ids are sent
                    // as form fields.
                    params.put(getString(R.string.post_request),
                            "addcart"
                    );
                    params.put(getString(R.string.post_user_id),
                            String.valueOf(AccountUtils.getUserID(SearchQueryResultsActivity.this))
                    );
                    params.put(getString(R.string.post_product_id),
                            String.valueOf(item.getId())
                    );
                    params.put(getString(R.string.post_quantity_id),
                            String.valueOf(quantity.getId())
                    );

                    return params;
                }
            };

            // Timeout in milliseconds for each attempt, with Volley's default retry count and
            // backoff multiplier.
            int socketTimeOut = 30000;

            RetryPolicy policy = new DefaultRetryPolicy(
                    socketTimeOut,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            );

            // Tagged so that onStop cancels it together with the other requests.
            stringRequest.setTag(SearchQueryResultsActivity.TAG);

            stringRequest.setRetryPolicy(policy);

            // Added through the app-wide request queue singleton, which is looked up with the
            // adapter's captured context.
            ApplicationRequest.getInstance(context).addToRequestQueue(stringRequest);

        }

        /**
         * Works like addIntoCartHttpsRequest but sends decrementcart, and it too refreshes the
         * badge on success.
         */
        private void decrementCartHttpsRequest(final Product item, final Quantity quantity) {

            String url = getString(R.string.web_url);

            StringRequest stringRequest = new StringRequest(
                    Request.Method.POST,
                    url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            sendCartCountHttpsRequest();
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            updateView(3);
                        }
                    }
            ) {
                @Override
                protected Map<String, String> getParams() {
                    // Posting parameters to post url
                    Map<String, String> params = new HashMap<>();

                    // Only this operation name differs from the add request. The user, product and
                    // option ids are the same.
                    params.put(getString(R.string.post_request),
                            "decrementcart"
                    );
                    params.put(getString(R.string.post_user_id),
                            String.valueOf(AccountUtils.getUserID(SearchQueryResultsActivity.this))
                    );
                    params.put(getString(R.string.post_product_id),
                            String.valueOf(item.getId())
                    );
                    params.put(getString(R.string.post_quantity_id),
                            String.valueOf(quantity.getId())
                    );

                    return params;
                }
            };

            int socketTimeOut = 30000;

            RetryPolicy policy = new DefaultRetryPolicy(
                    socketTimeOut,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            );

            // The shared tag lets onStop cancel this request as well.
            stringRequest.setTag(SearchQueryResultsActivity.TAG);

            stringRequest.setRetryPolicy(policy);

            ApplicationRequest.getInstance(context).addToRequestQueue(stringRequest);

        }
    }

    /**
     * Fetches the cart total for the badge. It is called from onStart and after each successful
     * add or decrement.
     */
    private void sendCartCountHttpsRequest() {
        // When offline, the no-connection screen is opened for a result and no request is queued.
        if (!NetworkConnection.isConnected(this)) {
            Intent noConnection = new Intent(this, NoConnectionActivity.class);
            startActivityForResult(noConnection, REQUEST_NO_NETWORK);
            return;
        }

        String url = getString(R.string.web_url);

        StringRequest stringRequest = new StringRequest(
                Request.Method.POST,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // The reply must be a JSON object whose count is an integer under the
                            // key held in post_count.
                            JSONObject jsonObject = new JSONObject(response);
                            count = jsonObject.getInt(getString(R.string.post_count));
                            // Before the menu is made there is no cart item; the menu takes the count
                            // when it is.
                            if (cart != null)
                                cart.setIcon(Extra.buildCounterDrawable(SearchQueryResultsActivity.this, count));
                            // Stores the count, so the next handleIntent call seeds the badge from
                            // it.
                            AccountUtils.setCartCount(SearchQueryResultsActivity.this, count);
                        } catch (JSONException e) {
                            // A reply that cannot be parsed leaves the field, the badge and the
                            // stored count unchanged.
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    // A failed count request changes nothing on screen. The badge keeps its last
                    // value.
                    @Override
                    public void onErrorResponse(VolleyError error) {}
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                // Posting parameters to post url
                Map<String, String> params = new HashMap<>();

                // cart_status sends both the user id and the city id. The add and decrement
                // requests send the user id and no city id.
                params.put(getString(R.string.post_request), "cart_status");
                params.put(
                        getString(R.string.post_user_id),
                        String.valueOf(AccountUtils.getUserID(SearchQueryResultsActivity.this))
                );
                params.put(
                        getString(R.string.post_city_id),
                        String.valueOf(AccountUtils.getCityID(SearchQueryResultsActivity.this))
                );

                return params;
            }
        };

        // Same 30-second per-attempt timeout as the add and decrement requests.
        int socketTimeOut = 30000;

        RetryPolicy policy = new DefaultRetryPolicy(
                socketTimeOut,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        );

        stringRequest.setTag(TAG);

        stringRequest.setRetryPolicy(policy);

        ApplicationRequest.getInstance(this).addToRequestQueue(stringRequest);
    }

    /**
     * Loads the results for the current query and settles the view into content, empty, invalid or
     * failure.
     */
    private void getSearchProductList() {

        // The offline check runs before any call. The no-connection screen's OK result comes back
        // through onActivityResult and calls this method again.
        if (!NetworkConnection.isConnected(this)) {
            Intent noConnection = new Intent(this, NoConnectionActivity.class);
            startActivityForResult(noConnection, REQUEST_NO_NETWORK);
            return;
        }

        ApiDao apiDao = ApiClient.getClient().create(ApiDao.class);

        // Sends the operation name "search" with the query and the stored city and user ids.
        Call<List<Product>> productListCall = apiDao.getSearchProductList(
                "search",
                query,
                AccountUtils.getCityID(this),
                AccountUtils.getUserID(this)
        );

        final retrofit2.Callback<List<Product>> apiCallback =
                new retrofit2.Callback<List<Product>>() {
                    @Override
                    public void onResponse(
                            @NonNull Call<List<Product>> call,
                            @NonNull retrofit2.Response<List<Product>> response) {
                        // The body is null when the reply has no parsable body, for example on a
                        // non-success status. That case is shown as invalid data.
                        List<Product> products = response.body();

                        if (products != null) {
                            if (!products.isEmpty()) {
                                // Refills the list in place, so the adapter, which holds the same
                                // instance, sees the new products after the notify call.
                                itemList.clear();
                                itemList.addAll(products);
                                updateView(0);
                                adapter.notifyDataSetChanged();
                            } else {
                                // An empty list shows the empty-search message for this query.
                                // Earlier results are not cleared here.
                                updateView(1);
                            }
                        } else {
                            // A null body is shown as invalid data, not as a network failure.
                            updateView(2);
                        }
                    }

                    @Override
                    public void onFailure(
                            @NonNull Call<List<Product>> call,
                            @NonNull Throwable t) {
                        // Transport errors, such as a timeout or no route to the host, show the
                        // failure state and open NetworkFailedActivity.
                        updateView(3);
                    }
                };
        // Runs the call asynchronously. Both callbacks run later and update views and itemList.
        productListCall.enqueue(apiCallback);
    }
}

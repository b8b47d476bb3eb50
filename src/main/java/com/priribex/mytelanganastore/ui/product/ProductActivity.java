/*
 * Shows the products of one subcategory, passed in the launching intent, as a list under a banner
 * of the subcategory's images, with a cart badge and a cart total. Three requests feed the screen:
 * user_status sets whether rows use prime pricing, a Retrofit call fills the product list, and
 * cart_status sets the badge count and total. Every start reloads all three, except the start that
 * returns from the no-connection or failed screen, where that screen's result decides instead. Row
 * plus and minus buttons post addcart or decrementcart and, on success, ask for cart_status again;
 * a failed product load or cart change opens the failed screen, with a flag keeping such screens
 * to one at a time.
 */
package com.priribex.mytelanganastore.ui.product;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.priribex.mytelanganastore.R;
import com.priribex.mytelanganastore.adapter.QuantityAdapter;
import com.priribex.mytelanganastore.adapter.QuantityPrimeAdapter;
import com.priribex.mytelanganastore.custom.MTSGlideApp;
import com.priribex.mytelanganastore.customview.BannerView;
import com.priribex.mytelanganastore.data.network.ApiClient;
import com.priribex.mytelanganastore.data.network.ApiDao;
import com.priribex.mytelanganastore.data.network.model.Product;
import com.priribex.mytelanganastore.data.network.model.Quantity;
import com.priribex.mytelanganastore.data.network.model.Subcategory;
import com.priribex.mytelanganastore.helper.ApplicationRequest;
import com.priribex.mytelanganastore.listener.OnItemClickListener;
import com.priribex.mytelanganastore.ui.NetworkFailedActivity;
import com.priribex.mytelanganastore.ui.NoConnectionActivity;
import com.priribex.mytelanganastore.ui.cart.CartActivity;
import com.priribex.mytelanganastore.utils.AccountUtils;
import com.priribex.mytelanganastore.utils.NetworkConnection;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;

/**
 * Acts as three listeners at once: the swipe layout's refresh, the checkout bar's click, and the
 * adapter's row taps.
 */
public class ProductActivity extends AppCompatActivity
        implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, OnItemClickListener {

    /**
     * Every Volley request here carries this tag so that onStop can cancel them together.
     */
    private static final String TAG = ProductActivity.class.getSimpleName();
    /**
     * Read from the intent extras in onCreate; its images feed the banner, its name titles the
     * toolbar and its id selects the products.
     */
    private Subcategory subcategory;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ProductAdapter adapter;
    /**
     * The adapter holds this same list object, so the product reply refills it in place and then
     * notifies the adapter.
     */
    private ArrayList<Product> itemList;
    private LinearLayout llEmptyState;
    private ImageView ivEmptyImage;
    private TextView tvEmptyText, tvSelectOperation;
    /**
     * Passed to startRetryScreen and matched again in onActivityResult.
     */
    private static final int REQUEST_NO_NETWORK = 1;
    private static final int REQUEST_NETWORK_FAILED = 2;
    private TextView tvItemCount, tvTotalAmount;
    /**
     * Cart item count from the last cart_status reply; 0 hides the badge.
     */
    private int count = 0;
    private SearchView mSearchView;
    /**
     * Cart total from the last cart_status reply, shown through the rs_format resource.
     */
    private double totalAmount;
    /**
     * The message text of the last user_status reply; it is only compared when it arrives.
     */
    private String subscribe;
    /**
     * Set only from the user_status reply. The adapter reads it when a row binds, and the reply
     * binds the rows on screen again.
     */
    private boolean isPrime = false;
    /**
     * Set from the moment a no-connection or failed screen opens until the screen restarts, so
     * that the requests that fail together open it once.
     */
    private boolean isRetryScreenOpen;
    /**
     * Set on the restart that returns from that screen. Its result, not the onStart that follows,
     * decides whether to load again.
     */
    private boolean isBackFromRetryScreen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The banner is built only when extras exist, since initViews reads the subcategory's
        // images.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            subcategory = extras.getParcelable(getString(R.string.param_subcategory));
            initViews();
        }
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(subcategory.getName());
        }
        // The status request goes out before the views are found; its reply uses tvItemCount and
        // adapter, which the two calls below set up.
        getUserStatus();
        initializeViews();
        initializeRecyclerView();

    }

    /**
     * Posts a user_status request and sets isPrime from the reply's message field. With no
     * connection it opens the no-connection screen instead and sends nothing.
     */
    private void getUserStatus() {
        if (!NetworkConnection.isConnected(this)) {
            startRetryScreen(NoConnectionActivity.class, REQUEST_NO_NETWORK);
            return;
        }

        String url = getString(R.string.web_url);
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // A reply without this field throws JSONException, which is only logged, so
                    // isPrime keeps its previous value.
                    subscribe = jsonObject.getString(getString(R.string.message));
                    if (subscribe.equals("Subscribed Member")) {
                        isPrime = true;
                    } else {
                        isPrime = false;
                    }
                    // The badge and total are redrawn, and the rows bind again with the new
                    // pricing.
                    onUpdateView();
                    adapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            // A failed status request changes nothing; rows keep the last known pricing mode.
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            // Form fields for the POST: the request type and the stored user id.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> map = new HashMap<>();
                map.put(getString(R.string.post_request), "user_status");
                map.put(getString(R.string.post_user_id), String.valueOf(AccountUtils.getUserID(ProductActivity.this)));
                return map;
            }
        };
        // 30 s timeout, one retry and a backoff multiplier of 1.0, so the retry waits 30 s too: up
        // to about 60 s before the error listener runs. Every Volley request in this class uses
        // the same policy.
        DefaultRetryPolicy defaultRetryPolicy = new DefaultRetryPolicy(30000, 1, 1.0f);
        // Tagged so that onStop cancels it if the screen stops before the reply.
        request.setTag(TAG);
        request.setRetryPolicy(defaultRetryPolicy);
        ApplicationRequest.getInstance(ProductActivity.this).addToRequestQueue(request);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The search item's action view must be stored in mSearchView before setupSearchView runs,
        // which reads it.
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.main_option_menu, menu);
        final MenuItem searchItem = menu.findItem(R.id.action_search);
        mSearchView = (SearchView) searchItem.getActionView();
        setupSearchView();
        return true;
    }

    /**
     * Starts from this activity's own searchable info, then takes any global-search searchable
     * whose suggestion authority begins with "applications". The loop has no break, so the last
     * match wins; with no match the activity's own info stays.
     */
    private void setupSearchView() {

        SearchManager searchManager = (SearchManager) getSystemService(SEARCH_SERVICE);

        if (searchManager != null) {
            List<SearchableInfo> searchables = searchManager.getSearchablesInGlobalSearch();

            SearchableInfo info = searchManager.getSearchableInfo(getComponentName());
            for (SearchableInfo inf : searchables) {
                if (inf.getSuggestAuthority() != null && inf.getSuggestAuthority().startsWith("applications")) {
                    info = inf;
                }
            }
            mSearchView.setSearchableInfo(info);
        }

        // The keyboard's search action is set even when no SearchManager is available.
        mSearchView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The up arrow finishes the screen, running any shared-element return transition.
        if (itemId == android.R.id.home) {
            supportFinishAfterTransition();
            return true;
        }


        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the banner from up to three subcategory images, skipping any that are null or empty.
     * Example: image1 set, image2 empty and image3 null give a single banner item.
     */
    private void initViews() {
        List<BannerView.BannerItem> bannerItems = new ArrayList<>();
        if (subcategory.getImage1() != null && !subcategory.getImage1().equals(""))
            bannerItems.add(new BannerView.BannerItem("", subcategory.getImage1()));
        if (subcategory.getImage2() != null && !subcategory.getImage2().equals(""))
            bannerItems.add(new BannerView.BannerItem("", subcategory.getImage2()));
        if (subcategory.getImage3() != null && !subcategory.getImage3().equals(""))
            bannerItems.add(new BannerView.BannerItem("", subcategory.getImage3()));
        // With all three missing, one fixed placeholder image keeps the banner from being empty.
        if (bannerItems.isEmpty())
            bannerItems.add(new BannerView.BannerItem("", "https://www.ledr.com/colours/white.jpg"));
        BannerView bannerView = findViewById(R.id.banner_view);
        bannerView.setTitleEnabled(false);
        bannerView.setBannerItems(bannerItems);
        bannerView.startLoop();
        // Banner taps do nothing.
        bannerView.setOnItemClickListener(new BannerView.OnItemClickListener() {
            @Override
            public void onClick(int position) {
            }
        });
        bannerView.setImageLoadder(new BannerView.ImageLoader() {
            @Override
            public void loadImage(ImageView imageView, String imagePath) {
                // Caching is off on disk and in memory, so every image shown is fetched again; the
                // thumbnail request loads the same path.
                MTSGlideApp.with(imageView.getContext())
                        .load(imagePath)
                        .thumbnail(MTSGlideApp.with(imageView.getContext()).load(imagePath))
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .skipMemoryCache(true)
                        .into(imageView);
            }
        });
    }

    /**
     * Finds the empty-state views, the swipe layout, the badge and the total, and sends checkout
     * bar clicks to onClick.
     */
    private void initializeViews() {
        llEmptyState = findViewById(R.id.ll_empty_state);
        ivEmptyImage = findViewById(R.id.iv_empty_image);
        tvEmptyText = findViewById(R.id.tv_empty_message);
        tvSelectOperation = findViewById(R.id.tv_empty_operation);
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        // The refresh spinner cycles through these three colors.
        swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(this, R.color.colorPrimary),
                ContextCompat.getColor(this, R.color.colorAccent),
                ContextCompat.getColor(this, R.color.colorGrey));
        swipeRefreshLayout.setOnRefreshListener(this);
        tvItemCount = findViewById(R.id.tv_badge_item_count);
        tvTotalAmount = findViewById(R.id.tv_total_amount);
        LinearLayout llCheckout = findViewById(R.id.ll_checkout);
        llCheckout.setOnClickListener(this);
        // Draws the starting state: count is 0, so the badge is hidden and the total shows
        // totalAmount's initial 0.
        onUpdateView();
    }

    private void initializeRecyclerView() {
        RecyclerView recyclerView = findViewById(R.id.rv_list);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        itemList = new ArrayList<>();
        // The activity is passed as the row-click listener, and itemList itself as the data.
        adapter = new ProductAdapter(this, itemList);
        recyclerView.setAdapter(adapter);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK from the no-connection or network-failed screen reloads the screen. Any
        // other result leaves the current state on screen.
        if ((requestCode == REQUEST_NO_NETWORK || requestCode == REQUEST_NETWORK_FAILED) && resultCode == Activity.RESULT_OK) {
            getUserStatus();
            // The spinner shows until the product reply reaches updateView, which turns it off.
            swipeRefreshLayout.setRefreshing(true);
            getProductList();
            sendCartCountHttpsRequest();
        }
    }

    /**
     * Sets the list state after a product reply: 0 hides the empty view, 1 shows the empty box and
     * its message, 2 the invalid-reply message, and 3 the request-failed message while also
     * opening the failed screen. Every value first stops the refresh spinner; any other value does
     * only that.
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
                tvEmptyText.setText(R.string.empty_product_message);
                // The operation hint is cleared in each visible empty state.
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
                // Failed add or decrement requests from the adapter also come here, so they open
                // the failed screen as well.
                startRetryScreen(NetworkFailedActivity.class, REQUEST_NETWORK_FAILED);
                break;
        }
    }

    /**
     * Opens the no-connection or failed screen unless one is already open.
     */
    private void startRetryScreen(Class<? extends Activity> screen, int requestCode) {
        if (!isRetryScreenOpen) {
            isRetryScreenOpen = true;
            startActivityForResult(new Intent(this, screen), requestCode);
        }
    }

    /**
     * Runs before onStart on a return. Copying the open flag here is what lets onStart tell a
     * return from the retry screen from any other return, and clearing it lets a later failure
     * open the screen again.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        isBackFromRetryScreen = isRetryScreenOpen;
        isRetryScreenOpen = false;
    }

    /**
     * Opens the detail screen for the tapped row, passing the product id under the param_id key;
     * the position is the holder's adapter position.
     */
    @Override
    public void onItemClick(View view, int position) {
        Product product = itemList.get(position);
        Intent intent = new Intent(ProductActivity.this, ProductDetailActivity.class);
        intent.putExtra(getString(R.string.param_id), product.getId());
        startActivity(intent);
    }

    @Override
    public void onRefresh() {
        // The swipe gesture shows the spinner itself and updateView stops it. Only the status and
        // the products reload here, not the cart count.
        getUserStatus();
        getProductList();
    }

    @Override
    public void onStop() {
        // Cancels each pending Volley request tagged with TAG, so none of their replies touch this
        // screen after it stops. The Retrofit product call carries no such tag.
        super.onStop();
        ApplicationRequest.getInstance(this).cancelPendingRequests(TAG);
    }

    @Override
    public void onClick(View v) {
        // Only the checkout bar registers this listener, so any click here opens the cart.
        Intent cartIntent = new Intent(this, CartActivity.class);
        startActivity(cartIntent);
    }

    /**
     * Redraws the badge and total from count and totalAmount. Example: count 3 shows "3" and makes
     * the badge visible; count 0 sets "0" and hides it.
     */
    private void onUpdateView() {
        tvItemCount.setText(String.valueOf(count));
        if (count > 0) {
            tvItemCount.setVisibility(View.VISIBLE);
        } else {
            tvItemCount.setVisibility(View.GONE);
        }

        // rs_format takes totalAmount as its single argument.
        String formatTotalPrice = String.format(getString(R.string.rs_format), totalAmount);
        tvTotalAmount.setText(formatTotalPrice);
    }

    @Override
    protected void onStart() {
        // The subscriber status request goes out before super.onStart(). Product and cart requests
        // follow on every start, so returning from another screen reloads both. The return from
        // the retry screen loads nothing here.
        if (!isBackFromRetryScreen)
            getUserStatus();
        super.onStart();
        if (isBackFromRetryScreen) {
            isBackFromRetryScreen = false;
            return;
        }
        // The spinner shows while the product list loads.
        swipeRefreshLayout.setRefreshing(true);
        getProductList();
        sendCartCountHttpsRequest();
    }

    /**
     * Posts cart_status with the user and city ids, then stores the reply's count and total, saves
     * the count through AccountUtils and redraws. With no connection it opens the no-connection
     * screen instead.
     */
    private void sendCartCountHttpsRequest() {
        if (!NetworkConnection.isConnected(this)) {
            startRetryScreen(NoConnectionActivity.class, REQUEST_NO_NETWORK);
            return;
        }
        String url = getString(R.string.web_url);
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // If the count is missing nothing changes; if only the total is missing, count
                    // is already set but is neither saved nor redrawn, since the exception skips
                    // the rest.
                    count = jsonObject.getInt(getString(R.string.post_count));
                    totalAmount = jsonObject.getDouble(getString(R.string.post_total));
                    AccountUtils.setCartCount(ProductActivity.this, count);
                    onUpdateView();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            // Errors are ignored; badge and total keep their last values.
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> map = new HashMap<>();
                map.put(getString(R.string.post_request), "cart_status");
                map.put(getString(R.string.post_user_id), String.valueOf(AccountUtils.getUserID(ProductActivity.this)));
                map.put(getString(R.string.post_city_id), String.valueOf(AccountUtils.getCityID(ProductActivity.this)));
                return map;
            }
        };
        DefaultRetryPolicy defaultRetryPolicy = new DefaultRetryPolicy(30000, 1, 1.0f);
        request.setTag(TAG);
        request.setRetryPolicy(defaultRetryPolicy);
        ApplicationRequest.getInstance(ProductActivity.this).addToRequestQueue(request);

    }

    /**
     * Asks the API for this subcategory's products for the current user. Retrofit runs the call in
     * the background and delivers the callback on the main thread.
     */
    private void getProductList() {
        if (!NetworkConnection.isConnected(this)) {
            startRetryScreen(NoConnectionActivity.class, REQUEST_NO_NETWORK);
            return;
        }
        // A fresh service is created from the shared client on each load.
        ApiDao apiDao = ApiClient.getClient().create(ApiDao.class);
        Call<List<Product>> call = apiDao.getProductList("products", subcategory.getId(),
                AccountUtils.getUserID(this));
        call.enqueue(new retrofit2.Callback<List<Product>>() {
            @Override
            public void onResponse(@NonNull Call<List<Product>> call, @NonNull retrofit2.Response<List<Product>> response) {
                List<Product> products = response.body();
                if (products != null) {
                    // The list is replaced only when the reply has items. An empty reply empties
                    // it and shows the empty state; a null reply leaves the previous items.
                    if (!products.isEmpty()) {
                        itemList.clear();
                        itemList.addAll(products);
                        updateView(0);
                        adapter.notifyDataSetChanged();
                    } else {
                        itemList.clear();
                        adapter.notifyDataSetChanged();
                        updateView(1);
                    }
                } else {
                    // A null body, as with a non-success HTTP status, shows the invalid-reply
                    // message.
                    updateView(2);
                }
            }

            @Override
            public void onFailure(@NonNull Call<List<Product>> call, @NonNull Throwable t) {
                // Network or conversion failures show the failed state and open the failed screen.
                updateView(3);
            }
        });
    }

    /**
     * Binds each product row: image, name, HTML description, prices or quantity spinners, and a
     * cart counter with plus and minus buttons. As an inner class it reads the activity's isPrime
     * at each bind and calls the activity's updateView and cart count request.
     */
    class ProductAdapter extends RecyclerView.Adapter<ProductAdapter.ProductViewHolder> {

        private ArrayList<Product> arrayList;
        /**
         * Taken from the parent in onCreateViewHolder; binding and the cart requests both use it,
         * so it is set once any row exists.
         */
        private Context context;
        private OnItemClickListener listener;

        ProductAdapter(OnItemClickListener listener, ArrayList<Product> arrayList) {
            this.arrayList = arrayList;
            this.listener = listener;
        }

        @NonNull
        @Override
        public ProductViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Each holder creation refreshes context from the list's parent.
            context = parent.getContext();
            View view = LayoutInflater.from(context).inflate(R.layout.screen_product, parent, false);
            return new ProductViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull final ProductViewHolder holder, @SuppressLint("RecyclerView") final int position) {
            // Glide loads the product image, using the same path as its thumbnail.
            final Product item = arrayList.get(position);
            MTSGlideApp.with(context)
                    .load(item.getImage())
                    .thumbnail(MTSGlideApp.with(context).load(item.getImage()))
                    .into(holder.ivProductAvatar);
            holder.tvProductName.setText(item.getName());
            // FROM_HTML_MODE_COMPACT exists only from API 24; older devices use the one-argument
            // fromHtml.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                holder.tvCategory.setText(Html.fromHtml(item.getDescription(), Html.FROM_HTML_MODE_COMPACT));
            else
                holder.tvCategory.setText(Html.fromHtml(item.getDescription()));
            // This is the item's own list, so the counts the buttons change stay on the item and
            // show again on the next bind.
            final List<Quantity> quantityList = item.getQuantityList();
            // In prime mode sprPrimeQuantity drives the selection and the counter. sprQuantity
            // still gets an adapter, but its background is cleared with a CLEAR color filter. The
            // non-prime branch mirrors this with the roles swapped.
            if (isPrime) {
                if (quantityList.size() == 1) {
                    holder.tvProductPrice.setVisibility(View.VISIBLE);
                    holder.sprQuantity.setVisibility(View.GONE);
                    holder.tvPrimeProductPrice.setVisibility(View.VISIBLE);
                    holder.sprPrimeQuantity.setVisibility(View.GONE);
                    // A single quantity shows both prices as text: price in tvProductPrice and
                    // sprice in tvPrimeProductPrice.
                    String price = String.format(context.getString(R.string.rs_format), quantityList.get(0).getPrice());
                    String sprice = String.format(context.getString(R.string.rs_format), quantityList.get(0).getSprice());
                    holder.tvProductPrice.setText(price);
                    // In prime mode the normal frame's background is made transparent in both the
                    // single and the multiple quantity layout.
                    holder.normal.getBackground().setAlpha(0);

                    holder.tvPrimeProductPrice.setText(sprice);


                } else {
                    holder.tvProductPrice.setVisibility(View.GONE);
                    holder.sprQuantity.setVisibility(View.VISIBLE);
                    holder.tvPrimeProductPrice.setVisibility(View.GONE);
                    holder.sprPrimeQuantity.setVisibility(View.VISIBLE);
                    holder.normal.getBackground().setAlpha(0);

                }

                // The regular spinner gets an adapter here, but no selection listener.
                QuantityAdapter quantityAdapter = new QuantityAdapter(context, R.layout.screen_quantity, quantityList);
                holder.sprQuantity.setAdapter(quantityAdapter);
                holder.sprQuantity.getBackground().setColorFilter(0, PorterDuff.Mode.CLEAR);

                QuantityPrimeAdapter primeAdapter = new QuantityPrimeAdapter(context, R.layout.screen_quantity, quantityList);
                holder.sprPrimeQuantity.setAdapter(primeAdapter);
                holder.sprPrimeQuantity.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        Quantity quantity = quantityList.get(i);
                        updateCartItem(holder.rlContainer, holder.tvProductCounter, quantity.getCount());
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });
                // On the first entry the counter is drawn from the first quantity at once; other
                // selections rely on the listener above.
                if (holder.sprPrimeQuantity.getSelectedItemPosition() == 0) {
                    updateCartItem(holder.rlContainer, holder.tvProductCounter, quantityList.get(0).getCount());
                }
                holder.ivIncrement.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Counts against the quantity the prime spinner has selected. Example: a
                        // count of 2 shows 3 at once, posts addcart for this product and quantity,
                        // then raises the stored count to 3.
                        Quantity quantity = quantityList.get(holder.sprPrimeQuantity.getSelectedItemPosition());
                        int count = quantity.getCount();
                        count++;
                        updateCartItem(holder.rlContainer, holder.tvProductCounter, count);
                        addIntoCartHttpsRequest(item, quantity);
                        // While the list is unchanged, arrayList.get(position) is this row's item,
                        // so this increments the same Quantity read above.
                        arrayList.get(position).getQuantityList().get(holder.sprPrimeQuantity.getSelectedItemPosition()).increment();
                    }
                });
                holder.ivDecrement.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Quantity quantity = quantityList.get(holder.sprPrimeQuantity.getSelectedItemPosition());
                        int count = quantity.getCount();
                        // decrementcart is posted even at count 0; the counter only drops above 0.
                        // Example: count 1 shows 0 and turns the row white.
                        decrementCartHttpsRequest(item, quantity);
                        if (count > 0) {
                            count--;
                            updateCartItem(holder.rlContainer, holder.tvProductCounter, count);
                        }
                        // The stored decrement runs whatever the count was; its behaviour at 0
                        // lies in Quantity.
                        arrayList.get(position).getQuantityList().get(holder.sprPrimeQuantity.getSelectedItemPosition()).decrement();
                    }
                });
            } else {
                // Mirrors the prime branch with the roles swapped; here the prime frame's
                // background is made transparent.
                if (quantityList.size() == 1) {
                    holder.tvProductPrice.setVisibility(View.VISIBLE);
                    holder.sprQuantity.setVisibility(View.GONE);
                    holder.tvPrimeProductPrice.setVisibility(View.VISIBLE);
                    holder.sprPrimeQuantity.setVisibility(View.GONE);

                    String price = String.format(context.getString(R.string.rs_format), quantityList.get(0).getPrice());
                    String sprice = String.format(context.getString(R.string.rs_format), quantityList.get(0).getSprice());
                    holder.tvProductPrice.setText(price);
                    holder.tvPrimeProductPrice.setText(sprice);
                    holder.prime.getBackground().setAlpha(0);

                } else {
                    holder.tvProductPrice.setVisibility(View.GONE);
                    holder.sprQuantity.setVisibility(View.VISIBLE);
                    holder.tvPrimeProductPrice.setVisibility(View.GONE);
                    holder.sprPrimeQuantity.setVisibility(View.VISIBLE);
                    holder.prime.getBackground().setAlpha(0);

                }

                // The regular spinner drives selection and the counter in this mode, so it gets
                // the listener.
                QuantityAdapter quantityAdapter = new QuantityAdapter(context, R.layout.screen_quantity, quantityList);
                holder.sprQuantity.setAdapter(quantityAdapter);
                holder.sprQuantity.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        Quantity quantity = quantityList.get(i);
                        updateCartItem(holder.rlContainer, holder.tvProductCounter, quantity.getCount());
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                    }
                });
                // As in prime mode, the first entry draws the counter straight away from the first
                // quantity.
                if (holder.sprQuantity.getSelectedItemPosition() == 0) {
                    updateCartItem(holder.rlContainer, holder.tvProductCounter, quantityList.get(0).getCount());


                }

                QuantityPrimeAdapter primeAdapter = new QuantityPrimeAdapter(context, R.layout.screen_quantity, quantityList);
                holder.sprPrimeQuantity.setAdapter(primeAdapter);
                // The prime spinner stays bound but its background is cleared.
                holder.sprPrimeQuantity.getBackground().setColorFilter(0, PorterDuff.Mode.CLEAR);

                holder.ivIncrement.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Same steps as the prime increment, with the selected position taken from
                        // the regular spinner.
                        Quantity quantity = quantityList.get(holder.sprQuantity.getSelectedItemPosition());
                        int count = quantity.getCount();
                        count++;
                        updateCartItem(holder.rlContainer, holder.tvProductCounter, count);
                        addIntoCartHttpsRequest(item, quantity);
                        arrayList.get(position).getQuantityList().get(holder.sprQuantity.getSelectedItemPosition()).increment();
                    }
                });

                holder.ivDecrement.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Same steps as the prime decrement, with the selected position taken from
                        // the regular spinner.
                        final Quantity quantity = quantityList.get(holder.sprQuantity.getSelectedItemPosition());
                        int count = quantity.getCount();
                        decrementCartHttpsRequest(item, quantity);
                        if (count > 0) {
                            count--;
                            updateCartItem(holder.rlContainer, holder.tvProductCounter, count);
                        }
                        arrayList.get(position).getQuantityList().get(holder.sprQuantity.getSelectedItemPosition()).decrement();
                    }
                });
            }
        }

        /**
         * Writes the count into the counter and tints the row: white for 0 and the selected color
         * for any other value.
         */
        private void updateCartItem(View rlContainer, TextView tvProductCounter, int count) {
            tvProductCounter.setText(String.valueOf(count));
            if (count == 0) {
                rlContainer.setBackgroundColor(ContextCompat.getColor(context, R.color.colorWhite));
            } else {
                rlContainer.setBackgroundColor(ContextCompat.getColor(context, R.color.colorSelected));
            }
        }

        @Override
        public int getItemCount() {
            // One row per product in the shared list.
            return arrayList.size();
        }

        /**
         * Posts addcart with the user, product and quantity ids. The counter has already changed
         * before this goes out; success asks for cart_status so the badge and total follow the
         * server, and an error calls updateView(3), which opens the failed screen.
         */
        private void addIntoCartHttpsRequest(final Product item, final Quantity quantity) {
            String url = getString(R.string.web_url);
            StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    sendCartCountHttpsRequest();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    updateView(3);
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> map = new HashMap<>();
                    map.put(getString(R.string.post_request), "addcart");
                    map.put(getString(R.string.post_user_id), String.valueOf(AccountUtils.getUserID(ProductActivity.this)));
                    map.put(getString(R.string.post_product_id), String.valueOf(item.getId()));
                    map.put(getString(R.string.post_quantity_id), String.valueOf(quantity.getId()));
                    return map;
                }
            };
            DefaultRetryPolicy defaultRetryPolicy = new DefaultRetryPolicy(30000, 1, 1.0f);
            request.setTag(TAG);
            request.setRetryPolicy(defaultRetryPolicy);
            // Queued with the row's context but the activity's tag, so onStop cancels it too.
            ApplicationRequest.getInstance(context).addToRequestQueue(request);
        }


        /**
         * Posts decrementcart with the same ids and the same success and error handling as
         * addIntoCartHttpsRequest.
         */
        private void decrementCartHttpsRequest(final Product item, final Quantity quantity) {
            String url = getString(R.string.web_url);
            StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    sendCartCountHttpsRequest();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    updateView(3);
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> map = new HashMap<>();
                    map.put(getString(R.string.post_request), "decrementcart");
                    map.put(getString(R.string.post_user_id), String.valueOf(AccountUtils.getUserID(ProductActivity.this)));
                    map.put(getString(R.string.post_product_id), String.valueOf(item.getId()));
                    map.put(getString(R.string.post_quantity_id), String.valueOf(quantity.getId()));
                    return map;
                }
            };
            DefaultRetryPolicy defaultRetryPolicy = new DefaultRetryPolicy(30000, 1, 1.0f);
            request.setTag(TAG);
            request.setRetryPolicy(defaultRetryPolicy);
            ApplicationRequest.getInstance(context).addToRequestQueue(request);
        }

        /**
         * Looks up each row view once; bind sets the per-row listeners, while the row itself is
         * the click target for the detail screen.
         */
        class ProductViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            View rlContainer;
            ImageView ivProductAvatar;
            TextView tvProductName, tvCategory, tvProductCounter, tvProductPrice, tvPrimeProductPrice;
            ImageView ivIncrement, ivDecrement;
            Spinner sprQuantity, sprPrimeQuantity;
            /**
             * Frames behind the two price displays; bind makes one of their backgrounds
             * transparent depending on isPrime.
             */
            FrameLayout prime, normal;

            ProductViewHolder(View itemView) {
                super(itemView);
                rlContainer = itemView.findViewById(R.id.rl_container);
                ivProductAvatar = itemView.findViewById(R.id.iv_product_avatar);
                tvProductName = itemView.findViewById(R.id.tv_product_name);
                tvProductPrice = itemView.findViewById(R.id.tv_product_price);
                tvPrimeProductPrice = itemView.findViewById(R.id.tvprime_product_price);
                prime = itemView.findViewById(R.id.prime);
                normal = itemView.findViewById(R.id.normal);
                tvCategory = itemView.findViewById(R.id.tv_category);
                ivIncrement = itemView.findViewById(R.id.iv_increment);
                ivDecrement = itemView.findViewById(R.id.iv_decrement);
                tvProductCounter = itemView.findViewById(R.id.tv_product_count);
                sprQuantity = itemView.findViewById(R.id.spr_quantity);
                sprPrimeQuantity = itemView.findViewById(R.id.sprprime_quantity);
                itemView.setOnClickListener(this);

            }

            @Override
            public void onClick(View view) {
                // A whole-row tap passes the holder's current adapter position to the activity,
                // which opens the product detail for that item. A row being reset by a refresh
                // has no position yet.
                if (getAdapterPosition() != RecyclerView.NO_POSITION)
                    listener.onItemClick(view, getAdapterPosition());
            }
        }
    }
}

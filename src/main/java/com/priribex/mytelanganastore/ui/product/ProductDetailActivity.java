/*
 * Shows one product, chosen by an integer id in the launching intent, and lets the user add or
 * remove units of one of its sizes in the server-side cart. Three Volley POSTs to one web URL
 * (user status, add or decrement cart, cart status) and one Retrofit product call run
 * asynchronously, and their replies write shared fields such as isPrime, product, quantityList,
 * cartCount and totalAmount, plus views found by initializeView. setResponseValue lays out prices
 * and size spinners from isPrime and the number of sizes. Every request first checks the
 * connection and may open a no-connection or failed screen, and an OK result from that screen
 * reloads everything through onActivityResult.
 */
package com.priribex.mytelanganastore.ui.product;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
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
import com.priribex.mytelanganastore.data.network.ApiClient;
import com.priribex.mytelanganastore.data.network.ApiDao;
import com.priribex.mytelanganastore.data.network.model.Product;
import com.priribex.mytelanganastore.data.network.model.Quantity;
import com.priribex.mytelanganastore.helper.ApplicationRequest;
import com.priribex.mytelanganastore.ui.NetworkFailedActivity;
import com.priribex.mytelanganastore.ui.NoConnectionActivity;
import com.priribex.mytelanganastore.ui.cart.CartActivity;
import com.priribex.mytelanganastore.utils.AccountUtils;
import com.priribex.mytelanganastore.utils.AppConstantsUtils;
import com.priribex.mytelanganastore.utils.NetworkConnection;
import com.priribex.mytelanganastore.utils.ToastMessage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;

/**
 * The activity is its own click listener for the increment, decrement and checkout views, and the
 * first selection listener of the size spinner sprQuantity.
 */
public class ProductDetailActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener {

    /**
     * Used both as the log tag and as the Volley request tag, so onDestroy cancels the queued
     * requests made here.
     */
    private static final String TAG = ProductDetailActivity.class.getSimpleName();

    /**
     * Request codes for the two retry screens; onActivityResult treats both alike. onFailed also
     * compares REQUEST_NETWORK_FAILED against its argument to choose between a toast and a screen.
     */
    private static final int REQUEST_NO_NETWORK = 1;
    private static final int REQUEST_NETWORK_FAILED = 2;

    /**
     * Stays 0 when the intent has no extras or no entry under param_id. It is sent with the
     * product request and with both cart requests.
     */
    private int productID;
    /**
     * Null until a product call returns a body. The status reply checks it to decide whether to
     * lay the product out again.
     */
    private Product product;
    private ImageView ivBanner;
    /**
     * The product's sizes, in the same order as both spinners' adapters, so a spinner position is
     * an index here. Each Quantity holds the local unit count for its size. Null until the product
     * loads.
     */
    private List<Quantity> quantityList;
    private TextView tvProductName;
    private TextView tvProductPrice;

    //Prime-Quantity
    private TextView tvPrimeProductPrice;

    private TextView tvProductCategory;
    private TextView tvProductDescription;
    private TextView tvSupplier;
    /**
     * Shows the count of the size selected in sprQuantity.
     */
    private TextView tvProductCounter;
    private QuantityAdapter quantityAdapter;
    private Spinner sprQuantity;

    //Prime
    private QuantityPrimeAdapter quantityPrimeAdapter;
    private Spinner sprPrimeQuantity;
    /**
     * Raw message from the user status reply; only an exact match sets isPrime.
     */
    private String subscribe;
    /**
     * Decides which branch setResponseValue takes. It stays false until a status reply says
     * otherwise, and a failed status request leaves it unchanged.
     */
    private boolean isPrime = false;

    private TextView tvTotalAmount;
    private TextView tvCartCount;
    /**
     * Both come from the cart_status reply, and onUpdateView shows them in the badge and the
     * total.
     */
    private int cartCount = 0;
    private double totalAmount;
    private SearchView mSearchView;
    /**
     * setResponseValue makes the background of the frame it does not use transparent: normal in
     * the prime layout, prime otherwise.
     */
    FrameLayout normal;
    FrameLayout prime;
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
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_product_details);

        // getExtras returns null when the intent carries no extras, which leaves productID at 0.
        Bundle bundle = getIntent().getExtras();

        if (bundle != null) {
            productID = bundle.getInt(getString(R.string.param_id));
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            // An empty title leaves only the up arrow and the menu items in the toolbar.
            actionBar.setTitle("");
        }
        // When online, getUserStatus only queues the request and its answer arrives later.
        // initializeView must still run before onUpdateView, because both that call and the status
        // answer write to the views it finds.
        getUserStatus();

        initializeView();
        // Before any cart reply this shows count 0, so the badge is hidden, and a total formatted
        // from 0.0.
        onUpdateView();
        getProduct();

    }

    /**
     * Finds every view the other methods write to, so it must run before onUpdateView,
     * setResponseValue or any reply handler touches a view.
     */
    private void initializeView() {
        ivBanner = findViewById(R.id.banner_view);
        tvProductName = findViewById(R.id.tv_product_name);
        tvProductPrice = findViewById(R.id.tv_product_price);
        tvPrimeProductPrice = findViewById(R.id.ptv_product_price);
        tvProductCounter = findViewById(R.id.tv_product_count);
        tvProductCategory = findViewById(R.id.tv_product_category);
        tvProductDescription = findViewById(R.id.tv_description);
        tvSupplier = findViewById(R.id.tv_supplier);

        prime=findViewById(R.id.prime);
        normal=findViewById(R.id.normal);
        sprPrimeQuantity = findViewById(R.id.pspr_quantity);
        sprQuantity = findViewById(R.id.spr_quantity);
        // setResponseValue's non-prime branch later replaces this listener with its own.
        sprQuantity.setOnItemSelectedListener(this);

        ImageView ivIncrement=findViewById(R.id.iv_increment);
        ImageView ivDecrement=findViewById(R.id.iv_decrement);
        ivDecrement.setOnClickListener(this);

        ivIncrement.setOnClickListener(this);
        tvCartCount = findViewById(R.id.tv_badge_item_count);
        tvTotalAmount = findViewById(R.id.tv_total_amount);
        // The whole checkout row is the tap target, not just its text.
        LinearLayout layoutActionCheckout = findViewById(R.id.ll_checkout);
        layoutActionCheckout.setOnClickListener(this);
    }



    /**
     * Offline, it opens the no-connection screen and queues nothing. Online, it posts
     * "user_status" with the user id and sets isPrime from the reply's message field. Network
     * errors are ignored without a retry screen.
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

                    JSONObject jsonResponse = new JSONObject(response);
                    // A reply without that key throws JSONException, which is caught below, so
                    // isPrime keeps its earlier value.
                    subscribe = jsonResponse.getString(getString(R.string.message));

                    // The comparison is exact and case-sensitive; any other message, including a
                    // differently capitalised one, gives a non-prime layout.
                    if(subscribe.equals("Subscribed Member"))
                    {
                        isPrime = true;
                    }
                    else
                    {
                        isPrime = false;
                    }

                    // This redraws the cart badge and total from the current fields; it does not
                    // touch the product views.
                    onUpdateView();
                    // A product that came first is laid out again for the member's prices.
                    if (product != null)
                        setResponseValue();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            // A failed status request changes nothing and shows nothing.
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(getString(R.string.post_request), "user_status");
                params.put(getString(R.string.post_user_id), String.valueOf(AccountUtils.getUserID(ProductDetailActivity.this)));
                return params;
            }
        };

        // Each attempt waits up to 30000 ms, with Volley's default retry count and backoff
        // multiplier; the same policy is used for every Volley request here.
        DefaultRetryPolicy policy = new DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        request.setTag(TAG);
        request.setRetryPolicy(policy);
        // Requests go through the queue held by ApplicationRequest, which is also where onDestroy
        // cancels them by TAG.
        ApplicationRequest.getInstance(this).addToRequestQueue(request);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Finishes the screen, reversing a shared-element transition if one was used to open
            // it.
            supportFinishAfterTransition();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // mSearchView must be set before setupSearchView runs, because that method writes to it.
        getMenuInflater().inflate(R.menu.main_option_menu, menu);
        MenuItem item = menu.findItem(R.id.action_search);
        mSearchView = (SearchView) item.getActionView();
        setupSearchView();
        return true;
    }

    /**
     * Starts from this activity's own searchable configuration, then replaces it with any global
     * searchable whose suggest authority starts with "applications". The last match in the list
     * wins. When the SearchManager is null, only the keyboard action is set.
     */
    private void setupSearchView() {
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        if (searchManager != null) {
            List<SearchableInfo> searchableInfoList = searchManager.getSearchablesInGlobalSearch();
            SearchableInfo searchableInfo = searchManager.getSearchableInfo(getComponentName());

            for (SearchableInfo inf : searchableInfoList) {
                if (inf.getSuggestAuthority() != null && inf.getSuggestAuthority().startsWith("applications")) {
                    searchableInfo = inf;
                }
            }
            mSearchView.setSearchableInfo(searchableInfo);
        }
        // The keyboard's action key is shown as a search action.
        mSearchView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.iv_increment:

                // Before the product has loaded there are no sizes to count.
                if (quantityList == null)
                    break;

                // The index of the size in quantityList, since the spinner's adapter is built from
                // that list.
                int position=sprQuantity.getSelectedItemPosition();
                Log.e(TAG, "position "+position+" Size "+quantityList.size());

                // The cart request is queued before the local count changes, and the counter
                // updates at once without waiting for the server. For example, a count of 2 shows
                // 3 straight away, and the cart badge refreshes only after the addcart reply
                // triggers a cart status request.
                addIntoCartHttpsRequest();
                quantityList.get(position).increment();
                tvProductCounter.setText(String.valueOf(quantityList.get(position).getCount()));
                break;
            case R.id.iv_decrement:

                if (quantityList == null)
                    break;
                int pos=sprQuantity.getSelectedItemPosition();
                int counter = quantityList.get(pos).getCount();
                // At 0 nothing happens and no request is sent, so the local count never goes below
                // zero. For example, 1 becomes 0 and sends one decrementcart request.
                if (counter > 0) {
                    counter = counter - 1;
                    tvProductCounter.setText(String.valueOf(counter));
                    quantityList.get(pos).decrement();
                    decrementCartHttpsRequest();
                }
                break;
            case R.id.ll_checkout:
                // Opens the cart with no extras.
                Intent intent = new Intent(this, CartActivity.class);
                startActivity(intent);
                break;
            default:
                break;
        }
    }




    /**
     * The badge is hidden when the count is 0 and shown otherwise. For example, cartCount 3 shows
     * "3", and totalAmount 150.5 is passed to the rs_format string.
     */
    private void onUpdateView() {
        tvCartCount.setText(String.valueOf(cartCount));
        if (cartCount > 0)
            tvCartCount.setVisibility(View.VISIBLE);
        else
            tvCartCount.setVisibility(View.GONE);
        String amount = String.format(getString(R.string.rs_format), totalAmount);
        tvTotalAmount.setText(amount);

    }

    /**
     * Needs product to be non-null and initializeView to have run. It may run twice for one
     * product: once when the product arrives and again when the status reply follows.
     */
    private void setResponseValue() {
        // Loads the image through MTSGlideApp, a Glide API, into the banner view.
        MTSGlideApp.with(this).load(product.getImage()).into(ivBanner);
        tvProductName.setText(product.getName());
        tvProductCategory.setText(product.getSubcategory());
        tvSupplier.setText(product.getSupplier());
        // From API 24 the description's HTML is parsed in compact mode; older versions use the
        // single-argument fromHtml.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            tvProductDescription.setText(Html.fromHtml(product.getDescription(), Html.FROM_HTML_MODE_COMPACT));
        } else {
            tvProductDescription.setText(Html.fromHtml(product.getDescription()));
        }
        quantityList = product.getQuantityList();

        // isPrime is read here. If the status answer arrives after the product, it runs this
        // again.
        if (isPrime) {

            // With one size, both spinners are hidden and the two prices appear as text: getPrice
            // in tvProductPrice and getSprice in tvPrimeProductPrice. With several sizes, the two
            // price labels give way to the two spinners.
            if (quantityList.size() == 1) {
                sprQuantity.setVisibility(View.GONE);
                tvProductPrice.setVisibility(View.VISIBLE);
                tvPrimeProductPrice.setVisibility(View.VISIBLE);
                sprPrimeQuantity.setVisibility(View.GONE);
                String price = String.format(getString(R.string.rs_format), quantityList.get(0).getPrice());
                String pprice = String.format(getString(R.string.rs_format), quantityList.get(0).getSprice());
                tvProductPrice.setText(price);
                tvPrimeProductPrice.setText(pprice);
                // In the prime layout, the normal frame's background is made transparent.
                normal.getBackground().setAlpha(0);

               // The CLEAR mode filter makes the prime spinner's background draw nothing.
               sprPrimeQuantity.getBackground().setColorFilter(0, PorterDuff.Mode.CLEAR);



            } else {
                tvProductPrice.setVisibility(View.GONE);
                sprQuantity.setVisibility(View.VISIBLE);
                tvPrimeProductPrice.setVisibility(View.GONE);
                sprPrimeQuantity.setVisibility(View.VISIBLE);
                normal.getBackground().setAlpha(0);


            }
            quantityAdapter = new QuantityAdapter(this, R.layout.screen_quantity, quantityList);
            sprQuantity.setAdapter(quantityAdapter);

            // Fills the counter for the first size when the spinner sits on it.
            if (sprQuantity.getSelectedItemPosition() == 0)
                tvProductCounter.setText(String.valueOf(quantityList.get(0).getCount()));

            sprQuantity.setAdapter(quantityAdapter);

            // The prime spinner uses the same list, so its positions match sprQuantity's.
            QuantityPrimeAdapter primeAdapter = new QuantityPrimeAdapter(this, R.layout.screen_quantity, quantityList);
            sprPrimeQuantity.setAdapter(primeAdapter);

            sprPrimeQuantity.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The counter and the cart requests follow sprQuantity, so it takes the same
                    // size.
                    sprQuantity.setSelection(position);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });



        }

       else {

            // Same layout choice as the prime branch, except that the prime frame's background is
            // cleared and the prime spinner's background is left alone.
            if (quantityList.size() == 1) {
                tvProductPrice.setVisibility(View.VISIBLE);
                sprQuantity.setVisibility(View.GONE);
                tvPrimeProductPrice.setVisibility(View.VISIBLE);
                sprPrimeQuantity.setVisibility(View.GONE);
                String price = String.format(getString(R.string.rs_format), quantityList.get(0).getPrice());
                String pprice = String.format(getString(R.string.rs_format), quantityList.get(0).getSprice());
                tvProductPrice.setText(price);
                tvPrimeProductPrice.setText(pprice);

                prime.getBackground().setAlpha(0);


            } else {
                tvProductPrice.setVisibility(View.GONE);
                sprQuantity.setVisibility(View.VISIBLE);
                tvPrimeProductPrice.setVisibility(View.GONE);
                sprPrimeQuantity.setVisibility(View.VISIBLE);
                prime.getBackground().setAlpha(0);
            }


            // A new adapter over the current list, so the spinner shows the sizes of the product
            // that just loaded.
            QuantityAdapter adapter = new QuantityAdapter(this, R.layout.screen_quantity, quantityList);

            sprQuantity.setAdapter(adapter);

            // In the non-prime layout this replaces the activity as the spinner's listener, and
            // shows the chosen size's count as the activity's onItemSelected does. In the prime
            // layout the activity stays the listener.
            sprQuantity.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    Quantity quantity=quantityList.get(position);
                    tvProductCounter.setText(String.valueOf(quantity.getCount()));
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });



            // This branch sets no selection listener on sprPrimeQuantity.
            QuantityPrimeAdapter primeAdapter = new QuantityPrimeAdapter(this, R.layout.screen_quantity, quantityList);
            sprPrimeQuantity.setAdapter(primeAdapter);



        }

    }

    /**
     * Offline, it opens the no-connection screen. Online, it asks the API for the product with
     * REQUEST_PRODUCT, productID and the user id. A body lays out the screen, and a missing body
     * or a failed call goes to onFailed.
     */
    private void getProduct() {

        if (!NetworkConnection.isConnected(this)) {
            startRetryScreen(NoConnectionActivity.class, REQUEST_NO_NETWORK);
        } else {

            ApiDao apiDao = ApiClient.getClient().create(ApiDao.class);

            Call<Product> call = apiDao.getProduct(AppConstantsUtils.REQUEST_PRODUCT, productID, AccountUtils.getUserID(this));
            call.enqueue(new retrofit2.Callback<Product>() {
                @Override
                public void onResponse(@NonNull Call<Product> call, @NonNull retrofit2.Response<Product> response) {

                    product = response.body();

                    // Retrofit gives a null body for a non-successful HTTP response, which leads
                    // to the error toast and not the failed screen.
                    if (product != null) {
                        setResponseValue();
                    } else {
                        onFailed(REQUEST_NETWORK_FAILED);
                    }
                }

                @Override
                public void onFailure(@NonNull Call<Product> call, @NonNull Throwable t) {
                    // Passes 3, which is REQUEST_NETWORK_FAILED + 1, so onFailed takes its screen
                    // branch and not its toast branch.
                    onFailed(REQUEST_NETWORK_FAILED + 1);
                }
            });
        }
    }

    /**
     * A resultCode of 2 shows the error_invalid_json toast and the user stays on this screen. Any
     * other value opens the failed screen under request code 2.
     */
    private void onFailed(int resultCode) {
        if (resultCode == REQUEST_NETWORK_FAILED) {
            ToastMessage.onToast(this, getString(R.string.error_invalid_json), ToastMessage.ERROR);
        } else {
            startRetryScreen(NetworkFailedActivity.class, REQUEST_NETWORK_FAILED);
        }
    }

    /**
     * Opens the no-connection or failed screen unless one is already open.
     */
    private void startRetryScreen(Class<? extends Activity> screen, int requestCode) {
        if (!isRetryScreenOpen) {
            // Set before the screen starts, so the checks that follow in the same pass skip it.
            // For example, when offline, the getUserStatus in onCreate opens the screen and the
            // three requests in the first onStart open nothing.
            isRetryScreenOpen = true;
            startActivityForResult(new Intent(this, screen), requestCode);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // onRestart runs before onStart, so the flag is ready there. Coming back from the cart or
        // the home screen leaves isRetryScreenOpen false, so onStart loads as usual.
        isBackFromRetryScreen = isRetryScreenOpen;
        isRetryScreenOpen = false;
    }

    /**
     * Offline, it opens the no-connection screen. Online, it posts "addcart" with the user,
     * product and selected size id, and on success asks for the cart status to refresh the badge
     * and total. The reply body is not read, and errors are ignored, so the local increment stays.
     */
    private void addIntoCartHttpsRequest() {
        if (!NetworkConnection.isConnected(this)) {
            startRetryScreen(NoConnectionActivity.class, REQUEST_NO_NETWORK);
        } else {

            String url = getString(R.string.web_url);
            StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    sendCartCountHttpsRequest();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put(getString(R.string.post_request), "addcart");
                    params.put(getString(R.string.post_user_id), String.valueOf(AccountUtils.getUserID(ProductDetailActivity.this)));
                    params.put(getString(R.string.post_product_id), String.valueOf(productID));
                    // The selection is read when Volley builds the parameters, so it is the size
                    // selected at that time.
                    int position = sprQuantity.getSelectedItemPosition();
                    Quantity quantity = quantityList.get(position);
                    params.put(getString(R.string.post_quantity_id), String.valueOf(quantity.getId()));
                    return params;
                }
            };
            DefaultRetryPolicy policy = new DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
            request.setTag(TAG);
            request.setRetryPolicy(policy);
            ApplicationRequest.getInstance(this).addToRequestQueue(request);
        }
    }

    /**
     * Works like addIntoCartHttpsRequest but posts "decrementcart", with the same parameters and
     * the same cart status refresh on success.
     */
    private void decrementCartHttpsRequest() {
        if (!NetworkConnection.isConnected(this)) {
            startRetryScreen(NoConnectionActivity.class, REQUEST_NO_NETWORK);
        } else {
            String url = getString(R.string.web_url);
            StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    sendCartCountHttpsRequest();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put(getString(R.string.post_request), "decrementcart");
                    params.put(getString(R.string.post_user_id), String.valueOf(AccountUtils.getUserID(ProductDetailActivity.this)));
                    params.put(getString(R.string.post_product_id), String.valueOf(productID));
                    int position = sprQuantity.getSelectedItemPosition();
                    Quantity quantity = quantityList.get(position);
                    params.put(getString(R.string.post_quantity_id), String.valueOf(quantity.getId()));
                    return params;
                }
            };
            DefaultRetryPolicy policy = new DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
            request.setTag(TAG);
            request.setRetryPolicy(policy);
            ApplicationRequest.getInstance(this).addToRequestQueue(request);
        }
    }

    @Override
    protected void onStart() {
        // onStart also runs right after onCreate, so on first launch the status and product are
        // each requested twice. The cart count is fetched every time the screen comes back to the
        // front. The return from the retry screen loads nothing here: onActivityResult does.
        if (!isBackFromRetryScreen)
            getUserStatus();
        super.onStart();
        if (isBackFromRetryScreen) {
            // Cleared here so the next return from any other screen loads as usual.
            isBackFromRetryScreen = false;
            return;
        }
        getProduct();
        sendCartCountHttpsRequest();
    }

    /**
     * Any other result, such as a cancel from the retry screen, reloads nothing and the screen
     * keeps what it showed.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // An OK result from the no-connection or failed screen loads the screen again.
        if ((requestCode == REQUEST_NO_NETWORK || requestCode == REQUEST_NETWORK_FAILED) && resultCode == RESULT_OK) {
            getUserStatus();
            getProduct();
            sendCartCountHttpsRequest();
        }
    }

    /**
     * Offline, it opens the no-connection screen. Online, it posts "cart_status" with the user and
     * city ids and reads the count and total from the reply.
     */
    private void sendCartCountHttpsRequest() {
        if (!NetworkConnection.isConnected(this)) {
            startRetryScreen(NoConnectionActivity.class, REQUEST_NO_NETWORK);
        } else {
            String url = getString(R.string.web_url);
            StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {

                        JSONObject jsonResponse = new JSONObject(response);
                        // If the count parses but the total key is missing, cartCount is already
                        // updated while totalAmount keeps its old value. setCartCount and
                        // onUpdateView are then skipped, so the views still show the old numbers.
                        cartCount = jsonResponse.getInt(getString(R.string.post_count));
                        totalAmount = jsonResponse.getDouble(getString(R.string.post_total));
                        AccountUtils.setCartCount(ProductDetailActivity.this, cartCount);
                        onUpdateView();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put(getString(R.string.post_request), "cart_status");
                    params.put(getString(R.string.post_user_id), String.valueOf(AccountUtils.getUserID(ProductDetailActivity.this)));
                    params.put(getString(R.string.post_city_id), String.valueOf(AccountUtils.getCityID(ProductDetailActivity.this)));
                    return params;
                }
            };

            DefaultRetryPolicy policy = new DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
            request.setTag(TAG);
            request.setRetryPolicy(policy);
            ApplicationRequest.getInstance(this).addToRequestQueue(request);

        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Replies that would reach the closed screen are dropped.
        ApplicationRequest.getInstance(this).cancelPendingRequests(TAG);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // quantityList is set before any adapter is given to sprQuantity, so a selection always
        // has a list to index.
        tvProductCounter.setText(String.valueOf(quantityList.get(position).getCount()));
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}

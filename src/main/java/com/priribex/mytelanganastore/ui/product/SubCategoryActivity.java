/*
 * Shows one category's page: a looping banner built from the category's images, above a
 * SubCategoryFragment that receives the same intent extras, plus an options menu with search and a
 * cart item that shows a count badge. onCreate reads the category from the launching intent, and
 * both initViews and the toolbar title depend on it. Each onStart posts a cart_status request; its
 * reply saves the cart count and, once onPrepareOptionsMenu has created the cart item, redraws
 * that item's badge. Every request is tagged with TAG, so onStop cancels any still pending when
 * the activity leaves the screen.
 */
package com.priribex.mytelanganastore.ui.product;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.SearchView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.priribex.mytelanganastore.R;
import com.priribex.mytelanganastore.custom.MTSGlideApp;
import com.priribex.mytelanganastore.customview.BannerView;
import com.priribex.mytelanganastore.data.network.model.Category;
import com.priribex.mytelanganastore.fragment.SubCategoryFragment;
import com.priribex.mytelanganastore.helper.ApplicationRequest;
import com.priribex.mytelanganastore.ui.NoConnectionActivity;
import com.priribex.mytelanganastore.ui.cart.CartActivity;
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

/**
 * SubCategoryActivity
 * Used to display the product under each sub category
 */

public class SubCategoryActivity extends AppCompatActivity {

    /**
     * Tag put on each cart request so that onStop cancels only this activity's pending requests in
     * the shared queue.
     */
    private static final String TAG = SubCategoryActivity.class.getSimpleName();
    /**
     * Request code passed when sendCartCountHttpsRequest opens NoConnectionActivity.
     */
    private static final int REQUEST_NO_NETWORK = 1;
    /**
     * Category taken from the intent extras; initViews and the toolbar title read it, so it must
     * be set before either runs.
     */
    private Category category;
    private SearchView mSearchView;
    /**
     * Cart menu item, null until onPrepareOptionsMenu first adds it.
     */
    private MenuItem cart;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_app_bar);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // The key is a string resource, so the launching code must store the Category under
            // that same resource string.
            category = bundle.getParcelable(getString(R.string.param_category));
            // initViews runs only when extras exist, because it reads the category's image fields
            // for the banner.
            initViews();
        }
        setSupportActionBar(findViewById(R.id.toolbar));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(category.getName());
        }
        // After recreation the fragment manager restores the existing fragment, so adding another
        // here would stack a second copy in fl_container.
        if (savedInstanceState == null) {
            SubCategoryFragment fragment = new SubCategoryFragment();
            // The fragment receives the whole extras bundle, including the same category.
            fragment.setArguments(bundle);
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transition = fragmentManager.beginTransaction();
            transition.add(R.id.fl_container, fragment);
            transition.commit();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, not only the first, so the badge is refreshed each time the
        // activity becomes visible again.
        sendCartCountHttpsRequest();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.main_option_menu, menu);
        MenuItem mMenuItem = menu.findItem(R.id.action_search);
        // The cast relies on the search item's action view being the framework SearchView that
        // this file imports.
        mSearchView = (SearchView) mMenuItem.getActionView();
        setupSearchView();
        return true;
    }

    private void setupSearchView() {
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        if (searchManager != null) {
            List<SearchableInfo> searchables = searchManager.getSearchablesInGlobalSearch();
            SearchableInfo info = searchManager.getSearchableInfo(getComponentName());
            // The activity's own searchable info is the default, but any global searchable whose
            // suggest authority starts with "applications" replaces it; when several match, the
            // last one in the list wins.
            for (SearchableInfo inf : searchables) {
                if (inf.getSuggestAuthority() != null && inf.getSuggestAuthority().startsWith("applications")) {
                    info = inf;
                }
            }
            mSearchView.setSearchableInfo(info);
        }
        // Set even when no SearchManager is available, so the keyboard still shows a search
        // action.
        mSearchView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The null check stops repeated prepare calls from adding a second cart item.
        MenuItem item = menu.findItem(Constants.ACTION_CART_MENU_ID);
        if (item == null) {
            cart = menu.add(0, Constants.ACTION_CART_MENU_ID, 2, getString(R.string.cart));
            // The badge starts from the count AccountUtils last stored, so before this start's
            // reply arrives it shows the last known value.
            cart.setIcon(Extra.buildCounterDrawable(this, AccountUtils.getCartCount(this)));
            cart.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow enabled in onCreate closes the page through onBackPressed, so it
            // finishes with the same transition handling.
            case android.R.id.home:
                onBackPressed();
                return true;
            case Constants.ACTION_CART_MENU_ID:
                startActivity(new Intent(this, CartActivity.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void initViews() {
        // Each of up to three non-empty image URLs, in the order image1, image2, image3, becomes
        // one banner item; titles are empty because titles are disabled below.
        List<BannerView.BannerItem> bannerItemList = new ArrayList<>();
        if (category.getImage1() != null && !category.getImage1().equals("")) {
            bannerItemList.add(new BannerView.BannerItem("", category.getImage1()));
        }
        if (category.getImage2() != null && !category.getImage2().equals("")) {
            bannerItemList.add(new BannerView.BannerItem("", category.getImage2()));
        }
        if (category.getImage3() != null && !category.getImage3().equals("")) {
            bannerItemList.add(new BannerView.BannerItem("", category.getImage3()));
        }
        // With no usable images a single fixed image URL is used, so the banner never gets an
        // empty list; for example image1 null and image2 and image3 both "" give just that one
        // item.
        if (bannerItemList.isEmpty()) {
            bannerItemList.add(new BannerView.BannerItem("", "https://www.ledr.com/colours/white.jpg"));
        }
        BannerView bannerView = findViewById(R.id.banner_view);
        bannerView.setTitleEnabled(false);
        bannerView.setBannerItems(bannerItemList);
        // The loop starts only after the items are set.
        bannerView.startLoop();
        bannerView.setOnItemClickListener(new BannerView.OnItemClickListener() {
            @Override
            public void onClick(int position) {

            }
        });
        // Each banner URL is loaded into its ImageView with MTSGlideApp, using the view's own
        // context.
        bannerView.setImageLoadder(new BannerView.ImageLoader() {
            @Override
            public void loadImage(ImageView imageView, String url) {
                MTSGlideApp.with(imageView.getContext())
                        .load(url)
                        .into(imageView);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Reverses any activity transition before finishing; with no transition it behaves like a
        // plain finish.
        supportFinishAfterTransition();
    }

    private void sendCartCountHttpsRequest() {
        // When offline, NoConnectionActivity opens and no request is sent, so the badge keeps the
        // stored count.
        if (!NetworkConnection.isConnected(this)) {
            Intent intent = new Intent(this, NoConnectionActivity.class);
            startActivityForResult(intent, REQUEST_NO_NETWORK);
            return;
        }
        String url = getString(R.string.web_url);
        StringRequest request = new StringRequest(Request.Method.POST,
                url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // The reply must be a JSON object with an integer under the post_count key;
                    // non-JSON text or a missing key lands in the catch, leaving the icon and the
                    // stored count unchanged.
                    int cartCount = jsonObject.getInt(getString(R.string.post_count));
                    // Before the menu is made there is no cart item; the menu takes the count
                    // when it is.
                    if (cart != null)
                        cart.setIcon(Extra.buildCounterDrawable(SubCategoryActivity.this, cartCount));
                    // Saved so that a menu created later starts from this count.
                    AccountUtils.setCartCount(SubCategoryActivity.this, cartCount);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        },
                new Response.ErrorListener() {
                    // Network failures are ignored, so the badge and the stored count stay as they
                    // were.
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(getString(R.string.post_request), "cart_status");
                params.put(getString(R.string.post_user_id), String.valueOf(AccountUtils.getUserID(SubCategoryActivity.this)));
                params.put(getString(R.string.post_city_id), String.valueOf(AccountUtils.getCityID(SubCategoryActivity.this)));
                return params;
            }
        };

        // 30 000 ms socket timeout, with Volley's default retry count and backoff multiplier.
        int MY_SOCKET_TIMEOUT_MS = 30 * 1000;
        DefaultRetryPolicy policy = new DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        request.setTag(TAG);
        request.setRetryPolicy(policy);
        ApplicationRequest.getInstance(this).addToRequestQueue(request);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancelling here means no late reply updates the menu after the activity stops; the next
        // onStart sends a fresh request.
        ApplicationRequest.getInstance(this).cancelPendingRequests(TAG);
    }
}

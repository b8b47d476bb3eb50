package com.priribex.mytelanganastore.ui;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.priribex.mytelanganastore.R;
import com.priribex.mytelanganastore.custom.MTSGlideApp;
import com.priribex.mytelanganastore.customview.BannerView;
import com.priribex.mytelanganastore.fragment.CategoryFragment;
import com.priribex.mytelanganastore.helper.ApplicationRequest;
import com.priribex.mytelanganastore.ui.cart.CartActivity;
import com.priribex.mytelanganastore.ui.cart.CouponListActivity;
import com.priribex.mytelanganastore.ui.login.LoginActivity;
import com.priribex.mytelanganastore.ui.order.OrderHistoryActivity;
import com.priribex.mytelanganastore.ui.profile.ProfileActivity;
import com.priribex.mytelanganastore.ui.refer.ReferralCodeActivity;
import com.priribex.mytelanganastore.ui.subscrption.SubscrptionActivity;
import com.priribex.mytelanganastore.ui.wallet.WalletActivity;
import com.priribex.mytelanganastore.utils.AccountUtils;
import com.priribex.mytelanganastore.utils.Constants;
import com.priribex.mytelanganastore.utils.ErrorSnackBar;
import com.priribex.mytelanganastore.utils.Extra;
import com.priribex.mytelanganastore.utils.NetworkConnection;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Home screen. It sends users without an account to login and users without a saved area to
 * AreaActivity. It also shows the saved city banners and keeps the cart badge, subscription id and
 * expiry date in AccountUtils in step with the server.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, View.OnClickListener {
    private static final String TAG = MainActivity.class.getSimpleName();
    private static final int REQUEST_NO_NETWORK = 1, REQUEST_NETWORK_FAILED = 2;
    private LinearLayout llSubscribe;
    private static final long TIME_DELAY = 2000;
    private long backPressed;
    private MenuItem cart;
    private int cartItemCount;
    private SearchView mSearchView;
    private String expDate;
    private  int sub_id;
    /**
     * Set from the moment the no-connection screen opens until the screen restarts, so that the
     * requests that fail together open it once.
     */
    private boolean isRetryScreenOpen;
    /**
     * Set on the restart that returns from that screen. Its result, not the onStart that follows,
     * decides whether to load again.
     */
    private boolean isBackFromRetryScreen;


    private ImageView ivSubscriptionBanner;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getPreferenceData();

        FirebaseMessaging.getInstance().subscribeToTopic("news");
        FirebaseMessaging.getInstance().subscribeToTopic("offer");
        FirebaseMessaging.getInstance().subscribeToTopic("advertisement");
        // finish() does not end onCreate, so the setup below still runs for this instance before
        // it is destroyed.
        if (!AccountUtils.hasActiveAccount(this)) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        } else {
            if (AccountUtils.getAreaName(this).isEmpty()) {
                startActivity(new Intent(this, AreaActivity.class));
                finish();
            }
        }
        getExpiryDate();
        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView tvArea = toolbar.findViewById(R.id.tv_area);
        TextView tvCity = toolbar.findViewById(R.id.tv_city);
        ivSubscriptionBanner = findViewById(R.id.subbanner);
        ivSubscriptionBanner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(MainActivity.this,SubscrptionActivity.class);
                startActivity(i);
            }
        });

        tvArea.setText(AccountUtils.getAreaName(this));
        tvCity.setText(AccountUtils.getCityName(this));
        tvArea.setOnClickListener(this);
        tvCity.setOnClickListener(this);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(true);
        }
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = findViewById(R.id.nav_view);
        View header = navigationView.getHeaderView(0);
        llSubscribe = header.findViewById(R.id.subscribe);
        llSubscribe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(MainActivity.this,SubscrptionActivity.class);

                startActivity(i);
            }
        });

        navigationView.setNavigationItemSelectedListener(this);
        // On recreation the fragment manager restores CategoryFragment itself, so adding it again
        // would stack a second copy in fl_container.
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.fl_container, new CategoryFragment());
            transaction.commit();
        }
        initViews();

    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            // Exit only on a second back press within TIME_DELAY
            if (backPressed + TIME_DELAY > System.currentTimeMillis())
                super.onBackPressed();
            else
                ErrorSnackBar.onBackExit(this, drawer);
            // Stamped on every press outside the drawer. Presses at t and t+1500 ms exit, while
            // presses at t and t+2500 ms only show the snackbar again.
            backPressed = System.currentTimeMillis();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // onPrepareOptionsMenu runs each time the menu is shown, so the cart item is added only
        // once and its badge is later updated through the cart field.
        if (menu.findItem(Constants.ACTION_CART_MENU_ID) == null) {
            cart = menu.add(Menu.NONE, Constants.ACTION_CART_MENU_ID, 2, getString(R.string.cart));
            cart.setIcon(Extra.buildCounterDrawable(this, cartItemCount));
            cart.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != Constants.ACTION_CART_MENU_ID) {
            return super.onOptionsItemSelected(item);
        }
        startActivity(new Intent(this, CartActivity.class));
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.main_option_menu, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        mSearchView = (SearchView) searchItem.getActionView();
        setupSearchView();
        return true;
    }

    private void setupSearchView() {
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        if (searchManager != null) {
            // A global-search searchable whose suggest authority starts with "applications" is
            // preferred, and the last match wins. Otherwise this activity's own searchable info is
            // used.
            List<SearchableInfo> searchables = searchManager.getSearchablesInGlobalSearch();
            SearchableInfo info = searchManager.getSearchableInfo(getComponentName());
            for (SearchableInfo inf : searchables) {
                if (inf.getSuggestAuthority() != null && inf.getSuggestAuthority().startsWith("applications")) {
                    info = inf;
                }
            }
            mSearchView.setSearchableInfo(info);
        }
        mSearchView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
        int menuItemId = menuItem.getItemId();
        if (menuItemId == R.id.nav_home) {
            replaceFragment(new CategoryFragment());
        } else if (menuItemId == R.id.nav_order_history) {
            startActivity(new Intent(this, OrderHistoryActivity.class));
        } else if (menuItemId == R.id.nav_profile) {
            startActivity(new Intent(this, ProfileActivity.class));
        } else if (menuItemId == R.id.nav_other) {
            String url = getString(R.string.url_other_web_page);
            Intent intent = new Intent(this, OtherActivity.class);
            intent.putExtra(getString(R.string.param_url), url);
            startActivity(intent);
        } else if (menuItemId == R.id.nav_wallet) {
            startActivity(new Intent(this, WalletActivity.class));
        } else if (menuItemId == R.id.nav_share) {
            onShareLink();
        } else if (menuItemId == R.id.nav_offer) {
            Intent intent = new Intent(this, CouponListActivity.class);
            intent.putExtra(getString(R.string.param_from_cart), false);
            startActivity(intent);
        } else if (menuItemId == R.id.nav_refer) {
            startActivity(new Intent(this, ReferralCodeActivity.class));
        } else if (menuItemId == R.id.nav_logout) {
            onLogout();
        }
        // The drawer closes after every item, including the ones that start another activity.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    private void getPreferenceData() {
        cartItemCount = AccountUtils.getCartCount(this);
    }

    private void replaceFragment(Fragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fl_container, fragment);
        transaction.commit();
    }
    private void getExpiryDate() {
        if (!NetworkConnection.isConnected(this)) {
            startRetryScreen();
            return;
        }
        final String web_url = getString(R.string.web_url);
        // POST with form fields from getParams, and the reply is read as a JSON object holding
        // "expire_date". A parse failure is only logged and leaves the stored values untouched.
        // Network errors are ignored.
        StringRequest request = new StringRequest(Request.Method.POST, web_url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            expDate = jsonObject.getString("expire_date");
                            setPreferences();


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
                params.put(getString(R.string.post_request), "exp_date");

                params.put(getString(R.string.post_user_id), String.valueOf(AccountUtils.getUserID(MainActivity.this)));

                return params;
            }
        };
        // 30000 ms timeout, one retry, backoff multiplier 1. Volley grows the timeout by timeout ×
        // multiplier, so the retry waits 60000 ms and a request can take about 90 s before it
        // fails.
        DefaultRetryPolicy policy = new DefaultRetryPolicy(30000, 1, 1f);
        // The TAG lets onStop cancel this request so its listener does not run after the activity
        // stops.
        request.setTag(TAG);
        request.setRetryPolicy(policy);
        ApplicationRequest.getInstance(this).addToRequestQueue(request);
    }

    private void initViews() {
        List<BannerView.BannerItem> bannerItemList = new ArrayList<>();
        // This is the set AreaActivity saved for the chosen city.
        Set<String> imageList = AccountUtils.getBannerImages(this);
        for (String imgUrl : imageList) {
            BannerView.BannerItem bannerItem = new BannerView.BannerItem("", imgUrl);
            bannerItemList.add(bannerItem);
        }
        // An empty set falls back to one placeholder image, so the banner view always has at least
        // one item to loop.
        if (bannerItemList.isEmpty()) {
            BannerView.BannerItem bannerItem = new BannerView.BannerItem("", "https://www.ledr.com/colours/white.jpg");
            bannerItemList.add(bannerItem);
        }
        BannerView banner = findViewById(R.id.banner_view);
        banner.setTitleEnabled(false);
        banner.setBannerItems(bannerItemList);
        banner.startLoop();
        banner.setOnItemClickListener(new BannerView.OnItemClickListener() {
            @Override
            public void onClick(int position) {

            }
        });
        banner.setImageLoadder(new BannerView.ImageLoader() {
            @Override
            public void loadImage(ImageView targetImageView, String bannerImageUrl) {

                MTSGlideApp.with(targetImageView.getContext()).load(bannerImageUrl).into(targetImageView);
            }
        });
    }
    @Override
    protected void onStart() {
        // Cart count and subscription id are refreshed every time the screen becomes visible,
        // while the expiry date is fetched only in onCreate. The return from the no-connection
        // screen leaves them to onActivityResult.
        super.onStart();
        if (isBackFromRetryScreen) {
            isBackFromRetryScreen = false;
            return;
        }
        sendCartCountHttpsRequest();
        sendSubStatusHttpsRequest();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        isBackFromRetryScreen = isRetryScreenOpen;
        isRetryScreenOpen = false;
    }

    /**
     * Opens the no-connection screen unless it is already open.
     */
    private void startRetryScreen() {
        if (!isRetryScreenOpen) {
            isRetryScreenOpen = true;
            startActivityForResult(new Intent(this, NoConnectionActivity.class), REQUEST_NO_NETWORK);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // super hands a fragment's results on to it; this screen itself repeats its requests
        // after NoConnectionActivity returns RESULT_OK.
        super.onActivityResult(requestCode, resultCode, data);
        if ((requestCode == REQUEST_NO_NETWORK || requestCode == REQUEST_NETWORK_FAILED) && resultCode == Activity.RESULT_OK) {
            getExpiryDate();
            sendCartCountHttpsRequest();
            sendSubStatusHttpsRequest();
        }
    }
    private void sendCartCountHttpsRequest() {
        if (!NetworkConnection.isConnected(this)) {
            startRetryScreen();
            return;
        }
        final String web_url = getString(R.string.web_url);
        StringRequest request = new StringRequest(Request.Method.POST, web_url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            cartItemCount = jsonObject.getInt(getString(R.string.post_count));
                            // Before the menu is made there is no cart item; the menu takes the count
                            // when it is.
                            if (cart != null)
                                cart.setIcon(Extra.buildCounterDrawable(MainActivity.this, cartItemCount));
                            setPreferences();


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
                params.put(getString(R.string.post_city_id), String.valueOf(AccountUtils.getCityID(MainActivity.this)));
                params.put(getString(R.string.post_user_id), String.valueOf(AccountUtils.getUserID(MainActivity.this)));

                return params;
            }
        };
        DefaultRetryPolicy policy = new DefaultRetryPolicy(30000, 1, 1f);
        request.setTag(TAG);
        request.setRetryPolicy(policy);
        ApplicationRequest.getInstance(this).addToRequestQueue(request);
    }
    /**
     * Asks for "sub_status". The integer under the post_subid key of the reply becomes sub_id.
     */
    private void sendSubStatusHttpsRequest() {
        if (!NetworkConnection.isConnected(this)) {
            startRetryScreen();
            return;
        }
        final String web_url = getString(R.string.web_url);
        StringRequest request = new StringRequest(Request.Method.POST, web_url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            sub_id = jsonObject.getInt(getString(R.string.post_subid));
                            setPreferences();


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
                params.put(getString(R.string.post_request), "sub_status");

                params.put(getString(R.string.post_user_id), String.valueOf(AccountUtils.getUserID(MainActivity.this)));

                return params;
            }
        };
        DefaultRetryPolicy policy = new DefaultRetryPolicy(30000, 1, 1f);
        request.setTag(TAG);
        request.setRetryPolicy(policy);
        ApplicationRequest.getInstance(this).addToRequestQueue(request);
    }

    @Override
    public void onStop() {
        super.onStop();
        ApplicationRequest.getInstance(this).cancelPendingRequests(TAG);
    }

    private void setPreferences() {
        // Each of the three responses calls this and writes all three values. A field whose
        // response has not arrived yet is saved as it currently stands: the cart count read in
        // onCreate, sub_id 0, expDate null.
        AccountUtils.setCartCount(this, cartItemCount);
        AccountUtils.setSubscriptionID(this,String.valueOf(sub_id));
        AccountUtils.setSubscriptionDate(this, expDate);
    }


    @Override
    public void onClick(View v) {
        // Both the area and city labels open AreaActivity. Submitting there replaces this activity
        // with a new MainActivity in a cleared task.
        startActivity(new Intent(this, AreaActivity.class));
        overridePendingTransition(R.anim.enter_top, R.anim.exit_top);
    }

    private void onShareLink() {
        Intent intent = new Intent();
        intent.setAction((Intent.ACTION_SEND));
        intent.putExtra(Intent.EXTRA_TEXT, "My Telangana Store are ready to deliver all " +
                "store product at your home. Get it from https://play.google.com/store/apps/details?id=com.priribex.mytelanganastore");
        intent.setType("text/plain");
        startActivity(Intent.createChooser(intent, getResources().getText(R.string.share_by)));
    }

    private void onLogout() {
        // User details are cleared before the task is cleared, so the new LoginActivity and any
        // later MainActivity see no active account.
        AccountUtils.clearActiveUserDetails(this);
        Intent intent = new Intent(this, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}

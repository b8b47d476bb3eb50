/*
 * Shows the signed-in user's cart from the server, lets the user change quantities, remove rows
 * and choose a coupon and delivery address, and passes the computed total on to payment. Each
 * start sends three independent loads: a status value, the shipping charge with its free-shipping
 * threshold, and the cart rows. Each reply stores its values in shared fields and then calls
 * updateTotal, which recomputes the discount, shipping and total from those fields and rewrites
 * every amount label. Row taps travel from CartViewHolder through onItemClick to POST requests;
 * their replies either change subTotal by one unit price or reload the whole list. All requests
 * carry TAG and are cancelled in onStop, and connection or request failures open a retry screen
 * whose RESULT_OK result reloads the data.
 */
package com.priribex.mytelanganastore.ui.cart;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.NavUtils;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.priribex.mytelanganastore.R;
import com.priribex.mytelanganastore.custom.MTSGlideApp;
import com.priribex.mytelanganastore.data.db.model.Address;
import com.priribex.mytelanganastore.data.network.ApiClient;
import com.priribex.mytelanganastore.data.network.ApiDao;
import com.priribex.mytelanganastore.data.network.model.CartProduct;
import com.priribex.mytelanganastore.helper.ApplicationRequest;
import com.priribex.mytelanganastore.listener.OnItemClickListener;
import com.priribex.mytelanganastore.ui.NetworkFailedActivity;
import com.priribex.mytelanganastore.ui.NoConnectionActivity;
import com.priribex.mytelanganastore.ui.product.ProductDetailActivity;
import com.priribex.mytelanganastore.utils.AccountUtils;
import com.priribex.mytelanganastore.utils.NetworkConnection;
import com.priribex.mytelanganastore.utils.ToastMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;

/**
 * Handles two kinds of taps: row taps come from the adapter through onItemClick, and taps on the
 * coupon, address, pay and empty-state views come through onClick.
 */
public class CartActivity extends AppCompatActivity implements OnItemClickListener, View.OnClickListener {

    /**
     * Put on every Volley request sent from this screen, so that onStop can cancel them all with
     * one call.
     */
    private static final String TAG = CartActivity.class.getSimpleName();

    /**
     * Request codes for startActivityForResult, which onActivityResult branches on; the first two
     * share one branch that reloads the data when the screen returns RESULT_OK.
     */
    private static final int REQUEST_NO_NETWORK = 1;
    private static final int REQUEST_NETWORK_FAILED = 2;
    private static final int REQUEST_DELIVERY_ADDRESS = 3;
    private static final int REQUEST_COUPON_CODE = 4;

    private LinearLayout llEmptyState;
    private LinearLayout llCartItemsPayment;
    private LinearLayout llCouponDiscount;
    private TextView tvAddress, tvSubtotal, tvShippingCharge, tvShippingOffer, tvTotal;
    private TextView tvCouponCode, tvCouponDiscount;
    /**
     * The adapter holds this same list rather than a copy, so clearing and refilling itemList and
     * then calling notifyDataSetChanged in updateView is how new rows appear.
     */
    private CartAdapter adapter;
    private ArrayList<CartProduct> itemList;
    private Button btnProceedToPay;
    /**
     * Null until an address comes back from the address list; while it is null, the pay button
     * opens that list instead of payment and its label asks for an address.
     */
    private Address address;

    /**
     * subTotal is the sum of the row amounts before discount and shipping; total is the value
     * updateTotal last computed, and it is what gets sent to payment.
     */
    private double subTotal, total;
    /**
     * The server's charge, applied only when the discounted subtotal is below
     * baseAmountOfShippingFree. Both stay 0 until the shipping reply arrives, so until then any
     * subtotal of 0 or more counts as free shipping.
     */
    private double shippingCharge = 0;
    private double baseAmountOfShippingFree = 0;
    /**
     * A couponID of 0 means no coupon has been chosen; couponAmount and couponDiscountPercent are
     * then also 0, so the discount in updateTotal works out to 0.
     */
    private int couponDiscountPercent = 0;
    private int couponID = 0;
    /**
     * Read once in onCreate and sent by the two remove requests; the other requests read the user
     * id from AccountUtils again each time they are sent.
     */
    private int userID;


    /**
     * Holds the status value from the getSubscriptionStatus reply. While it is 0, updateTotal adds
     * the shipping charge to the total; any other value leaves shipping out and hides the shipping
     * charge view.
     */
    private int substatus = 0;
    /**
     * Set while a no-connection or failed screen is open, so that the requests that fail together
     * open it once. Its result, not the onStart that follows it, decides whether to load again.
     */
    private boolean isRetryScreenOpen;




    /**
     * Both come from the coupon screen's result bundle; couponAmount is the lowest subtotal at
     * which the percent discount applies.
     */
    private String couponCode = "";
    private double couponAmount = 0;


    /**
     * Sets up the views and the adapter but sends no requests; loading starts in onStart, which
     * runs after this and again whenever the screen comes back.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cart);


        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        initializeViews();
        initializeRecyclerView();
        getPreferenceData();

    }

    /**
     * Posts the user id and stores the status value from the reply in substatus. A failed request
     * is ignored and an unreadable reply is only printed, so substatus keeps its last value, 0 at
     * first, and shipping stays in the total.
     */
    private void getSubscriptionStatus() {

        if(!NetworkConnection.isConnected(CartActivity.this)) {
            startRetryScreen(NoConnectionActivity.class, REQUEST_NO_NETWORK);
            return;
        }

        String url = getString(R.string.web_url);

        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                try {

                    JSONObject object = new JSONObject(response);



                    substatus = object.getInt(getString(R.string.sub_status));
                    // A reply that comes after the cart's sets the total again.
                    updateTotal();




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
                // The request parameter's value selects the server action; every request here
                // posts to the same web_url and differs only in this value and the ids sent with
                // it.
                params.put(getString(R.string.post_request), "sub_state");
                params.put(getString(R.string.post_user_id), String.valueOf(AccountUtils.getUserID(CartActivity.this)));

                return params;
            }
        };

        // Waits up to 30 seconds per attempt, with Volley's default retry count and backoff; every
        // request below uses the same policy.
        DefaultRetryPolicy policy = new DefaultRetryPolicy(30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);

        request.setTag(TAG);
        request.setRetryPolicy(policy);
        ApplicationRequest.getInstance(this).addToRequestQueue(request);
    }

    private void getPreferenceData() {
        userID = AccountUtils.getUserID(this);

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Any other start, the first one included, goes on to send all three loads.
        if (isRetryScreenOpen) {
            isRetryScreenOpen = false;
            return;
        }

        // The subscription state and shipping charge load with the cart, as onStop cancels them.
        getSubscriptionStatus();
        // Replies can arrive in any order; each one that affects the amounts calls updateTotal, so
        // whichever reply comes last recomputes using every value loaded so far.
        onShippingChargeHttpsRequest();
        getCartProductList();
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
     * Looks up the views that updateTotal and updateView write to; onCreate runs this before
     * onStart sends any request, so the views exist before a reply arrives.
     */
    private void initializeViews() {

        llEmptyState = findViewById(R.id.ll_empty_state);
        llCartItemsPayment = findViewById(R.id.ll_cart_items_payment);
        llCouponDiscount = findViewById(R.id.ll_coupon_discount);

        TextView btnEmptyStatus = findViewById(R.id.tv_empty_operation);
        btnEmptyStatus.setOnClickListener(this);

        LinearLayout llApplyCoupon = findViewById(R.id.ll_apply_coupon);
        TextView tvChange = findViewById(R.id.tv_change);

        tvCouponCode = findViewById(R.id.tv_coupon_code);
        tvCouponDiscount = findViewById(R.id.tv_coupon_discount);
        tvAddress = findViewById(R.id.tv_address);
        tvSubtotal = findViewById(R.id.tv_subtotal);
        tvShippingCharge = findViewById(R.id.tv_shipping_charge);
        tvShippingOffer = findViewById(R.id.tv_shipping_offer);
        tvTotal = findViewById(R.id.tv_total);

        btnProceedToPay = findViewById(R.id.btn_proceed_to_pay);
        btnProceedToPay.setOnClickListener(this);

        llApplyCoupon.setOnClickListener(this);
        tvChange.setOnClickListener(this);
    }

    private void initializeRecyclerView() {

        RecyclerView recyclerView = findViewById(R.id.rv_list);
        recyclerView.setHasFixedSize(true);
        final RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        itemList = new ArrayList<>();
        adapter = new CartAdapter(this, itemList);
        recyclerView.setAdapter(adapter);

    }

    /**
     * Handles results from the retry screens, the address list and the coupon list. Only RESULT_OK
     * changes anything; a cancelled screen leaves the cart as it was.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == REQUEST_NO_NETWORK || requestCode == REQUEST_NETWORK_FAILED) {

            if (resultCode == Activity.RESULT_OK) {
                // Reloads the same three sets of data that onStart loads.
                getSubscriptionStatus();
                onShippingChargeHttpsRequest();
                getCartProductList();
            }

        } else if (requestCode == REQUEST_DELIVERY_ADDRESS) {

            if (resultCode == Activity.RESULT_OK) {
                if (data.getExtras() != null) {
                    // The chosen address replaces any earlier one; tapping tv_change reopens the
                    // list so the user can pick another.
                    address = (Address) data.getSerializableExtra(DeliveryAddressActivity.PARAM_ADDRESS);
                    updateDeliveryAddress();
                }
            }
        } else if (requestCode == REQUEST_COUPON_CODE) {

            if (resultCode == Activity.RESULT_OK) {

                Bundle bundle = data.getExtras();
                if (bundle != null) {
                    // These values reach the displayed total only at the next updateTotal call;
                    // nothing in this branch recomputes it.
                    couponDiscountPercent = bundle.getInt(getString(R.string.param_coupon_discount_percent));
                    couponCode = bundle.getString(getString(R.string.param_coupon_code));
                    couponID = bundle.getInt(getString(R.string.param_coupon_id));
                    couponAmount = bundle.getDouble(getString(R.string.param_coupon_amount));


                    if (couponID != 0) {

                        // With couponAmount 500 and subTotal 450, the dialog reports the 500
                        // threshold, and updateTotal gives no discount because 450 is below 500.
                        if (subTotal <= couponAmount)
                            infoDialog(getString(R.string.error), String.format(getString(R.string.error_applied_coupon), couponAmount));
                    }

                }
            }
        }
    }

    /**
     * Puts the name, street address, area and city on four lines, then calls updateTotal so the
     * pay button switches from asking for an address to showing the amount.
     */
    private void updateDeliveryAddress() {
        StringBuilder builder = new StringBuilder();
        builder.append(address.getName())
                .append("\n")
                .append(address.getAddress())
                .append("\n")
                .append(address.getAreaName())
                .append("\n")
                .append(address.getCity());
        String toUpdateDeliveryAddress = builder.toString();
        tvAddress.setText(toUpdateDeliveryAddress);
        updateTotal();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        // The toolbar's up arrow behaves like the back key and returns to the previous screen.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Status codes: 0 shows the loaded rows and a title with the row count, 1 shows the empty
     * state, 2 reports an unreadable reply, and 3 reports a failed request and opens the failed
     * screen. Any other value only refreshes the list, which every case does first.
     */
    private void updateView(int status) {

        adapter.notifyDataSetChanged();
        ActionBar actionBar = getSupportActionBar();
        String title;

        switch (status) {

            case 0:
                // success
                title = itemList.size() + " " + getString(R.string.item_in_your_cart);
                if (actionBar != null)
                    actionBar.setTitle(title);

                llCartItemsPayment.setVisibility(View.VISIBLE);
                llEmptyState.setVisibility(View.GONE);
                break;

            case 1:
                llCartItemsPayment.setVisibility(View.GONE);
                llEmptyState.setVisibility(View.VISIBLE);

                title = getString(R.string.empty_cart);
                if (actionBar != null)
                    actionBar.setTitle(title);
                break;

            case 2:
                // error in JSON
                llCartItemsPayment.setVisibility(View.GONE);
                llEmptyState.setVisibility(View.VISIBLE);
                ToastMessage.onToast(this, getString(R.string.error_invalid_json), ToastMessage.ERROR);
                break;

            case 3:
                // error in network
                llCartItemsPayment.setVisibility(View.GONE);
                llEmptyState.setVisibility(View.VISIBLE);
                ToastMessage.onToast(this, getString(R.string.error_network_request_failed_message), ToastMessage.ERROR);
                // When several requests fail together they all reach this line, and
                // startRetryScreen opens the failed screen only once.
                startRetryScreen(NetworkFailedActivity.class, REQUEST_NETWORK_FAILED);
                break;

            default:
                break;
        }
    }

    /**
     * Routes a row tap by the id of the tapped view; a tap anywhere else on the row opens the
     * product's detail screen with the product id.
     */
    @Override
    public void onItemClick(View view, final int position) {

        final CartProduct item = itemList.get(position);
        switch (view.getId()) {

            case R.id.tv_remove:
                // Sends both a removecart and a removesub request; a "Success" reply to either one
                // reloads the whole cart.
                removeItemFromCartHttpsRequest(item);
                removeSubscrption(item);

                break;

            case R.id.iv_increment:

                // The count changes only when the server replies, so the row keeps showing the old
                // count until then.
                addIntoCartHttpsRequest(item, position);

                break;

            case R.id.iv_decrement:

                // ensure the value of count cannot be below 1
                if (item.getCount() > 1) {
                    decrementCartHttpsRequest(item, position);

                }
                // Runs on every decrement tap, whether or not a decrement request was sent.
                removeSubscrption(item);
                break;

            default:

                Intent intent = new Intent(this, ProductDetailActivity.class);
                intent.putExtra(getString(R.string.param_id), item.getId());
                startActivity(intent);
                break;
        }
    }

    /**
     * Posts the user id and the row's subscription id. A reply whose message is "Success" reloads
     * the cart; any other message leaves it unchanged, and a failed request shows status 3.
     */
    private void removeSubscrption(final CartProduct item) {

        if (!NetworkConnection.isConnected(this)) {
            startRetryScreen(NoConnectionActivity.class, REQUEST_NO_NETWORK);
            return;
        }

        String url = getString(R.string.web_url);

        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                try {
                    JSONObject object = new JSONObject(response);

                    // getString throws when the key is missing, and the catch below only prints
                    // the error.
                    if (object.getString("message").equals("Success"))
                        getCartProductList();

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                updateView(3);
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                Map<String, String> params = new HashMap<>();
                params.put(getString(R.string.post_request), "removesub");
                params.put(getString(R.string.post_user_id), String.valueOf(userID));
                params.put(getString(R.string.post_subscrption_id), String.valueOf(item.getSubscription_id()));
                return params;
            }
        };

        DefaultRetryPolicy policy = new DefaultRetryPolicy(30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);

        request.setTag(TAG);
        request.setRetryPolicy(policy);
        ApplicationRequest.getInstance(this).addToRequestQueue(request);

    }

    @Override
    public void onStop() {
        super.onStop();
        // No reply can arrive after the screen stops; onStart loads everything again when the
        // screen comes back.
        ApplicationRequest.getInstance(this).cancelPendingRequests(TAG);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.tv_empty_operation:
                // Goes to the parent activity declared for this one and leaves the empty cart.
                NavUtils.navigateUpFromSameTask(this);
                break;

            case R.id.ll_apply_coupon:

                Intent intent = new Intent(this, CouponListActivity.class);
                // Tells the coupon list it was opened from the cart; its result comes back under
                // REQUEST_COUPON_CODE.
                intent.putExtra(getString(R.string.param_from_cart), true);
                startActivityForResult(intent, REQUEST_COUPON_CODE);
                break;

            case R.id.btn_proceed_to_pay:
                // With no rows, the pay button reloads the cart instead of moving on.
                if (!itemList.isEmpty()) {
                    if (address == null) {
                        startActivityForResult(new Intent(this, AddressListActivity.class), REQUEST_DELIVERY_ADDRESS);
                    } else {
                        Intent paymentIntent = new Intent(this, PaymentActivity.class);
                        // Passes the total as updateTotal last computed it, together with the
                        // address and couponID, which is 0 when no coupon was chosen.
                        paymentIntent.putExtra(getString(R.string.param_amount), total);
                        paymentIntent.putExtra(getString(R.string.param_address), address);
                        paymentIntent.putExtra(getString(R.string.param_coupon_id), couponID);
                        startActivity(paymentIntent);
                    }
                } else {
                    getCartProductList();
                }
                break;

            case R.id.tv_change:
                startActivityForResult(new Intent(this, AddressListActivity.class), REQUEST_DELIVERY_ADDRESS);
                break;

            default:
                break;
        }
    }

    /**
     * Adjusts the running subtotal by one unit price after the server confirms a count change,
     * then recomputes without reloading the list. Example: subTotal 450 with price 60 becomes 510
     * after an increment and 390 after a decrement.
     */
    private void addAmount(double amount) {
        subTotal += amount;
        updateTotal();
    }

    private void subtractAmount(double amount) {
        subTotal -= amount;
        updateTotal();
    }

    /**
     * Changes only the coupon label. updateTotal sets the discount using the same subTotal >=
     * couponAmount test, so the label and the discount agree. Without a coupon the label keeps its
     * layout text.
     */
    private void onApplyCouponCode() {

        if (couponID != 0) {

            String onNotifyText;

            if (subTotal >= couponAmount) {
                onNotifyText = getString(R.string.applied_code) + " " + couponCode;
                tvCouponCode.setTextColor(ContextCompat.getColor(this, R.color.colorGreen));
            } else {
                onNotifyText = getString(R.string.invalid_coupon);
                tvCouponCode.setTextColor(ContextCompat.getColor(this, R.color.colorDarkPrimaryText));
            }

            tvCouponCode.setText(onNotifyText);
        }
    }


    /**
     * Recomputes the discount, shipping and total from the fields alone and writes every amount
     * label and the pay button's text, so repeated calls with the same fields give the same
     * screen.
     */
    private void updateTotal() {

        int discount = 0;

        if (subTotal >= couponAmount) {
            // The percent discount is cut to whole units. Example: subTotal 455 and
            // couponDiscountPercent 10 give 4.55 × 10 = 45.5, so the discount is 45.
            discount = (int) ((subTotal / 100) * couponDiscountPercent);
        }

        onApplyCouponCode();

        // This local hides the field of the same name: the field keeps the server's charge, and
        // the local holds whatever applies to this total.
        double shippingCharge;
        // Free shipping depends on the amount after the discount. Continuing the example, 455 − 45
        // = 410 is below a threshold of 500, so the server's charge, say 40, applies.
        if ((subTotal - discount) >= baseAmountOfShippingFree) {
            shippingCharge = 0.0;

        } else {
            shippingCharge = this.shippingCharge;
        }

        // In the same example, substatus 0 gives a total of 410 + 40 = 450; any other value gives
        // 410 and hides the shipping view.
        if(substatus == 0) {
            total = (subTotal - discount) + shippingCharge;
        }else{
            total = subTotal - discount;
            tvShippingCharge.setVisibility(View.INVISIBLE);
        }

        // setting text
        String shipping = String.format(getString(R.string.rs_format), shippingCharge);
        String subtotalText = String.format(getString(R.string.rs_format), subTotal);
        // The discount appears as a whole number after a minus sign, not through rs_format like
        // the other amounts.
        String discountText = getString(R.string.rs) + "  -" + String.valueOf(discount);
        String totalText = String.format(getString(R.string.rs_format), total);
        String paymentText = (address == null) ? getString(R.string.select_shipping_address) :
                String.format(getString(R.string.proceed_to_pay), total);

        tvShippingCharge.setText(shipping);
        tvCouponDiscount.setText(discountText);
        tvSubtotal.setText(subtotalText);
        tvTotal.setText(totalText);
        btnProceedToPay.setText(paymentText);

        // set text color on basis of shipping charge
        if (shippingCharge == 0.0) {
            tvShippingCharge.setText(getString(R.string.free));
            tvShippingCharge.setTextColor(ContextCompat.getColor(this, R.color.colorGreen));
        } else {
            tvShippingCharge.setText(shipping);
            tvShippingCharge.setTextColor(ContextCompat.getColor(this, R.color.colorDarkSecondaryText));
        }

        // coupon discount
        if (discount > 0) {
            llCouponDiscount.setVisibility(View.VISIBLE);
        } else {
            llCouponDiscount.setVisibility(View.GONE);
        }
    }

    /**
     * Posts the product and quantity ids with the addcart action. The count in the reply replaces
     * the row's count and one unit price is added to subTotal; the list is not reloaded. A reply
     * without the count key is only printed and changes nothing.
     */
    private void addIntoCartHttpsRequest(final CartProduct cartProduct, final int position) {


        if (!NetworkConnection.isConnected(this)) {
            startRetryScreen(NoConnectionActivity.class, REQUEST_NO_NETWORK);
            return;
        }

        String url = getString(R.string.web_url);

        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                try {
                    JSONObject object = new JSONObject(response);

                    // Reads the row again at the position captured when it was tapped.
                    CartProduct cartItem = itemList.get(position);
                    cartItem.setCount(object.getInt(getString(R.string.post_count)));

                    adapter.notifyItemChanged(position, cartItem);
                    addAmount(cartItem.getPrice());

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                updateView(3);
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                Map<String, String> params = new HashMap<>();
                params.put(getString(R.string.post_request), "addcart");
                params.put(getString(R.string.post_user_id), String.valueOf(AccountUtils.getUserID(CartActivity.this)));
                params.put(getString(R.string.post_product_id), String.valueOf(cartProduct.getId()));
                params.put(getString(R.string.post_quantity_id), String.valueOf(cartProduct.getQuantityId()));

                return params;
            }
        };

        DefaultRetryPolicy policy = new DefaultRetryPolicy(30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);

        request.setTag(TAG);
        request.setRetryPolicy(policy);
        ApplicationRequest.getInstance(this).addToRequestQueue(request);
    }



    /**
     * Works like the increment request but uses the decrementcart action: the count in the reply
     * replaces the row's count and one unit price is taken off subTotal.
     */
    private void decrementCartHttpsRequest(final CartProduct cartProduct, final int position) {

        if (!NetworkConnection.isConnected(this)) {
            startRetryScreen(NoConnectionActivity.class, REQUEST_NO_NETWORK);
            return;
        }

        String url = getString(R.string.web_url);

        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                try {
                    JSONObject object = new JSONObject(response);


                    CartProduct cartItem = itemList.get(position);
                    cartItem.setCount(object.getInt(getString(R.string.post_count)));

                    adapter.notifyItemChanged(position, cartItem);
                    subtractAmount(cartItem.getPrice());

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                updateView(3);
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                Map<String, String> params = new HashMap<>();
                params.put(getString(R.string.post_request), "decrementcart");
                params.put(getString(R.string.post_user_id), String.valueOf(AccountUtils.getUserID(CartActivity.this)));
                params.put(getString(R.string.post_product_id), String.valueOf(cartProduct.getId()));
                params.put(getString(R.string.post_quantity_id), String.valueOf(cartProduct.getQuantityId()));
                return params;
            }
        };

        DefaultRetryPolicy policy = new DefaultRetryPolicy(30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);

        request.setTag(TAG);
        request.setRetryPolicy(policy);
        ApplicationRequest.getInstance(this).addToRequestQueue(request);
    }

    /**
     * Posts the product and quantity ids with the removecart action. Rather than editing the list
     * here, it reloads the cart after a "Success" message, which rebuilds subTotal from scratch.
     */
    private void removeItemFromCartHttpsRequest(final CartProduct cartProduct) {

        if (!NetworkConnection.isConnected(this)) {
            startRetryScreen(NoConnectionActivity.class, REQUEST_NO_NETWORK);
            return;
        }

        String url = getString(R.string.web_url);

        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                try {
                    JSONObject object = new JSONObject(response);

                    if (object.getString("message").equals("Success"))
                        getCartProductList();

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                updateView(3);
            }
        }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                Map<String, String> params = new HashMap<>();
                params.put(getString(R.string.post_request), "removecart");
                params.put(getString(R.string.post_user_id), String.valueOf(userID));
                params.put(getString(R.string.post_product_id), String.valueOf(cartProduct.getId()));
                params.put(getString(R.string.post_quantity_id), String.valueOf(cartProduct.getQuantityId()));
                return params;
            }
        };

        DefaultRetryPolicy policy = new DefaultRetryPolicy(30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);

        request.setTag(TAG);
        request.setRetryPolicy(policy);
        ApplicationRequest.getInstance(this).addToRequestQueue(request);
    }

    /**
     * Loads the delivery charge and the free-shipping threshold. When the reply's error flag is
     * set, a toast appears and the old values stay; a reply that cannot be parsed is handled like
     * an unreadable cart and switches to the empty state.
     */
    private void onShippingChargeHttpsRequest() {


        if (!NetworkConnection.isConnected(this)) {
            startRetryScreen(NoConnectionActivity.class, REQUEST_NO_NETWORK);
            return;
        }

        String url = getString(R.string.web_url);

        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                try {

                    JSONObject object = new JSONObject(response);
                    boolean error = object.getBoolean(getString(R.string.post_error));

                    if (!error) {
                        shippingCharge = object.getDouble(getString(R.string.post_delivery_charges));
                        baseAmountOfShippingFree = object.getDouble(getString(R.string.post_base_charges));

                        // The offer line is shown only after a good reply; before that it keeps
                        // its layout visibility.
                        onShippingOffer();

                        updateTotal();
                    } else {
                        ToastMessage.onToast(CartActivity.this, getString(R.string.error_shipping_charge), ToastMessage.ERROR);
                    }
                } catch (JSONException e) {
                    updateView(2);
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                updateView(3);
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                Map<String, String> params = new HashMap<>();
                params.put(getString(R.string.post_request), "delivery_charges");
                return params;
            }
        };

        DefaultRetryPolicy policy = new DefaultRetryPolicy(30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        request.setTag(TAG);
        request.setRetryPolicy(policy);
        ApplicationRequest.getInstance(this).addToRequestQueue(request);

    }

    private void onShippingOffer() {
        tvShippingOffer.setVisibility(View.VISIBLE);
        // The free-shipping threshold is the only value formatted into the offer message.
        String shippingOffer = String.format(getString(R.string.shipping_offer_message), baseAmountOfShippingFree);
        tvShippingOffer.setText(shippingOffer);
    }

    private void setCartCountPreferences() {
        // Saves the row count through AccountUtils after every load, including empty ones.
        AccountUtils.setCartCount(this, itemList.size());
    }

    /**
     * Loads the cart through Retrofit using the "cart" action, the city id and the user id. A
     * non-empty body replaces itemList and rebuilds subTotal, and an empty body clears both. A
     * null body, which Retrofit returns for an unsuccessful response, shows status 2 and keeps the
     * old rows.
     */
    private void getCartProductList() {

        if (!NetworkConnection.isConnected(this)) {
            startRetryScreen(NoConnectionActivity.class, REQUEST_NO_NETWORK);
            return;
        }

        ApiDao apiDao = ApiClient.getClient().create(ApiDao.class);

        apiDao.getCartProducts("cart", AccountUtils.getCityID(this), AccountUtils.getUserID(this))
                .enqueue(new retrofit2.Callback<List<CartProduct>>() {


                    @Override
                    public void onResponse(@NonNull Call<List<CartProduct>> call, @NonNull retrofit2.Response<List<CartProduct>> response) {
                        List<CartProduct> cartProductArrayList = response.body();

                        if (cartProductArrayList != null) {
                            if (!cartProductArrayList.isEmpty()) {
                                // Reset before the loop so that a reload never adds to the
                                // previous amount.
                                subTotal = 0;
                                itemList.clear();
                                for (CartProduct cartProduct : cartProductArrayList) {
                                    // Each row adds count × price plus its rate. Example: a row
                                    // with count 2, price 100 and rate 0 adds 200, and a row with
                                    // count 0 and rate 99 adds 99, for a subTotal of 299.
                                    subTotal += cartProduct.getCount() * cartProduct.getPrice();
                                    subTotal +=cartProduct.getRate();
                                    itemList.add(cartProduct);
                                }

                                setCartCountPreferences();
                                updateView(0);
                            } else {
                                // The last line is gone: nothing stays of the cart shown before.
                                subTotal = 0;
                                itemList.clear();
                                setCartCountPreferences();
                                updateView(1);
                            }

                            // Runs after both the non-empty and the empty branch so that the
                            // labels match the new subTotal.
                            updateTotal();
                        } else {
                            // error: invalid JSON
                            updateView(2);
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<List<CartProduct>> call, @NonNull Throwable t) {
                        updateView(3);
                    }
                });
    }

    private void infoDialog(String title, String message) {

        // Shows a title and a message with a single OK button that only closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message)
                .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * RecyclerView.Adapter
     */
    class CartAdapter extends RecyclerView.Adapter<CartAdapter.CartViewHolder> {

        /**
         * The listener is the activity, and arrayList is its itemList, so rows always show the
         * list the activity last filled.
         */
        private OnItemClickListener listener;
        private ArrayList<CartProduct> arrayList;
        /**
         * Set in onCreateViewHolder and used by onBindViewHolder for image loading and formatting;
         * RecyclerView creates a holder before binding one, so it is set before it is used.
         */
        private Context context;

        CartAdapter(OnItemClickListener listener, ArrayList<CartProduct> arrayList) {
            this.listener = listener;
            this.arrayList = arrayList;
        }

        @Override
        @NonNull
        public CartViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            context = parent.getContext();
            View view = LayoutInflater.from(context).inflate(R.layout.screen_cart_item, parent, false);
            return new CartViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull CartViewHolder holder, int position) {

            CartProduct cartItem = arrayList.get(position);

            // Loads the row image and uses a second request for the same image as its thumbnail.
            MTSGlideApp.with(context)
                    .load(cartItem.getImage())
                    .thumbnail(MTSGlideApp.with(context).load(cartItem.getImage()))
                    .into(holder.ivProductAvatar);


            // A row with no name is shown as a membership row: the month as its title, a fixed
            // label, its rate as both price and subtotal, and the count controls hidden.
            if(cartItem.getName()==null)
            {
                holder.tvProductName.setText(cartItem.getMonth());
                holder.tvShopName.setText("Prime MemberShip");
                holder.ivDecrement.setVisibility(View.INVISIBLE);
                holder.ivIncrement.setVisibility(View.INVISIBLE);
                holder.tvCount.setVisibility(View.INVISIBLE);


                double price = cartItem.getRate();
                String prodPrice = String.format(context.getString(R.string.rs_format), price);
                holder.tvProductPrice.setText(prodPrice);

                String total = String.format(context.getString(R.string.rs_format), price );
                holder.tvSubTotal.setText(total);

            }else {



                int count = cartItem.getCount();
                String strCount = String.valueOf(count);
                holder.tvCount.setText(strCount);
                holder.tvProductName.setText(cartItem.getName());
                holder.tvShopName.setText(cartItem.getQuantity());

                double price = cartItem.getPrice();
                String prodPrice = String.format(context.getString(R.string.rs_format), price);
                holder.tvProductPrice.setText(prodPrice);

                // The row subtotal is the unit price times the count, for example 60 × 3 = 180.
                String total = String.format(context.getString(R.string.rs_format), (price * count));
                holder.tvSubTotal.setText(total);

                // Decrement is disabled at a count of 1, in line with the count > 1 check in
                // onItemClick.
                if (count > 1) {
                    holder.ivDecrement.setEnabled(true);
                } else {
                    holder.ivDecrement.setEnabled(false);
                }
            }
        }

        @Override
        public int getItemCount() {
            return arrayList.size();
        }

        /**
         * One click listener serves the remove, increment and decrement views and the whole row;
         * onItemClick tells them apart by view id.
         */
        class CartViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            ImageView ivProductAvatar, ivIncrement, ivDecrement;
            TextView tvProductName, tvShopName, tvProductPrice, tvSubTotal, tvCount, tvRemove;

            CartViewHolder(View itemView) {
                super(itemView);
                ivProductAvatar = itemView.findViewById(R.id.iv_product_avatar);
                tvProductName = itemView.findViewById(R.id.tv_product_name);
                tvShopName = itemView.findViewById(R.id.tv_category);
                tvProductPrice = itemView.findViewById(R.id.tv_product_price);
                tvRemove = itemView.findViewById(R.id.tv_remove);
                tvSubTotal = itemView.findViewById(R.id.tv_subtotal);
                tvCount = itemView.findViewById(R.id.tv_product_count);
                ivIncrement = itemView.findViewById(R.id.iv_increment);
                ivDecrement = itemView.findViewById(R.id.iv_decrement);

                tvRemove.setOnClickListener(this);
                ivIncrement.setOnClickListener(this);
                ivDecrement.setOnClickListener(this);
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

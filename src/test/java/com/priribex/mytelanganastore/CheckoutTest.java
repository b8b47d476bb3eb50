/*
 * Drives checkout under Robolectric: the cart's lines and totals, the shipping rules, coupon lists
 * and their checks, adding and choosing a delivery address, the payment screen's wallet and cash
 * options, and order history with cancelling. Tests seed the server with post calls made as the
 * user in userId, open screens with launch or start, then wait on the totals they show. A result
 * that the cart would get from a child screen is passed back through returnTo, which follows the
 * host's order of restart, result, resume. Server state is then checked straight from replies such
 * as cart, orderhistory and wallet_balance.
 */
package com.priribex.mytelanganastore;

import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.CheckBox;
import android.widget.RadioButton;

import com.priribex.mytelanganastore.data.db.model.Address;
import com.priribex.mytelanganastore.ui.cart.AddressListActivity;
import com.priribex.mytelanganastore.ui.cart.CartActivity;
import com.priribex.mytelanganastore.ui.cart.CouponListActivity;
import com.priribex.mytelanganastore.ui.cart.DeliveryAddressActivity;
import com.priribex.mytelanganastore.ui.cart.PaymentActivity;
import com.priribex.mytelanganastore.ui.order.OrderDetailsActivity;
import com.priribex.mytelanganastore.ui.order.OrderHistoryActivity;
import com.priribex.mytelanganastore.utils.AccountUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 9 to 13: cart, coupons, delivery address, payment and orders; and the rules of each. */
public class CheckoutTest extends StoreTestCase {

    /**
     * The logged-in user that addToCart and orders post for. Each test sets it right after
     * loginUser, and setting it again mid-test moves later posts to the new user.
     */
    private int userId;

    /**
     * Each call posts one addcart, so times of 2 adds the same size twice, two of it on one line.
     */
    private void addToCart(int productId, int quantityId, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            post("request", "addcart", "user_id", String.valueOf(userId), "product_id", String.valueOf(productId),
                    "quantity_id", String.valueOf(quantityId));
        }
    }

    private ActivityController<CartActivity> startCart(final String total) throws Exception {
        final ActivityController<CartActivity> cart = start(CartActivity.class, new Intent(context(), CartActivity.class));
        // Waits for both the total and the shipping offer, which come in separate replies, so a
        // test never reads a half-built cart.
        waitFor(() -> total.equals(text(cart.get(), R.id.tv_total))
                && cart.get().findViewById(R.id.tv_shipping_offer).getVisibility() == View.VISIBLE);
        return cart;
    }

    private CartActivity openCart(String total) throws Exception {
        return startCart(total).get();
    }

    /** A view of the cart's summary, which shares ids with the rows of its list. */
    private static String summary(CartActivity cart, int id) {
        ViewGroup payment = cart.findViewById(R.id.ll_cart_items_payment);
        for (int i = 0; i < payment.getChildCount(); i++) {
            View view = payment.getChildAt(i).findViewById(id);
            if (view != null && !(payment.getChildAt(i) instanceof RecyclerView))
                return ((TextView) view).getText().toString();
        }
        return null;
    }

    /** Hands a screen's result back to the cart the way the host does: restart, result, resume. */
    private static void returnTo(ActivityController<CartActivity> cart, ShadowActivity.IntentForResult started, Intent result) {
        // The cart must be stopped and restarted before onActivityResult and resumed after it, as
        // the host does when a started screen returns; a result given to a resumed cart would skip
        // its restart path.
        cart.pause().stop().restart();
        cart.get().onActivityResult(started.requestCode, Activity.RESULT_OK, result);
        cart.resume();
    }

    /** Gives the logged-in user a wallet of 50 through another user's referral code. */
    private static void fillWallet() throws Exception {
        // A second, newly registered user owns the referral code; applying it with the logged-in
        // user's phone credits that user's wallet.
        String owner = registerUser("Owner");
        String code = new JSONObject(post("request", "referal_code", "user_id",
                String.valueOf(server.userIdOf(owner)))).getString("referral_code");
        post("request", "referal_apply", "referral_code", code, "mobile", AccountUtils.getPhone(context()));
    }

    private static Address address() {
        Address address = new Address();
        address.setName("Asha");
        address.setPhone("9876543210");
        address.setAddress("1-2 Main road");
        address.setCity("Hyderabad");
        address.setAreaName("Ameerpet");
        address.setAreaID(1);
        return address;
    }

    /**
     * Opens payment straight from an intent carrying the amount, a fixed address and coupon id 0,
     * with no coupon. It waits until the wallet balance is shown, since the wallet options'
     * enabled state depends on it.
     */
    private static PaymentActivity openPayment(double amount) throws Exception {
        Intent intent = new Intent(context(), PaymentActivity.class)
                .putExtra(context().getString(R.string.param_amount), amount)
                .putExtra(context().getString(R.string.param_address), address())
                .putExtra(context().getString(R.string.param_coupon_id), 0);
        final PaymentActivity payment = launch(PaymentActivity.class, intent);
        waitFor(() -> !text(payment, R.id.tv_wallet_balance).isEmpty());
        return payment;
    }

    private JSONArray orders() throws Exception {
        return new JSONArray(post("request", "orderhistory", "user_id", String.valueOf(userId)));
    }

    @Test
    public void cartShowsLinesAndTotalsAndFollowsPlusMinusRemove() throws Exception {
        userId = loginUser("Anil");
        // Two of product 1 in size 1 and one of product 4 in size 6: subtotal ₹ 65.00 plus ₹ 40.00
        // shipping gives the ₹ 105.00 total.
        addToCart(1, 1, 2);
        addToCart(4, 6, 1);
        final CartActivity cart = openCart("₹ 105.00");
        assertEquals("2 item(s) in your cart", cart.getSupportActionBar().getTitle());
        assertEquals("₹ 65.00", summary(cart, R.id.tv_subtotal));
        assertEquals("₹ 40.00", text(cart, R.id.tv_shipping_charge));

        final RecyclerView list = cart.findViewById(R.id.rv_list);
        // Row 1 plus adds 25 (65 to 90), row 0 minus takes 20 (90 to 70); removing row 1 leaves
        // only row 0's 20.
        row(list, 1).findViewById(R.id.iv_increment).performClick();
        waitFor(() -> "₹ 90.00".equals(summary(cart, R.id.tv_subtotal)));
        row(list, 0).findViewById(R.id.iv_decrement).performClick();
        waitFor(() -> "₹ 70.00".equals(summary(cart, R.id.tv_subtotal)));
        row(list, 1).findViewById(R.id.tv_remove).performClick();
        waitFor(() -> "1 item(s) in your cart".equals(String.valueOf(cart.getSupportActionBar().getTitle())));
        assertEquals("₹ 20.00", summary(cart, R.id.tv_subtotal));

        // Removing the last line leaves nothing of it behind.
        row(list, 0).findViewById(R.id.tv_remove).performClick();
        waitFor(() -> cart.getString(R.string.empty_cart).equals(String.valueOf(cart.getSupportActionBar().getTitle())));
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(0, AccountUtils.getCartCount(context()));
        assertEquals("₹ 0.00", summary(cart, R.id.tv_subtotal));
    }

    @Test
    public void shippingIsFreeAboveThresholdAndForSubscribers() throws Exception {
        userId = loginUser("Bala");
        addToCart(6, 10, 1);
        // ₹ 550.00 of goods shows the shipping charge as the free string.
        CartActivity cart = openCart("₹ 550.00");
        assertEquals(cart.getString(R.string.free), text(cart, R.id.tv_shipping_charge));

        userId = loginUser("Chitra");
        addToCart(1, 1, 1);
        // Without a subscription this cart is ₹ 20.00 plus ₹ 40.00 shipping.
        final CartActivity subscriber = openCart("₹ 60.00");
        // The subscription state comes in its own reply; one that comes after the cart's sets the
        // total.
        subscribe(userId);
        // The cart's private getSubscriptionStatus is called again once the user is subscribed.
        // That reply drops the ₹ 40.00, leaving ₹ 20.00, and hides the shipping charge.
        ReflectionHelpers.callInstanceMethod(subscriber, "getSubscriptionStatus");
        waitFor(() -> "₹ 20.00".equals(text(subscriber, R.id.tv_total))
                && subscriber.findViewById(R.id.tv_shipping_charge).getVisibility() == View.INVISIBLE);
    }

    @Test
    public void cartOpenedOfflineLoadsItsShippingChargeOnRetry() throws Exception {
        userId = loginUser("Kavya");
        addToCart(1, 1, 1);
        // Offline, the cart opens a retry screen. Exactly one is expected; going back online and
        // returning RESULT_OK from it makes the cart load again.
        setOnline(false);
        final ActivityController<CartActivity> cart = start(CartActivity.class, new Intent(context(), CartActivity.class));
        java.util.List<ShadowActivity.IntentForResult> retries = retryScreens(cart.get());
        assertEquals(1, retries.size());
        setOnline(true);
        returnFromRetry(cart, retries, Activity.RESULT_OK);
        waitFor(() -> "₹ 60.00".equals(text(cart.get(), R.id.tv_total)));
        // The shipping charge, too, is loaded on that retry, so the total is 20 + 40.
        assertEquals("₹ 40.00", text(cart.get(), R.id.tv_shipping_charge));
    }

    @Test
    public void couponsListAndApplyToTheCart() throws Exception {
        userId = loginUser("Deepa");
        addToCart(3, 5, 2);
        Intent fromDrawer = new Intent(context(), CouponListActivity.class)
                .putExtra(context().getString(R.string.param_from_cart), false);
        final CouponListActivity drawerList = launch(CouponListActivity.class, fromDrawer);
        final RecyclerView drawerRows = drawerList.findViewById(R.id.rv_list);
        waitFor(() -> drawerRows.getAdapter() != null && drawerRows.getAdapter().getItemCount() == 2);
        // A city with no coupons: the refresh takes the old ones away.
        AccountUtils.setCityID(context(), 99);
        drawerList.onRefresh();
        waitFor(() -> drawerRows.getAdapter().getItemCount() == 0);
        AccountUtils.setCityID(context(), 1);

        final ActivityController<CartActivity> cart = startCart("₹ 150.00");
        // The cart starts the coupon list for a result; its intent is launched as the child screen
        // and its request code is kept for returnTo.
        click(cart.get(), R.id.ll_apply_coupon);
        ShadowActivity.IntentForResult started = shadowOf(cart.get()).getNextStartedActivityForResult();
        final CouponListActivity coupons = launch(CouponListActivity.class, started.intent);
        final RecyclerView rows = coupons.findViewById(R.id.rv_list);
        waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 2);
        row(rows, 0).findViewById(R.id.tv_apply).performClick();
        // Applying a coupon from the cart's list finishes the list; its result intent then goes
        // back to the cart.
        waitFor(coupons::isFinishing);

        returnTo(cart, started, shadowOf(coupons).getResultIntent());
        // The ₹ 150.00 cart drops to ₹ 139.00 with FRESH10, and the coupon line names the code.
        waitFor(() -> "₹ 139.00".equals(text(cart.get(), R.id.tv_total)));
        assertEquals("Applied code FRESH10", text(cart.get(), R.id.tv_coupon_code));
    }

    @Test
    public void couponRulesBelowMinimumAndAlreadyUsed() throws Exception {
        userId = loginUser("Esha");
        addToCart(1, 1, 1);
        ActivityController<CartActivity> cart = startCart("₹ 60.00");
        click(cart.get(), R.id.ll_apply_coupon);
        // A hand-built coupon result with an amount of 100.0 against a ₹ 60.00 cart: the cart
        // shows invalid_coupon and keeps its total.
        Intent result = new Intent()
                .putExtra(context().getString(R.string.param_coupon_discount_percent), 10)
                .putExtra(context().getString(R.string.param_coupon_code), "FRESH10")
                .putExtra(context().getString(R.string.param_coupon_id), 1)
                .putExtra(context().getString(R.string.param_coupon_amount), 100.0);
        returnTo(cart, shadowOf(cart.get()).getNextStartedActivityForResult(), result);
        final CartActivity shown = cart.get();
        waitFor(() -> shown.getString(R.string.invalid_coupon).equals(text(shown, R.id.tv_coupon_code)));
        assertEquals("₹ 60.00", text(shown, R.id.tv_total));

        String[] order = {"request", "order", "user_id", String.valueOf(userId), "city_id", "1", "name", "E",
                "mobile", "1", "address", "A", "total", "60", "coupon_id", "1", "payment_mode", "cod"};
        // An order posted for the ₹ 60.00 cart with coupon 1. Picking FRESH10 afterwards still
        // finishes the list, so that coupon stays usable.
        post(order);
        assertTrue("an order that the coupon did not apply to leaves it usable", pickFresh10().isFinishing());
        // Refilled to the two-item cart, the same order post now counts as a use; picking FRESH10
        // again shows already-used and the list stays open.
        addToCart(3, 5, 2);
        post(order);
        CouponListActivity coupons = pickFresh10();
        assertEquals(coupons.getString(R.string.error_coupon_already_used), lastToast());
        assertFalse(coupons.isFinishing());
    }

    /** Picks FRESH10 from the cart's coupon list and returns the list once the server has checked it. */
    private static CouponListActivity pickFresh10() throws Exception {
        Intent fromCart = new Intent(context(), CouponListActivity.class)
                .putExtra(context().getString(R.string.param_from_cart), true);
        final CouponListActivity coupons = launch(CouponListActivity.class, fromCart);
        final RecyclerView rows = coupons.findViewById(R.id.rv_list);
        waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 2);
        row(rows, 0).findViewById(R.id.tv_apply).performClick();
        // The pick ends one of two ways: the list finishes with a result, or the server refuses it
        // and shows the already-used toast. Waiting for either lets the caller check which.
        waitFor(() -> coupons.isFinishing() || coupons.getString(R.string.error_coupon_already_used).equals(lastToast()));
        return coupons;
    }

    @Test
    public void addAddressPickItAndPayCashOnDelivery() throws Exception {
        userId = loginUser("Farah");
        addToCart(1, 2, 1);
        final ActivityController<CartActivity> cartController = startCart("₹ 78.00");
        final CartActivity cart = cartController.get();
        click(cart, R.id.tv_change);
        ShadowActivity.IntentForResult listIntent = shadowOf(cart).getNextStartedActivityForResult();
        // The address list is built by hand rather than launched, so it can be paused, stopped and
        // restarted like a screen that has another on top of it.
        ActivityController<AddressListActivity> list = Robolectric.buildActivity(AddressListActivity.class, listIntent.intent).setup();
        click(list.get(), R.id.btn_add);

        DeliveryAddressActivity form = launch(DeliveryAddressActivity.class, next(list.get()));
        list.pause().stop();
        setText(form, R.id.etName, "Farah");
        setText(form, R.id.etPhoneNumber, "9876500000");
        setText(form, R.id.etAddress, "7 Lake view");
        click(form, R.id.btn_save);
        // Saving the form starts the address list again. That instance is seen to finish at once
        // in onCreate, leaving the first list to show the new address.
        AddressListActivity saving = Robolectric.buildActivity(AddressListActivity.class, next(form)).create().get();
        assertTrue(saving.isFinishing());

        // Restarting and resuming the first list reloads it, so the new address is row 0; tapping
        // it sets the result returned to the cart.
        list.restart().resume();
        RecyclerView rows = list.get().findViewById(R.id.rv_list);
        row(rows, 0).performClick();
        returnTo(cartController, listIntent, shadowOf(list.get()).getResultIntent());
        // The cart shows the chosen address as name, street, area and city on four lines.
        waitFor(() -> "Farah\n7 Lake view\nAmeerpet\nHyderabad".equals(text(cart, R.id.tv_address)));

        click(cart, R.id.btn_proceed_to_pay);
        final PaymentActivity payment = launch(PaymentActivity.class, next(cart));
        waitFor(() -> !text(payment, R.id.tv_wallet_balance).isEmpty());
        click(payment, R.id.btn_pay);
        // Cash on delivery is the default here: paying starts the order history screen and leaves
        // one Pending order of ₹ 78.00.
        assertEquals(OrderHistoryActivity.class.getName(), waitForNext(payment).getComponent().getClassName());
        JSONObject order = orders().getJSONObject(0);
        assertEquals("Pending", order.getString("status"));
        assertEquals(78.0, order.getDouble("amount"), 0.001);
        // After the order the server's cart is an empty array.
        assertTrue(post("request", "cart", "user_id", String.valueOf(userId), "city_id", "1").equals("[]"));
    }

    @Test
    public void payWithWalletAddedToCashOnDeliveryThenWalletAlone() throws Exception {
        userId = loginUser("Gita");
        fillWallet();
        addToCart(6, 10, 1);
        // With a wallet of 50 and ₹ 590 to pay, the wallet-only option is off; the checkbox adds
        // the wallet to cash on delivery, and the wallet keeps 20 afterwards.
        PaymentActivity payment = openPayment(590);
        assertFalse(payment.findViewById(R.id.rb_wallet).isEnabled());
        ((CheckBox) payment.findViewById(R.id.cb_use_wallet)).setChecked(true);
        click(payment, R.id.btn_pay);
        waitForNext(payment);
        assertEquals(20.0, new JSONObject(post("request", "wallet_balance", "user_id", String.valueOf(userId)))
                .getDouble("wallet_amount"), 0.001);

        addToCart(1, 1, 1);
        // ₹ 20.00 is within the remaining wallet of 20, so the wallet-only option can be picked.
        payment = openPayment(20);
        ((RadioButton) payment.findViewById(R.id.rb_wallet)).setChecked(true);
        click(payment, R.id.btn_pay);
        waitForNext(payment);
        // Order history lists the newest first: index 0 is this wallet order and index 1 the
        // earlier cod with wallet order.
        assertEquals("wallet", new JSONObject(post("request", "orderdetails", "order_id",
                String.valueOf(orders().getJSONObject(0).getInt("id")))).getString("payment_mode"));
        assertEquals("cod with wallet", new JSONObject(post("request", "orderdetails", "order_id",
                String.valueOf(orders().getJSONObject(1).getInt("id")))).getString("payment_mode"));
    }

    @Test
    public void walletStaysOutBelowMinimumOrWithoutFunds() throws Exception {
        userId = loginUser("Hema");
        addToCart(1, 1, 1);
        // With no wallet both wallet options are off; after filling it, a ₹ 60.00 amount still
        // leaves the checkbox off.
        PaymentActivity payment = openPayment(320);
        assertFalse(payment.findViewById(R.id.rb_wallet).isEnabled());
        assertFalse(payment.findViewById(R.id.cb_use_wallet).isEnabled());

        fillWallet();
        payment = openPayment(60);
        assertFalse(payment.findViewById(R.id.cb_use_wallet).isEnabled());
    }

    @Test
    public void onlinePaymentEndsUnpaid() throws Exception {
        userId = loginUser("Indu");
        addToCart(1, 1, 1);
        PaymentActivity payment = openPayment(60);
        ((RadioButton) payment.findViewById(R.id.rb_online)).setChecked(true);
        click(payment, R.id.btn_pay);
        // Online payment does not finish here: the screen shows the unpaid error and the server
        // has no order.
        assertEquals(payment.getString(R.string.error_payment_unpaid), lastToast());
        assertEquals(0, orders().length());
    }

    @Test
    public void orderHistoryDetailsAndCancel() throws Exception {
        userId = loginUser("Jaya");
        addToCart(4, 7, 2);
        // Two of product 4 in size 7, ordered for 136 by cash on delivery, make the single Pending
        // order the history shows.
        post("request", "order", "user_id", String.valueOf(userId), "city_id", "1", "name", "Jaya", "mobile", "1",
                "address", "A", "total", "136", "coupon_id", "0", "payment_mode", "cod");
        final OrderHistoryActivity history = launch(OrderHistoryActivity.class);
        final RecyclerView rows = history.findViewById(R.id.rv_list);
        waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 1);
        row(rows, 0).performClick();

        final OrderDetailsActivity details = launch(OrderDetailsActivity.class, next(history));
        waitFor(() -> "Pending".equals(text(details, R.id.tv_status)));
        assertEquals("₹ 136.00", text(details, R.id.tv_amount));
        click(details, R.id.tv_cancel);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "Cancel".equals(text(details, R.id.tv_status)));
        assertEquals(View.GONE, details.findViewById(R.id.tv_cancel).getVisibility());
    }
}

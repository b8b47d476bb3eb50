/*
 * Drives the store's browsing screens under Robolectric against a test server. It covers choosing
 * a city and area, the home screen and its drawer, the path from category to subcategory to
 * product list, adding sizes on the list and detail screens, and search. Each test logs a user in,
 * seeds state with post calls and launches a screen. It then polls with waitFor until the server's
 * replies are bound and reads views, or private fields through ReflectionHelpers. Screens are
 * chained by launching the intent that the previous screen started, read with next.
 */
package com.priribex.mytelanganastore;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.priribex.mytelanganastore.customview.BannerView;
import com.priribex.mytelanganastore.ui.AreaActivity;
import com.priribex.mytelanganastore.ui.MainActivity;
import com.priribex.mytelanganastore.ui.OtherActivity;
import com.priribex.mytelanganastore.ui.cart.CouponListActivity;
import com.priribex.mytelanganastore.ui.login.LoginActivity;
import com.priribex.mytelanganastore.ui.order.OrderHistoryActivity;
import com.priribex.mytelanganastore.ui.product.ProductActivity;
import com.priribex.mytelanganastore.ui.product.ProductDetailActivity;
import com.priribex.mytelanganastore.ui.product.SubCategoryActivity;
import com.priribex.mytelanganastore.ui.profile.ProfileActivity;
import com.priribex.mytelanganastore.ui.refer.ReferralCodeActivity;
import com.priribex.mytelanganastore.ui.wallet.WalletActivity;
import com.priribex.mytelanganastore.utils.AccountUtils;

import org.junit.Test;

import java.time.Duration;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 4 to 8: area, home, catalogue, adding sizes, search. */
public class CatalogTest extends StoreTestCase {

    /**
     * A list whose adapter is not set yet counts as 0, so waitFor can poll it from the first frame
     * without a NullPointerException.
     */
    private static int itemCount(RecyclerView list) {
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    /** Taps a row while a refresh resets the list, before it is laid out again: the row has no position. */
    private static void tapWhileRefreshing(RecyclerView list) {
        // The row is taken before the reset; after notifyDataSetChanged its holder is marked
        // invalid until the next layout, so the click that follows finds no adapter position.
        View first = row(list, 0);
        list.getAdapter().notifyDataSetChanged();
        first.performClick();
    }

    /**
     * Reads the activity's private cityBanners set; null, before any banner reply has come, counts
     * as 0 so waitFor keeps polling.
     */
    private static int banners(AreaActivity area) {
        java.util.Set<String> banners = ReflectionHelpers.getField(area, "cityBanners");
        return banners == null ? 0 : banners.size();
    }

    @Test
    public void chooseCityAndAreaThenHomeShowsThem() throws Exception {
        loginUser("Sita");
        // Clears the saved area name before the area screen opens, so the choice made below is the
        // only one on record.
        AccountUtils.setAreaName(context(), "");
        final AreaActivity area = launch(AreaActivity.class);
        final Spinner cities = area.findViewById(R.id.spr_city);
        final Spinner areas = area.findViewById(R.id.spr_area);
        // The first city's areas and banners load first; the banners come in their own reply,
        // which submit saves.
        waitFor(() -> areas.getAdapter().getCount() == 2 && banners(area) == 2);
        // The second city's list replaces the first: 2 areas and 2 banners become 1 and 1.
        cities.setSelection(1);
        waitFor(() -> areas.getAdapter().getCount() == 1 && banners(area) == 1);
        // Submit starts the home screen; the test checks only that intent and then opens home
        // afresh to see what was saved.
        click(area, R.id.btn_submit);
        assertEquals(MainActivity.class.getName(), next(area).getComponent().getClassName());

        MainActivity home = launch(MainActivity.class);
        assertEquals("Hanamkonda", text(home, R.id.tv_area));
        assertEquals("Warangal", text(home, R.id.tv_city));
        BannerView banner = home.findViewById(R.id.banner_view);
        // The banner view's first child is the pager; its 1 page matches the second city's single
        // banner, not the first city's 2.
        assertEquals(1, ((ViewPager) banner.getChildAt(0)).getAdapter().getCount());
    }

    @Test
    public void homeKeepsBadgeAndDrawerOpensScreens() throws Exception {
        int userId = loginUser("Gopi");
        subscribe(userId);
        // One line is added on the server before home opens, so the badge count of 1 can only come
        // from home's own cart reply.
        post("request", "addcart", "user_id", String.valueOf(userId), "product_id", "1", "quantity_id", "1");
        final MainActivity home = launch(MainActivity.class);
        final RecyclerView categories = home.findViewById(R.id.rv_list);
        // Home makes several calls; the test waits until the categories, the cart count and the
        // subscription id and date have all arrived, so no late reply lands during the drawer
        // taps.
        waitFor(() -> itemCount(categories) == 2 && AccountUtils.getCartCount(context()) == 1
                && "1".equals(AccountUtils.getSubscriptionID(context()))
                && !AccountUtils.getSubscriptionDate(context()).isEmpty());

        NavigationView navigation = home.findViewById(R.id.nav_view);
        // The two arrays are read in parallel: each drawer item at index i must start the screen
        // at the same index, so both must keep the same order and length.
        int[] items = {R.id.nav_order_history, R.id.nav_profile, R.id.nav_wallet, R.id.nav_refer, R.id.nav_offer, R.id.nav_other};
        Class<?>[] screens = {OrderHistoryActivity.class, ProfileActivity.class, WalletActivity.class,
                ReferralCodeActivity.class, CouponListActivity.class, OtherActivity.class};
        for (int i = 0; i < items.length; i++) {
            home.onNavigationItemSelected(navigation.getMenu().findItem(items[i]));
            assertEquals(screens[i].getName(), next(home).getComponent().getClassName());
        }
        // Share opens a chooser rather than a named screen, so only the action is checked.
        home.onNavigationItemSelected(navigation.getMenu().findItem(R.id.nav_share));
        assertEquals(Intent.ACTION_CHOOSER, next(home).getAction());
        // Logout both starts the login screen and drops the stored account, which the last
        // assertion checks.
        home.onNavigationItemSelected(navigation.getMenu().findItem(R.id.nav_logout));
        assertEquals(LoginActivity.class.getName(), next(home).getComponent().getClassName());
        assertFalse(AccountUtils.hasActiveAccount(context()));
    }

    @Test
    public void categoryToProductsWithSubscriberPrices() throws Exception {
        int userId = loginUser("Venu");
        subscribe(userId);
        final MainActivity home = launch(MainActivity.class);
        final RecyclerView categories = home.findViewById(R.id.rv_list);
        waitFor(() -> itemCount(categories) == 2);
        tapWhileRefreshing(categories);
        // The tap made during the refresh started nothing; a real tap on the laid-out row then
        // opens the subcategories.
        assertNull(next(home));
        row(categories, 0).performClick();

        final SubCategoryActivity subCategory = launch(SubCategoryActivity.class, next(home));
        assertEquals("Vegetables", subCategory.getSupportActionBar().getTitle());
        final RecyclerView subcategories = subCategory.findViewById(R.id.rv_list);
        waitFor(() -> itemCount(subcategories) == 2);
        // The same stale-tap check on the subcategory list: no position, no screen.
        tapWhileRefreshing(subcategories);
        assertNull(next(subCategory));
        row(subcategories, 0).performClick();

        final ProductActivity products = launch(ProductActivity.class, next(subCategory));
        final RecyclerView list = products.findViewById(R.id.rv_list);
        // The subscriber state comes in its own reply; rows bound after it show the prime prices.
        waitFor(() -> itemCount(list) == 2 && (boolean) ReflectionHelpers.getField(products, "isPrime"));
        View spinach = row(list, 0);
        assertEquals("Spinach", ((TextView) spinach.findViewById(R.id.tv_product_name)).getText().toString());
        Spinner primeSizes = spinach.findViewById(R.id.sprprime_quantity);
        assertEquals(2, primeSizes.getAdapter().getCount());
        // For a prime user the normal price block's background has alpha 0, while the spinach row
        // offers 2 prime sizes.
        assertEquals(0, spinach.findViewById(R.id.normal).getBackground().getAlpha());
        View coriander = row(list, 1);
        assertEquals("₹ 9.00", ((TextView) coriander.findViewById(R.id.tvprime_product_price)).getText().toString());

        // One tap on the first prime size brings the total to ₹ 18.00.
        spinach.findViewById(R.id.iv_increment).performClick();
        waitFor(() -> "₹ 18.00".equals(text(products, R.id.tv_total_amount)));
    }

    @Test
    public void addAndRemoveSizesFromListAndDetail() throws Exception {
        int userId = loginUser("Usha");
        Intent intent = new Intent(context(), ProductActivity.class);
        // The list opens straight from a parcelled subcategory, as SubCategoryActivity would pass
        // it, skipping the screens before it.
        final ProductActivity products = launch(ProductActivity.class, intent.putExtra(
                context().getString(R.string.param_subcategory), subcategoryOne()));
        final RecyclerView list = products.findViewById(R.id.rv_list);
        waitFor(() -> itemCount(list) == 2);
        View spinach = row(list, 0);
        ((Spinner) spinach.findViewById(R.id.spr_quantity)).setSelection(1);
        spinach.findViewById(R.id.iv_increment).performClick();
        spinach.findViewById(R.id.iv_increment).performClick();
        waitFor(() -> "₹ 76.00".equals(text(products, R.id.tv_total_amount)));
        assertEquals("1", text(products, R.id.tv_badge_item_count));
        // One minus leaves one of that size, halving the total to ₹ 38.00.
        spinach.findViewById(R.id.iv_decrement).performClick();
        waitFor(() -> "₹ 38.00".equals(text(products, R.id.tv_total_amount)));

        // A size never counts below 0: a minus at 0 then a plus shows 1.
        View coriander = row(list, 1);
        coriander.findViewById(R.id.iv_decrement).performClick();
        coriander.findViewById(R.id.iv_increment).performClick();
        assertEquals("1", ((TextView) coriander.findViewById(R.id.tv_product_count)).getText().toString());
        // One coriander adds 10, so 38 + 10 = ₹ 48.00.
        waitFor(() -> "₹ 48.00".equals(text(products, R.id.tv_total_amount)));

        // A tap on the row itself, not on its buttons, opens the detail screen.
        row(list, 0).performClick();
        Intent detailIntent = next(products);
        assertEquals(ProductDetailActivity.class.getName(), detailIntent.getComponent().getClassName());
        final ProductDetailActivity detail;
        // The launch and the first tap run while the test holds the server object's monitor, so
        // that tap comes before the product reply.
        synchronized (server) {
            detail = launch(ProductDetailActivity.class, detailIntent);
            // A tap before the product has come counts nothing.
            click(detail, R.id.iv_increment);
        }
        // The member state and the product each come twice, from onCreate and onStart; each reply
        // lays the sizes out again, so a size is picked once all have come.
        waitForReplies(ProductDetailActivity.class.getSimpleName());
        assertEquals("Spinach", text(detail, R.id.tv_product_name));
        assertTrue(ReflectionHelpers.getField(detail, "subscribe") != null);
        // Picking a size shows its count: one of the 500 g from the list.
        Spinner sizes = detail.findViewById(R.id.spr_quantity);
        sizes.setSelection(1);
        // Runs the main looper for 100 ms so the spinner's pending selection callback can set the
        // count before it is read.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("1", text(detail, R.id.tv_product_count));
        sizes.setSelection(0);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("0", text(detail, R.id.tv_product_count));
        // Size index 0 had a count of 0; one plus adds 20, 48 to ₹ 68.00, and the minus takes the
        // total back to ₹ 48.00.
        click(detail, R.id.iv_increment);
        waitFor(() -> "₹ 68.00".equals(text(detail, R.id.tv_total_amount)));
        assertEquals("1", text(detail, R.id.tv_product_count));
        click(detail, R.id.iv_decrement);
        waitFor(() -> "₹ 48.00".equals(text(detail, R.id.tv_total_amount)));
        // The server's own cart is checked, so the detail screen's taps are shown to reach the
        // server, not only the screen.
        assertTrue(post("request", "cart", "user_id", String.valueOf(userId), "city_id", "1").contains("\"count\":1"));
    }

    @Test
    public void searchListsMatchesSavesQueryAndAdds() throws Exception {
        int userId = loginUser("Hari");
        // The query comes in the extra that a search dialog would set, under SearchManager.QUERY.
        Intent intent = new Intent(Intent.ACTION_SEARCH).setClass(context(), SearchQueryResultsActivity.class)
                .putExtra(SearchManager.QUERY, "spin");
        final SearchQueryResultsActivity search = launch(SearchQueryResultsActivity.class, intent);
        final RecyclerView list = search.findViewById(R.id.rv_list);
        waitFor(() -> itemCount(list) == 1);
        assertEquals("Search spin", search.getSupportActionBar().getTitle());
        // The query is read back from the suggestions provider; its first row must hold the text
        // just searched.
        try (Cursor cursor = context().getContentResolver().query(
                Uri.parse("content://com.priribex.mytelanganastore/suggestions"), null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("spin", cursor.getString(cursor.getColumnIndexOrThrow("query")));
        }

        // A plus on the single match adds its first size; the server's cart then holds quantity_id
        // 1.
        row(list, 0).findViewById(R.id.iv_increment).performClick();
        waitFor(() -> AccountUtils.getCartCount(context()) == 1);
        assertTrue(post("request", "cart", "user_id", String.valueOf(userId), "city_id", "1").contains("\"quantity_id\":1"));
    }

    /** The first subcategory as the server sends it, parcelled as the screens hand it on. */
    private static android.os.Parcelable subcategoryOne() throws Exception {
        // Takes the server's subcategory reply for category 1 in city 1. Gson maps it to an array
        // and the first element is returned; an empty reply would throw
        // ArrayIndexOutOfBoundsException.
        String json = post("request", "subcategory", "category_id", "1", "city_id", "1");
        return new com.google.gson.Gson().fromJson(json,
                com.priribex.mytelanganastore.data.network.model.Subcategory[].class)[0];
    }
}

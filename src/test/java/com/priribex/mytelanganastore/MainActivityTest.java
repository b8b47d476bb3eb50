/*
 * Robolectric tests of the home screen, built on StoreTestCase. With no stored user the screen
 * hands off to login and finishes. With a user stored by loginUser it fills its header, banner and
 * drawer and subscribes to messaging topics. A cart count that arrives before the menu exists
 * still ends up on the menu.
 */
package com.priribex.mytelanganastore;

import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;

import com.google.firebase.messaging.FirebaseMessaging;
import com.priribex.mytelanganastore.customview.BannerView;
import com.priribex.mytelanganastore.ui.MainActivity;
import com.priribex.mytelanganastore.ui.login.LoginActivity;
import com.priribex.mytelanganastore.utils.AccountUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends StoreTestCase {

    @Test
    public void withoutAccountStartsLogin() {
        // The host runs no further lifecycle step for a screen that finishes in onCreate.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();

        // The started intent comes from Robolectric's record for this activity, so its component
        // names the screen that was opened.
        assertEquals(LoginActivity.class.getName(), next(activity).getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void homeShowsAreaCityBannerAndDrawer() throws Exception {
        loginUser("Ravi");
        // Two banner URLs go into the stored set, so the banner's pager below is expected to hold
        // two pages.
        AccountUtils.setBannerImages(context(), new HashSet<>(Arrays.asList("https://apps.store.example/images/a.png",
                "https://apps.store.example/images/b.png")));

        MainActivity activity = launch(MainActivity.class);

        assertEquals("Ameerpet", text(activity, R.id.tv_area));
        assertEquals("Hyderabad", text(activity, R.id.tv_city));
        BannerView banner = activity.findViewById(R.id.banner_view);
        assertEquals(2, ((ViewPager) banner.getChildAt(0)).getAdapter().getCount());
        NavigationView navigationView = activity.findViewById(R.id.nav_view);
        assertNotNull(navigationView.getMenu().findItem(R.id.nav_wallet));
        // containsAll lets the app subscribe to more topics than these three without failing the
        // test.
        assertTrue(FirebaseMessaging.getInstance().getTopics().containsAll(Arrays.asList("news", "offer", "advertisement")));
    }

    @Test
    public void cartCountThatComesBeforeTheMenuShowsOnIt() throws Exception {
        int userId = loginUser("Tara");
        post("request", "addcart", "user_id", String.valueOf(userId), "product_id", "1", "quantity_id", "1");
        // Not yet on screen, the home screen has made no menu when the cart count comes.
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).create().start();
        // waitFor idles the main looper until the reply is stored, so the count is known before
        // resume and visible create the menu. The later idle runs the work that was posted, and
        // then the private fields are read by reflection.
        waitFor(() -> AccountUtils.getCartCount(context()) == 1);
        home.resume().visible();
        shadowOf(getMainLooper()).idle();
        assertEquals(1, (int) ReflectionHelpers.getField(home.get(), "cartItemCount"));
        assertNotNull(ReflectionHelpers.getField(home.get(), "cart"));
    }
}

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

import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class MainActivityTest extends StoreTestCase {

    @Test
    public void withoutAccountStartsLogin() {
        // The host runs no further lifecycle step for a screen that finishes in onCreate.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();

        assertEquals(LoginActivity.class.getName(), next(activity).getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void homeShowsAreaCityBannerAndDrawer() throws Exception {
        loginUser("Ravi");
        AccountUtils.setBannerImages(context(), new HashSet<>(Arrays.asList("https://apps.store.example/images/a.png",
                "https://apps.store.example/images/b.png")));

        MainActivity activity = launch(MainActivity.class);

        assertEquals("Ameerpet", text(activity, R.id.tv_area));
        assertEquals("Hyderabad", text(activity, R.id.tv_city));
        BannerView banner = activity.findViewById(R.id.banner_view);
        assertEquals(2, ((ViewPager) banner.getChildAt(0)).getAdapter().getCount());
        NavigationView navigationView = activity.findViewById(R.id.nav_view);
        assertNotNull(navigationView.getMenu().findItem(R.id.nav_wallet));
        assertTrue(FirebaseMessaging.getInstance().getTopics().containsAll(Arrays.asList("news", "offer", "advertisement")));
    }
}

/*
 * Robolectric tests that drive the wallet, referral, subscription, profile, phone-change, web
 * page, messaging and connection screens against the server that StoreTestCase starts. Each test
 * first shapes the server's state with post() calls made as a second device would, then opens
 * screens with launch or start. It waits with waitFor until views, toasts or AccountUtils show the
 * replies. Screens that one screen starts are read from Robolectric's shadow records and opened by
 * hand. Their results are handed back by calling onActivityResult directly, because no activity
 * stack delivers them here.
 */
package com.priribex.mytelanganastore;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.PersistableBundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.priribex.mytelanganastore.service.AppMessagingService;
import com.priribex.mytelanganastore.service.NetworkRequestJobService;
import com.priribex.mytelanganastore.ui.MainActivity;
import com.priribex.mytelanganastore.ui.NetworkFailedActivity;
import com.priribex.mytelanganastore.ui.NoConnectionActivity;
import com.priribex.mytelanganastore.ui.OtherActivity;
import com.priribex.mytelanganastore.ui.cart.CartActivity;
import com.priribex.mytelanganastore.ui.cart.CouponListActivity;
import com.priribex.mytelanganastore.ui.product.ProductActivity;
import com.priribex.mytelanganastore.ui.product.ProductDetailActivity;
import com.priribex.mytelanganastore.ui.order.OrderHistoryActivity;
import com.priribex.mytelanganastore.ui.profile.ChangePhoneActivity;
import com.priribex.mytelanganastore.ui.profile.OTPActivity;
import com.priribex.mytelanganastore.ui.profile.ProfileActivity;
import com.priribex.mytelanganastore.ui.profile.UpdateProfileActivity;
import com.priribex.mytelanganastore.ui.refer.ReferralCodeActivity;
import com.priribex.mytelanganastore.ui.subscrption.SubscrptionActivity;
import com.priribex.mytelanganastore.ui.wallet.WalletActivity;
import com.priribex.mytelanganastore.utils.AccountUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 14 to 20: wallet, referral, subscription, profile, the web page, push, connection screens. */
public class MoreJobsTest extends StoreTestCase {

    /**
     * Looks up the server's user id for the phone and asks the server for that user's code. It
     * parses the JSON reply and returns its "referral_code" field, and a reply without that field
     * throws JSONException.
     */
    private static String referralCodeOf(String phone) throws Exception {
        return new JSONObject(post("request", "referal_code", "user_id",
                String.valueOf(server.userIdOf(phone)))).getString("referral_code");
    }

    /**
     * row() measures and lays out the list at 1080 by 4000 first, so the row at the position is
     * bound before its TextView is read.
     */
    private static String rowText(RecyclerView list, int position, int id) {
        return ((TextView) row(list, position).findViewById(id)).getText().toString();
    }

    /**
     * Builds three wallet entries for the logged-in user: credit from applying another user's
     * code, a benefit from a friend applying this user's code, and an order paid from the wallet
     * with a total of 20. The rows are expected with the latest entry first.
     */
    @Test
    public void walletShowsBalanceAndTransactions() throws Exception {
        int userId = loginUser("Kamal");
        String phone = AccountUtils.getPhone(context());
        // The logged-in user applies the code of a freshly registered owner, which gives the
        // referral-code entry.
        post("request", "referal_apply", "referral_code", referralCodeOf(registerUser("Owner")), "mobile", phone);
        String friend = newPhone();
        // The friend is registered with the same reg then otp steps that registerUser uses, done
        // inline so the friend's phone stays at hand.
        post("request", "reg", "name", "Friend", "mobile", friend, "email", "", "address", "");
        post("request", "otp", "mobile", friend, "otp", server.otpFor(friend), "password", "password1");
        post("request", "referal_apply", "referral_code", referralCodeOf(phone), "mobile", friend);
        post("request", "addcart", "user_id", String.valueOf(userId), "product_id", "1", "quantity_id", "1");
        post("request", "order", "user_id", String.valueOf(userId), "city_id", "1", "name", "K", "mobile", "1",
                "address", "A", "total", "20", "coupon_id", "0", "payment_mode", "wallet");

        final WalletActivity wallet = launch(WalletActivity.class);
        final RecyclerView list = wallet.findViewById(R.id.rv_list);
        // The adapter check comes first because the list has none until the screen sets one. The
        // wait covers both the row count and the balance text.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3
                && "₹ 55.00".equals(text(wallet, R.id.tv_balance)));
        assertEquals(wallet.getString(R.string.paid_for_order), rowText(list, 0, R.id.tv_title));
        assertEquals(wallet.getString(R.string.benefit_by_friend), rowText(list, 1, R.id.tv_title));
        assertEquals(wallet.getString(R.string.referral_code_amount), rowText(list, 2, R.id.tv_title));
    }

    @Test
    public void referralCodeShownWithAmountAndShared() throws Exception {
        loginUser("Lakshmi");
        String code = referralCodeOf(AccountUtils.getPhone(context()));
        final ReferralCodeActivity referral = launch(ReferralCodeActivity.class);
        // The expected code comes from the server itself, not from the app, so the screen must
        // show what the server issued.
        waitFor(() -> code.equals(text(referral, R.id.tv_referral_code)));
        assertTrue(text(referral, R.id.tv_referral_message).contains("₹ 50.00"));
        // Share is expected to start a chooser that wraps the real send intent, so the code is
        // looked for in the wrapped intent's EXTRA_TEXT.
        click(referral, R.id.btn_share);
        Intent share = next(referral);
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertTrue(((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).contains(code));
    }

    @Test
    public void subscriptionPlanGoesToCartAndExpiryShowsOncePaid() throws Exception {
        int userId = loginUser("Mohan");
        final SubscrptionActivity plans = launch(SubscrptionActivity.class);
        final RecyclerView list = plans.findViewById(R.id.rv_list);
        // Two plans are expected. The expiry line stays hidden while the user has no paid plan.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        assertEquals(View.GONE, plans.findViewById(R.id.expire_membership).getVisibility());
        row(list, 1).findViewById(R.id.btn).performClick();
        // waitForNext is used because the cart is started only after the screen's request for the
        // chosen plan gets its reply.
        assertEquals(CartActivity.class.getName(), waitForNext(plans).getComponent().getClassName());

        // The cart is launched by hand, since Robolectric only records the started intent and does
        // not open it. The second plan shows as the "12 months" line with a total of 999.
        final CartActivity cart = launch(CartActivity.class);
        final RecyclerView lines = cart.findViewById(R.id.rv_list);
        waitFor(() -> "₹ 999.00".equals(text(cart, R.id.tv_total)));
        assertEquals("12 months", rowText(lines, 0, R.id.tv_product_name));

        // Paying the subscription cart by cash on delivery through the server makes the user a
        // subscriber, so a fresh plans screen shows the expiry line.
        post("request", "order", "user_id", String.valueOf(userId), "city_id", "1", "name", "M", "mobile", "1",
                "address", "A", "total", "999", "coupon_id", "0", "payment_mode", "cod");
        final SubscrptionActivity paid = launch(SubscrptionActivity.class);
        waitFor(() -> paid.findViewById(R.id.expire_membership).getVisibility() == View.VISIBLE);
        // Only the fixed start of the sentence is compared, so the exact end date does not matter.
        assertTrue(text(paid, R.id.expire_membership).startsWith("Subscription ends on 20"));
    }

    @Test
    public void profileShowsAccountAndUpdatesNameAndEmail() throws Exception {
        int userId = loginUser("Nila");
        // loginUser stores no email, so one is set here for the profile to show.
        AccountUtils.setEmail(context(), "nila@example.com");
        ProfileActivity profile = launch(ProfileActivity.class);
        assertEquals("Nila", text(profile, R.id.tv_name));
        assertEquals("nila@example.com", text(profile, R.id.tv_email));
        click(profile, R.id.btn_update);
        Intent intent = next(profile);

        // The intent recorded from the profile's update button is passed on, so the update screen
        // gets whatever extras the profile put on it.
        UpdateProfileActivity update = launch(UpdateProfileActivity.class, intent);
        setText(update, R.id.et_name, "Nila Devi");
        setText(update, R.id.et_email, "devi@example.com");
        setText(update, R.id.et_address, "3 Hill road");
        click(update, R.id.btn_update);
        // The wait ends once the new email is stored locally. The server's login reply then shows
        // the update reached the server, and the user id must stay the same.
        waitFor(() -> "devi@example.com".equals(AccountUtils.getEmail(context())));
        assertEquals("Nila Devi", AccountUtils.getName(context()));
        assertTrue(post("request", "login", "mobile", AccountUtils.getPhone(context()), "password", "password1")
                .contains("\"email\":\"devi@example.com\""));
        assertEquals(userId, AccountUtils.getUserID(context()));
    }

    @Test
    public void changePhoneThroughOtp() throws Exception {
        loginUser("Omkar");
        // start() returns a controller rather than the activity, which lets the test keep each
        // screen and pass it the OTP result later.
        ActivityController<ProfileActivity> profile = start(ProfileActivity.class, new Intent(context(), ProfileActivity.class));
        click(profile.get(), R.id.btn_change_phone);
        final ActivityController<ChangePhoneActivity> change = start(ChangePhoneActivity.class, next(profile.get()));
        String newPhone = newPhone();
        // "password1" is the password that registerUser sets for every user.
        setText(change.get(), R.id.et_password, "password1");
        setText(change.get(), R.id.et_new_phone, newPhone);
        click(change.get(), R.id.btn_continue);
        // peek waits without consuming the record. The get on the next line then takes it, with
        // the request code needed to return the result.
        waitFor(() -> shadowOf(change.get()).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadowOf(change.get()).getNextStartedActivityForResult();

        final OTPActivity otp = launch(OTPActivity.class, started.intent);
        setText(otp, R.id.et_otp, server.otpFor(newPhone));
        click(otp, R.id.btn_continue);
        waitFor(otp::isFinishing);
        // The OTP screen has to finish with RESULT_OK itself. The test then passes that result to
        // the change screen by reflection, with null data, as the activity stack would.
        assertEquals(Activity.RESULT_OK, shadowOf(otp).getResultCode());
        ReflectionHelpers.callInstanceMethod(change.get(), "onActivityResult",
                ReflectionHelpers.ClassParameter.from(int.class, started.requestCode),
                ReflectionHelpers.ClassParameter.from(int.class, Activity.RESULT_OK),
                ReflectionHelpers.ClassParameter.from(Intent.class, null));
        assertEquals(newPhone, AccountUtils.getPhone(context()));
        // Logging in with the new number proves the server moved the account, and locally the
        // stored phone has already changed.
        assertTrue(post("request", "login", "mobile", newPhone, "password", "password1").contains("\"error\":false"));
    }

    @Test
    public void changePhoneRefusesWrongPasswordTakenNumberAndWrongOtp() throws Exception {
        loginUser("Padma");
        String taken = registerUser("Taken");
        final ChangePhoneActivity change = launch(ChangePhoneActivity.class);
        setText(change, R.id.et_password, "wrong-password");
        setText(change, R.id.et_new_phone, newPhone());
        click(change, R.id.btn_continue);
        // lastToast reads the text of the app's own toast view, so each refusal is recognised by
        // its message.
        waitFor(() -> change.getString(R.string.error_password_not_valid).equals(lastToast()));

        setText(change, R.id.et_password, "password1");
        setText(change, R.id.et_new_phone, taken);
        click(change, R.id.btn_continue);
        waitFor(() -> change.getString(R.string.error_phone_already_registered).equals(lastToast()));

        String newPhone = newPhone();
        setText(change, R.id.et_new_phone, newPhone);
        click(change, R.id.btn_continue);
        // An OTP on the server for the new number shows that password and number were accepted.
        // The OTP screen is then built by hand with the new-phone extra it reads.
        waitFor(() -> server.otpFor(newPhone) != null);
        Intent intent = new Intent(context(), OTPActivity.class).putExtra(context().getString(R.string.param_new_phone), newPhone);
        final OTPActivity otp = launch(OTPActivity.class, intent);
        // Whichever of "0000" and "1111" differs from the real code is entered, so the OTP is
        // always wrong.
        setText(otp, R.id.et_otp, server.otpFor(newPhone).equals("0000") ? "1111" : "0000");
        click(otp, R.id.btn_continue);
        waitFor(() -> otp.getString(R.string.error_invalid_otp).equals(lastToast()));
        // After a wrong OTP the screen must stay open, so no result goes back.
        assertFalse(otp.isFinishing());
    }

    @Test
    public void otherWebPageFromTheDrawer() {
        Intent intent = new Intent(context(), OtherActivity.class)
                .putExtra(context().getString(R.string.param_url), context().getString(R.string.url_other_web_page));
        OtherActivity other = launch(OtherActivity.class, intent);
        WebView webView = other.findViewById(R.id.web_view);
        // Robolectric's WebView shadow records the last URL loaded, which must be the one passed
        // in the extra.
        assertEquals(context().getString(R.string.url_other_web_page), shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void newTokenIsStoredAndUploadedAndMessagesNotify() throws Exception {
        final int userId = loginUser("Queen");
        AppMessagingService messaging = Robolectric.setupService(AppMessagingService.class);
        // A new token is expected to be stored locally and to schedule a job that uploads it. Only
        // the first pending job is taken.
        messaging.onNewToken("token-42");
        assertEquals("token-42", AccountUtils.getToken(context()));
        JobScheduler scheduler = (JobScheduler) context().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        PersistableBundle extras = scheduler.getAllPendingJobs().get(0).getExtras();

        // The host runs the job with its parameters.
        Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        // allocateInstance builds JobParameters without running its constructor. The extras field
        // is then set, so the job sees the extras it was scheduled with.
        unsafeField.setAccessible(true);
        JobParameters parameters = (JobParameters) ((sun.misc.Unsafe) unsafeField.get(null)).allocateInstance(JobParameters.class);
        ReflectionHelpers.setField(parameters, "extras", extras);
        NetworkRequestJobService job = Robolectric.setupService(NetworkRequestJobService.class);
        // true from onStartJob means the work goes on after the call returns, so the test waits
        // until the upload is marked done and the server holds the token for this user.
        assertTrue(job.onStartJob(parameters));
        waitFor(() -> AccountUtils.hasUploadToken(context()));
        assertEquals("token-42", server.tokenOf(userId));

        Map<String, String> data = new HashMap<>();
        data.put("title", "Fresh offer");
        data.put("message", "Ten percent off vegetables");
        // A data-only message with "title" and "message" keys must become a notification with the
        // same title and text.
        messaging.onMessageReceived(new RemoteMessage(data));
        NotificationManager manager = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Fresh offer", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Ten percent off vegetables", notification.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void connectionScreensRetryAndTheScreenReloads() throws Exception {
        int userId = loginUser("Raju");
        post("request", "addcart", "user_id", String.valueOf(userId), "product_id", "1", "quantity_id", "1");
        // One cash-on-delivery order gives the history exactly one row once it loads.
        post("request", "order", "user_id", String.valueOf(userId), "city_id", "1", "name", "R", "mobile", "1",
                "address", "A", "total", "60", "coupon_id", "0", "payment_mode", "cod");
        ConnectivityManager connectivity = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so it can be put back. Setting null makes the device
        // look offline.
        android.net.NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);

        final OrderHistoryActivity history = launch(OrderHistoryActivity.class);
        // Opening the history while offline starts the no-connection screen for a result rather
        // than loading.
        ShadowActivity.IntentForResult offline = shadowOf(history).getNextStartedActivityForResult();
        assertEquals(NoConnectionActivity.class.getName(), offline.intent.getComponent().getClassName());
        NoConnectionActivity noConnection = launch(NoConnectionActivity.class, offline.intent);
        click(noConnection, R.id.btn_retry);
        // Retry while still offline must leave the screen open. Only once the network is back does
        // retry finish with RESULT_OK.
        assertFalse(noConnection.isFinishing());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        click(noConnection, R.id.btn_retry);
        assertEquals(Activity.RESULT_OK, shadowOf(noConnection).getResultCode());
        // The OK result is handed to the history directly, which must reload it and show the
        // single order.
        history.onActivityResult(offline.requestCode, Activity.RESULT_OK, null);
        final RecyclerView list = history.findViewById(R.id.rv_list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);

        // The failed screen's retry answers RESULT_OK without checking anything more, as the
        // device is online again here.
        NetworkFailedActivity failed = launch(NetworkFailedActivity.class);
        click(failed, R.id.btn_retry);
        assertEquals(Activity.RESULT_OK, shadowOf(failed).getResultCode());

        // Home offline: the screen and its category list each wait for a retry, which reloads them.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        MainActivity home = launch(MainActivity.class);
        shadowOf(connectivity).setActiveNetworkInfo(online);
        ShadowActivity.IntentForResult retry;
        // The home screen and its category fragment each start a retry screen, so every pending
        // one is drained and answered OK until none is left.
        while ((retry = shadowOf(home).getNextStartedActivityForResult()) != null)
            home.onActivityResult(retry.requestCode, Activity.RESULT_OK, null);
        final RecyclerView categories = home.findViewById(R.id.rv_list);
        waitFor(() -> categories.getAdapter().getItemCount() == 2);
    }

    @Test
    public void offlineEachScreenOpensOneRetryScreenAndBackFromItOpensNoOther() throws Exception {
        loginUser("Sunil");
        // setOnline keeps the first network info it sees, so it could put the device back online
        // later.
        setOnline(false);
        Intent[] screens = {
                new Intent(context(), OrderHistoryActivity.class),
                new Intent(context(), CouponListActivity.class),
                new Intent(context(), WalletActivity.class),
                new Intent(context(), CartActivity.class),
                new Intent(context(), ProductActivity.class).putExtra(context().getString(R.string.param_subcategory),
                        new com.google.gson.Gson().fromJson("{\"id\":1,\"name\":\"Leafy\"}",
                                com.priribex.mytelanganastore.data.network.model.Subcategory.class)),
                new Intent(context(), ProductDetailActivity.class).putExtra(context().getString(R.string.param_id), 1),
                // These two hold a list fragment, which opens one of its own.
                new Intent(context(), SubscrptionActivity.class),
                new Intent(context(), MainActivity.class)};
        // Holds the expected number of retry screens for each intent at the same index: one per
        // screen, two where a list fragment adds its own.
        int[] opened = {1, 1, 1, 1, 1, 1, 2, 2};
        for (int i = 0; i < screens.length; i++) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(screens[i].getComponent().getClassName());
            // start() clears the record of screens started earlier, so retryScreens counts only
            // what this screen opened.
            ActivityController<? extends Activity> screen = start(type, screens[i]);
            List<ShadowActivity.IntentForResult> retries = retryScreens(screen.get());
            assertEquals(type.getSimpleName(), opened[i], retries.size());
            // RESULT_CANCELED stands for backing out of the retry screen. The next check makes
            // sure that does not open yet another one, and the message names the failing screen.
            returnFromRetry(screen, retries, Activity.RESULT_CANCELED);
            assertEquals(type.getSimpleName(), 0, retryScreens(screen.get()).size());
        }
    }
}

package com.priribex.mytelanganastore;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.volley.Request;
import com.priribex.mytelanganastore.data.network.ApiClient;
import com.priribex.mytelanganastore.helper.ApplicationRequest;
import com.priribex.mytelanganastore.ui.NoConnectionActivity;
import com.priribex.mytelanganastore.utils.AccountUtils;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import store.StoreServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the store stand-in once for the test JVM and gives the tests a user and a way to wait
 * for the server's replies on the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StoreTestCase {

    protected static StoreServer server;
    private static final AtomicInteger phones = new AtomicInteger(9000000);

    @BeforeClass
    public static void startServer() throws Exception {
        if (server == null) {
            // Robolectric later puts Conscrypt first among the security providers, and the JDK's
            // TLS, which the stand-in serves with, fails to set up its curves through it. Set them
            // up now, before it does.
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(null, null, null);
            ssl.createSSLEngine();
            server = new StoreServer(Paths.get("stubs/store-data.json"));
            server.start(Paths.get("stubs/store.p12"), "changeit", 443);
        }
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Idles the main looper until the condition holds, for at most 20 s. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(getMainLooper()).idle();
            if (condition.call())
                return;
            if (System.currentTimeMillis() > end)
                fail("timed out; last toast: " + lastToast());
            Thread.sleep(20);
        }
    }

    /**
     * Idles the main looper until the replies to the app's Retrofit calls and to the Volley
     * requests under the tag have been delivered to it. A request that an earlier test left
     * undelivered stays in Volley's queue, so the tag picks those of the screen at hand.
     */
    protected static void waitForReplies(final Object tag) throws Exception {
        final Dispatcher calls = ((OkHttpClient) ApiClient.getClient().callFactory()).dispatcher();
        final Set<Request<?>> requests = ReflectionHelpers.getField(ReflectionHelpers.getField(
                ApplicationRequest.getInstance(context()), "requestQueue"), "mCurrentRequests");
        waitFor(() -> {
            synchronized (requests) {
                for (Request<?> request : requests) {
                    if (tag.equals(request.getTag()))
                        return false;
                }
            }
            return calls.runningCallsCount() == 0;
        });
        // A Retrofit call counts as running until it has posted its reply to the main looper.
        shadowOf(getMainLooper()).idle();
    }

    protected static String newPhone() {
        return "98" + phones.incrementAndGet();
    }

    /** Posts form fields to the stand-in, as a second device would, and returns its reply. */
    protected static String post(String... keyValues) throws Exception {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < keyValues.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(keyValues[i]).append('=')
                    .append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
        }
        HttpsURLConnection connection = (HttpsURLConnection) new URL(context().getString(R.string.web_url)).openConnection();
        connection.setReadTimeout(20000);
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
            return scanner.useDelimiter("\\A").next();
        }
    }

    /** Registers a user on the server and returns its phone; the password is "password1". */
    protected static String registerUser(String name) throws Exception {
        String phone = newPhone();
        post("request", "reg", "name", name, "mobile", phone, "email", "", "address", "");
        post("request", "otp", "mobile", phone, "otp", server.otpFor(phone), "password", "password1");
        return phone;
    }

    /** Registers a user and stores it in the app as logged in, in Hyderabad, Ameerpet. */
    protected static int loginUser(String name) throws Exception {
        String phone = registerUser(name);
        int id = server.userIdOf(phone);
        Context context = context();
        AccountUtils.setUserID(context, id);
        AccountUtils.setName(context, name);
        AccountUtils.setPhone(context, phone);
        AccountUtils.setCityID(context, 1);
        AccountUtils.setCityName(context, "Hyderabad");
        AccountUtils.setAreaID(context, 1);
        AccountUtils.setAreaName(context, "Ameerpet");
        return id;
    }

    /** Makes the user a subscriber: a plan bought cash on delivery in Hyderabad. */
    protected static void subscribe(int userId) throws Exception {
        String user = String.valueOf(userId);
        post("request", "addsubcriptioncart", "user_id", user, "city_id", "1", "subscription_id", "1");
        post("request", "order", "user_id", user, "city_id", "1", "name", "N", "mobile", "1", "address", "A",
                "total", "299", "coupon_id", "0", "payment_mode", "cod");
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static void setText(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /** Lays out the list so that its rows are bound, and returns the row at the position. */
    protected static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list.getLayoutManager().findViewByPosition(position);
    }

    /**
     * Starts the screen as its host does. The server's replies wait until the screen is up and its
     * menu made, as they do behind a real network.
     */
    protected static <T extends Activity> ActivityController<T> start(Class<T> activityClass, Intent intent) {
        // The host's record of started screens is one for the process: drop what earlier screens
        // started, so that next() tells what this one starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        synchronized (server) {
            ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            return controller;
        }
    }

    protected static <T extends Activity> T launch(Class<T> activityClass, Intent intent) {
        return start(activityClass, intent).get();
    }

    protected static <T extends Activity> T launch(Class<T> activityClass) {
        return launch(activityClass, new Intent(context(), activityClass));
    }

    /** The text of the last toast that ToastMessage showed. */
    protected static String lastToast() {
        if (ShadowToast.getLatestToast() == null)
            return "none";
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_message)).getText().toString();
    }

    /** Waits until the screen starts another one, and returns its intent. */
    protected static Intent waitForNext(final Activity activity) throws Exception {
        final Intent[] started = new Intent[1];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                started[0] = shadowOf(activity).getNextStartedActivity();
                return started[0] != null;
            }
        });
        return started[0];
    }

    protected static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    private static NetworkInfo online;

    /** Takes the device off the network, or puts it back on. */
    protected static void setOnline(boolean connected) {
        ConnectivityManager connectivity = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (online == null)
            online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(connected ? online : null);
    }

    /** The no-connection and failed screens that the screen, or a fragment of it, has started since the last call. */
    protected static List<ShadowActivity.IntentForResult> retryScreens(Activity activity) {
        List<ShadowActivity.IntentForResult> screens = new ArrayList<>();
        ShadowActivity.IntentForResult started;
        while ((started = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            if (NoConnectionActivity.class.isAssignableFrom(ReflectionHelpers.loadClass(
                    activity.getClassLoader(), started.intent.getComponent().getClassName())))
                screens.add(started);
        }
        return screens;
    }

    /**
     * Closes the retry screens with the result and returns to the screen as Android 9 and later
     * do: the results come while the screen is stopped, before it restarts.
     */
    protected static void returnFromRetry(ActivityController<? extends Activity> screen,
                                          List<ShadowActivity.IntentForResult> retries, int resultCode) {
        screen.pause().stop();
        for (ShadowActivity.IntentForResult retry : retries) {
            ReflectionHelpers.callInstanceMethod(screen.get(), "onActivityResult",
                    ReflectionHelpers.ClassParameter.from(int.class, retry.requestCode),
                    ReflectionHelpers.ClassParameter.from(int.class, resultCode),
                    ReflectionHelpers.ClassParameter.from(Intent.class, null));
        }
        screen.restart().resume();
    }
}

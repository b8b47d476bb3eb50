/*
 * Drives the registration, login and password screens through StoreTestCase helpers such as
 * launch, setText, click, waitFor and next, using a test server object. It checks which screen
 * each one starts next, the toasts shown, the stored account data and the server replies read with
 * post. One-time codes come from server.otpFor. The password step is launched with the exact
 * intent the earlier screen produced, and its result is fed back with receiveResult.
 */
package com.priribex.mytelanganastore;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.priribex.mytelanganastore.ui.AreaActivity;
import com.priribex.mytelanganastore.ui.login.CreatePasswordActivity;
import com.priribex.mytelanganastore.ui.login.ForgotPasswordActivity;
import com.priribex.mytelanganastore.ui.login.LoginActivity;
import com.priribex.mytelanganastore.ui.login.RegistrationActivity;
import com.priribex.mytelanganastore.utils.AccountUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowJobScheduler;

import android.app.job.JobScheduler;
import android.content.Context;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1 to 3: register, log in, reset the password; and the checks they rest on. */
public class AccountTest extends StoreTestCase {

    /** Sets a password through CreatePasswordActivity as started by the screen, and returns its result. */
    private static CreatePasswordActivity createPassword(Intent intent, String otp, String password, String confirm)
            throws Exception {
        // The activity is returned whether or not the step worked. Callers check isFinishing, the
        // result code or the last toast.
        CreatePasswordActivity activity = launch(CreatePasswordActivity.class, intent);
        setText(activity, R.id.et_otp, otp);
        setText(activity, R.id.et_new_password, password);
        setText(activity, R.id.et_confirm_password, confirm);
        click(activity, R.id.btn_create_password);
        return activity;
    }

    @Test
    public void registerWithReferralThenLogin() throws Exception {
        String friendPhone = registerUser("Friend");
        // The friend's referral code is read straight from the server with the referal_code
        // request, spelled as the server expects it.
        String code = new JSONObject(post("request", "referal_code", "user_id",
                String.valueOf(server.userIdOf(friendPhone)))).getString("referral_code");

        final RegistrationActivity registration = launch(RegistrationActivity.class);
        String phone = newPhone();
        setText(registration, R.id.et_name, "Asha");
        setText(registration, R.id.et_phone, phone);
        click(registration, R.id.cb_referral);
        final EditText referral = registration.findViewById(R.id.et_referral_code);
        referral.setText(code);
        // The test waits until the referral field shows a drawable at index 2, which is its right
        // side, before signing up.
        waitFor(() -> referral.getCompoundDrawables()[2] != null);
        click(registration, R.id.btn_sign_up);

        // The next started intent must carry the new phone. The password step reads the phone from
        // that intent.
        Intent intent = waitForNext(registration);
        assertEquals(phone, intent.getStringExtra(registration.getString(R.string.param_phone)));
        final CreatePasswordActivity password = createPassword(intent, server.otpFor(phone), "secret123", "secret123");
        waitFor(password::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(password).getResultCode());

        // The password screen's RESULT_OK is fed back to registration, which must then open
        // LoginActivity.
        shadowOf(registration).receiveResult(intent, Activity.RESULT_OK, null);
        assertEquals(LoginActivity.class.getName(), waitForNext(registration).getComponent().getClassName());
        // After the referral, the new user's wallet history must contain an entry of type 1 and
        // the friend's must contain one of type 3.
        String history = post("request", "wallet_history", "user_id", String.valueOf(server.userIdOf(phone)));
        assertTrue(history.contains("\"type\":1"));
        assertTrue(post("request", "wallet_history", "user_id", String.valueOf(server.userIdOf(friendPhone)))
                .contains("\"type\":3"));
        // The password set on screen must work for a direct login request.
        assertTrue(post("request", "login", "mobile", phone, "password", "secret123").contains("\"error\":false"));
    }

    @Test
    public void registrationChecksItsFields() throws Exception {
        // The checks run in order: empty name, name length, then e-mail. Each failure toasts at
        // once, before any request is made.
        RegistrationActivity registration = launch(RegistrationActivity.class);
        click(registration, R.id.btn_sign_up);
        assertEquals(registration.getString(R.string.empty_name), lastToast());

        // This name is 26 characters long, so the length check rejects it.
        setText(registration, R.id.et_name, "A name longer than sixteen");
        click(registration, R.id.btn_sign_up);
        assertEquals(registration.getString(R.string.error_name_length), lastToast());

        setText(registration, R.id.et_name, "Asha");
        setText(registration, R.id.et_phone, newPhone());
        setText(registration, R.id.et_email, "not-an-email");
        click(registration, R.id.btn_sign_up);
        assertEquals(registration.getString(R.string.error_invalid_email), lastToast());
        // No next screen is started after any of these failures.
        assertNull(next(registration));
    }

    @Test
    public void loginStoresAccountAndSchedulesTokenUpload() throws Exception {
        String phone = registerUser("Kiran");
        // The device token is stored before login so that login has a token to schedule for
        // upload.
        AccountUtils.setToken(context(), "device-token-1");
        LoginActivity login = launch(LoginActivity.class);
        setText(login, R.id.et_username, phone);
        setText(login, R.id.et_password, "password1");
        click(login, R.id.btn_login);

        assertEquals(AreaActivity.class.getName(), waitForNext(login).getComponent().getClassName());
        assertEquals("Kiran", AccountUtils.getName(context()));
        assertEquals(server.userIdOf(phone), AccountUtils.getUserID(context()));
        JobScheduler scheduler = (JobScheduler) context().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Exactly one job must be pending, and its extras must hold "token" under "request".
        assertEquals(1, scheduler.getAllPendingJobs().size());
        assertEquals("token", scheduler.getAllPendingJobs().get(0).getExtras().getString("request"));
    }

    @Test
    public void loginRefusesEmptyFieldsAndWrongPassword() throws Exception {
        String phone = registerUser("Meena");
        LoginActivity login = launch(LoginActivity.class);
        click(login, R.id.btn_login);
        // The empty-field checks toast at once, so lastToast is read right after the click.
        assertEquals(login.getString(R.string.empty_username), lastToast());

        setText(login, R.id.et_username, phone);
        click(login, R.id.btn_login);
        assertEquals(login.getString(R.string.empty_password), lastToast());

        setText(login, R.id.et_password, "wrong-password");
        click(login, R.id.btn_login);
        // A wrong password is only known after the server replies, so the test waits for that
        // toast.
        waitFor(() -> login.getString(R.string.error_invalid_credential).equals(lastToast()));
        assertNull(next(login));
        // A failed login must not leave an account stored.
        assertFalse(AccountUtils.hasActiveAccount(context()));
    }

    @Test
    public void forgotPasswordSetsANewOne() throws Exception {
        String phone = registerUser("Latha");
        ForgotPasswordActivity forgot = launch(ForgotPasswordActivity.class);
        setText(forgot, R.id.et_phone, phone);
        click(forgot, R.id.btn_reset);
        Intent intent = waitForNext(forgot);

        CreatePasswordActivity password = createPassword(intent, server.otpFor(phone), "newpass123", "newpass123");
        waitFor(password::isFinishing);
        shadowOf(forgot).receiveResult(intent, Activity.RESULT_OK, null);
        // After receiveResult the login screen is started synchronously, so next is used without
        // waiting.
        assertEquals(LoginActivity.class.getName(), next(forgot).getComponent().getClassName());
        assertTrue(post("request", "login", "mobile", phone, "password", "newpass123").contains("\"error\":false"));
    }

    @Test
    public void passwordStepChecksOtpAndPasswords() throws Exception {
        String phone = newPhone();
        // The user is registered directly on the server with an empty e-mail and address, so no
        // screen is involved.
        post("request", "reg", "name", "Ravi", "mobile", phone, "email", "", "address", "");
        Intent intent = new Intent(context(), CreatePasswordActivity.class)
                .putExtra(context().getString(R.string.param_phone), phone);
        String otp = server.otpFor(phone);

        // The first three checks run before any request, each on a fresh activity. An empty code
        // is checked first, then the five-character "short" fails the length check, and then the
        // mismatched pair fails.
        assertEquals(context().getString(R.string.empty_otp_code),
                lastToastOf(createPassword(intent, "", "secret123", "secret123")));
        assertEquals(context().getString(R.string.error_invalid_length),
                lastToastOf(createPassword(intent, otp, "short", "short")));
        assertEquals(context().getString(R.string.error_password_not_match),
                lastToastOf(createPassword(intent, otp, "secret123", "secret124")));

        // This picks a code that differs from the real one: "1111" when the real code is "0000",
        // otherwise "0000".
        String wrong = otp.equals("0000") ? "1111" : "0000";
        final CreatePasswordActivity activity = createPassword(intent, wrong, "secret123", "secret123");
        waitFor(() -> context().getString(R.string.error_invalid_otp).equals(lastToast()));
        // A rejected code keeps the screen open.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void leavingDuringARequestGivesTheButtonBack() throws Exception {
        String phone = registerUser("Bhanu");
        // Each screen is started through a controller so the test can drive its lifecycle.
        ActivityController<LoginActivity> login = start(LoginActivity.class, new Intent(context(), LoginActivity.class));
        setText(login.get(), R.id.et_username, phone);
        setText(login.get(), R.id.et_password, "password1");
        leaveAndReturnDuringRequest(login, R.id.btn_login);

        ActivityController<ForgotPasswordActivity> forgot = start(ForgotPasswordActivity.class,
                new Intent(context(), ForgotPasswordActivity.class));
        setText(forgot.get(), R.id.et_phone, phone);
        leaveAndReturnDuringRequest(forgot, R.id.btn_reset);

        ActivityController<CreatePasswordActivity> password = start(CreatePasswordActivity.class,
                new Intent(context(), CreatePasswordActivity.class).putExtra(context().getString(R.string.param_phone), phone));
        // The code here is arbitrary, because only the button's visibility is checked.
        setText(password.get(), R.id.et_otp, "1234");
        setText(password.get(), R.id.et_new_password, "secret123");
        setText(password.get(), R.id.et_confirm_password, "secret123");
        leaveAndReturnDuringRequest(password, R.id.btn_create_password);
    }

    /** Taps the button, leaves the screen before the reply comes, and expects the button back on return. */
    private static void leaveAndReturnDuringRequest(ActivityController<? extends Activity> screen, int button) {
        // The tap, the check that the button is hidden and the stop all run inside a block
        // synchronized on server.
        synchronized (server) {
            click(screen.get(), button);
            assertEquals(View.GONE, screen.get().findViewById(button).getVisibility());
            screen.pause().stop();
        }
        // The button must be visible again once the screen restarts and resumes.
        screen.restart().resume();
        assertEquals(View.VISIBLE, screen.get().findViewById(button).getVisibility());
    }

    private static String lastToastOf(Activity activity) {
        // This only checks that the activity was launched, then returns the latest toast.
        assertNotNull(activity);
        return lastToast();
    }
}

/*
 * Robolectric tests that drive the login, status, plans and account-details screens against a
 * local Backend. The Backend starts once per class and is reset before every test, so server state
 * never carries over. Helpers open activities, check and follow the intent a screen started, and
 * wait for asynchronous callbacks with Idle.until. activate creates and completes an order to make
 * an account active. Status checks reach UserStatusActivity the way a user does, through the
 * notification icon on MainActivity.
 */
package com.welderex.films;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.hbb20.CountryCodePicker;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.TimeZone;

import backend.Backend;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** Log in, account status, account details and the session calls, through the screens and the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * AuthManager stores phones with the plus sign. typeLogin(252, "615551234") is asserted to
     * produce this value.
     */
    static final String SOMALI = "+252615551234";

    @BeforeClass
    public static void startBackend() {
        // Starting once per class is enough because resetBackend clears the server state before
        // each test.
        Backend.start();
    }

    @Before
    public void resetBackend() {
        Backend.reset();
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup drives the activity through create, start and resume, so its views and listeners
        // exist when this returns.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The activity the screen started, checked for its class and built. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T follow(Activity from, Class<T> type) {
        // getNextStartedActivity removes the intent it returns, so each call consumes one started
        // activity. It yields null when nothing was started.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return open(type, next);
    }

    static void login(String phone) {
        // A one-element array lets the anonymous callback hand back a value the method can poll.
        // onError also fills it, so the wait ends either way, and the phone assertion is what
        // checks that login succeeded.
        String[] answer = {null};
        AuthManager.loginUser(app(), phone, new AuthManager.AuthCallback() {
            @Override public void onSuccess(String status) { answer[0] = status; }
            @Override public void onError(String message) { answer[0] = message; }
        });
        Idle.until(() -> answer[0] != null);
        assertEquals(phone, AuthManager.getPhone(app()));
    }

    /** The status screen as the header's bell opens it, once its status has arrived. */
    static UserStatusActivity statusFromBell() {
        MainActivity main = open(MainActivity.class, new Intent(app(), MainActivity.class));
        // The bell click must start UserStatusActivity; follow asserts that class before building
        // it.
        main.findViewById(R.id.notification_icon).performClick();
        UserStatusActivity status = follow(main, UserStatusActivity.class);
        // The wait accepts either layout or finishing, because an active status finishes the
        // screen without setting a layout.
        Idle.until(() -> status.findViewById(R.id.btnLogin) != null
                || status.findViewById(R.id.planContainer) != null || status.isFinishing());
        return status;
    }

    /** An order for the phone, created over the billing API and completed by the stand-in. */
    static void activate(String phone) throws Exception {
        // The order uses a fixed transaction phone and method. Completing it changes only the
        // server's record, so the app's stored status changes only after a later status check or
        // login.
        RequestBody body = RequestBody.create("{\"user_phone\":\"" + phone + "\",\"transaction_phone\":\"615550000\","
                + "\"method\":\"EVC\"}", MediaType.get("application/json"));
        try (Response r = new OkHttpClient().newCall(new Request.Builder().url("https://api.example/orders").post(body).build()).execute()) {
            assertEquals(200, r.code());
        }
        // Completes the most recent order, which is the one just created because the calls run one
        // after another.
        Backend.completeOrder(Backend.lastOrderId());
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private AuthActivity typeLogin(int countryCode, String number) {
        AuthActivity auth = open(AuthActivity.class, new Intent(app(), AuthActivity.class));
        ((CountryCodePicker) auth.findViewById(R.id.countryCodePicker)).setCountryForPhoneCode(countryCode);
        ((EditText) auth.findViewById(R.id.editPhone)).setText(number);
        auth.findViewById(R.id.btnLogin).performClick();
        return auth;
    }

    @Test
    public void registeredNumberLogsInAndOpensMain() {
        // Country code 252 plus "615551234" must combine into SOMALI, which the getPhone assertion
        // below checks.
        AuthActivity auth = typeLogin(252, "615551234");
        Idle.until(auth::isFinishing);

        assertEquals(MainActivity.class.getName(), shadowOf(auth).getNextStartedActivity().getComponent().getClassName());
        assertEquals(SOMALI, AuthManager.getPhone(app()));
        // Login succeeds for a registered number without a subscription, so the stored status is
        // "expired" rather than "guest".
        assertEquals("expired", AuthManager.getUserStatus(app()));
        assertEquals("Logged in successfully", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shortOrUnknownNumberIsRefused() {
        // A too-short number is rejected on the screen: a field error appears, the progress
        // indicator stays hidden and the button stays enabled.
        AuthActivity auth = typeLogin(252, "615551");
        TextInputLayout field = auth.findViewById(R.id.phoneInputLayout);
        assertEquals("Please enter a valid phone number", String.valueOf(field.getError()));
        assertEquals(View.GONE, auth.findViewById(R.id.progressIndicator).getVisibility());
        assertTrue(auth.findViewById(R.id.btnLogin).isEnabled());

        // A well-formed but unregistered number shows the indicator at once. The server's message
        // then appears both in the field error and in a toast, the screen stays open and nothing
        // is stored.
        auth = typeLogin(252, "619999999");
        assertEquals(View.VISIBLE, auth.findViewById(R.id.progressIndicator).getVisibility());
        TextInputLayout unknown = auth.findViewById(R.id.phoneInputLayout);
        Idle.until(() -> unknown.getError() != null);
        assertEquals("Invalid number or not registered.", unknown.getError().toString());
        assertEquals("Login failed: Invalid number or not registered.", ShadowToast.getTextOfLatestToast());
        assertFalse(auth.isFinishing());
        assertFalse(AuthManager.isLoggedIn(app()));
    }

    @Test
    public void guestStatusOffersLogin() {
        // With no login the stored status is "guest", so the status screen shows the login button.
        UserStatusActivity status = statusFromBell();
        assertTrue(text(status, R.id.btnLogin).length() > 0);
        status.findViewById(R.id.btnLogin).performClick();
        follow(status, AuthActivity.class);
    }

    @Test
    public void expiredStatusShowsPhoneAndPlans() {
        // A number that does not start with +251 gets USD prices, so the first card reads "$5".
        login(SOMALI);
        UserStatusActivity status = statusFromBell();
        assertEquals(SOMALI, text(status, R.id.txtPhone));
        LinearLayout plans = status.findViewById(R.id.planContainer);
        assertEquals(3, plans.getChildCount());
        assertEquals("$5", ((TextView) plans.getChildAt(0).findViewById(R.id.planPriceBtn)).getText().toString());

        // Tapping the second card's button must open Payment with the plus removed, price "12",
        // plan "3 Months" and no currency extra.
        plans.getChildAt(1).findViewById(R.id.planPriceBtn).performClick();
        Intent pay = shadowOf(status).getNextStartedActivity();
        assertEquals(Payment.class.getName(), pay.getComponent().getClassName());
        assertEquals("252615551234", pay.getStringExtra("phone_number"));
        assertEquals("12", pay.getStringExtra("price"));
        assertEquals("3 Months", pay.getStringExtra("plan"));
        assertNull(pay.getStringExtra("currency"));
    }

    @Test
    public void activeStatusOpensAccountDetails() throws Exception {
        login(SOMALI);
        // Activation happens on the server after login, so the app learns "active" only from the
        // status check that the bell triggers.
        activate(SOMALI);
        // One history entry, so the continue-watching row is expected to hold exactly one item.
        WatchHistory.addMovie(app(), new Movie(7, "Night Market", "movie", "https://media.example/hls/x/playlist.m3u8", "", "Drama"));

        UserStatusActivity status = statusFromBell();
        // An active status starts ActiveActivity and finishes the status screen.
        assertTrue(status.isFinishing());
        ActiveActivity details = follow(status, ActiveActivity.class);

        assertEquals(SOMALI, text(details, R.id.txtPhoneNumber));
        // The expected expiry is 30 days from today in the device zone, formatted with US month
        // abbreviations. The screen must also read "29 days left".
        String expires = LocalDate.now(ZoneId.systemDefault()).plusDays(30).format(DateTimeFormatter.ofPattern("dd MMM yyyy", Locale.US));
        assertEquals("Expires: " + expires, text(details, R.id.txtExpiryDate));
        assertEquals("29 days left", text(details, R.id.txtRemainingDays));
        TextView state = details.findViewById(R.id.txtAccountStatus);
        assertEquals("Wuu Kuufuran Yahy", state.getText().toString());
        assertEquals(Color.parseColor("#4CAF50"), state.getCurrentTextColor());
        RecyclerView row = details.findViewById(R.id.continueWatchingRecycler);
        Idle.until(() -> row.getChildCount() == 1);
        assertEquals("Night Market", ((TextView) row.getChildAt(0).findViewById(R.id.movie_title)).getText().toString());
    }

    @Test
    public void detailsShowTheExpiryDayOfTheDeviceZone() {
        TimeZone zone = TimeZone.getDefault();
        // Forces a zone where the server's expiry instant falls at local midnight, so the date
        // shown must follow the device zone and not UTC. The same account then shows 0 days left
        // and the red closed state.
        TimeZone.setDefault(TimeZone.getTimeZone("Africa/Mogadishu"));
        try {
            login(SOMALI); // expires 2025-11-30T21:00Z, midnight in Mogadishu
            ActiveActivity details = open(ActiveActivity.class, new Intent(app(), ActiveActivity.class));
            assertEquals("Expires: 01 Dec 2025", text(details, R.id.txtExpiryDate));
            assertEquals("0 days left", text(details, R.id.txtRemainingDays));
            TextView state = details.findViewById(R.id.txtAccountStatus);
            assertEquals("Wuu Kaa Xiranyahy", state.getText().toString());
            assertEquals(details.getColor(android.R.color.holo_red_light), state.getCurrentTextColor());
        } finally {
            // Restores the default zone so later tests in the same process are unaffected.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void networkFailureFallsBackToStoredStatus() throws Exception {
        login(SOMALI);
        // Failing the status path makes checkUserStatus call onError, so the screen falls back to
        // the stored "expired" and shows the plans.
        Backend.failPath("/api/gov13");
        assertTrue(statusFromBell().findViewById(R.id.planContainer) != null);

        // After healing, activating and logging in again, the stored status is "active". The same
        // failure then routes to ActiveActivity, which proves the fallback reads storage and not a
        // fixed value.
        Backend.healAll();
        activate(SOMALI);
        login(SOMALI); // stores "active"
        Backend.failPath("/api/gov13");
        UserStatusActivity status = statusFromBell();
        assertTrue(status.isFinishing());
        follow(status, ActiveActivity.class);
    }

    @Test
    public void sessionCalls() {
        // Logged-out defaults: status "guest" and -1 remaining days.
        assertFalse(AuthManager.isLoggedIn(app()));
        assertEquals("guest", AuthManager.getUserStatus(app()));
        assertEquals(-1, AuthManager.getRemainingDays(app()));

        login("+253771234567");
        assertTrue(AuthManager.isLoggedIn(app()));
        assertEquals("+253771234567", AuthManager.getPhone(app()));
        assertEquals("expired", AuthManager.getUserStatus(app()));
        assertEquals("2025-06-15T09:30:00.000Z", AuthManager.getExpiresAt(app()));
        // An expired account reports 0 remaining days, never a negative count.
        assertEquals(0, AuthManager.getRemainingDays(app()));
        assertEquals("3 Bil", AuthManager.getLastPackage(app()));
        assertEquals("2025-03-15T09:30:00.000Z", AuthManager.getLastExpirationUpdate(app()));

        // Logout returns the status to "guest" and clears the stored expiry and package to null.
        AuthManager.logout(app());
        assertFalse(AuthManager.isLoggedIn(app()));
        assertEquals("guest", AuthManager.getUserStatus(app()));
        assertNull(AuthManager.getExpiresAt(app()));
        assertNull(AuthManager.getLastPackage(app()));
    }
}

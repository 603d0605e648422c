/*
 * Drives the Payment and Payment2 screens under Robolectric against the Backend HTTPS server,
 * which is started before the class and reset before each test so order ids count from 1 again.
 * Screens are opened either through the plan list (fromPlan) or with a hand-built intent (direct).
 * pay() picks a method, types a number and submits, and order() then waits for the status layout
 * and reads the order Backend stored. poll() and pollsPass() move the main looper clock in 4 s
 * steps with short real sleeps, so scheduled status checks fire and their HTTP answers get
 * delivered. The completion, cancel, back and cut-reply tests change the order inside Backend and
 * then check whether the screen still follows it.
 */
package com.welderex.films;

import static com.welderex.films.AccountTest.app;
import static com.welderex.films.AccountTest.follow;
import static com.welderex.films.AccountTest.login;
import static com.welderex.films.AccountTest.statusFromBell;
import static com.welderex.films.AccountTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.media3.exoplayer.ExoPlayer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import backend.Backend;

/** Payment (Somalia/Djibouti) and Payment2 (Ethiopia) against the billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
    /**
     * Matched with startsWith against txtStatus, so only the start of the shown text has to agree.
     */
    static final String WAITING = "qaabkas usoo dirso lacagta";

    @BeforeClass
    public static void startBackend() {
        // Backend.start launches the server only when the JVM-wide state has none yet; every call
        // still sets the default SSL context and trust store so the app's HTTPS clients accept the
        // server's certificate.
        Backend.start();
    }

    @Before
    public void resetBackend() {
        // Clears orders, activations and failing paths and sets lastOrderId() back to 0; the
        // checks for 0 in the method-rule tests depend on this.
        Backend.reset();
    }

    /** The payment screen that the expired screen's plan button starts. */
    static <T extends Activity> T fromPlan(String phone, int plan, String priceShown, Class<T> screen) {
        login(phone);
        UserStatusActivity status = statusFromBell();
        // plan indexes a child row of planContainer; each row holds its own planPriceBtn, so the
        // lookup is done on the row, not on the activity.
        TextView button = ((LinearLayout) status.findViewById(R.id.planContainer)).getChildAt(plan).findViewById(R.id.planPriceBtn);
        // The price label is checked before the click, so an index pointing at the wrong row fails
        // here rather than on the payment screen.
        assertEquals(priceShown, button.getText().toString());
        button.performClick();
        return follow(status, screen);
    }

    /**
     * Skips the plan flow: the price extra is always the string "5.0" and currency may be null,
     * which the method-rule tests use to check price formatting without a currency.
     */
    static <T extends Activity> T direct(Class<T> screen, String phone, String currency) {
        Intent intent = new Intent(app(), screen).putExtra("phone_number", phone).putExtra("price", "5.0")
                .putExtra("plan", "1 Month").putExtra("currency", currency);
        return AccountTest.open(screen, intent);
    }

    static void pay(Activity a, int method, String number) {
        // A method of 0 skips the selection click and keeps whatever method was picked earlier;
        // generated resource ids are never 0.
        if (method != 0) a.findViewById(method).performClick();
        ((EditText) a.findViewById(R.id.edtTransactionNumber)).setText(number);
        a.findViewById(R.id.btnDalbo).performClick();
    }

    /** Pays and waits for the status layout; returns the order as the stand-in stored it. */
    @SuppressWarnings("unchecked")
    static Map<String, String> order(Activity a, int method, String number) {
        pay(a, method, number);
        // A visible statusLayout is taken as the sign that the order was accepted; if the form
        // refuses the input, this wait fails after 15 s.
        Idle.until(() -> shown(a, R.id.statusLayout));
        // The form and the status view are expected never to show together.
        assertFalse(shown(a, R.id.formLayout));
        // System properties are JVM-wide, so this reads the same orders map that Backend's handler
        // threads write.
        Map<String, Object> state = (Map<String, Object>) System.getProperties().get("backend.state");
        // Relies on the submission just made being the newest order; if nothing was created,
        // lastOrderId() is 0 and the lookup gives null.
        return ((Map<Integer, Map<String, String>>) state.get("orders")).get(Backend.lastOrderId());
    }

    /**
     * Only VISIBLE counts; INVISIBLE and GONE both read as hidden.
     */
    static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Compares drawables by the resource id Robolectric records when it loads them, so status
     * images can be asserted against R.drawable constants.
     */
    static int image(Activity a) {
        return shadowOf(((ImageView) a.findViewById(R.id.imgStatus)).getDrawable()).getCreatedFromResId();
    }

    /**
     * The same resource-id check for a view's background, used to tell selected method buttons
     * from unselected ones.
     */
    static int background(Activity a, int id) {
        return shadowOf(a.findViewById(id).getBackground()).getCreatedFromResId();
    }

    /** Lets the 4 s polls run until the status shows. */
    static void poll(Activity a, String status) throws InterruptedException {
        long end = System.currentTimeMillis() + 15_000;
        // Each pass moves the looper clock ahead 4 s so a scheduled check fires, then sleeps 20 ms
        // of real time so its HTTP answer can arrive; the 15 s limit is measured in real time, not
        // looper time.
        while (!text(a, R.id.txtStatus).startsWith(status)) {
            assertTrue("no " + status, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4)); // again, if the last answer re-armed it late
            Thread.sleep(20);
        }
    }

    /** Several poll periods pass; a live poll would have shown the order's new state by then. */
    static void pollsPass() throws InterruptedException {
        // Three rounds of 4 s looper time; the 150 ms real sleep gives any request started in a
        // round time to answer, and idle() then delivers that answer.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
            Thread.sleep(150);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Reads the private exoPlayer field by reflection; it stays null until the screen creates a
     * player, as the focus test expects.
     */
    static ExoPlayer player(Activity a) throws Exception {
        Field f = a.getClass().getDeclaredField("exoPlayer");
        f.setAccessible(true);
        return (ExoPlayer) f.get(a);
    }

    /**
     * Throws NullPointerException when no player or no current media item exists yet.
     */
    static String audio(Activity a) throws Exception {
        return player(a).getCurrentMediaItem().localConfiguration.uri.toString();
    }

    /** Completed: success bar and continue button to MainActivity; polling has stopped. */
    static void completes(Activity a) throws Exception {
        // Backend.completeOrder marks the order completed and gives its user_phone an active
        // 30-day activation, which the later statusFromBell check in the callers relies on.
        Backend.completeOrder(Backend.lastOrderId());
        poll(a, "Waad ku guuleysatay inaa hesho 1 Month");
        assertEquals(R.drawable.complated, image(a));
        assertTrue(shown(a, R.id.notificationBar));
        assertEquals("Waad ku guuleysatay ku shubashadaada", text(a, R.id.notificationBar));
        assertFalse(shown(a, R.id.txtInstructions));
        // Cancelling after completion and letting polls pass shows whether polling stopped at the
        // completed state: the image must stay the completed one.
        Backend.cancelOrder(Backend.lastOrderId());
        pollsPass();
        assertEquals(R.drawable.complated, image(a));
        a.findViewById(R.id.continueWatchingButton).performClick();
        follow(a, MainActivity.class);
    }

    @Test
    public void paymentFromPlanThroughCompletedOrder() throws Exception {
        // Row 0 of the plan list must read $5 for this account and open Payment.
        Payment pay = fromPlan(AccountTest.SOMALI, 0, "$5", Payment.class);
        assertEquals("Numberka Appka Kuugu sameesan waa:: 252615551234", text(pay, R.id.txtRetrievedNumber));
        assertEquals("Price: $5", text(pay, R.id.txtRetrievedPrice));
        assertEquals("mudada aad heli doonto waaa: 1 Month", text(pay, R.id.txtRetrievedPlan));

        // The typed 0615551234 is stored as transaction_phone 615551234 with its leading 0
        // dropped, while user_phone keeps the 252 form of the account number.
        Map<String, String> sent = order(pay, R.id.btnEvc, "0615551234");
        assertEquals(Map.of("status", "waiting", "user_phone", "252615551234", "transaction_phone", "615551234", "method", "EVC"), sent);
        // The instruction text for btnEvc is compared exactly, trailing space included.
        assertEquals("*712*610000000*5# ", text(pay, R.id.txtInstructions));
        Idle.until(() -> text(pay, R.id.txtStatus).startsWith(WAITING));
        assertEquals(R.drawable.waiting, image(pay));
        // The waiting audio comes from Backend's /wait.mp3 route, which serves the raw wait.wav
        // clip.
        assertEquals("https://media.example/wait.mp3", audio(pay));
        // The instance is kept so the identity check after further polls can tell a reused player
        // from a newly built one.
        ExoPlayer waitingAudio = player(pay);
        poll(pay, WAITING);
        assertSame(waitingAudio, player(pay)); // played once, not on every poll

        completes(pay);
        assertTrue(statusFromBell().isFinishing()); // now active: account details
    }

    @Test
    public void payment2FromPlanThroughCompletedOrder() throws Exception {
        // A +251 account gets a different row 0, 750 ETB, and the plan opens Payment2 instead of
        // Payment.
        Payment2 pay = fromPlan("+251911234567", 0, "750 ETB", Payment2.class);
        assertEquals("ETB", pay.getIntent().getStringExtra("currency"));
        // Unlike Payment's label, this one has a single colon; both show the number without its
        // plus sign.
        assertEquals("Numberka Appka Kuugu sameesan waa: 251911234567", text(pay, R.id.txtRetrievedNumber));
        assertEquals("Price: ₣750 Ebir", text(pay, R.id.txtRetrievedPrice));

        // btnEbir is clicked first so the instruction text can be checked before submitting;
        // order() then gets method 0 to keep that selection.
        pay.findViewById(R.id.btnEbir).performClick();
        assertTrue(text(pay, R.id.txtInstructions).contains("Lacagta: 750 Birr"));
        Map<String, String> sent = order(pay, 0, "0912345678");
        // As on Payment, 0912345678 is stored with its leading 0 dropped.
        assertEquals("912345678", sent.get("transaction_phone"));
        assertEquals("Ebir", sent.get("method"));
        poll(pay, WAITING);
        assertEquals(R.drawable.waiting, image(pay));

        completes(pay);
        assertTrue(statusFromBell().isFinishing());
    }

    @Test
    public void paymentMethodRules() {
        Payment pay = direct(Payment.class, "252615551234", null);
        assertEquals("Price: $5", text(pay, R.id.txtRetrievedPrice)); // "5.0" without its ".0"
        // Submitting with no method selected must only toast; the later lastOrderId() check
        // confirms that no order was created.
        pay.findViewById(R.id.btnDalbo).performClick();
        assertEquals("Fadlan dooro habka lacag bixinta, sida evc, zaad, sahal.", ShadowToast.getTextOfLatestToast());

        // For a 252 account btnWaafi is dimmed to 0.4 alpha, and a click only toasts and leaves
        // the unselected background.
        assertEquals(0.4f, pay.findViewById(R.id.btnWaafi).getAlpha(), 0);
        pay.findViewById(R.id.btnWaafi).performClick();
        assertEquals("Waafi not available in your region", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.bg_payment_option, background(pay, R.id.btnWaafi));

        // Picking btnZaad after btnEvc must move the selected background, so only one method is
        // marked at a time.
        pay.findViewById(R.id.btnEvc).performClick();
        pay.findViewById(R.id.btnZaad).performClick();
        assertEquals(R.drawable.bg_payment_option, background(pay, R.id.btnEvc));
        assertEquals(R.drawable.method_selected_bg, background(pay, R.id.btnZaad));
        assertEquals("*880*0610000000*5#- Magaca: Example Merchant", text(pay, R.id.txtInstructions));

        // Each row is method button, typed number and expected EditText error; all rows go through
        // pay() on the same screen, so its state carries from one row to the next.
        Object[][] refused = {
                {R.id.btnEvc, "", "Fadlan geli lambarka lacag diraya"},
                {R.id.btnEvc, "0631234567", "EVC waa inuu ka bilaabmaa 61 ama 77"},
                {R.id.btnZaad, "252631234567", "Zaad waa inuu ka bilaabmaa 63"},
                {R.id.btnSahal, "0611234567", "Sahal waa inuu ka bilaabmaa 90"},
                {R.id.btnEdahab, "252621234567", "Edahab waa inuu ka bilaabmaa 62 ama 65"},
        };
        for (Object[] c : refused) {
            pay(pay, (int) c[0], (String) c[1]);
            // String.valueOf turns a missing error into "null", so a row that passes validation
            // fails here with a readable message.
            assertEquals(c[2], String.valueOf(((EditText) pay.findViewById(R.id.edtTransactionNumber)).getError()));
        }
        // A 253 account makes btnWaafi fully opaque, yet 771234567 is still refused; the accepted
        // table below shows +253771234567 passing.
        Payment waafi = direct(Payment.class, "253771234567", null);
        assertEquals(1f, waafi.findViewById(R.id.btnWaafi).getAlpha(), 0);
        pay(waafi, R.id.btnWaafi, "771234567");
        assertEquals("fadlan kabilow numberka furaha wadanka Djibouti 253", String.valueOf(((EditText) waafi.findViewById(R.id.edtTransactionNumber)).getError()));
        assertEquals(0, Backend.lastOrderId()); // nothing sent

        // Rows are method, typed number and the transaction_phone Backend stored. For btnEvc,
        // 0771234567 becomes 771234567. For btnZaad, "063 123 4567" loses its spaces and 0 and
        // gains 252, giving 252631234567. btnSahal is treated the same way. btnWaafi only loses
        // its plus sign, and btnEdahab only its 0.
        Object[][] accepted = {
                {R.id.btnEvc, "0771234567", "771234567"},
                {R.id.btnZaad, "063 123 4567", "252631234567"},
                {R.id.btnSahal, "0901234567", "252901234567"},
                {R.id.btnWaafi, "+253771234567", "253771234567"},
                {R.id.btnEdahab, "0651234567", "651234567"},
        };
        for (Object[] c : accepted) {
            // A fresh Payment per row for a 253 account keeps btnWaafi usable and avoids state
            // left by the previous order.
            Map<String, String> sent = order(direct(Payment.class, "253771234567", null), (int) c[0], (String) c[1]);
            assertEquals(c[2], sent.get("transaction_phone"));
        }
    }

    @Test
    public void payment2MethodRules() {
        // Without the ETB currency extra, Payment2 shows the raw "5.0" with a dollar sign, whereas
        // Payment trims the ".0".
        Payment2 pay = direct(Payment2.class, "251911234567", null);
        assertEquals("Price: $5.0", text(pay, R.id.txtRetrievedPrice)); // no ETB currency
        pay.findViewById(R.id.btnDalbo).performClick();
        assertEquals("Fadlan dooro habka lacag bixinta, sida EVC ama Ebir.", ShadowToast.getTextOfLatestToast());

        // The btnEbir row with 91234567 is one digit shorter than the 912345678 that the plan-flow
        // test gets stored from 0912345678.
        Object[][] refused = {
                {R.id.btnEbir, "", "Fadlan geli lambarka lacag diraya"},
                {R.id.btnEbir, "91234567", "Ebir waa inuu ka koobnaadaa 9 digits sax ah"},
                {R.id.btnEvc, "912345678", "EVC waa inuu ka bilaabmaa 61 ama 77"},
        };
        for (Object[] c : refused) {
            pay(pay, (int) c[0], (String) c[1]);
            assertEquals(c[2], String.valueOf(((EditText) pay.findViewById(R.id.edtTransactionNumber)).getError()));
        }
        // After the loop, btnEvc, the last method clicked, holds the selected background and
        // btnEbir the plain one.
        assertEquals(R.drawable.bg_payment_option, background(pay, R.id.btnEbir));
        assertEquals(R.drawable.method_selected_bg, background(pay, R.id.btnEvc));
        assertEquals(0, Backend.lastOrderId());

        // With currency ETB, "00 61 555 1234" is stored as 615551234: the spaces and both leading
        // zeros are dropped.
        Map<String, String> sent = order(direct(Payment2.class, "251911234567", "ETB"), R.id.btnEvc, "00 61 555 1234");
        assertEquals("615551234", sent.get("transaction_phone"));
    }

    @Test
    public void serverNotOkKeepsTheForm() {
        // The prefix also matches /orders/ paths, so every order request answers HTTP 500 on both
        // screens until reset() before the next test.
        Backend.failPath("/orders");
        for (Class<? extends Activity> screen : List.of(Payment.class, Payment2.class)) {
            // Clears the previous screen's toast so the wait below cannot pass on a stale one.
            ShadowToast.reset();
            Activity pay = direct(screen, "252615551234", null);
            pay(pay, R.id.btnEvc, "615551234");
            Idle.until(() -> "Dalabka wuu fashilmay.".equals(ShadowToast.getTextOfLatestToast()));
            assertTrue(shown(pay, R.id.formLayout) && !shown(pay, R.id.statusLayout));
            // The submit button is expected to come back enabled; it is awaited with Idle rather
            // than asserted at once.
            Idle.until(() -> pay.findViewById(R.id.btnDalbo).isEnabled());
        }
    }

    @Test
    public void cancelledOrderStopsPolling() throws Exception {
        // The two screens show different cancel texts. Map.of has no fixed iteration order, which
        // does not matter here because each screen is checked on its own.
        Map<Class<? extends Activity>, String> cancelled = Map.of(
                Payment.class, "Macaamiil, meel kale ayaa laga dalbaday adeegaaga.", Payment2.class, "Dalabka waa la joojiyay.");
        for (Class<? extends Activity> screen : cancelled.keySet()) {
            Activity pay = direct(screen, "252615551234", null);
            order(pay, R.id.btnEvc, "615551234");
            // cancelOrder only changes the stored status; the screen is expected to show it on its
            // next 4 s poll.
            Backend.cancelOrder(Backend.lastOrderId());
            poll(pay, cancelled.get(screen));
            assertEquals(R.drawable.cancaled, image(pay));
            assertFalse(shown(pay, R.id.continueWatchingButton));
            // Completing after the cancel and letting polls pass checks that polling ended at the
            // cancelled state.
            Backend.completeOrder(Backend.lastOrderId());
            pollsPass();
            assertEquals(R.drawable.cancaled, image(pay));
        }
    }

    @Test
    public void backStopsPollingAndReturnsToMain() throws Exception {
        for (Class<? extends Activity> screen : List.of(Payment.class, Payment2.class)) {
            Activity pay = direct(screen, "252615551234", null);
            order(pay, R.id.btnEvc, "615551234");
            Idle.until(() -> text(pay, R.id.txtStatus).startsWith(WAITING)); // first poll answered
            // Back is pressed while polling runs; the screen must start MainActivity with
            // FLAG_ACTIVITY_CLEAR_TOP and finish.
            pay.onBackPressed();
            Intent main = shadowOf(pay).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
            assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
            assertTrue(pay.isFinishing());
            // With no poll left running, completing the order must not reach the finished screen,
            // so its continue button stays hidden.
            Backend.completeOrder(Backend.lastOrderId());
            pollsPass();
            assertFalse(shown(pay, R.id.continueWatchingButton));

            // Back before the order's reply: the reply starts no polling either.
            Activity early = direct(screen, "252615551234", null);
            pay(early, R.id.btnEvc, "615551234");
            early.onBackPressed();
            // statusLayout still appears when the late reply arrives, so the order exists; only
            // polling is expected to stay off.
            Idle.until(() -> shown(early, R.id.statusLayout));
            Backend.completeOrder(Backend.lastOrderId());
            pollsPass();
            assertFalse(shown(early, R.id.continueWatchingButton));
        }
    }

    @Test
    public void aPollAnswerCutShortKeepsPolling() throws Exception {
        for (Class<? extends Activity> screen : List.of(Payment.class, Payment2.class)) {
            // Creating the order on /orders is unaffected, but every poll reply on /orders/
            // declares one byte more than it sends, so the screen never gets a whole poll answer.
            Backend.cutPath("/orders/");
            Activity pay = direct(screen, "252615551234", null);
            order(pay, R.id.btnEvc, "615551234");
            // Three poll periods of broken replies pass; the final poll() only succeeds if the
            // screen kept polling through them.
            pollsPass();
            Backend.healAll();
            Backend.completeOrder(Backend.lastOrderId());
            poll(pay, "Waad ku guuleysatay");
        }
    }

    @Test
    public void focusingTheNumberPlaysTheInstructions() throws Exception {
        for (Class<? extends Activity> screen : List.of(Payment.class, Payment2.class)) {
            Activity pay = direct(screen, "252615551234", null);
            // Focusing another view first shows that only focus on the number field creates the
            // player.
            pay.findViewById(R.id.btnEvc).requestFocus();
            assertNull(player(pay));
            pay.findViewById(R.id.edtTransactionNumber).requestFocus();
            assertNotNull(player(pay));
            // Here the audio is the bundled raw wait resource, not the /wait.mp3 address used
            // after an order.
            assertEquals("android.resource://com.welderex.films/" + R.raw.wait, audio(pay));
        }
    }
}

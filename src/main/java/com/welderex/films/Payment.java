/*
 * Runs a payment screen. It reads the phone, price and plan passed in the launching intent, lets
 * the user pick one of five payment methods, checks the sender number typed for that method, and
 * posts an order to the server. Once the server accepts the order, the form is hidden and the
 * activity polls the order's status every four seconds until the status is completed or cancelled,
 * updating a status panel on each reply. Network replies arrive off the main thread, so view
 * changes go through runOnUiThread, while a main-thread Handler and the polling flag drive the
 * poll loop. One shared ExoPlayer plays either a spoken instruction or a waiting clip, never both
 * at once.
 */
package com.welderex.films;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import java.io.IOException;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class Payment extends AppCompatActivity {

    /**
     * Base for both endpoints: a POST to /orders creates an order, and a GET to /orders/{id} reads
     * its status.
     */
    private static final String BASE_URL = "https://api.example";
    private static final MediaType JSON_MEDIA = MediaType.get("application/json; charset=utf-8");

    private Button continueWatchingButton;
    private TextView notificationBar,
            txtRetrievedNumber,
            txtRetrievedPrice,
            txtRetrievedPlan,
            txtStatus,
            txtInstructions;

    private LinearLayout formLayout, methodLayout, statusLayout;
    private EditText edtTransactionNumber;
    private Button btnDalbo;

    private ImageView btnEdahab, btnEvc, btnZaad, btnSahal, btnWaafi;
    private ImageView imgStatus;

    private ExoPlayer exoPlayer;

    /**
     * Stays null until a method icon is tapped; the submit button refuses to send while it is
     * null.
     */
    private String selectedMethod = null;
    /**
     * The icon currently highlighted, kept so the next selection can restore its normal
     * background.
     */
    private ImageView lastSelectedView = null;
    /**
     * Copied from the intent extras in onCreate; any of them may be null if the launcher did not
     * supply it.
     */
    private String userPhone, price, plan;

    private final OkHttpClient client = new OkHttpClient();
    /**
     * The activity is created on the main thread, so this Handler binds to the main looper and
     * pollRunnable always runs there.
     */
    private final Handler handler = new Handler();
    /**
     * A value of -1 means no accepted order yet; startPolling and pollRunnable both do nothing
     * while the id is zero or less.
     */
    private int orderId = -1;
    /**
     * True while a poll chain is live. scheduleNext re-posts only when this is true, so clearing
     * it ends the chain even if a request is still in flight.
     */
    private boolean polling = false;
    /**
     * Keeps the waiting clip from restarting on every four-second poll that still reports waiting.
     */
    private boolean waitingAudioPlayed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);

        continueWatchingButton = findViewById(R.id.continueWatchingButton);
        notificationBar = findViewById(R.id.notificationBar);
        txtRetrievedNumber = findViewById(R.id.txtRetrievedNumber);
        txtRetrievedPrice = findViewById(R.id.txtRetrievedPrice);
        txtRetrievedPlan = findViewById(R.id.txtRetrievedPlan);


        formLayout = findViewById(R.id.formLayout);
        methodLayout = findViewById(R.id.methodLayout);
        edtTransactionNumber = findViewById(R.id.edtTransactionNumber);
        // Each time the number field gains focus, the instruction clip starts again from the
        // beginning and replaces whatever was playing.
        edtTransactionNumber.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) playInstructionAudio();
        });
        btnDalbo = findViewById(R.id.btnDalbo);

        statusLayout = findViewById(R.id.statusLayout);
        imgStatus = findViewById(R.id.imgStatus);
        txtStatus = findViewById(R.id.txtStatus);
        txtInstructions = findViewById(R.id.txtInstructions);

        btnEvc = findViewById(R.id.btnEvc);
        btnZaad = findViewById(R.id.btnZaad);
        btnSahal = findViewById(R.id.btnSahal);
        btnWaafi = findViewById(R.id.btnWaafi);
        btnEdahab = findViewById(R.id.btnEdahab);
        TextView waafiIcon = findViewById(R.id.waafi);

        userPhone = getIntent().getStringExtra("phone_number");
        price = getIntent().getStringExtra("price");
        plan = getIntent().getStringExtra("plan");
        // Trims a trailing ".0" so whole prices read cleanly: "5.0" becomes "5", while "5.50" is
        // left unchanged.
        if (price != null && price.endsWith(".0")) {
            price = price.substring(0, price.length() - 2);
        }


        if (!TextUtils.isEmpty(userPhone)) {
            txtRetrievedNumber.setText("Numberka Appka Kuugu sameesan waa:: " + userPhone);
        }
        if (!TextUtils.isEmpty(price)) txtRetrievedPrice.setText("Price: $" + price);
        if (!TextUtils.isEmpty(plan)) txtRetrievedPlan.setText("mudada aad heli doonto waaa: " + plan);


        // Waafi is offered only to numbers beginning with 253. For other numbers, both the image
        // and its label are dimmed. The label keeps this toast listener, while the image's
        // listener is replaced below.
        if (userPhone == null || !userPhone.startsWith("253")) {
            btnWaafi.setAlpha(0.4f);
            waafiIcon.setAlpha(0.4f);
            btnWaafi.setOnClickListener(v -> Toast.makeText(this, "Waafi not available in your region", Toast.LENGTH_SHORT).show());
            waafiIcon.setOnClickListener(v -> Toast.makeText(this, "Waafi not available in your region", Toast.LENGTH_SHORT).show());
        }

        // This button is made visible only when the order status becomes completed.
        continueWatchingButton.setOnClickListener(v ->
                startActivity(new Intent(Payment.this, MainActivity.class)));

        View.OnClickListener methodListener = v -> {
            // Set on btnWaafi below, this listener replaces the region toast set above, so the
            // region rule is checked again here. Without it, Waafi could be selected from a
            // non-253 number.
            if(v.getId() == R.id.btnWaafi && (userPhone == null || !userPhone.startsWith("253"))) {
                Toast.makeText(this, "Waafi not available in your region", Toast.LENGTH_SHORT).show();
                return;
            }

            // The previous icon is reset before the new one is highlighted, so at most one icon
            // appears selected.
            clearHighlight();

            v.setBackgroundResource(R.drawable.method_selected_bg);
            lastSelectedView = (ImageView) v;

            // Each icon id maps to the method string that is sent to the server and that both
            // validateAndFormatTransaction and getInstructionFor switch on.
            int viewId = v.getId();
            if (viewId == R.id.btnEvc) selectedMethod = "EVC";
            if (viewId == R.id.btnZaad) selectedMethod = "Zaad";
            if (viewId == R.id.btnSahal) selectedMethod = "Sahal";
            if (viewId == R.id.btnWaafi) selectedMethod = "Waafi";
            if (viewId == R.id.btnEdahab) selectedMethod = "Edahab";

            // Payment instructions are shown as soon as a method is chosen, before any order
            // exists.
            txtInstructions.setText(getInstructionFor(selectedMethod));
        };
        btnEvc.setOnClickListener(methodListener);
        btnZaad.setOnClickListener(methodListener);
        btnSahal.setOnClickListener(methodListener);
        btnWaafi.setOnClickListener(methodListener);
        btnEdahab.setOnClickListener(methodListener);

        // Nothing is sent unless a method is chosen and the typed number passes that method's
        // check; otherwise a toast or a field error explains the problem.
        btnDalbo.setOnClickListener(v -> {
            if (selectedMethod == null) {
                toast("Fadlan dooro habka lacag bixinta, sida evc, zaad, sahal.");
                return;
            }
            String tx = edtTransactionNumber.getText().toString().trim();
            String validatedTx = validateAndFormatTransaction(selectedMethod, tx);
            if (validatedTx == null) {
                return;
            }
            // The phone number from the intent goes out as the user's number, and the checked,
            // normalised number goes out as the paying number.
            createOrder(userPhone, validatedTx, selectedMethod);
        });
    }

    /**
     * Streams the remote waiting clip. updateStatus calls it the first time a poll reports
     * "waiting".
     */
    private void playWaitingAudio() {
        // Any current player is released first, so only one ExoPlayer exists at a time and a new
        // clip cuts off the old one.
        releasePlayer();
        exoPlayer = new ExoPlayer.Builder(this).build();
        MediaItem mediaItem = MediaItem.fromUri("https://media.example/wait.mp3");
        exoPlayer.setMediaItem(mediaItem);
        exoPlayer.prepare();
        exoPlayer.setPlayWhenReady(true);
        // When playback ends, the player is released and the field is set to null; the next clip
        // builds a fresh player.
        exoPlayer.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                if (state == Player.STATE_ENDED) {
                    releasePlayer();
                }
            }
        });
    }

    private void playInstructionAudio() {
        releasePlayer();
        exoPlayer = new ExoPlayer.Builder(this).build();
        // Plays a clip bundled in the app's raw resources, addressed through an android.resource
        // URI built from the package name.
        MediaItem mediaItem = MediaItem.fromUri(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.wait));
        exoPlayer.setMediaItem(mediaItem);
        exoPlayer.prepare();
        exoPlayer.setPlayWhenReady(true);
        exoPlayer.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                if (state == Player.STATE_ENDED) {
                    releasePlayer();
                }
            }
        });
    }

    /**
     * Because of the null check, this can be called any number of times; later calls do nothing.
     */
    private void releasePlayer() {
        if (exoPlayer != null) {
            exoPlayer.release();
            exoPlayer = null;
        }
    }

    private void clearHighlight() {
        if (lastSelectedView != null) {
            lastSelectedView.setBackgroundResource(R.drawable.bg_payment_option);
        }
    }

    /**
     * Removes "+" and spaces, then applies the chosen method's prefix rule. It returns the
     * normalised number, or null after putting an error message on the field.
     */
    private String validateAndFormatTransaction(String method, String input) {
        if (TextUtils.isEmpty(input)) {
            edtTransactionNumber.setError("Fadlan geli lambarka lacag diraya");
            return null;
        }

        // For example, "+252 63 1234" becomes "252631234". Only "+" and spaces are removed, so
        // dashes or other characters pass through into the prefix checks.
        String clean = input.replace("+", "").replace(" ", "");
        switch (method) {
            case "EVC": // 61 or 77, optional leading 0
                // At most one leading zero is dropped. For example, "0 61 234" becomes "061234"
                // and then "61234", which passes.
                if (clean.startsWith("0")) clean = clean.substring(1);
                if (clean.startsWith("61") || clean.startsWith("77")) {
                    return clean;
                }
                edtTransactionNumber.setError("EVC waa inuu ka bilaabmaa 61 ama 77");
                return null;
            case "Zaad": // 63, optional leading 0, 252 added if missing
                // For example, "0631234567" becomes "631234567", and ensure252 then returns
                // "252631234567".
                if (clean.startsWith("0")) clean = clean.substring(1);
                if (clean.startsWith("63")) {
                    return ensure252(clean);
                }
                edtTransactionNumber.setError("Zaad waa inuu ka bilaabmaa 63");
                return null;
            case "Sahal": // 90, optional leading 0, 252 added if missing
                if (clean.startsWith("0")) clean = clean.substring(1);
                if (clean.startsWith("90")) {
                    return ensure252(clean);
                }
                edtTransactionNumber.setError("Sahal waa inuu ka bilaabmaa 90");
                return null;
            case "Waafi":
                // Unlike the other cases, no leading zero is stripped, so the number must already
                // begin with the 253 country code.
                if (clean.startsWith("253")) {
                    return clean;
                }
                edtTransactionNumber.setError("fadlan kabilow numberka furaha wadanka Djibouti 253");
                return null;
            case "Edahab": // 62 or 65, optional leading 0, use raw number (no 252 prefix)
                if (clean.startsWith("0")) clean = clean.substring(1);
                if (clean.startsWith("62") || clean.startsWith("65")) {
                    return clean;
                }
                edtTransactionNumber.setError("Edahab waa inuu ka bilaabmaa 62 ama 65");
                return null;
            default:
                return clean;
        }
    }

    /**
     * Adds "252" in front unless the number already starts with it: "631234" becomes "252631234".
     */
    private String ensure252(String raw) {
        if (raw.startsWith("252")) return raw;
        return "252" + raw;
    }

    /**
     * Builds the payment text for a method, with the current price inserted into it. An
     * unrecognised method gets an empty string.
     */
    private String getInstructionFor(String method) {
        switch (method) {
            case "EVC":
                return "*712*610000000*" + price + "# ";
            case "Zaad":
                return "*880*0610000000*" + price + "#- Magaca: Example Merchant";
            case "Sahal":
                return "*883*0610000000*" + price + "# - Magaca: Example Merchant";
            case "Waafi":
                return "waafi numberka waa 252610000000 lacagtana waa $" + price + " - Magaca: Example Merchant";
            case "Edahab":
                return "number: 0620000000 Lacagtana Waa Price: $" + price + " Magaca: Example Agent";
            default:
                return "";
        }
    }

    /**
     * Sends the order asynchronously. The reply decides whether the form gives way to the status
     * panel and polling starts.
     */
    private void createOrder(String userPhone, String transaction, String method) {
        try {
            JSONObject body = new JSONObject();
            body.put("user_phone", userPhone);
            body.put("transaction_phone", transaction);
            body.put("method", method);

            RequestBody rb = RequestBody.create(body.toString(), JSON_MEDIA);
            Request req = new Request.Builder()
                    .url(BASE_URL + "/orders")
                    .post(rb)
                    .addHeader("Content-Type", "application/json")
                    .build();

            // The button is disabled before the request is queued, so repeated taps cannot send
            // duplicate orders while one is pending; it is re-enabled on failure or on any
            // response.
            btnDalbo.setEnabled(false);
            client.newCall(req).enqueue(new Callback() {
                // OkHttp calls this on a background thread, so the button and toast updates are
                // posted to the UI thread.
                @Override public void onFailure(Call call, IOException e) {
                    runOnUiThread(() -> {
                        btnDalbo.setEnabled(true);
                        toast("Xiriirka server-ka wuu xirmay. Isku day mar kale.");
                    });
                }
                @Override public void onResponse(Call call, Response response) throws IOException {
                    // The button is re-enabled on every response, whatever its content and even
                    // if reading it fails, so the user can submit again after a rejected order.
                    runOnUiThread(() -> btnDalbo.setEnabled(true));
                    // A missing body becomes "", which JSONObject cannot parse, so that case ends
                    // in the catch below and the user sees a toast.
                    final String raw = response.body() != null ? response.body().string() : "";
                    try {
                        JSONObject json = new JSONObject(raw);
                        // A missing "ok" field reads as false and is treated as a rejected order.
                        boolean ok = json.optBoolean("ok");
                        if (!ok) {
                            runOnUiThread(() -> toast("Dalabka wuu fashilmay."));
                            return;
                        }
                        // If "orderId" is missing, the id stays -1. The panel still switches to
                        // waiting, but startPolling then does nothing.
                        orderId = json.optInt("orderId", -1);
                        runOnUiThread(() -> {
                            formLayout.setVisibility(View.GONE);
                            statusLayout.setVisibility(View.VISIBLE);
                            imgStatus.setImageResource(R.drawable.waiting);
                            txtStatus.setText("qaabkan hoose usoodir dagdag kuugu furmi dona");
                            txtInstructions.setText(getInstructionFor(method));
                            startPolling();
                        });
                    } catch (Exception ex) {
                        runOnUiThread(() -> toast("Jawaabta server-ka lama fahmin."));
                    }
                }
            });
        } catch (Exception e) {
            toast("Khalad yar ayaa dhacay.");
        }
    }

    private void startPolling() {
        // The polling flag stops a second tap or response from starting a parallel poll chain
        // against the same order; a reply that comes after back or destroy starts none.
        if (orderId <= 0 || polling || isFinishing() || isDestroyed()) return;
        polling = true;
        // The first poll runs right away, and later polls are spaced by scheduleNext.
        handler.post(pollRunnable);
    }

    /**
     * This can run on the main thread or on an OkHttp thread. Removing callbacks drops any delayed
     * poll that is pending, and the cleared flag stops a reply already in flight from posting
     * another.
     */
    private void stopPolling() {
        polling = false;
        handler.removeCallbacks(pollRunnable);
    }

    /**
     * One poll cycle: it fetches the order and hands its status to updateStatus. Every outcome,
     * including failure, ends in scheduleNext.
     */
    private final Runnable pollRunnable = new Runnable() {
        @Override public void run() {
            if (orderId <= 0) return;
            Request req = new Request.Builder()
                    .url(BASE_URL + "/orders/" + orderId)
                    .get().build();

            client.newCall(req).enqueue(new Callback() {
                @Override public void onFailure(Call call, IOException e) {
                    scheduleNext();
                }
                @Override public void onResponse(Call call, Response response) throws IOException {
                    try {
                        // Read inside the try, so a body cut short still re-arms the next poll.
                        String raw = response.body() != null ? response.body().string() : "";
                        JSONObject json = new JSONObject(raw);
                        // Replies that are not "ok" or that lack an "order" object change nothing,
                        // but the next poll is still scheduled.
                        if (json.optBoolean("ok")) {
                            JSONObject order = json.optJSONObject("order");
                            if (order != null) {
                                // A missing status is treated as "waiting".
                                String status = order.optString("status", "waiting");
                                runOnUiThread(() -> updateStatus(status));
                                // The final status is posted to the UI before polling stops, so
                                // the completed or cancelled view is still shown. Both spellings
                                // of cancelled are accepted.
                                if ("completed".equalsIgnoreCase(status) ||
                                        "cancelled".equalsIgnoreCase(status) ||
                                        "canceled".equalsIgnoreCase(status)) {
                                    stopPolling();
                                }
                            }
                        }
                    } catch (Exception ignore) {}
                    // After a terminal status the polling flag is false, so this schedules nothing
                    // and the chain ends.
                    scheduleNext();
                }
                private void scheduleNext() {
                    // Polls are four seconds apart, counted from the end of each reply.
                    if (polling) handler.postDelayed(pollRunnable, 4000);
                }
            });
        }
    };

    /**
     * Lowercasing with Locale.US lets "COMPLETED" match "completed" whatever the device locale.
     * Unknown statuses fall through to the default case, which shows a generic waiting message
     * with no audio.
     */
    private void updateStatus(String status) {
        String s = status.toLowerCase(Locale.US);
        switch (s) {
            case "completed":
                imgStatus.setImageResource(R.drawable.complated);
                txtStatus.setText("Waad ku guuleysatay inaa hesho " + plan);
                notificationBar.setText("Waad ku guuleysatay ku shubashadaada");
                notificationBar.setVisibility(View.VISIBLE);
                txtInstructions.setVisibility(View.GONE);
                continueWatchingButton.setVisibility(View.VISIBLE);
                waitingAudioPlayed = false; // reset for next time
                break;
            case "cancelled":
            case "canceled":
                imgStatus.setImageResource(R.drawable.cancaled);
                txtStatus.setText("Macaamiil, meel kale ayaa laga dalbaday adeegaaga.");
                notificationBar.setVisibility(View.GONE);
                waitingAudioPlayed = false; // reset for next time
                break;
            case "waiting":
                imgStatus.setImageResource(R.drawable.waiting);
                txtStatus.setText("qaabkas usoo dirso lacagta, kana soodir numberka aad hada qortay, kadib appka wuu kufurmi donaa mudo " + plan + " ah, waxii cilada lasoo xirir whatsapp +252770000000");
                // The waiting clip plays only on the first "waiting" reply. Later waiting replies
                // update only the text.
                if (!waitingAudioPlayed) {
                    playWaitingAudio();
                    waitingAudioPlayed = true;
                }
                break;
            default:
                imgStatus.setImageResource(R.drawable.waiting);
                txtStatus.setText("qaabkas usoo dir, si dag dag ah ayuu kuugu furmin donaa appka");
                break;
        }
    }

    /**
     * Short toast shown on the activity; it must be called on the UI thread.
     */
    private void toast(String s) {
        Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
    }

    /**
     * Stopping the poll here keeps a reply that arrives after destruction from re-arming the loop,
     * and releasing the player stops any clip still playing.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopPolling();
        releasePlayer();
    }

    /**
     * Polling stops before leaving. MainActivity is then brought to the front with CLEAR_TOP,
     * which clears activities above it, and this screen finishes.
     */
    @Override
    public void onBackPressed() {
        stopPolling();
        Intent intent = new Intent(Payment.this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}

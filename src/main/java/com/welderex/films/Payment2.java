/*
 * Shows a payment screen where the user picks one of two payment methods, enters the number they
 * will pay from, and submits an order to a JSON server, then follows that order until it ends. The
 * plan, price and account phone arrive as intent extras in onCreate and fill the header texts and
 * the payment instructions. Tapping the order button validates and normalises the number and posts
 * it. On an ok reply the form is swapped for a status panel and a poll starts, fetching the order
 * every four seconds through the main-thread handler. Each poll result drives updateStatus, and
 * polling stops on a completed or cancelled status, on back, and on destroy. A single ExoPlayer
 * field is shared by both audio clips, and starting either clip releases the previous player.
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

public class Payment2 extends AppCompatActivity {

    /* ===== SERVER ===== */
    private static final String BASE_URL = "https://www.payments.example";
    private static final MediaType JSON_MEDIA = MediaType.get("application/json; charset=utf-8");

    /* ===== UI ===== */
    private Button continueWatchingButton;
    private TextView notificationBar, txtRetrievedNumber, txtRetrievedPrice, txtRetrievedPlan;
    private LinearLayout formLayout, methodLayout, statusLayout;
    private EditText edtTransactionNumber;
    private Button btnDalbo;
    private ImageView btnEvc, btnEbir, imgStatus;
    private TextView txtStatus, txtInstructions;

    /**
     * Holds at most one player at a time and is null whenever nothing is playing, because
     * releasePlayer clears it.
     */
    private ExoPlayer exoPlayer;

    /**
     * Either "EVC" or "Ebir" once a method image is tapped; while it is still null the order
     * button refuses to submit.
     */
    private String selectedMethod = null;
    /**
     * Kept so that the next tap resets only the previously highlighted image to the normal
     * background.
     */
    private ImageView lastSelectedView = null;

    private String userPhone;
    private String plan;
    private String price;

    /* ===== NETWORK ===== */
    private final OkHttpClient client = new OkHttpClient();
    /**
     * Created while the activity is constructed on the main thread, so pollRunnable is posted to
     * and runs on the main looper.
     */
    private final Handler handler = new Handler();

    /**
     * Server order id taken from the create reply; it stays -1 until an ok reply sets it, and any
     * value of zero or below stops polling from starting or sending.
     */
    private int orderId = -1;
    /**
     * True while the poll chain is live; stopPolling clears it so that a reply still in flight
     * does not schedule another round.
     */
    private boolean polling = false;
    /**
     * Makes the waiting clip play once per waiting phase instead of on every four-second poll that
     * still reports waiting; it is reset on completed or cancelled.
     */
    private boolean waitingAudioPlayed = false;

    /* ================= LIFECYCLE ================= */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity2_payment);

        // Order matters here: views must be bound before listeners attach to them and before
        // readIntentData writes the header texts.
        bindViews();
        bindListeners();
        readIntentData();
    }

    private void bindViews() {
        continueWatchingButton = findViewById(R.id.continueWatchingButton);
        notificationBar = findViewById(R.id.notificationBar);

        txtRetrievedNumber = findViewById(R.id.txtRetrievedNumber);
        txtRetrievedPrice = findViewById(R.id.txtRetrievedPrice);
        txtRetrievedPlan = findViewById(R.id.txtRetrievedPlan);

        formLayout = findViewById(R.id.formLayout);
        methodLayout = findViewById(R.id.methodLayout);
        edtTransactionNumber = findViewById(R.id.edtTransactionNumber);
        btnDalbo = findViewById(R.id.btnDalbo);

        statusLayout = findViewById(R.id.statusLayout);
        imgStatus = findViewById(R.id.imgStatus);
        txtStatus = findViewById(R.id.txtStatus);
        txtInstructions = findViewById(R.id.txtInstructions);

        btnEvc = findViewById(R.id.btnEvc);
        btnEbir = findViewById(R.id.btnEbir);
        // Play the instruction audio when the user focuses on the phone input
        edtTransactionNumber.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                playInstructionAudio();
            }
        });
    }

    private void bindListeners() {
        continueWatchingButton.setOnClickListener(v ->
                startActivity(new Intent(this, MainActivity.class))
        );

        // One listener serves both method images: it moves the highlight to the tapped view, maps
        // the view id to a method string, and shows that method's instructions with the current
        // price.
        View.OnClickListener methodListener = v -> {
            clearHighlight();
            v.setBackgroundResource(R.drawable.method_selected_bg);
            lastSelectedView = (ImageView) v;

            if (v.getId() == R.id.btnEvc) selectedMethod = "EVC";
            if (v.getId() == R.id.btnEbir) selectedMethod = "Ebir";

            txtInstructions.setText(getInstructionFor(selectedMethod));
        };

        btnEvc.setOnClickListener(methodListener);
        btnEbir.setOnClickListener(methodListener);

        // The method check runs first; validation then sets an error on the field and returns null
        // on bad input, so only a normalised number ever reaches createOrder.
        btnDalbo.setOnClickListener(v -> {
            if (selectedMethod == null) {
                toast("Fadlan dooro habka lacag bixinta, sida EVC ama Ebir.");
                return;
            }

            String number = edtTransactionNumber.getText().toString().trim();
            String transactionPhone = validateAndFormatTransaction(selectedMethod, number);

            if (transactionPhone == null) return;

            createOrder(userPhone, transactionPhone, selectedMethod);
        });
    }

    private void readIntentData() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            userPhone = extras.getString("phone_number", "");
            plan = extras.getString("plan", "");
            // Read as Object so that a price sent as either a number or a string becomes text,
            // e.g. an int extra 5 becomes "5"; a missing price becomes "0".
            Object priceObj = extras.get("price");
            price = priceObj != null ? String.valueOf(priceObj) : "0";
        } else {
            userPhone = "";
            plan = "";
            price = "0";
        }

        if (!TextUtils.isEmpty(userPhone))
            txtRetrievedNumber.setText("Numberka Appka Kuugu sameesan waa: " + userPhone);
        if (!TextUtils.isEmpty(price)) {
            // Currency comes from the launching intent
            String currency = getIntent().getStringExtra("currency");
            // Any other currency value, including a missing one, falls back to the dollar format.
            if ("ETB".equalsIgnoreCase(currency)) {
                txtRetrievedPrice.setText("Price: ₣" + price + " Ebir");
            } else {
                txtRetrievedPrice.setText("Price: $" + price);
            }
        }
        if (!TextUtils.isEmpty(plan))
            txtRetrievedPlan.setText("Mudada aad heli doonto waa: " + plan);
    }

    /* ================= AUDIO ================= */

    private void playWaitingAudio() {
        // Streams the waiting clip from a remote URI; updateStatus calls this once per waiting
        // phase. Releasing first keeps only one player alive, and the STATE_ENDED listener frees
        // the player when the clip finishes.
        releasePlayer();
        exoPlayer = new ExoPlayer.Builder(this).build();
        MediaItem item = MediaItem.fromUri("https://media.example/wait.mp3");
        exoPlayer.setMediaItem(item);
        exoPlayer.prepare();
        exoPlayer.setPlayWhenReady(true);
        exoPlayer.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int playbackState) {
                if (playbackState == Player.STATE_ENDED) {
                    releasePlayer();
                }
            }
        });
    }

    /**
     * Plays the bundled instruction audio (raw resource "wait") once.
     * Called when the user focuses on the transaction phone input field.
     * The player is released when playback ends.
     */
    private void playInstructionAudio() {
        // Releasing first stops whatever clip is playing, so focusing the field again restarts the
        // instruction clip from the beginning.
        releasePlayer();
        exoPlayer = new ExoPlayer.Builder(this).build();

        // An android.resource URI built from the package name and raw id lets ExoPlayer load the
        // bundled file like any other URI.
        Uri audioUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.wait);
        MediaItem item = MediaItem.fromUri(audioUri);
        exoPlayer.setMediaItem(item);
        exoPlayer.prepare();
        exoPlayer.setPlayWhenReady(true);

        exoPlayer.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int playbackState) {
                if (playbackState == Player.STATE_ENDED) {
                    releasePlayer();
                }
            }
        });
    }



    private void releasePlayer() {
        // The null check makes repeated calls harmless, for example when STATE_ENDED has already
        // released the player before onDestroy runs.
        if (exoPlayer != null) {
            exoPlayer.release();
            exoPlayer = null;
        }
    }

    /* ================= VALIDATION ================= */

    private void clearHighlight() {
        // Nothing is highlighted on the first selection, so there is nothing to reset.
        if (lastSelectedView != null)
            lastSelectedView.setBackgroundResource(R.drawable.bg_payment_option);
    }

    private String validateAndFormatTransaction(String method, String number) {
        if (TextUtils.isEmpty(number)) {
            edtTransactionNumber.setError("Fadlan geli lambarka lacag diraya");
            return null;
        }

        // Strips plus signs, spaces and leading zeros before the checks. For example, "0 61 234
        // 5678" becomes "612345678", which passes the EVC prefix test, and "0912345678" becomes
        // "912345678", nine characters, which passes the Ebir length test. The stripped string is
        // what is sent as transaction_phone.
        number = number.replace("+", "").replace(" ", "").replaceFirst("^0+", "");

        // EVC numbers are judged only by their first two digits and Ebir numbers only by their
        // length; each failure sets an error on the field and returns null.
        if (method.equals("EVC")) {
            if (!number.startsWith("61") && !number.startsWith("77")) {
                edtTransactionNumber.setError("EVC waa inuu ka bilaabmaa 61 ama 77");
                return null;
            }
        }
        if (method.equals("Ebir")) {
            if (number.length() != 9) {
                edtTransactionNumber.setError("Ebir waa inuu ka koobnaadaa 9 digits sax ah");
                return null;
            }
        }
        return number;
    }

    private String getInstructionFor(String method) {
        // Called from the method listener and again after a successful create; the price read from
        // the extras is built into the text, and an unknown method yields an empty string.
        switch (method) {
            case "EVC":
                return "*712*610000001*" + price + "# - Magaca: Yuusuf Cali Jaamac";
            case "Ebir":
                return "Ebir Numberka: 900000001\nMagaca: Faarax Nuur Warsame\nLacagta: " + price + " Birr\nFadlan xaqiiji intaadan dirin lacagta.";
            default:
                return "";
        }
    }

    /* ================= NETWORK ================= */

    private void createOrder(String userPhone, String transactionPhone, String method) {
        try {
            JSONObject data = new JSONObject();
            data.put("user_phone", userPhone);
            data.put("transaction_phone", transactionPhone);
            data.put("method", method);

            RequestBody body = RequestBody.create(data.toString(), JSON_MEDIA);

            Request request = new Request.Builder()
                    .url(BASE_URL + "/orders")
                    .post(body)
                    .addHeader("Content-Type", "application/json")
                    .build();

            // Disabled before sending so that repeated taps cannot submit duplicate orders while
            // the request is in flight; every callback path enables it again.
            btnDalbo.setEnabled(false);

            client.newCall(request).enqueue(new Callback() {
                // OkHttp callbacks run off the main thread, so every view change and toast is
                // posted through runOnUiThread.
                @Override public void onFailure(Call call, IOException e) {
                    runOnUiThread(() -> {
                        btnDalbo.setEnabled(true);
                        toast("Xiriirka server-ka wuu xirmay. Isku day mar kale.");
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // Enabled first, so a reply whose body cannot be read still frees the button.
                    runOnUiThread(() -> btnDalbo.setEnabled(true));

                    // The body is read here, on the callback thread. It can be read only once.
                    String result = response.body() != null ? response.body().string() : "";

                    try {
                        JSONObject json = new JSONObject(result);
                        if (json.optBoolean("ok")) {
                            // Set before startPolling is posted. If the reply has no orderId it
                            // stays -1, and startPolling then returns without polling even though
                            // the status panel is shown.
                            orderId = json.optInt("orderId", -1);

                            runOnUiThread(() -> {
                                formLayout.setVisibility(View.GONE);
                                statusLayout.setVisibility(View.VISIBLE);
                                imgStatus.setImageResource(R.drawable.waiting);
                                txtStatus.setText("Fadlan sug, dalabkaaga waa la diray...");
                                txtInstructions.setText(getInstructionFor(method));
                                startPolling();
                            });
                        } else {
                            // Reached by any parseable reply whose ok field is not true, e.g.
                            // {"ok":false}.
                            runOnUiThread(() -> toast("Dalabka wuu fashilmay."));
                        }
                    } catch (Exception e) {
                        // A body that is not valid JSON lands here.
                        runOnUiThread(() -> toast("Jawaabta server-ka lama fahmin."));
                    }
                }
            });

        } catch (Exception e) {
            // Catches failures while building the JSON or the request; this runs on the main
            // thread because the click listener calls createOrder.
            toast("Khalad yar ayaa dhacay.");
        }
    }

    /* ================= POLLING ================= */

    private void startPolling() {
        // Polling needs a server order id: -1 means no order was created. The flag stops a second
        // call from starting a parallel poll chain, for example if the order button is tapped
        // again. A reply that comes after back or destroy starts none.
        if (orderId <= 0 || polling || isFinishing() || isDestroyed()) return;
        polling = true;
        // post rather than postDelayed, so the first check happens at once; later rounds are 4000
        // ms apart.
        handler.post(pollRunnable);
    }

    /**
     * Removing queued callbacks cancels a waiting round. A request already in flight still
     * completes, but scheduleNext then sees polling as false and posts nothing.
     */
    private void stopPolling() {
        polling = false;
        handler.removeCallbacks(pollRunnable);
    }

    private final Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            // Repeats the startPolling guard for any round that was already queued.
            if (orderId <= 0) return;

            Request request = new Request.Builder()
                    .url(String.format(Locale.US, "%s/orders/%d", BASE_URL, orderId))
                    .get()
                    .build();

            client.newCall(request).enqueue(new Callback() {
                // A network failure retries after the same delay instead of ending the chain.
                @Override public void onFailure(Call call, IOException e) { scheduleNext(); }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        // Read inside the try, so a body cut short still re-arms the next poll.
                        String result = response.body() != null ? response.body().string() : "";
                        JSONObject json = new JSONObject(result);
                        if (json.optBoolean("ok")) {
                            JSONObject order = json.optJSONObject("order");
                            if (order != null) {
                                // A missing status is treated as waiting.
                                String status = order.optString("status", "waiting");
                                // The screen updates on the main thread, while a final status
                                // stops polling here on the callback thread before scheduleNext
                                // runs, so no further round is queued.
                                runOnUiThread(() -> updateStatus(status));
                                if ("completed".equalsIgnoreCase(status) ||
                                        "cancelled".equalsIgnoreCase(status) ||
                                        "canceled".equalsIgnoreCase(status)) {
                                    stopPolling();
                                }
                            }
                        }
                    } catch (Exception ignored) {}
                    // Runs after any parse error too, so a bad reply only delays the chain by one
                    // interval.
                    scheduleNext();
                }

                private void scheduleNext() {
                    if (polling) handler.postDelayed(pollRunnable, 4000);
                }
            });
        }
    };

    /* ================= STATUS ================= */

    private void updateStatus(String status) {
        // Lower-cased with Locale.US so that, for example, "Completed" matches; a status outside
        // these cases leaves the screen unchanged.
        switch (status.toLowerCase(Locale.US)) {
            case "waiting":
                imgStatus.setImageResource(R.drawable.waiting);
                txtStatus.setText("qaabkas usoo dirso lacagta, kana soodir numberka aad hada qortay, kadib appka wuu kufurmi donaa mudo " + plan + " ah, waxii cilada lasoo xirir whatsapp +252610000002");
                if (!waitingAudioPlayed) {
                    playWaitingAudio();
                    waitingAudioPlayed = true;
                }
                break;
            case "completed":
                imgStatus.setImageResource(R.drawable.complated);
                txtStatus.setText("Waad ku guuleysatay inaa hesho " + plan);
                notificationBar.setText("Waad ku guuleysatay ku shubashadaada");
                notificationBar.setVisibility(View.VISIBLE);
                txtInstructions.setVisibility(View.GONE);
                continueWatchingButton.setVisibility(View.VISIBLE);
                // Cleared so that a later waiting phase can play the clip again.
                waitingAudioPlayed = false;
                break;
            case "cancelled":
            case "canceled":
                imgStatus.setImageResource(R.drawable.cancaled);
                txtStatus.setText("Dalabka waa la joojiyay.");
                notificationBar.setVisibility(View.GONE);
                waitingAudioPlayed = false;
                break;
        }
    }

    /* ================= HELPERS ================= */

    private void toast(String msg) {
        // Must run on the main thread, which is why the network callbacks reach this through
        // runOnUiThread.
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // Cancels any queued round, and startPolling's isDestroyed check stops a late create reply
        // from starting a new chain.
        stopPolling();
        releasePlayer();
    }

    /* ================= BACK PRESS ================= */

    @Override
    public void onBackPressed() {
        stopPolling();
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP brings an existing MainActivity in the task to the front and removes the
        // activities above it; finish then closes this screen, and its onDestroy releases the
        // player.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}

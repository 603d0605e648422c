/*
 * Covers the path from a tap in MainActivity's movie grid to the SVideo player. The tap is
 * expected to start SVideo with url, id, title, start-time and trial-limit extras, or
 * UserStatusActivity once the trial is used up. tapFirstMovie() builds a fresh MainActivity each
 * time, waits for the grid to fill, clicks item 0 and returns the intent that was started. The
 * other tests build SVideo directly from video() intents to check the trial cutoff, double-tap
 * seeking and a missing URL. Backend is started before the class and reset before each test.
 */
package com.welderex.films;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import backend.Backend;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/** Jobs 9 and 10: a tap in the movie grid goes through Validator's gate to the player. */
@RunWith(RobolectricTestRunner.class)
public class PlayTest {
    /**
     * The first grid item is expected to carry this link; Backend serves /hls/ paths only for
     * slugs that appear in a catalogue link.
     */
    static final String URL = "https://media.example/hls/the-last-journey/playlist.m3u8";

    @BeforeClass
    public static void startBackend() {
        Backend.start();
    }

    @Before
    public void reset() {
        Backend.reset();
    }

    /** The movie grid's first item (id 1) tapped; returns the intent it started. */
    static Intent tapFirstMovie() {
        // A new MainActivity for every call; grid children appear only after the movie list
        // arrives, so the click waits for them.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView grid = main.findViewById(R.id.recyclerView);
        Idle.until(() -> grid.getChildCount() > 0);
        grid.getChildAt(0).performClick();
        // The intent is awaited rather than read at once, because the tap's decision depends on an
        // answer that Idle has to deliver.
        return Idle.started(main);
    }

    /**
     * The player is taken from the PlayerView rather than from a field of SVideo.
     */
    static Player player(SVideo video) {
        return ((PlayerView) video.findViewById(R.id.playerView)).getPlayer();
    }

    @Test
    public void tapPlaysAsTrialAndResumesWherePaused() {
        Intent play = tapFirstMovie();
        assertEquals(SVideo.class.getName(), play.getComponent().getClassName());
        assertEquals(URL, play.getStringExtra("videoUrl"));
        assertEquals(1, play.getIntExtra("movieId", 0));
        assertEquals("The Last Journey", play.getStringExtra("movieTitle"));
        // A first tap starts at 0 with the full Validator.TRIAL_LIMIT_MS as its limit, and the
        // movie becomes the first WatchHistory entry.
        assertEquals(0, play.getLongExtra("startTime", -1));
        assertTrue(play.getBooleanExtra("hasLimit", false));
        assertEquals(Validator.TRIAL_LIMIT_MS, play.getLongExtra("limitRemaining", 0));
        assertEquals(1, WatchHistory.getHistory(RuntimeEnvironment.getApplication()).get(0).getId());

        ActivityController<SVideo> first = Robolectric.buildActivity(SVideo.class, play).setup();
        Player player = player(first.get());
        assertEquals(URL, player.getCurrentMediaItem().localConfiguration.uri.toString());
        assertTrue(player.getPlayWhenReady());
        // Seeking to 7 s and then pausing the first SVideo is where the second tap's startTime of
        // 7000 comes from; the pause step is expected to save the position.
        player.seekTo(7_000);
        first.pause();

        Intent again = tapFirstMovie();
        assertEquals(7_000, again.getLongExtra("startTime", -1));
        SVideo resumed = Robolectric.buildActivity(SVideo.class, again).setup().get();
        assertEquals(7_000, player(resumed).getCurrentPosition());
    }

    @Test
    public void theGateDecidesOnTheBackendsFreshStatusAndOnTheStoredOneWhenItIsUnreachable() throws Exception {
        login("+252615551234"); // registered, expired
        // The stored session says active while Backend answers expired; the tap still gets a trial
        // limit, so the fresh answer decides.
        RuntimeEnvironment.getApplication().getSharedPreferences("user_session", 0).edit().putString("status", "active").commit();
        assertTrue(tapFirstMovie().getBooleanExtra("hasLimit", false));
        // Progress equal to the whole trial limit uses the trial up, so the next tap opens
        // UserStatusActivity instead of the player.
        Validator.savePlaybackProgress(RuntimeEnvironment.getApplication(), 1, Validator.TRIAL_LIMIT_MS);
        assertEquals(UserStatusActivity.class.getName(), tapFirstMovie().getComponent().getClassName());

        // Paid, with no new login: the next tap plays without limit.
        String order = "{\"user_phone\":\"252615551234\",\"transaction_phone\":\"252615551234\",\"method\":\"EVC\"}";
        // The order is posted straight to Backend's /orders and completed, which gives the number
        // an active activation; with no new login, only a fresh status request can find that out.
        // close() releases the response.
        new OkHttpClient().newCall(new Request.Builder().url("https://api.example/orders")
                .post(RequestBody.create(order, MediaType.get("application/json"))).build()).execute().close();
        Backend.completeOrder(Backend.lastOrderId());
        Intent play = tapFirstMovie();
        assertEquals(SVideo.class.getName(), play.getComponent().getClassName());
        assertFalse(play.getBooleanExtra("hasLimit", true));
        assertEquals(0, play.getLongExtra("limitRemaining", -1));
        // The saved progress of TRIAL_LIMIT_MS becomes the start time of the unlimited playback.
        assertEquals(Validator.TRIAL_LIMIT_MS, play.getLongExtra("startTime", -1));

        // With the status call failing, the stored status decides; it is still active from above,
        // so the tap plays without limit.
        Backend.failPath("/api/gov13");
        assertFalse(tapFirstMovie().getBooleanExtra("hasLimit", true));
    }

    static void login(String phone) {
        // Calls AuthManager directly and waits until either callback runs; success and error are
        // not told apart, so a refused login does not fail here.
        String[] status = {null};
        AuthManager.loginUser(RuntimeEnvironment.getApplication(), phone, new AuthManager.AuthCallback() {
            @Override public void onSuccess(String s) { status[0] = s; }
            @Override public void onError(String message) { status[0] = message; }
        });
        Idle.until(() -> status[0] != null);
    }

    static Intent video(int movieId, long startTime, boolean hasLimit, long limit) {
        // Builds the extras a tap would send, so SVideo can be tested without the grid and the
        // gate.
        return new Intent(RuntimeEnvironment.getApplication(), SVideo.class).putExtra("videoUrl", URL)
                .putExtra("movieId", movieId).putExtra("movieTitle", "The Last Journey")
                .putExtra("startTime", startTime).putExtra("hasLimit", hasLimit).putExtra("limitRemaining", limit);
    }

    @Test
    public void reachingTheTrialCutoffSavesProgressAndOpensTheStatusScreen() {
        // The stand-in's stream is 12 s long, so the player is given a cutoff inside it.
        SVideo video = Robolectric.buildActivity(SVideo.class, video(1, 4_000, true, 10_000)).setup().get();
        Player player = player(video);
        // getDuration() is negative (C.TIME_UNSET) until the stream's length is known, so a value
        // above 0 marks a loaded playlist.
        Idle.until(() -> player.getDuration() > 0);
        // Starting at 4 s with a 10 s limit, two seconds of looper time must not finish the
        // screen, and the position is expected to be still 4000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(video.isFinishing());
        assertEquals(4_000, player.getCurrentPosition());

        // 10_500 is past the 10_000 limit; within one second of looper time the screen must toast,
        // finish and start UserStatusActivity with FLAG_ACTIVITY_CLEAR_TASK.
        player.seekTo(10_500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(video.isFinishing());
        assertEquals("Trial ended. Redirecting...", ShadowToast.getTextOfLatestToast());
        Intent status = shadowOf(video).getNextStartedActivity();
        assertEquals(UserStatusActivity.class.getName(), status.getComponent().getClassName());
        assertTrue((status.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // The next tap's startTime of 10_500 shows that progress was saved at the position
        // reached, not at the limit.
        assertEquals(10_500, tapFirstMovie().getLongExtra("startTime", -1));
    }

    static void doubleTap(View view, float x) {
        // Four events 0, 50, 150 and 200 ms after now form two taps 100 ms apart at horizontal
        // position x, with y at a quarter of the view's height.
        long t = SystemClock.uptimeMillis();
        float y = view.getHeight() / 4f;
        for (long[] e : new long[][] {{0, MotionEvent.ACTION_DOWN}, {50, MotionEvent.ACTION_UP},
                {150, MotionEvent.ACTION_DOWN}, {200, MotionEvent.ACTION_UP}}) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + e[0], (int) e[1], x, y, 0));
        }
    }

    @Test
    public void doubleTapSeeksTenSecondsWithinTheStreamAndHintsBriefly() {
        SVideo video = Robolectric.buildActivity(SVideo.class, video(1, 5_000, false, 0)).setup().get();
        PlayerView view = video.findViewById(R.id.playerView);
        Player player = view.getPlayer();
        TextView hint = video.findViewById(R.id.skipHint);
        Idle.until(() -> player.getDuration() > 0);

        // A left-side double tap from 5 s goes back 10 s and stops at 0; the hint shows, then is
        // gone after 1.1 s of looper time.
        doubleTap(view, view.getWidth() * 0.25f);
        assertEquals(0, player.getCurrentPosition());
        assertEquals(View.VISIBLE, hint.getVisibility());
        assertEquals("⏪ 10s", hint.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_100));
        assertEquals(View.GONE, hint.getVisibility());

        player.seekTo(1_000);
        // From 1 s a right-side double tap lands at 11 s; a second one would aim at 21 s, past the
        // stream's end, so only a bound up to the duration is asserted.
        doubleTap(view, view.getWidth() * 0.75f);
        assertEquals(11_000, player.getCurrentPosition());
        doubleTap(view, view.getWidth() * 0.75f);
        assertTrue(player.getCurrentPosition() > 11_000 && player.getCurrentPosition() <= player.getDuration());
        assertEquals("⏩ 10s", hint.getText().toString());
    }

    @Test
    public void missingUrlToastsAndFinishes() {
        // An intent without videoUrl; setup() still completes, and the screen is expected to toast
        // and finish during creation.
        Intent none = new Intent(RuntimeEnvironment.getApplication(), SVideo.class);
        SVideo video = Robolectric.buildActivity(SVideo.class, none).setup().get();
        assertTrue(video.isFinishing());
        assertEquals("No video URL provided", ShadowToast.getTextOfLatestToast());
    }
}

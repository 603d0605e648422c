/*
 * Plays an HLS stream full-screen in landscape, taking the URL, a resume position, a movie id and
 * an optional trial limit from the launching intent. onCreate reads the extras and wires the
 * download button to VideoDown. It then calls initializePlayer, which builds the player and, when
 * a limit applies, starts a once-a-second check that saves progress, releases the player and opens
 * UserStatusActivity. Double taps on the left or right half of the player seek ten seconds and
 * show a brief hint. The hint and the trial check share one Handler, and the lifecycle callbacks
 * pause, resume, save progress and release the player.
 */
package com.welderex.films;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

public class SVideo extends AppCompatActivity {
    private ExoPlayer exoPlayer;
    private PlayerView playerView;
    private String videoUrl;
    /**
     * startTime and limitRemaining are playback positions in milliseconds, compared directly
     * against exoPlayer.getCurrentPosition().
     */
    private boolean hasLimit; private long limitRemaining, startTime; private int movieId;
    /**
     * Created with the activity, so both runnables posted here run on the main thread and may
     * touch views and the player.
     */
    private Handler handler = new Handler();
    /**
     * Kept as one instance so showSkipHint can cancel a pending hide before posting a new one.
     */
    private final Runnable hideHintRunnable = () -> this.skipHint.setVisibility(View.GONE);

    private TextView skipHint;

    private GestureDetector gestureDetector;
    private Runnable limitChecker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // === Enable Fullscreen ===
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
        );
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(R.layout.vdeoactivity);

        EdgeToEdge.enable(this);

        // === Initialize views ===
        playerView = findViewById(R.id.playerView);
        skipHint = findViewById(R.id.skipHint);

        // === Get intent extras ===
        videoUrl = getIntent().getStringExtra("videoUrl");
        // -1 means no id; saveProgress then skips saving.
        movieId = getIntent().getIntExtra("movieId", -1);
        hasLimit = getIntent().getBooleanExtra("hasLimit", false);
        startTime = getIntent().getLongExtra("startTime", 0);
        // The default of -1 turns the trial check off, because initializePlayer only starts it
        // when limitRemaining is above 0.
        limitRemaining = getIntent().getLongExtra("limitRemaining", -1);
        String movieTitle = getIntent().getStringExtra("movieTitle");


        // The button is wired before the URL check, but with no URL the activity finishes right
        // after, so the else branch mostly matters if videoUrl changes later.
        ImageButton downloadButton = playerView.findViewById(R.id.exo_download);

        downloadButton.setOnClickListener(v -> {
            if (videoUrl != null && !videoUrl.isEmpty()) {
                Intent intent = new Intent(SVideo.this, VideoDown.class);
                intent.putExtra("videoUrl", videoUrl);
                intent.putExtra("movieTitle", movieTitle);
                startActivity(intent);
            } else {
                Toast.makeText(this, "No video URL provided", Toast.LENGTH_SHORT).show();
            }
        });

        // Returning before initializePlayer leaves exoPlayer null, which is why every lifecycle
        // method checks it.
        if (videoUrl == null || videoUrl.isEmpty()) {
            Toast.makeText(this, "No video URL provided", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        initializePlayer();

        // === Enable double-tap to seek ===
        initializeGestureDetection();
    }
    private void initializePlayer() {
        exoPlayer = new ExoPlayer.Builder(this).build();
        playerView.setPlayer(exoPlayer);

        // Setting the MIME type makes the player treat the URI as HLS even if its path has no
        // .m3u8 extension.
        MediaItem mediaItem = new MediaItem.Builder()
                .setUri(videoUrl)
                .setMimeType(MimeTypes.APPLICATION_M3U8)
                .build();

        exoPlayer.setMediaItem(mediaItem);
        exoPlayer.prepare();

        // Seeking before playback starts makes it begin at the resume point; 0 or a missing extra
        // starts from the beginning.
        if (startTime > 0) {
            exoPlayer.seekTo(startTime);
        }

        exoPlayer.setPlayWhenReady(true);

        // === Trial playback limit ===
        if (hasLimit && limitRemaining > 0) {
            limitChecker = new Runnable() {
                @Override
                public void run() {
                    // The limit is measured by position, not time watched: with limitRemaining
                    // 300000 the trial ends once the position reaches 5:00, sooner if the user
                    // seeks forward, and at the first check if startTime is already past it.
                    if (exoPlayer.getCurrentPosition() >= limitRemaining) {
                        Toast.makeText(SVideo.this, "Trial ended. Redirecting...", Toast.LENGTH_SHORT).show();
                        saveProgress();

                        // Stop and release player to prevent further playback
                        if (exoPlayer != null) {
                            // Setting exoPlayer to null after release makes the later onPause and
                            // onDestroy calls skip the player, and saveProgress skip a second
                            // save.
                            exoPlayer.release();
                            exoPlayer = null;
                        }

                        Intent intent = new Intent(SVideo.this, UserStatusActivity.class);
                        // Clearing the task removes this player from the back stack, so Back
                        // cannot return to it.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        finish();
                    } else {
                        // Reposting itself keeps the one-second poll running until the limit is
                        // hit or onDestroy removes it.
                        handler.postDelayed(this, 1000); // Check every second
                    }
                }
            };
            handler.postDelayed(limitChecker, 1000);
        }
    }

    private void initializeGestureDetection() {
        gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                float screenWidth = playerView.getWidth();
                float x = e.getX();
                long currentPos = exoPlayer.getCurrentPosition();
                long duration = exoPlayer.getDuration();

                if (x < screenWidth / 2) {
                    // Example: at 4000 ms, 4000 - 10000 is clamped to 0 instead of a negative
                    // position.
                    long newPos = Math.max(currentPos - 10_000, 0);
                    exoPlayer.seekTo(newPos);
                    showSkipHint("⏪ 10s");
                } else {
                    // Forward seeks are clamped to the reported duration so they cannot pass the
                    // end.
                    long newPos = Math.min(currentPos + 10_000, duration);
                    exoPlayer.seekTo(newPos);
                    showSkipHint("⏩ 10s");
                }
                return true;
            }
        });

        playerView.setOnTouchListener((v, event) -> gestureDetector.onTouchEvent(event));
    }

    private void showSkipHint(String text) {
        skipHint.setText(text);
        skipHint.setVisibility(View.VISIBLE);

        // Cancelling first means rapid taps keep the hint visible until one second after the last
        // tap.
        handler.removeCallbacks(hideHintRunnable);
        handler.postDelayed(hideHintRunnable, 1000);
    }


    private void saveProgress() {
        // The position is read before any release; saving is skipped when the intent carried no
        // movieId.
        if (exoPlayer != null && movieId != -1) { // Only save if there's an active player and valid ID
            long position = exoPlayer.getCurrentPosition();
            Validator.savePlaybackProgress(this, movieId, position);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (exoPlayer != null) {
            exoPlayer.setPlayWhenReady(false);
        }
        // Saving after pausing records the position where playback actually stopped.
        saveProgress(); // This will be called when the user leaves the activity
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (exoPlayer != null) {
            exoPlayer.setPlayWhenReady(true);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (exoPlayer != null) {
            exoPlayer.setPlayWhenReady(false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Removing the checker stops it from firing after the activity is gone.
        if (handler != null && limitChecker != null) {
            handler.removeCallbacks(limitChecker);
        }

        if (exoPlayer != null) {
            exoPlayer.release();
            exoPlayer = null;
        }
    }
}

/*
 * Records the movie in watch history, gets the account's status (from the server first, from
 * storage on failure), then chooses between the status screen and SVideo using the position saved
 * for that movie id. Positions live in a private SharedPreferences file with one key per movie id.
 * savePlaybackProgress writes them and launchPlayer reads them.
 */
package com.welderex.films;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Access gate in front of the player. Only an "active" account plays without limit; every other
 * status plays as a trial that SVideo stops at TRIAL_LIMIT_MS of stream position.
 */
public class Validator {

    private static final String PREF_NAME = "playback_progress";
    private static final String KEY_PREFIX = "position_";

    /** Trial cutoff on the stream position, in milliseconds (5 minutes). */
    public static final long TRIAL_LIMIT_MS = 5 * 60 * 1000L;

    private Validator() {}

    public static void savePlaybackProgress(Context context, int movieId, long positionMs) {
        // apply commits to disk in the background, but reads made afterwards in this process
        // already see the new value.
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .edit()
                .putLong(KEY_PREFIX + movieId, positionMs)
                .apply();
    }

    /**
     * A movie id with no saved position reads as 0, so a first play starts from the beginning and
     * is never blocked.
     */
    private static long getPlaybackProgress(Context context, int movieId) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .getLong(KEY_PREFIX + movieId, 0);
    }

    /** Asks the backend for the account's status first; on a network error the stored one decides. */
    public static void validateAndLaunchPlayer(Context context, Movie movie) {
        // History is recorded before the status check, so a tap that ends on the plans screen
        // still lists the movie.
        WatchHistory.addMovie(context, movie);
        AuthManager.checkUserStatus(context, new AuthManager.AuthCallback() {
            @Override
            public void onSuccess(String status) {
                launchPlayer(context, movie, status);
            }

            @Override
            public void onError(String message) {
                launchPlayer(context, movie, AuthManager.getUserStatus(context));
            }
        });
    }

    private static void launchPlayer(Context context, Movie movie, String status) {
        // Example: a non-active account with 300000 ms stored (exactly 5 minutes) is sent to
        // UserStatusActivity; with 299999 ms it plays with hasLimit true.
        long startTime = getPlaybackProgress(context, movie.getId());
        boolean active = "active".equalsIgnoreCase(status);

        Intent intent;
        if (!active && startTime >= TRIAL_LIMIT_MS) {
            // Trial already used up for this title: show the account/plans screen instead.
            intent = new Intent(context, UserStatusActivity.class);
        } else {
            intent = new Intent(context, SVideo.class);
            intent.putExtra("videoUrl", movie.getM3u8Link());
            intent.putExtra("movieId", movie.getId());
            intent.putExtra("movieTitle", movie.getTitle());
            intent.putExtra("startTime", startTime);
            intent.putExtra("hasLimit", !active);
            // Trials always carry the whole TRIAL_LIMIT_MS, whatever startTime is. Active accounts
            // get 0 together with hasLimit false.
            intent.putExtra("limitRemaining", active ? 0L : TRIAL_LIMIT_MS);
        }

        // An Activity context starts the player in its own task; any other context needs
        // FLAG_ACTIVITY_NEW_TASK to start an activity at all.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}

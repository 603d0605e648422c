/*
 * Keeps the last ten watched movies, most recent first, as one JSON array in private shared
 * preferences. addMovie reads the stored list through getHistory, moves or inserts the movie at
 * the front, trims the list to the limit, and writes it back with saveHistory.
 */
package com.welderex.films;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class WatchHistory {

    private static final String PREF_NAME = "watch_history";
    private static final String KEY_MOVIES = "watched_movies";
    private static final int MAX_HISTORY_SIZE = 10;

    private static final Gson gson = new Gson();
    /**
     * Built once so that Gson knows the list's element type when reading it back.
     */
    private static final Type movieListType = new TypeToken<List<Movie>>() {}.getType();

    /**
     * Adds a movie to the watch history. If it already exists, it's moved to the top.
     */
    public static void addMovie(Context context, Movie movie) {
        List<Movie> history = getHistory(context);
        // Matches by id, so a re-watched movie is replaced by the new object rather than
        // duplicated.
        history.removeIf(m -> m.getId() == movie.getId());
        history.add(0, movie);
        if (history.size() > MAX_HISTORY_SIZE) {
            // An 11th entry pushes the oldest one off; subList is a view, but it is serialized
            // straight away.
            history = history.subList(0, MAX_HISTORY_SIZE);
        }
        saveHistory(context, history);
    }

    /**
     * Returns a list of watched movies from most recent to oldest.
     */
    public static List<Movie> getHistory(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String json = prefs.getString(KEY_MOVIES, null);
        if (json == null) return new ArrayList<>();
        try {
            // Unreadable stored JSON gives an empty history instead of an error.
            return gson.fromJson(json, movieListType);
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    /**
     * Saves the given list to the preferences.
     */
    private static void saveHistory(Context context, List<Movie> movies) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_MOVIES, gson.toJson(movies));
        // apply writes to disk asynchronously, but a getHistory call right after still sees the
        // new value from memory.
        editor.apply();
    }
}

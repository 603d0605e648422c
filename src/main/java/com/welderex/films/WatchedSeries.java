/*
 * Stores watched series, newest first, as a JSON array in its own private shared preferences file.
 * addSeries rewrites the whole list each time, and clear drops it. Unlike the movie history, this
 * list has no length limit.
 */
package com.welderex.films;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class WatchedSeries {

    private static final String PREF_NAME = "watched_series";
    private static final String KEY_SERIES = "watched_list";

    public static void addSeries(Context context, Series series) {
        List<Series> list = getSeries(context);

        // prevent duplicates (same series id)
        for (int i = 0; i < list.size(); i++) {
            // Stops at the first entry with a matching id; the series is then reinserted at the
            // front.
            if (list.get(i).getId() == series.getId()) {
                list.remove(i);
                break;
            }
        }

        list.add(0, series); // newest first
        saveList(context, list);
    }

    public static List<Series> getSeries(Context context) {
        SharedPreferences prefs =
                context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

        String json = prefs.getString(KEY_SERIES, null);
        if (json == null) return new ArrayList<>();

        Type type = new TypeToken<List<Series>>() {}.getType();
        // A fresh Gson and TypeToken are made on each call; the element type is what lets the JSON
        // be read back as Series objects.
        return new Gson().fromJson(json, type);
    }

    public static void clear(Context context) {
        // Empties the whole watched_series preferences file, not just the list key.
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .edit()
                .clear()
                .apply();
    }

    private static void saveList(Context context, List<Series> list) {
        SharedPreferences prefs =
                context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_SERIES,
                new Gson().toJson(list));
        // The write is asynchronous, but callers that read right after still get the updated list.
        editor.apply();
    }
}

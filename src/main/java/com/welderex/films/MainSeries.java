/*
 * Shows a two-column grid of series fetched as a JSON array over HTTP, a horizontal strip of
 * watched series that scrolls itself every three seconds, and a search box that filters the grid.
 * fetchSeries hands each response to parseSeries, which refills the shared seriesList and creates
 * or refreshes the grid adapter. filterSeries reads that same list and gives only its matches to
 * the adapter, leaving seriesList whole. Tapping a series in either list records it with
 * WatchedSeries and opens SeriesVideoActivity with its id, and onResume reloads both lists.
 */
package com.welderex.films;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainSeries extends AppCompatActivity {

    RecyclerView recyclerView, watchedRecycler;
    TextView watchedLabel;
    SeriesAdapter adapter, watchedAdapter;
    ProgressBar progressBar;
    EditText searchInput;
    List<Series> seriesList;
    List<Series> watchedList = new ArrayList<>();

    private Handler autoScrollHandler = new Handler();
    private Runnable autoScrollRunnable;
    /**
     * Index the next auto-scroll step moves to; it keeps its value across restarts of the scroll
     * loop and only wraps to 0 once it reaches the watched adapter's item count.
     */
    private int scrollPosition = 0;
    private RequestQueue requestQueue; // one per screen, stopped in onDestroy

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_series);

        recyclerView = findViewById(R.id.recyclerSeries);
        watchedRecycler = findViewById(R.id.watchedRecycler);
        watchedLabel = findViewById(R.id.watchedLabel);
        progressBar = findViewById(R.id.seriesProgress);

        searchInput = findViewById(R.id.searchSeries);
        // Each keystroke filters the full seriesList rather than the previous result, so deleting
        // characters widens the results again.
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                filterSeries(s.toString());
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });

        seriesList = new ArrayList<>();
        // Only the grid gets its layout manager here; the watched strip gets a fresh horizontal
        // one each time loadWatchedSeries rebuilds it.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));

        requestQueue = Volley.newRequestQueue(this);
        fetchSeries();    // load series from the API
        loadWatchedSeries(); // load the watched list
    }

    private void fetchSeries() {
        progressBar.setVisibility(View.VISIBLE);

        JsonArrayRequest request = new JsonArrayRequest(
                Request.Method.GET,
                "https://www.series-api.example/api/series",
                null,
                response -> {
                    progressBar.setVisibility(View.GONE);
                    // The list is cleared in place before parsing, so a refetch replaces the old
                    // entries instead of appending to them.
                    if (seriesList == null) {
                        seriesList = new ArrayList<>();
                    } else {
                        seriesList.clear();
                    }
                    parseSeries(response);
                },
                error -> {
                    progressBar.setVisibility(View.GONE);
                    // retry after a short delay unless the activity is closing
                    if (!isFinishing()) {
                        // Each failure schedules another attempt, so a server that keeps failing
                        // is retried every 3 seconds until the activity is finishing.
                        new Handler().postDelayed(this::fetchSeries, 3000);
                    }
                });

        // With caching off, every fetch, including retries and the one from onResume, goes to the
        // network rather than to Volley's cache.
        request.setShouldCache(false);
        requestQueue.add(request);
    }

    private void parseSeries(JSONArray response) {
        try {
            // Missing fields fall back to defaults (id -1, title "Unknown", empty strings), so
            // only a non-object element throws; the catch then shows a toast, keeping the series
            // parsed before it in seriesList but skipping the adapter update.
            for (int i = 0; i < response.length(); i++) {
                JSONObject obj = response.getJSONObject(i);
                Series series = new Series();
                series.id = obj.optInt("id", -1);
                series.title = obj.optString("title", "Unknown");
                series.type = obj.optString("type", "");
                series.logo = obj.optString("logo", "");
                series.category = obj.optString("category", "");
                seriesList.add(series);
            }

            // The adapter is built on the first successful parse and reused via updateList
            // afterwards. A grid tap records the series as watched but does not rebuild the strip;
            // that happens in onResume when the user returns.
            if (adapter == null) {
                adapter = new SeriesAdapter(this, seriesList, series -> {
                    WatchedSeries.addSeries(this, series);
                    Intent intent = new Intent(this, SeriesVideoActivity.class);
                    intent.putExtra("series_id", series.getId());
                    startActivity(intent);
                });
                recyclerView.setAdapter(adapter);
            } else {
                adapter.updateList(seriesList);
            }
        } catch (Exception e) {
            Toast.makeText(this, "Error parsing series list", Toast.LENGTH_SHORT).show();
        }
    }


    private void loadWatchedSeries() {
        // A null result is handled like an empty one: label and strip are hidden and scrolling
        // stops.
        watchedList = WatchedSeries.getSeries(this);

        if (watchedList != null && !watchedList.isEmpty()) {
            watchedLabel.setVisibility(View.VISIBLE);
            watchedRecycler.setVisibility(View.VISIBLE);

            // A tap here re-records the series and calls loadWatchedSeries before opening the
            // video, which rebuilds this adapter and layout manager and restarts auto-scroll.
            watchedAdapter = new SeriesAdapter(this, watchedList, series -> {
                WatchedSeries.addSeries(this, series);
                loadWatchedSeries(); // Refresh list

                Intent intent = new Intent(this, SeriesVideoActivity.class);
                intent.putExtra("series_id", series.getId());
                startActivity(intent);
            });


            LinearLayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
            watchedRecycler.setLayoutManager(layoutManager);
            watchedRecycler.setAdapter(watchedAdapter);

            startAutoScroll(layoutManager);
        } else {
            watchedLabel.setVisibility(View.GONE);
            watchedRecycler.setVisibility(View.GONE);
            stopAutoScroll();
        }
    }

    private void startAutoScroll(LinearLayoutManager layoutManager) {
        // Removing the previous runnable before replacing the reference keeps repeated reloads
        // from stacking several scroll loops on the handler.
        if (autoScrollRunnable != null) {
            autoScrollHandler.removeCallbacks(autoScrollRunnable);
        }
        autoScrollRunnable = new Runnable() {
            @Override
            public void run() {
                // If the adapter is gone or empty the loop ends without reposting and stays
                // stopped until the next startAutoScroll.
                if (watchedAdapter == null || watchedAdapter.getItemCount() == 0) return;
                // With 3 watched items the strip scrolls to 0, 1, 2, then wraps to 0; a position
                // left out of range after the list shrank also wraps to 0.
                if (scrollPosition >= watchedAdapter.getItemCount()) {
                    scrollPosition = 0;
                }
                watchedRecycler.smoothScrollToPosition(scrollPosition);
                scrollPosition++;
                autoScrollHandler.postDelayed(this, 3000);
            }
        };
        autoScrollHandler.postDelayed(autoScrollRunnable, 3000);
    }

    /**
     * Only pending posts are removed; scrollPosition is kept, so a restart continues from where
     * scrolling stopped.
     */
    private void stopAutoScroll() {
        if (autoScrollRunnable != null) {
            autoScrollHandler.removeCallbacks(autoScrollRunnable);
        }
    }

    private void filterSeries(String query) {
        // Text typed before the first response builds the adapter is ignored and not reapplied
        // when data arrives.
        if (seriesList == null || adapter == null) return;

        List<Series> filtered = new ArrayList<>();
        query = query.toLowerCase(Locale.ROOT).trim();

        for (Series series : seriesList) {
            if (series == null || series.getTitle() == null || series.getCategory() == null) continue;

            String title = series.getTitle().toLowerCase(Locale.ROOT);
            String category = series.getCategory().toLowerCase(Locale.ROOT);

            // A query that is empty after trimming is contained in every string, so it shows every
            // series with a non-null title and category.
            if (title.contains(query) || category.contains(query)) {
                filtered.add(series);
                continue;
            }

            // fuzzy match against single words, allowing up to two edits
            boolean matched = false;
            // Words come from splitting on single spaces. Example: "brakng" against "breaking"
            // needs two insertions (e, i), so it matches. Any query of two characters or fewer
            // matches any word of at most two characters.
            for (String word : title.split(" ")) {
                if (getLevenshteinDistance(query, word) <= 2) {
                    filtered.add(series);
                    matched = true;
                    break;
                }
            }
            // A title match skips the category check, so a series is added at most once.
            if (matched) continue;

            for (String word : category.split(" ")) {
                if (getLevenshteinDistance(query, word) <= 2) {
                    filtered.add(series);
                    break;
                }
            }
        }

        adapter.updateList(filtered);
    }

    /**
     * Fills a (s1.length+1) by (s2.length+1) table where dp[i][j] is the fewest single-character
     * edits turning the first i chars of s1 into the first j chars of s2; "cat" to "cut" gives 1.
     * A null argument returns Integer.MAX_VALUE, which never passes the caller's test of 2 or
     * less.
     */
    private int getLevenshteinDistance(String s1, String s2) {
        if (s1 == null || s2 == null)
            return Integer.MAX_VALUE;

        int[][] dp = new int[s1.length() + 1][s2.length() + 1];
        for (int i = 0; i <= s1.length(); i++) {
            for (int j = 0; j <= s2.length(); j++) {
                // Row 0 and column 0 hold the cost of inserting or deleting every character so
                // far.
                if (i == 0)
                    dp[i][j] = j;
                else if (j == 0)
                    dp[i][j] = i;
                else {
                    dp[i][j] = Math.min(
                            dp[i - 1][j - 1] + (s1.charAt(i - 1) == s2.charAt(j - 1) ? 0 : 1),
                            Math.min(dp[i - 1][j] + 1, dp[i][j - 1] + 1));
                }
            }
        }
        return dp[s1.length()][s2.length()];
    }

    @Override
    protected void onPause() {
        super.onPause();
        // onResume restarts scrolling through loadWatchedSeries.
        stopAutoScroll();
    }

    @Override
    protected void onResume() {
        super.onResume();
        fetchSeries();     // refresh series from API
        // Reloading here brings series tapped in the grid into the watched strip after returning
        // from the video screen.
        loadWatchedSeries(); // refresh watched
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopAutoScroll();
        // Passing null clears every callback and message posted to autoScrollHandler, not only the
        // scroll runnable.
        autoScrollHandler.removeCallbacksAndMessages(null);
        requestQueue.stop();
    }
}

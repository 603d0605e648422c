/*
 * Builds the movie grid by binding MovieAdapter to movieList before any data arrives, then fills
 * that same list from one Volley GET and notifies the adapter. The request queue is created once
 * in onCreate and stopped in onDestroy. The retry loop checks isFinishing so it does not keep
 * queuing work on a screen that is closing. The VPN check is tied to onResume and onPause, so it
 * runs only while the activity is in the foreground.
 */
package com.welderex.films;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Launcher screen and the "movies" tab: a three-column grid of every movie. The VPN check runs
 * while the screen is shown.
 */
public class MainActivity extends AppCompatActivity {

    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private MovieAdapter adapter;
    /**
     * This list is never reassigned, only cleared and refilled, because MovieAdapter reads this
     * exact instance.
     */
    private final List<Movie> movieList = new ArrayList<>();
    private RequestQueue requestQueue; // one per screen, stopped in onDestroy

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        recyclerView = findViewById(R.id.recyclerView);
        progressBar = findViewById(R.id.progressBar);

        adapter = new MovieAdapter(this, movieList);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        recyclerView.setAdapter(adapter);

        requestQueue = Volley.newRequestQueue(this);
        fetchMovies();
    }

    /**
     * GETs the whole movie list with caching off; on error it retries every 3 seconds until the
     * activity is finishing.
     */
    private void fetchMovies() {
        progressBar.setVisibility(View.VISIBLE);

        JsonArrayRequest request = new JsonArrayRequest(
                Request.Method.GET,
                "https://www.api-host.example/api/movies?page=all",
                null,
                response -> {
                    progressBar.setVisibility(View.GONE);
                    parseMovies(response);
                },
                error -> {
                    progressBar.setVisibility(View.GONE);
                    // Retries happen only while the activity is not finishing. Each retry calls
                    // fetchMovies again, which shows the spinner and queues a fresh request, so a
                    // backend that fails for 60 seconds gets about 60 / 3 = 20 attempts.
                    if (!isFinishing()) {
                        new Handler().postDelayed(this::fetchMovies, 3000);
                    }
                });

        // Caching is off so every attempt, including retries, goes to the network instead of
        // reusing a stored response.
        request.setShouldCache(false);
        requestQueue.add(request);
    }

    private void parseMovies(JSONArray response) {
        // Clearing first makes a refetch replace the grid instead of appending duplicates. Array
        // entries that are not objects are skipped. A missing id becomes -1, a missing title
        // becomes "Unknown", and the other missing fields become empty strings.
        movieList.clear();
        for (int i = 0; i < response.length(); i++) {
            JSONObject obj = response.optJSONObject(i);
            if (obj == null) continue;
            movieList.add(new Movie(
                    obj.optInt("id", -1),
                    obj.optString("title", "Unknown"),
                    obj.optString("type", ""),
                    obj.optString("m3u8_link", ""),
                    obj.optString("logo", ""),
                    obj.optString("category", "")
            ));
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every resume starts the check and the matching onPause stops it, so a check never keeps
        // running on a paused screen.
        VpnBlocker.startVpnCheck(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        VpnBlocker.stopVpnCheck();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        requestQueue.stop();
    }
}

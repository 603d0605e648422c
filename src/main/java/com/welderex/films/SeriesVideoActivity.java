/*
 * Episode grid for one series: onCreate reads series_id from the launching Intent, and every
 * onResume clears videoList and fetches that series' episodes with Volley. parseVideos turns each
 * JSON object into a SeriesVideo with Gson and installs a fresh SeriesVideoAdapter. Failed fetches
 * are retried through the RecyclerView's message queue; onPause cancels both the request and the
 * retry, and onDestroy stops the queue.
 */
package com.welderex.films;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SeriesVideoActivity extends AppCompatActivity {

    List<SeriesVideo> videoList = new ArrayList<>();
    RecyclerView recyclerView;
    SeriesVideoAdapter adapter;
    ProgressBar progressBar;
    int seriesId;
    private RequestQueue requestQueue; // one per screen, stopped in onDestroy
    /**
     * A single fixed Runnable so removeCallbacks in onPause removes exactly the retry posted by
     * the error handler.
     */
    private final Runnable retryFetch = this::fetchSeriesVideos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_series_videos);

        recyclerView = findViewById(R.id.recyclerEpisodes);
        progressBar = findViewById(R.id.loadingEpisodes);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        requestQueue = Volley.newRequestQueue(this);

        // -1 is the default when the extra is missing and is what onResume treats as an invalid
        // id.
        seriesId = getIntent().getIntExtra("series_id", -1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (seriesId != -1) {
            // Cleared before each fetch because parseVideos appends, so returning to the screen
            // reloads instead of duplicating.
            videoList.clear();

            fetchSeriesVideos();
        } else {
            Toast.makeText(this, "Invalid series ID", Toast.LENGTH_SHORT).show();
        }
    }

    private void fetchSeriesVideos() {
        progressBar.setVisibility(View.VISIBLE);

        String url = "https://www.api-host.example/api/series-videos/" + seriesId;

        JsonArrayRequest request = new JsonArrayRequest(
                Request.Method.GET,
                url,
                null,
                response -> {
                    progressBar.setVisibility(View.GONE);
                    parseVideos(response);
                },
                error -> {
                    progressBar.setVisibility(View.GONE);
                    // On any error it retries every 3000 ms with no attempt limit until a response
                    // arrives or the screen pauses.
                    recyclerView.postDelayed(retryFetch, 3000);
                });

        // Caching is off so each resume asks the server again instead of reusing a stored
        // response.
        request.setShouldCache(false);
        request.setTag(this);
        requestQueue.add(request);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // onResume fetches again, so a pending request or retry would add the episodes twice.
        requestQueue.cancelAll(this);
        recyclerView.removeCallbacks(retryFetch);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // stop() halts the queue's dispatcher threads, so nothing still queued runs after the
        // screen is gone.
        requestQueue.stop();
    }

    private void parseVideos(JSONArray response) {
        try {
            for (int i = 0; i < response.length(); i++) {
                JSONObject obj = response.getJSONObject(i);
                // JSON keys map onto SeriesVideo fields by name; a new Gson is built for each
                // item.
                SeriesVideo video = new Gson().fromJson(obj.toString(), SeriesVideo.class);
                videoList.add(video);
            }
            // A new adapter is set on each response instead of notifying the old one; it shows
            // videoList directly.
            adapter = new SeriesVideoAdapter(this, videoList);
            recyclerView.setAdapter(adapter);
        } catch (Exception e) {
            Toast.makeText(this, "Error parsing video data", Toast.LENGTH_SHORT).show();
        }
    }
}

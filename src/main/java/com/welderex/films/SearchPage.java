/*
 * Movie search screen: each keystroke in the search field is debounced by 350 ms through a
 * Handler, then performSearch downloads the full movie list with Volley and filterMovies ranks it
 * on the device into exact title matches, then substring matches, with fuzzy word matches shown
 * only when neither finds anything. movieList is shared with the MovieAdapter, so every change to
 * it is followed by notifyDataSetChanged. The show/hide helpers switch the progress bar, empty
 * panel, error panel and grid together so that one state shows at a time. Requests are tagged with
 * the activity so a newer search or onDestroy can cancel them.
 */
package com.welderex.films;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchPage extends AppCompatActivity {

    private RecyclerView recyclerView;
    private MovieAdapter adapter;
    /**
     * The same list instance is handed to MovieAdapter in setupRecyclerView and is only cleared
     * and refilled in place, so the adapter keeps seeing its contents.
     */
    private List<Movie> movieList = new ArrayList<>();
    private EditText searchInput;
    private ImageButton clearButton, backButton;
    private ProgressBar progressBar;
    private LinearLayout emptyState, errorState;
    private TextView exactMatchHeader, partialMatchHeader;
    private Button retryButton, retryErrorButton;
    private RequestQueue requestQueue;
    /**
     * Created during activity construction on the main thread, so it posts to the main looper and
     * delayed searches run on the UI thread.
     */
    private Handler searchHandler = new Handler();
    private static final int SEARCH_DELAY = 350; // ms
    /**
     * Query most recently passed to performSearch; onTextChanged schedules nothing when the text
     * equals it, for example when the same text is set again.
     */
    private String lastQuery = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        // Views must be looked up before the setup methods attach adapters and listeners to them.
        initializeViews();
        setupRecyclerView();
        setupSearch();
        setupButtons();
    }

    private void initializeViews() {
        recyclerView = findViewById(R.id.searchRecyclerView);
        searchInput = findViewById(R.id.searchInput);
        clearButton = findViewById(R.id.clearButton);
        backButton = findViewById(R.id.backButton);
        progressBar = findViewById(R.id.searchProgressBar);
        emptyState = findViewById(R.id.emptyState);
        errorState = findViewById(R.id.errorState);
        exactMatchHeader = findViewById(R.id.exactMatchHeader);
        partialMatchHeader = findViewById(R.id.partialMatchHeader);
        retryButton = findViewById(R.id.retryButton);
        retryErrorButton = findViewById(R.id.retryErrorButton);
    }

    private void setupRecyclerView() {
        adapter = new MovieAdapter(this, movieList);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        recyclerView.setAdapter(adapter);
        // The queue exists before any search the text watcher can trigger.
        requestQueue = Volley.newRequestQueue(this);
    }

    private void setupSearch() {
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                clearButton.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
                // Drops any search still waiting, so only the last change within 350 ms fires:
                // typing "a", "ab", "abc" 100 ms apart runs one search, for "abc".
                searchHandler.removeCallbacksAndMessages(null);
                if (!s.toString().equals(lastQuery)) {
                    // Debounce
                    searchHandler.postDelayed(() -> performSearch(s.toString()), SEARCH_DELAY);
                }
            }
            @Override public void afterTextChanged(Editable s) {}
        });
    }

    private void setupButtons() {
        clearButton.setOnClickListener(v -> {
            // setText("") also fires onTextChanged, so when lastQuery is non-empty a delayed
            // performSearch("") follows and repeats this clearing.
            searchInput.setText("");
            movieList.clear();
            adapter.notifyDataSetChanged();
            hideAllStates();
        });
        backButton.setOnClickListener(v -> finish());
        // Retry searches immediately, bypassing the debounce, with whatever text the field holds
        // now.
        retryButton.setOnClickListener(v -> performSearch(searchInput.getText().toString()));
        retryErrorButton.setOnClickListener(v -> performSearch(searchInput.getText().toString()));
    }

    private void performSearch(String query) {
        // Recorded before the empty check so a cleared field also stores "" as the last query.
        lastQuery = query;
        if (query.isEmpty()) {
            movieList.clear();
            adapter.notifyDataSetChanged();
            hideAllStates();
            return;
        }
        showLoadingState();
        // Volley does not deliver responses of cancelled requests, so an older slow reply cannot
        // overwrite the results of this newer query.
        requestQueue.cancelAll(this); // Cancel previous requests
        // The query is not sent to the server; the endpoint returns every movie and all matching
        // happens in filterMovies.
        JsonArrayRequest request = new JsonArrayRequest(
                Request.Method.GET,
                "https://www.api-host.example/api/movies?page=all",
                null,
                response -> {
                    progressBar.setVisibility(View.GONE);
                    try {
                        filterMovies(response, query);
                    } catch (JSONException e) {
                        // getString and getInt throw JSONException on a missing or mistyped field,
                        // so one bad item replaces the whole result with the error panel.
                        showError("Failed to parse results");
                    }
                },
                error -> {
                    progressBar.setVisibility(View.GONE);
                    showError(error.getMessage() != null ? error.getMessage() : "Search failed");
                }
        );
        request.setTag(this);
        requestQueue.add(request);
    }

    private void filterMovies(JSONArray response, String query) throws JSONException {
        movieList.clear();
        List<Movie> exact = new ArrayList<>();
        List<Movie> partial = new ArrayList<>();
        List<Movie> smart = new ArrayList<>();
        // Locale.ROOT keeps matching independent of the device language; a query of only spaces
        // trims to "", which every title contains, so all movies land in partial.
        String qLower = query.toLowerCase(Locale.ROOT).trim();
        for (int i = 0; i < response.length(); i++) {
            JSONObject item = response.getJSONObject(i);
            // Lower-cased copy used only for comparison; the Movie keeps the title as received.
            String title = item.getString("title").toLowerCase(Locale.ROOT);
            Movie movie = new Movie(
                item.getInt("id"),
                item.getString("title"),
                item.getString("type"),
                item.getString("m3u8_link"),
                item.getString("logo"),
                item.getString("category")
            );
            // Each movie goes into at most one bucket, tested in order: exact, substring, fuzzy.
            if (title.equals(qLower)) {
                exact.add(movie);
            } else if (title.contains(qLower)) {
                partial.add(movie);
            } else {
                // Smart search: any title word within edit distance 2 of the query
                String[] tWords = title.split(" ");
                for (String tw : tWords) {
                    if (getLevenshteinDistance(qLower, tw) <= 2) {
                        smart.add(movie);
                        break;
                    }
                }
            }
        }
        movieList.addAll(exact);
        movieList.addAll(partial);
        // Suggestions only when nothing matched directly
        if (exact.isEmpty() && partial.isEmpty()) {
            movieList.addAll(smart);
        }
        // Headers
        exactMatchHeader.setVisibility(exact.isEmpty() ? View.GONE : View.VISIBLE);
        partialMatchHeader.setVisibility(partial.isEmpty() ? View.GONE : View.VISIBLE);
        adapter.notifyDataSetChanged();
        if (movieList.isEmpty()) {
            showEmptyState();
        } else {
            hideAllStates();
        }
    }

    // Levenshtein distance for smart search
    private int getLevenshteinDistance(String a, String b) {
        // dp[i][j] holds the edit distance between the first i characters of a and the first j of
        // b; row 0 and column 0 count pure insertions or deletions, and cost grows with a.length()
        // times b.length().
        int[][] dp = new int[a.length() + 1][b.length() + 1];
        for (int i = 0; i <= a.length(); i++) {
            for (int j = 0; j <= b.length(); j++) {
                if (i == 0) dp[i][j] = j;
                else if (j == 0) dp[i][j] = i;
                else {
                    // Cheapest of deletion, insertion or substitution, the last free when
                    // characters match: for "cat" and "cut", dp[1][1]=0, dp[2][2]=1 for a/u,
                    // dp[3][3]=dp[2][2]+0=1.
                    dp[i][j] = Math.min(
                        Math.min(dp[i - 1][j] + 1, dp[i][j - 1] + 1),
                        dp[i - 1][j - 1] + (a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1)
                    );
                }
            }
        }
        return dp[a.length()][b.length()];
    }

    private void showLoadingState() {
        progressBar.setVisibility(View.VISIBLE);
        emptyState.setVisibility(View.GONE);
        errorState.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
    }

    private void showEmptyState() {
        progressBar.setVisibility(View.GONE);
        emptyState.setVisibility(View.VISIBLE);
        errorState.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
    }

    private void showError(String message) {
        progressBar.setVisibility(View.GONE);
        emptyState.setVisibility(View.GONE);
        errorState.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        // The message view is looked up on every call instead of being kept in a field by
        // initializeViews.
        TextView errorMsg = findViewById(R.id.errorMessage);
        errorMsg.setText(message);
    }

    private void hideAllStates() {
        progressBar.setVisibility(View.GONE);
        emptyState.setVisibility(View.GONE);
        errorState.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the foreground so the keyboard opens ready for typing;
        // SHOW_IMPLICIT is a request the system may decline.
        searchInput.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(searchInput, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels outstanding requests and drops any pending debounced search so no callback
        // touches the views of a destroyed activity.
        requestQueue.cancelAll(this);
        searchHandler.removeCallbacksAndMessages(null);
    }
}

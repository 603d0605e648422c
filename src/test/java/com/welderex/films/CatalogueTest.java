/*
 * Drives the catalogue screens in Robolectric: the movies home, the series list with its watched
 * row and filter, a series' episodes, and the search page. The Backend is started once per class
 * and reset after every test. Each test follows one pattern: act on a view, then idle the main
 * looper or wait until a progress view hides or a list has children, then read titles from the
 * bound child views.
 */
package com.welderex.films;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.NetworkDispatcher;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

/** Movies home, series list + filter, episodes and search against the backend stand-in (issue 4). */
@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {
    private static final String HLS = "https://media.example/hls/%s/playlist.m3u8";

    @BeforeClass
    public static void startBackend() {
        Backend.start();
    }

    @After
    public void heal() {
        // Runs after every test, passed or failed, so paths failed with failPath don't carry into
        // the next test.
        Backend.reset();
    }

    @Test
    public void moviesHomeShowsTheMoviesAndATapPlays() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        RecyclerView grid = c.get().findViewById(R.id.recyclerView);
        Idle.until(() -> grid.getChildCount() > 0);
        // The adapter counts all five movies, but titles reads only bound children, so only the
        // first three titles are compared.
        assertEquals(5, grid.getAdapter().getItemCount());
        assertEquals(List.of("The Last Journey", "Journey Home", "Night Market"), titles(grid, R.id.movie_title).subList(0, 3));

        // Position 2 is Night Market in the order checked above, hence the night-market slug.
        assertPlays(c.get(), grid, 2, "night-market");
        c.pause();
    }

    @Test
    public void moviesHomeRetriesAFailedFetch() {
        // The path fails before the activity is built, so the screen's first fetch fails.
        Backend.failPath("/api/movies");
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).create();
        View progress = c.get().findViewById(R.id.progressBar);
        RecyclerView grid = c.get().findViewById(R.id.recyclerView);
        // Right after create, before any answer, the progress view shows.
        assertEquals(View.VISIBLE, progress.getVisibility());
        c.start().postCreate(null).resume().visible();
        Idle.until(() -> progress.getVisibility() == View.GONE);
        // After the failure the progress hides and the adapter stays empty.
        assertEquals(0, grid.getAdapter().getItemCount());

        Backend.healAll();
        // idleFor moves the paused main looper's clock 3 s ahead, so a retry posted with a delay
        // runs without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Idle.until(() -> grid.getChildCount() > 0);
        assertEquals(5, grid.getAdapter().getItemCount());
        c.pause();
    }

    @Test
    public void seriesListWatchedRowAndFilter() {
        // onCreate and onResume each fetch: let the first answer before resuming, so that each
        // wait below covers one request.
        ActivityController<MainSeries> c = Robolectric.buildActivity(MainSeries.class).create();
        MainSeries s = c.get();
        RecyclerView grid = s.findViewById(R.id.recyclerSeries);
        RecyclerView watched = s.findViewById(R.id.watchedRecycler);
        View progress = s.findViewById(R.id.seriesProgress);
        Idle.until(() -> grid.getAdapter() != null);
        c.start().postCreate(null).resume().visible();
        Idle.until(() -> progress.getVisibility() == View.GONE);
        assertEquals(4, grid.getAdapter().getItemCount());
        assertEquals(List.of("Breaking Point", "Desert Rose"), titles(grid, R.id.seriesTitle).subList(0, 2));
        assertEquals(View.GONE, s.findViewById(R.id.watchedLabel).getVisibility());

        // Open 11, 12, then 11 again: the watched row shows 11, 12 (newest first, once each).
        for (int pos : new int[] {0, 1, 0}) {
            grid.findViewHolderForAdapterPosition(pos).itemView.performClick();
            Intent open = shadowOf(s).getNextStartedActivity();
            assertEquals(SeriesVideoActivity.class.getName(), open.getComponent().getClassName());
            // The default of -1 makes a missing extra fail the id check instead of passing as 0.
            assertEquals(pos == 0 ? 11 : 12, open.getIntExtra("series_id", -1));
        }
        // The pause and resume trigger the resume fetch, which rebuilds the watched row from the
        // three opens above.
        c.pause().resume();
        Idle.until(() -> progress.getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, s.findViewById(R.id.watchedLabel).getVisibility());
        assertEquals(2, watched.getAdapter().getItemCount());
        // Breaking Point is id 11, the last one opened, so it heads the newest-first row.
        assertEquals("Breaking Point", titles(watched, R.id.seriesTitle).get(0));

        // The header's search icon reveals the filter field and opens nothing.
        EditText search = s.findViewById(R.id.searchSeries);
        s.findViewById(R.id.search_icon).performClick();
        assertEquals(View.VISIBLE, search.getVisibility());
        // getNextStartedActivity consumes the queue, so null means the icon click started nothing
        // after the three opens already read.
        assertNull(shadowOf(s).getNextStartedActivity());
        // Each case is a query followed by the expected first title; a case without a title
        // expects no rows. Upper case and one-letter misspellings such as breking and oceam must
        // still match.
        String[][] cases = {{"DESERT", "Desert Rose"}, {"comedy", "Ocean Tales"}, {"breking", "Breaking Point"},
                {"oceam", "Ocean Tales"}, {"xylophone"}};
        for (String[] q : cases) {
            search.setText(q[0]);
            // q.length - 1 is the expected count: 1 for a pair, 0 for xylophone. The query serves
            // as the assert message.
            assertEquals(q[0], q.length - 1, grid.getAdapter().getItemCount());
            if (q.length > 1) assertEquals(q[0], q[1], titles(grid, R.id.seriesTitle).get(0));
        }
        c.pause();
    }

    @Test
    public void episodesOfASeriesPlayAndAMissingIdToasts() {
        // Series 13 is opened directly with an explicit intent, not through the list.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), SeriesVideoActivity.class).putExtra("series_id", 13);
        SeriesVideoActivity a = Robolectric.buildActivity(SeriesVideoActivity.class, open).setup().get();
        RecyclerView grid = a.findViewById(R.id.recyclerEpisodes);
        Idle.until(() -> grid.getChildCount() > 0);
        assertEquals(List.of("Iron Guard - Episode 1", "Iron Guard - Episode 2"), titles(grid, R.id.seriesVideoTitle));
        assertPlays(a, grid, 1, "iron-guard-e2");

        // Without a series_id extra, the screen shows the toast, hides its loader and never sets
        // an adapter.
        SeriesVideoActivity bad = Robolectric.buildActivity(SeriesVideoActivity.class).setup().get();
        assertEquals("Invalid series ID", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, bad.findViewById(R.id.loadingEpisodes).getVisibility());
        assertNull(((RecyclerView) bad.findViewById(R.id.recyclerEpisodes)).getAdapter());
    }

    @Test
    public void screensStopTheirRequestQueueAndAResumeFetchesTheEpisodesOnce() throws Exception {
        // The NetworkDispatcher count is taken as a baseline before any screen starts, so
        // dispatchers started elsewhere don't break the final wait.
        long dispatchers = volleyDispatchers();
        Robolectric.buildActivity(MainActivity.class).setup().pause().destroy();
        // Each screen runs a full life ending in destroy; MainSeries also pauses and resumes once,
        // so its resume fetch runs too.
        Robolectric.buildActivity(MainSeries.class).setup().pause().resume().pause().destroy();
        Intent open = new Intent(RuntimeEnvironment.getApplication(), SeriesVideoActivity.class).putExtra("series_id", 13);
        // Episodes fail from the first fetch, so a retry is pending when the screen pauses.
        Backend.failPath("/api/series-videos/");
        ActivityController<SeriesVideoActivity> c = Robolectric.buildActivity(SeriesVideoActivity.class, open).setup();
        View progress = c.get().findViewById(R.id.loadingEpisodes);
        Idle.until(() -> progress.getVisibility() == View.GONE); // failed, a retry waits
        // The resume starts another fetch while the retry waits. The count of exactly two episodes
        // after healing checks that only one fetch chain goes on.
        c.pause().resume();
        Idle.until(() -> progress.getVisibility() == View.GONE);
        Backend.healAll();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        RecyclerView grid = c.get().findViewById(R.id.recyclerEpisodes);
        Idle.until(() -> grid.getChildCount() > 0);
        Thread.sleep(500); // a second chain's answer would have come by now
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, grid.getAdapter().getItemCount());
        c.pause().destroy();
        // Destroying the last screen must bring the dispatcher threads back to the baseline.
        Idle.until(() -> volleyDispatchers() <= dispatchers);
    }

    private static long volleyDispatchers() {
        // Threads are counted by type. NetworkDispatcher threads belong to started Volley request
        // queues, so the count falls as screens stop their queues.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }

    @Test
    public void searchRanksExactPartialAndFuzzyThenClearsAndGoesBack() {
        SearchPage p = Robolectric.buildActivity(SearchPage.class).setup().get();
        RecyclerView grid = p.findViewById(R.id.searchRecyclerView);
        View exactHeader = p.findViewById(R.id.exactMatchHeader);
        View partialHeader = p.findViewById(R.id.partialMatchHeader);

        // An exact title match shows just that title under the exact header, with the partial
        // header hidden.
        search(p, "night market");
        assertEquals(List.of("Night Market"), titles(grid, R.id.movie_title));
        assertEquals(View.VISIBLE, exactHeader.getVisibility());
        assertEquals(View.GONE, partialHeader.getVisibility());
        assertPlays(p, grid, 0, "night-market");

        // JOURN differs in case and is part of two titles, so both Journey titles show under the
        // partial header.
        search(p, "JOURN");
        assertEquals(List.of("The Last Journey", "Journey Home"), titles(grid, R.id.movie_title));
        assertEquals(View.GONE, exactHeader.getVisibility());
        assertEquals(View.VISIBLE, partialHeader.getVisibility());

        // "ho" is in "Journey Home" and two edits from "the": no suggestion beside a direct match.
        search(p, "ho");
        assertEquals(List.of("Journey Home"), titles(grid, R.id.movie_title));
        // markit is misspelled and still finds Night Market, with no partial header shown.
        search(p, "markit");
        assertEquals(List.of("Night Market"), titles(grid, R.id.movie_title));
        assertEquals(View.GONE, partialHeader.getVisibility());

        search(p, "xylophone");
        assertEquals(0, grid.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, p.findViewById(R.id.emptyState).getVisibility());

        // Clear empties the input and hides both the empty state and the clear button itself.
        p.findViewById(R.id.clearButton).performClick();
        assertEquals("", ((TextView) p.findViewById(R.id.searchInput)).getText().toString());
        assertEquals(View.GONE, p.findViewById(R.id.emptyState).getVisibility());
        assertEquals(View.GONE, p.findViewById(R.id.clearButton).getVisibility());
        p.findViewById(R.id.backButton).performClick();
        assertTrue(p.isFinishing());
    }

    @Test
    public void searchShowsTheErrorAndRetryFetchesAgain() {
        SearchPage p = Robolectric.buildActivity(SearchPage.class).setup().get();
        RecyclerView grid = p.findViewById(R.id.searchRecyclerView);
        // The path fails only after setup, so only the search's own fetch fails.
        Backend.failPath("/api/movies");
        search(p, "desert");
        assertEquals(View.VISIBLE, p.findViewById(R.id.errorState).getVisibility());
        assertEquals(View.GONE, grid.getVisibility());

        Backend.healAll();
        // Retry fetches again with the path healed; the wait covers that request before the error
        // state is checked.
        p.findViewById(R.id.retryErrorButton).performClick();
        Idle.until(() -> p.findViewById(R.id.searchProgressBar).getVisibility() == View.GONE);
        assertEquals(View.GONE, p.findViewById(R.id.errorState).getVisibility());
        assertEquals(List.of("Desert Wind"), titles(grid, R.id.movie_title));
    }

    /** Types the query, lets the debounce pass and waits for the answer. */
    private static void search(SearchPage p, String query) {
        ((EditText) p.findViewById(R.id.searchInput)).setText(query);
        View progress = p.findViewById(R.id.searchProgressBar);
        // The main looper's clock is moved 350 ms ahead so the debounce runs at once; the next
        // wait then covers the request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350));
        Idle.until(() -> progress.getVisibility() == View.GONE);
    }

    private static void assertPlays(Activity screen, RecyclerView grid, int position, String slug) {
        grid.findViewHolderForAdapterPosition(position).itemView.performClick();
        Intent play = Idle.started(screen);
        // The play intent must name SVideo and carry the stream URL for the slug.
        assertEquals(SVideo.class.getName(), play.getComponent().getClassName());
        assertEquals(String.format(HLS, slug), play.getStringExtra("videoUrl"));
    }

    private static List<String> titles(RecyclerView list, int titleId) {
        // Idling first lets pending layout bind the children. Only bound children are read, so
        // items off screen are never in the list.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(((TextView) list.getChildAt(i).findViewById(titleId)).getText().toString());
        }
        return out;
    }
}

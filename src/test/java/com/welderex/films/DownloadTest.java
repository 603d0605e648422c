/*
 * Tests offline downloads under AppProcessRunner, so the app's own startup and WorkManager run as
 * in a fresh process. A download starts from an intent carrying videoUrl and movieTitle and runs
 * as a work tagged with VideoDownloadWorker's class name. The work writes the playlist and
 * segments under files/videos/ in a folder named after the title, and the finished title then
 * appears in VideoDown's list. The Backend is reset before each test, and both URLs are removed
 * from DownloadManager after it.
 */
package com.welderex.films;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

import backend.Backend;

/** Job 11: downloads through the app's own WorkManager from the media stand-in, listed, played offline, deleted. */
@RunWith(AppProcessRunner.class)
public class DownloadTest {
    /**
     * These are the two URLs the tests download; forget removes both after each test.
     */
    static final String HOME = "https://media.example/hls/journey-home/playlist.m3u8";
    static final String NIGHT = "https://media.example/hls/night-market/playlist.m3u8";
    final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startBackend() {
        Backend.start();
    }

    @Before
    public void setUp() {
        Backend.reset();
    }

    @After
    public void forget() {
        DownloadManager.remove(HOME);
        DownloadManager.remove(NIGHT);
    }

    /**
     * Builds a fresh VideoDown screen from create through resume. Two calls for the same URL check
     * that only one work is queued.
     */
    static VideoDown open(String url, String title) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoDown.class)
                .putExtra("videoUrl", url).putExtra("movieTitle", title);
        return Robolectric.buildActivity(VideoDown.class, intent).setup().get();
    }

    /**
     * Blocks on the future and returns every work with the worker's tag in any state, including
     * succeeded and cancelled ones.
     */
    static List<WorkInfo> works() throws Exception {
        return WorkManager.getInstance(RuntimeEnvironment.getApplication())
                .getWorkInfosByTag(VideoDownloadWorker.class.getName()).get();
    }

    @Test
    public void downloadFromThePlayerIsListedPlayedOfflineAndDeleted() throws Exception {
        Intent play = new Intent(app, SVideo.class).putExtra("videoUrl", HOME).putExtra("movieTitle", "Journey Home");
        SVideo video = Robolectric.buildActivity(SVideo.class, play).setup().get();
        // The player's download button starts VideoDown, and that very intent builds the screen
        // under test.
        video.findViewById(R.id.exo_download).performClick();
        Intent down = shadowOf(video).getNextStartedActivity();
        VideoDown screen = Robolectric.buildActivity(VideoDown.class, down).setup().get();
        // The WorkManager in use must hold the application itself as its context.
        assertSame(app, ((WorkManagerImpl) WorkManager.getInstance(app)).getApplicationContext());
        assertTrue(DownloadManager.isDownloading(HOME));
        assertEquals("Journey Home", ((TextView) screen.findViewById(R.id.downloadingTitle)).getText().toString());

        RecyclerView list = screen.findViewById(R.id.downloadList);
        Idle.until(() -> list.getChildCount() == 1);
        // The space in the title becomes an underscore in the folder name: Journey Home gives
        // Journey_Home.
        File dir = new File(app.getFilesDir(), "videos/Journey_Home");
        for (String name : new String[] {"playlist.m3u8", "seg0.ts", "seg1.ts", "seg2.ts"}) {
            assertTrue(name, new File(dir, name).length() > 0);
        }
        assertFalse(new File(dir, "playlist.m3u8.part").exists());
        // meta.txt holds the title the list row shows.
        assertEquals("Journey Home", Files.readString(new File(dir, "meta.txt").toPath()));
        assertFalse(DownloadManager.isDownloading(HOME));
        // The downloading row's container hides once the work is done.
        assertEquals(View.GONE, ((View) screen.findViewById(R.id.downloadingTitle).getParent()).getVisibility());

        View item = list.getChildAt(0);
        assertEquals("Journey Home", ((TextView) item.findViewById(R.id.titleText)).getText().toString());
        // With no thumb.jpg in the folder, the row shows the placeholder drawable.
        assertEquals(R.drawable.placeholder, shadowOf(((ImageView) item.findViewById(R.id.thumbImage)).getDrawable()).getCreatedFromResId());
        item.performClick();
        Intent offline = Idle.started(screen);
        assertEquals(SVideo.class.getName(), offline.getComponent().getClassName());
        assertTrue(offline.getBooleanExtra("hasLimit", false));
        SVideo local = Robolectric.buildActivity(SVideo.class, offline).setup().get();
        // The offline player is given the local playlist as a file URI, not the remote URL.
        assertEquals("file://" + new File(dir, "playlist.m3u8").getAbsolutePath(),
                ((PlayerView) local.findViewById(R.id.playerView)).getPlayer().getCurrentMediaItem().localConfiguration.uri.toString());

        item.findViewById(R.id.deleteButton).performClick();
        // Delete removes the folder at once, before the list updates.
        assertFalse(dir.exists());
        Idle.until(() -> list.getChildCount() == 0);
    }

    @Test
    public void oneWorkPerUrlAndAFailedSegmentRetriesKeepingTheOthersUntilCancelled() throws Exception {
        // seg1 fails from the start, so seg0 and seg2 land and progress stops at two of three
        // segments, shown as 66%.
        Backend.failPath("/hls/night-market/seg1.ts");
        VideoDown first = open(NIGHT, "Night Market");
        VideoDown second = open(NIGHT, "Night Market");
        // The second open for the same URL adds no work.
        assertEquals(1, works().size());
        TextView percent = second.findViewById(R.id.downloadPercent);
        // The percent is read on the second screen, so both screens follow the one work.
        Idle.until(() -> percent.getText().toString().equals("66%"));

        // seg1 is tried 5 times with waits of 1, 2, 4 and 8 s: about 15 s before the work retries.
        File dir = new File(first.getFilesDir(), "videos/Night_Market");
        // A 25 s limit leaves margin over the roughly 15 s of segment retries; the loop polls
        // every 200 ms.
        long end = System.currentTimeMillis() + 25_000;
        // A work retry shows as a run attempt count of at least 1 with the work back in ENQUEUED.
        while (works().get(0).getRunAttemptCount() < 1 || works().get(0).getState() != WorkInfo.State.ENQUEUED) {
            assertTrue("no retry in time", System.currentTimeMillis() < end);
            Thread.sleep(200);
        }
        // The segments that landed stay on disk across the retry, while the failed segment and the
        // playlist are absent.
        assertTrue(new File(dir, "seg0.ts").length() > 0 && new File(dir, "seg2.ts").length() > 0);
        assertFalse(new File(dir, "seg1.ts").exists());
        assertFalse(new File(dir, "playlist.m3u8.part").exists() || new File(dir, "playlist.m3u8").exists());
        assertTrue(DownloadManager.isDownloading(NIGHT));

        second.findViewById(R.id.cancelDownloadButton).performClick();
        Idle.until(() -> !DownloadManager.isDownloading(NIGHT));
        assertEquals(WorkInfo.State.CANCELLED, works().get(0).getState());
        // The percent view's grandparent is the whole downloading block.
        assertEquals(View.GONE, ((View) percent.getParent().getParent()).getVisibility());
    }

    @Test
    public void anFmp4PlaylistBringsItsKeyAndInitSegment() {
        String url = "https://media.example/hls/night-market/fmp4.m3u8";
        open(url, "Night Market 4");
        Idle.until(() -> !DownloadManager.isDownloading(url));
        File dir = new File(app.getFilesDir(), "videos/Night_Market_4");
        // An fMP4 playlist must bring its key and init segment along with the .m4s segments.
        for (String name : new String[] {"playlist.m3u8", "key.bin", "init.mp4", "seg0.m4s", "seg2.m4s"}) {
            assertTrue(name, new File(dir, name).length() > 0);
        }
    }

    @Test
    public void headerOpensTheListOnlyAndAFinishedTitleReturnsAtOnce() throws Exception {
        // A finished download is built by hand from a playlist, a meta title and a 4x4 JPEG thumb.
        File dir = new File(app.getFilesDir(), "videos/Desert_Wind");
        dir.mkdirs();
        Files.writeString(new File(dir, "playlist.m3u8").toPath(), "#EXTM3U\n");
        Files.writeString(new File(dir, "meta.txt").toPath(), "Desert Wind");
        try (FileOutputStream out = new FileOutputStream(new File(dir, "thumb.jpg"))) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Sports sports = Robolectric.buildActivity(Sports.class).setup().get();
        // The Sports header's download icon opens the list with no work started, as the zero work
        // count below checks.
        sports.findViewById(R.id.download_icon).performClick();
        VideoDown list = Robolectric.buildActivity(VideoDown.class, shadowOf(sports).getNextStartedActivity()).setup().get();
        RecyclerView rows = list.findViewById(R.id.downloadList);
        Idle.until(() -> rows.getChildCount() == 1);
        assertEquals("Desert Wind", ((TextView) rows.getChildAt(0).findViewById(R.id.titleText)).getText().toString());
        assertTrue(((ImageView) rows.getChildAt(0).findViewById(R.id.thumbImage)).getDrawable() instanceof BitmapDrawable);
        assertEquals(0, works().size());

        String url = "https://media.example/hls/desert-wind/playlist.m3u8";
        // With every /hls/ path failing, a success can come only from the files already on disk.
        Backend.failPath("/hls/"); // a finished title fetches nothing
        open(url, "Desert Wind");
        Idle.until(() -> !DownloadManager.isDownloading(url));
        // The work for a finished title still runs, and it succeeds instead of retrying.
        assertEquals(WorkInfo.State.SUCCEEDED, works().get(0).getState());
    }
}

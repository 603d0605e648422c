/*
 * Downloads one HLS media playlist and every file it references into a per-title folder under the
 * app's files directory, as a WorkManager job. doWork fetches the playlist text, saves it as a
 * .part file, and pulls the segment, init-segment and key paths out of it. It then fetches those
 * files on a thread pool through downloadWithRetry and reports progress after each one. Only when
 * none fail does it write meta.txt, try a thumbnail from a middle segment, and rename the playlist
 * to playlist.m3u8; later runs treat that file's presence as a finished download. A failed segment
 * or a thrown exception returns retry, and segments already on disk are skipped on the next
 * attempt.
 */
package com.welderex.films;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Download worker for one HLS playlist:
 * - Downloads .m3u8 + .ts/.m4s/.mp4/.aac/.v0/.v1/.a0 into: filesDir/videos/<Movie Title>/<segment path>
 * - Parallel segment downloads
 * - OkHttp retryOnConnectionFailure + manual exponential backoff
 * - Progress via setProgressAsync (useful for notifications)
 * - Optional headers: Authorization/custom via input data
 *
 * Usage: enqueue via WorkManager with inputData:
 *   KEY_URL, KEY_TITLE, optional KEY_AUTH_HEADER and KEY_AUTH_TOKEN
 */
public class VideoDownloadWorker extends Worker {

    /**
     * The success output reuses KEY_URL and KEY_TITLE to echo both input values back.
     */
    public static final String KEY_URL = "videoUrl";          // Input: master/variant m3u8 URL
    public static final String KEY_TITLE = "movieTitle";      // Input: target folder name (sanitized)
    /**
     * The header is added only when both KEY_AUTH_HEADER and KEY_AUTH_TOKEN are present; either
     * one alone is ignored.
     */
    public static final String KEY_AUTH_HEADER = "authHeader";// Optional header name (e.g., "Authorization")
    public static final String KEY_AUTH_TOKEN  = "authToken"; // Optional header value (e.g., "Bearer xyz")

    /**
     * One client per worker instance, shared by the playlist fetch and every segment thread.
     */
    private final OkHttpClient client;
    /**
     * Marks a playlist line as a segment by substring match, and a file on disk as a thumbnail
     * candidate by suffix match.
     */
    private static final String[] SEG_EXTS = { ".ts", ".m4s", ".mp4", ".aac", ".v0", ".v1", ".a0" };
    /**
     * Captures the quoted URI of an EXT-X-MAP or EXT-X-KEY tag; the negative lookahead skips data:
     * and skd: values.
     */
    private static final Pattern TAG_URI = Pattern.compile("^#EXT-X-(?:MAP|KEY):.*?\\bURI=\"(?!data:|skd:)([^\"]+)\"");

    private static final int MAX_RETRIES = 5;                  // total attempts (1 + 4 retries)
    /**
     * Doubled per failed attempt before sleeping, so the waits are 1, 2, 4 and 8 seconds (15 s in
     * all) before the fifth failure is rethrown.
     */
    private static final long BASE_BACKOFF_MS = 500L;
    /**
     * Used for both stream wrappers and the copy array, so each read moves at most 128 KiB.
     */
    private static final int BUFFER_SIZE = 128 * 1024;
    private static final int CONNECT_TIMEOUT_SEC = 10;
    private static final int READ_TIMEOUT_SEC = 25;

    public VideoDownloadWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        // retryOnConnectionFailure covers only OkHttp's connection-level retries; HTTP error codes
        // and stream failures are retried by downloadWithRetry instead.
        this.client = new OkHttpClient.Builder()
                .retryOnConnectionFailure(true)
                .connectTimeout(CONNECT_TIMEOUT_SEC, TimeUnit.SECONDS)
                .readTimeout(READ_TIMEOUT_SEC, TimeUnit.SECONDS)
                .build();
    }

    @NonNull
    @Override
    public Result doWork() {
        String playlistUrl = getInputData().getString(KEY_URL);
        String movieTitle  = getInputData().getString(KEY_TITLE);
        String authHeader  = getInputData().getString(KEY_AUTH_HEADER);
        String authToken   = getInputData().getString(KEY_AUTH_TOKEN);

        // Both inputs are required, and retrying cannot supply them, so the job fails outright.
        if (playlistUrl == null || movieTitle == null) {
            return Result.failure();
        }

        File videosRoot = new File(getApplicationContext().getFilesDir(), "videos");
        if (!videosRoot.exists() && !videosRoot.mkdirs()) return Result.failure();

        // Sanitizing turns the title into a single folder name, e.g. "My Movie: 2" becomes
        // "My_Movie__2".
        File outputDir = new File(videosRoot, sanitizeFileName(movieTitle));
        if (!outputDir.exists() && !outputDir.mkdirs()) return Result.failure();

        File finalPlaylist = new File(outputDir, "playlist.m3u8");
        File tempPlaylist  = new File(outputDir, "playlist.m3u8.part");

        // Already complete?
        if (finalPlaylist.exists()) {
            // playlist.m3u8 is renamed into place only as the last step of a fully successful run,
            // so its existence means every segment is already on disk.
            return Result.success(new Data.Builder()
                    .putString(KEY_URL, playlistUrl)
                    .putString(KEY_TITLE, movieTitle)
                    .build());
        }

        try {
            // If the work was cancelled before any network call, report failure rather than retry.
            if (isStopped()) return Result.failure();

            // 1) Download playlist text
            String masterPlaylistContent = fetchText(playlistUrl, authHeader, authToken);
            // An empty or missing body is treated as transient and retried; HTTP errors from
            // fetchText instead throw into the outer catch, which also retries.
            if (masterPlaylistContent == null || masterPlaylistContent.trim().isEmpty()) {
                return Result.retry();
            }
            // Saved under the .part name so that a crash before the end leaves no playlist.m3u8
            // for the completion check to find.
            writeString(tempPlaylist, masterPlaylistContent);

            // 2) Extract segment paths
            URL playlistURL = new URL(playlistUrl);
            // The text is split on \n only; the trim in extractSegmentPaths strips the \r of CRLF
            // playlists.
            List<String> lines = Arrays.asList(masterPlaylistContent.split("\n"));
            List<String> segmentPaths = extractSegmentPaths(lines);
            // A master playlist whose variant lines are relative .m3u8 paths yields nothing here,
            // so the job fails instead of downloading variants.
            if (segmentPaths.isEmpty()) {
                return Result.failure();
            }

            // 3) Parallel download segments
            int cores = Runtime.getRuntime().availableProcessors();
            // Twice the core count, held between 4 and 16: 1 core gives 4 threads, 4 cores give 8,
            // 12 cores give 16.
            int threadCount = Math.min(16, Math.max(4, cores * 2));
            ExecutorService executor = Executors.newFixedThreadPool(threadCount);
            AtomicInteger segmentsDone = new AtomicInteger(0);
            AtomicLong bytesDownloaded = new AtomicLong(0);

            List<Future<?>> futures = new ArrayList<>();

            // Written from pool threads, hence the synchronized wrapper; it is read only after all
            // futures have completed.
            final List<String> failedSegments = Collections.synchronizedList(new ArrayList<>());

            for (String segment : segmentPaths) {
                // Output paths and parent folders are created on the calling thread before
                // submission, so pool threads never race to create the same directory.
                final File segmentOut = resolveOutputForSegment(outputDir, segment);
                ensureParentDirs(segmentOut);

                futures.add(executor.submit(() -> {
                    try {
                        downloadWithRetry(playlistURL, segment, segmentOut, authHeader, authToken);

                        // progress for notifications
                        int done = segmentsDone.incrementAndGet();
                        // Adds the file's size on disk, and a segment skipped because it already
                        // existed counts too, so the total covers the whole download rather than
                        // just this run.
                        long total = bytesDownloaded.addAndGet(segmentOut.length());
                        // For example, 3 of 7 done gives 300/7 = 42.86, cast down to 42; only the
                        // task that finishes last reports 100.
                        int percent = (int) ((done * 100f) / segmentPaths.size());

                        setProgressAsync(new Data.Builder()
                                .putInt("progress", percent)
                                .putInt("segmentsDone", done)
                                .putInt("segmentsTotal", segmentPaths.size())
                                .putLong("bytesDownloaded", total)
                                .build());

                    } catch (Exception e) {
                        // Every exception lands here, including the CancellationException thrown
                        // on stop, so no future completes exceptionally and f.get below does not
                        // throw ExecutionException.
                        failedSegments.add(segment); // record it
                    }
                }));
            }


            // wait
            for (Future<?> f : futures) f.get();
            // Reached after every future has returned, so the pool has no pending work when it is
            // shut down.
            executor.shutdown();

            // A stop during downloads shows up as failed segments; this check reports failure
            // instead of the retry those would cause.
            if (isStopped()) return Result.failure();

            // 4) Finalize playlist and metadata
            if (!failedSegments.isEmpty()) {
                // Removing the .part playlist makes the next run fetch the playlist again, while
                // finished segment files stay on disk and are skipped.
                tempPlaylist.delete();
                return Result.retry(); // WorkManager will retry the whole job
            }



            // meta.txt holds the unsanitized title, which the folder name may have lost characters
            // from.
            writeString(new File(outputDir, "meta.txt"), movieTitle);
            // Runs before the rename, so thumb.jpg, if a frame could be read, exists by the time
            // playlist.m3u8 signals completion.
            captureThumbnailSmart(outputDir); // best-effort

            if (tempPlaylist.exists()) {
                // After this rename, the next run returns success at the completion check.
                tempPlaylist.renameTo(finalPlaylist);
            }

            return Result.success(new Data.Builder()
                    .putString(KEY_URL, playlistUrl)
                    .putString(KEY_TITLE, movieTitle)
                    .build());

        } catch (Exception e) {
            // Any error, including a malformed URL, discards the partial playlist and asks
            // WorkManager to retry.
            tempPlaylist.delete();
            e.printStackTrace();
            return Result.retry();
        }
    }

    // ---------- HTTP helpers ----------

    private void downloadWithRetry(URL playlistBase, String segment, File out,
                                   @Nullable String authHeader, @Nullable String authToken) throws Exception {
        // Each segment is written to a .part file and renamed only once complete, so a non-empty
        // file is taken as a finished segment even after the process was killed mid-write.
        if (out.exists() && out.length() > 0) return; // resume-friendly shortcut
        File part = new File(out.getPath() + ".part");

        int attempt = 0;
        while (true) {
            // Checked before each attempt, including after a backoff sleep; CancellationException
            // is unchecked and not an IOException, so it bypasses the retry branch.
            if (isStopped()) throw new CancellationException();
            try {
                // Resolved against the playlist URL: "seg1.ts" next to ".../hd/index.m3u8" becomes
                // ".../hd/seg1.ts", while an absolute URL is used as is.
                URL fullUrl = new URL(playlistBase, segment);
                Request.Builder rb = new Request.Builder().url(fullUrl.toString());
                if (authHeader != null && authToken != null) rb.addHeader(authHeader, authToken);

                try (Response resp = client.newCall(rb.build()).execute()) {
                    // Non-2xx statuses become IOExceptions, so they are retried like network
                    // errors.
                    if (!resp.isSuccessful()) throw new IOException("HTTP " + resp.code());
                    ResponseBody body = resp.body();
                    if (body == null) throw new IOException("Empty body");

                    try (InputStream is = new BufferedInputStream(body.byteStream(), BUFFER_SIZE);
                         OutputStream os = new BufferedOutputStream(new FileOutputStream(part), BUFFER_SIZE)) {
                        byte[] buf = new byte[BUFFER_SIZE];
                        int read;
                        while ((read = is.read(buf)) != -1) {
                            os.write(buf, 0, read);
                            // Checked after every buffer, so a stop ends even a large segment
                            // within one read.
                            if (isStopped()) throw new CancellationException();
                        }
                    } catch (IOException | CancellationException e) {
                        // Removed on both read failure and cancellation, so a half-written .part
                        // is never renamed.
                        part.delete(); // drop the partial segment
                        throw e;
                    }
                }
                // A failed rename is treated as an IOException, which re-downloads the segment.
                if (!part.renameTo(out)) throw new IOException("Cannot rename " + part);
                return; // success
            } catch (IOException ioe) {
                attempt++;
                if (attempt >= MAX_RETRIES) throw ioe;
                // attempt is already 1 after the first failure, so the sleep is 500 × 2^attempt
                // ms.
                long backoff = (long) (BASE_BACKOFF_MS * Math.pow(2, attempt));
                Thread.sleep(backoff);
            }
        }
    }

    /**
     * Returns the whole body as one string with no retry; HTTP errors throw, and a null body
     * yields null.
     */
    private String fetchText(String url, @Nullable String authHeader, @Nullable String authToken) throws IOException {
        Request.Builder rb = new Request.Builder().url(url);
        if (authHeader != null && authToken != null) rb.addHeader(authHeader, authToken);
        try (Response r = client.newCall(rb.build()).execute()) {
            if (!r.isSuccessful()) throw new IOException("HTTP " + r.code());
            ResponseBody b = r.body();
            return b != null ? b.string() : null;
        }
    }

    // ---------- Parsing & IO helpers ----------

    private static List<String> extractSegmentPaths(List<String> lines) {
        // Order follows the playlist; tag URIs are de-duplicated, but plain segment lines are
        // added each time they appear.
        List<String> segs = new ArrayList<>();
        for (String line : lines) {
            String t = line.trim();
            // An fMP4 init segment or a key is named only in its tag's URI attribute; inline data:
            // and skd: keys have nothing to fetch.
            Matcher uri = TAG_URI.matcher(t);
            // A tag line adds its URI here and is then skipped as a comment by the next check.
            if (uri.find() && !segs.contains(uri.group(1))) segs.add(uri.group(1));
            if (t.isEmpty() || t.startsWith("#")) continue;
            if (looksLikeSegment(t)) segs.add(t);
        }
        return segs;
    }

    /**
     * Absolute URLs always pass; otherwise a known media extension anywhere in the line passes,
     * and anything else passes unless it mentions .m3u8. For example, "hd/index.m3u8" is rejected
     * and "chunk_01" is accepted.
     */
    private static boolean looksLikeSegment(String s) {
        String ls = s.toLowerCase(Locale.US);
        if (ls.startsWith("http://") || ls.startsWith("https://")) return true;
        for (String ext : SEG_EXTS) if (ls.contains(ext)) return true;
        return !ls.contains(".m3u8");
    }

    private static void writeString(File out, String content) throws IOException {
        try (BufferedWriter bw = new BufferedWriter(new FileWriter(out))) {
            bw.write(content);
        }
    }

    private static void ensureParentDirs(File file) {
        File parent = file.getParentFile();
        // The mkdirs result is ignored; a failure shows up later when the FileOutputStream cannot
        // be opened.
        if (parent != null && !parent.exists()) parent.mkdirs();
    }

    /** Mirrors the segment's URL path (sanitized, query stripped) under the output directory. */
    private static File resolveOutputForSegment(File baseOutDir, String segment) {
        // Relative entries such as "hd/seg1.ts" land at outputDir/hd/seg1.ts, beside the saved
        // playlist. Each path component is sanitized separately, and a query string is left out of
        // the file name.
        try {
            URI u = new URI(segment);
            String path = u.getPath();
            if (path == null) path = segment;
            String[] parts = path.split("/");
            File out = baseOutDir;
            for (int i = 0; i < parts.length; i++) {
                String part = parts[i].replaceAll("\\?.*$", "");
                out = new File(out, sanitizeFileName(part));
            }
            return out;
        } catch (Exception e) {
            // A segment string that is not a valid URI, e.g. one containing spaces, is flattened
            // into one sanitized file name directly under the output folder.
            return new File(baseOutDir, sanitizeFileName(segment));
        }
    }

    private void captureThumbnailSmart(File movieDir) {
        try {
            List<File> mediaFiles = listMediaFiles(movieDir);
            if (mediaFiles.isEmpty()) return;
            // Sorting by path makes the pick deterministic: with 9 files index 4 is used, with 10
            // index 5.
            mediaFiles.sort(Comparator.comparing(File::getAbsolutePath));
            File middle = mediaFiles.get(mediaFiles.size() / 2);
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            try {
                mmr.setDataSource(middle.getAbsolutePath());
                // getFrameAtTime takes microseconds, so this asks for a frame near two seconds
                // into that file.
                Bitmap frame = mmr.getFrameAtTime(2_000_000); // 2s
                if (frame != null) {
                    File out = new File(movieDir, "thumb.jpg");
                    try (FileOutputStream fos = new FileOutputStream(out)) {
                        frame.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                    }
                }
            } finally {
                // Released in finally so the native retriever is freed even when setDataSource or
                // frame extraction throws.
                mmr.release();
            }
        } catch (Exception ignored) {}
    }

    /**
     * Recurses into subfolders because segments are mirrored under their URL path; returns an
     * empty list when a folder cannot be listed.
     */
    private static List<File> listMediaFiles(File root) {
        List<File> out = new ArrayList<>();
        File[] files = root.listFiles();
        if (files == null) return out;
        for (File f : files) {
            if (f.isDirectory()) out.addAll(listMediaFiles(f));
            else if (isSegmentFile(f.getName())) out.add(f);
        }
        return out;
    }

    private static boolean isSegmentFile(String name) {
        String n = name.toLowerCase(Locale.US);
        // Matches only the end of the name, so "seg1.ts.part" from an unfinished download is never
        // picked.
        for (String ext : SEG_EXTS) if (n.endsWith(ext)) return true;
        return false;
    }

    private static String sanitizeFileName(String name) {
        String cleaned = name.replaceAll("[^a-zA-Z0-9._-]", "_");
        // Dots survive the first pass, so a bare "." or ".." is replaced to keep a name from
        // pointing at the current or parent folder.
        if (cleaned.equals(".") || cleaned.equals("..")) return "_";
        return cleaned;
    }
}

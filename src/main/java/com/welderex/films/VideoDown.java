/*
 * When opened with a URL, a progress row is inserted above the list of finished downloads and
 * follows one WorkManager job. DownloadManager maps each URL to a work id, so a reopened screen
 * observes the running job instead of queuing a second worker. When the observed job reaches any
 * finished state, the mapping is dropped, the row is hidden and the folder list is rebuilt, so a
 * completed download appears at once. The list adapter shares the downloads list with the
 * activity, and its delete button removes the files and the entry together.
 */
package com.welderex.films;

import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Downloads screen. Opened with videoUrl/movieTitle it starts (or re-attaches to) the HLS download
 * of that URL and shows its progress; it always lists the finished downloads in
 * filesDir/videos, which play offline through Validator and SVideo.
 */
public class VideoDown extends AppCompatActivity {

    /**
     * This row is inflated in code and stays hidden until a download is being followed.
     */
    private View downloadingRow;
    private ProgressBar downloadProgressBar;
    private TextView downloadPercent;
    private RecyclerView downloadList;
    private DownloadedAdapter adapter;
    private final List<File> downloads = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_down);

        LinearLayout contentContainer = findViewById(R.id.contentContainer);
        // The row is inflated with attachToRoot false and then added at index 0, so it gets the
        // container's layout params and sits above the other children.
        downloadingRow = getLayoutInflater().inflate(R.layout.item_downloading_video, contentContainer, false);
        contentContainer.addView(downloadingRow, 0);
        downloadingRow.setVisibility(View.GONE);

        downloadProgressBar = downloadingRow.findViewById(R.id.downloadProgressBar);
        downloadPercent = downloadingRow.findViewById(R.id.downloadPercent);

        downloadList = findViewById(R.id.downloadList);
        downloadList.setLayoutManager(new LinearLayoutManager(this));
        adapter = new DownloadedAdapter(downloads);
        downloadList.setAdapter(adapter);
        // Finished downloads are listed before any download starts, so they show even when the
        // screen is opened without a URL.
        loadDownloads();

        String videoUrl = getIntent().getStringExtra("videoUrl");
        String movieTitle = getIntent().getStringExtra("movieTitle");
        // A null or empty URL leaves the screen as a plain list, and no work is queued.
        if (videoUrl != null && !videoUrl.isEmpty()) {
            startDownload(videoUrl, movieTitle);
        }
    }

    /**
     * Enqueues the worker unless this URL is already downloading; either way it follows the work
     * recorded in DownloadManager, so reopening the screen shows the same progress.
     */
    private void startDownload(String videoUrl, String movieTitle) {
        WorkManager workManager = WorkManager.getInstance(this);

        // Checking before adding keeps each URL to one worker. The id is recorded right after
        // enqueue so the lookup below can resolve it on this path too.
        if (!DownloadManager.isDownloading(videoUrl)) {
            Data input = new Data.Builder()
                    .putString(VideoDownloadWorker.KEY_URL, videoUrl)
                    .putString(VideoDownloadWorker.KEY_TITLE, movieTitle)
                    .build();
            OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(VideoDownloadWorker.class)
                    .setInputData(input)
                    .build();
            workManager.enqueue(request);
            DownloadManager.add(videoUrl, request.getId().toString());
        }
        UUID workId = UUID.fromString(DownloadManager.getWorkId(videoUrl));

        TextView downloadingTitle = downloadingRow.findViewById(R.id.downloadingTitle);
        Button cancelDownloadButton = downloadingRow.findViewById(R.id.cancelDownloadButton);
        downloadingTitle.setText(movieTitle);
        // The row is reset to 0% first, so a reopened screen shows 0% until the LiveData delivers
        // the job's current progress.
        downloadProgressBar.setProgress(0);
        downloadPercent.setText("0%");
        downloadingRow.setVisibility(View.VISIBLE);

        // The observer's finished branch does the cleanup after a cancel too.
        cancelDownloadButton.setOnClickListener(v -> workManager.cancelWorkById(workId));

        // The observer is bound to this activity's lifecycle and stops when the screen is
        // destroyed. Reopening the screen attaches a new observer to the same work id. Succeeded,
        // failed and cancelled all count as finished here.
        workManager.getWorkInfoByIdLiveData(workId).observe(this, workInfo -> {
            if (workInfo == null) return;
            if (workInfo.getState().isFinished()) {
                DownloadManager.remove(videoUrl);
                downloadingRow.setVisibility(View.GONE);
                loadDownloads();
            } else {
                // The value is shown exactly as the worker reported it, so 42 becomes "42%". It
                // stays 0 until the first report.
                int progress = workInfo.getProgress().getInt("progress", 0);
                downloadProgressBar.setProgress(progress);
                downloadPercent.setText(progress + "%");
            }
        });
    }

    /** Every folder in filesDir/videos that has a playlist.m3u8 is a finished download. */
    private void loadDownloads() {
        downloads.clear();
        // listFiles returns null when the videos folder does not exist yet, which leaves the list
        // empty.
        File[] folders = new File(getFilesDir(), "videos").listFiles();
        if (folders != null) {
            // Sorting File objects orders them by path, so the list order does not depend on the
            // order the file system returns.
            Arrays.sort(folders);
            for (File folder : folders) {
                if (folder.isDirectory() && new File(folder, "playlist.m3u8").exists()) {
                    downloads.add(folder);
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    /** Title written by the worker to meta.txt, or the folder name when it is missing. */
    private static String readTitle(File folder) {
        File meta = new File(folder, "meta.txt");
        if (meta.exists()) {
            // Only the first line is used. An empty first line or a read error falls back to the
            // folder name.
            try (BufferedReader reader = new BufferedReader(new FileReader(meta))) {
                String line = reader.readLine();
                if (line != null && !line.isEmpty()) return line;
            } catch (IOException ignored) {}
        }
        return folder.getName();
    }

    private static void deleteRecursive(File file) {
        // Children are deleted first because deleting a directory fails while it still has
        // entries. listFiles returns null for a plain file, which ends the recursion.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) deleteRecursive(child);
        }
        file.delete();
    }

    /**
     * Static adapter with no reference to the activity. It shares the folders list by reference
     * and reaches Validator through the clicked view's context.
     */
    private static class DownloadedAdapter extends RecyclerView.Adapter<DownloadedAdapter.ViewHolder> {

        private final List<File> folders;

        DownloadedAdapter(List<File> folders) {
            this.folders = folders;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_downloaded_video, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            File folder = folders.get(position);
            // The title is read from meta.txt on every bind, not cached.
            String title = readTitle(folder);
            holder.titleText.setText(title);

            File thumb = new File(folder, "thumb.jpg");
            if (thumb.exists()) {
                holder.thumbImage.setImageBitmap(BitmapFactory.decodeFile(thumb.getAbsolutePath()));
            } else {
                holder.thumbImage.setImageResource(R.drawable.placeholder);
            }

            // Offline play goes through the same access gate as streaming.
            holder.itemView.setOnClickListener(v -> Validator.validateAndLaunchPlayer(v.getContext(), new Movie(
                    -1, title, "movie", Uri.fromFile(new File(folder, "playlist.m3u8")).toString(), "", "")));

            // The position is read at click time, not captured at bind, because earlier deletions
            // shift the rows. NO_POSITION means the row is already being removed.
            holder.deleteButton.setOnClickListener(v -> {
                int pos = holder.getBindingAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) return;
                // Files are removed first, then the list entry. notifyItemRemoved updates just
                // that row instead of rebinding the whole list.
                deleteRecursive(folders.get(pos));
                folders.remove(pos);
                notifyItemRemoved(pos);
            });
        }

        @Override
        public int getItemCount() { return folders.size(); }

        static class ViewHolder extends RecyclerView.ViewHolder {
            ImageView thumbImage;
            TextView titleText;
            ImageButton deleteButton;

            ViewHolder(@NonNull View itemView) {
                super(itemView);
                thumbImage = itemView.findViewById(R.id.thumbImage);
                titleText = itemView.findViewById(R.id.titleText);
                deleteButton = itemView.findViewById(R.id.deleteButton);
            }
        }
    }
}

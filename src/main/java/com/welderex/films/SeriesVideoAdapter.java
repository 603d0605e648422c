/*
 * Adapter for the episode grid: binds each SeriesVideo's title and logo from item_series_video
 * and, on tap, converts the episode into a Movie and hands it to Validator.validateAndLaunchPlayer
 * with the adapter's context. It reads the list it was given directly, so its size and contents
 * follow that list.
 */
package com.welderex.films;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.List;

public class SeriesVideoAdapter extends RecyclerView.Adapter<SeriesVideoAdapter.ViewHolder> {

    private Context context;
    private List<SeriesVideo> videoList;

    public SeriesVideoAdapter(Context context, List<SeriesVideo> videoList) {
        this.context = context;
        this.videoList = videoList;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_series_video, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Reads the list with no null or range checks.
        SeriesVideo video = videoList.get(position);
        holder.title.setText(video.getTitle());
        // Loaded without placeholder or caching options.
        Glide.with(context).load(video.getLogo()).into(holder.logo);

        holder.itemView.setOnClickListener(v -> {
            // 1. Create a Movie object from the series video
            Movie seriesMovie = new Movie(
                    video.getId(),
                    video.getTitle(),
                    video.getType(),
                    video.getM3u8Link(),
                    video.getLogo(),
                    video.getCategory()
            );

            // 2. Launch the player through the Validator
            Validator.validateAndLaunchPlayer(context, seriesMovie);
        });
    }

    @Override
    public int getItemCount() { return videoList.size(); }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView logo;
        TextView title;

        public ViewHolder(View itemView) {
            super(itemView);
            logo = itemView.findViewById(R.id.seriesVideoLogo);
            title = itemView.findViewById(R.id.seriesVideoTitle);
        }
    }
}

/*
 * RecyclerView adapter that shows series as logo-and-title cells inflated from item_series and
 * passes the tapped Series to the caller's OnItemClickListener. Its list is never null: the
 * constructor and updateList substitute an empty list, and updateList swaps the whole list and
 * redraws every item.
 */
package com.welderex.films;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;
import java.util.List;

public class SeriesAdapter extends RecyclerView.Adapter<SeriesAdapter.SeriesViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(Series series);
    }

    private final Context context;
    private final OnItemClickListener listener;
    /**
     * Not final because updateList replaces the reference; the caller's list is stored as given,
     * so outside changes show after the next notify.
     */
    private List<Series> seriesList;

    public SeriesAdapter(Context context, List<Series> seriesList, OnItemClickListener listener) {
        this.context = context;
        this.seriesList = seriesList != null ? seriesList : new ArrayList<>();
        this.listener = listener;
    }

    @NonNull
    @Override
    public SeriesViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_series, parent, false);
        return new SeriesViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SeriesViewHolder holder, int position) {
        // Out-of-range positions and null entries leave the holder untouched, so a recycled cell
        // keeps whatever it showed before.
        if (seriesList == null || position < 0 || position >= seriesList.size()) return;

        Series series = seriesList.get(position);
        if (series == null) return;

        holder.title.setText(series.getTitle() != null ? series.getTitle() : "Unknown");
        // A null logo is passed to Glide as an empty string; DiskCacheStrategy.ALL keeps both the
        // original and the resized image on disk.
        String logoUrl = series.getLogo() != null ? series.getLogo() : "";

        Glide.with(context)
                .load(logoUrl)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.drawable.placeholder)
                .into(holder.logo);

        // The lambda captures this position's Series, so a recycled holder gets a fresh listener
        // on each bind.
        holder.itemView.setOnClickListener(v -> listener.onItemClick(series));
    }

    @Override
    public int getItemCount() {
        return seriesList != null ? seriesList.size() : 0;
    }

    public static class SeriesViewHolder extends RecyclerView.ViewHolder {
        ImageView logo;
        TextView title;

        public SeriesViewHolder(@NonNull View itemView) {
            super(itemView);
            logo = itemView.findViewById(R.id.seriesLogo);
            title = itemView.findViewById(R.id.seriesTitle);
        }
    }

    public void updateList(List<Series> newList) {
        this.seriesList = newList != null ? newList : new ArrayList<>();
        notifyDataSetChanged();
    }
}

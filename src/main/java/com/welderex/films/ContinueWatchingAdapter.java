/*
 * Reuses MovieAdapter's view holders and binding unchanged. It only resizes each card so that
 * about two cards fit across the screen in the horizontal continue-watching row.
 */
package com.welderex.films;

import android.content.Context;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class ContinueWatchingAdapter extends MovieAdapter {

    public ContinueWatchingAdapter(Context context, List<Movie> movies) {
        super(context, movies);
    }

    @Override
    public MovieViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        MovieViewHolder viewHolder = super.onCreateViewHolder(parent, viewType);

        // Get the width of the screen
        int screenWidth = parent.getContext().getResources().getDisplayMetrics().widthPixels;
        // Each item takes half the screen width minus 16dp
        int itemWidth = (screenWidth / 2) - (int)(16 * parent.getContext().getResources().getDisplayMetrics().density);

        // Set the layout parameters of the cardView
        ViewGroup.LayoutParams params = viewHolder.cardView.getLayoutParams();
        // For example, a screen 1080 px wide at density 3 gives 540 − 48 = 492 px for each card.
        // When the inflated card has no layout params, new RecyclerView params with WRAP_CONTENT
        // height are made. Otherwise only the width is replaced and the height from the layout is
        // kept.
        if (params == null) {
            params = new RecyclerView.LayoutParams(itemWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        } else {
            params.width = itemWidth;
        }
        viewHolder.cardView.setLayoutParams(params);

        return viewHolder;
    }
}

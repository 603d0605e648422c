/*
 * Turns each Movie into a card holding its title and a Glide-loaded logo, and sends a tap to
 * Validator, which chooses between the player and the status screen. The item count and positions
 * come straight from the shared list. If an in-place change is not followed by a notify call, the
 * grid shows stale rows.
 */
package com.welderex.films;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.List;

/**
 * Movie grid adapter. The caller's list is kept by reference, so callers refill it in place and
 * call notifyDataSetChanged. A tap plays the movie through Validator.
 */
public class MovieAdapter extends RecyclerView.Adapter<MovieAdapter.MovieViewHolder> {

    private final Context context;
    private final List<Movie> movieList;

    public MovieAdapter(Context context, List<Movie> movieList) {
        this.context = context;
        this.movieList = movieList;
    }

    @NonNull
    @Override
    public MovieViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.movie_item, parent, false);
        return new MovieViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MovieViewHolder holder, int position) {
        Movie movie = movieList.get(position);

        holder.title.setText(movie.getTitle());
        Glide.with(context)
                .load(movie.getLogo() != null ? movie.getLogo() : "")
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.drawable.placeholder)
                .into(holder.image);

        // A new listener is set on every bind and captures this position's movie, so a recycled
        // holder never opens the title it showed before.
        holder.itemView.setOnClickListener(v -> Validator.validateAndLaunchPlayer(context, movie));
    }

    @Override
    public int getItemCount() { return movieList.size(); }

    /**
     * Looks up the row's views once per inflated row, so binding does not repeat findViewById.
     */
    public static class MovieViewHolder extends RecyclerView.ViewHolder {
        CardView cardView;
        ImageView image;
        TextView title;

        public MovieViewHolder(@NonNull View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.card_view);
            image = itemView.findViewById(R.id.movie_image);
            title = itemView.findViewById(R.id.movie_title);
        }
    }
}

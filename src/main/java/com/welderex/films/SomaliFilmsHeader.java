/*
 * Reusable header bar that inflates header_layout into itself, colours the tab of the hosting
 * activity and wires the tab buttons and icons to start other activities. All three constructors
 * funnel into init, so it works whether built in code or from XML. The active tab and the search
 * icon's behaviour both depend on the concrete class of the Context passed in, so they work as
 * described only when that context is the hosting activity itself.
 */
package com.welderex.films;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

public class SomaliFilmsHeader extends LinearLayout {
    public SomaliFilmsHeader(Context context) {
        super(context);
        init(context);
    }

    public SomaliFilmsHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SomaliFilmsHeader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }
    private void init(Context context) {
        // attachToRoot is true, so the layout's views become children of this LinearLayout and
        // findViewById on this finds them.
        LayoutInflater.from(context).inflate(R.layout.header_layout, this, true);

        Button movies_button = findViewById(R.id.movies_button);
        Button sports_button = findViewById(R.id.sports_button);
        Button series_button = findViewById(R.id.series_button);
        ImageView search_icon = findViewById(R.id.search_icon);
        ImageView download_icon = findViewById(R.id.download_icon);
        ImageView notification_icon = findViewById(R.id.notification_icon);

        // Set initial active state
        updateActiveTab(context);

        sports_button.setOnClickListener(v -> navigateTo(context, Sports.class));
        movies_button.setOnClickListener(v -> navigateTo(context, MainActivity.class));
        series_button.setOnClickListener(v -> navigateTo(context, MainSeries.class));
        download_icon.setOnClickListener(v -> navigateTo(context, VideoDown.class));
        notification_icon.setOnClickListener(v -> navigateTo(context, UserStatusActivity.class));
        // In MainSeries the icon reveals and focuses that screen's own searchSeries view and
        // requests the keyboard instead of leaving; on any other screen it opens SearchPage.
        search_icon.setOnClickListener(v -> {
            if (context instanceof MainSeries) {
                View searchSeries = ((Activity) context).findViewById(R.id.searchSeries);
                if (searchSeries != null) {
                    searchSeries.setVisibility(VISIBLE);
                    searchSeries.requestFocus();
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) imm.showSoftInput(searchSeries, InputMethodManager.SHOW_IMPLICIT);
                }
            } else {
                navigateTo(context, SearchPage.class);
            }
        });
    }

    /**
     * Hosts other than the three tab activities get no setActiveTab call and keep the colours set
     * in the layout.
     */
    private void updateActiveTab(Context context) {
        if (context instanceof MainActivity) {
            setActiveTab("movies");
        } else if (context instanceof MainSeries) {
            setActiveTab("series");
        } else if (context instanceof Sports) {
            setActiveTab("sports");
        }
    }

    /**
     * Public so a host can recolour the tabs; any string other than "movies", "series" or "sports"
     * leaves all three inactive. The buttons are looked up again on each call since they are not
     * kept in fields.
     */
    public void setActiveTab(String tab) {
        Button movies_button = findViewById(R.id.movies_button);
        Button series_button = findViewById(R.id.series_button);
        Button sports_button = findViewById(R.id.sports_button);

        int activeText = ContextCompat.getColor(getContext(), R.color.active_tab_color);
        int inactiveText = ContextCompat.getColor(getContext(), R.color.tab_text_color);

        movies_button.setTextColor(tab.equals("movies") ? activeText : inactiveText);
        series_button.setTextColor(tab.equals("series") ? activeText : inactiveText);
        sports_button.setTextColor(tab.equals("sports") ? activeText : inactiveText);
    }

    private void navigateTo(Context context, Class<?> targetActivity) {
        // Exact class comparison: tapping the current screen's tab does nothing, and a
        // non-Activity context never navigates. The new activity starts without flags on top of
        // the current one, which stays in the back stack.
        if (context instanceof Activity && context.getClass() != targetActivity) {
            context.startActivity(new Intent(context, targetActivity));
        }
    }
}

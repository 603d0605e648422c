/*
 * Builds the account screen, which has a one-row, sideways-scrolling list of watch history and a
 * card with the phone number, expiry date, days left and status. onCreate creates an empty list
 * and hands it to the adapter, and setupContinueWatching then fills that same list in place. The
 * account values come only from what AuthManager has already saved on the device, so this screen
 * makes no network call and shows whatever the last login or status check stored.
 */
package com.welderex.films;

import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class ActiveActivity extends AppCompatActivity {

    private RecyclerView continueWatchingRecycler;

    private List<Movie> continueWatchingMovieList;

    private ContinueWatchingAdapter continueWatchingAdapter;
    private TextView txtAccountStatus;
    private TextView txtPhoneNumber;
    private TextView txtExpiryDate;
    private TextView txtRemainingDays;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.active);

        // Initialize RecyclerView for Continue Watching
        continueWatchingRecycler = findViewById(R.id.continueWatchingRecycler);
        // The adapter keeps this list by reference, and setupContinueWatching changes it in place,
        // so replacing the field with a new list would leave the adapter showing the old one.
        continueWatchingMovieList = new ArrayList<>();
        continueWatchingAdapter = new ContinueWatchingAdapter(this, continueWatchingMovieList);
        // A span count of 1 with HORIZONTAL orientation gives one row of cards that scrolls
        // sideways.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 1, GridLayoutManager.HORIZONTAL, false);
        continueWatchingRecycler.setLayoutManager(gridLayoutManager);
        continueWatchingRecycler.setAdapter(continueWatchingAdapter);

        // Load and display data for the Continue Watching section
        setupContinueWatching();

        // Initialize other UI components (phone, expiry, days, status)
        txtPhoneNumber = findViewById(R.id.txtPhoneNumber);
        txtExpiryDate = findViewById(R.id.txtExpiryDate);
        txtRemainingDays = findViewById(R.id.txtRemainingDays);
        txtAccountStatus = findViewById(R.id.txtAccountStatus);

        // Populate the account details card with user's info
        String phone = AuthManager.getPhone(this); // Locally stored phone, or null
        // getPhone returns null when nothing has been stored, which is the case before login or
        // after logout.
        txtPhoneNumber.setText(phone != null ? phone : "No number found");

        String expiryDateString = AuthManager.getExpiresAt(this);
        int remainingDays = AuthManager.getRemainingDays(this);

        if (expiryDateString != null && !expiryDateString.isEmpty()) {
            try {
                // Matches timestamps with milliseconds and a literal Z suffix. A string in any
                // other shape throws ParseException, and the raw value is then shown instead.
                SimpleDateFormat backendFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
                // The trailing Z is UTC; the date is shown in the device's zone.
                backendFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                SimpleDateFormat displayFormat = new SimpleDateFormat("dd MMM yyyy", Locale.US);
                Date date = backendFormat.parse(expiryDateString);
                String formattedDate = displayFormat.format(date);
                txtExpiryDate.setText("Expires: " + formattedDate);
            } catch (ParseException e) {
                txtExpiryDate.setText("Expires: " + expiryDateString); // Fallback
            }
        } else {
            // Reached when no expires_at value was stored or when the stored value is empty.
            txtExpiryDate.setText("No active subscription");
        }

        // AuthManager stores -1 when the backend sends no remaining_days, so any negative value
        // means unknown. Zero still shows "0 days left". For example, 1 gives "1 day left" and 3
        // gives "3 days left".
        if (remainingDays >= 0) {
            txtRemainingDays.setText(remainingDays + " day" + (remainingDays == 1 ? "" : "s") + " left");
            txtRemainingDays.setTypeface(null, Typeface.BOLD);
        } else {
            // The text is cleared so that no stale or placeholder count stays visible.
            txtRemainingDays.setText("");
        }

        String status = AuthManager.getUserStatus(this);
        // Update the account status TextView based on the status
        if ("active".equalsIgnoreCase(status)) {
            txtAccountStatus.setText("Wuu Kuufuran Yahy");
            txtAccountStatus.setTextColor(getResources().getColor(R.color.green_active));
        } else {
            txtAccountStatus.setText("Wuu Kaa Xiranyahy");
            txtAccountStatus.setTextColor(getResources().getColor(android.R.color.holo_red_light));
        }
    }

    /**
     * Leaves the list untouched, and so empty, when the history is null or has no entries.
     */
    private void setupContinueWatching() {
        List<Movie> watchHistory = WatchHistory.getHistory(this);
        if (watchHistory != null && !watchHistory.isEmpty()) {
            continueWatchingMovieList.clear();
            continueWatchingMovieList.addAll(watchHistory);
            continueWatchingAdapter.notifyDataSetChanged();
        }
    }

}

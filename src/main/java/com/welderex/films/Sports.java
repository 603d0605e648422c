/*
 * This activity only inflates its layout. It fetches no data and adds nothing to the default
 * lifecycle.
 */
package com.welderex.films;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The "sports" tab. It only shows the header, which highlights its own sports tab for this
 * activity.
 */
public class Sports extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sports);
    }
}

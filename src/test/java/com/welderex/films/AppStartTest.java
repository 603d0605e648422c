/*
 * Checks an app start end to end. It starts the Backend once per class and checks that the
 * Application is ApplicationClass and has created the default notification channel. It then
 * launches whatever activity the manifest names as launcher, waits until the grid has rows, and
 * walks the whole view tree to print and check the visible texts.
 */
package com.welderex.films;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.Backend;

/** Starts the app as a device does and prints the texts its first screen shows (the README's start). */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @BeforeClass
    public static void startBackend() {
        Backend.start();
    }

    @Test
    public void applicationSetsUpAndLauncherShowsTheMovies() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof ApplicationClass);
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("default_channel_id"));

        // The launcher is resolved through the package manager rather than named in the test, so a
        // change of launcher in the manifest is followed.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity screen = Robolectric.buildActivity(launcher, launch).setup().get();
        RecyclerView grid = screen.findViewById(R.id.recyclerView);
        // The grid fills after setup returns, so the text walk waits until the grid has children.
        Idle.until(() -> grid.getChildCount() > 0);

        StringBuilder shown = new StringBuilder();
        collectTexts(screen.getWindow().getDecorView(), shown);
        System.out.println("First screen:" + shown);
        assertTrue(shown.toString().contains("The Last Journey"));
    }

    /**
     * Depth-first walk of the view tree. A view that isn't VISIBLE is skipped along with its whole
     * subtree, and empty TextViews add nothing. Each text that remains goes on its own indented
     * line.
     */
    private static void collectTexts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectTexts(((ViewGroup) view).getChildAt(i), out);
        }
    }
}

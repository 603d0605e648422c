/*
 * Waits for asynchronous results in Robolectric tests by checking a condition, sleeping briefly
 * and draining the main looper, and fails after 15 s.
 */
package com.welderex.films;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Runs the main looper until a condition holds, for answers that arrive from other threads. */
final class Idle {
    static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("condition not met in time");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            // Delivers the callbacks that background threads posted to the main thread during the
            // sleep.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The next activity that a screen starts, once the answer it waits for has come. */
    static Intent started(Activity screen) {
        Intent[] next = {null};
        // The array lets the lambda keep the intent it takes from the shadow's started list.
        until(() -> (next[0] = shadowOf(screen).getNextStartedActivity()) != null);
        return next[0];
    }
}

/*
 * Tests the shared header on the three tab screens, the Firebase messaging service, and the VPN
 * check. The header test goes through each tab. It checks that the tab's own button is coloured
 * active and starts nothing, that the other buttons open their screens, and that each icon fits
 * inside the header and opens its target. The push test calls onMessageReceived directly. The VPN
 * test creates real links with the ip command, so it needs a Linux host that lets ip link add run.
 */
package com.welderex.films;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.RemoteMessage;

import java.net.NetworkInterface;
import java.time.Duration;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import backend.Backend;

/** The header on each tab, the Sports tab, push notifications and the VPN block (issue 8). */
@RunWith(RobolectricTestRunner.class)
public class HeaderPushVpnTest {
    @BeforeClass
    public static void startBackend() {
        Backend.start();
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp") // the start's own screen
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real text widths
    public void headerColoursTheCurrentTabAndNavigatesWithEveryIconInsideAPhonesWidth() {
        Application app = RuntimeEnvironment.getApplication();
        // tabs, buttons and the colour check line up by index, so i == j is the current tab's own
        // button.
        Class<?>[] tabs = {MainActivity.class, MainSeries.class, Sports.class};
        int[] buttons = {R.id.movies_button, R.id.series_button, R.id.sports_button};
        int[] icons = {R.id.search_icon, R.id.download_icon, R.id.notification_icon};
        Class<?>[] iconTargets = {SearchPage.class, VideoDown.class, UserStatusActivity.class};
        for (int i = 0; i < tabs.length; i++) {
            ActivityController<? extends Activity> c = Robolectric.buildActivity(tabs[i].asSubclass(Activity.class)).setup();
            Activity screen = c.get();
            for (int j = 0; j < buttons.length; j++) {
                Button tab = screen.findViewById(buttons[j]);
                // The current tab expects active_tab_color; every other tab expects
                // tab_text_color.
                int colour = ContextCompat.getColor(app, i == j ? R.color.active_tab_color : R.color.tab_text_color);
                assertEquals(tabs[i] + " tab " + j, colour, tab.getCurrentTextColor());
                tab.performClick();
                // Clicking the current tab must start nothing; any other tab opens its screen.
                assertOpened(screen, i == j ? null : tabs[j]);
            }
            // The header is taken to be the tab buttons' parent.
            View header = (View) screen.findViewById(R.id.movies_button).getParent();
            int[] h = new int[2];
            header.getLocationInWindow(h);
            for (int j = 0; j < icons.length; j++) {
                View icon = screen.findViewById(icons[j]);
                int[] at = new int[2];
                icon.getLocationInWindow(at);
                // Each icon needs a width and must lie between the header's left edge and its
                // right edge less end padding, so none is pushed out at 320dp.
                assertTrue(tabs[i] + " icon " + j, icon.getWidth() > 0 && at[0] >= h[0]
                        && at[0] + icon.getWidth() <= h[0] + header.getWidth() - header.getPaddingEnd());
                icon.performClick();
                // On MainSeries the search icon reveals the page's own filter field instead.
                boolean reveals = tabs[i] == MainSeries.class && j == 0;
                assertOpened(screen, reveals ? null : iconTargets[j]);
                if (reveals) assertEquals(View.VISIBLE, screen.findViewById(R.id.searchSeries).getVisibility());
            }
            c.pause();
        }
    }

    @Test
    public void pushWithANotificationPartShowsAHeadsUpThatOpensTheMovies() {
        Application app = RuntimeEnvironment.getApplication();
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        // The manifest must route the messaging action to this service.
        assertEquals(MyFirebaseMessagingService.class.getName(), app.getPackageManager().resolveService(event, 0).serviceInfo.name);
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        NotificationManager manager = app.getSystemService(NotificationManager.class);

        // A message with only data must post nothing.
        Bundle dataOnly = new Bundle();
        dataOnly.putString("film", "3");
        service.onMessageReceived(new RemoteMessage(dataOnly));
        assertEquals(0, shadowOf(manager).size());

        Bundle push = new Bundle();
        push.putString("gcm.n.e", "1");
        // The gcm.notification keys carry the title and body the notification must show.
        push.putString("gcm.notification.title", "New film");
        push.putString("gcm.notification.body", "Night Market is out");
        service.onMessageReceived(new RemoteMessage(push));
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        // The notification goes to heads_up_channel, which must exist with high importance.
        assertEquals("heads_up_channel", shown.getChannelId());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel("heads_up_channel").getImportance());
        assertEquals("New film", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Night Market is out", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The tap intent is read from the PendingIntent and must open MainActivity.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
    }

    @Test
    public void vpnCheckRunsWhileTheMoviesShowAndBlocksOnATunInterface() throws Exception {
        // The pid, taken modulo 100000, keeps names such as tunfilms12345 unique per process and
        // within Linux's 15-character interface name limit.
        long pid = ProcessHandle.current().pid() % 100000;
        String name = "vfilms" + pid;
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        try {
            VpnBlocker.startVpnCheck(c.get()); // again before a pause, as a second resumed screen would
            c.pause();
            // A veth pair gives an interface whose name starts with tun. Deleting the vfilms end
            // at the end removes its peer too.
            ip("link", "add", name, "type", "veth", "peer", "name", "tunfilms" + pid);
            ip("link", "set", name, "up");
            ip("link", "set", "tunfilms" + pid, "up");
            // The kernel marks the link running a moment later.
            for (int i = 0; i < 100 && !NetworkInterface.getByName("tunfilms" + pid).isUp(); i++) Thread.sleep(50);
            // Ten seconds of main-looper time pass while the screen is paused, so any check posted
            // in that time would have run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            assertNull(ShadowDialog.getLatestDialog()); // the one pause stopped both checks
            // After the resume, a check within the next 10 s finds the tun link and shows the
            // dialog.
            c.resume();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());

            // A screen that leaves before its check runs shows nothing.
            Robolectric.buildActivity(MainActivity.class).create().start().resume().pause();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            // There is still one dialog: the screen paused early added none.
            assertEquals(1, ShadowDialog.getShownDialogs().size());

            // The positive button finishes the screen that showed the dialog.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(c.get().isFinishing());
        } finally {
            // Cleanup runs even when an assert fails: pause stops the check, and deleting one veth
            // end removes the pair.
            c.pause();
            new ProcessBuilder("ip", "link", "delete", name).start().waitFor();
        }
    }

    private static void assertOpened(Activity screen, Class<?> target) {
        // getNextStartedActivity takes the next started intent off the queue, so each check sees
        // only what the last click started.
        Intent next = shadowOf(screen).getNextStartedActivity();
        if (target == null) assertNull(next);
        else assertEquals(target.getName(), next.getComponent().getClassName());
    }

    /**
     * Runs ip with the given arguments, and fails with the command and its merged output when the
     * exit code isn't 0.
     */
    private static void ip(String... args) throws Exception {
        String[] cmd = new String[args.length + 1];
        cmd[0] = "ip";
        System.arraycopy(args, 0, cmd, 1, args.length);
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // The output is read before waitFor, so a full pipe can't stall the process.
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(String.join(" ", cmd) + ": " + out, 0, p.waitFor());
    }
}

/*
 * Polls on the main thread every 10 seconds for an active network interface whose name contains
 * "tun". On the first hit it shows a non-cancelable dialog whose button finishes the activity.
 * startVpnCheck and stopVpnCheck share one static handler and the current runnable, so only one
 * check is scheduled at a time across all activities.
 */
package com.welderex.films;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import java.net.NetworkInterface;
import java.util.Collections;

public class VpnBlocker {

        /**
         * Bound to the main looper, so the runnable and the dialog it shows always run on the UI
         * thread.
         */
        private static Handler handler = new Handler(Looper.getMainLooper());
        private static Runnable vpnCheckRunnable;

        public static void startVpnCheck(Activity activity) {
            // Calling start again first removes the earlier runnable, so stopVpnCheck always ends
            // every check. The runnable keeps the activity referenced until it is removed.
            stopVpnCheck();
            vpnCheckRunnable = new Runnable() {
                @Override
                public void run() {
                    // Once a VPN is seen the runnable does not repost itself, so polling ends and
                    // the dialog appears once per start.
                    if (isVpnConnected(activity)) {
                        showVpnDialog(activity);
                    } else {
                        // Check again in 10 seconds
                        handler.postDelayed(this, 10000);
                    }
                }
            };
            handler.post(vpnCheckRunnable);
        }

        private static boolean isVpnConnected(Activity activity) {
            try {
                // Any exception while listing interfaces, such as a SocketException, is logged and
                // reported as no VPN.
                for (NetworkInterface netInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                    if (netInterface.isUp() && netInterface.getName().contains("tun")) {
                        return true; // VPN connection detected
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        private static void showVpnDialog(Activity activity) {
            new AlertDialog.Builder(activity)
                    .setTitle("VPN Detected")
                    .setMessage("Stop using VPN \u2014 Access blocked.")
                    .setCancelable(false) // Can't be dismissed without the button
                    .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Finishing the activity is the only way out, since the dialog cannot
                            // be cancelled.
                            activity.finish(); // Close the activity
                        }
                    })
                    .show();
        }

        public static void stopVpnCheck() {
            if (vpnCheckRunnable != null) {
                // The field is not cleared, so calling this again is harmless.
                handler.removeCallbacks(vpnCheckRunnable);
            }
        }

}

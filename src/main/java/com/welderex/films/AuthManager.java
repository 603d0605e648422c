/*
 * Handles the user session. loginUser and checkUserStatus send a GET request with the phone number
 * as a query parameter, read the JSON reply and write its fields into one private
 * SharedPreferences file. The getters read the same keys back with fixed defaults, and logout
 * wipes the file. Other screens, such as ActiveActivity, see only what these methods last wrote.
 * Each request makes its own Volley queue, which is stopped once that request finishes, and Volley
 * delivers both listeners on the main thread.
 */
package com.welderex.films;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONObject;

public class AuthManager {

    /**
     * Every writer and getter here uses this one file name, so changing it would leave sessions
     * that are already stored unreadable.
     */
    private static final String PREFS_NAME = "user_session"; // Name of your SharedPreferences file
    private static final String API_URL = "https://www.backend.example/api/gov13"; // Base API URL

    // Callback interface for login/status check outcomes
    public interface AuthCallback {
        void onSuccess(String status); // Called on successful login/status check
        void onError(String message);  // Called on failure
    }

    /**
     * Logs in a user by checking their phone number against your backend API.
     * On success, it stores the user's phone, status, expiration details, and other package info locally.
     *
     * @param context Context to get SharedPreferences.
     * @param phone The user's full phone number.
     * @param callback Callback to notify the result.
     */
    public static void loginUser(Context context, String phone, AuthCallback callback) {
        // Uri.encode also escapes spaces and other reserved characters. For example, "+44 700" is
        // sent as "%2B44%20700".
        String url = API_URL + "?number=" + Uri.encode(phone); // Construct the API URL; the number's "+" is sent as %2B

        // Create a StringRequest to send a GET request to your backend API.
        StringRequest request = new StringRequest(Request.Method.GET, url,
                // Success listener: called when the backend responds successfully
                response -> {
                    try {
                        // getBoolean and getString throw when "success" or "status" is missing or
                        // has the wrong type, and that lands in the catch below.
                        JSONObject json = new JSONObject(response);
                        if (json.getBoolean("success")) { // Check the 'success' key of the response
                            String status = json.getString("status"); // Get status from API
                            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = prefs.edit();
                            // putString with a null value removes the key, so a field the backend
                            // leaves out wipes any older stored value. The -1 fallback for
                            // remaining_days matches getRemainingDays' default, so a missing value
                            // reads the same as one never stored.
                            editor.putString("phone", phone) // Store the user's phone number locally
                                    .putString("status", status) // Store the account status locally
                                    .putString("expires_at", json.optString("expires_at", null)) // Store expires_at
                                    .putInt("remaining_days", json.optInt("remaining_days", -1)) // Store remaining_days
                                    .putString("last_package", json.optString("last_package", null)) // Store last_package
                                    .putString("last_expiration_update", json.optString("last_expiration_update", null)) // Store last_expiration_update
                                    .apply(); // Asynchronously save changes

                            // apply updates the in-memory preferences at once, so code run from
                            // onSuccess already reads the new values, even though the disk write
                            // is still pending.
                            callback.onSuccess(status); // Notify success with the status
                        } else {
                            // Nothing is written when success is false, so any earlier session
                            // stays as it was.
                            callback.onError("Invalid number or not registered.");
                        }
                    } catch (Exception e) {
                        callback.onError("Error parsing response: " + e.getMessage());
                    }
                },
                // Error listener: called when there's a network or request error
                error -> {
                    callback.onError("Network error: " + error.getMessage());
                });

        // Add the request to a Volley request queue to send it; the queue stops once it is done.
        RequestQueue queue = Volley.newRequestQueue(context);
        // Each call creates a new queue with its own worker threads. Stopping it when its single
        // request finishes releases them instead of leaving them idle.
        queue.addRequestFinishedListener(finished -> queue.stop());
        queue.add(request);
    }

    /**
     * Checks the status of an already logged-in user with the backend.
     *
     * @param context Context to get SharedPreferences.
     * @param callback Callback to notify the result.
     */
    public static void checkUserStatus(Context context, AuthCallback callback) {
        // With no stored phone there is nothing to look up, so the method answers from local state
        // alone.
        String phone = getPhone(context); // Get the phone number from local storage
        if (phone == null) {
            // Reports "guest" through onSuccess, not onError, and makes no network call and no
            // write.
            callback.onSuccess("guest"); // If no phone is stored, user is considered a guest
            return;
        }

        // Uses the same endpoint and query as loginUser, so a status check is the same lookup as a
        // login.
        String url = API_URL + "?number=" + Uri.encode(phone);

        StringRequest request = new StringRequest(Request.Method.GET, url,
                response -> {
                    try {
                        JSONObject json = new JSONObject(response);
                        if (json.getBoolean("success")) {
                            String status = json.getString("status"); // Get status from backend response

                            // Update local status and all new expiration details in SharedPreferences
                            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = prefs.edit();
                            // The phone key is not rewritten, so the stored number stays as it
                            // was.
                            editor.putString("status", status)
                                    .putString("expires_at", json.optString("expires_at", null))
                                    .putInt("remaining_days", json.optInt("remaining_days", -1))
                                    .putString("last_package", json.optString("last_package", null))
                                    .putString("last_expiration_update", json.optString("last_expiration_update", null))
                                    .apply();

                            callback.onSuccess(status); // Notify success with the fresh status
                        } else {
                            // If the backend indicates no longer a valid user
                            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString("status", "guest").apply();
                            // Only status is set to "guest". The phone and other fields stay, so
                            // isLoggedIn still returns true afterwards.
                            callback.onSuccess("guest");
                        }
                    } catch (Exception e) {
                        // Parsing failures here start with "Invalid JSON:", while the same
                        // failures in loginUser start with "Error parsing response:".
                        callback.onError("Invalid JSON: " + e.getMessage());
                    }
                },
                error -> {
                    callback.onError("Network error: " + error.getMessage());
                });

        RequestQueue queue = Volley.newRequestQueue(context);
        queue.addRequestFinishedListener(finished -> queue.stop());
        queue.add(request);
    }

    // Method to check if any phone number is stored (which implies a logged-in user)
    public static boolean isLoggedIn(Context context) {
        // Depends only on the stored phone, so a user whose status was reset to "guest" still
        // counts as logged in.
        return getPhone(context) != null; // User is considered logged in if a phone number is stored
    }

    /**
     * Get the locally stored user status.
     * @param context Context to get SharedPreferences.
     * @return The stored status, default is "guest".
     */
    public static String getUserStatus(Context context) {
        // Returns "guest" both when no status was ever saved and after logout.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString("status", "guest");
    }

    /**
     * Get the locally stored user's phone number.
     * @param context Context to get SharedPreferences.
     * @return The stored phone number or null if not found.
     */
    public static String getPhone(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString("phone", null);
    }

    // Get locally stored expiration date string
    public static String getExpiresAt(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString("expires_at", null);
    }

    // Get locally stored remaining days
    public static int getRemainingDays(Context context) {
        // -1 means "unknown". ActiveActivity hides the days-left text for any negative value.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getInt("remaining_days", -1); // Default to -1 if not found
    }

    // Get last package name
    public static String getLastPackage(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString("last_package", null);
    }

    // Get last expiration update timestamp
    public static String getLastExpirationUpdate(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString("last_expiration_update", null);
    }

    /**
     * Clears all locally stored user session data, effectively logging the user out.
     * @param context Context to get SharedPreferences.
     */
    public static void logout(Context context) {
        // Removes every key, so all getters fall back to their defaults, isLoggedIn becomes false,
        // and checkUserStatus answers "guest" without a network call.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().clear().apply();
    }
}

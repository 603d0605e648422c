/*
 * onCreate asks AuthManager for a fresh status; whichever callback fires, a status string reaches
 * showStatus on the UI thread. On error that string is the one already stored on the device.
 * showStatus either forwards to ActiveActivity and closes this screen, or swaps in one of two
 * layouts. The expired layout is built from the PLANS table, where the stored phone number picks
 * both the currency and the payment screen. openPayment passes those choices on as intent extras.
 */
package com.welderex.films;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Refreshes the account status from the backend and routes on it: "active" goes to
 * ActiveActivity, "guest" shows the login prompt, anything else shows the renewal plans. Without
 * network the locally stored status is used.
 */
public class UserStatusActivity extends AppCompatActivity {

    /** Plan name, details, USD price, ETB price (Payment2 shows the ETB figure as is). */
    private static final String[][] PLANS = {
            {"1 Month", "Unlimited movies and series for 30 days", "5", "750"},
            {"3 Months", "Unlimited movies and series for 90 days", "12", "1800"},
            {"12 Months", "Unlimited movies and series for 365 days", "40", "6000"},
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // No layout is set until a callback arrives, so the screen stays empty while the status is
        // being fetched.
        AuthManager.checkUserStatus(this, new AuthManager.AuthCallback() {
            @Override
            public void onSuccess(String status) {
                // Both callbacks hop to the UI thread before acting, because showStatus calls
                // setContentView and starts activities.
                runOnUiThread(() -> showStatus(status));
            }

            @Override
            public void onError(String message) {
                runOnUiThread(() -> showStatus(AuthManager.getUserStatus(UserStatusActivity.this)));
            }
        });
    }

    private void showStatus(String status) {
        // A callback can arrive after the user has left. This guard stops it from inflating a
        // layout or starting ActiveActivity on a closing screen.
        if (isFinishing()) return;
        // The comparison ignores case. A null status fails both checks and ends in the expired
        // branch.
        if ("active".equalsIgnoreCase(status)) {
            startActivity(new Intent(this, ActiveActivity.class));
            finish();
        } else if ("guest".equalsIgnoreCase(status)) {
            showGuest();
        } else {
            showExpired();
        }
    }

    private void showGuest() {
        setContentView(R.layout.guest);
        Button btnLogin = findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener(v -> startActivity(new Intent(this, AuthActivity.class)));
    }

    private void showExpired() {
        setContentView(R.layout.expired);

        String phone = AuthManager.getPhone(this);
        // A null phone counts as not starting with +251, so it gets USD prices and the Payment
        // screen.
        boolean ethiopian = phone != null && phone.startsWith("+251");

        TextView txtPhone = findViewById(R.id.txtPhone);
        TextView txtRenewTitle = findViewById(R.id.txtRenewTitle);
        TextView txtRenewHint = findViewById(R.id.txtRenewHint);
        LinearLayout planContainer = findViewById(R.id.planContainer);

        txtPhone.setText(phone != null ? phone : "No number found");
        txtRenewTitle.setText("Your subscription has expired");
        txtRenewHint.setText("Choose a plan below to renew and keep watching.");

        planContainer.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(this);
        for (String[] plan : PLANS) {
            View card = inflater.inflate(R.layout.subscription_card, planContainer, false);
            TextView planTitle = card.findViewById(R.id.planTitle);
            TextView planDetails = card.findViewById(R.id.planDetails);
            Button planPriceBtn = card.findViewById(R.id.planPriceBtn);

            // Example: for "3 Months", a +251 number gets price "1800" and the button text "1800
            // ETB"; any other number gets "12" and "$12".
            String price = ethiopian ? plan[3] : plan[2];
            planTitle.setText(plan[0]);
            planDetails.setText(plan[1]);
            planPriceBtn.setText(ethiopian ? price + " ETB" : "$" + price);

            // One listener serves both the button and the whole card, so tapping either opens
            // payment. The price and plan name are captured separately for each card.
            View.OnClickListener open = v -> openPayment(phone, ethiopian, price, plan[0]);
            planPriceBtn.setOnClickListener(open);
            card.setOnClickListener(open);

            planContainer.addView(card);
        }
    }

    private void openPayment(String phone, boolean ethiopian, String price, String plan) {
        Intent intent = new Intent(this, ethiopian ? Payment2.class : Payment.class);
        // The plus sign is removed, so "+252615551234" is sent as "252615551234", and a null phone
        // is sent as an empty string. The currency extra is added only for ETB, so Payment never
        // receives one.
        intent.putExtra("phone_number", phone != null ? phone.replace("+", "") : "");
        intent.putExtra("price", price);
        intent.putExtra("plan", plan);
        if (ethiopian) {
            intent.putExtra("currency", "ETB");
        }
        startActivity(intent);
    }
}

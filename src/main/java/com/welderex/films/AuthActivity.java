/*
 * Phone-number login screen. The user picks a country code and types a number. Tapping the button
 * validates the number, adds the code in front of it, shows a loading state and calls
 * AuthManager.loginUser. On success the screen opens MainActivity and closes itself. On error it
 * puts the message on the input field and in a toast.
 */
package com.welderex.films;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.textfield.TextInputLayout;
import com.hbb20.CountryCodePicker;

public class AuthActivity extends Activity {
    private CountryCodePicker countryCodePicker;
    private EditText editPhone;
    private Button btnLogin;

    private TextInputLayout phoneInputLayout;
    private CircularProgressIndicator progressIndicator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth);

        countryCodePicker = findViewById(R.id.countryCodePicker);
        editPhone = findViewById(R.id.editPhone);
        btnLogin = findViewById(R.id.btnLogin);
        phoneInputLayout = findViewById(R.id.phoneInputLayout);
        progressIndicator = findViewById(R.id.progressIndicator);

        // Set CountryCodePicker dialog background and text colors
        countryCodePicker.setDialogTextColor(getResources().getColor(R.color.white));
        countryCodePicker.setDialogBackgroundColor(getResources().getColor(R.color.dark_gray));

        // Auto-open keyboard when the activity starts
        editPhone.requestFocus();
        // SHOW_IMPLICIT is only a request to show the keyboard, and the null check covers a
        // missing input service.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(editPhone, InputMethodManager.SHOW_IMPLICIT);
        }

        btnLogin.setOnClickListener(v -> {
            String phone = editPhone.getText().toString().trim();

            // Validate phone number
            if (!isValidPhoneNumber(phone)) {
                phoneInputLayout.setError("Please enter a valid phone number");
                return;
            }
            // Clears any error left from an earlier attempt before a new request starts.
            phoneInputLayout.setError(null);

            // For example, a selected code of "+44" and an input of "7000000" give "+447000000",
            // which loginUser then URL-encodes.
            String fullPhone = countryCodePicker.getSelectedCountryCodeWithPlus() + phone;

            // Disabling the button while the request is pending stops repeated taps from sending
            // duplicate logins.
            setLoadingState(true);

            AuthManager.loginUser(AuthActivity.this, fullPhone, new AuthManager.AuthCallback() {
                @Override
                public void onSuccess(String status) {
                    runOnUiThread(() -> {
                        setLoadingState(false);
                        Toast.makeText(AuthActivity.this, "Logged in successfully", Toast.LENGTH_SHORT).show();

                        Intent intent = new Intent(AuthActivity.this, MainActivity.class);
                        startActivity(intent);
                        // Finishing removes the login screen from the back stack, so Back from
                        // MainActivity does not return here.
                        finish();
                    });
                }

                @Override
                public void onError(String message) {
                    runOnUiThread(() -> {
                        setLoadingState(false);
                        // message is the text that AuthManager built, for example one starting
                        // with "Network error:" or "Error parsing response:".
                        phoneInputLayout.setError(message);
                        Toast.makeText(AuthActivity.this, "Login failed: " + message, Toast.LENGTH_LONG).show();
                    });
                }
            });
        });
    }

    /**
     * Only length is checked, so any seven or more characters pass, and a string of length 7 or
     * more is never empty. Digits and symbols are not checked.
     */
    private boolean isValidPhoneNumber(String phone) {
        return !phone.isEmpty() && phone.length() >= 7;
    }

    /**
     * Goes through runOnUiThread, so it can be called from any thread. On the UI thread the change
     * happens at once.
     */
    private void setLoadingState(boolean isLoading) {
        runOnUiThread(() -> {
            if (isLoading) {
                progressIndicator.setVisibility(View.VISIBLE);
                btnLogin.setEnabled(false);
                btnLogin.setAlpha(0.7f);
            } else {
                progressIndicator.setVisibility(View.GONE);
                btnLogin.setEnabled(true);
                btnLogin.setAlpha(1.0f);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}

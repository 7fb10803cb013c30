/*
 * Three paths end in showMainActivity, which starts MainActivity and finishes this screen: an
 * existing session at launch, a successful email and password login, and a completed sign-up.
 * Sign-up puts AccountSignFragment into signContainer on the back stack, and the fragment answers
 * through two callbacks. emailDuplicity pops the fragment and copies the email into the login
 * form. setAccountData creates the user and, only after that succeeds, the Driver.
 */
package com.brirator.aircabdriver;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.brirator.aircabdriver.fragments.AccountSignFragment;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.parse.SignUpCallback;

/**
 * Launcher. A signed-in user goes straight to MainActivity; otherwise the driver signs in with
 * email and password, or signs up through AccountSignFragment.
 */
public class LoginActivity extends AppCompatActivity implements AccountSignFragment.InterfaceConnection {

    Context mainContext;
    EditText emailEdit, passwordEdit;
    Button loginBtn, signUpBtn;
    ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainContext = this;

        // Checked before setContentView, so a returning user never sees the login layout; the
        // early return also skips binding views that were never inflated.
        if (ParseUser.getCurrentUser() != null) {
            showMainActivity();
            return;
        }

        setContentView(R.layout.activity_login);
        emailEdit = findViewById(R.id.email);
        passwordEdit = findViewById(R.id.password);
        progressBar = findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);
        loginBtn = findViewById(R.id.loginBtn);
        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logIn();
            }
        });
        signUpBtn = findViewById(R.id.signUpBtn);
        signUpBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Added to the back stack so back returns to the login form, and so emailDuplicity
                // can pop it.
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.signContainer, new AccountSignFragment())
                        .addToBackStack(null)
                        .commit();
            }
        });
    }

    private void logIn() {
        // Only the email is trimmed; the password is taken exactly as typed.
        String email = emailEdit.getText().toString().trim();
        String password = passwordEdit.getText().toString();
        // Both fields are checked before returning, so each empty field gets its own error mark at
        // once.
        boolean valid = true;
        if (email.length() == 0) {
            emailEdit.setError("Escriba su email");
            valid = false;
        }
        if (password.length() == 0) {
            passwordEdit.setError("Escriba su contraseña");
            valid = false;
        }
        if (!valid) {
            return;
        }

        progressBar.setVisibility(View.VISIBLE);
        loginBtn.setEnabled(false);
        // The email is used as the username, matching setAccountData, which sets username and
        // email to the same value.
        ParseUser.logInInBackground(email, password, new LogInCallback() {
            @Override
            public void done(ParseUser user, ParseException e) {
                progressBar.setVisibility(View.GONE);
                loginBtn.setEnabled(true);
                // On failure user is null and e carries the message shown in the toast.
                if (user != null) {
                    showMainActivity();
                } else {
                    Toast.makeText(mainContext, e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    public void emailDuplicity(String email) {
        Toast.makeText(mainContext, "El email ya está registrado", Toast.LENGTH_LONG).show();
        // Closes the sign-up fragment; the login form returns with the rejected email filled in.
        getSupportFragmentManager().popBackStack();
        emailEdit.setText(email);
    }

    /**
     * Signs the user up, then saves an inactive Driver for the car's company; an administrator
     * activates it.
     */
    @Override
    public void setAccountData(String name, String lastName, String phone, String email, String password,
                               String carId, final String companyId, final String policy) {
        final ParseUser user = new ParseUser();
        user.setUsername(email);
        user.setEmail(email);
        user.setPassword(password);
        user.put("firstName", name);
        user.put("lastName", lastName);
        user.put("phone", phone);

        // Built before sign-up but saved only after it succeeds, since its user pointer needs the
        // saved user.
        final ParseObject driver = ParseObject.create("Driver");
        // Pointers are made from ids alone; no Car or Company is fetched.
        driver.put("car", ParseObject.createWithoutData("Car", carId));
        driver.put("company", ParseObject.createWithoutData("Company", companyId));
        driver.put("is_active", false);

        user.signUpInBackground(new SignUpCallback() {
            @Override
            public void done(ParseException e) {
                if (e != null) {
                    Toast.makeText(mainContext, e.getMessage(), Toast.LENGTH_LONG).show();
                    return;
                }
                driver.put("user", user);
                driver.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        // The save error is only shown; the policy link and MainActivity follow
                        // whatever the outcome.
                        if (e != null) {
                            Toast.makeText(mainContext, e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                        // A null or empty policy skips the browser; otherwise the URL opens with
                        // ACTION_VIEW just before MainActivity starts.
                        if (policy != null && !policy.isEmpty()) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(policy)));
                        }
                        showMainActivity();
                    }
                });
            }
        });
    }

    private void showMainActivity() {
        startActivity(new Intent(this, MainActivity.class));
        // Finishing removes the login screen from the back stack, so back from MainActivity does
        // not return here.
        finish();
    }
}

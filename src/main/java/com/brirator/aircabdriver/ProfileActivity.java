/*
 * Shows the current user's name and email at once from the cached ParseUser. It then loads the
 * user's first Driver in the background. The edit, profile-link and weekly-pay buttons stay hidden
 * until that load succeeds, because edit and QR pass the loaded driver along. Edit opens
 * EditProfileActivity for a result, and a RESULT_OK reply reruns both loads so the changes appear.
 * Logout sets RESULT_OK and finishes.
 */
package com.brirator.aircabdriver;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.brirator.aircabdriver.activity.EditProfileActivity;
import com.brirator.aircabdriver.activity.QrActivity;
import com.brirator.aircabdriver.ui.activity.WeeksPayActivity;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.squareup.picasso.Picasso;

/**
 * The signed-in driver's account. RESULT_OK means "Cerrar sesión": MainActivity then logs out.
 */
public class ProfileActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Request code checked in onActivityResult; only a reply with this code and RESULT_OK triggers
     * a reload.
     */
    private final int EDIT_PROFILE_ACTIVITY = 21;

    Context mainContext;
    ImageView profileImage;
    TextView nameView, emailView;
    ProgressBar progressBar;
    Button editProfileBtn, profileLinkBtn, weeksPayBtn, logoutBtn;
    /**
     * Null until loadDriver succeeds; the buttons that hand it to other screens stay hidden until
     * then.
     */
    ParseObject driver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        mainContext = this;

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("Mi cuenta");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        profileImage = findViewById(R.id.profileImage);
        nameView = findViewById(R.id.nameView);
        emailView = findViewById(R.id.emailView);
        progressBar = findViewById(R.id.progressBar);
        editProfileBtn = findViewById(R.id.editProfileBtn);
        profileLinkBtn = findViewById(R.id.profileLinkBtn);
        weeksPayBtn = findViewById(R.id.weeksPayBtn);
        logoutBtn = findViewById(R.id.logoutBtn);
        editProfileBtn.setOnClickListener(this);
        profileLinkBtn.setOnClickListener(this);
        weeksPayBtn.setOnClickListener(this);
        logoutBtn.setOnClickListener(this);

        showUser();
        loadDriver();
    }

    private void showUser() {
        ParseUser user = ParseUser.getCurrentUser();
        nameView.setText(user.getString("firstName") + " " + user.getString("lastName"));
        emailView.setText(user.getEmail());
    }

    /**
     * Any Driver of the user, active or not, so a blocked account can still see and fix its
     * profile. The driver's options show only once it is loaded.
     */
    private void loadDriver() {
        // Hidden again at the start of every load, including the reload after editing, so no
        // button runs while a new driver is loading.
        showDriverOptions(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        ParseQuery<ParseObject> driverQuery = ParseQuery.getQuery("Driver");
        driverQuery.whereEqualTo("user", ParseUser.getCurrentUser());
        driverQuery.getFirstInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject object, ParseException e) {
                progressBar.setVisibility(View.GONE);
                // Any failure, including a user with no Driver, ends here with a connection-error
                // toast and the options still hidden.
                if (object == null) {
                    Toast.makeText(mainContext, "Error de conexión", Toast.LENGTH_LONG).show();
                    return;
                }
                driver = object;
                // Without img_profile the image view keeps what the layout gives it.
                if (driver.has("img_profile")) {
                    Picasso.with(mainContext)
                            .load(driver.getParseFile("img_profile").getUrl())
                            .into(profileImage);
                }
                showDriverOptions(View.VISIBLE);
            }
        });
    }

    private void showDriverOptions(int visibility) {
        editProfileBtn.setVisibility(visibility);
        profileLinkBtn.setVisibility(visibility);
        weeksPayBtn.setVisibility(visibility);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.editProfileBtn:
                Intent editIntent = new Intent(this, EditProfileActivity.class);
                // The loaded driver goes along as an extra; the reply for EDIT_PROFILE_ACTIVITY
                // triggers the reload below.
                editIntent.putExtra("driver", driver);
                startActivityForResult(editIntent, EDIT_PROFILE_ACTIVITY);
                break;
            case R.id.profileLinkBtn:
                Intent qrIntent = new Intent(this, QrActivity.class);
                qrIntent.putExtra("driver", driver);
                // QrActivity gets the driver and the base URL of the profile link, taken from
                // resources.
                qrIntent.putExtra("url", getString(R.string.profile_link_base_url));
                startActivity(qrIntent);
                break;
            case R.id.weeksPayBtn:
                startActivity(new Intent(this, WeeksPayActivity.class));
                break;
            case R.id.logoutBtn:
                // No session change happens here; finishing with RESULT_OK is the whole logout
                // signal.
                setResult(RESULT_OK);
                finish();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == EDIT_PROFILE_ACTIVITY && resultCode == RESULT_OK) {
            // Both reload: the user for name and email, the driver for the photo and the options.
            showUser();
            loadDriver();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}

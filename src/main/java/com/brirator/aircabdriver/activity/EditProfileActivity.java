/*
 * Lets a driver edit their first name, last name and profile photo, plus an id number for one
 * company, and saves them to the Parse backend. onCreate fills the form from the current ParseUser
 * and from a driver ParseObject passed as the "driver" parcelable extra. A new photo comes from
 * the camera or gallery and goes through CropImageActivity, which calls back cropUriReady. A
 * background task then decodes the cropped image, shows it and keeps its PNG bytes in image. The
 * update button runs a fixed chain: upload the photo if image is set, save the driver, save the
 * user, then finish with RESULT_OK; a failure at any step stops the chain and shows the button
 * again.
 */
package com.brirator.aircabdriver.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.brirator.aircabdriver.R;
import com.brirator.aircabdriver.models.Constants;
import com.google.android.material.textfield.TextInputLayout;
import com.isseiaoki.simplecropview.util.Utils;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class EditProfileActivity extends AppCompatActivity implements View.OnClickListener, CropImageActivity.CropImageActivityDelegate {

    Context mainContext;
    EditText nameEdit, lastNameEdit, idNumberEdit;
    TextInputLayout tilName, tilLastName, tilIdNumber;
    TextView alertTitle;
    ProgressBar progressBar;
    ImageButton editImageBtn;
    Button updateBtn;
    /**
     * PNG bytes of the latest cropped photo, written on the main thread by LoadScaledImageTask.
     * Null means no new photo was picked, so saving skips the upload and isValidInput falls back
     * to the driver's stored img_profile.
     */
    byte[] image;
    ImageView profileImageView;
    ParseUser currentUser;
    ParseObject driver;
    /**
     * Compared with the object id of the driver's company pointer to decide whether the id number
     * field is offered.
     */
    private final String YELLOWCAB_ID = "XmyHSNAuOu";
    /**
     * Created lazily by the first cropUriReady call and reused for later crops.
     */
    ExecutorService mExecutor = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);

        Bundle bundle = getIntent().getExtras();

        image = null;
        mainContext = this;
        if(bundle != null) {
            // The rest of onCreate calls driver.has, so callers must pass the "driver" extra for
            // this screen to open.
            driver = bundle.getParcelable("driver");
            this.setTitle("Editar Perfil");
        }
        Toolbar toolbar = this.findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        currentUser = ParseUser.getCurrentUser();
        tilName = findViewById(R.id.til_name);
        nameEdit = findViewById(R.id.nameEdit);
        tilLastName = findViewById(R.id.til_lastName);
        lastNameEdit = findViewById(R.id.lastNameEdit);

        nameEdit.setText(currentUser.getString("firstName"));
        lastNameEdit.setText(currentUser.getString("lastName"));

        progressBar = this.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);

        profileImageView = findViewById(R.id.profileImage);
        alertTitle = findViewById(R.id.alertTitle);
        // With a stored photo, Picasso loads it from the file's URL and alertTitle is hidden;
        // otherwise alertTitle is shown.
        if(driver.has("img_profile")) {
            ParseFile imageFile = driver.getParseFile("img_profile");
            Picasso.with(this)
                    .load(imageFile.getUrl())
                    .into(profileImageView);
            alertTitle.setVisibility(View.GONE);
        } else {
            alertTitle.setVisibility(View.VISIBLE);
        }

        tilIdNumber = findViewById(R.id.til_idNumber);
        idNumberEdit = findViewById(R.id.idNumberEdit);
        // The id number field starts hidden. It is shown only when the driver's company is
        // YELLOWCAB_ID and no id_number is stored yet, and isValidInput then makes it required.
        tilIdNumber.setVisibility(View.GONE);
        if(driver.has("company") && driver.getParseObject("company").getObjectId().equals(YELLOWCAB_ID)) {
            if(!driver.has("id_number")) {
                tilIdNumber.setVisibility(View.VISIBLE);
            }
        }
        editImageBtn = findViewById(R.id.editImageBtn);
        editImageBtn.setOnClickListener(this);
        updateBtn = findViewById(R.id.updateBtn);
        updateBtn.setOnClickListener(this);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.editImageBtn:
                // The tapped item is matched by its text. The camera and storage permission codes
                // select camera and gallery in checkPermisos.
                final CharSequence[] items = {Constants.TAKE_PHOTO, Constants.CHOOSE_LIBRARY};
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Cambiar foto de perfil");
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        if (items[item].equals(Constants.TAKE_PHOTO)) {
                            EditProfileActivity.this.checkPermisos(Constants.MY_PERMISSIONS_REQUEST_CAMERA);
                        } else if (items[item].equals(Constants.CHOOSE_LIBRARY)) {
                            EditProfileActivity.this.checkPermisos(Constants.MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
                        }
                    }
                });
                builder.show();
                break;

            case R.id.updateBtn:
                if(isValidInput()) {
                    // The button is hidden while saving so a second tap cannot start another save
                    // chain. It is shown again only if a save fails.
                    updateBtn.setVisibility(View.INVISIBLE);
                    progressBar.setVisibility(View.VISIBLE);
                    // A new photo is uploaded first so its file can be attached to the driver
                    // before the driver object is saved.
                    if (image != null) {
                        uploadImage();
                    } else {
                        addDataToDriver();
                    }
                }
                break;
        }
    }

    private void uploadImage() {
        // The file is saved on its own first and put on the driver only after that succeeds, so a
        // failed upload leaves img_profile unchanged.
        final ParseFile file = new ParseFile("profile.png", image);
        file.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if(e == null) {
                    driver.put("img_profile", file);
                    addDataToDriver();
                } else {
                    Toast.makeText(mainContext, "Su perfil debe tener una foto", Toast.LENGTH_LONG).show();
                    progressBar.setVisibility(View.GONE);
                    updateBtn.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void addDataToDriver() {
        // An empty field is skipped, which keeps any id_number already stored. Integer.parseInt
        // throws NumberFormatException for text that is not an int, for example a value above
        // 2147483647.
        if(idNumberEdit.getText().toString().length() > 0) {
            driver.put("id_number", Integer.parseInt(idNumberEdit.getText().toString()));
        }
        // The driver is saved before the user, so the name change is written only once the driver
        // save has succeeded.
        driver.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    updateUserInfo();
                } else {
                    showSaveError();
                }
            }
        });
    }

    private void updateUserInfo() {
        // The names are read at save time, after isValidInput has checked that both are non-empty.
        currentUser.put("firstName", nameEdit.getText().toString());
        currentUser.put("lastName", lastNameEdit.getText().toString());

        currentUser.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    closeActivity();
                } else {
                    showSaveError();
                }
            }
        });
    }

    /** A failed save keeps the screen open, with the button back for another try. */
    private void showSaveError() {
        Toast.makeText(mainContext, "Ocurrió un error, intente de nuevo", Toast.LENGTH_LONG).show();
        progressBar.setVisibility(View.GONE);
        updateBtn.setVisibility(View.VISIBLE);
    }

    private void closeActivity() {
        progressBar.setVisibility(View.GONE);
        // Hands back RESULT_OK together with the intent this screen was started with.
        this.setResult(Activity.RESULT_OK, this.getIntent());
        Toast.makeText(this, "Perfil Actualizado", Toast.LENGTH_LONG).show();
        finish();
    }

    private void checkPermisos(int code) {
        // Runtime permissions exist only above API 22, so older versions open the gallery or
        // camera straight away. Only CAMERA is checked, but CAMERA and READ_EXTERNAL_STORAGE are
        // requested together, with code passed as the request code. Once CAMERA is granted, code
        // alone picks gallery or camera.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)) {
                requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE}, code);
            } else {
                if (code == Constants.MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE) {
                    galleryIntent();
                } else {
                    cameraIntent();
                }
            }
        } else {
            if (code == Constants.MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE) {
                galleryIntent();
            } else {
                cameraIntent();
            }
        }
    }
    private void galleryIntent()
    {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // The picked content comes back to onActivityResult under SELECT_FILE.
        startActivityForResult(Intent.createChooser(intent, "Select File"), Constants.SELECT_FILE);
    }

    private void cameraIntent()
    {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Without EXTRA_OUTPUT the camera app returns only a small thumbnail bitmap in the
        // result's "data" extra, and onCaptureImageResult reads that.
        startActivityForResult(intent, Constants.REQUEST_CAMERA);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled results are ignored, so image and the shown photo keep their current values.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == Constants.SELECT_FILE) {
                onSelectFromGalleryResult(data);
            } else if (requestCode == Constants.REQUEST_CAMERA) {
                onCaptureImageResult(data);
            } else if (requestCode == Constants.MY_PERMISSIONS_REQUEST_CAMERA) {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                startActivityForResult(intent, Constants.REQUEST_CAMERA);
            }
        }
    }

    private void onSelectFromGalleryResult(Intent data) {
        if (data != null) {
            // delegate is a static field on CropImageActivity. It is set before each launch so
            // that the crop result reaches this activity's cropUriReady.
            CropImageActivity.delegate = this;
            CropImageActivity.launch(this, data.getData());
        }
    }

    private void onCaptureImageResult(Intent data) {
        if (data != null) {
            Bundle extras = data.getExtras();
            Bitmap extraBitmap = (Bitmap) extras.get("data");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // The thumbnail is turned into PNG bytes, because the crop screen takes a byte array
            // on this path and a content Uri on the gallery path.
            extraBitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
            byte[] imageData = bytes.toByteArray();
            CropImageActivity.delegate = this;
            CropImageActivity.launch(this, imageData);
        }
    }

    @Override
    public void cropUriReady(Uri croppedUri) {
        // Decoding runs off the main thread, on one executor for every crop. onDestroy shuts it
        // down.
        if (mExecutor == null) {
            mExecutor = Executors.newSingleThreadExecutor();
        }
        mExecutor.submit(new LoadScaledImageTask(this, croppedUri, profileImageView, calcImageSize()));
    }

    public int calcImageSize() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Returns the longer screen side, capped at 512. For example, a 1080x1920 display gives
        // min(1920, 512) = 512, and a 320x480 display gives 480.
        return Math.min(Math.max(metrics.widthPixels, metrics.heightPixels), 512);
    }

    /**
     * Checks run in order and stop at the first failure, so only one error shows at a time. Fields
     * that pass clear any earlier error.
     */
    private boolean isValidInput() {
        //Check the name
        if(nameEdit.getText().toString().length() == 0) {
            tilName.setError("Escriba su nombre");
            return false;
        } else {
            tilName.setError(null);
        }

        if(lastNameEdit.getText().toString().length() == 0) {
            tilLastName.setError("Escriba su apellido");
            return false;
        } else {
            tilLastName.setError(null);
        }

        //Check if there's a profile image
        if(driver.has("img_profile") || image != null) {
            //The user has an image, so everything is right
        } else {
            Toast.makeText(this, "Su perfil debe tener una foto", Toast.LENGTH_LONG).show();
            return false;
        }

        // The id number is required only when onCreate made its field visible.
        if(tilIdNumber.getVisibility() == View.VISIBLE) {
            if(idNumberEdit.getText().toString().length() == 0) {
                tilIdNumber.setError("Escriba su numero de gafete");
                return false;
            }
        }

        // Reached only when every check has passed, so any stale id number error is cleared.
        tilIdNumber.setError(null);
        return true;
    }

    /**
     * Runs on mExecutor and reads the EXIF orientation and a downsampled bitmap off the main
     * thread. It then posts back to the main looper to show the bitmap and store its PNG bytes in
     * the outer image field.
     */
    public class LoadScaledImageTask implements Runnable {

        /**
         * Bound to the main looper, so the view update and the write to image happen on the UI
         * thread, the same thread where onClick reads image.
         */
        private Handler mHandler = new Handler(Looper.getMainLooper());

        Context context;
        Uri uri;
        ImageView imageView;
        int width;

        public LoadScaledImageTask(final Context context, final Uri uri, final ImageView imageView,
                                   final int width) {
            this.context = context;
            this.uri = uri;
            this.imageView = imageView;
            this.width = width;
        }

        @Override
        public void run() {
            final int exifRotation = Utils.getExifOrientation(context, uri);
            final int requestSize = Utils.getMaxSize();
            // The decode width is the smaller of the value from calcImageSize and the library
            // maximum. For example, it stays 512 when that maximum is larger.
            int width = Math.min(this.width, requestSize);
            try {
                final Bitmap bitmap = Utils.decodeSampledBitmapFromUri(context, uri, width);
                mHandler.post(new Runnable() {
                    public void run() {
                        // The EXIF orientation is applied as the view's image matrix rather than
                        // by changing the bitmap here.
                        imageView.setImageMatrix(Utils.getMatrixFromExifOrientation(exifRotation));
                        imageView.setImageBitmap(bitmap);
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
                        image = bytes.toByteArray();
                    }
                });
            } catch (final OutOfMemoryError e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDestroy() {
        if (mExecutor != null) {
            // shutdown lets a task already submitted finish but accepts no new ones.
            mExecutor.shutdown();
        }
        super.onDestroy();
    }

}

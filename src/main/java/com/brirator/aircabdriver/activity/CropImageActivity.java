/*
 * Lets the user crop an image to a circle, rotate it in 90-degree steps and hand the result back.
 * Callers start it through launch or getLaunchIntent with either raw image bytes or a Uri string
 * in the extras, and onCreate loads whichever is present into the CropImageView. The done button
 * checks write-storage permission, then startCrop writes the crop to a cache file. On save, the
 * callback passes that Uri to the static delegate and finishes. dismissProgress hides the progress
 * bar and re-enables the done button after errors or a successful save.
 */
package com.brirator.aircabdriver.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.brirator.aircabdriver.R;
import com.brirator.aircabdriver.models.Constants;
import com.isseiaoki.simplecropview.CropImageView;
import com.isseiaoki.simplecropview.callback.CropCallback;
import com.isseiaoki.simplecropview.callback.LoadCallback;
import com.isseiaoki.simplecropview.callback.SaveCallback;
import com.isseiaoki.simplecropview.util.Utils;

import java.io.File;

public class CropImageActivity extends AppCompatActivity implements View.OnClickListener {
    CropImageView mCropView;
    ImageButton rotateLeftBtn;
    ImageButton rotateRightBtn;
    Button doneBtn;

    ProgressBar progressBar;

    public static final int CROPIMAGE_RESULT = 0x01;
    /**
     * Used both as the permission request code and as the code checked in onActivityResult.
     */
    private static final int REQUEST_SAF_PICK_IMAGE = 10012;

    /**
     * Must be set before a save completes, or the cropped Uri is not delivered. Being static, one
     * delegate serves every instance until it is reassigned.
     */
    public static CropImageActivityDelegate delegate;

    Context mainContext;
    /**
     * Request code IMG_REQUEST_CODE is how the caller recognizes this screen's result in its
     * onActivityResult.
     */
    public static void launch(Activity activity, byte[] sourceByteData) {
        activity.startActivityForResult(getLaunchIntent(activity, sourceByteData), Constants.IMG_REQUEST_CODE);
    }

    public static void launch(Activity activity, Uri sourceUri) {
        activity.startActivityForResult(getLaunchIntent(activity, sourceUri), Constants.IMG_REQUEST_CODE);
    }

    public static Intent getLaunchIntent(Context context, byte[] sourceByteData) {
        Intent intent = new Intent(context, CropImageActivity.class);
        intent.putExtra(Constants.BITMAP_PARCELABLE, sourceByteData);
        return intent;
    }

    public static Intent getLaunchIntent(Context context, Uri sourceUri) {
        Intent intent = new Intent(context, CropImageActivity.class);
        // The Uri travels as a string and is parsed back in onCreate.
        intent.putExtra(Constants.URI_PARCELABLE, sourceUri.toString());
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop_image);

        mainContext = this;

        Bundle extras = getIntent().getExtras();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setTitle("Recortar imágen");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        mCropView = findViewById(R.id.cropImageView);
        mCropView.setCropMode(CropImageView.CropMode.CIRCLE);

        rotateLeftBtn = findViewById(R.id.rotateLeftBtn);
        rotateLeftBtn.setOnClickListener(this);
        rotateRightBtn = findViewById(R.id.rotateRightBtn);
        rotateRightBtn.setOnClickListener(this);

        doneBtn = findViewById(R.id.doneBtn);
        doneBtn.setOnClickListener(this);

        progressBar = findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);

        // The source is loaded only while the view has no bitmap yet. The byte extra takes
        // precedence over the Uri. Extras are read without a null check, so the activity must be
        // started with one of the launch intents.
        if (mCropView.getImageBitmap() == null) {
            byte[] byteArrayP = extras.getByteArray(Constants.BITMAP_PARCELABLE);
            if (byteArrayP != null) {
                Bitmap bitmap = BitmapFactory.decodeByteArray(byteArrayP, 0, byteArrayP.length);
                mCropView.setImageBitmap(bitmap);
            } else if (extras.getString(Constants.URI_PARCELABLE) != null) {
                Uri imageUri = Uri.parse(extras.getString(Constants.URI_PARCELABLE));
                mCropView.setImageURI(imageUri);
            }
        }
    }


    public void cropImage() {

        // Without the permission, this call only requests it and does not crop; the crop starts on
        // a later call once permission is granted.
        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permission == PackageManager.PERMISSION_GRANTED) {
            progressBar.setVisibility(View.VISIBLE);
            // Disabling the button blocks a second crop while one is running. dismissProgress
            // enables it again after a crop error, a save error or a successful save.
            doneBtn.setEnabled(false);
            mCropView.startCrop(createSaveUri(), mCropCallback, mSaveCallback);
        } else {
            String[] PERMISSIONS_EXTERNAL_STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

            ActivityCompat.requestPermissions(this, PERMISSIONS_EXTERNAL_STORAGE, REQUEST_SAF_PICK_IMAGE);
            Log.v("aircab", "onSuccess");
        }
    }

    public Uri createSaveUri() {
        // The file name is fixed inside the cache directory, so each crop overwrites the previous
        // one.
        return Uri.fromFile(new File(getCacheDir(), "cropped"));
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.doneBtn:
                cropImage();
                break;

            case R.id.rotateLeftBtn:
                mCropView.rotateImage(CropImageView.RotateDegrees.ROTATE_M90D);
                break;

            case R.id.rotateRightBtn:
                mCropView.rotateImage(CropImageView.RotateDegrees.ROTATE_90D);
                break;
        }
    }

    private void dismissProgress() {
        progressBar.setVisibility(View.GONE);
        doneBtn.setEnabled(true);
    }

    private final LoadCallback mLoadCallback = new LoadCallback() {
        @Override
        public void onSuccess() {
            dismissProgress();
        }

        @Override
        public void onError(Throwable e) {
            dismissProgress();
        }
    };

    /**
     * A successful crop does nothing here; the progress bar stays up until the save callback runs.
     */
    private final CropCallback mCropCallback = new CropCallback() {
        @Override
        public void onSuccess(Bitmap cropped) {
        }

        @Override
        public void onError(Throwable e) {
            dismissProgress();
        }
    };

    /**
     * The delegate receives the saved Uri before the activity finishes.
     */
    private final SaveCallback mSaveCallback = new SaveCallback() {
        @Override
        public void onSuccess(Uri outputUri) {
            dismissProgress();
            if (delegate != null) {
                delegate.cropUriReady(outputUri);
                Log.v("aircab", "onSuccess delegate null");
            }
            Log.v("aircab", "onSuccess");
            finish();
        }

        @Override
        public void onError(Throwable e) {
            dismissProgress();
        }
    };

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The picked image is loaded only for this request code with RESULT_OK;
        // ensureUriPermission takes the Uri from the returned intent.
        if (requestCode == REQUEST_SAF_PICK_IMAGE && resultCode == RESULT_OK) {
            progressBar.setVisibility(View.VISIBLE);
            mCropView.startLoad(Utils.ensureUriPermission(this, data),
                    mLoadCallback);
        }
    }

    public interface CropImageActivityDelegate {
        void cropUriReady(Uri croppedUri);
    }
}

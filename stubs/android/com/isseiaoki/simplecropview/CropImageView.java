/*
 * Stand-in for the SimpleCropView library (not served): an ImageView that rotates its image and
 * crops it (circle mode: the centred square) to a PNG at a given Uri.
 */
package com.isseiaoki.simplecropview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.isseiaoki.simplecropview.callback.CropCallback;
import com.isseiaoki.simplecropview.callback.LoadCallback;
import com.isseiaoki.simplecropview.callback.SaveCallback;
import com.isseiaoki.simplecropview.util.Utils;

import java.io.OutputStream;

public class CropImageView extends ImageView {

    public enum CropMode {FIT_IMAGE, CIRCLE}

    public enum RotateDegrees {
        ROTATE_90D(90), ROTATE_M90D(-90);

        private final int value;

        RotateDegrees(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private CropMode cropMode = CropMode.FIT_IMAGE;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCropMode(CropMode mode) {
        cropMode = mode;
    }

    public Bitmap getImageBitmap() {
        Drawable drawable = getDrawable();
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
    }

    @Override
    public void setImageURI(Uri uri) {
        setImageBitmap(Utils.decodeSampledBitmapFromUri(getContext(), uri, Utils.getMaxSize()));
    }

    public void rotateImage(RotateDegrees degrees) {
        Bitmap source = getImageBitmap();
        if (source != null) {
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees.getValue());
            setImageBitmap(Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true));
        }
    }

    public Bitmap getCroppedBitmap() {
        Bitmap source = getImageBitmap();
        // Fit-image mode returns the whole bitmap here, whereas SimpleCropView returns only the
        // area inside the user's crop frame.
        if (source == null || cropMode == CropMode.FIT_IMAGE) {
            return source;
        }
        int side = Math.min(source.getWidth(), source.getHeight());
        // No crop frame can be moved, so the square is always centred and full-size; the library
        // also masks circle crops to a round bitmap, which is not done here.
        return Bitmap.createBitmap(source, (source.getWidth() - side) / 2, (source.getHeight() - side) / 2, side, side);
    }

    public void startLoad(final Uri source, final LoadCallback callback) {
        new Thread(() -> {
            try {
                final Bitmap bitmap = Utils.decodeSampledBitmapFromUri(getContext(), source, Utils.getMaxSize());
                main.post(() -> {
                    setImageBitmap(bitmap);
                    callback.onSuccess();
                });
            } catch (RuntimeException e) {
                main.post(() -> callback.onError(e));
            }
        }).start();
    }

    public void startCrop(final Uri saveUri, final CropCallback cropCallback, final SaveCallback saveCallback) {
        final Bitmap cropped = getCroppedBitmap();
        new Thread(() -> {
            if (cropped == null) {
                final Exception e = new IllegalStateException("No image to crop");
                main.post(() -> {
                    cropCallback.onError(e);
                    saveCallback.onError(e);
                });
                return;
            }
            main.post(() -> cropCallback.onSuccess(cropped));
            try (OutputStream out = getContext().getContentResolver().openOutputStream(saveUri)) {
                cropped.compress(Bitmap.CompressFormat.PNG, 100, out);
                main.post(() -> saveCallback.onSuccess(saveUri));
            } catch (Exception e) {
                main.post(() -> saveCallback.onError(e));
            }
        }).start();
    }
}

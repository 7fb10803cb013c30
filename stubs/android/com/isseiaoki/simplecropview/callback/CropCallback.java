/*
 * Stand-in for the SimpleCropView library (not served): an ImageView that rotates its image and
 * crops it (circle mode: the centred square) to a PNG at a given Uri.
 */
package com.isseiaoki.simplecropview.callback;

import android.graphics.Bitmap;

public interface CropCallback extends Callback {
    void onSuccess(Bitmap cropped);
}

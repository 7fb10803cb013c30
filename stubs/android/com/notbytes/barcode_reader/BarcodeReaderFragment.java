/*
 * Stand-in for the barcode reader library (not served), which wraps the camera, a device: no
 * preview is shown. What the camera would read reaches the listener through onBarcodeDetected.
 */
package com.notbytes.barcode_reader;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.google.android.gms.vision.barcode.Barcode;

import java.util.List;

public class BarcodeReaderFragment extends Fragment {

    public interface BarcodeReaderListener {
        void onScanned(Barcode barcode);

        void onScannedMultiple(List<Barcode> barcodes);

        void onBitmapScanned(SparseArray<Barcode> sparseArray);

        void onScanError(String errorMessage);

        void onCameraPermissionDenied();
    }

    private BarcodeReaderListener listener;
    private boolean scanning = true;
    private boolean flash;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    public void setListener(BarcodeReaderListener listener) {
        this.listener = listener;
    }

    public void setUseFlash(boolean flash) {
        this.flash = flash;
    }

    public boolean isUsingFlash() {
        return flash;
    }

    public void pauseScanning() {
        scanning = false;
    }

    public void resumeScanning() {
        scanning = true;
    }

    public boolean isScanning() {
        return scanning;
    }

    public void playBeep() {
    }

    /** The camera's part: a code it read. Ignored while scanning is paused. */
    public void onBarcodeDetected(Barcode barcode) {
        if (scanning && listener != null) {
            listener.onScanned(barcode);
        }
    }
}

/*
 * Hosts a BarcodeReaderFragment declared in its layout and relays a scanned code to the host
 * activity. onCreateView finds the child reader and registers this fragment as its listener.
 * onScanned beeps, pauses scanning and passes the value to BarcodeFragmentDelegate, so the host
 * must call resumeScanner to scan again. The host activity must implement the delegate, which is
 * held from onAttach until onDetach, and light and resumeScanner need the view to exist already.
 */
package com.brirator.aircabdriver.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.brirator.aircabdriver.R;
import com.google.android.gms.vision.barcode.Barcode;
import com.notbytes.barcode_reader.BarcodeReaderFragment;

import java.util.List;

public class BarcodeFragment extends Fragment implements BarcodeReaderFragment.BarcodeReaderListener {

    private BarcodeReaderFragment barcodeReader;
    private BarcodeFragmentDelegate delegate;

    private static final String TAG = "BarcodeFragment";

    /**
     * Flash state tracked locally and starting off. Each light() call flips it and sends the new
     * value to the reader.
     */
    private boolean isLightOn = false;

    public interface BarcodeFragmentDelegate {
        void passData(String data);
    }

    public static BarcodeFragment newInstance() {
        Bundle args = new Bundle();
        BarcodeFragment fragment = new BarcodeFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void light() {
        isLightOn = !isLightOn;
        barcodeReader.setUseFlash(isLightOn);
    }

    public void resumeScanner() {
        barcodeReader.resumeScanning();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_barcode, container, false);


        // The reader is a child fragment declared in fragment_barcode, so it is looked up in the
        // child fragment manager once the layout is inflated.
        barcodeReader = (BarcodeReaderFragment) getChildFragmentManager().findFragmentById(R.id.barcode_fragment);
        barcodeReader.setListener(this);

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            delegate = (BarcodeFragmentDelegate) getActivity();
            // barcodeReader is still null on the first attach, before onCreateView. The check only
            // re-registers the listener when the view already exists.
            if (barcodeReader != null)
                barcodeReader.setListener(this);
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + "se deben implementar las interfaces");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        delegate = null;
    }

    @Override
    public void onScanned(Barcode barcode) {
        Log.e(TAG, "onScanned: " + barcode.displayValue);
        // playing barcode reader beep sound
        barcodeReader.playBeep();
        // Scanning stays paused until resumeScanner is called.
        barcodeReader.pauseScanning();
        delegate.passData(barcode.displayValue);
    }


    @Override
    public void onScannedMultiple(List<Barcode> barcodes) {
        Log.e(TAG, "onScannedMultiple: " + barcodes.size());
        // Builds a comma-separated list with a trailing separator. For example, codes A and B give
        // "A, B, ".
        String codes = "";
        for (Barcode barcode : barcodes) {
            codes += barcode.displayValue + ", ";
        }
        Toast.makeText(getActivity(), "Barcodes: " + codes, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onBitmapScanned(SparseArray<Barcode> sparseArray) {

    }

    @Override
    public void onScanError(String errorMessage) {
        Log.e(TAG, "onScanError: " + errorMessage);
    }

    @Override
    public void onCameraPermissionDenied() {
        Toast.makeText(getActivity(), "Camera permission denied!", Toast.LENGTH_LONG).show();
    }
}

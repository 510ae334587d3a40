/*
 * Runs a one-shot preview loop. The camera opens in onResume and closes in onPause or when the
 * surface goes away. Each frame is asked for with setOneShotPreviewCallback, so at most one frame
 * is being decoded. A worker thread decodes the frame. A miss re-arms the callback; a hit sends
 * the text and ends the screen. The decoding and done flags change only on the main thread, since
 * the camera is opened there. This keeps a late decode from acting after scanning has ended.
 */
package com.dalmelia.apdemo.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.dalmelia.apdemo.service.DalmeliaService;
import com.dalmelia.apdemo.util.LogMgr;
import com.dalmelia.apdemo.util.Utils;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

/**
 * QR code scanner. Reads preview frames of the back camera, decodes them on a worker thread and
 * hands the text to DalmeliaService by the local broadcast send_qr_message.
 */
public class ScanActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    /**
     * Told when the user leaves the scanner without a result.
     */
    public interface WifiCallback {
        void nextBack();
    }

    /**
     * Matched in onRequestPermissionsResult; results for any other code are ignored.
     */
    private static final int REQUEST_CAMERA = 1;

    private Camera camera;
    private SurfaceHolder surfaceHolder;
    /**
     * True from the moment a frame is handed to the worker until its result is back on the main
     * thread.
     */
    private boolean decoding = false;
    /**
     * Once set by a result or a cancel, openCamera, onPreviewFrame and onDecoded all return at
     * once.
     */
    private boolean done = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Utils.getResourceIdByName("R.layout.activity_scan"));
        SurfaceView surfaceView = (SurfaceView) findViewById(Utils.getResourceIdByName("R.id.preview_view"));
        surfaceView.getHolder().addCallback(this);
        // Until the grant arrives, openCamera called from onResume returns early. The permission
        // result then opens the camera.
        if (!hasCameraPermission()) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        openCamera();
    }

    @Override
    protected void onPause() {
        // Released before super.onPause so the camera is free for other apps; onResume opens it
        // again.
        closeCamera();
        super.onPause();
    }

    private boolean hasCameraPermission() {
        return Build.VERSION.SDK_INT < 23
                || checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CAMERA) {
            return;
        }
        // An empty result array counts as a denial and cancels the scan.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        } else {
            Toast.makeText(this, Utils.getResourceIdByName("R.string.txt_no_camera_permission"), Toast.LENGTH_LONG).show();
            cancel();
        }
    }

    /**
     * Preview frames flow once a surface is set, here or later in surfaceCreated.
     */
    private void openCamera() {
        // onResume, surfaceCreated and the permission result can each call this, so a camera
        // already open is kept.
        if (camera != null || done || !hasCameraPermission()) {
            return;
        }
        try {
            camera = Camera.open();
            // On the first resume the surface may not exist yet; surfaceCreated attaches it later.
            if (surfaceHolder != null) {
                camera.setPreviewDisplay(surfaceHolder);
            }
            camera.startPreview();
            // Asks for a single frame; onPreviewFrame re-arms it after a frame with no code.
            camera.setOneShotPreviewCallback(this);
        } catch (Exception e) {
            LogMgr.e("ScanActivity openCamera " + e);
            // Releases a camera that opened but failed to start, so a later call can try again.
            closeCamera();
        }
    }

    private void closeCamera() {
        if (camera != null) {
            // Clears any frame callback before release so none arrives on a released camera.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
        // With no camera yet, openCamera now finds this holder and attaches it itself.
        if (camera == null) {
            openCamera();
            return;
        }
        try {
            camera.setPreviewDisplay(holder);
        } catch (IOException e) {
            LogMgr.e("ScanActivity setPreviewDisplay " + e);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Cleared first so a later openCamera starts without a destroyed surface.
        surfaceHolder = null;
        closeCamera();
    }

    @Override
    public void onPreviewFrame(final byte[] data, Camera cam) {
        // Frames that arrive during a decode, after done, or without a buffer are dropped, and no
        // new callback is armed.
        if (decoding || done || data == null) {
            return;
        }
        decoding = true;
        // The size is read here because the worker thread gets only the byte array.
        Camera.Size size = cam.getParameters().getPreviewSize();
        final int width = size.width;
        final int height = size.height;
        new Thread() {
            public void run() {
                final String text = decode(data, width, height);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Cleared on the main thread, the same thread that sets it in
                        // onPreviewFrame.
                        decoding = false;
                        if (text != null) {
                            onDecoded(text);
                        } else if (camera != null) {
                            camera.setOneShotPreviewCallback(ScanActivity.this);
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * Decodes the Y plane of an NV21 frame; null when the frame holds no readable QR code.
     */
    private static String decode(byte[] data, int width, int height) {
        try {
            // Uses the whole frame with no crop or flip. Only the first width*height bytes are
            // read as luminance: 640x480 reads 307200 bytes.
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height,
                    0, 0, width, height, false);
            Result result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)));
            return result.getText();
        } catch (Exception e) {
            // Frames with no code, or with one that fails to decode, return null and the next
            // frame is tried.
            return null;
        }
    }

    private void onDecoded(String text) {
        // A result arriving after a cancel or an earlier hit is dropped.
        if (done) {
            return;
        }
        done = true;
        // Only the text before the first comma is logged.
        LogMgr.d("ScanActivity result = " + text.split(",")[0]);
        closeCamera();
        Intent intent = new Intent(DalmeliaService.SEND_QR_MESSAGE);
        intent.putExtra("result", text);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        cancel();
    }

    /**
     * The user left without a code: the service reports it as failure 7.
     */
    private void cancel() {
        // Set first so a decode still running drops its result when it returns.
        done = true;
        // The static service field may be null; the screen then just closes.
        WifiCallback callback = DalmeliaService.service;
        if (callback != null) {
            callback.nextBack();
        }
        finish();
    }
}

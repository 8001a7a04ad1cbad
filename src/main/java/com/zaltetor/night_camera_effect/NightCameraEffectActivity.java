/*
 * Main camera screen: it builds a CameraRenderer for the display rotation, attaches it to a GLES 2
 * surface view and wires the snap and gallery buttons. The preview starts only after
 * onPermissionGranted reports the camera permission. onPause stops and releases the camera, so the
 * next preview opens a fresh session.
 */
package com.zaltetor.night_camera_effect;

import android.Manifest;
import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.Display;
import android.view.WindowManager;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.AdRequest;

public class NightCameraEffectActivity extends PermissionActivity {

    CameraRenderer renderer;
    private GLSurfaceView glView;

    @Override
    protected final void onPermissionGranted(String permission) {

        if (permission.equals(Manifest.permission.CAMERA)) {

            // Setting the flag first makes later onSurfaceChanged calls restart the preview, such
            // as after the surface is recreated.
            renderer.previewRequested = true;
            renderer.startPreview();

        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.main);

        final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();

        renderer = new CameraRenderer(this, display.getRotation());
        glView = (GLSurfaceView) findViewById(R.id.renderView);
        // The client version has to be set before setRenderer, which starts the GL thread.
        glView.setEGLContextClientVersion(2);
        glView.setRenderer(renderer);

        ((AdView) findViewById(R.id.adViewMain)).loadAd(new AdRequest.Builder()
                .tagForChildDirectedTreatment(false)
                .addTestDevice(getString(R.string.test_device))
                .build());

        findViewById(R.id.button_snap).setOnClickListener(new SnapClickListener(this));
        findViewById(R.id.button_view).setOnClickListener(new ViewClickListener(this));

        final String[] requiredPermissions = { Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE };
        final String[] deniedMessages = { getString(R.string.camera_deny_message), getString(R.string.storage_deny_message) };
        // The messages are listed in the same order as the permissions.
        checkPermissions(requiredPermissions, deniedMessages);

    }

    @Override
    protected void onPause() {

        super.onPause();

        glView.onPause();

        // There is nothing to release if no preview was started or the camera was already
        // released.
        if(renderer.camera == null)
            return;

        renderer.camera.camera.stopPreview();
        renderer.camera.camera.release();
        // Clearing the field makes StartPreviewTask open a new CameraSession next time.
        renderer.camera = null;

    }

    @Override
    protected void onResume() {

        super.onResume();

        // The GL view's surface callbacks restart the preview, not this method: onSurfaceChanged
        // does it when previewRequested is set.
        glView.onResume();

    }

}

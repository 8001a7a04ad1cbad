/*
 * Opens the default camera as the object is built and caches its supported preview sizes; when
 * Camera.open() returns null, the constructor throws instead.
 */
package com.zaltetor.night_camera_effect;

import android.hardware.Camera;

import java.util.List;

final class CameraSession {

    final Camera camera = Camera.open();
    final List<Camera.Size> previewSizes;

    public CameraSession() throws CameraUnavailableException {

        if(this.camera == null)
            throw new CameraUnavailableException(this);

        this.previewSizes = this.camera.getParameters().getSupportedPreviewSizes();

    }

}

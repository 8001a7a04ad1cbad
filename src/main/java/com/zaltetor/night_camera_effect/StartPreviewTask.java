/*
 * Opens the camera if needed and restarts its preview into the renderer's SurfaceTexture, at a
 * preview size picked against the current surface size. It runs on the main thread, posted by
 * CameraRenderer.startPreview. A missing camera shows a toast; an IOException from
 * setPreviewTexture is printed and the preview stays stopped.
 */
package com.zaltetor.night_camera_effect;

import android.hardware.Camera;
import android.widget.Toast;

import java.io.IOException;
import java.util.List;

final class StartPreviewTask implements Runnable {

    final CameraRenderer renderer;

    StartPreviewTask(CameraRenderer renderer) {
        this.renderer = renderer;
    }

    @Override
    public final void run() {

        try {

            // The session is reused across restarts; onPause releases it and sets it to null.
            if (renderer.camera == null)
                renderer.camera = new CameraSession();

            try {

                // The preview has to be stopped before its size can change.
                renderer.camera.camera.stopPreview();

                final List<Camera.Size> sizes = renderer.camera.previewSizes;
                Camera.Size optimalSize = null;

                // targetRatio is the surface aspect ratio; for example, 1080x1920 gives 0.5625.
                final double aspectTol = 0.1, targetRatio = (double) renderer.width / renderer.height;
                double minHeightDiff = Double.MAX_VALUE;

                // Prefer sizes matching the surface aspect ratio, then any not too wide, then any at all
                for (Camera.Size s : sizes) {

                    final double sizeRatio = (double) s.width / s.height;

                    // First pass: skip sizes wider than 1.5 times the surface or whose ratio is
                    // off by more than 0.1. With a 1080x1920 surface, 1920x1080 has a width ratio
                    // of 1.78, so it is skipped.
                    if ((double) s.width / renderer.width > 1.5 || Math.abs(sizeRatio - targetRatio) > aspectTol)
                        continue;

                    // Of the remaining sizes, the one whose height is closest to the surface
                    // height wins; on a tie the earlier size stays, because the test is strict.
                    if (Math.abs(s.height - renderer.height) < minHeightDiff) {
                        optimalSize = s;
                        minHeightDiff = Math.abs(s.height - renderer.height);
                    }

                }

                // Second pass drops the aspect test but keeps the width cap.
                if (optimalSize == null) {

                    minHeightDiff = Double.MAX_VALUE;

                    for (Camera.Size s : sizes) {

                        if ((double) s.width / renderer.width > 1.5)
                            continue;

                        if (Math.abs(s.height - renderer.height) < minHeightDiff) {
                            optimalSize = s;
                            minHeightDiff = Math.abs(s.height - renderer.height);
                        }

                    }

                }

                // Last pass takes the closest height with no filter, so a size is chosen whenever
                // the list is non-empty.
                if (optimalSize == null) {

                    minHeightDiff = Double.MAX_VALUE;

                    for (Camera.Size s : sizes) {

                        if (Math.abs(s.height - renderer.height) < minHeightDiff) {
                            optimalSize = s;
                            minHeightDiff = Math.abs(s.height - renderer.height);
                        }

                    }

                }

                final Camera.Parameters parameters = renderer.camera.camera.getParameters();
                parameters.setPreviewSize(optimalSize.width, optimalSize.height);
                renderer.camera.camera.setParameters(parameters);
                // Binds the camera output to the texture made in onSurfaceCreated, whose new
                // frames trigger onFrameAvailable.
                renderer.camera.camera.setPreviewTexture(renderer.surfaceTexture);
                renderer.camera.camera.startPreview();

            } catch (IOException ioEx) {
                ioEx.printStackTrace();
            }

        }

        catch (CameraUnavailableException cameraEx) {

            Toast.makeText(renderer.context, R.string.camera_fail, Toast.LENGTH_LONG).show();

        }

    }

}

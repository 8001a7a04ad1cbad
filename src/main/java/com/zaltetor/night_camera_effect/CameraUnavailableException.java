/*
 * Checked exception that CameraSession throws when no camera opened; it holds the session that
 * failed.
 */
package com.zaltetor.night_camera_effect;

public final class CameraUnavailableException extends Exception {

    final CameraSession session;

    public CameraUnavailableException(CameraSession session) {
        super();
        this.session = session;
    }

}

/*
 * Snap button handler: it marks a capture as pending, for the renderer's next onDrawFrame to read
 * back and save, and plays the preloaded shutter click.
 */
package com.zaltetor.night_camera_effect;

import android.media.MediaActionSound;
import android.view.View;

final class SnapClickListener implements View.OnClickListener {

    final NightCameraEffectActivity activity;

    SnapClickListener(NightCameraEffectActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {

        activity.renderer.capturePending = true;

        activity.renderer.shutterSound.play(MediaActionSound.SHUTTER_CLICK);

    }

}

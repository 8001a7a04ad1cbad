/*
 * Gallery button handler: it opens ImageViewer, which shows the saved .jpg images, on top of the
 * camera activity.
 */
package com.zaltetor.night_camera_effect;

import android.content.Intent;
import android.view.View;

final class ViewClickListener implements View.OnClickListener {

    final NightCameraEffectActivity activity;

    ViewClickListener(NightCameraEffectActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {

        final Intent intent = new Intent(activity, ImageViewer.class);
        activity.startActivity(intent);

    }

}

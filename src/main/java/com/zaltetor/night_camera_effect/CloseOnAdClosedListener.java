/*
 * Ad listener whose only action is to finish the given ImageViewer when the ad it watches is
 * closed.
 */
package com.zaltetor.night_camera_effect;

import com.google.android.gms.ads.AdListener;

final class CloseOnAdClosedListener extends AdListener {

    final ImageViewer viewer;

    CloseOnAdClosedListener(ImageViewer viewer) {
        this.viewer = viewer;
    }

    @Override
    public final void onAdClosed() {

        viewer.finish();

    }

}

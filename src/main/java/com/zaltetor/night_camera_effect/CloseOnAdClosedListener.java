package com.zaltetor.night_camera_effect;

import com.google.android.gms.ads.a_2;

/**
 * Finishes the ImageViewer it was built with when its callback fires.
 */
final class CloseOnAdClosedListener extends a_2 {

    final ImageViewer viewer;

    CloseOnAdClosedListener(ImageViewer viewer) {
        this.viewer = viewer;
    }

    @Override
    public final void c() {

        viewer.finish();

    }

}

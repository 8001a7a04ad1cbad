/*
 * Interface an activity implements to learn which tagged dialog was confirmed or cancelled.
 */
package com.zaltetor.night_camera_effect;

public interface DialogCallback {

    void onDialogCancelled(String tag);

    void onDialogConfirmed(String tag);

}

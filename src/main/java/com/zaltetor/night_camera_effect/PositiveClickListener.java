/*
 * Handles the positive button of a ConfirmDialog. It casts the hosting activity to DialogCallback,
 * reports the confirmation with the dialog's tag, then dismisses; the host must implement
 * DialogCallback or the cast throws.
 */
package com.zaltetor.night_camera_effect;

import android.content.DialogInterface;

final class PositiveClickListener implements DialogInterface.OnClickListener {

    final ConfirmDialog dialog;

    PositiveClickListener(ConfirmDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {

        final DialogCallback caller = (DialogCallback) dialog.getActivity();
        caller.onDialogConfirmed(dialog.getTag());
        dialogInterface.dismiss();

    }

}

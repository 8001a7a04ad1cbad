/*
 * Two-button confirmation dialog fragment whose four texts are kept in its argument bundle.
 * newInstance fills the bundle, and onCreateDialog reads it back and wires listeners that report
 * the choice to the hosting activity.
 */
package com.zaltetor.night_camera_effect;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

public final class ConfirmDialog extends DialogFragment {

    @Override

    public final Dialog onCreateDialog(Bundle savedInstanceState) {

        final Bundle args = getArguments();

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(args.getString("title"));

        // Message, positive button and negative button
        builder.setMessage(args.getString("message"));
        // The listeners report through DialogCallback, identifying this dialog by its fragment
        // tag.
        builder.setPositiveButton(args.getString("positive"), new PositiveClickListener(this));
        builder.setNegativeButton(args.getString("negative"), new NegativeClickListener(this));

        return builder.create();

    }

    /**
     * The negative label comes before the positive one in the parameters; each is stored under the
     * key that onCreateDialog reads.
     */
    public static ConfirmDialog newInstance(final String title, final String message, final String negative, final String positive) {

        final Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        args.putString("negative", negative);
        args.putString("positive", positive);

        final ConfirmDialog frag = new ConfirmDialog();
        frag.setArguments(args);
        return frag;

    }

}

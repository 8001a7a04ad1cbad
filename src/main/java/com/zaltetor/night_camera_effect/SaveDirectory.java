/*
 * Returns the Night_Cam folder under the public Pictures directory and creates it when it is
 * missing. If that creation fails, it shows a toast and returns null, so callers must handle null.
 */
package com.zaltetor.night_camera_effect;

import android.content.Context;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;

final class SaveDirectory {

    static File getSaveDirectory(Context context) {

        final File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath(), "Night_Cam");

        if (!dir.exists() && (!dir.mkdirs() || !dir.isDirectory())) {

            Toast.makeText(context, R.string.dir_error, Toast.LENGTH_LONG).show();
            return null;

        }

        return dir;

    }

}

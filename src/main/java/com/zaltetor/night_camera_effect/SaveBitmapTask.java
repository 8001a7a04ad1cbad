/*
 * Runs on the main thread after a capture. It writes the bitmap as a JPEG into the save directory
 * under a time-stamped name, then registers the file in the MediaStore image table so that gallery
 * apps can list it. A write failure shows a toast and skips the registration.
 */
package com.zaltetor.night_camera_effect;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

final class SaveBitmapTask implements Runnable {

    final CameraRenderer renderer;
    final Bitmap bitmap;

    SaveBitmapTask(CameraRenderer renderer, Bitmap bitmap) {
        this.renderer = renderer;
        this.bitmap = bitmap;
    }

    @Override
    public final void run() {

        final Context ctx = renderer.context;

        // Milliseconds in the name keep captures taken in the same second apart, and the .jpg
        // suffix is what JpgFilter lists in the viewer.
        final String fileName = String.format("NIGHT_CAM_%s.jpg", new SimpleDateFormat("yyyy_MM_dd_hh_mm_ss_SSS").format(new Date()));

        final File outFile = new File(SaveDirectory.getSaveDirectory(ctx), fileName);

        try {

            final OutputStream os = new BufferedOutputStream(new FileOutputStream(outFile));
            try {
                // Quality is 90 on the 0 to 100 JPEG scale; flush pushes the buffered bytes out,
                // and the finally block closes the stream even if compress throws.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, os);
                os.flush();
            } finally {
                os.close();
            }

        } catch (IOException ioEx) {

            Toast.makeText(ctx, R.string.file_write_error, Toast.LENGTH_LONG).show();
            return;

        }

        // A single timestamp is used for all the date columns: date taken takes milliseconds, date
        // added and modified take seconds.
        final long dateTaken = System.currentTimeMillis();

        final ContentResolver cr = ctx.getContentResolver();

        final ContentValues content = new ContentValues();
        content.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        content.put(MediaStore.Images.ImageColumns.DATA, outFile.getAbsolutePath());

        content.put(MediaStore.Images.ImageColumns.DATE_TAKEN, dateTaken);
        content.put(MediaStore.MediaColumns.DATE_ADDED, dateTaken / 1000);
        content.put(MediaStore.MediaColumns.DATE_MODIFIED, dateTaken / 1000);
        // The size is read after the stream has closed, so it is the size of the finished file.
        content.put(MediaStore.MediaColumns.SIZE, outFile.length());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

            // The bitmap's dimensions are the surface size that onDrawFrame read back.
            content.put(MediaStore.MediaColumns.WIDTH, bitmap.getWidth());
            content.put(MediaStore.MediaColumns.HEIGHT, bitmap.getHeight());

        }

        // The DATA column holds the absolute path, the same path that ImageViewer's delete uses to
        // match rows.
        cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, content);

    }

}

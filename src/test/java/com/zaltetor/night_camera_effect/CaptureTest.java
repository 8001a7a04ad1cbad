/*
 * Robolectric tests of taking a picture. A Snap tap leaves a capture pending, and the next
 * onDrawFrame, run on a plain thread as the GL thread would be, reads the frame through GlesShadow
 * and hands the saving to the main looper. A good frame must end up as one upright JPEG in the
 * save folder, one shutter sound and one media-store row, while an empty surface must toast and
 * save nothing. Every test starts from a launched camera screen whose surface was created, with
 * the media provider removed so that the content resolver records inserts.
 */
package com.zaltetor.night_camera_effect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaActionSound;
import android.os.Looper;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaActionSound;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = GlesShadow.class)
public class CaptureTest {

    private NightCameraEffectActivity activity;

    @Before
    public void launchAndCreateSurface() {
        // The app targets 23, where the media store takes a _data row; drop the scoped-storage fake.
        ShadowContentResolver.registerProviderInternal("media", null);
        // No camera answer is given here, so capturing in these tests relies only on the GL frame.
        activity = CameraScreenTest.launch().get();
        // Runs the surface setup that comes before any drawing, with the shader calls answered by
        // GlesShadow.
        activity.renderer.onSurfaceCreated(null, null);
    }

    /** Taps Snap, then draws the next frame on a thread without a looper, as the GL thread does, and
     * runs what it posted. */
    private void snapAndDraw() throws InterruptedException {
        activity.findViewById(R.id.button_snap).performClick();
        // join() makes sure the draw has finished before the main looper runs whatever it posted.
        final Thread glThread = new Thread(() -> activity.renderer.onDrawFrame(null));
        glThread.start();
        glThread.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void snapSavesTheDrawnFrameUprightAsJpegAndMediaStoreRow() throws Exception {
        activity.renderer.onSurfaceChanged(null, 16, 16);
        // GL rows come bottom first, each pixel R,G,B,A bytes: the lower half red, the upper blue.
        GlesShadow.frame = new int[16 * 16];
        // Worked: the first 8 x 16 = 128 ints are the first eight rows, which GL lists bottom
        // first, so they form the red lower half and the other 128 form the blue upper half.
        for (int i = 0; i < GlesShadow.frame.length; i++)
            GlesShadow.frame[i] = i < 8 * 16 ? 0xFF0000FF : 0xFFFF0000;

        snapAndDraw();

        assertEquals(1, ShadowMediaActionSound.getPlayCount(MediaActionSound.SHUTTER_CLICK));
        // A cleared flag means the following frame will not capture again.
        assertFalse(activity.renderer.capturePending);
        final File[] saved = SaveDirectory.getSaveDirectory(activity).listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName(), saved[0].getName().matches("NIGHT_CAM_[0-9_]+\\.jpg"));
        assertTrue(saved[0].getParentFile().getPath().endsWith("Pictures/Night_Cam"));

        final byte[] jpeg = Files.readAllBytes(saved[0].toPath());
        final Bitmap image = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(16, image.getWidth());
        assertEquals(16, image.getHeight());
        // Row 3 lies in the top half of the saved image and row 12 in the bottom, so a frame saved
        // without flipping would swap these colours; the limits are loose because JPEG is lossy.
        final int top = image.getPixel(8, 3), bottom = image.getPixel(8, 12);
        assertTrue(Integer.toHexString(top), Color.blue(top) > 200 && Color.red(top) < 60);
        assertTrue(Integer.toHexString(bottom), Color.red(bottom) > 200 && Color.blue(bottom) < 60);

        final List<ShadowContentResolver.InsertStatement> rows = shadowOf(activity.getContentResolver()).getInsertStatements();
        assertEquals(1, rows.size());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, rows.get(0).getUri());
        // The row points at the file by its absolute path in the _data column.
        assertEquals(saved[0].getAbsolutePath(), rows.get(0).getContentValues().getAsString(MediaStore.Images.ImageColumns.DATA));
        assertEquals("image/jpeg", rows.get(0).getContentValues().getAsString(MediaStore.Images.Media.MIME_TYPE));
        assertEquals(saved[0].length(), (long) rows.get(0).getContentValues().getAsLong(MediaStore.MediaColumns.SIZE));
        // Date taken is in milliseconds, date added and modified in seconds
        final long taken = rows.get(0).getContentValues().getAsLong(MediaStore.Images.ImageColumns.DATE_TAKEN);
        // Integer division, so a taken time of 12345 ms must give 12 s.
        assertEquals(taken / 1000, (long) rows.get(0).getContentValues().getAsLong(MediaStore.MediaColumns.DATE_ADDED));
        assertEquals(taken / 1000, (long) rows.get(0).getContentValues().getAsLong(MediaStore.MediaColumns.DATE_MODIFIED));
    }

    @Test
    public void zeroSizeSurfaceToastsAndSavesNothing() throws InterruptedException {
        // A 0 x 0 surface leaves nothing to read, so GlesShadow answers with an empty frame.
        activity.renderer.onSurfaceChanged(null, 0, 0);
        GlesShadow.frame = new int[0];

        snapAndDraw();

        // A failed bitmap creation must show create_bitmap_failed, still clear the pending flag,
        // and leave both the folder and the media store untouched.
        assertEquals(activity.getString(R.string.create_bitmap_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.renderer.capturePending);
        assertEquals(0, SaveDirectory.getSaveDirectory(activity).listFiles().length);
        assertTrue(shadowOf(activity.getContentResolver()).getInsertStatements().isEmpty());
    }

}

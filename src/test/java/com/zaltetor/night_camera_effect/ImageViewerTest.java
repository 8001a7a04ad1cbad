/*
 * Robolectric tests of the picture viewer that the camera screen's View button opens. Each test
 * empties the save folder, writes real JPEGs into it with openViewer(), and starts the viewer from
 * the exact intent the button fired, so the viewer reads that same folder. The slider's page count
 * and current file are reached by reflection, and tap() drives menu items through the action bar
 * toolbar and reports whether one was handled. Picasso decodes off the main thread, so
 * letTimePass() alternates real sleeps with main-looper time.
 */
package com.zaltetor.night_camera_effect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.daimajia.slider.library.SliderAdapter;
import com.daimajia.slider.library.SliderLayout;
import com.google.android.gms.ads.InterstitialAd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageViewerTest {

    /**
     * Set in newProcess; viewer and slider are set by openViewer.
     */
    private File dir;
    private ImageViewer viewer;
    private SliderLayout slider;

    @Before
    public void newProcess() {
        // The app targets 23, where the media store deletes by _data; drop the scoped-storage fake.
        ShadowContentResolver.registerProviderInternal("media", null);
        // The same folder that the app saves to and the viewer reads.
        dir = SaveDirectory.getSaveDirectory(RuntimeEnvironment.getApplication());
        // The folder outlives a test in this JVM
        for (File file : dir.listFiles())
            assertTrue(file.delete());
    }

    /** Saves real JPEGs under the given names, then opens the viewer with the View button. */
    private void openViewer(String... names) throws Exception {
        // Each name becomes a 32 x 32 green JPEG at quality 90, so decoding has real image data;
        // the name's extension changes only the file name, never the content.
        for (String name : names) {
            final Bitmap bitmap = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(0xFF00FF00);
            try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
        final NightCameraEffectActivity camera = CameraScreenTest.launch().get();
        camera.findViewById(R.id.button_view).performClick();
        // The viewer is built from the intent that the View tap recorded, once that intent is
        // checked to target ImageViewer.
        final Intent intent = shadowOf(camera).getNextStartedActivity();
        assertEquals(ImageViewer.class.getName(), intent.getComponent().getClassName());
        shadowOf(camera).clearNextStartedActivities();
        viewer = Robolectric.buildActivity(ImageViewer.class, intent).setup().get();
        slider = (SliderLayout) viewer.findViewById(R.id.slider);
    }

    private int pages() {
        // Counts pages through the adapter returned by the slider's getRealAdapter, called by
        // reflection.
        return ReflectionHelpers.<SliderAdapter>callInstanceMethod(slider, "getRealAdapter").getCount();
    }

    private File shownFile() {
        // Reads the mFile field of the slide now showing, which is the file the menu is expected
        // to act on.
        return ReflectionHelpers.getField(slider.getCurrentSlider(), "mFile");
    }

    /** Taps a menu item as the action bar's overflow does. */
    private boolean tap(int itemId) {
        final Toolbar bar = (Toolbar) viewer.findViewById(android.support.v7.appcompat.R.id.action_bar);
        // performIdentifierAction returns false when nothing handles the item, which is how the
        // tests see that a menu item was refused.
        return bar.getMenu().performIdentifierAction(itemId, 0);
    }

    private static void collect(View view, List<ImageView> images) {
        // Depth-first walk that gathers every slide ImageView under the given view.
        if (view instanceof ImageView && view.getId() == com.daimajia.slider.library.R.id.daimajia_slider_image)
            images.add((ImageView) view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), images);
    }

    /** Picasso decodes on its own threads and posts back to the main looper. */
    private static void letTimePass(int millis) throws InterruptedException {
        // Worked: 2000 ms makes 40 rounds, each sleeping 50 ms of real time for the decode threads
        // and advancing the main looper by 100 ms so that their posts and any timers run.
        for (int i = 0; i < millis / 50; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private AlertDialog tapDelete() {
        assertTrue(tap(R.id.delete));
        shadowOf(Looper.getMainLooper()).idle();
        // Once the tap's posted work has run, the confirm dialog is the latest dialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void viewShowsOnePagePerJpgInListingOrder() throws Exception {
        final List<String> jpgs = Arrays.asList("NIGHT_CAM_1.jpg", "NIGHT_CAM_2.JPG", "NIGHT_CAM_3.jpg");
        // other.jpeg, other.png and a file named just jpg must not become pages, and
        // NIGHT_CAM_2.JPG shows that the extension check ignores case.
        openViewer("NIGHT_CAM_1.jpg", "NIGHT_CAM_2.JPG", "NIGHT_CAM_3.jpg", "other.jpeg", "other.png", "jpg");

        // The folder listing's order is unspecified, so the expected order is taken from
        // dir.list() filtered down to the three picture names.
        final List<String> listed = new ArrayList<>(Arrays.asList(dir.list()));
        listed.retainAll(jpgs);
        assertEquals(3, listed.size());
        for (int i = 0; i < listed.size(); i++) {
            slider.setCurrentPosition(i);
            assertEquals(listed.get(i), shownFile().getName());
        }
        // The pager indicator must be the library's default centre-bottom one.
        assertEquals(com.daimajia.slider.library.R.id.default_center_bottom_indicator, slider.getPagerIndicator().getId());
        letTimePass(2000);
        final List<ImageView> pages = new ArrayList<>();
        collect(slider, pages);
        // A non-empty list keeps the loop below from passing without checking anything.
        assertFalse(pages.isEmpty());
        for (ImageView page : pages)
            assertNotNull(page.getDrawable());
    }

    @Test
    public void menuEditsAndSharesTheShownImageOrToastsWithoutAnApp() throws Exception {
        openViewer("NIGHT_CAM_1.jpg", "NIGHT_CAM_2.jpg");
        slider.setCurrentPosition(1);
        // The second picture is current, so edit and share must both carry its file URI.
        final Uri shown = Uri.fromFile(shownFile());

        assertTrue(tap(R.id.edit));
        final Intent edit = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        assertEquals(shown, edit.getData());
        assertEquals("image/*", edit.getType());

        assertTrue(tap(R.id.share));
        final Intent chooser = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share picture", chooser.getStringExtra(Intent.EXTRA_TITLE));
        final Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(shown, send.getParcelableExtra(Intent.EXTRA_STREAM));

        // With activity checking on, starting an intent that no app resolves fails, so share
        // reports itself unhandled and shows the no_activity toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertFalse(tap(R.id.share));
        assertEquals(viewer.getString(R.string.no_activity), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deleteConfirmedLaterRemovesThePictureShownAtTheTap() throws Exception {
        openViewer("NIGHT_CAM_1.jpg", "NIGHT_CAM_2.jpg", "NIGHT_CAM_3.jpg");
        slider.setCurrentPosition(1);
        // The file is taken before the tap, because the confirmation comes later and must still
        // delete this one.
        final File shown = shownFile();

        final AlertDialog dialog = tapDelete();
        assertEquals("Delete picture", ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals(viewer.getString(R.string.delete_message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("Cancel", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // The user reads the question for a while before answering
        letTimePass(2000);
        // Confirming deletes that file, drops it from the pages and issues one media-store delete
        // whose selection argument is the file's absolute path.
        click(dialog, DialogInterface.BUTTON_POSITIVE);

        assertFalse(shown.exists());
        assertEquals(2, dir.list().length);
        assertEquals(2, pages());
        final ShadowContentResolver.DeleteStatement row = shadowOf(viewer.getContentResolver()).getDeleteStatements().get(0);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row.getUri());
        assertArrayEquals(new String[]{shown.getAbsolutePath()}, row.getSelectionArgs());

        // The page shown now and the file the menu acts on are still the same picture
        assertTrue(tap(R.id.share));
        final Intent send = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(shownFile()), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(shownFile().exists());
    }

    @Test
    public void cancelKeepsThePictureAndAFailedDeleteToasts() throws Exception {
        openViewer("NIGHT_CAM_1.jpg", "NIGHT_CAM_2.jpg");
        final File shown = shownFile();

        click(tapDelete(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(shown.exists());

        final AlertDialog dialog = tapDelete();
        // Removing the file behind the viewer's back before confirming makes the delete fail: a
        // delete_fail toast appears, both pages stay, and no media-store delete is made.
        assertTrue(shown.delete());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(viewer.getString(R.string.delete_fail), ShadowToast.getTextOfLatestToast());
        assertEquals(2, pages());
        assertTrue(shadowOf(viewer.getContentResolver()).getDeleteStatements().isEmpty());
    }

    @Test
    public void afterTheLastPictureIsDeletedTheMenuIsNotHandled() throws Exception {
        openViewer("NIGHT_CAM_1.jpg");
        // Deleting the only picture leaves no pages, after which edit and delete are refused and
        // nothing is started.
        click(tapDelete(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, dir.list().length);

        assertFalse(tap(R.id.edit));
        assertFalse(tap(R.id.delete));
        assertNull(shadowOf(viewer).getNextStartedActivity());
    }

    @Test
    public void backShowsTheLoadedInterstitialWhoseCloseFinishesTheViewerOrFinishesWithoutOne() throws Exception {
        openViewer();
        // The viewer's own interstitial counts as loaded once loadAd was called, and its show()
        // calls onAdClosed at once, so back must end with the viewer finishing.
        viewer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(viewer.isFinishing());

        openViewer();
        // An interstitial that never loaded, as when offline
        ReflectionHelpers.setField(viewer, "interstitialAd", new InterstitialAd(viewer));
        // A fresh InterstitialAd never had loadAd called, so isLoaded() is false and back must
        // finish without showing it.
        viewer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(viewer.isFinishing());
    }

}

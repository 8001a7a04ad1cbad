package com.zaltetor.night_camera_effect;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.DefaultSliderView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.util.Arrays;

/**
 * Slider over the JPEG files in the save directory. It also receives the result of the delete
 * confirmation dialog.
 */
public class ImageViewer extends AppCompatActivity implements DialogCallback {

    private SliderLayout slider;
    private File[] imageFiles;
    private InterstitialAd interstitialAd;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_viewer);

        slider = (SliderLayout) findViewById(R.id.slider);

        final JpgFilter filter = new JpgFilter();

        final File saveDir = SaveDirectory.getSaveDirectory(this);
        // imageFiles is null when the directory can't be created or listed. The menu handler
        // checks for null and empty before indexing it.
        imageFiles = saveDir == null ? null : saveDir.listFiles(filter);

        // Views are appended in array order, so page i of the slider shows imageFiles[i]. The menu
        // and delete handlers rely on that.
        if (imageFiles != null) {
            for (File imgFile : imageFiles) {

                // Build a slider view for the image file and append it to the slider's adapter
                final BaseSliderView sliderView = new DefaultSliderView(this);

                sliderView.image(imgFile);
                sliderView.setScaleType(BaseSliderView.ScaleType.CenterInside);

                slider.addSlider(sliderView);

            }
        }

        slider.setPresetIndicator(SliderLayout.PresetIndicators.Center_Bottom);

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.interstital_ad_unit_id_return_from_viewer));
        // The listener's override finishes this activity, so leaving the viewer past a shown
        // interstitial goes through that callback.
        interstitialAd.setAdListener(new CloseOnAdClosedListener(this));

        final AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice(getString(R.string.test_device))
                .build();

        interstitialAd.loadAd(adRequest);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.image_viewer, menu);
        return true;

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // A first Back press is always consumed and never reaches super. It shows a loaded
        // interstitial, whose close finishes the activity, or else finishes the activity here.
        // Repeated presses fall through to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {

            if (interstitialAd.isLoaded())
                interstitialAd.show();
            else
                finish();

            return true;

        }

        else {

            return super.onKeyDown(keyCode, event);

        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // With no images there is nothing to edit, delete or share, and indexing the array would
        // fail.
        if (imageFiles == null || imageFiles.length == 0)
            return super.onOptionsItemSelected(item);

        else {

            // The slider's current page indexes imageFiles directly, so both must keep the same
            // order.
            final Uri imgUri = Uri.fromFile(imageFiles[slider.getCurrentPosition()]);

            try {

                switch (item.getItemId()) {

                    case R.id.edit: {

                        Intent editIntent = new Intent(Intent.ACTION_EDIT);
                        editIntent.setDataAndType(imgUri, "image/*");

                        startActivity(editIntent);

                        return true;

                    }

                    // The tag "deleteDialog" must match the check in onDialogConfirmed, where the
                    // file is actually deleted. newInstance takes the negative text before the
                    // positive one.
                    case R.id.delete: {

                        ConfirmDialog.newInstance(getString(R.string.delete_title), getString(R.string.delete_message), getString(android.R.string.cancel), getString(R.string.delete)).show(getFragmentManager(), "deleteDialog");

                        return true;

                    }

                    case R.id.share: {

                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("image/*");
                        shareIntent.putExtra(Intent.EXTRA_STREAM, imgUri);

                        startActivity(Intent.createChooser(shareIntent, getString(R.string.share_image)));

                        return true;

                    }

                    default:
                        return super.onOptionsItemSelected(item);

                }

            }

            catch (ActivityNotFoundException noActFoundEx) {

                // startActivity throws this when no installed app handles the intent. Returning
                // false reports the item as not handled.
                Toast.makeText(this, R.string.no_activity, Toast.LENGTH_LONG).show();
                return false;

            }

        }

    }

    @Override
    public final void onDialogConfirmed(String tag) {

        // Only the delete dialog uses this callback, so other tags are ignored.
        if (tag.equals("deleteDialog")) {

            int index = slider.getCurrentPosition();
            File toDelete = imageFiles[index];

            // If the delete fails, the slider and the array are left unchanged.
            if (toDelete.delete()) {

                // Remove the deleted image from the slider and refresh the current page
                slider.removeSliderAt(index);

                // Shifts later entries left by one so that indices stay aligned with the slider,
                // then drops the last slot so the length counts the images left.
                // For example, length 4 and index 1 moves entries 2 and 3 into slots 1 and 2.
                System.arraycopy(imageFiles, index + 1, imageFiles, index, imageFiles.length - index - 1);
                imageFiles = Arrays.copyOf(imageFiles, imageFiles.length - 1);

                final String filePath = toDelete.getAbsolutePath();
                // Removes the media store row whose data column matches the deleted path, so other
                // apps stop listing it.
                getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.DATA + " LIKE ?", new String[] {filePath});

            }

            else {

                Toast.makeText(this, R.string.delete_fail, Toast.LENGTH_LONG).show();

            }

        }

    }

    /**
     * Cancelling needs no action.
     */
    @Override
    public final void onDialogCancelled(String tag) { }


}

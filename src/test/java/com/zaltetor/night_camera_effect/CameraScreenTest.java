/*
 * Robolectric tests of the camera screen's start-up. They cover launching from the app's launcher
 * intent, the camera-then-storage permission flow with its explain dialog, and opening, restarting
 * and releasing the camera preview as the surface and lifecycle change. They also cover the toast
 * when no camera opens, the choice of preview size, and the shaders compiled when the surface is
 * created. Permission answers go through answer(), which delivers a result the way the framework
 * does and then idles the main looper, so the activity's posted work has run before the asserts.
 * launch() and answer() are package-visible and also drive the capture and viewer tests.
 */
package com.zaltetor.night_camera_effect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CameraScreenTest {

    /** A device without a back-facing camera, where Camera.open() returns null. */
    @Implements(Camera.class)
    public static class NoBackCamera {
        /**
         * Replacing the static open() makes every Camera.open() in a test that lists this shadow
         * return null.
         */
        @Implementation
        protected static Camera open() {
            return null;
        }
    }

    /**
     * Resolves the launcher intent from the app's own package manager, checks that it names the
     * camera activity, and runs the activity through setup(), so it comes back created, started
     * and resumed.
     */
    static ActivityController<NightCameraEffectActivity> launch() {
        final Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(NightCameraEffectActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(NightCameraEffectActivity.class, intent).setup();
    }

    /** Answers the pending request as the framework does, then runs what it posted. */
    static void answer(Activity activity, int requestCode, String permission, int result) {
        // These extras carry the permission names and grant codes that the platform reads when it
        // turns a permission result into onRequestPermissionsResult; each holds exactly one entry
        // here.
        final Intent data = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{permission})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result});
        // The "@android:requestPermissions:" target routes the result to the permission callback
        // rather than to onActivityResult.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", requestCode, Activity.RESULT_OK, data);
        // Without idling, anything the callback posts, such as a dialog or the camera start, would
        // not have run yet.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Checks only the latest request, which must be for exactly this one permission under this
     * code.
     */
    private static void assertAsked(Activity activity, String permission, int requestCode) {
        final ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{permission}, request.requestedPermissions);
        assertEquals(requestCode, request.requestCode);
    }

    @Test
    public void launchShowsCameraScreenAndAsksForCamera() {
        final NightCameraEffectActivity activity = launch().get();

        final GLSurfaceView glView = (GLSurfaceView) activity.findViewById(R.id.renderView);
        // GLSurfaceView keeps its renderer in a private field, so reflection is used to confirm
        // that the view was given the activity's own renderer object.
        assertSame(activity.renderer, ReflectionHelpers.getField(glView, "mRenderer"));
        assertTrue(activity.findViewById(R.id.adViewMain) instanceof AdView);
        assertEquals("Snap", ((Button) activity.findViewById(R.id.button_snap)).getText().toString());
        assertEquals("View", ((Button) activity.findViewById(R.id.button_view)).getText().toString());

        // Code 0 is the camera request; storage follows later under code 1.
        assertAsked(activity, Manifest.permission.CAMERA, 0);
    }

    @Test
    public void recreatedScreenAsksAgainAndAnInterruptedAnswerChangesNothing() {
        final ActivityController<NightCameraEffectActivity> controller = launch();
        // recreate() destroys this instance and builds a new one, which must repeat the camera
        // request with the same code.
        controller.recreate();
        assertAsked(controller.get(), Manifest.permission.CAMERA, 0);

        // An interrupted request answers with empty arrays
        controller.get().onRequestPermissionsResult(0, new String[0], new int[0]);
        shadowOf(Looper.getMainLooper()).idle();
        // An empty answer must not bring up any dialog.
        assertNull(ShadowDialog.getLatestDialog());
        // The real answer still reaches the new screen
        answer(controller.get(), 0, Manifest.permission.CAMERA, PackageManager.PERMISSION_DENIED);
        // The deny dialog comes from the ConfirmDialog fragment tagged "deny_explain" on the new
        // instance, which shows the later answer was not lost with the old one.
        assertSame(ShadowDialog.getLatestDialog(), ((ConfirmDialog) controller.get().getFragmentManager().findFragmentByTag("deny_explain")).getDialog());
    }

    @Test
    public void denialExplainsTryAgainAsksAgainNoCareMovesOn() {
        final NightCameraEffectActivity activity = launch().get();
        // Kept so that the request after Try again can be told apart from this one, since both
        // have the same permission and code.
        final ShadowActivity.PermissionsRequest first = shadowOf(activity).getLastRequestedPermission();

        answer(activity, 0, Manifest.permission.CAMERA, PackageManager.PERMISSION_DENIED);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertSame(dialog, ((ConfirmDialog) activity.getFragmentManager().findFragmentByTag("deny_explain")).getDialog());
        assertEquals("Permission needed", ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals(activity.getString(R.string.camera_deny_message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("Try again", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("No care", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

        // Try again must issue a fresh camera request under code 0 while the camera stays closed.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(first, shadowOf(activity).getLastRequestedPermission());
        assertAsked(activity, Manifest.permission.CAMERA, 0);
        assertNull(activity.renderer.camera);

        answer(activity, 0, Manifest.permission.CAMERA, PackageManager.PERMISSION_DENIED);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Choosing No care on a second denial gives up on the camera and moves on to the storage
        // request under code 1.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertAsked(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, 1);

        answer(activity, 1, Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_DENIED);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // A storage denial reuses the explain dialog with the storage message.
        assertEquals(activity.getString(R.string.storage_deny_message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void cameraGrantStartsPreviewSurfaceChangeRestartsItPauseReleasesIt() {
        final ActivityController<NightCameraEffectActivity> controller = launch();
        final CameraRenderer renderer = controller.get().renderer;
        // What the GL thread does once the surface exists
        renderer.onSurfaceCreated(null, null);

        // With the surface already created, granting the camera opens it, starts the preview and
        // then asks for storage.
        answer(controller.get(), 0, Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);
        final Camera camera = renderer.camera.camera;
        assertTrue(shadowOf(camera).isPreviewing());
        assertAsked(controller.get(), Manifest.permission.WRITE_EXTERNAL_STORAGE, 1);

        // The new size is handled through the main looper, so the looper is idled before the
        // parameters are read; 640x480 is one of Robolectric's preview sizes and matches exactly.
        renderer.onSurfaceChanged(null, 640, 480);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(640, camera.getParameters().getPreviewSize().width);
        assertEquals(480, camera.getParameters().getPreviewSize().height);
        assertTrue(shadowOf(camera).isPreviewing());

        // Pausing releases the camera and clears the renderer's reference to it.
        controller.pause();
        assertNull(renderer.camera);
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    @Config(shadows = NoBackCamera.class)
    public void noCameraShowsCameraFail() {
        final NightCameraEffectActivity activity = launch().get();
        // With NoBackCamera the grant finds no camera, so a camera_fail toast appears and the
        // renderer keeps no camera.
        answer(activity, 0, Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);
        assertEquals(activity.getString(R.string.camera_fail), ShadowToast.getTextOfLatestToast());
        assertNull(activity.renderer.camera);
    }

    @Test
    public void previewSizeMatchesAspectFirstThenNotTooWideThenAny() {
        final NightCameraEffectActivity activity = launch().get();
        // Granting first gives the renderer an open camera whose size list the test can extend;
        // Size is an inner class of Camera, hence the camera.new Size form.
        answer(activity, 0, Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);
        // Worked: 480/600 = 0.8 and 300/400 = 0.75 differ by 0.05, while both landscape sizes are
        // 1.33. For 420x480, 0.875 is 0.125 from 0.75, and 640 exceeds 1.5 x 420 = 630, which
        // leaves 300x400 with a height nearer to 480 than 240. For 180x480, 1.5 x 180 = 270 is
        // below all three widths, so height 480 decides.
        final CameraRenderer renderer = activity.renderer;
        // Beside Robolectric's 320x240 and 640x480, a portrait size
        renderer.camera.previewSizes.add(renderer.camera.camera.new Size(300, 400));

        // 300x400 is within 0.1 of the surface's aspect; 640x480 would be nearer in height
        assertPreviewSize(renderer, 480, 600, 300, 400);
        // No size matches the aspect; 640x480 is more than 1.5 times as wide as the surface
        assertPreviewSize(renderer, 420, 480, 300, 400);
        // Every size is too wide: the nearest height wins
        assertPreviewSize(renderer, 180, 480, 640, 480);
    }

    /**
     * Sets the surface size directly and runs StartPreviewTask synchronously on the test thread,
     * so no looper idling is needed before the preview size is read.
     */
    private static void assertPreviewSize(CameraRenderer renderer, int width, int height, int expectedWidth, int expectedHeight) {
        renderer.width = width;
        renderer.height = height;
        new StartPreviewTask(renderer).run();
        final Camera.Size size = renderer.camera.camera.getParameters().getPreviewSize();
        assertEquals(expectedWidth, size.width);
        assertEquals(expectedHeight, size.height);
    }

    @Test
    @Config(shadows = GlesShadow.class)
    public void surfaceCreatedCompilesBothShaderAssets() {
        final NightCameraEffectActivity activity = launch().get();
        // The list is static and keeps sources from earlier launches and tests, so it is emptied
        // before the call under test.
        GlesShadow.shaderSources.clear();

        activity.renderer.onSurfaceCreated(null, null);

        // Exactly two sources are handed to GL, the vertex shader first and the fragment shader
        // second.
        assertEquals(2, GlesShadow.shaderSources.size());
        final String vertex = GlesShadow.shaderSources.get(0), fragment = GlesShadow.shaderSources.get(1);
        for (String name : new String[]{"attribute vec4 vPosition;", "attribute vec2 a_texCoord;", "uniform mat4 transMatrix;", "uniform float rotation;"})
            assertTrue(name, vertex.contains(name));
        // A samplerExternalOES uniform can only be declared with this extension enabled.
        assertTrue(fragment.contains("#extension GL_OES_EGL_image_external : require"));
        assertTrue(fragment.contains("uniform samplerExternalOES s_texture;"));
    }

}

package com.zaltetor.night_camera_effect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.widget.Button;

import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CameraScreenTest {

    @Before
    public void newProcess() {
        // The flag is static and would otherwise carry over from an earlier test in this JVM.
        ReflectionHelpers.setStaticField(PermissionActivity.class, "permissionFlowActive", false);
    }

    static NightCameraEffectActivity launch() {
        final Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(NightCameraEffectActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(NightCameraEffectActivity.class, intent).setup().get();
    }

    @Test
    public void launchShowsCameraScreenAndAsksForCamera() {
        final NightCameraEffectActivity activity = launch();

        final GLSurfaceView glView = (GLSurfaceView) activity.findViewById(R.id.renderView);
        assertSame(activity.renderer, ReflectionHelpers.getField(glView, "mRenderer"));
        assertTrue(activity.findViewById(R.id.adViewMain) instanceof AdView);
        assertEquals("Snap", ((Button) activity.findViewById(R.id.button_snap)).getText().toString());
        assertEquals("View", ((Button) activity.findViewById(R.id.button_view)).getText().toString());

        final ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);
        assertEquals(0, request.requestCode);
    }

}

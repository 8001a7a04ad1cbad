package com.zaltetor.night_camera_effect;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

import java.nio.Buffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Test shadow for the GPU, which Robolectric doesn't have: it keeps the shader sources handed to
 * GL and answers glReadPixels with a known frame (RGBA bytes, bottom row first).
 */
@Implements(GLES20.class)
public class GlesShadow extends ShadowGLES20 {

    static final List<String> shaderSources = new ArrayList<>();
    static int[] frame;

    @Implementation
    protected static void glShaderSource(int shader, String string) {
        shaderSources.add(string);
    }

    @Implementation
    protected static void glReadPixels(int x, int y, int width, int height, int format, int type, Buffer pixels) {
        ((IntBuffer) pixels).put(frame);
    }

}

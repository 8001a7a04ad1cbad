/*
 * Draws the camera preview through a shader onto a full-screen quad and can capture the drawn
 * result as a bitmap. On the GL thread, onSurfaceCreated creates the external texture and its
 * SurfaceTexture, and onSurfaceChanged records the surface size. Each onDrawFrame latches a new
 * camera frame when onFrameAvailable has flagged one, then draws. Camera work runs on the main
 * thread: startPreview posts a StartPreviewTask, and a capture requested through capturePending is
 * read back after the draw and posted as a SaveBitmapTask. The camera session, the surface size
 * and the flags are plain fields that those tasks and the activity read and write.
 */
package com.zaltetor.night_camera_effect;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaActionSound;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.Scanner;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class CameraRenderer implements SurfaceTexture.OnFrameAvailableListener, GLSurfaceView.Renderer {

    private final FloatBuffer vertexBuffer;
    private final FloatBuffer texCoordBuffer;
    private int positionHandle;
    private int texCoordHandle;
    private static final String TAG = CameraRenderer.class.getName();
    SurfaceTexture surfaceTexture = null;
    /**
     * onFrameAvailable can run on a thread other than the GL thread that reads this flag, so the
     * field is volatile.
     */
    private volatile boolean frameAvailable = false;
    private int transformHandle;
    /**
     * Texture transform fetched from the SurfaceTexture on each new frame and sent to the
     * transMatrix uniform.
     */
    private final float[] transformMatrix = new float[16];
    /**
     * Angle in radians, set once from the display rotation and uploaded to the shader's rotation
     * uniform in onSurfaceCreated.
     */
    private final float rotation;
    /**
     * The snap button sets capturePending and the next onDrawFrame consumes it; once
     * previewRequested is set, every onSurfaceChanged restarts the preview.
     */
    boolean capturePending = false, previewRequested = false;
    /**
     * Surface size from onSurfaceChanged, used for the capture read-back and by StartPreviewTask
     * to pick a preview size.
     */
    int width, height;
    /**
     * Null until StartPreviewTask opens a session; the activity releases and clears it in onPause.
     */
    CameraSession camera = null;
    final Context context;
    final MediaActionSound shutterSound = new MediaActionSound();
    /**
     * Main-looper handler, so camera setup, saving and toasts can be posted from the GL thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public CameraRenderer(Context context, int rotation) {

        this.context = context;

        // Display rotations 0, 90, 180 and 270 map to 3π/2, 0, π/2 and π radians; any other value
        // gets 0.
        switch (rotation) {

            case Surface.ROTATION_0: {
                this.rotation = (float) Math.PI + (float) Math.PI / 2;
                break;
            }

            case Surface.ROTATION_90: {
                this.rotation = 0f;
                break;
            }

            case Surface.ROTATION_180: {
                this.rotation = (float) Math.PI / 2;
                break;
            }

            case Surface.ROTATION_270: {
                this.rotation = (float) Math.PI;
                break;
            }

            default:
                this.rotation = 0f;

        }

        // Full-screen quad in clip space, drawn as a triangle strip: top-left, top-right,
        // bottom-left, bottom-right, three floats each.
        final float verts[] = {
                -1f, 1f, 0f,
                1f, 1f, 0f,
                -1f, -1f, 0f,
                1f, -1f, 0f
        };

        // GL reads vertex data from native memory, so the buffer is direct and in native byte
        // order; 12 floats take 48 bytes.
        final ByteBuffer byteBuffer = ByteBuffer.allocateDirect(verts.length * 4);
        byteBuffer.order(ByteOrder.nativeOrder());
        vertexBuffer = byteBuffer.asFloatBuffer();
        vertexBuffer.put(verts);
        // Rewinds after put so GL reads from the first vertex.
        vertexBuffer.position(0);

        // Texture coordinates for the vertices in the same order, so the top-left vertex samples
        // (0, 1).
        final float coords[] = {
                0f, 1f,
                1f, 1f,
                0f, 0f,
                1f, 0f
        };

        final ByteBuffer byteBuffer2 = ByteBuffer.allocateDirect(coords.length * 4);
        byteBuffer2.order(ByteOrder.nativeOrder());
        texCoordBuffer = byteBuffer2.asFloatBuffer();
        texCoordBuffer.put(coords);
        texCoordBuffer.position(0);

        // Preloads the click so SnapClickListener can play it without a load on each tap.
        shutterSound.load(MediaActionSound.SHUTTER_CLICK);

    }

    /**
     * Returns the shader handle even when compilation fails; a failure shows only in the logged
     * info log.
     */
    private static int compileShader(int type, String code) {

        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, code);
        GLES20.glCompileShader(shader);

        int[] rvalue = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, rvalue, 0);

        if (rvalue[0] == 0)
            Log.e(TAG, GLES20.glGetShaderInfoLog(shader));

        return shader;

    }

    /**
     * Reads the whole asset as one string, because the \A delimiter matches only at the start of
     * input; an empty asset makes next() throw NoSuchElementException.
     */
    private String readAsset(String name) throws IOException {

        AssetManager mngr = context.getAssets();
        InputStream contentStream = mngr.open(name);

        try {
            return new Scanner(contentStream).useDelimiter("\\A").next();
        } finally {
            contentStream.close();
        }

    }

    /**
     * May be called from any thread, because the camera work is posted to the main looper.
     */
    final void startPreview() {

        handler.post(new StartPreviewTask(this));

    }

    @Override
    public void onDrawFrame(GL10 glUnused) {

        // updateTexImage must run on the thread owning the GL context. onFrameAvailable therefore
        // only sets the flag, and the texture is updated here. The flag is cleared first, so a
        // frame signalled during the update is taken on the next draw.
        if (frameAvailable) {

            frameAvailable = false;
            surfaceTexture.updateTexImage();
            surfaceTexture.getTransformMatrix(transformMatrix);
            GLES20.glUniformMatrix4fv(transformHandle, 1, false, transformMatrix, 0);

        }

        // The quad is drawn on every call, even without a new frame, using the last latched
        // texture.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        // Attribute pointers were set once in onSurfaceCreated, so each draw only has to enable
        // the arrays.
        GLES20.glEnableVertexAttribArray(positionHandle);
        GLES20.glEnableVertexAttribArray(texCoordHandle);
        GLES20.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(positionHandle);
        GLES20.glDisableVertexAttribArray(texCoordHandle);

        // The read-back follows the draw, so the saved image is the shaded output, not the raw
        // camera frame.
        if (capturePending) {

            // Cleared first, so one tap yields at most one capture even when the bitmap fails.
            capturePending = false;

            final Bitmap bitmap;

            try {

                // Two full-surface buffers; for example, 1080x1920 is 2,073,600 ints, about 8 MB
                // each.
                final int bitmapArray[] = new int[width * height];
                final int mirroredArray[] = new int[width * height];

                IntBuffer pixelBuffer = IntBuffer.wrap(bitmapArray);
                pixelBuffer.position(0);

                // RGBA bytes land in the ints in memory order, so on a little-endian device each
                // int reads as 0xAABBGGRR.
                GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixelBuffer);

                // Flip rows vertically and swap the red and blue channels
                for (int i = 0; i < height; i++) {

                    // GL rows start at the bottom and bitmap rows at the top; with height 4, row 0
                    // goes to row 3.
                    final int mirrorI = height - i - 1;

                    for (int j = 0; j < width; j++) {

                        final int pixel = bitmapArray[i * width + j];

                        // Keeps alpha and green and swaps the low byte with bits 16 to 23, turning
                        // 0xAABBGGRR into the 0xAARRGGBB that ARGB_8888 expects; for example,
                        // 0xFF332211 becomes 0xFF112233. The mask after >> removes the sign
                        // extension.
                        mirroredArray[mirrorI * width + j] = (pixel & 0xFF00FF00) | ((pixel << 16) & 0x00FF0000) | ((pixel >> 16) & 0x000000FF);

                    }

                }

                bitmap = Bitmap.createBitmap(mirroredArray, width, height, Bitmap.Config.ARGB_8888);

            }

            catch (Exception e) {

                // This covers failures such as createBitmap rejecting a zero size, and the frame
                // is dropped. The GL thread has no looper, so the toast is posted to the main one.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, R.string.create_bitmap_failed, Toast.LENGTH_LONG).show();
                    }
                });
                return;

            }

            // Writing the file and the MediaStore insert run on the main thread, not on the GL
            // thread.
            handler.post(new SaveBitmapTask(this, bitmap));

        }

    }

    @Override
    public void onFrameAvailable(SurfaceTexture st) {

        frameAvailable = true;

    }

    @Override
    public void onSurfaceChanged(GL10 glUnused, int surfaceWidth, int surfaceHeight) {

        width = surfaceWidth;
        height = surfaceHeight;
        // The viewport follows the surface, so the quad covers it at any size.
        GLES20.glViewport(0, 0, surfaceWidth, surfaceHeight);

        // After a new onSurfaceCreated the texture is a new one and the size may differ, so a
        // requested preview is restarted to pick a size and attach to the current texture.
        if (previewRequested)
            startPreview();

    }

    @Override
    public void onSurfaceCreated(GL10 glUnused, EGLConfig config) {

        final int[] texture = new int[1];
        GLES20.glGenTextures(1, texture, 0);

        // Camera frames feed this texture, and the listener is told of each new frame.
        surfaceTexture = new SurfaceTexture(texture[0]);
        surfaceTexture.setOnFrameAvailableListener(this);

        // Bind the texture
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture[0]);
        // Unit 0 matches the value given to the sampler uniform below.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);

        // Set filtering
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);

        // Set wrap
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);

        GLES20.glClearColor(0f, 1f, 0.2f, 1f);

        // A handle stays 0 if reading its asset throws; the printed stack trace is then the only
        // sign.
        int vertShader = 0, fragShader = 0;

        try {

            vertShader = compileShader(GLES20.GL_VERTEX_SHADER, readAsset("vertex.vsh"));

            fragShader = compileShader(GLES20.GL_FRAGMENT_SHADER, readAsset("fragment.fsh"));

        } catch (IOException e) {
            e.printStackTrace();
        }

        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertShader);
        GLES20.glAttachShader(program, fragShader);
        GLES20.glLinkProgram(program);

        GLES20.glUseProgram(program);

        // These names must match those in the shader assets; a name that is not found gives -1.
        positionHandle = GLES20.glGetAttribLocation(program, "vPosition");
        texCoordHandle = GLES20.glGetAttribLocation(program, "a_texCoord");
        transformHandle = GLES20.glGetUniformLocation(program, "transMatrix");

        final int samplerHandle = GLES20.glGetUniformLocation(program, "s_texture");
        final int rotationHandle = GLES20.glGetUniformLocation(program, "rotation");

        GLES20.glUniform1i(samplerHandle, 0);
        // The rotation is fixed for the renderer's life, so it is uploaded only once.
        GLES20.glUniform1f(rotationHandle, rotation);
        // The pointers refer to the client-side buffers, which live as long as the renderer.
        GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, texCoordBuffer);

    }

}

/*
 * Starts whichever activity the app's launcher intent names, as a tap on the icon would, prints
 * the resulting view tree, and renders the decor view into target/screen.png.
 */
package com.zaltetor.night_camera_effect;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: does what a tap on the app icon does, with Robolectric as the host. Run it with
 * mvn -q test -Dtest=Launch; it prints the views on screen and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void launch() throws Exception {
        final Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Loading the class named by the intent keeps this working whichever activity the manifest
        // marks as the launcher.
        final Activity activity = (Activity) Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        final View root = activity.getWindow().getDecorView();
        print(root, "");
        // The bitmap is sized from the decor view's layout after setup(); createBitmap throws if
        // either side is 0.
        final Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(screen));
        // A relative path resolved against the working directory, so the target folder must
        // already exist.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen written to target/screen.png");
    }

    private static void print(View view, String indent) {
        // Prints one line per view with its class name, its id's resource entry name when it has
        // one, and the text of a TextView; each level of children is indented two more spaces.
        System.out.println(indent + view.getClass().getName()
                + (view.getId() == View.NO_ID ? "" : " id=" + view.getResources().getResourceEntryName(view.getId()))
                + (view instanceof TextView ? " text=\"" + ((TextView) view).getText() + "\"" : ""));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
    }

}

/*
 * Starts the app the way a device launcher would and captures the result, with no assertions, so
 * it fails only if an exception is thrown. The launcher class comes from the package's launch
 * intent, and Robolectric creates the Application before building that activity. The decor view is
 * then drawn into a bitmap, written as target/start.png, and the text of every visible TextView is
 * printed, found by a depth-first walk in printTexts. The screen qualifiers fix the size and
 * density, so the PNG has the same dimensions on each run.
 */
package com.calvirio.hifiapps;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/** The start command: the launcher activity of the manifest, started after the Application as Android does; a PNG of the screen and its texts. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        android.content.Context app = RuntimeEnvironment.getApplication();
        // Returns the manifest's main launcher intent. A package without one gives null, and the
        // next line then throws.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // asSubclass throws ClassCastException if the launcher class is not an Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Runs pending layout and posted tasks so the screen is complete before it is drawn.
        ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size. A zero width or height makes
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream fails if target does
        // not exist.
        File png = new File("target/start.png").getAbsoluteFile();
        // PNG is lossless, so the quality value of 100 has no effect. try-with-resources closes
        // the file even if compress throws.
        try (FileOutputStream out = new FileOutputStream(png)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println(app.getClass().getName() + " started " + launcher.getName() + "; screenshot " + png);
        printTexts(root);
    }

    /**
     * Prints only shown TextViews with non-empty text, then recurses into each child of a
     * ViewGroup in child order.
     */
    private static void printTexts(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
    }
}

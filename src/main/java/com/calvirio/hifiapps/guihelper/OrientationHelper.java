/*
 * Locks an activity to the orientation it is currently shown in, or releases it to follow the
 * user's setting. setOrientationToRotation combines the configuration's portrait or landscape
 * state with the display rotation and requests either the plain or the reverse fixed orientation.
 * setSensorOrientation undoes that lock.
 */
package com.calvirio.hifiapps.guihelper;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.view.Surface;
import android.view.WindowManager;

public class OrientationHelper {

    public static void setOrientationToRotation(Activity act) {
        int orientation = act.getResources().getConfiguration().orientation;
        int rotation = ((WindowManager) act.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        // Reverse orientations are used only above API level 8 (FROYO); on older systems the plain
        // orientations take their place.
        int reverseLandscape = Build.VERSION.SDK_INT>Build.VERSION_CODES.FROYO? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        int reversePortrait =  Build.VERSION.SDK_INT>Build.VERSION_CODES.FROYO? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        switch(rotation) {
            case Surface.ROTATION_0: // no rotation (= "portrait")
            case Surface.ROTATION_90: // tilted left (= "landscape")
                if (orientation == Configuration.ORIENTATION_PORTRAIT)
                    act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                else if (orientation == Configuration.ORIENTATION_LANDSCAPE)
                    act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            case Surface.ROTATION_180: // upside down (= reverse portrait)
            case Surface.ROTATION_270: // tilted right (= reverse landscape)
                // Rotation 180 or 270 turns the device past its natural side, so the reverse
                // constant is requested; any orientation other than portrait or landscape requests
                // nothing.
                if (orientation == Configuration.ORIENTATION_PORTRAIT)
                    act.setRequestedOrientation(reversePortrait);
                else if (orientation == Configuration.ORIENTATION_LANDSCAPE)
                    act.setRequestedOrientation(reverseLandscape);
        }
    }

    public static void setSensorOrientation(Activity act) {
        act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
    }

}

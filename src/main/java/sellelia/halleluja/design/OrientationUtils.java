/*
 * Picks a screen orientation request from the device's smallest width and applies it to an
 * activity.
 */
package sellelia.halleluja.design;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;

import kotlin.jvm.internal.Intrinsics;

public abstract class OrientationUtils {
    /**
     * Leaves the orientation free on devices whose smallest width is 600dp or
     * more and locks it to portrait on smaller ones. The activity is only
     * told when the requested orientation actually changes.
     */
    public static final void applyTabletOrientation(Activity activity, Configuration config) {
        Intrinsics.checkNotNullParameter(activity, "<this>");
        Intrinsics.checkNotNullParameter(config, "config");
        // The threshold is in dp and uses >=, so a device reporting exactly 600 counts as large.
        int orientation = config.smallestScreenWidthDp >= 600
                ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        if (activity.getRequestedOrientation() != orientation) {
            activity.setRequestedOrientation(orientation);
        }
    }
}

package com.drateza.comic.common;

import android.app.Activity;
import android.view.WindowManager;

/**
 * Screen brightness of one activity's window: 0 to 1, or a negative value for the system
 * brightness.
 */
public class BrightnessManager {

    public static float getActivityBrightness(Activity activity) {
        return activity.getWindow().getAttributes().screenBrightness;
    }

    public static void setActivityBrightness(float brightness, Activity activity) {
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        lp.screenBrightness = brightness;
        activity.getWindow().setAttributes(lp);
    }
}

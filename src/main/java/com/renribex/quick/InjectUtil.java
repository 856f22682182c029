/*
 * Two static helpers for an activity's window. One uses reflection to set a private flag on the
 * process's ActivityThread, so the hidden-API warning counts as already shown. The other hides the
 * system bars. They share no state and can be called in any order.
 */
package com.renribex.quick;

import android.app.Activity;
import android.view.View;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class InjectUtil {

    /** Marks Android P's hidden-API warning as shown; silent where the platform lacks these members. */
    public static void closeAndroidPDialog() {
        try {
            Class<?> cls = Class.forName("android.app.ActivityThread");
            Method currentActivityThread = cls.getDeclaredMethod("currentActivityThread");
            currentActivityThread.setAccessible(true);
            // currentActivityThread is static, so invoke takes a null receiver. Its result is the
            // instance whose field is set below; a null result makes setBoolean throw, and the
            // catch swallows that too.
            Object activityThread = currentActivityThread.invoke(null);
            Field warningShown = cls.getDeclaredField("mHiddenApiWarningShown");
            warningShown.setAccessible(true);
            warningShown.setBoolean(activityThread, true);
        } catch (Exception e) {
            // not on this platform
        }
    }

    /** With focus, hides the status and navigation bars (immersive sticky). */
    public static void NavigationBarStatusBar(Activity activity, boolean hasFocus) {
        // Only gaining focus reapplies the flags; losing focus leaves them as they are.
        if (hasFocus) {
            // The three LAYOUT flags lay the content out as if the bars were hidden, so it does
            // not resize when they briefly reappear.
            activity.getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }
}

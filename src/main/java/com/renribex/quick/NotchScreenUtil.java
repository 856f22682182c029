/*
 * Detects a screen cutout and its top height in pixels, per manufacturer. getDeviceBrand turns
 * Build.MANUFACTURER into an index, and each index has a pair of has/size methods. Vendor-specific
 * checks go through callHidden, whose null on any reflection failure becomes false or 0. Size
 * methods that depend on a check return 0 whenever that check fails.
 */
package com.renribex.quick;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.WindowManager;

/**
 * Notch (cutout) checks of the five phone brands, each the way its vendor documents it:
 * false and 0 where the device lacks it.
 */
public class NotchScreenUtil {

    /**
     * A fixed value, not read from the device: getNotchSizeAtOppo returns it whenever the system
     * feature is present.
     */
    private static final int OPPO_NOTCH_HEIGHT_PX = 80;
    /**
     * In dp; getNotchSizeAtVivo converts it to pixels with the display density.
     */
    private static final int VIVO_NOTCH_HEIGHT_DP = 27;

    /** 0: Xiaomi, 1: Oppo, 2: Huawei, 3: Vivo, 4: Samsung, -1: any other. */
    public static int getDeviceBrand() {
        // The index returned is the array position, so reordering this array changes every brand
        // code. Matching ignores case, so "OPPO" gives 1.
        String[] brands = {"xiaomi", "oppo", "huawei", "vivo", "samsung"};
        for (int i = 0; i < brands.length; i++) {
            if (brands[i].equalsIgnoreCase(Build.MANUFACTURER)) {
                return i;
            }
        }
        return -1;
    }

    /** A static method of a vendor's or hidden class, by reflection; null where there is none. */
    private static Object callHidden(Context context, String className, String method, Class<?>[] types, Object... args) {
        try {
            // getMethod finds only public methods, and invoke with a null receiver suits only
            // static ones. Any failure, from a missing class to an exception inside the method,
            // gives null, as does a method that itself returns null.
            return context.getClassLoader().loadClass(className).getMethod(method, types).invoke(null, args);
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean hasNotchInScreenAtXiaomi(Context context) {
        Object notch = callHidden(context, "android.os.SystemProperties", "getInt",
                new Class<?>[]{String.class, int.class}, "ro.miui.notch", 0);
        // A boxed compare: null from a failed call, or any value but 1, gives false.
        return Integer.valueOf(1).equals(notch);
    }

    public static int getNotchSizeAtXiaomi(Context context) {
        Resources res = context.getResources();
        int id = res.getIdentifier("notch_height", "dimen", "android");
        // getIdentifier gives 0 when the resource does not exist; the check returns 0 then instead
        // of a lookup that would throw.
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }

    public static boolean hasNotchInScreenAtOppo(Context context) {
        return context.getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism");
    }

    public static int getNotchSizeAtOppo(Context context) {
        return hasNotchInScreenAtOppo(context) ? OPPO_NOTCH_HEIGHT_PX : 0;
    }

    public static boolean hasNotchInScreenAtHuawei(Context context) {
        return Boolean.TRUE.equals(callHidden(context, "com.huawei.android.util.HwNotchSizeUtil",
                "hasNotchInScreen", new Class<?>[0]));
    }

    public static int getNotchSizeAtHuawei(Context context) {
        Object size = callHidden(context, "com.huawei.android.util.HwNotchSizeUtil", "getNotchSize", new Class<?>[0]);
        // Takes element 1 of the returned int array; null or a result of any other type gives 0.
        return size instanceof int[] ? ((int[]) size)[1] : 0;
    }

    public static boolean hasNotchInScreenAtVivo(Context context) {
        return Boolean.TRUE.equals(callHidden(context, "android.util.FtFeature", "isFeatureSupport",
                new Class<?>[]{int.class}, MainActivity.NOTCH_IN_SCREEN_VIVO_MARK));
    }

    public static int getNotchSizeAtVivo(Context context) {
        if (!hasNotchInScreenAtVivo(context)) {
            return 0;
        }
        // Adding 0.5 before the cast rounds to the nearest pixel. At density 2.75, 27 × 2.75 =
        // 74.25, plus 0.5 is 74.75, which casts to 74; at density 3, 81.5 becomes 81.
        return (int) (VIVO_NOTCH_HEIGHT_DP * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /** Samsung documents the platform's display cutout (Android 10 and later). */
    private static DisplayCutout getCutout(Context context) {
        // Display.getCutout exists from API 29, so older versions get null, which both callers
        // read as no notch and a size of 0.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return null;
        }
        return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getCutout();
    }

    public static boolean hasNotchInScreenAtSamsung(Context context) {
        return getCutout(context) != null;
    }

    public static int getNotchSizeAtSamsung(Context context) {
        DisplayCutout cutout = getCutout(context);
        return cutout == null ? 0 : cutout.getSafeInsetTop();
    }
}

/*
 * The static block records the device brand and SDK level once at class load. init reads the
 * default display's metrics to fill the screen sizes and the scale that px2dip and dip2px divide
 * and multiply by. Until init runs, that scale is 0 and the converters give meaningless results,
 * for example dip2px returns 0.
 */
package com.evrovan.medicinelib.util;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class DeviceUtil {

    private static float ScreenScale = 0.0F;
    public static float ScreenWidthInPixels;
    public static float ScreenHeightPixels;
    public static float ScreenWidthInDip;
    public static float ScreenHeightDip;

    public static boolean isSamSung = false;
    public static boolean isXiaomi = false;
    public static boolean isHuaWei = false;
    public static boolean isOppo = false;
    public static boolean isMeizu = false;

    public static int SDKINT = 0;

    static {
        String brand = Build.BRAND;
        if (brand != null) {
            brand = brand.toLowerCase();
            // Only this first brand also matches when the name merely contains it; the others need
            // an exact lowercase match. At most one flag is set.
            if ("samsung".equals(brand) || brand.indexOf("samsung") != -1) {
                isSamSung = true;
            } else if ("xiaomi".equals(brand)) {
                isXiaomi = true;
            } else if ("huawei".equals(brand)) {
                isHuaWei = true;
            } else if ("oppo".equals(brand)) {
                isOppo = true;
            } else if ("meizu".equals(brand)) {
                isMeizu = true;
            }
        }

        SDKINT = Build.VERSION.SDK_INT;
    }

    public static void init(Context context) {
        DisplayMetrics mDisplayMetrics = new DisplayMetrics();
        WindowManager windowManger = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManger.getDefaultDisplay().getMetrics(mDisplayMetrics);
        // Scale is the density relative to the 160 dpi baseline. Example: 480 dpi gives 3.0, so
        // 1080 pixels wide becomes 360 dip.
        ScreenScale = mDisplayMetrics.densityDpi / 160f;
        ScreenWidthInPixels = mDisplayMetrics.widthPixels;
        ScreenHeightPixels = mDisplayMetrics.heightPixels;
        ScreenWidthInDip = px2dip(ScreenWidthInPixels);
        ScreenHeightDip = px2dip(ScreenHeightPixels);
    }

    public static int px2dip(float pxValue) {
        final float scale = ScreenScale;
        // Adding 0.5 before the int cast rounds positive values to the nearest whole number;
        // negative values round toward zero instead.
        return (int) (pxValue / scale + 0.5f);
    }

    public static int dip2px(float dipValue) {
        final float scale = ScreenScale;
        return (int) (dipValue * scale + 0.5f);
    }

}

// Stand-in for the android-zxingLibrary (com.uuzuche.lib_zxing) initialiser, which records the
// screen metrics for the camera preview; the stand-in keeps the density.
package com.uuzuche.lib_zxing.activity;

import android.content.Context;

public class ZXingLibrary {
    public static float density;

    public static void initDisplayOpinion(Context context) {
        if (context == null)
            return;
        density = context.getResources().getDisplayMetrics().density;
    }
}

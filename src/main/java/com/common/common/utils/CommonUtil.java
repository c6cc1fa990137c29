/*
 * Screen helpers. dip2px scales by display density and adds 0.5 before truncating, so 10 dip at
 * density 2.75 gives 28 pixels.
 */
package com.common.common.utils;

import android.content.Context;

public class CommonUtil {

    public static int dip2px(Context ctx, float dip) {
        return (int) (dip * ctx.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int getScreenWidth(Context ctx) {
        return ctx.getResources().getDisplayMetrics().widthPixels;
    }
}

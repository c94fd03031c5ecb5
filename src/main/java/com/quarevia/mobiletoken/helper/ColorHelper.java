/*
 * Turns a few named UI shades into packed ARGB color ints by resolving color resources through the
 * given Context's Resources. Each method is a stateless one-line lookup that keeps no state, so
 * results depend only on the resources of the Context passed in.
 */
package com.quarevia.mobiletoken.helper;

import android.content.Context;

import com.quarevia.mobiletoken.R;

public class ColorHelper {

    /**
     * Returns the resolved color value, not the resource id, so it can be handed straight to a
     * view's color setters.
     */
    public static int errorColor(Context context) {
        return context.getResources().getColor(R.color.qmui_config_color_red);
    }

    public static int greyLightest(Context context) {
        return context.getResources().getColor(R.color.colorPageBackground);
    }

    public static int greyLighter(Context context) {
        return context.getResources().getColor(R.color.qmui_config_color_gray_9);
    }

    public static int greyLight(Context context) {
        return context.getResources().getColor(R.color.qmui_config_color_gray_5);
    }

    public static int grey(Context context) {
        return context.getResources().getColor(R.color.qmui_config_color_gray_5);
    }

    public static int greyDark(Context context) {
        return context.getResources().getColor(R.color.qmui_config_color_gray_1);
    }

    public static int buleLight(Context context) {
        return context.getResources().getColor(R.color.main_blue_light_color);
    }
}

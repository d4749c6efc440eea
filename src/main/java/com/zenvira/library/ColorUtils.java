/*
 * Supplies fully opaque colors as int values built by Color.argb; the fields are static but not
 * final, so any code can reassign them.
 */
package com.zenvira.library;

import android.graphics.Color;

public class ColorUtils {

    // Predefined colors
    public static int LIGHT_BLUE = Color.argb(255, 128, 196, 255);
    public static int DARK_RED = Color.argb(255, 175, 0, 0);
    public static int BLUE_GREY = Color.argb(255, 96, 125, 139);
    public static int DRK_BLUE_GREY = Color.argb(255, 69, 90, 100);
    public static int TEAL = Color.argb(255, 0, 150, 136);
    public static int LIGHT_TEAL = Color.argb(255, 100, 255, 218);
    public static int YELLOW = Color.argb(255, 255, 255, 192);

}

package com.dalberex.baraa7;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

public final class DisplayUtils {

  private DisplayUtils() {
  }

  /**
   * The display's width in portrait, its shorter side, in pixels.
   */
  public static int getScreenWidth(Context context) {
    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
    // The shorter side whatever the rotation. Example: 1080x1920 and 1920x1080 both give 1080.
    return Math.min(metrics.widthPixels, metrics.heightPixels);
  }

  /**
   * Grids get more columns than asked for when the display is in landscape.
   */
  public static boolean shouldAdjustColumns(Context context) {
    // Only landscape counts; a square or undefined orientation gives false.
    return context.getResources().getConfiguration().orientation
        == Configuration.ORIENTATION_LANDSCAPE;
  }
}

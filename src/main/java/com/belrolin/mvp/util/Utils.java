/*
 * Converts dp to pixels, rounded to the nearest: 10 dp at density 2.0 gives 20 px.
 */
package com.belrolin.mvp.util;

import android.content.Context;

public class Utils {
    public static int dpToPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}

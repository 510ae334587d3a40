/*
 * Returns bold system typefaces. The Context parameters go unused, so no app font assets are
 * loaded.
 */
package com.dalmelia.apdemo.util;

import android.content.Context;
import android.graphics.Typeface;

public class FontUtils {

    public static Typeface getBlackFont(Context context) {
        return Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
    }

    public static Typeface getBoldFont(Context context) {
        return Typeface.DEFAULT_BOLD;
    }
}

/*
 * Supplies an accent color and colors the first occurrence of a substring inside styled text.
 * getSpannableWithSubStringTextColor wraps plain text in a SpannableString and passes it to
 * setSubStringTextColor, which places one ForegroundColorSpan over the first match.
 */
package com.zenvira.library.utils;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import com.zenvira.library.Log;

public class ThemeUtils
{
    public static final String TAG = "ThemeUtils";
    /**
     * Returns 0 (a fully transparent color int) for a null context; otherwise returns the fixed
     * ColorUtils.LIGHT_BLUE, without reading the context's theme.
     */
    public static int getColorAccent(Context context)
    {
        if(context == null)
        {
            return 0;
        }

        return ColorUtils.LIGHT_BLUE;
    }

    public static Spannable getSpannableWithSubStringTextColor(final String text, final String subString, int textColor)
    {
        Spannable span = new SpannableString(text);
        return setSubStringTextColor(span, subString, textColor);
    }

    /**
     * Only the first match is colored: for text "a-b-a" and substring "a", index is 0 and end is
     * 1, so [0,1) is colored and the last "a" is not. EXCLUSIVE_EXCLUSIVE keeps text inserted at
     * either edge uncolored. A null span, a null or empty substring, or no match returns the span
     * unchanged, and exceptions are logged rather than thrown.
     */
    public static Spannable setSubStringTextColor(Spannable span, final String subString, int textColor)
    {
        // Parse the span for the underlying string
        try
        {
            if(span != null && subString != null && subString.length() > 0)
            {
                int index = span.toString().indexOf(subString);
                if(subString.length() > 0 && index >= 0)
                {
                    int end = index + subString.length();
                    ForegroundColorSpan colorSpan = new ForegroundColorSpan(textColor);
                    span.setSpan(colorSpan, index, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "Failed to set substring text color: " + e.getMessage());
        }

        return span;
    }
}

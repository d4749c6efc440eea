/*
 * A leading-margin span that indents the first numLines lines of a paragraph by offset pixels and
 * draws nothing in the margin.
 */
package com.zenvira.library.views;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.style.LeadingMarginSpan;

public class TMLeadingMarginSpan implements LeadingMarginSpan.LeadingMarginSpan2 {
    private int _margin;
    private int _lines;
    private int _currentLineCount;
    private boolean _drewOnce;

    public TMLeadingMarginSpan(int numLines, int offset) {
        _margin = offset;
        _lines = numLines;
        _currentLineCount = 0;
        _drewOnce = false;
    }

    @Override
    public int getLeadingMarginLineCount() {
        return _lines;
    }

    @Override
    public int getLeadingMargin(boolean first) {
        // Example: new TMLeadingMarginSpan(3, 40) gives the first 3 lines a 40 px margin and the
        // rest 0.
        if (first) {
            return _margin;
        }

        return 0;
    }

    @Override
    public void drawLeadingMargin(Canvas c, Paint p, int x, int dir, int top,
                                  int baseline, int bottom, CharSequence text, int start, int end,
                                  boolean first, Layout layout) {

        // Only records that a draw happened. Nothing is painted.
        _drewOnce = true;
    }
}

/*
 * Narrows View measure specs to an optional maximum width and height in pixels, read from layout
 * attributes or passed in directly. A view calls fromWidthSpec and fromHeightSpec on the specs it
 * receives while measuring. Each lowers the size to the maximum when the spec is larger, and keeps
 * the spec's mode. A maximum of zero or less turns off the clamp on that axis.
 */
package com.zenvira.library.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StyleableRes;

import com.zenvira.library.R;

public class MaxSizeMeasureSpec extends View.MeasureSpec {
    private int _maxWidth;
    private int _maxHeight;

    public static
    @NonNull
    int[] attrs() {
        return R.styleable.MaxSizeMeasureSpec;
    }

    public static
    @StyleableRes
    int heightAttr() {
        return R.styleable.MaxSizeMeasureSpec_maxHeight;
    }

    public static
    @StyleableRes
    int widthAttr() {
        return R.styleable.MaxSizeMeasureSpec_maxWidth;
    }

    public static
    @NonNull
    MaxSizeMeasureSpec withAttrs(@NonNull Context context, @Nullable AttributeSet attrs) {
        // Without attributes both stay 0, which the > 0 checks treat as no limit.
        int width = 0;
        int height = 0;

        if (attrs != null) {
            TypedArray array = context.obtainStyledAttributes(attrs, attrs());
            // A missing attribute gives Integer.MAX_VALUE, which no spec size can exceed, so that
            // axis is never clamped.
            width = array.getDimensionPixelSize(widthAttr(), Integer.MAX_VALUE);
            height = array.getDimensionPixelSize(heightAttr(), Integer.MAX_VALUE);
            // Returns the TypedArray to the framework, so it must not be read after this line.
            array.recycle();
        }

        return withMaxSize(width, height);
    }

    public static
    @NonNull
    MaxSizeMeasureSpec withMaxSize(int maxWidth, int maxHeight) {
        return new MaxSizeMeasureSpec(maxWidth, maxHeight);
    }

    protected MaxSizeMeasureSpec(int maxWidth, int maxHeight) {
        _maxWidth = maxWidth;
        _maxHeight = maxHeight;
    }

    public int fromWidthSpec(int widthMeasureSpec) {
        final int widthSpecSize = View.MeasureSpec.getSize(widthMeasureSpec);
        // With _maxWidth 200, an AT_MOST 500 spec becomes AT_MOST 200, while an EXACTLY 150 spec
        // is returned unchanged.
        if (_maxWidth > 0 && widthSpecSize > _maxWidth) {
            final int widthSpecMode = View.MeasureSpec.getMode(widthMeasureSpec);
            widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(_maxWidth, widthSpecMode);
        }
        return widthMeasureSpec;
    }

    public int fromHeightSpec(int heightMeasureSpec) {
        final int heightSpecSize = View.MeasureSpec.getSize(heightMeasureSpec);
        // Same rule as for width: only sizes above a positive maximum are lowered, and the mode is
        // kept, even when it is UNSPECIFIED.
        if (_maxHeight > 0 && heightSpecSize > _maxHeight) {
            final int heightSpecMode = View.MeasureSpec.getMode(heightMeasureSpec);
            heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(_maxHeight, heightSpecMode);
        }
        return heightMeasureSpec;
    }
}

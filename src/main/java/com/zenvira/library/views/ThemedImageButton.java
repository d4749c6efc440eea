/*
 * An image button that multiplies its image by a tint color while pressed and clears the filter
 * otherwise.
 */
package com.zenvira.library.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

public class ThemedImageButton
        extends AppCompatImageButton {
    public ThemedImageButton(Context context) {
        super(context);
    }

    public ThemedImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ThemedImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * White is the default. Multiplying by white leaves every channel unchanged, so pressing shows
     * no visible change until another color is set.
     */
    private int mTintColor = Color.WHITE;

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Runs on every drawable state change, so the filter follows press and release.
        if (isPressed()) {
            this.setColorFilter(mTintColor, PorterDuff.Mode.MULTIPLY);
        } else {
            this.setColorFilter(null);
        }
    }

    /**
     * Change the color that is used when the button is pressed
     *
     * @param color Color value
     */
    public void setTintColor(int color) {
        // Takes effect on the next state change. The filter in use is not redrawn here.
        mTintColor = color;
    }
}

/*
 * Slides a BottomNavigationView out of view when nested content scrolls down under touch and back
 * when it scrolls up. onLayoutChild records the view's height, and hide translates the view down
 * by that height over 200 ms. reveal returns it to a translation of zero.
 */
package com.zenvira.library.views;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

import com.google.android.material.bottomnavigation.BottomNavigationView;

public class BottomNavigationViewBehavior extends CoordinatorLayout.Behavior<BottomNavigationView> {
    /**
     * Last laid-out height of the child; zero until the first layout.
     */
    private int height;

    public BottomNavigationViewBehavior() { }

    /**
     * Skips starting a new animation when the view is already at the target offset.
     */
    public void hide(BottomNavigationView child) {
        if (child != null && child.getTranslationY() != height) {
            child.clearAnimation();
            child.animate().translationY(height).setDuration(200L);
        }
    }

    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, BottomNavigationView child, View directTargetChild, View target, int nestedScrollAxes, int type) {
        // Only the exact vertical axis value is accepted, so scrolls that report any other axes
        // are not followed.
        return nestedScrollAxes == ViewCompat.SCROLL_AXIS_VERTICAL;
    }

    public void reveal(BottomNavigationView child) {
        if (child != null && child.getTranslationY() != 0) {
            child.clearAnimation();
            child.animate().translationY(0).setDuration(200L);
        }
    }

    @Override
    public boolean onLayoutChild(@NonNull CoordinatorLayout parent, @NonNull BottomNavigationView child, int layoutDirection) {
        height = child.getHeight();
        return super.onLayoutChild(parent, child, layoutDirection);
    }

    @Override
    public void onNestedScroll(@NonNull CoordinatorLayout coordinatorLayout, BottomNavigationView child, @NonNull View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type) {
        // Only touch-driven scrolls move the view; fling scrolls with TYPE_NON_TOUCH are ignored.
        // For example, a dyConsumed of 12 hides the view and −12 reveals it, while 0 leaves it
        // unchanged.
        if (type == ViewCompat.TYPE_TOUCH) {
            if (dyConsumed > 0) {
                hide(child);
            } else if (dyConsumed < 0) {
                reveal(child);
            }
        }
    }
}

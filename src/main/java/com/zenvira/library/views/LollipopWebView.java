/*
 * WebView subclass whose constructors all pass the context through getFixedContext before the
 * superclass sees it, including the four-argument form and the one with a private-browsing flag.
 */
package com.zenvira.library.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.WebView;

public class LollipopWebView extends WebView {
    // Constants
    public static final String TAG = "LollipopWebView";

    public LollipopWebView(Context context) {
        super(getFixedContext(context));
    }

    public LollipopWebView(Context context, AttributeSet attrs) {
        super(getFixedContext(context), attrs);
    }

    public LollipopWebView(Context context, AttributeSet attrs, int defStyle) {
        super(getFixedContext(context), attrs, defStyle);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public LollipopWebView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(getFixedContext(context), attrs, defStyleAttr, defStyleRes);
    }

    public LollipopWebView(Context context, AttributeSet attrs, int defStyleAttr, boolean privateBrowsing) {
        super(getFixedContext(context), attrs, defStyleAttr, privateBrowsing);
    }

    /**
     * Returns the context as given; it is the single point where every constructor prepares the
     * context it passes to WebView.
     */
    private static Context getFixedContext(Context context) {
        return context;
    }
}

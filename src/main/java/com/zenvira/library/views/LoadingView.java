/*
 * Composite loading indicator: inflates a layout holding a label and a progress bar into this
 * RelativeLayout, then offers methods to show or hide the whole view, set the label and show or
 * hide the bar.
 */
package com.zenvira.library.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvira.library.R;

public class LoadingView extends RelativeLayout {

    private Context mContext;
    private TextView mLoadingTextView;
    private ProgressBar mLoadingIndicator;

    public static final String TAG = "LoadingView";

    public LoadingView(Context context) {
        super(context);
        initLoadingView(context, null);
    }

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLoadingView(context, attrs);
    }

    public LoadingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initLoadingView(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public LoadingView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initLoadingView(context, attrs);
    }

    private void initLoadingView(Context context, AttributeSet attrs) {
        mContext = context;
        // Inflating with this as root attaches the layout's views as children, so the findViewById
        // calls below search them.
        LayoutInflater.from(context).inflate(R.layout.loading_view, this);
        mLoadingTextView = findViewById(R.id.loadingLabel);
        mLoadingIndicator = findViewById(R.id.loadingProgress);
    }

    /**
     * GONE takes the view out of the layout; stopAnimating instead uses INVISIBLE, which hides
     * only the bar and keeps its space.
     */
    public void hide() {
        setVisibility(GONE);
    }

    public void setText(String text) {
        // The null checks cover a layout without these ids; the calls then do nothing.
        if (mLoadingTextView != null) {
            mLoadingTextView.setText(text);
        }
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    /**
     * Only the bar's visibility changes here.
     */
    public void startAnimating() {
        if (mLoadingIndicator != null) {
            mLoadingIndicator.setVisibility(VISIBLE);
        }
    }

    public void stopAnimating() {
        if (mLoadingIndicator != null) {
            mLoadingIndicator.setVisibility(INVISIBLE);
        }
    }
}

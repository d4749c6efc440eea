/*
 * Shows every item of a ListAdapter as a child of a vertical LinearLayout, reusing the child
 * already at each index as the convertView. setAdapter moves the observer from the old adapter to
 * the new one and then calls populateViews, which asks the adapter for each row view and
 * reconciles the children. A DataSetObserver re-runs populateViews when the adapter reports a
 * change, and drops the adapter when it reports invalidation. Clicks on adapter-made views go to
 * whatever OnItemClickListener is set at the moment of the click.
 */
package com.zenvira.core.app.navigation;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

public class NavigationStaticListView extends LinearLayout {

    public interface OnItemClickListener {
        public void onItemClick(ListAdapter adapter, int position, View view);
    }

    /**
     * Non-null only while registered with the current adapter; the register and unregister helpers
     * test it so the same adapter never gets a second observer.
     */
    private AdapterDataObserver dataObserver;
    private OnItemClickListener itemClickListener;
    private ListAdapter adapter;

    public NavigationStaticListView(Context context) {
        super(context);
        initLayout(context, null);
    }

    public NavigationStaticListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout(context, attrs);
    }

    public NavigationStaticListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initLayout(context, attrs);
    }

    @TargetApi(21)
    public NavigationStaticListView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initLayout(context, attrs);
    }

    private void initLayout(Context context, AttributeSet attrs) {
        setOrientation(VERTICAL);
    }

    private void registerDataObserver() {
        if(dataObserver != null) {
            return;
        }
        if(adapter != null) {
            dataObserver = new AdapterDataObserver();
            adapter.registerDataSetObserver(dataObserver);
        }
    }

    /**
     * The field is cleared only when there was an adapter to unregister from.
     */
    private void unregisterDataObserver() {
        if(dataObserver == null) {
            return;
        }
        if(adapter != null) {
            adapter.unregisterDataSetObserver(dataObserver);
            dataObserver = null;
        }
    }

    public void setAdapter(ListAdapter adapter) {
        // Unregistering before the field is replaced stops the old adapter's change notices from
        // rebuilding rows for the new one.
        unregisterDataObserver();
        this.adapter = adapter;
        registerDataObserver();
        populateViews();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    /**
     * Each existing child at index i is passed to getView as the convertView. Only a new view gets
     * a click listener, in place of the child at its index; children past the count are removed.
     */
    public void populateViews() {
        if(adapter == null) {
            removeAllViews();
            return;
        }

        for(int i = 0; i < adapter.getCount(); i++) {
            View childView = getChildAt(i);
            View adapterView = adapter.getView(i, childView, this);
            View addView = null;
            if(childView != adapterView && adapterView != null) {
                addView = adapterView;
                final int position = i;
                adapterView.setOnClickListener(v -> {
                    // The listener is read at click time, so one set after the rows were built
                    // still receives clicks.
                    OnItemClickListener listener = itemClickListener;
                    if(listener != null) {
                        listener.onItemClick(adapter, position, adapterView);
                    }
                });
            }
            if(addView != null) {
                if(childView != null) {
                    removeViewAt(i);
                }
                addView(addView, i);
            }
        }
        // Trims leftovers from a longer earlier list: with 5 children and a count of 3, children 3
        // and 4 are removed.
        if(getChildCount() > adapter.getCount()) {
            removeViews(adapter.getCount(), getChildCount() - adapter.getCount());
        }
    }

    private class AdapterDataObserver extends DataSetObserver {

        @Override
        public void onChanged() {
            super.onChanged();
            populateViews();
        }

        @Override
        public void onInvalidated() {
            super.onInvalidated();
            // Dropping the adapter unregisters this observer and removes all children.
            setAdapter(null);
        }
    }
}

/*
 * Lays out every item of a ListAdapter as a child of a vertical LinearLayout, reusing only the
 * child already at each index. setAdapter moves the data observer to the new adapter and calls
 * populate; a data change repopulates, and an invalidation drops the adapter and all rows. Row
 * clicks go to the ItemClickListener with the adapter, the row's position and its view.
 */
package com.zenvira.whitenoise.app.navigation;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

public class NavigationStaticListView extends LinearLayout {

    public interface ItemClickListener {
        public void onItemClicked(ListAdapter adapter, int position, View view);
    }

    /**
     * Keeps the children in step with the adapter; registered only while an adapter is set.
     */
    private class AdapterDataObserver extends DataSetObserver {

        @Override
        public void onChanged() {
            super.onChanged();

            populate();
        }

        @Override
        public void onInvalidated() {
            super.onInvalidated();

            // setAdapter(null) unregisters this observer and removes every child.
            setAdapter(null);
        }
    }

    private ListAdapter adapter;
    private AdapterDataObserver adapterObserver;
    private ItemClickListener itemClickListener;

    public NavigationStaticListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context, attrs);
    }

    /**
     * sender is not passed on; the listener gets the row view the adapter returned.
     */
    private void dispatchItemClick(int position, View realView, View sender) {
        if (this.itemClickListener != null) {
            this.itemClickListener.onItemClicked(this.adapter, position, realView);
        }
    }

    /**
     * The null check on adapterObserver keeps the same adapter from getting a second observer.
     */
    private void registerAdapterObserver() {
        if (adapterObserver == null && adapter != null) {
            adapterObserver = new AdapterDataObserver();
            adapter.registerDataSetObserver(adapterObserver);
        }
    }

    private void init(Context context, AttributeSet attrs) {
        setOrientation(VERTICAL);
    }

    /**
     * Must run before the adapter field changes, or the old adapter would keep notifying this
     * view.
     */
    private void unregisterAdapterObserver() {
         if (adapterObserver != null && adapter != null) {
            adapter.unregisterDataSetObserver(adapterObserver);
            adapterObserver = null;
        }
    }
    public void populate() {

        if (adapter == null) {
            removeAllViews();
            return;
        }

        for (int i=0; i<adapter.getCount(); i++) {
            // The existing child at the same index is offered to getView for reuse; past the last
            // child it is null.
            View targetView = getChildAt(i);
            final View realView = adapter.getView(i, targetView, this);

            final int position = i;

            // Only new views get a click listener and are added, in place of the child they
            // replace. Reused children keep the listener bound when they were added.
            if (targetView != realView && realView != null) {

                realView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        NavigationStaticListView.this.dispatchItemClick(position, realView, v);
                    }
                });

                if (targetView != null) {
                    removeViewAt(i);
                }
                addView(realView, i);
            }
        }
        // Children past the adapter's count belong to items that are gone.
        if (getChildCount() > adapter.getCount()) {
            // Going from 6 items to 4 removes the 2 children at indexes 4 and 5.
            removeViews(adapter.getCount(), getChildCount() - adapter.getCount());
        }
    }

    public void setAdapter(ListAdapter adapter) {
        unregisterAdapterObserver();
        this.adapter = adapter;
        registerAdapterObserver();
        populate();
    }

    public void setOnItemClickListener(final ItemClickListener listener) {
        this.itemClickListener = listener;
    }
}

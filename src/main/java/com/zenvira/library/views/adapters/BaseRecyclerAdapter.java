/*
 * Base RecyclerView adapter whose binding step wires item clicks and long clicks to optional
 * listeners, passing the view and the holder's current adapter position. The count, item and
 * view-holder methods here return 0 or null, so the class shows nothing unless these are
 * overridden.
 */
package com.zenvira.library.views.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public class BaseRecyclerAdapter extends RecyclerView.Adapter<BaseRecyclerAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClicked(View view, int position);
    }

    public interface OnItemLongClickListener {
        /**
         * The result is returned from the view's long-click handler, so true marks the long click
         * as consumed.
         */
        boolean onItemLongClicked(View view, int position);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        /**
         * The view that onBindViewHolder puts the click and long-click handlers on.
         */
        public View mRootView;

        public ViewHolder(View view) {
            super(view);
            mRootView = view;
        }
    }

    protected Context mContext;
    private OnItemClickListener mClickListener;
    private OnItemLongClickListener mLongClickListener;

    public BaseRecyclerAdapter(Context context) {
        mContext = context;
    }

    public Object getItem(int position) {
        return null;
    }

    @Override
    public int getItemCount() {
        return 0;
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so they are not tied to item content.
        return position;
    }

    @Override
    public BaseRecyclerAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return null;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mClickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        mLongClickListener = listener;
    }

    @Override
    public void onBindViewHolder(final BaseRecyclerAdapter.ViewHolder viewHolder, final int i) {
        // Listeners are looked up at click time, so a listener set after binding still fires. The
        // position is also read at click time, so it stays current without a rebind.
        viewHolder.mRootView.setOnClickListener(v -> {
            int position = viewHolder.getAdapterPosition();
            // getAdapterPosition gives NO_POSITION while the holder is being removed or its
            // position is not yet known; such clicks are dropped.
            if (mClickListener != null && position != RecyclerView.NO_POSITION) {
                mClickListener.onItemClicked(v, position);
            }
        });
        viewHolder.mRootView.setOnLongClickListener(v -> {
            int position = viewHolder.getAdapterPosition();
            if (mLongClickListener != null && position != RecyclerView.NO_POSITION) {
                return mLongClickListener.onItemLongClicked(v, position);
            }
            return false;
        });
    }
}

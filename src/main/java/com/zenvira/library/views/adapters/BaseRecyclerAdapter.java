package com.zenvira.library.views.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Has no items of its own. Subclasses supply getItem, getItemCount and onCreateViewHolder. Binding
 * only wires up the click handlers.
 */
public class BaseRecyclerAdapter extends RecyclerView.Adapter<BaseRecyclerAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClicked(View view, int position);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClicked(View view, int position);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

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
        return position;
    }

    @Override
    public BaseRecyclerAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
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
        // position is captured at bind time, though, and stays stale until the view is rebound.
        viewHolder.mRootView.setOnClickListener(v -> {
            if (mClickListener != null) {
                mClickListener.onItemClicked(v, i);
            }
        });
        viewHolder.mRootView.setOnLongClickListener(v -> {
            if (mLongClickListener != null) {
                return mLongClickListener.onItemLongClicked(v, i);
            }
            // false leaves the long press unconsumed.
            return false;
        });
    }
}

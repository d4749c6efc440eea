/*
 * Backs a list view with two lists, plain text actions and typed items, shown as one run of rows
 * with the actions either before or after the items. getItemViewType uses the gravity to decide
 * which block a row falls in. adjustPositionForGravity turns the row into an index within that
 * block, so getItem reads from getAction or getTypedItem. Every mutator calls notifyDataSetChanged
 * so the attached list refreshes.
 */
package com.zenvira.library.views.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public class ActionsBaseAdapter<T> extends BaseAdapter {

    /**
     * View type ids from getItemViewType; they must stay below getViewTypeCount(), which is 2.
     */
    public static final int VIEW_TYPE_ACTION = 0;
    public static final int VIEW_TYPE_NORMAL = 1;

    /**
     * Values for setActionGravity; any other value is treated as GRAVITY_BOTTOM by both
     * getItemViewType and adjustPositionForGravity.
     */
    public static final int GRAVITY_TOP = 0;
    public static final int GRAVITY_BOTTOM = 1;

    private ArrayList<String> mActions;
    private ArrayList<T> mAdapterItems;
    /**
     * When false, getCount reports 0 while there are no items, which hides the actions too.
     */
    private boolean mShowActionsWhileEmpty;
    private int mActionGravity;

    protected int mActionColor;
    protected Context mContext;

    public ActionsBaseAdapter(Context context) {
        mContext = context;
        mActions = new ArrayList<>();
        mAdapterItems = new ArrayList<>();
        mActionGravity = GRAVITY_BOTTOM;
        mShowActionsWhileEmpty = true;
    }

    /**
     * Turns a row in the combined list into an index within its own block by subtracting the size
     * of the block placed first. Example with 2 actions on top and 3 items: row 4 becomes item 2,
     * and row 1 stays action 1. It must agree with getItemViewType, which puts the row in the same
     * block.
     */
    private int adjustPositionForGravity(int position) {
        switch (mActionGravity) {
            case GRAVITY_TOP:
                if (position >= mActions.size()) {
                    position -= mActions.size();
                }
                break;
            case GRAVITY_BOTTOM:
            default:
                if (position >= mAdapterItems.size()) {
                    position -= mAdapterItems.size();
                }
                break;
        }
        return position;
    }

    public void addAction(String action) {
        mActions.add(action);
        notifyDataSetChanged();
    }

    public void addItem(T item) {
        mAdapterItems.add(item);
        notifyDataSetChanged();
    }

    public void clearActions() {
        mActions.clear();
        notifyDataSetChanged();
    }

    public boolean containsAction(String action) {
        return mActions.contains(action);
    }

    public boolean containsItem(T item) {
        return mAdapterItems.contains(item);
    }

    public String getAction(int position) {
        // Out-of-range positions give an empty string rather than throwing.
        if(position < 0 || position >=  mActions.size()) {
            return "";
        } else {
            return mActions.get(position);
        }
    }

    public int getActionCount() {
        return mActions.size();
    }

    @Override
    public int getCount() {
        if (!mShowActionsWhileEmpty && mAdapterItems.isEmpty()) {
            return 0;
        }
        return mActions.size() + mAdapterItems.size();
    }

    @Override
    public Object getItem(int position) {
        // The view type is read before the position is shifted, since it depends on the row in the
        // combined list.
        int viewType = getItemViewType(position);
        position = adjustPositionForGravity(position);

        if (viewType == VIEW_TYPE_ACTION) {
            return getAction(position);
        } else {
            return getTypedItem(position);
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        if (mActionGravity == GRAVITY_TOP) {
            if (position < mActions.size()) {
                return VIEW_TYPE_ACTION;
            }
            return VIEW_TYPE_NORMAL;
        } else {
            if (position < mAdapterItems.size()) {
                return VIEW_TYPE_NORMAL;
            }
            return VIEW_TYPE_ACTION;
        }
    }

    public T getTypedItem(int position) {
        // Out-of-range positions give null rather than throwing.
        if(position < 0 || position >= mAdapterItems.size()) {
            return null;
        } else {
            return mAdapterItems.get(position);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    public void removeAction(String action) {
        mActions.remove(action);
        notifyDataSetChanged();
    }

    public void setActionColor(int color) {
        mActionColor = color;
        notifyDataSetChanged();
    }

    public void setActionGravity(int gravity) {
        mActionGravity = gravity;
        notifyDataSetChanged();
    }

    public void setShowActionsWhileEmpty(boolean show) {
        mShowActionsWhileEmpty = show;
        notifyDataSetChanged();
    }

    /**
     * Clears first, so a null list makes addAll throw after the old items are already gone.
     */
    public void updateItems(List<T> items) {
        mAdapterItems.clear();
        mAdapterItems.addAll(items);
        notifyDataSetChanged();
    }
}

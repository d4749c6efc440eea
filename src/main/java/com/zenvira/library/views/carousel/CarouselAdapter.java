/*
 * Wraps another BaseRecyclerAdapter and shows its items either once or, when looping, repeated
 * over Integer.MAX_VALUE positions. getSourcePosition reduces each position modulo the source
 * count. View creation, binding, view types, items and click positions all go to the source
 * through that mapping. While attached to at least one RecyclerView, the adapter observes the
 * source and answers any source change with a full refresh.
 */
package com.zenvira.library.views.carousel;

import android.content.Context;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvira.library.views.adapters.BaseRecyclerAdapter;

public class CarouselAdapter extends BaseRecyclerAdapter {

    public static final String TAG = "CarouselAdapter";

    /**
     * The source also holds the click listeners, since its binding is what attaches the handlers
     * to the view holders.
     */
    private final BaseRecyclerAdapter mSourceAdapter;
    private boolean mLooping;
    /**
     * Counts the RecyclerViews this adapter is attached to, so the source observer is registered
     * on the first attach and removed on the last detach.
     */
    private int mAttachCount;

    /**
     * Every source change, ranged or not, becomes a full refresh. When looping, one source
     * position appears at many adapter positions, so a ranged notice would not map onto them.
     */
    private final RecyclerView.AdapterDataObserver mSourceObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            notifyDataSetChanged();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            notifyDataSetChanged();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            notifyDataSetChanged();
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            notifyDataSetChanged();
        }
    };

    public CarouselAdapter(Context context, BaseRecyclerAdapter adapter, boolean loop) {
        super(context);
        mSourceAdapter = adapter;
        mLooping = loop;
        if (mSourceAdapter == null) {
            throw new IllegalArgumentException("Valid source adapter required.");
        }
    }

    @Override
    public Object getItem(int position) {
        position = getSourcePosition(position);
        if (position < getSourceItemCount() && position >= 0) {
            return mSourceAdapter.getItem(position);
        }
        return null;
    }

    @Override
    public int getItemCount() {
        // An empty source gives 0 even when looping, so no row is ever shown that would need a
        // zero modulo.
        if (mSourceAdapter.getItemCount() == 0) {
            return 0;
        }
        if (mLooping) {
            return Integer.MAX_VALUE;
        } else {
            return getSourceItemCount();
        }
    }

    @Override
    public long getItemId(int position) {
        // When looping each adapter position gets its own id, so looped copies never share one.
        return mLooping ? position : getSourcePosition(position);
    }

    @Override
    public int getItemViewType(int position) {
        return mSourceAdapter.getItemViewType(getSourcePosition(position));
    }

    public BaseRecyclerAdapter getSourceAdapter() {
        return mSourceAdapter;
    }

    public int getSourceItemCount()
    {
        return mSourceAdapter.getItemCount();
    }

    /**
     * Example with 5 source items: position 12 maps to 2. With an empty source the position is
     * returned unchanged, avoiding a division by zero.
     */
    public int getSourcePosition(int position) {
        if (mSourceAdapter.getItemCount() == 0) {
            return position;
        } else {
            return position % mSourceAdapter.getItemCount();
        }
    }

    public boolean isLooping() {
        return mLooping;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        if (mAttachCount++ == 0) {
            mSourceAdapter.registerAdapterDataObserver(mSourceObserver);
        }
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // The count is checked first, so an unmatched detach cannot push it below zero or
        // unregister twice.
        if (mAttachCount > 0 && --mAttachCount == 0) {
            mSourceAdapter.unregisterAdapterDataObserver(mSourceObserver);
        }
    }

    @Override
    public void setHasStableIds(boolean hasStableIds) {
        super.setHasStableIds(hasStableIds);
        if(mSourceAdapter != null) {
            mSourceAdapter.setHasStableIds(hasStableIds);
        }
    }

    public void setLooping(boolean loop) {
        if (mLooping != loop) {
            mLooping = loop;
            notifyDataSetChanged();
        }
    }

    @Override
    public void setOnItemClickListener(OnItemClickListener listener) {
        super.setOnItemClickListener(listener);
        // The base binding reports the holder's position in this adapter, so it is mapped back to
        // a source position.
        mSourceAdapter.setOnItemClickListener(listener == null ? null
                : (view, position) -> listener.onItemClicked(view, getSourcePosition(position)));
    }

    @Override
    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        super.setOnItemLongClickListener(listener);
        mSourceAdapter.setOnItemLongClickListener(listener == null ? null
                : (view, position) -> listener.onItemLongClicked(view, getSourcePosition(position)));
    }

    @Override
    public void onBindViewHolder(BaseRecyclerAdapter.ViewHolder viewHolder, int position) {
        // The source binds with the mapped position. The click handlers it installs still report
        // the holder's position in this adapter, which the wrapped listeners map back.
        position = getSourcePosition(position);
        mSourceAdapter.onBindViewHolder(viewHolder, position);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // View types come from the source through getItemViewType, so the source creates a holder
        // of the type it expects.
        return mSourceAdapter.onCreateViewHolder(viewGroup, viewType);
    }
}

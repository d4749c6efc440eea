package com.zenvira.library.views.carousel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;
import androidx.recyclerview.widget.LinearSnapHelper;

import com.zenvira.library.Log;

import java.util.ArrayList;

/**
 * Carousel style layout manager for displaying a list in a horizontal format.
 */
public class CarouselLayoutManager extends LinearLayoutManager implements RecyclerView.OnItemTouchListener
{
    /**
     * Message tag for this class's log output.
     */
    public static final String TAG = "CarouselLayoutManager";

    /**
     * Interface definition for a callback to be invoked when a list item has been clicked.
     */
    public interface OnCarouselItemClickedListener
    {
        /**
         * Called when a list item has been clicked.
         * @param layoutManager The {@link CarouselLayoutManager} that has a new item selected.
         * @param position The position of the list item that was clicked.
         */
        boolean onCarouselItemClicked(CarouselLayoutManager layoutManager, int position);
    }

    /**
     * Interface definition for a callback to be invoked when a list item has been selected.
     */
    public interface OnCarouselItemSelectionChangedListener
    {
        /**
         * Called when a list item has been selected.
         * @param layoutManager The {@link CarouselLayoutManager} that has a new item selected.
         * @param position The position of the list item that was selected.
         */
        void onCarouselItemSelectionChanged(CarouselLayoutManager layoutManager, int position);
    }

    /**
     * Interface definition for a callback to be invoked when the carousel has loaded for the first time.
     */
    public interface OnCarouselLoadedListener
    {
        /**
         * Called once, from the first layout pass in which a child sits under the centre of the
         * list.
         */
        void onCarouselLoaded(CarouselLayoutManager layoutManager);
    }

    /**
     * Interface definition for a callback to be invoked when the carousel is scrolled.
     */
    public interface OnCarouselScrollListener
    {
        /**
         * Forwards each scroll step of the attached view, with the same deltas.
         */
        void onCarouselScrolled(CarouselLayoutManager layoutManager, int dx, int dy);
    }

    private CarouselAdapter mAdapter;
    private RecyclerView mAttachedView;
    private boolean mInitialLoadComplete = false;
    private OnCarouselItemClickedListener mCarouselClickedListener;
    private OnCarouselItemSelectionChangedListener mCarouselSelectionListener;
    private OnCarouselLoadedListener mCarouselLoadedListener;
    private OnCarouselScrollListener mCarouselScrollListener;
    private GestureDetector mGestureDetector;
    private boolean mTapSelectionEnabled = true;
    private boolean mScrollSelectionEnabled = false;
    /**
     * Index into the source data, not a raw adapter position; -1 until something is selected.
     */
    private int mSelectedPosition = -1;
    /**
     * Raw adapter position that a pending scroll should centre once its view is laid out; -1 when
     * there is none.
     */
    private int mTargetPosition = -1;
    private boolean mTargetAnimated = false;
    private ArrayList<CarouselItemTransformation> mItemTransformations;
    private boolean mEnabled = true;
    private int mScrollState = RecyclerView.SCROLL_STATE_IDLE;
    private SnapHelper mSnapHelper;
    private RecyclerView.OnScrollListener mScrollListener;

    /**
     * Runs every transformation on one item in insertion order. A later one overwrites the alpha,
     * scale or filter set by an earlier one.
     */
    private void applyTransformations(View itemView)
    {
        if (mAttachedView == null)
        {
            return;
        }

        for (int i = 0; i < mItemTransformations.size(); i++)
        {
            mItemTransformations.get(i).onTransform(mAttachedView, itemView, mSelectedPosition);
        }
    }

    private RecyclerView.OnScrollListener createScrollListener()
    {
        return new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState)
            {
                super.onScrollStateChanged(recyclerView, newState);
                mScrollState = newState;

                // The selection settles only when scrolling stops, so flings do not report every
                // item they pass.
                if (mScrollState == RecyclerView.SCROLL_STATE_IDLE)
                {
                    if (isScrollSelectionEnabled())
                    {
                        // Update the selected position and notify listener
                        int adapterPosition = getAdjustedAdapterPosition(getRawCenterPosition());
                        // Negative positions are logged and not committed as the selection.
                        if (adapterPosition > -1)
                        {
                            updateSelectedAndNotifyIfNeeded(adapterPosition, true);
                        }
                        else
                        {
                            Log.e(TAG, "Scroll handler failed to locate the correct adapter position: " + adapterPosition);
                        }
                    }
                    else
                    {
                        // Update view
                        updateViews();
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {
                super.onScrolled(recyclerView, dx, dy);

                if (mCarouselScrollListener != null)
                {
                    mCarouselScrollListener.onCarouselScrolled(CarouselLayoutManager.this, dx, dy);
                }

                // setSelectedPosition may target a position whose view did not exist yet. Each
                // scroll step checks whether it has been laid out, so it can be centred exactly.
                if (mTargetPosition != -1)
                {
                    // There is a target scroll position to track.
                    View targetChildView = findViewByPosition(mTargetPosition);
                    if (targetChildView != null)
                    {
                        // Reset
                        mTargetPosition = -1;
                        setSelectedChildView(targetChildView, mTargetAnimated, true);
                        mTargetAnimated = false;
                    }
                }
            }
        };
    }

    private View getCenterChildView()
    {
        // If using snapping, then just use the snap helper to decide what's in the center.
        if (mSnapHelper != null && isScrollSelectionEnabled())
        {
            View snapView = mSnapHelper.findSnapView(this);
            if (snapView != null)
            {
                return snapView;
            }
        }

        // Fall back to the manual checking method
        if (mAttachedView != null)
        {
            float viewX = mAttachedView.getX();
            float viewY = mAttachedView.getY();
            float viewWidth = mAttachedView.getMeasuredWidth();
            float viewHeight = mAttachedView.getMeasuredHeight();
            float centerX = viewWidth / 2f;
            float centerY = viewHeight / 2f;

            return mAttachedView.findChildViewUnder(centerX, centerY);
        }

        return null;
    }

    /**
     * Returns the offset in pixels the given child view is from the middle of the carousel.
     * @param child The child view to get the distance from the center for.
     * @return The distance in pixels or {@link Integer#MIN_VALUE} if the distance could not be calculated.
     */
    private int getChildDistanceFromCenter(View child)
    {
        // Only the horizontal component is returned, so this assumes a horizontal carousel.
        if (child != null)
        {
            int[] distance = mSnapHelper.calculateDistanceToFinalSnap(this, child);
            if (distance != null && distance.length > 0)
            {
                return distance[0];
            }
        }

        return Integer.MIN_VALUE;
    }

    /**
     * To get a real position from the data set, the adapter position is taken modulo the
     * source item count, unless the source is empty.
     * @param adapterPosition The adapter position.
     * @return The real position of the source data set.
     */
    private int getAdjustedAdapterPosition(int adapterPosition)
    {
        if (mAdapter.getSourceItemCount() == 0)
        {
            return adapterPosition;
        }
        else
        {
            return adapterPosition % mAdapter.getSourceItemCount();
        }
    }

    /**
     * @return The raw adapter position of the {@code View} in the center of the list.
     * Will return MIN_VALUE if not valid.
     */
    private int getRawCenterPosition()
    {
        View centerView = getCenterChildView();
        if (centerView != null && mAttachedView != null)
        {
            int position = mAttachedView.getChildAdapterPosition(centerView);
            getAdjustedAdapterPosition(position);

            return position;
        }

        return Integer.MIN_VALUE;
    }

    /**
     * Signed step count from current to target, picking the direct offset or the one that wraps
     * backwards past the start. Example with 5 items: current 1, target 4 gives 3 against 4-5-1 =
     * -2, so -2 is used. A tie returns the wrapped offset.
     */
    private int getShortestOffset(int current, int target)
    {
        // Calculate best offsets
        int shortestScrollOffsetNormal = target - current;
        int cycledScrollOffsetNormal = target - mAdapter.getSourceItemCount() - current;

        // Select best offsets
        if (Math.abs(shortestScrollOffsetNormal) < Math.abs(cycledScrollOffsetNormal))
        {
            return shortestScrollOffsetNormal;
        }

        return cycledScrollOffsetNormal;
    }

    private void handleClickedItem(MotionEvent event)
    {
        // Check state
        if (mAttachedView == null || !isEnabled() || mScrollState != RecyclerView.SCROLL_STATE_IDLE)
        {
            return;
        }

        // Get coordinates
        float eventx = event.getX();
        float eventy = event.getY();

        // Find item
        View child = mAttachedView.findChildViewUnder(eventx, eventy);
        if (child == null)
        {
            return;
        }

        // Step 1 check to see if a click listener has been set.
        boolean handled = false;
        // The listener gets the source index. Returning true suppresses the default selection.
        if (mCarouselClickedListener != null)
        {
            int centeredItemPosition = mAttachedView.getChildAdapterPosition(child);
            centeredItemPosition = getAdjustedAdapterPosition(centeredItemPosition);
            handled = mCarouselClickedListener.onCarouselItemClicked(this, centeredItemPosition);
        }

        if (!handled)
        {
            // Step 2 select the clicked view.
            setSelectedChildView(child, true, true);
        }
    }

    private void notifySelectionChanged()
    {
        if (mCarouselSelectionListener != null)
        {
            mCarouselSelectionListener.onCarouselItemSelectionChanged(this, mSelectedPosition);
        }
    }

    /**
     * Shared by all constructors, so every instance has its listeners, snap helper and
     * transformation list before it is attached.
     */
    private void initCommon(Context context)
    {
        mInitialLoadComplete = false;
        mSnapHelper = new LinearSnapHelper();
        mScrollListener = createScrollListener();
        mItemTransformations = new ArrayList<>();

        mGestureDetector = new GestureDetector(context,
                new GestureDetector.SimpleOnGestureListener()
                {
                    // Not consuming flings leaves them to the RecyclerView's own scrolling.
                    @Override
                    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
                    {
                        return false;
                    }

                    @Override
                    public boolean onSingleTapUp(MotionEvent e)
                    {
                        // A true result makes onInterceptTouchEvent claim the event, so a handled
                        // tap does not reach the item view.
                        if (isTapSelectionEnabled())
                        {
                            handleClickedItem(e);
                            return true;
                        }
                        else
                        {
                            return false;
                        }
                    }
                });
    }

    /**
     * True when children exist but none lies under the centre point, which happens before the
     * first centring scroll.
     */
    private boolean needsInitialCentering()
    {
        boolean needsOffset = false;
        if (getCenterChildView() == null && mAttachedView != null && mAttachedView.getChildCount() > 0)
        {
            needsOffset = true;
        }
        return needsOffset;
    }

    private void setSelectedChildView(final View childView, final boolean animate, final boolean notifyListener)
    {
        if (mAttachedView != null && childView != null)
        {
            // Post the operation.
            mAttachedView.post(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {

                        // Re-read inside the Runnable because a detach can null the field before
                        // it runs.
                        RecyclerView recyclerView = mAttachedView;
                        if (recyclerView == null)
                        {
                            return;
                        }

                        int adapterPosition = recyclerView.getChildAdapterPosition(childView);
                        int delta = getChildDistanceFromCenter(childView);

                        // Smooth Scroll or perform instant scroll based on animation settings.
                        if (animate)
                        {
                            if (isScrollSelectionEnabled())
                            {
                                recyclerView.smoothScrollBy(delta, 0);
                            }
                            else
                            {
                                RecyclerView.State state = new RecyclerView.State();
                                smoothScrollToPosition(recyclerView, state, adapterPosition);
                            }
                        }
                        else
                        {
                            if (isScrollSelectionEnabled())
                            {
                                recyclerView.scrollBy(delta, 0);
                            }
                            else
                            {
                                scrollToPosition(adapterPosition);
                            }
                        }

                        // The adapter may provide large numbers for position to simulate cycling, so remap those
                        // back to real adapter positions.
                        adapterPosition = getAdjustedAdapterPosition(adapterPosition);

                        updateSelectedAndNotifyIfNeeded(adapterPosition, notifyListener);

                        // A new layout pass re-applies the transformations with the new selection.
                        requestLayout();
                    }
                    catch (Exception e)
                    {
                        Log.e(TAG, "Failed to set selected child view: " + e.getMessage());
                    }
                }
            });
        }
    }

    /**
     * Accepts only indices 0 to source count - 1 that differ from the current one. The listener
     * therefore never hears about a repeat, and an empty source never changes the selection.
     */
    private void updateSelectedAndNotifyIfNeeded(int position, boolean notify)
    {
        if (position >= 0 && position < mAdapter.getSourceItemCount() && position != getSelectedPosition())
        {
            mSelectedPosition = position;
            if (notify)
            {
                notifySelectionChanged();
            }
        }
    }

    private void updateViews()
    {
        if (mAttachedView != null)
        {
            for (int i = 0; i < getChildCount(); i++)
            {
                View itemView = getChildAt(i);
                applyTransformations(itemView);
            }
        }
    }

    public CarouselLayoutManager(Context context)
    {
        super(context);
        initCommon(context);
    }

    public CarouselLayoutManager(Context context, int orientation, boolean reverseLayout)
    {
        super(context, orientation, reverseLayout);
        initCommon(context);
    }

    public CarouselLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
        initCommon(context);
    }

    /**
     * The layout pass applies the new transformation to the visible items.
     */
    public void addCarouselItemTransformation(CarouselItemTransformation transformation)
    {
        mItemTransformations.add(transformation);
        requestLayout();
    }

    /**
     * RecyclerView checks this before every scroll, so disabling blocks both touch and
     * programmatic scrolling.
     */
    @Override
    public boolean canScrollHorizontally()
    {
        return isEnabled() && super.canScrollHorizontally();
    }

    @Override
    public boolean canScrollVertically()
    {
        return isEnabled() && super.canScrollVertically();
    }

    public void clearCarouselItemTransformations()
    {
        mItemTransformations.clear();
        requestLayout();
    }

    public int getSelectedPosition()
    {
        return mSelectedPosition;
    }

    public boolean isEnabled()
    {
        return mEnabled;
    }

    public boolean isScrollSelectionEnabled()
    {
        return mScrollSelectionEnabled;
    }

    public boolean isScrolling()
    {
        return mScrollState != RecyclerView.SCROLL_STATE_IDLE;
    }

    public boolean isTapSelectionEnabled()
    {
        return mTapSelectionEnabled;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view)
    {
        super.onAttachedToWindow(view);

        // The layout manager owns the adapter binding. setCarouselAdapter must have been called
        // before attach, because mAdapter is dereferenced below.
        mAttachedView = view;
        if (mAttachedView != null)
        {
            mAttachedView.setAdapter(mAdapter);

            // If this is a cycling adapter, start in the middle
            if (mAdapter.isLooping())
            {
                // Starting halfway lets the user scroll either way. Example: 1000 adapter items
                // start at position 500.
                mAttachedView.scrollToPosition(mAdapter.getItemCount() / 2);
            }

            // Add scroll / touch listener
            if (isScrollSelectionEnabled())
            {
                mSnapHelper.attachToRecyclerView(mAttachedView);
            }
            mAttachedView.addOnScrollListener(mScrollListener);
            mAttachedView.addOnItemTouchListener(this);
        }
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler)
    {
        super.onDetachedFromWindow(view, recycler);

        if (mAttachedView != null)
        {
            mAttachedView.removeOnScrollListener(mScrollListener);
            mAttachedView.removeOnItemTouchListener(this);
            // Clearing mAttachedView makes any still-posted selection Runnable return without
            // scrolling.
            mAttachedView.setAdapter(null);
            mAttachedView = null;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent event)
    {
        if (mGestureDetector != null)
        {
            return mGestureDetector.onTouchEvent(event);
        }
        return false;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state)
    {
        super.onLayoutChildren(recycler, state);

        if (mAttachedView != null)
        {
            updateViews();
            // Repeats on each layout until a child sits under the centre; only then is the loaded
            // listener called.
            if (!mInitialLoadComplete)
            {
                if (needsInitialCentering())
                {
                    int center = mAttachedView.getChildCount() / 2;
                    // The initial centring does not notify the selection listener.
                    setSelectedChildView(mAttachedView.getChildAt(center), false, false);
                }
                else
                {
                    mInitialLoadComplete = true;
                    if (mCarouselLoadedListener != null)
                    {
                        mCarouselLoadedListener.onCarouselLoaded(this);
                    }
                }
            }
        }
    }

    // n/a
    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) { }

    // n/a
    @Override
    public void onTouchEvent(RecyclerView view, MotionEvent event) { }

    public void removeCarouselItemTransformation(CarouselItemTransformation transformation)
    {
        mItemTransformations.remove(transformation);
        requestLayout();
    }

    /**
     * The transformations run before the shift, so they reflect the item positions before this
     * step.
     */
    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state)
    {
        updateViews();
        return super.scrollHorizontallyBy(dx, recycler, state);
    }

    public void scrollToStartingOffset()
    {
        if (mAttachedView != null)
        {
            int firstChildIndex = findFirstCompletelyVisibleItemPosition();
            if (firstChildIndex != RecyclerView.NO_POSITION)
            {
                View firstChildView = findViewByPosition(firstChildIndex);
                if (firstChildView != null)
                {
                    float childEndX = firstChildView.getX() + firstChildView.getWidth();
                    float parentMiddleX = mAttachedView.getWidth() / 2f;
                    int delta = Math.round(childEndX - parentMiddleX);
                    mAttachedView.smoothScrollBy(delta, 0);
                }
            }
        }
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state)
    {
        updateViews();
        return super.scrollVerticallyBy(dy, recycler, state);
    }

    public void setCarouselAdapter(CarouselAdapter adapter)
    {
        mAdapter = adapter;
        if (mAttachedView != null)
        {
            mAttachedView.setAdapter(mAdapter);
        }
    }

    public void setEnabled(boolean enabled)
    {
        mEnabled = enabled;
    }

    public void setOnCarouselItemClickedListener(OnCarouselItemClickedListener listener)
    {
        mCarouselClickedListener = listener;
    }

    public void setOnCarouselItemSelectionChangedListener(OnCarouselItemSelectionChangedListener listener)
    {
        mCarouselSelectionListener = listener;
    }

    public void setOnCarouselLoadedListener(OnCarouselLoadedListener listener)
    {
        mCarouselLoadedListener = listener;
    }

    public void setOnCarouselScrollListener(OnCarouselScrollListener listener)
    {
        mCarouselScrollListener = listener;
    }

    /**
     * The carousel can allow the user to scroll the list or tap on the item to change the selection.
     * @param isEnabled If true, the user can scroll and auto-select an item.
     */
    public void setScrollSelectionEnabled(boolean isEnabled)
    {
        mScrollSelectionEnabled = isEnabled;
    }

    public void setSelectedPosition(int position, boolean smoothScroll)
    {
        setSelectedPosition(position, smoothScroll, true);
    }

    public void setTapSelectionEnabled(boolean enabled)
    {
        mTapSelectionEnabled = enabled;
    }

    /**
     * Sets the selected position and scrolls the carousel.
     * @param position The position to scroll to.
     * @param smoothScroll If true, the layout will scroll with animation.
     * @param notify If true, the {@link OnCarouselItemSelectionChangedListener} will be notified.
     */
    public void setSelectedPosition(int position, boolean smoothScroll, boolean notify)
    {
        if (mAttachedView == null || !isEnabled())
        {
            return;
        }

        if (isScrollSelectionEnabled())
        {
            // Get the adapter position to scroll to.
            int center = getRawCenterPosition();
            if (center == Integer.MIN_VALUE)
            {
                // Not ready yet.
                return;
            }

            // With scroll selection, position is a source index. It becomes the raw adapter
            // position nearest the current centre. Example with 5 items: centre 502 (index 2) and
            // target 4 give offset 2, so 504.
            int offset = getShortestOffset(getAdjustedAdapterPosition(center), position);

            position = center + offset;

            // Recorded so onScrolled can centre the item once its view appears.
            mTargetPosition = position;
            mTargetAnimated = smoothScroll;
        }

        // Without scroll selection, position is used directly as a raw adapter position.
        View child = findViewByPosition(position);
        if (child != null)
        {
            setSelectedChildView(child, smoothScroll, notify);
        }
        else
        {
            if (smoothScroll)
            {
                RecyclerView.State state = new RecyclerView.State();
                smoothScrollToPosition(mAttachedView, state, position);
            }
            else
            {
                scrollToPosition(position);
            }
            // The selection is recorded immediately, before the scroll brings the item into view.
            updateSelectedAndNotifyIfNeeded(getAdjustedAdapterPosition(position), notify);
        }
    }
}

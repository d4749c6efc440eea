package com.zenvira.library.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvira.library.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * Shows one label at a time from parallel label and value lists, with previous and next buttons to
 * step between them.
 */
public class StepperView
        extends RelativeLayout
        implements View.OnClickListener {
    public static final String TAG = "StepperView";


    /**
     * The user flag is true for button taps; for setCurrentIndex it carries whatever the caller
     * passed (false by default).
     */
    public interface OnStepperItemSelectedListener {
        void onStepperItemSelected(StepperView stepperView, int index, boolean user);
    }

    private Context mContext;
    private ArrayList<String> mLabels;
    private ArrayList<Object> mValues;
    private TextView mValueLabel;
    private ImageButton mPreviousButton;
    private ImageButton mNextButton;
    private int mCurrentIndex = 0;
    /**
     * Set by setLabelsAndValues, from the values list size, which equals the labels size
     * after its length check, and reset to 0 by clearData.
     */
    private int mTotalItems;
    private boolean mLooping = true;
    private OnStepperItemSelectedListener mSelectionListener;

    public StepperView(Context context) {
        super(context);
        initCommon(context);
    }

    public StepperView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initCommon(context);
    }

    public StepperView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initCommon(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public StepperView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initCommon(context);
    }

    private void initCommon(Context context) {
        mContext = context;
        mLooping = true;
        mLabels = new ArrayList<>();
        mValues = new ArrayList<>();
        // Inflating with this view as root attaches the layout's children directly, so the
        // findViewById calls below can find them.
        LayoutInflater.from(mContext)
                .inflate(R.layout.stepper_view, this);

        mValueLabel = findViewById(R.id.stepperValueLabel);
        mPreviousButton = findViewById(R.id.stepperPrevButton);
        mNextButton = findViewById(R.id.stepperNextButton);

        // Add listeners
        mPreviousButton.setOnClickListener(this);
        mNextButton.setOnClickListener(this);
    }

    private void notifyListener(int index, boolean user) {
        // No callback is made while there are no items, so a listener never gets an index into
        // empty lists.
        if (mSelectionListener == null || mTotalItems <= 0)
            return;
        // Notify the listener about the selection change
        mSelectionListener.onStepperItemSelected(this, index, user);
    }

    private void onNextValue() {
        // We increment our index
        mCurrentIndex++;
        // Past the end it wraps to 0 when looping, else it stays on the last item. With 3 items,
        // index 2 becomes 0 when looping and stays 2 otherwise.
        if (mCurrentIndex >= mTotalItems) {
            if (mLooping)
                mCurrentIndex = 0;
            else
                mCurrentIndex = mTotalItems - 1;
        }

        refreshView();
        // Notify the listener about the selection change
        notifyListener(mCurrentIndex, true);
    }

    private void onPreviousValue() {
        // Decrement our index
        mCurrentIndex--;
        // When looping, stepping back from 0 wraps to the last item. With 3 items, 0 becomes 2.
        if (mCurrentIndex < 0) {
            if (mLooping) {
                if (mLooping)
                    mCurrentIndex = mTotalItems - 1;
                else
                    mCurrentIndex = 0;
            }
        }

        refreshView();
        // Notify the listener about the selection change
        notifyListener(mCurrentIndex, true);
    }

    private void refreshView() {
        if (mValueLabel != null) {
            // Update value label
            String label = getCurrentLabel();
            mValueLabel.setText(label);
        }

        // At either end a button stays enabled only when looping; otherwise it is disabled and
        // drawn at half alpha.
        if (mPreviousButton == null || mNextButton == null)
            return;

        // Decide if we should enable left/right buttons
        if (mCurrentIndex == 0) {
            mPreviousButton.setEnabled(mLooping);
            mPreviousButton.setAlpha(mLooping ? 1.0f : 0.5f);
        } else {
            mPreviousButton.setEnabled(true);
            mPreviousButton.setAlpha(1.0f);
        }

        // With a single item both ends apply at index 0, so both buttons follow the looping
        // setting.
        if (mCurrentIndex >= mTotalItems - 1) {
            mNextButton.setEnabled(mLooping);
            mNextButton.setAlpha(mLooping ? 1.0f : 0.5f);
        } else {
            mNextButton.setEnabled(true);
            mNextButton.setAlpha(1.0f);
        }
    }

    /**
     * Removes all labels and values from this view.
     **/
    public void clearData() {
        if (mValues != null)
            mValues.clear();
        if (mLabels != null)
            mLabels.clear();
        if (mValueLabel != null)
            mValueLabel.setText("");
        mTotalItems = 0;

        // Goes through setCurrentIndex so the buttons are refreshed; with no items left the
        // listener is not called.
        setCurrentIndex(0);
    }

    /**
     * Returns the current display value (ie: "0%", "Normal")
     *
     * @return Label or null if none set.
     ***/
    public String getCurrentLabel() {
        if (mLabels == null || mLabels.isEmpty())
            return null;
        // Relies on setCurrentIndex having clamped the index into the list range.
        return mLabels.get(mCurrentIndex);
    }

    /**
     * Returns the current value (ie: 0, 5.2f)
     *
     * @return Value or null if none set.
     ***/
    public Object getCurrentValue() {
        if (mValues == null || mValues.isEmpty())
            return null;
        return mValues.get(mCurrentIndex);
    }

    @Override
    public void onClick(View v) {
        // One listener serves both buttons, so the view that was tapped is matched by identity.
        if (v == mPreviousButton)
            onPreviousValue();
        else if (v == mNextButton)
            onNextValue();
    }

    /**
     * Sets the current index; the listener is told it was not a user change.
     *
     * @param index Index to set
     */
    public void setCurrentIndex(int index) {
        setCurrentIndex(index, false);
    }

    /**
     * Sets the view with labels and values and selects the first index.
     *
     * @param labels     Label strings
     * @param objects    Objects that match the label position (index)
     **/
    public void setLabelsAndValues(String[] labels, Object[] objects) throws IllegalArgumentException {
        // Throws before touching the lists, so mismatched arrays leave the previous data in place.
        if (labels.length != objects.length)
            throw new IllegalArgumentException(String.format(Locale.US,
                    "The number of labels (%d) does not match the number of values (%d).", labels.length, objects.length));
        mLabels.clear();
        mLabels.addAll(Arrays.asList(labels));

        mValues.clear();
        mValues.addAll(Arrays.asList(objects));

        mTotalItems = mValues.size();
        // Selects the first item and notifies the listener with user set to false.
        setCurrentIndex(0);
    }

    /**
     * Allows the control to loop from last index to index 0 and vice versa.
     *
     * @param loop Enable looping
     */
    public void setLooping(boolean loop) {
        mLooping = loop;
        // Refreshes at once so the button states match the new mode.
        refreshView();
    }

    /**
     * Sets the drawable for the next button
     *
     * @param drawable Drawable to use
     **/
    public void setNextButtonDrawable(Drawable drawable) {
        if (mNextButton == null || drawable == null)
            return;
        mNextButton.setImageDrawable(drawable);
    }

    /**
     * Sets the OnStepperItemSelectedListener
     *
     * @param listener Listener to set or null to clear
     */
    public void setOnItemSelectedListener(OnStepperItemSelectedListener listener) {
        mSelectionListener = listener;
    }

    /**
     * Sets the drawable for the previous button
     *
     * @param drawable Drawable to use
     **/
    public void setPreviousButtonDrawable(Drawable drawable) {
        if (mPreviousButton == null || drawable == null)
            return;
        mPreviousButton.setImageDrawable(drawable);
    }

    /**
     * Sets the text color for the TextView
     **/
    public void setTextColor(int color) {
        if (mValueLabel != null)
            mValueLabel.setTextColor(color);
    }

    /**
     * Sets the default text size used by the button text
     *
     * @param typedField Unit type
     * @param size       Size to set
     */
    public void setTextSize(int typedField, float size) {
        if (mValueLabel != null)
            mValueLabel.setTextSize(typedField, size);
    }

    /**
     * Sets the text typeface used by this control
     *
     * @param typeface Typeface to use
     **/
    public void setTextTypeface(Typeface typeface) {
        if (mValueLabel != null)
            mValueLabel.setTypeface(typeface);
    }

    /**
     * Sets the current index to set.
     *
     * @param index    Index to set
     * @param notifyIt Passed to the listener as its last argument
     */
    public void setCurrentIndex(int index, boolean notifyIt) {
        mCurrentIndex = index;
        // Clamps into range. With 3 items, 7 becomes 2 and -4 becomes 0. With no items any index
        // of 0 or more becomes -1, and the getters then return null because the lists are empty.
        if (index >= mTotalItems)
            mCurrentIndex = mTotalItems - 1;
        else if (index < 0)
            mCurrentIndex = 0;

        refreshView();
        // notifyIt is passed on as the user flag. It does not decide whether the listener is
        // called.
        notifyListener(mCurrentIndex, notifyIt);
    }

    /**
     * Sets the default text size used by the button text
     *
     * @param size Size to set
     */
    public void setTextSize(float size) {
        // Uses scaled pixels, so the size follows the user's font scale.
        setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
    }
}

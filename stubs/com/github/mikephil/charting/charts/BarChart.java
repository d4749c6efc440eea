/*
 * Stand-in for MPAndroidChart 3.1 (com.github.mikephil.charting, served only by JitPack), written for this
 * project from its callers in app/stats/StatsFragment; only the members those callers use.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LegendEntry;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.highlight.Highlight;

import java.util.List;

/**
 * A bar chart view. It keeps its data and settings and draws, in a content area framed by the axis labels and
 * the legend: the y grid lines and labels, one rectangle per entry (BarData's bar width wide, as high as its
 * value on the y range, in its data set's colour), the values above or inside the bars, the x labels, the
 * legend and the marker at the highlighted entry. Without data it draws the no-data text.
 * Touch: a tap highlights the bar under it (a second tap clears it), a drag over the bars moves the
 * highlight, a pinch zooms and a drag pans once zoomed; fitScreen zooms back out. The y range comes from the
 * left axis and both y axes label it. Description text is not drawn.
 */
public class BarChart extends View {
    private static final int GRID_COLOR = Color.argb(90, 128, 128, 128);
    private static final int LINE_COLOR = Color.GRAY;

    private BarData data;
    private final Description description = new Description();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Legend legend = new Legend();
    private MarkerView marker;
    private Highlight highlight;
    private String noDataText = "No chart data available.";

    private boolean dragEnabled = true;
    private boolean scaleEnabled = true;
    private boolean pinchZoom = false;
    /** Bars are never stacked here, so a highlight always covers the whole bar either way. */
    private boolean highlightFullBar = false;
    private boolean autoScaleMinMax = false;
    private boolean drawValueAboveBar = true;
    private boolean drawMarkers = true;
    private boolean highlightPerTap = true;
    private boolean highlightPerDrag = true;
    private boolean drawGridBackground = false;
    private boolean drawBorders = false;
    private boolean fitBars = false;

    /** Full x and y range, from the data and the axes' set minimum and maximum. */
    private float xMin, xMax, yMin, yMax;
    /** Visible part of each axis as {start, length}, fractions of the full range; {0, 1} when zoomed out. */
    private final float[] windowX = {0f, 1f};
    private final float[] windowY = {0f, 1f};
    /** Visible range, worked out on each draw. */
    private float lowX, highX, lowY, highY;
    private final RectF content = new RectF();

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float dp;
    private final int touchSlop;
    private final ScaleGestureDetector scaleDetector;
    private float lastTouchX, lastTouchY;
    private boolean moved;

    public BarChart(Context context) {
        this(context, null);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        dp = context.getResources().getDisplayMetrics().density;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float factorX = detector.getScaleFactor();
                float factorY = factorX;
                if (!pinchZoom) {
                    factorX = spanRatio(detector.getCurrentSpanX(), detector.getPreviousSpanX());
                    factorY = spanRatio(detector.getCurrentSpanY(), detector.getPreviousSpanY());
                }
                zoom(windowX, factorX, (detector.getFocusX() - content.left) / content.width());
                zoom(windowY, factorY, (content.bottom - detector.getFocusY()) / content.height());
                invalidate();
                return true;
            }
        });
    }

    public void setDragEnabled(boolean enabled) {
        dragEnabled = enabled;
    }

    public void setScaleEnabled(boolean enabled) {
        scaleEnabled = enabled;
    }

    /** True: a pinch zooms both axes alike; false: each axis by the pinch's own span along it. */
    public void setPinchZoom(boolean enabled) {
        pinchZoom = enabled;
    }

    public void setHighlightFullBarEnabled(boolean enabled) {
        highlightFullBar = enabled;
    }

    /** When on, the y range follows the highest visible bar as the chart is zoomed and panned. */
    public void setAutoScaleMinMaxEnabled(boolean enabled) {
        autoScaleMinMax = enabled;
    }

    public void setDrawValueAboveBar(boolean enabled) {
        drawValueAboveBar = enabled;
    }

    public void setNoDataText(String text) {
        noDataText = text;
    }

    public void setDrawMarkers(boolean enabled) {
        drawMarkers = enabled;
    }

    public void setHighlightPerTapEnabled(boolean enabled) {
        highlightPerTap = enabled;
    }

    public void setHighlightPerDragEnabled(boolean enabled) {
        highlightPerDrag = enabled;
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
    }

    public void setDrawBorders(boolean enabled) {
        drawBorders = enabled;
    }

    /** When on, the x range without a set minimum or maximum takes in the outer halves of the end bars. */
    public void setFitBars(boolean enabled) {
        fitBars = enabled;
    }

    public Description getDescription() {
        return description;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public Legend getLegend() {
        return legend;
    }

    public void setMarker(MarkerView marker) {
        this.marker = marker;
    }

    public void setData(BarData data) {
        this.data = data;
        highlight = null;
        notifyDataSetChanged();
    }

    /** Drops the data and the highlight; the no-data text shows until data is set again. */
    public void clear() {
        data = null;
        highlight = null;
        invalidate();
    }

    /** Zooms all the way out. */
    public void fitScreen() {
        windowX[0] = windowY[0] = 0f;
        windowX[1] = windowY[1] = 1f;
        invalidate();
    }

    /** Works out the full x and y range again; call after the data changed. */
    public void notifyDataSetChanged() {
        if (data == null || data.getEntryCount() == 0) {
            return;
        }
        float pad = fitBars ? data.getBarWidth() / 2f : 0f;
        xMin = xAxis.isAxisMinimumSet() ? xAxis.getAxisMinimum() : data.getXMin() - pad;
        xMax = xAxis.isAxisMaximumSet() ? xAxis.getAxisMaximum() : data.getXMax() + pad;
        yMin = axisLeft.isAxisMinimumSet() ? axisLeft.getAxisMinimum() : Math.min(0f, data.getYMin());
        // The y range always takes in zero and gets no headroom in this stub; the library starts
        // from the data's own minimum and by default adds a share of space above and below the
        // data.
        yMax = axisLeft.isAxisMaximumSet() ? axisLeft.getAxisMaximum() : data.getYMax();
        if (xMax <= xMin) {
            xMax = xMin + 1f;
        }
        if (yMax <= yMin) {
            yMax = yMin + 1f;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setStyle(Paint.Style.FILL);
        if (data == null || data.getEntryCount() == 0) {
            paint.setTextSize(12 * dp);
            paint.setColor(Color.GRAY);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(noDataText, getWidth() / 2f, getHeight() / 2f, paint);
            return;
        }
        computeVisibleRange();
        float gap = 4 * dp;
        float axisText = 10 * dp;
        paint.setTextSize(axisText);
        float[] yLabels = labelValues(axisLeft, lowY, highY);
        float[] xLabels = labelValues(xAxis, lowX, highX);
        float legendWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        float legendHeight = legend.isEnabled()
                ? Math.min(drawLegend(null, legendWidth, 0f), getHeight() * legend.getMaxSizePercent()) : 0f;
        float valueText = 0f;
        for (int i = 0; i < data.getDataSetCount(); i++) {
            BarDataSet set = data.getDataSetByIndex(i);
            if (set.isDrawValuesEnabled()) {
                valueText = Math.max(valueText, set.getValueTextSize() * dp + gap);
            }
        }
        paint.setTextSize(axisText);
        content.set(getPaddingLeft() + gap + axisWidth(axisLeft, yLabels, gap),
                getPaddingTop() + gap + valueText,
                getWidth() - getPaddingRight() - gap - axisWidth(axisRight, yLabels, gap),
                getHeight() - getPaddingBottom() - gap - legendHeight
                        - (xAxis.isEnabled() && xAxis.isDrawLabelsEnabled() ? axisText + gap : 0f));
        if (content.width() <= 0 || content.height() <= 0) {
            return;
        }

        if (drawGridBackground) {
            paint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(content, paint);
        }
        paint.setStrokeWidth(dp);
        drawYAxis(canvas, axisLeft, yLabels, true, gap);
        drawYAxis(canvas, axisRight, yLabels, false, gap);
        drawXAxis(canvas, xLabels, gap);
        drawBars(canvas, gap);
        if (drawBorders) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(LINE_COLOR);
            canvas.drawRect(content, paint);
            paint.setStyle(Paint.Style.FILL);
        }
        if (legend.isEnabled()) {
            float legendTop = getHeight() - getPaddingBottom() - legendHeight;
            int save = canvas.save();
            canvas.clipRect(0f, legendTop, getWidth(), legendTop + legendHeight);
            drawLegend(canvas, legendWidth, legendTop);
            canvas.restoreToCount(save);
        }
        drawMarker(canvas);
    }

    private void computeVisibleRange() {
        lowX = xMin + windowX[0] * (xMax - xMin);
        highX = lowX + windowX[1] * (xMax - xMin);
        float top = yMax;
        // Only the top follows the visible bars here; the library's auto scale works out both the
        // y minimum and the y maximum from the visible entries.
        if (autoScaleMinMax && !axisLeft.isAxisMaximumSet()) {
            top = yMin + 1f;
            for (int i = 0; i < data.getDataSetCount(); i++) {
                BarDataSet set = data.getDataSetByIndex(i);
                for (int j = 0; j < set.getEntryCount(); j++) {
                    BarEntry e = set.getEntryForIndex(j);
                    if (e.getX() >= lowX && e.getX() <= highX && e.getY() > top) {
                        top = e.getY();
                    }
                }
            }
        }
        lowY = yMin + windowY[0] * (top - yMin);
        highY = lowY + windowY[1] * (top - yMin);
    }

    private float toPixelX(float x) {
        return content.left + (x - lowX) / (highX - lowX) * content.width();
    }

    private float toPixelY(float y) {
        return content.bottom - (y - lowY) / (highY - lowY) * content.height();
    }

    /** Label values from low to high: about labelCount steps of a round size, none smaller than the granularity. */
    private static float[] labelValues(AxisBase axis, float low, float high) {
        float step = (high - low) / Math.max(1, axis.getLabelCount());
        double magnitude = Math.pow(10, Math.floor(Math.log10(step)));
        double ratio = step / magnitude;
        // Steps are rounded to 1, 2, 5 or 10 times a power of ten; the library keeps one
        // significant digit, so steps such as 3 or 4 times a power of ten also occur, and only
        // digits above 5 become 10.
        step = (float) ((ratio <= 1.01 ? 1 : ratio <= 2.01 ? 2 : ratio <= 5.01 ? 5 : 10) * magnitude);
        step = Math.max(step, axis.getGranularity());
        float first = (float) Math.ceil(low / step) * step;
        int count = (int) Math.floor((high - first) / step + 0.001f) + 1;
        float[] values = new float[Math.max(0, count)];
        for (int i = 0; i < values.length; i++) {
            values[i] = first + i * step;
        }
        return values;
    }

    private float axisWidth(YAxis axis, float[] labels, float gap) {
        if (!axis.isEnabled() || !axis.isDrawLabelsEnabled()) {
            return 0f;
        }
        float width = 0f;
        for (float value : labels) {
            width = Math.max(width, paint.measureText(axis.getValueFormatter().getAxisLabel(value, axis)));
        }
        return width + gap;
    }

    private void drawYAxis(Canvas canvas, YAxis axis, float[] labels, boolean left, float gap) {
        if (!axis.isEnabled()) {
            return;
        }
        paint.setTextAlign(left ? Paint.Align.RIGHT : Paint.Align.LEFT);
        for (float value : labels) {
            float y = toPixelY(value);
            if (axis.isDrawGridLinesEnabled()) {
                paint.setColor(GRID_COLOR);
                canvas.drawLine(content.left, y, content.right, y, paint);
            }
            if (axis.isDrawLabelsEnabled()) {
                paint.setColor(axis.getTextColor());
                canvas.drawText(axis.getValueFormatter().getAxisLabel(value, axis),
                        left ? content.left - gap : content.right + gap, y + paint.getTextSize() / 3f, paint);
            }
        }
        paint.setColor(LINE_COLOR);
        if (axis.isDrawAxisLineEnabled()) {
            float x = left ? content.left : content.right;
            canvas.drawLine(x, content.top, x, content.bottom, paint);
        }
        if (axis.isDrawZeroLineEnabled() && lowY <= 0f && highY >= 0f) {
            canvas.drawLine(content.left, toPixelY(0f), content.right, toPixelY(0f), paint);
        }
    }

    private void drawXAxis(Canvas canvas, float[] labels, float gap) {
        if (!xAxis.isEnabled()) {
            return;
        }
        paint.setTextAlign(Paint.Align.CENTER);
        for (float value : labels) {
            float x = toPixelX(value);
            if (xAxis.isDrawGridLinesEnabled()) {
                paint.setColor(GRID_COLOR);
                canvas.drawLine(x, content.top, x, content.bottom, paint);
            }
            if (xAxis.isDrawLabelsEnabled()) {
                paint.setColor(xAxis.getTextColor());
                // X labels are always drawn under the content area in this stub; in the library
                // the x axis sits at the top by default and follows its set position.
                canvas.drawText(xAxis.getValueFormatter().getAxisLabel(value, xAxis), x,
                        content.bottom + gap + paint.getTextSize(), paint);
            }
        }
        if (xAxis.isDrawAxisLineEnabled()) {
            paint.setColor(LINE_COLOR);
            canvas.drawLine(content.left, content.bottom, content.right, content.bottom, paint);
        }
    }

    private void drawBars(Canvas canvas, float gap) {
        float half = data.getBarWidth() / 2f;
        float base = toPixelY(Math.max(lowY, Math.min(0f, highY)));
        int save = canvas.save();
        canvas.clipRect(content);
        for (int i = 0; i < data.getDataSetCount(); i++) {
            BarDataSet set = data.getDataSetByIndex(i);
            for (int j = 0; j < set.getEntryCount(); j++) {
                BarEntry e = set.getEntryForIndex(j);
                float left = toPixelX(e.getX() - half);
                float right = toPixelX(e.getX() + half);
                float top = toPixelY(e.getY());
                paint.setColor(set.getColor(j));
                canvas.drawRect(left, Math.min(top, base), right, Math.max(top, base), paint);
                if (highlight != null && highlight.getDataSetIndex() == i && highlight.getX() == e.getX()) {
                    paint.setColor(Color.argb(90, 0, 0, 0));
                    canvas.drawRect(left, Math.min(top, base), right, Math.max(top, base), paint);
                }
            }
        }
        canvas.restoreToCount(save);

        paint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < data.getDataSetCount(); i++) {
            BarDataSet set = data.getDataSetByIndex(i);
            if (!set.isDrawValuesEnabled()) {
                continue;
            }
            paint.setTextSize(set.getValueTextSize() * dp);
            paint.setColor(set.getValueTextColor());
            for (int j = 0; j < set.getEntryCount(); j++) {
                BarEntry e = set.getEntryForIndex(j);
                float x = toPixelX(e.getX());
                float top = toPixelY(e.getY());
                if (x < content.left || x > content.right || top < content.top || top > content.bottom) {
                    continue;
                }
                float y = drawValueAboveBar ? top - gap : top + gap + paint.getTextSize();
                canvas.drawText(set.getValueFormatter().getFormattedValue(e.getY()), x, y, paint);
            }
        }
    }

    /**
     * Lays the legend entries out in rows from the left, starting a new row when word wrap is on and the row is
     * full; draws them when a canvas is given. Returns the height they take.
     */
    private float drawLegend(Canvas canvas, float width, float top) {
        List<LegendEntry> entries = legend.getEntries();
        if (entries == null || entries.isEmpty()) {
            return 0f;
        }
        float gap = 4 * dp;
        float form = 8 * dp;
        float rowHeight = 11 * dp + gap;
        // Legend text is 11 dp here, and the alignment, orientation, direction and form set on the
        // legend are never read, so entries always go in rows at the bottom left with a square
        // form; the library's default legend text is 10 dp.
        paint.setTextSize(11 * dp);
        paint.setTextAlign(Paint.Align.LEFT);
        float x = 0f;
        int rows = 1;
        for (LegendEntry entry : entries) {
            String label = entry.label != null ? entry.label : "";
            float entryWidth = form + gap + paint.measureText(label);
            if (legend.isWordWrapEnabled() && x > 0f && x + entryWidth > width) {
                x = 0f;
                rows++;
            }
            if (canvas != null) {
                float left = getPaddingLeft() + x;
                float baseline = top + rows * rowHeight;
                paint.setColor(entry.formColor);
                canvas.drawRect(left, baseline - form, left + form, baseline, paint);
                paint.setColor(legend.getTextColor());
                canvas.drawText(label, left + form + gap, baseline, paint);
            }
            x += entryWidth + 2 * gap;
        }
        return rows * rowHeight + gap;
    }

    private void drawMarker(Canvas canvas) {
        if (!drawMarkers || marker == null || highlight == null) {
            return;
        }
        BarEntry e = entryFor(highlight);
        if (e == null) {
            return;
        }
        float x = toPixelX(e.getX());
        float y = toPixelY(e.getY());
        if (x < content.left || x > content.right || y < content.top || y > content.bottom) {
            return;
        }
        marker.refreshContent(e, highlight);
        marker.draw(canvas, x, y);
    }

    private BarEntry entryFor(Highlight h) {
        if (h.getDataSetIndex() >= data.getDataSetCount()) {
            return null;
        }
        BarDataSet set = data.getDataSetByIndex(h.getDataSetIndex());
        for (int j = 0; j < set.getEntryCount(); j++) {
            if (set.getEntryForIndex(j).getX() == h.getX()) {
                return set.getEntryForIndex(j);
            }
        }
        return null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (data == null || data.getEntryCount() == 0 || content.width() <= 0 || content.height() <= 0) {
            return super.onTouchEvent(event);
        }
        if (scaleEnabled) {
            scaleDetector.onTouchEvent(event);
        }
        float x = event.getX();
        float y = event.getY();
        // No double-tap zoom and no fling glide here; by default the library zooms in on a double
        // tap and keeps panning for a while after a fling.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchX = x;
                lastTouchY = y;
                moved = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() > 1 || scaleDetector.isInProgress()) {
                    moved = true;
                    break;
                }
                if (!moved && Math.hypot(x - lastTouchX, y - lastTouchY) < touchSlop) {
                    break;
                }
                moved = true;
                if (dragEnabled && (windowX[1] < 1f || windowY[1] < 1f)) {
                    pan(windowX, -(x - lastTouchX) / content.width());
                    pan(windowY, (y - lastTouchY) / content.height());
                } else if (highlightPerDrag) {
                    highlightAt(x, false);
                }
                lastTouchX = x;
                lastTouchY = y;
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                if (!moved && highlightPerTap) {
                    highlightAt(x, true);
                    invalidate();
                }
                break;
        }
        return true;
    }

    /**
     * Highlights the bar whose column holds x, if its data set allows highlighting. A tap on the highlighted bar
     * or beside every bar clears the highlight; a drag beside every bar keeps it.
     */
    private void highlightAt(float x, boolean tap) {
        float value = lowX + (x - content.left) / content.width() * (highX - lowX);
        float half = data.getBarWidth() / 2f;
        Highlight found = null;
        for (int i = 0; i < data.getDataSetCount(); i++) {
            BarDataSet set = data.getDataSetByIndex(i);
            if (!set.isHighlightEnabled()) {
                continue;
            }
            for (int j = 0; j < set.getEntryCount(); j++) {
                BarEntry e = set.getEntryForIndex(j);
                if (Math.abs(e.getX() - value) <= half) {
                    found = new Highlight(e.getX(), e.getY(), i);
                }
            }
        }
        if (tap && found != null && highlight != null && highlight.getDataSetIndex() == found.getDataSetIndex()
                && highlight.getX() == found.getX()) {
            found = null;
        }
        if (found != null || tap) {
            highlight = found;
        }
    }

    private static float spanRatio(float current, float previous) {
        return previous > 0f ? current / previous : 1f;
    }

    /** Shrinks (factor above 1) or widens a visible window around the point at focus (0 to 1 across it). */
    private static void zoom(float[] window, float factor, float focus) {
        focus = Math.max(0f, Math.min(1f, focus));
        float at = window[0] + focus * window[1];
        float length = Math.min(1f, window[1] / factor);
        window[0] = Math.max(0f, Math.min(1f - length, at - focus * length));
        window[1] = length;
    }

    /** Moves a visible window by delta of its own length, keeping it inside the full range. */
    private static void pan(float[] window, float delta) {
        window[0] = Math.max(0f, Math.min(1f - window[1], window[0] + delta * window[1]));
    }
}

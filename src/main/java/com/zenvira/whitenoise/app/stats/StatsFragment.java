/*
 * Draws listening statistics as a bar chart with three modes chosen by the tabs: top sounds
 * (graphType 0), daily totals (1) and monthly totals (2). A tab change or a previous/next press
 * updates graphType or offset and calls reloadChart, which resets the chart, rebuilds axes and
 * marker for the mode, refreshes the heading and starts one asynchronous query. Each result goes
 * through addEntries, which sums the rows for one x position into a single bar in the shared data
 * set and records legend entries, then commitData pushes that set into the chart. loadGeneration
 * lets results from a replaced query be dropped.
 */
package com.zenvira.whitenoise.app.stats;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.MenuProvider;
import androidx.lifecycle.Lifecycle;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LegendEntry;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.google.android.material.tabs.TabLayout;
import com.zenvira.library.Log;
import com.zenvira.library.utils.EdgeUtils;
import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.app.home.BaseWhiteNoiseFragment;
import com.zenvira.whitenoise.library.CoreActivity;
import com.zenvira.whitenoise.library.database.WhiteNoiseDBAsync;
import com.zenvira.whitenoise.library.database.model.shared.WNStatsData;
import com.zenvira.whitenoise.library.stats.StatsEngine;
import com.zenvira.whitenoise.lite.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class StatsFragment extends BaseWhiteNoiseFragment implements TabLayout.OnTabSelectedListener {
    /**
     * Turns a float chart value into a time string by truncating it to long; fullDescription picks
     * Utils.getTimeFullDescription, otherwise the short form is used, and fullFormat is passed
     * through to either.
     */
    private class TimeValueFormatter extends ValueFormatter {
        boolean fullFormat;
        boolean fullDescription;

        TimeValueFormatter(boolean fullFormat, boolean fullDescription) {
            this.fullFormat = fullFormat;
            this.fullDescription = fullDescription;
        }

        @Override
        public String getFormattedValue(float value) {
            if (this.fullDescription) {
                return Utils.getTimeFullDescription(StatsFragment.this.getContext(), (long) value, this.fullFormat);
            }
            return Utils.getTimeShortDescription(StatsFragment.this.getContext(), (long) value, this.fullFormat, 0, 2);
        }
    }

    /**
     * Looks up the arrow image and text of the stats_marker layout; the marker view passes itself
     * as root.
     */
    private class MarkerBinding {
        View root;
        ImageView icon;
        TextView text;

        MarkerBinding(View root) {
            this.root = root;
            this.icon = root.findViewById(R.id.marker_arrow);
            this.text = root.findViewById(R.id.marker_text);
        }
    }

    /**
     * Popup shown over a tapped bar: refreshContent fills in an optional label line and the
     * formatted time, and draw keeps the popup inside the chart while shifting its arrow back over
     * the bar.
     */
    private class ChartMarkerView extends MarkerView {
        private final MarkerBinding markerBinding = new MarkerBinding(this);
        private final DateFormat dateFormat;
        private final ValueFormatter valueFormatter = new TimeValueFormatter(true, true);

        public ChartMarkerView(Context context) {
            super(context, R.layout.stats_marker);
            // graphType is read once here; configureChart creates a new marker on every reload, so
            // the format matches the current mode. Daily mode uses the locale's medium date, other
            // modes month and year.
            dateFormat = graphType == 1 ?
                    DateFormat.getDateInstance(DateFormat.MEDIUM)
                    : new SimpleDateFormat("MMMM yyyy", Locale.getDefault());
        }

        private void offsetAboveTouch() {
            // Centres the popup horizontally on the touch point and puts its bottom edge at it.
            setOffset(-getWidth() / 2f, -getHeight());
        }

        @Override
        public void draw(Canvas canvas, float posX, float posY) {
            // binding is the fragment's; after onDestroyView it is null and the popup is drawn
            // with whatever offset it already has.
            if (binding != null && markerBinding != null) {
                final float offset = 4f;
                final float pixels = Utils.getPixelsForDensity(getContext(), offset);

                // Left edge the popup would have if centred on posX.
                final float viewX = posX - getWidth() / 2f;

                final float rightEdge = viewX + getWidth();
                // Allowed span is the chart's bounds inset on each side by 4 converted through
                // Utils.getPixelsForDensity.
                final float leftX = binding.chart.getLeft() + pixels;
                final float rightX = binding.chart.getRight() - pixels;

                float adjustX = 0f;
                // Example: width 100, posX 30, chart left 0 and an inset of 4 px give viewX -20
                // and leftX 4, so adjustX is 24: the popup moves 24 px right and the arrow 24 px
                // left, staying over the bar. Overflow on the right gives a negative adjustX the
                // same way.
                if (rightEdge > rightX) {
                    adjustX = rightX - rightEdge;
                } else if (viewX < leftX) {
                    adjustX = leftX - viewX;
                }

                if (adjustX != 0) {
                    // Shift the marker so it stays within the chart
                    getOffset().x += adjustX;

                    // We offset view so arrow is still lined up with chart entry tapped
                    markerBinding.icon.setTranslationX(-adjustX);
                } else {
                    // Within bounds: back to the centred offset with the arrow recentred.
                    offsetAboveTouch();
                    markerBinding.icon.setTranslationX(0f);
                }
            }
            super.draw(canvas, posX, posY);
        }

        @Override
        public void refreshContent(Entry stackedEntry, Highlight highlight) {
            StringBuilder sb = new StringBuilder();
            int index = (int) stackedEntry.getX();
            float value = stackedEntry.getY();
            if (graphType == 0) {
                // loadTopSounds places bar i at x = i + 1, so x - 1 indexes the legend list;
                // out-of-range indices, such as the zero bar at x 0 from showEmptyBarEntry,
                // produce no label line.
                int labelIndex = index - 1;
                List legendEntries = getLegendEntries();
                if (labelIndex >= 0 && labelIndex < legendEntries.size()) {
                    LegendEntry entry = (LegendEntry) legendEntries.get(labelIndex);
                    sb.append(entry.label);
                }
            } else if (graphType == 1) {
                // Daily bars sit at the day key from getDailyEvents, so x goes straight back to
                // getStartDateWithDay with the current page offset.
                Date date = WhiteNoiseDBAsync.sharedInstance().getStartDateWithDay(index, offset);
                sb.append(dateFormat.format(date));
            } else if (graphType == 2) {
                // loadMonthlyStats placed each month at key + 1; subtracting one passes the
                // original key back.
                Date date = WhiteNoiseDBAsync.sharedInstance().getStartDateWithMonth(index - 1, offset);
                sb.append(dateFormat.format(date));
            }
            // The newline separates label and value only when a label was written.
            if (sb.length() > 0) {
                sb.append("\n");
            }
            sb.append(valueFormatter.getFormattedValue(value).toLowerCase());
            markerBinding.text.setText(sb.toString());

            super.refreshContent(stackedEntry, highlight);
            // Re-applied after super so the popup starts centred above the touch; draw then
            // corrects it near the edges.
            offsetAboveTouch();
        }
    }

    /**
     * Labels both axes: X values become day or month abbreviations by direct index, Y values
     * become short time strings.
     */
    private class DayAxisValueFormatter extends ValueFormatter {
        /**
         * Index 0 is blank so positions 1 to 7 and 1 to 12 map to names; in daily mode x 2 reads
         * Mon and x 0 reads an empty string.
         */
        private final String[] dayNames = {"", "Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};
        private final String[] monthNames = {"", "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};

        @Override
        public String getAxisLabel(float value, AxisBase axis) {
            if (axis instanceof XAxis) {
                // In top-sounds mode the X axis shows no names; the legend identifies the bars
                // instead.
                if (graphType > 0) {
                    String[] names = graphType == 1 ? dayNames : monthNames;
                    int index = (int) value;
                    if (index >= 0 && index < names.length) {
                        return names[index];
                    }
                }
                return "";
            }

            return Utils.getTimeShortDescription(getContext(), (long) value, true, 0, 2);
        }

        /**
         * Also used as the X axis maximum: 8 in daily mode and 13 in monthly mode (one past the
         * last name index), and 11 for top sounds, which leaves room for the bars at x 1 to 10
         * that maxEntries allows. Any other mode gives 0.
         */
        int getLabelCount() {
            switch (graphType) {
                case 1:
                    return dayNames.length;
                case 2:
                    return monthNames.length;
                case 0:
                    return 11;
            }
            return 0;
        }
    }

    /**
     * Views of fragment_stats, the tab layout obtained from findTabLayout, and the share menu
     * provider; built once per view creation and cleared in onDestroyView.
     */
    class ChartBinding {
        MenuProvider menuProvider;

        View root;
        TabLayout tabs;
        BarChart chart;
        TextView title;
        ImageButton previousButton;
        ImageButton nextButton;

        ChartBinding(View root) {
            this.root = root;
            tabs = findTabLayout();
            chart = root.findViewById(R.id.stats_chart);
            title = root.findViewById(R.id.stats_title);
            previousButton = root.findViewById(R.id.stats_previous);
            nextButton = root.findViewById(R.id.stats_next);

            menuProvider = new MenuProvider() {
                @Override
                public void onCreateMenu(Menu menu, MenuInflater menuInflater) {
                    menuInflater.inflate(R.menu.menu_stats, menu);
                }

                @Override
                public boolean onMenuItemSelected(MenuItem menuItem) {
                    if (menuItem.getItemId() == R.id.action_share) {
                        StatsEngine.shareListeningStats(getActivity());
                        return true;
                    }
                    return false;
                }
            };
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_stats, container, false);

        binding = new ChartBinding(view);
        EdgeUtils.setSafePadding(binding.root, 13);

        binding.chart.setDragEnabled(true);
        binding.chart.setPinchZoom(true);
        binding.chart.setScaleEnabled(true);
        binding.chart.setHighlightFullBarEnabled(false);
        binding.chart.setAutoScaleMinMaxEnabled(true);
        binding.chart.setDrawValueAboveBar(true);
        // An empty no-data text keeps the chart blank until the first commit.
        binding.chart.setNoDataText("");

        binding.chart.setDrawMarkers(true);
        // setHighlightFullBarEnabled is set twice; this true is the value that stays.
        binding.chart.setHighlightFullBarEnabled(true);
        binding.chart.setHighlightPerTapEnabled(true);
        binding.chart.setHighlightPerDragEnabled(true);

        binding.chart.getDescription().setEnabled(false);
        binding.chart.setDrawGridBackground(false);
        binding.chart.setDrawBorders(false);

        // Previous raises offset and next lowers it; each press reloads the current mode with the
        // new page.
        binding.previousButton.setOnClickListener(this::onPreviousPage);
        binding.nextButton.setOnClickListener(this::onNextPage);

        // Tabs are rebuilt before being shown; setupTabs selects the first tab before registering
        // the listener.
        setupTabs();
        showTabLayout();

        return binding.root;
    }

    @Override
    public void onDestroyView() {
        // Hidden while binding is still set; binding is then dropped so helpers that touch views
        // return early.
        hideTabLayout();
        binding = null;

        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        CoreActivity activity = (CoreActivity) getActivity();
        if (activity != null) {
            activity.addMenuProvider(binding.menuProvider, getViewLifecycleOwner(), Lifecycle.State.RESUMED);
        }

        reloadChart();
        refreshView();
    }

    private void configureChart() {
        if (binding == null) {
            return;
        }

        // Undoes any zoom or drag left from the previous mode or page before the axes are
        // reconfigured.
        binding.chart.fitScreen();
        final ChartMarkerView marker = new ChartMarkerView(getContext());
        binding.chart.setMarker(marker);

        YAxis axisLeft = binding.chart.getAxisLeft();
        axisLeft.setEnabled(true);
        axisLeft.setDrawLabels(true);
        axisLeft.setDrawGridLines(true);
        axisLeft.setTextColor(Color.WHITE);
        axisLeft.setGranularity(1f);
        // The Y axis starts at zero with a step of one, and its labels use the short time format.
        axisLeft.setAxisMinimum(0f);
        axisLeft.setValueFormatter(new TimeValueFormatter(true, false));

        YAxis axisRight = binding.chart.getAxisRight();
        axisRight.setEnabled(false);
        axisRight.setDrawLabels(false);
        axisRight.setDrawGridLines(false);
        axisRight.setDrawZeroLine(false);
        axisRight.setDrawAxisLine(false);

        DayAxisValueFormatter xAxisFormatter = new DayAxisValueFormatter();
        XAxis xAxis = binding.chart.getXAxis();
        xAxis.setDrawLabels(true);
        xAxis.setDrawGridLines(false);
        xAxis.setTextColor(Color.WHITE);
        // The X range runs from 0 to the label count, 0 to 8 in daily mode for instance, and
        // granularity 1 keeps labels on whole positions that index the name arrays.
        xAxis.setAxisMinimum(0f);
        xAxis.setAxisMaximum(xAxisFormatter.getLabelCount());
        xAxis.setLabelCount(xAxisFormatter.getLabelCount());
        xAxis.setGranularity(1f);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setValueFormatter(xAxisFormatter);
        // Repeats the setDrawLabels call above with a value that depends on graphType; this later call is the
        // one that stays.
        xAxis.setDrawLabels(graphType > 0);

        Legend legend = binding.chart.getLegend();
        legend.setTextColor(Color.WHITE);
        legend.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        legend.setDirection(Legend.LegendDirection.LEFT_TO_RIGHT);
        legend.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
        legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
        legend.setWordWrapEnabled(true);
        legend.setMaxSizePercent(1f);
        legend.setForm(Legend.LegendForm.SQUARE);
        // The custom legend built by addEntries is shown only for top sounds, where it names each
        // bar.
        legend.setEnabled(graphType == 0);
    }

    /**
     * Clears any tabs, then adds three whose positions 0, 1 and 2 match graphType. The first tab
     * is selected before addOnTabSelectedListener, so that selection triggers no reload;
     * onViewCreated does the first load.
     */
    private void setupTabs() {
        if (binding == null) {
            return;
        }

        binding.tabs.removeAllTabs();
        TabLayout.Tab sounds = binding.tabs.newTab();
        sounds.setText(R.string.stats_tab_sounds);
        binding.tabs.addTab(sounds);
        binding.tabs.selectTab(sounds, true);

        TabLayout.Tab daily = binding.tabs.newTab();
        daily.setText(R.string.stats_tab_daily);
        binding.tabs.addTab(daily);

        TabLayout.Tab monthly = binding.tabs.newTab();
        monthly.setText(R.string.stats_tab_monthly);
        binding.tabs.addTab(monthly);

        binding.tabs.addOnTabSelectedListener(this);
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        // Tab position doubles as graphType; a mode switch returns to the latest page by setting
        // offset to 0, and the active mode is never reloaded.
        int tabGraphType = tab.getPosition();
        if (graphType != tabGraphType) {
            graphType = tabGraphType;
            offset = 0;
            reloadChart();
        }
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Same handling as onTabReselected: a new mode resets offset to 0 and reloads.
        int tabGraphType = tab.getPosition();
        if (graphType != tabGraphType) {
            graphType = tabGraphType;
            offset = 0;
            reloadChart();
        }
    }

    private void onPreviousPage(View view) {
        offset++;
        reloadChart();
    }

    private void onNextPage(View view) {
        offset--;
        reloadChart();
    }

    private ChartBinding binding;
    /**
     * Created lazily by their getters and dropped by resetChart, so each reload starts from empty
     * chart data.
     */
    private BarData barData;
    private BarDataSet chartData;

    /**
     * Legend entries for the current load: one per distinct name plus one for each nameless row;
     * the marker reads top-sound labels from it by index.
     */
    private ArrayList legendEntries;
    /**
     * Page offset passed to the queries and date helpers; 0 is the page reached after a mode
     * switch.
     */
    private int offset = 0;
    /**
     * Top-sound limit; matches the X axis room getLabelCount gives graphType 0.
     */
    private final int maxEntries = 10;
    private int graphType = 0;
    /**
     * Bumped by every resetChart; a load callback whose value no longer matches is dropped.
     */
    private int loadGeneration = 0;

    /**
     * Needs a non-null binding: the first call after resetChart creates the data with bar width
     * 0.5 and attaches it to the chart. Only commitData calls it, after its own binding check.
     */
    private BarData getBarData() {
        if (barData == null) {
            barData = new BarData();
            barData.setValueFormatter(new TimeValueFormatter(true, false));
            barData.setDrawValues(true);
            barData.setValueTextColor(Color.WHITE);
            barData.setHighlightEnabled(false);
            barData.setBarWidth(0.5f);

            binding.chart.setData(barData);
            binding.chart.setFitBars(true);
        }
        return barData;
    }

    private List getLegendEntries() {
        if (legendEntries == null) {
            legendEntries = new ArrayList();
        }
        return legendEntries;
    }

    /**
     * Linear search by label; a null or empty label returns false, so each nameless stat gets its
     * own legend entry.
     */
    private boolean containsLabel(List entries, String label) {
        if (entries == null || label == null || label.length() == 0) {
            return false;
        }
        for (int i = 0; i < entries.size(); i++) {
            LegendEntry entry = (LegendEntry) entries.get(i);
            if (label.equals(entry.label)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Collapses one x position's rows into one bar: each row adds total, or minutes when total is
     * 0, and a row with a new name adds a legend entry. Rows with total 0 and minutes 30 plus
     * total 45 give a bar of height 75 at xAxis. A null list adds the zero bar instead.
     */
    private void addEntries(List statsData, float xAxis, boolean colorFromLegend) {
        if (statsData == null) {
            showEmptyBarEntry();
            return;
        }

        List legendEntries = getLegendEntries();
        long total = 0;
        for (int j = 0; j < statsData.size(); j++) {
            WNStatsData stats = (WNStatsData) statsData.get(j);

            long time = stats.total != 0 ? stats.total : stats.minutes;
            total += time;

            // A color of 0 falls back to holo blue; setting the top byte then forces full alpha,
            // so 0x00336699 becomes 0xff336699.
            int color = stats.color != 0 ? stats.color : ColorTemplate.getHoloBlue();

            // Ensure color is opaque
            color = color | 0xff000000;

            if (!containsLabel(legendEntries, stats.name)) {
                LegendEntry entry = new LegendEntry();
                entry.label = stats.name;
                entry.formColor = color;
                entry.form = Legend.LegendForm.SQUARE;

                legendEntries.add(entry);
            }
        }

        BarDataSet set = getChartData();
        // For top sounds the set gets the legend colors in order; as the chart cycles colors by
        // entry index, with distinct names the n-th bar takes the n-th legend color. Other modes
        // cycle COLORFUL_COLORS.
        if (colorFromLegend) {
            ArrayList<Integer> colors = new ArrayList<Integer>();
            for (int i = 0; i < legendEntries.size(); i++) {
                LegendEntry legendEntry = (LegendEntry) legendEntries.get(i);
                colors.add(legendEntry.formColor);
            }
            if (colors.size() > 0) {
                set.setColors(colors);
            }

        } else {
            int[] colors = ColorTemplate.COLORFUL_COLORS;
            if (colors.length > 0) {
                set.setColors(colors);
            }
        }

        BarEntry entry = new BarEntry(xAxis, total);
        // Redraw only when addEntry reports true.
        if (set.addEntry(entry)) {
            commitData(set, true);
        }
    }

    /**
     * One data set shared by all bars of a load, with an empty label and white size-13 value text
     * in the short time format.
     */
    private BarDataSet createChartData() {
        BarDataSet set = new BarDataSet(new ArrayList(), "");
        set.setDrawValues(true);
        set.setValueFormatter(new TimeValueFormatter(true, false));
        set.setValueTextColor(Color.WHITE);
        set.setValueTextSize(13f);
        set.setHighlightEnabled(false);
        return set;
    }

    private BarDataSet getChartData() {
        if (chartData == null) {
            chartData = createChartData();
        }
        return chartData;
    }

    /**
     * With addToGraph true the sets are cleared and this one re-added, so the repeated calls after
     * each addEntries leave exactly one set in the chart; a null set empties it. The legend is
     * refreshed and both data and chart are notified before the redraw.
     */
    private void commitData(BarDataSet set, boolean addToGraph) {
        if (binding == null) {
            return;
        }

        BarData chartData = getBarData();
        if (set == null) {
            chartData.clearValues();
        } else {
            if (addToGraph) {
                chartData.clearValues();
            }
            chartData.addDataSet(set);
        }
        updateLegend();
        chartData.notifyDataChanged();
        binding.chart.notifyDataSetChanged();
        binding.chart.invalidate();
    }

    /**
     * Puts a zero-height bar at x 0 in the current set so an empty result still gives the chart
     * data to draw.
     */
    private void showEmptyBarEntry() {
        BarDataSet set = getChartData();
        set.addEntry(new BarEntry(0f, 0f));
        commitData(set, true);
    }

    @Override
    protected void refreshView() {
        if (binding == null) {
            return;
        }

        // Paging has no meaning for top sounds, so both buttons are hidden while keeping their
        // space.
        if (graphType == 0) {
            binding.previousButton.setVisibility(View.INVISIBLE);
            binding.nextButton.setVisibility(View.INVISIBLE);
        } else {
            binding.previousButton.setVisibility(View.VISIBLE);
            binding.nextButton.setVisibility(View.VISIBLE);

            // Previous is enabled, at full opacity, only while offset is below zero, and dimmed to
            // half opacity otherwise; next is left as it is.
            final boolean prevEnabled = offset < 0;
            binding.previousButton.setEnabled(prevEnabled);
            binding.previousButton.setAlpha(prevEnabled ? 1f : 0.5f);
        }

        WhiteNoiseDBAsync dbAsync = WhiteNoiseDBAsync.sharedInstance();
        String heading = getString(R.string.stats_heading);
        String date = "";

        if (graphType == 0) {
            date = getString(R.string.stats_top_sounds);
        } else if (graphType == 1) {
            // A week heading spans getStartDateWithDay(1) to getEndDateWithDay(7) for the current
            // offset, in the locale's medium date format.
            SimpleDateFormat fmt = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.MEDIUM);
            Date start = dbAsync.getStartDateWithDay(1, offset);
            Date end = dbAsync.getEndDateWithDay(7, offset);
            date = String.format("%s - %s", fmt.format(start), fmt.format(end));
        } else if (graphType == 2) {
            // Monthly mode shows only the year, taken from the start of month 1 on the current
            // page and formatted in the US locale.
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy", Locale.US);
            date = fmt.format(dbAsync.getStartDateWithMonth(1, offset));
        }

        // The second line is added only when a subtitle or date was produced, which any mode
        // outside 0 to 2 leaves empty.
        if (date.length() > 0) {
            heading = heading + "\n" + date;
        }
        binding.title.setText(heading);
    }

    private void updateLegend() {
        if (binding == null) {
            return;
        }

        // Hands the chart the same list object addEntries appends to; commitData calls this after
        // every change.
        binding.chart.getLegend().setCustom(getLegendEntries());
    }

    /**
     * The generation is captured now; if a reload bumps loadGeneration before the result arrives,
     * the result is discarded. Each map key becomes one bar at that x, in the map's iteration
     * order.
     */
    private void loadDailyStats() {
        WhiteNoiseDBAsync dbAsync = WhiteNoiseDBAsync.sharedInstance();
        final int generation = loadGeneration;
        dbAsync.getDailyEvents(offset, new WhiteNoiseDBAsync.DatabaseResultCallback<HashMap<Integer, List<WNStatsData>>>() {
            @Override
            public void onCompleted(HashMap<Integer, List<WNStatsData>> data) {
                if (data != null && generation == loadGeneration) {
                    Set<Integer> xAxisSet = data.keySet();
                    for (Integer index : xAxisSet) {
                        List<WNStatsData> dailyData = data.get(index);
                        addEntries(dailyData, index, false);
                    }
                }
            }
        });
    }

    /**
     * Like loadDailyStats, but each month key k is drawn at x = k + 1, which the marker reverses.
     */
    private void loadMonthlyStats() {
        WhiteNoiseDBAsync dbAsync = WhiteNoiseDBAsync.sharedInstance();
        final int generation = loadGeneration;
        dbAsync.getMonthlyEvents(offset, new WhiteNoiseDBAsync.DatabaseResultCallback<HashMap<Integer, List<WNStatsData>>>() {
            @Override
            public void onCompleted(HashMap<Integer, List<WNStatsData>> data) {
                if (data != null && generation == loadGeneration) {
                    Set<Integer> xAxisSet = data.keySet();
                    for (Integer index : xAxisSet) {
                        List<WNStatsData> monthlyData = data.get(index);
                        addEntries(monthlyData, index + 1, false);
                    }
                }
            }
        });
    }

    /**
     * Asks for at most maxEntries sounds and draws each as its own bar at x = i + 1 with legend
     * colors, so item 0 lands at x 1; an empty list gives the zero bar.
     */
    private void loadTopSounds() {
        WhiteNoiseDBAsync dbAsync = WhiteNoiseDBAsync.sharedInstance();
        final int generation = loadGeneration;
        dbAsync.getTopEventSounds(maxEntries, new WhiteNoiseDBAsync.DatabaseResultsCallback() {
            @Override
            public void onCompleted(List items) {
                if (generation != loadGeneration) {
                    return;
                }
                if (items.size() == 0) {
                    showEmptyBarEntry();
                    return;
                }

                for (int i = 0; i < items.size(); i++) {
                    List singleStat = new ArrayList();
                    singleStat.add(items.get(i));
                    addEntries(singleStat, i + 1, true);
                }
            }
        });
    }

    /**
     * Order matters: resetChart first drops old data and bumps loadGeneration so no earlier
     * callback adds to the new chart, configureChart sets axes and a marker for the current
     * graphType, and the legend is set to the fresh empty list before the query starts.
     */
    private void reloadChart() {
        if (binding == null) {
            return;
        }

        resetChart();
        configureChart();

        refreshView();
        updateLegend();

        if (graphType == 0) {
            loadTopSounds();
        } else if (graphType == 1) {
            loadDailyStats();
        } else if (graphType == 2) {
            loadMonthlyStats();
        } else {
            Log.e("StatsFragment", "Unsupported graph type selected: " + graphType);
        }
    }

    /**
     * Nulling the cached data makes the getters build fresh objects on next use, and the cleared
     * chart is empty until the next commit.
     */
    private void resetChart() {
        if (binding != null) {
            binding.chart.clear();
        }
        barData = null;
        chartData = null;
        legendEntries = null;
        loadGeneration++;
    }
}

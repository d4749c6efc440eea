/*
 * Lists listening sessions in a RecyclerView, with date header rows placed between them. setItems
 * turns a list of session records into one mixed list of header Strings and session objects.
 * getItemViewType marks Strings as type 0 and everything else as type 1, and onCreateViewHolder
 * uses that type to pick the header or session layout. onBindViewHolder fills each row: a colored
 * swatch, a start-to-stop time range, a bold duration and a share button.
 */
package com.zenvira.whitenoise.app.stats;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.zenvira.library.utils.ColorUtils;
import com.zenvira.library.utils.Utils;
import com.zenvira.library.views.adapters.BaseRecyclerAdapter;
import com.zenvira.whitenoise.library.database.DBUtils;
import com.zenvira.whitenoise.library.database.model.shared.WNStatsData;
import com.zenvira.whitenoise.library.stats.StatsEngine;
import com.zenvira.whitenoise.lite.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class StatsAdapter extends BaseRecyclerAdapter {

    private static class HeaderViewHolder extends ViewHolder {

        /**
         * Set from the R.id.date_text view inside the header layout.
         */
        TextView headerText;

        HeaderViewHolder(View itemView) {
            super(itemView);
            headerText = itemView.findViewById(R.id.date_text);
        }
    }

    private static class EventViewHolder extends ViewHolder {

        CardView card;
        View background;
        TextView dateText;
        TextView nameText;
        TextView durationText;
        ImageButton shareButton;

        EventViewHolder(View itemView) {
            super(itemView);
            card = itemView.findViewById(R.id.stats_card);
            background = itemView.findViewById(R.id.color_view);
            dateText = itemView.findViewById(R.id.date_text);
            nameText = itemView.findViewById(R.id.name_text);
            durationText = itemView.findViewById(R.id.duration_text);
            shareButton = itemView.findViewById(R.id.share_button);
        }
    }

    /**
     * Mixed list of header Strings and WNStatsData entries, in display order; it is rebuilt in
     * full by setItems.
     */
    private final List items;
    private final DateFormat timeFormat;
    private DateFormat dateFormat;

    StatsAdapter(Context context) {
        super(context);
        items = new ArrayList<>();
        timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
        dateFormat = DateFormat.getDateInstance(DateFormat.FULL);
        // Header text uses this pattern (weekday, abbreviated month, day and year in the device
        // locale), which replaces the full-date instance assigned just above.
        dateFormat = new SimpleDateFormat("EEEE, MMM d, yyyy", Locale.getDefault());
    }

    /**
     * The view argument is unused; sharing only needs the session data and the adapter context.
     */
    private void shareStats(WNStatsData data, View view) {
        StatsEngine.shareListeningStats(mContext, data);
    }

    @Override
    public Object getItem(int position) {
        // Out-of-range positions give null, which getItemId and getItemViewType treat as neither a
        // header nor a session.
        if (position >= 0 && position < items.size()) {
            return items.get(position);
        }

        return null;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // Sessions hash the concatenation of their id and date, headers hash their text, and
        // anything else falls back to its position.
        long result = position;
        Object item = getItem(position);
        if (item instanceof WNStatsData) {
            WNStatsData data = (WNStatsData) item;
            result = (data.id + data.date).hashCode();
        } else if (item instanceof String) {
            result = ((String) item).hashCode();
        }
        return result;
    }

    @Override
    public int getItemViewType(int position) {
        // 0 selects the header layout in onCreateViewHolder, and 1 selects the session card.
        if (getItem(position) instanceof String) {
            return 0;
        } else {
            return 1;
        }
    }

    public void setItems(List tracking) {

        // The old rows are removed and announced before the rebuild, so the RecyclerView never
        // sees stale positions.
        int count = items.size();
        items.clear();
        if (count > 0) {
            notifyItemRangeRemoved(0, count);
        }

        if (tracking != null && tracking.size() > 0) {

            Calendar cal = Calendar.getInstance();
            // Holds the day-of-year on which the previous session ended. 0 means no session yet,
            // because DAY_OF_YEAR starts at 1.
            int PreviousStopDay = 0;

            for (int i = 0; i < tracking.size(); ++i) {
                WNStatsData stat = (WNStatsData) tracking.get(i);

                Date date = DBUtils.getDateFromSqlDate(stat.date);

                // Sessions whose date string cannot be parsed are dropped, with no header and no
                // row.
                if (date != null) {
                    int start = items.size();
                    cal.setTime(date);
                    int startDay = cal.get(Calendar.DAY_OF_YEAR);

                    // The minutes are cast to int before being added, to find the calendar day on
                    // which the session ended.
                    cal.add(Calendar.MINUTE, (int) stat.minutes);
                    int stopDay = cal.get(Calendar.DAY_OF_YEAR);

                    Date stopDate = cal.getTime();

                    // A session that crosses midnight always gets its own range header. For
                    // example, 23:30 plus 60 minutes produces a header of the form "<start date> -
                    // <end date>".
                    if (stopDay != startDay) {
                        String sdate = dateFormat.format(date);
                        String edate = dateFormat.format(stopDate);
                        String text = String.format(Locale.US, "%s - %s", sdate, edate);
                        items.add(text);
                    } else {
                        // Sessions that stay within one day get a header only when that day
                        // differs from the previous session's stop day. So a 08:00 session
                        // following the one that ended after midnight shares its header.
                        if (PreviousStopDay == 0 || PreviousStopDay != startDay) {
                            items.add(dateFormat.format(date));
                        }
                    }
                    items.add(stat);

                    PreviousStopDay = stopDay;
                    // Announces the one or two rows just added, either the session alone or a
                    // header plus the session.
                    notifyItemRangeInserted(start, items.size() - start);
                }
            }
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        super.onBindViewHolder(holder, position);

        if (holder instanceof HeaderViewHolder) {

            HeaderViewHolder vh = (HeaderViewHolder) holder;
            String text = (String) getItem(position);
            vh.headerText.setText(text);

        } else if (holder instanceof EventViewHolder) {

            EventViewHolder vh = (EventViewHolder) holder;
            final WNStatsData tracking = (WNStatsData) getItem(position);

            // Setup display values
            vh.nameText.setText(tracking.name);

            int color = tracking.color;
            // Stored colors are forced to full opacity, so 0x3366CC becomes 0xFF3366CC. A value of
            // 0 counts as no color and shows white.
            if (color != 0) {
                color |= 0xFF000000;
            } else {
                color = Color.WHITE;
            }
            vh.background.setBackgroundColor(color);

            // An unparsable date falls back to the current time, so the row still shows a time
            // range.
            Date date = DBUtils.getDateFromSqlDate(tracking.date);
            if (date == null) {
                date = new Date();
            }

            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            cal.add(Calendar.MINUTE, (int) tracking.minutes);
            Date stop = cal.getTime();

            String startTime = timeFormat.format(date).toLowerCase();
            String stopTime = timeFormat.format(stop).toLowerCase().toLowerCase();

            // The text reads "<start> to <stop>". The start time is tinted green and the stop time
            // red by locating each with indexOf.
            SpannableStringBuilder builder = new SpannableStringBuilder(String.format("%s to %s", startTime, stopTime));

            int start = builder.toString().indexOf(startTime);
            if (start >= 0) {
                int end = start + startTime.length();
                builder.setSpan(new ForegroundColorSpan(ColorUtils.hexToColor("#009E00")), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            start = builder.toString().indexOf(stopTime);
            if (start >= 0) {
                int end = start + stopTime.length();
                builder.setSpan(new ForegroundColorSpan(ColorUtils.hexToColor("#E94B4B")), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            vh.dateText.setText(builder);


            // The lowercased duration is inserted into the localized format and then found again
            // by indexOf, so only that part is made bold.
            String timeText = Utils.getTimeFullDescription(mContext, tracking.minutes, false).toLowerCase();
            String listenText = String.format(mContext.getString(R.string.listen_duration_format), timeText);
            SpannableString str = new SpannableString(listenText);
            start = str.toString().indexOf(timeText);
            if (start >= 0) {
                int end = start + timeText.length();
                str.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            vh.durationText.setText(str);

            // The session is captured as final so a recycled holder always shares the session it
            // was last bound to.
            vh.shareButton.setOnClickListener(view -> shareStats(tracking, view));
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        // viewType is the value from getItemViewType; every value other than 0 inflates a session
        // card.
        if (viewType == 0) {
            v = LayoutInflater.from(mContext).inflate(R.layout.stats_header_item, parent, false);
            return new HeaderViewHolder(v);
        } else {
            v = LayoutInflater.from(mContext).inflate(R.layout.stats_item, parent, false);
            return new EventViewHolder(v);
        }
    }
}

/*
 * Supplies the timer list rows for a ListView, showing one row per Event plus a trailing "add
 * timer" row. setEvents copies and sorts the events, and getView draws each row. A switch toggles
 * scheduling and a menu button is shown for non-snooze events. Both actions go through the
 * optional TimerActionListener, so the hosting screen decides how to schedule, persist or show
 * menus.
 */
package com.zenvira.whitenoise.app.timers;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.zenvira.whitenoise.library.WhiteNoiseEngine;
import com.zenvira.whitenoise.library.events.Event;
import com.zenvira.whitenoise.library.events.EventScheduler;
import com.zenvira.whitenoise.library.localization.Localization;
import com.zenvira.whitenoise.lite.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TimerAdapter extends BaseAdapter {

    private final Context context;
    private final ArrayList events;
    private TimerActionListener listener;

    public interface TimerActionListener {
        void onEnabledChanged(Event event, boolean enabled);
        void onMenuRequested(Event event);
    }

    public TimerAdapter(Context context) {
        this.context = context;
        events = new ArrayList();
    }

    /**
     * The event's scheduler flag is updated before the listener runs, so the listener already sees
     * the new state.
     */
    private void onScheduleToggled(Event event, CompoundButton button, boolean isChecked) {
        event.setAddToScheduler(isChecked);
        if (listener != null) {
            listener.onEnabledChanged(event, isChecked);
        }
    }

    private void onMenuClicked(Event event, View view) {
        if (listener != null) {
            listener.onMenuRequested(event);
        }
    }

    public int getEventCount() {
        return events.size();
    }

    public void setListener(TimerActionListener listener) {
        this.listener = listener;
    }

    /**
     * The list is copied and sorted by Event's natural ordering, and the caller's list is left
     * unchanged.
     */
    public void setEvents(List events) {
        this.events.clear();
        this.events.addAll(events);
        Collections.sort(this.events);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // The extra count is the add-timer row, which always comes last, even when there are no
        // events.
        return events.size() + 1;
    }

    @Override
    public Object getItem(int i) {
        // The add-timer row past the events has no item.
        return i < events.size() ? events.get(i) : null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        View v = view;

        // The add-timer row is a new TextView each time, 100 pixels tall, with centered text.
        if (i >= events.size()) {

            TextView text = new TextView(context);
            AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100);
            text.setLayoutParams(layoutParams);
            text.setText(context.getString(R.string.add_timer));
            text.setTextSize(20);
            text.setGravity(Gravity.CENTER);
            return text;
        }

        // A recycled add-timer TextView cannot hold the event layout, so a fresh item view is
        // inflated instead.
        if (v == null || v instanceof TextView) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.timer_list_item, viewGroup, false);
        }

        final Event event = (Event) events.get(i);

        TextView time = v.findViewById(R.id.timer_time);
        // A positive countdown shows the remaining time; otherwise the event's scheduled time
        // description is shown.
        int timeLeft = event.getCountdown();
        if (timeLeft > 0) {
            time.setText(event.getCountdownTimeString());
        } else {
            time.setText(event.getTimeDescription());
        }

        TextView name = v.findViewById(R.id.timer_name);
        name.setText(Localization.name(event));

        TextView status = v.findViewById(R.id.timer_status);
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(context);
        EventScheduler scheduler = engine.getEventScheduler();
        // The warning only appears for enabled events that play sound when the scheduler reports
        // it may not set exact alarms.
        if (event.shouldAddToScheduler() && event.isPlayable() && !scheduler.canScheduleExactAlarms()) {
            status.setText(R.string.alarm_permission_missing);
            status.setVisibility(View.VISIBLE);
        } else {
            status.setText("");
            status.setVisibility(View.GONE);
        }

        SwitchCompat toggle = v.findViewById(R.id.timer_switch);
        // The old listener is removed first, so setChecked on a recycled row does not fire a
        // toggle for the event it showed before.
        toggle.setOnCheckedChangeListener(null);
        toggle.setChecked(event.shouldAddToScheduler());
        toggle.setOnCheckedChangeListener((compoundButton, b) -> onScheduleToggled(event, compoundButton, b));

        View addButtonFrame = v.findViewById(R.id.timer_menu_frame);
        ImageButton addButton = v.findViewById(R.id.timer_menu_button);
        if (!event.isSnoozeEvent()) {
            addButtonFrame.setVisibility(View.VISIBLE);
            addButton.setVisibility(View.VISIBLE);
            // Keeping the button unfocusable lets the row itself still receive ListView item
            // clicks.
            addButton.setFocusable(false);
            addButton.setOnClickListener((menuButton) -> onMenuClicked(event, menuButton));
        } else {
            // INVISIBLE rather than GONE keeps the row layout the same width for snooze events,
            // which have no menu.
            addButtonFrame.setVisibility(View.INVISIBLE);
            addButton.setVisibility(View.INVISIBLE);
        }
        return v;
    }
}

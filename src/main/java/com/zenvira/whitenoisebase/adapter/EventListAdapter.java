/*
 * Lists scheduled events followed by one trailing "Add Timer" row, which getCount counts past the
 * events. Each event row shows a countdown or time string, the event name, an enable checkbox and,
 * for events that are not snooze events, a settings button. Checkbox and settings actions update
 * the event and report through EventChangeListener. setEventList replaces the list and refreshes
 * the view; the ArrayList constructor and overload store the caller's list reference, so outside
 * changes to it show up here.
 */
package com.zenvira.whitenoisebase.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zenvira.whitenoise.library.events.Event;
import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoisebase.R;

import java.util.ArrayList;

public class EventListAdapter extends BaseAdapter {

    public static final String TAG = "EventListAdapter";

    public interface EventChangeListener {
        void eventChanged(Event event,boolean enabled);
        void onEventSettings(Event event);
    }

    private Context mContext;
    private ArrayList<Event> mEventList;
    private EventChangeListener mListener;

    public EventListAdapter(Context ctx) {
        mContext = ctx;
        mEventList = new ArrayList<Event>();

    }

    public EventListAdapter(Context ctx,ArrayList<Event> events) {
        mContext = ctx;
        mEventList = events;
    }

    public EventListAdapter(Context ctx,Event[] events) {
        mContext = ctx;
        mEventList = new ArrayList<Event>();
        for(int i = 0; i < events.length;i++) {
            mEventList.add(events[i]);
        }
    }

    public void setEventList(ArrayList<Event> events) {
        mEventList = events;
        notifyDataSetChanged();
    }

    public void setEventList(Event[] events) {
        mEventList = new ArrayList<Event>();
        for(int i = 0; i < events.length;i++) {
            mEventList.add(events[i]);
        }
        notifyDataSetChanged();
    }

    public void setEventChangeListener(EventChangeListener listener) {
        mListener = listener;
    }

    /**
     * Counts only real events, without the Add Timer row that getCount includes.
     */
    public int getEventCount() {
        return mEventList.size();
    }

    @Override
    public int getCount() {
        // One extra position after the events is the Add Timer row, so with no events the list
        // still shows that single row.
        return (mEventList.size() + 1);
    }

    @Override
    public Object getItem(int position) {
        return mEventList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // Positions at or past the event count get a new TextView 100 pixels high on every bind;
        // convertView is not reused for this row.
        if(position >= mEventList.size()) {
            TextView textView = new TextView(mContext);
            view = textView;
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,100);

            textView.setLayoutParams(params);
            textView.setText("Add Timer");
            textView.setTextSize(20);
            textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        } else {
            // A recycled Add Timer TextView has none of the event widgets, so it is swapped for a
            // newly inflated event row.
            if(convertView == null || convertView instanceof TextView) {
                LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.timerview_list_row,null);
            }

            final Event event = mEventList.get(position);

            TextView eventText = view.findViewById(R.id.TimerView_Row_EventText);
            // A positive countdown shows the countdown text; otherwise the event time is formatted
            // using the 24-hour choice Utils.is24HourTime gives for this context.
            if(event.getCountdown() > 0) {
                eventText.setText(event.getCountdownTimeString());
            } else {
                eventText.setText(event.getTimeDescription(Utils.is24HourTime(mContext)));
            }

            TextView eventSubText = view.findViewById(R.id.TimerView_Row_EventSubText);
            eventSubText.setText(event.getName());

            CheckBox enabledCheckBox = view.findViewById(R.id.TimerView_Row_EventEnableCheckbox);
            // The event is captured as final, so each listener updates and reports the event its
            // row was bound to.
            enabledCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    event.setAddToScheduler(isChecked);
                    if (mListener != null) {
                        mListener.eventChanged(event,isChecked);
                    }
                }
            });
            enabledCheckBox.setChecked(event.shouldAddToScheduler());

            View separator = view.findViewById(R.id.TimerView_Row_Separator);
            ImageButton settingsButton = view.findViewById(R.id.TimerView_Row_SettingsButton);

            // Snooze events keep the separator and button INVISIBLE rather than GONE, so they
            // still take up their space and the row layout does not shift.
            if(!event.isSnoozeEvent()) {
                separator.setVisibility(View.VISIBLE);
                settingsButton.setVisibility(View.VISIBLE);
                // Not focusable, so the button does not take focus from the list row itself.
                settingsButton.setFocusable(false);
                settingsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mListener != null) {
                            mListener.onEventSettings(event);
                        }
                    }
                });
            } else {
                separator.setVisibility(View.INVISIBLE);
                settingsButton.setVisibility(View.INVISIBLE);
            }

        }

        return view;
    }
}

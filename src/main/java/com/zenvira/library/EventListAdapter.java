/*
 * Feeds a list with one row per Event, followed by a trailing "Add Timer" row. Event rows are
 * inflated from timerview_list_row and show a countdown or a time, the event name and a checkbox.
 * Toggling the checkbox updates the event and reports the change through the optional
 * EventChangeListener. setEventList swaps the backing list and refreshes the list.
 */
package com.zenvira.library;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.ArrayList;

public class EventListAdapter extends BaseAdapter 
{

	public static final String TAG = "EventListAdapter";
	
	private ArrayList<Event> mEventList;
	private EventChangeListener mListener;
	private Context mContext;
	
    public EventListAdapter(Context ctx) 
    {
    	mContext = ctx;
    	mEventList = new ArrayList<Event>();
    }
	public EventListAdapter(Context ctx, ArrayList<Event> events) 
	{
		mContext = ctx;
		// Keeps the caller's list reference, so later edits to it appear after
		// notifyDataSetChanged.
		mEventList = events;
	}
	
	public void setEventList(ArrayList<Event> events) 
	{
		mEventList = events;
		notifyDataSetChanged();
	}
	
	public void setEventChangeListener(EventChangeListener listener) 
	{
		mListener = listener;
	}
    
    public int getEventCount() 
    {
    	return mEventList.size();
    }

    @Override
	public int getCount() 
	{ 
    	// The extra position is the "Add Timer" row after the last event; getEventCount gives the
    	// real event count.
    	return mEventList.size() + 1;
	}

	@Override
	public Object getItem(int position) 
	{ 
		return mEventList.get(position);
	}

	@Override
	public long getItemId(int position) 
	{ 
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{

		View view;
		// A position at or past the list size is the "Add Timer" row, built fresh each time as a
		// centred TextView 100 pixels high.
		if (position >= mEventList.size()) {
			// Add timer option
			TextView addTimerView = new TextView(mContext);
			addTimerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 100));
			addTimerView.setText("Add Timer");
			addTimerView.setTextSize(20);
			addTimerView.setGravity(Gravity.CENTER);
			view = addTimerView;
		} else {

			// A recycled TextView is an old "Add Timer" row and lacks the event row's child views,
			// so a new row is inflated instead.
			if (convertView == null || convertView instanceof TextView) {
				LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.timerview_list_row, null);
			}

			Event event = mEventList.get(position);
			TextView eventText = (TextView) convertView.findViewById(R.id.TimerView_Row_EventText);
			// Events with a positive countdown show it; others show their time, in 24-hour form
			// when Utils.is24HourTime returns true.
			if (event.getCountdown() > 0) {
				eventText.setText(event.getCountdownTimeString());
			} else {
				eventText.setText(event.getTimeDescription(Utils.is24HourTime(mContext)));
			}

			TextView eventSubText = (TextView) convertView.findViewById(R.id.TimerView_Row_EventSubText);
			eventSubText.setText(event.getName());

			CheckBox enabledCheckBox = (CheckBox) convertView.findViewById(R.id.TimerView_Row_EventEnableCheckbox);
			// The listener is replaced on every bind, so a recycled row's checkbox changes the
			// event it now shows rather than an earlier one.
			enabledCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					event.setAddToScheduler(isChecked);
					if (mListener != null) {
						mListener.eventChanged(event, isChecked);
					}
				}
			});
			enabledCheckBox.setChecked(event.shouldAddToScheduler());
			view = convertView;
		}
		
		return view;
		
	}
	
	public interface EventChangeListener 
	{
		public void eventChanged(Event event, boolean isEnabled);
	}

}

/*
 * Lists MainDefs.timerEvents through an EventListAdapter inside TimerActivity and passes user
 * actions back to that activity. A tap opens the add/edit form through showTimerAddViewWithEvent,
 * and a row past the last event acts as an add entry. A context menu enables, disables, edits or
 * removes an event. The adapter is rebuilt on resume and whenever the fragment is shown again, so
 * changes made in the form appear in the list. Removals act on MainDefs.timerEvents directly and
 * are stored when TimerActivity saves the events in onStop.
 */
package com.zenvira.whitenoise.lite;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.zenvira.library.Event;
import com.zenvira.library.EventListAdapter;

public class TimerListFragment extends SherlockListFragment {

	/**
	 * Item ids passed to menu.add and matched in onContextItemSelected.
	 */
	private static final int CONTEXT_REMOVE = 0;
	private static final int CONTEXT_EDIT = 1;
	private static final int CONTEXT_TOGGLE = 2;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Required for onCreateOptionsMenu to be called and add the add-timer action.
		setHasOptionsMenu(true);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout root = (LinearLayout)inflater.inflate(R.layout.timer_list, container, false);
		return root;
	}

	public void onStart() {
		super.onStart();
	}

	public void onResume() {
		super.onResume();

		refreshAdapter();
	}

	public void onPause() {
		super.onPause();
	}

	public void onStop() {
		super.onStop();
	}

	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.timer, menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		boolean handled = false;

		switch (id) {
			case R.id.Menu_Add:
				TimerActivity ta = (TimerActivity)getSherlockActivity();
				ta.showTimerAddViewWithEvent(null);
				handled = true;
				break;
		}

		return handled;
	}

	/**
	 * Builds a new adapter on each call; the click listeners capture it to compare positions with
	 * its event count.
	 */
	public void refreshAdapter() {
		final ListView lv = getListView();
		final EventListAdapter adapter = new EventListAdapter(getSherlockActivity());
		adapter.setEventChangeListener(new EventListAdapter.EventChangeListener() {
			@Override
			public void eventChanged(Event event, boolean modified) {
				// An unmodified change to a snooze event removes it from the shared list and
				// refreshes the adapter currently set on the list.
				if (event.isSnoozeEvent()) {
					if (modified == false) {
						MainDefs.timerEvents.remove(event);
						EventListAdapter sadapter = (EventListAdapter)lv.getAdapter();
						sadapter.notifyDataSetChanged();
					}
				}
			}
		});
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// Positions at or past getEventCount are the add row; tapping a snooze event opens
				// no editor.
				if (position >= adapter.getEventCount()) {
					TimerActivity ta = (TimerActivity)getSherlockActivity();
					ta.showTimerAddViewWithEvent(null);
				} else {
					Event event = (Event)adapterView.getItemAtPosition(position);
					if (event.isSnoozeEvent()) { return; }

					TimerActivity ta = (TimerActivity)getSherlockActivity();
					ta.showTimerAddViewWithEvent(event);
				}
			}
		});
		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
				// Returning true on the add row consumes the long press, so no context menu is
				// built for a row that has no event.
				if (position >= adapter.getEventCount()) {
					return true;
				}
				return false;
			}
		});
		// Removals in this fragment act on MainDefs.timerEvents and then call notifyDataSetChanged
		// on the adapter.
		adapter.setEventList(MainDefs.timerEvents);
		registerForContextMenu(lv);
	}

	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		ListView lv = getListView();
		EventListAdapter adapter = (EventListAdapter)lv.getAdapter();
		AdapterView.AdapterContextMenuInfo adapterInfo = (AdapterView.AdapterContextMenuInfo)menuInfo;
		int pos = adapterInfo.position;
		Event event = (Event)adapter.getItem(pos);

		// The toggle label offers the opposite of the event's current scheduler flag.
		if (event.shouldAddToScheduler()) {
			menu.add(0, CONTEXT_TOGGLE, 0, "Disable");
		} else {
			menu.add(0, CONTEXT_TOGGLE, 0, "Enable");
		}

		menu.add(0, CONTEXT_EDIT, 0, "Edit");
		menu.add(0, CONTEXT_REMOVE, 0, "Remove");
	}

	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled = false;
		ListView lv = getListView();
		AdapterView.AdapterContextMenuInfo contextAdapter = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		EventListAdapter sadapter = (EventListAdapter)lv.getAdapter();
		Event event = (Event)sadapter.getItem(contextAdapter.position);

		switch (item.getItemId()) {
			case CONTEXT_EDIT:
				handled = true;
				TimerActivity ta = (TimerActivity)getSherlockActivity();
				ta.showTimerAddViewWithEvent(event);
				break;
			case CONTEXT_REMOVE:
				handled = true;
				MainDefs.timerEvents.remove(event);
				sadapter.notifyDataSetChanged();
				break;
			case CONTEXT_TOGGLE: {
				handled = true;
				// Flips the scheduler flag. A snooze event that ends up disabled is dropped from
				// the list instead of staying as a disabled row.
				boolean setAdd = (!event.shouldAddToScheduler());
				event.setAddToScheduler(setAdd);
				if (event.isSnoozeEvent() && event.shouldAddToScheduler() == false) {
					MainDefs.timerEvents.remove(event);
				}
				sadapter.notifyDataSetChanged();
				break;
			}
			default:
				break;
		}

		return handled;
	}

	/**
	 * Called when TimerActivity shows the list again after closing the form, so the rebuilt
	 * adapter picks up added or edited events.
	 */
	public void onHiddenChanged(boolean hidden) {
		if (hidden == false) {
			refreshAdapter();
		}
	}
}

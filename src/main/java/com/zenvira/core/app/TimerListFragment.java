/*
 * Lists the engine's timer events and lets the user add, enable or disable, edit and remove them.
 * refreshTimerList creates the list adapter once and refills it from WhiteNoiseEngine on resume,
 * when the fragment is shown again, and after each change made here. The context menu and the
 * dialog from showEventOptions offer the same choices, which lead to toggleEventScheduled,
 * editTimerEvent and deleteEvent.
 */
package com.zenvira.core.app;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import lib.common.core.res.ResId;
import lib.common.core.res.ResLayout;
import lib.common.core.res.ResMenu;
import lib.common.core.res.ResString;
import lib.common.ui.adapters.EventListAdapter;

import com.zenvira.whitenoise.library.Event;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;

public class TimerListFragment extends ListFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(ResLayout.timer_list, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Done in onStart because the list only exists after onCreateView. Registering it lets
        // onCreateContextMenu build the per-item menu.
        ListView list = getListView();
        list.setOnItemClickListener(new TimerItemClickListener(this));
        list.setOnItemLongClickListener(new TimerItemLongClickListener(this));

        registerForContextMenu(list);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == ResId.Menu_Add) {
            EventEditorLauncher.open(getActivity(), null);
            return true;
        }
        // Other items return false so the activity or other fragments can handle them.
        return false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(ResMenu.timer, menu);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        EventListAdapter adapter = (EventListAdapter)getListView().getAdapter();
        Event timerEvent = (Event)adapter.getItem(((AdapterView.AdapterContextMenuInfo)menuInfo).position);
        // Item ids 0, 1 and 2 must match the cases in onContextItemSelected. The first title is
        // the opposite of the current state: a scheduled event offers Disable, an unscheduled one
        // Enable.
        if (timerEvent.shouldAddToScheduler()) {
            menu.add(0, 0, 0, getString(ResString.disable));
        } else {
            menu.add(0, 0, 0, getString(ResString.enable));
        }
        menu.add(0, 1, 0, getString(ResString.edit));
        menu.add(0, 2, 0, getString(ResString.remove));
        menu.setHeaderTitle(getString(ResString.options));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // A selection can arrive after the fragment is detached, when getListView can't be used.
        // Otherwise the event is looked up again by the menu's list position.
        if (!isAdded()) {
            return false;
        }

        EventListAdapter adapter = (EventListAdapter)getListView().getAdapter();
        AdapterView.AdapterContextMenuInfo adapterInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        Event timerEvent = (Event)adapter.getItem(adapterInfo.position);

        switch(item.getItemId()) {
            case 0:
                toggleEventScheduled(timerEvent);
                return true;
            case 1:
                editTimerEvent(timerEvent);
                return true;
            case 2:
                deleteEvent(timerEvent);
                return true;
        }
        return false;
    }

    public void onHiddenChanged(boolean hidden) {
        // Refreshes when the fragment is shown.
        if (!hidden) {
            refreshTimerList();
        }
    }

    public void onResume() {
        super.onResume();
        refreshTimerList();
    }

    public void onPause() {
        super.onPause();
    }

    public void refreshTimerList() {
        if (getView() == null) {
            return; // Can't refresh if we aren't instanced yet.
        }

        ListView list = getListView();
        // Each refresh only replaces the adapter's events with the engine's current timer list.
        if (list.getAdapter() == null) {
            EventListAdapter adapter = new EventListAdapter(getActivity());
            adapter.setListener(new TimerAdapterListener(this));
            list.setAdapter(adapter);
        }
        EventListAdapter adapter = (EventListAdapter)list.getAdapter();
        adapter.setEvents(WhiteNoiseEngine.sharedInstance(getActivity()).getTimerEvents());
    }

    private void editTimerEvent(Event timerEvent) {
        // The context menu still offers Edit for snooze events, and this return makes that choice
        // do nothing.
        if (timerEvent.isSnoozeEvent()) {
            return; // Cannot edit a snooze Event.
        }
        EventEditorLauncher.open(getActivity(), timerEvent);
    }

    final void deleteEvent(Event event) {
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getActivity());
        // The event is unscheduled first, then removed from the engine, and then the list is
        // reloaded.
        engine.unscheduleEvent(event);
        engine.removeEvent(event);
        refreshTimerList();
    }

    final void showEventOptions(final Event event) {
        final String disableEnableStr = getString(event.shouldAddToScheduler() ? ResString.disable : ResString.enable);
        final CharSequence[] standardOptions = {disableEnableStr, getString(ResString.edit), getString(ResString.remove)};
        final CharSequence[] snoozeOptions = {disableEnableStr, getString(ResString.remove)};
        // Snooze events get no Edit entry, so the indexes differ: Remove is 2 in the standard list
        // but 1 in the snooze list. Whatever handles the choice must allow for this.
        CharSequence[] options = event.isSnoozeEvent() ? snoozeOptions : standardOptions;

        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle(getString(ResString.options));
        alert.setItems(options, new EventOptionsListener(this, event));
        alert.create().show();
    }

    final void toggleEventScheduled(Event event) {
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getActivity());
        // For example, an enabled event becomes disabled and is unscheduled, and a snooze event is
        // also removed, so it drops out of the refreshed list. A disabled event is enabled and
        // scheduled.
        boolean addToScheduler = !event.shouldAddToScheduler();
        event.setAddToScheduler(addToScheduler);
        if (addToScheduler) {
            engine.scheduleEvent(event);
        } else {
            engine.unscheduleEvent(event);
            if (event.isSnoozeEvent()) {
                engine.removeEvent(event); // Snooze events are removed when disabled.
            }
        }
        refreshTimerList();
    }
}

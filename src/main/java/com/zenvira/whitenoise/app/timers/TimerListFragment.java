/*
 * Shows the list of timer events and lets the user enable, edit, delete or add them. The view
 * objects live in TimerViews, which is created in onCreateView and cleared in onDestroyView. Every
 * action method returns early while views is null, so callbacks that arrive after the view is gone
 * do nothing. Row taps, long presses, the toolbar menu and adapter callbacks all end in
 * refreshEvents, which reloads the list from WhiteNoiseEngine. Changes to non-snooze timers are
 * also written to the database through WhiteNoiseDBAsync.
 */
package com.zenvira.whitenoise.app.timers;

import android.app.AlertDialog;
import android.content.DialogInterface;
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
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.fragment.app.ListFragment;
import androidx.lifecycle.Lifecycle;

import app.tracking.AppUtils;

import com.zenvira.library.Log;
import com.zenvira.library.settings.PreferenceStore;
import com.zenvira.library.utils.EdgeUtils;
import com.zenvira.whitenoise.library.CoreActivity;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;
import com.zenvira.whitenoise.library.database.DBUtils;
import com.zenvira.whitenoise.library.database.WhiteNoiseDBAsync;
import com.zenvira.whitenoise.library.database.model.shared.WNTimerData;
import com.zenvira.whitenoise.library.events.Event;
import com.zenvira.whitenoise.library.events.EventScheduler;
import com.zenvira.whitenoise.lite.R;

import java.util.List;

import androidx.core.view.MenuProvider;

public class TimerListFragment extends ListFragment {

    /**
     * Groups the views, adapter and menu provider that belong to one view lifecycle of the
     * fragment.
     */
    class TimerViews {
        MenuProvider menuProvider;
        View root;
        ListView listView;
        TextView emptyView;
        TimerAdapter adapter;

        TimerViews(View root) {

            this.root = root;
            menuProvider = new MenuProvider() {
                @Override
                public void onMenuClosed(Menu menu) {
                    MenuProvider.super.onMenuClosed(menu);
                }

                @Override
                public void onPrepareMenu(Menu menu) {
                    MenuProvider.super.onPrepareMenu(menu);
                }

                @Override
                public boolean onMenuItemSelected(MenuItem menuItem) {
                    // The add-timer item opens the event editor with null, meaning a new event.
                    if (menuItem.getItemId() == R.id.menu_add_timer) {
                        AppUtils.openEventEditor(getActivity(), null);
                        return true;
                    }
                    return false;
                }

                @Override
                public void onCreateMenu(Menu menu, MenuInflater menuInflater) {
                    menuInflater.inflate(R.menu.timer_list, menu);
                }
            };

            listView = root.findViewById(android.R.id.list);
            emptyView = root.findViewById(android.R.id.empty);

            adapter = new TimerAdapter(root.getContext());
            // Adapter switch toggles and menu-button clicks are sent to the fragment's own
            // handlers.
            adapter.setListener(new TimerAdapter.TimerActionListener() {
                @Override
                public void onEnabledChanged(Event event, boolean enabled) {
                    TimerListFragment.this.applyEventEnabled(event, enabled);
                }

                @Override
                public void onMenuRequested(Event event) {
                    TimerListFragment.this.showEventMenu(event);
                }
            });
        }

    }

    /**
     * This is non-null only between onCreateView and onDestroyView.
     */
    private TimerViews views;

    private void editEvent(Event event) {
        if (views == null) {
            return;
        }

        // Snooze events are never opened in the editor.
        if (!event.isSnoozeEvent()) {
            AppUtils.openEventEditor(getActivity(), event);
        }
    }

    private void deleteEvent(Event event) {
        if (views == null) {
            return;
        }

        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getActivity());
        // The event is unscheduled before it is removed from the engine, then the list is
        // reloaded.
        engine.unscheduleEvent(event);
        engine.removeEvent(event);
        refreshEvents();
    }

    private void showEventMenu(final Event event) {
        if (views == null) {
            return;
        }

        CharSequence items[];
        // Snooze events offer only Delete, so onEventMenuSelected has to shift their indexes.
        if (event.isSnoozeEvent()) {
            items = new CharSequence[]{
                    getString(R.string.timer_delete)
            };
        } else {
            items = new CharSequence[]{
                    getString(R.string.timer_edit),
                    getString(R.string.timer_delete)
            };
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.timer_options));
        builder.setItems(items, (dialog, id) -> onEventMenuSelected(event, dialog, id));

        AlertDialog dialog = builder.create();
        dialog.show();
    }



    /**
     * Turning an event on or off goes through this method. When a playable event is enabled
     * without exact-alarm permission, a dialog is shown and the method returns early without
     * saving. In that case the dialog buttons decide whether the event gets enabled.
     */
    private void applyEventEnabled(Event event, boolean enabled) {
        if (views == null) {
            return;
        }

        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getActivity());
        if (enabled) {

            // Only check the permission for events that play sound
            if (event.isPlayable()) {

                PreferenceStore store = PreferenceStore.defaultStore(getActivity());
                // This flag is set by the dialog's ignore button and stops the permission dialog
                // from appearing again.
                boolean ignore = store.getBool("permission_alarms_ignore", false);

                EventScheduler scheduler = engine.getEventScheduler();
                if (!scheduler.canScheduleExactAlarms() && !ignore) {

                    // Show alert dialog letting user know they need to grant permission
                    AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                    dialog.setTitle(R.string.alarm_permission_title)
                            .setMessage(R.string.alarm_permission_message)
                            .setPositiveButton(R.string.alarm_permission_grant, (d, id) -> {
                                // Granting only opens the permission request, and the event stays
                                // disabled until the user toggles it again.
                                scheduler.requestScheduleExactAlarms();
                            })
                            .setNeutralButton(R.string.alarm_permission_ignore, (d, id) -> {
                                // The ignore button remembers the choice, then enables, schedules,
                                // saves and refreshes the event.
                                store.putBool("permission_alarms_ignore", true);
                                event.setAddToScheduler(true);
                                engine.scheduleEvent(event);
                                saveEvent(event);
                                refreshEvents();
                            })
                            .setNegativeButton(R.string.alarm_permission_skip, (d, id) -> {
                                // The skip button enables the event this one time; the dialog will
                                // appear again on the next enable.
                                event.setAddToScheduler(true);
                                engine.scheduleEvent(event);
                                refreshEvents();
                                Log.d("TimerListFragment", "Timer enabled: " + event.getDescription());
                                saveEvent(event);
                            })
                            .create()
                            .show();

                    // Do not enable the alarm yet
                    event.setAddToScheduler(false);
                    // While the dialog is open, the switch the user just flipped is reset to off.
                    refreshEvents();
                    return;
                }
            }

            event.setAddToScheduler(true);
            engine.scheduleEvent(event);
            Log.d("TimerListFragment", "Timer enabled: " + event.getDescription());
            refreshEvents();
        } else {
            // Disabling always unschedules the event, and a snooze event is also removed from the
            // engine.
            event.setAddToScheduler(false);
            engine.unscheduleEvent(event);

            if (event.isSnoozeEvent()) {
                engine.removeEvent(event);
            }

            Log.d("TimerListFragment", "Timer disabled: " + event.getDescription());
            refreshEvents();
        }

        // Saving runs for both the enable and disable paths, but not when the permission dialog
        // returned early.
        saveEvent(event);
    }

    private void saveEvent(final Event event) {
        // Snooze events are never written to the database, and other events are stored
        // asynchronously as WNTimerData.
        if (!event.isSnoozeEvent()) {
            WNTimerData timer = DBUtils.convertTimer(event);
            WhiteNoiseDBAsync.sharedInstance().putTimer(timer, new WhiteNoiseDBAsync.DatabaseResultCallback<Long>() {
                @Override
                public void onCompleted(Long result) {
                    Log.d("TimerListFragment", "Saved timer to database: " + event.getDescription());
                }
            });
        }
    }

    private void onEventMenuSelected(final Event event, DialogInterface dialog, int id) {
        // For snooze events the only entry is Delete at index 0, so adding 1 maps it to case 1.
        switch (event.isSnoozeEvent() ? id + 1 : id) {
            case 0:
                editEvent(event);
                break;
            case 1:
                deleteEvent(event);
                break;
        }
    }

    private void onEventClick(AdapterView<?> parent, View view, int position, long id) {

        TimerAdapter timerAdapter = (TimerAdapter) parent.getAdapter();

        // Positions at or past the event count are the adapter's add-timer row.
        if (position >= timerAdapter.getEventCount()) {
            AppUtils.openEventEditor(getActivity(), null);
        } else {
            Event event = (Event) parent.getItemAtPosition(position);
            // A row tap flips the event's current scheduler flag.
            applyEventEnabled(event, !event.shouldAddToScheduler());
        }
    }

    private boolean onEventLongClick(AdapterView<?> parent, View view, int pos, long id) {

        TimerAdapter timerAdapter = (TimerAdapter) parent.getAdapter();

        // The engine's event list is read only to report counts if the adapter position has no
        // event.
        List events = WhiteNoiseEngine.sharedInstance(getActivity()).getTimerEvents();

        Event event = (Event) timerAdapter.getItem(pos);
        if (event == null) {
            Log.d("TimerListFragment", "Error retrieving event at position: " + pos + " Adapter count: " + timerAdapter.getCount() + " Engine count: " + events.size());
            return true;
        }

        // Returning true consumes the long press, so the context menu only opens for non-snooze
        // events and never for the add-timer row.
        return event.isSnoozeEvent();
    }

    public void refreshEvents() {
        if (views == null) {
            return;
        }
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getActivity());
        List events = engine.getTimerEvents();

        views.adapter.setEvents(events);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        if (!isAdded()) {
            return false;
        }

        if (views == null) {
            return false;
        }

        AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // Long presses on the add-timer row are consumed, so the position here refers to an event.
        Event event = (Event) views.adapter.getItem(acmi.position);

        // handle menu selection for a single menu item
        switch (item.getItemId()) {
            // The item ids 0 and 1 match the ones added in onCreateContextMenu.
            case 0:
                editEvent(event);
                return true;
            case 1:
                deleteEvent(event);
                return true;
        }
        return false;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(getString(R.string.timer_options));
        menu.add(0, 0, 0, getString(R.string.timer_edit));//groupId, itemId, order, title
        menu.add(0, 1, 0, getString(R.string.timer_delete));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.timer_list_fragment, parent, false);
        // The views are built before setListAdapter, which needs the adapter they hold.
        views = new TimerViews(v);
        EdgeUtils.setSafePadding(views.listView, 13);
        setListAdapter(views.adapter);
        return views.root;
    }


    @Override
    public void onDestroyView() {
        // Unregistering and clearing views makes the action methods return early until the view is
        // created again.
        if (views != null) {
            unregisterForContextMenu(views.listView);
            views = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // The list is reloaded whenever the fragment becomes visible again, since the events may
        // have changed while it was hidden.
        if (!hidden) {
            refreshEvents();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        AppUtils.showHomeMessage(getActivity(), "catalog");
        refreshEvents();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The menu provider is tied to the view lifecycle, so its items only show while the view
        // is resumed.
        ComponentActivity activity = (CoreActivity) getActivity();
        if (activity != null) {
            activity.addMenuProvider(views.menuProvider, this.getViewLifecycleOwner(), Lifecycle.State.RESUMED);
        }

        views.listView.setOnItemClickListener((parent, itemView, position, id) -> onEventClick(parent, itemView, position, id));
        views.listView.setOnItemLongClickListener((parent, itemView, position, id) -> onEventLongClick(parent, itemView, position, id));
        // Registering the list for context menus lets a long press that is not consumed open the
        // edit and delete menu.
        this.registerForContextMenu(views.listView);
    }
}

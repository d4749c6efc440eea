/*
 * Lets the user build or edit one timer event as a list of property rows (type, time, action,
 * sound, fade and repeat), then saves it into MainDefs.timerEvents. The fragment keeps the draft
 * in its own fields, and EventAddAdapter renders each row's subtitle from those fields. Tapping a
 * row opens an EventDialogFragment seeded with a Bundle snapshot of the current values. The dialog
 * reports picks through EventDialogListener, whose callbacks update the fields and rebuild the
 * adapter. To edit an existing event, setEvent must be called before the fragment starts so
 * onStart can load its values; Save removes that event, builds a new Event from the fields and
 * re-sorts the list.
 */
package com.zenvira.whitenoise.lite;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.zenvira.library.DurationPickerDialog;
import com.zenvira.library.Event;
import com.zenvira.library.SoundInfo;
import com.zenvira.library.SoundScene;
import com.zenvira.library.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;

public class TimerAddFragment extends SherlockListFragment
{
    /**
     * Codes passed under "dialog_type" that choose which dialog EventDialogFragment.onCreateDialog
     * builds.
     */
    private static final int DIALOG_ACTION = 0;
    private static final int DIALOG_FADE = 1;
    private static final int DIALOG_REPEAT = 2;
    private static final int DIALOG_SOUND  = 3;
    private static final int DIALOG_TIME = 4;
    private static final int DIALOG_TYPE = 5;
    private static final int DIALOG_ALARM_TYPE = 6;

    /**
     * Codes passed under "list_type" for the DIALOG_SOUND dialog: alarm buzzers from
     * MainDefs.alarmSoundInfo, or scenes from the "sounds" list.
     */
    private static final int SOUND_LIST_ALARMS = 0;
    private static final int SOUND_LIST_SOUNDS = 1;

    /**
     * Row titles, which are displayed as the row text and also matched, ignoring case, to decide
     * what a row shows and which dialog a tap opens.
     */
    private static final String EVENT_SOUND = "Sound";
    private static final String EVENT_TYPE = "Type";
    private static final String EVENT_TIME = "Time";
    private static final String EVENT_ACTION = "Event";
    private static final String EVENT_FADE = "Fade";
    private static final String EVENT_REPEAT = "Repeat";

    /**
     * Row order when the action plays a sound or an alarm (codes 4 and 3), with the Sound row
     * between Action and Fade.
     */
    private static final String[] EVENT_PROPERTIES = {EVENT_TYPE, EVENT_TIME, EVENT_ACTION, EVENT_SOUND, EVENT_FADE, EVENT_REPEAT};

    /**
     * The same rows without Sound, used for the stop and exit actions.
     */
    private static final String[] EVENT_PROPERTIES_NOSOUND = {EVENT_TYPE, EVENT_TIME, EVENT_ACTION, EVENT_FADE, EVENT_REPEAT};

    /**
     * Index i here maps to action code i + 1, so Stop Sound is 1, Exit App 2, Sound Alarm 3 and
     * Play Sound 4.
     */
    private static final String[] ACTION_ITEMS = {"Stop Sound", "Exit App", "Sound Alarm", "Play Sound"};
    /**
     * Index order matches the fade seconds the dialog reports: 0, 10, 30, 60 and 300.
     */
    private static final String[] FADE_ITEMS = {"None", "10 Seconds", "30 Seconds", "1 Minute", "5 Minutes"};
    /**
     * Position i is bit i of the repeat mask, from Sunday at bit 0 up to Saturday at bit 6.
     */
    private static final String[] REPEAT_ITEMS_WEEK = {"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};
    /**
     * Countdown timers repeat all or nothing: Never maps to mask 0 and Always to 127.
     */
    private static final String[] REPEAT_ITEMS = {"Never", "Always"};
    /**
     * Index 1, Duration, turns on countdown mode in changedTimerType.
     */
    private static final String[] TIMER_TYPE_ITEMS = {"Clock", "Duration"};


    public static final String TAG = "TimerAddFragment";

    /**
     * Set in onResume and cleared in onPause, so refreshAdapter only touches the list while the
     * fragment is resumed.
     */
    private ListView mListView;

    /**
     * Event being edited, or null for a new one; kept so onSave can remove it from
     * MainDefs.timerEvents before adding the replacement.
     */
    private Event mEvent;

    /**
     * Action code from 1 to 4 as mapped from ACTION_ITEMS; codes 3 and 4 add the Sound row.
     */
    private int mEventAction = 1;
    /**
     * Countdown length in seconds; 1200 is 20 minutes, the value restored when switching to
     * Duration with no positive countdown.
     */
    private int mCountdown = 1200;
    /**
     * Clock time in 24-hour form; 0:00 is replaced by 8:00 in onCreateView and in
     * changedTimerType.
     */
    private int mHour = 0;
    private int mMinute = 0;
    /**
     * Fade length in seconds; only 0, 10, 30, 60 and 300 get a subtitle.
     */
    private int mFadeTime = 30;
    /**
     * Weekday bitmask, bit 0 Sunday through bit 6 Saturday; 0 means no repeat.
     */
    private int mRepeatSchedule = 0;
    /**
     * Index into MainDefs.alarmSoundInfo, used when mAlarmType is 0.
     */
    private int mAlarmIndex = 0;
    /**
     * 0 selects a buzzer by mAlarmIndex, and 1 selects a sound scene by mSoundId.
     */
    private int mAlarmType = 0;
    /**
     * Scene UUID used for Play Sound and for alarm type 1; onStart falls back to this same value
     * when a stored id is missing or matches no scene.
     */
    private String mSoundId = "A2A1F8E0-37E0-4401-88CA-D21530EC37AC";
    /**
     * True for a duration timer driven by mCountdown, false for a clock timer driven by mHour and
     * mMinute.
     */
    private boolean mTimerCountdown = false;
    /**
     * Guards onStart so the edited event is read once per setEvent call.
     */
    private boolean mEventLoaded = false;

    // Constructor
    public TimerAddFragment()
    {

    }

    /**
     * Event to edit. When null, saving adds a new event. When set, the first onStart loads from
     * it and onSave swaps it out.
     */
    public void setEvent(Event e)
    {
        mEvent = e;
        // Clearing the flag makes the next onStart load this event even if an earlier one was
        // already loaded.
        mEventLoaded = false;
    }
    // Inner classes
    private class EventAddAdapter extends BaseAdapter
    {
        /**
         * Shows one row per property name, with subtitles computed from the outer fragment's
         * fields at draw time; refreshAdapter sets a new instance rather than notifying this one.
         * A null list becomes empty, so getCount returns zero instead of failing.
         */
        private String[] mActiveList = new String[0];

        public EventAddAdapter(String[] activeList)
        {
            mActiveList = activeList;
            if (mActiveList == null)
                mActiveList = new String[0];
        }

        /**
         * Lets the click handler map a tapped position back to its property name.
         */
        public String[] getActiveList()
        {
            return mActiveList;
        }

        @Override
        public int getCount()
        {
            return mActiveList.length;
        }

        @Override
        public Object getItem(int position)
        {
            return mActiveList[position];
        }

        @Override
        public long getItemId(int position)
        {
            // The position doubles as the id, since rows have no other identity.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Rows are reused when convertView is given; icon, checkbox, title and subtitle are
            // all set below, so a recycled row keeps nothing from its previous property.
            View v = convertView;
            if (v == null)
            {
                LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(R.layout.timerview_list_row, null);
            }

            String property = mActiveList[position];

            ImageView iv = (ImageView)v.findViewById(R.id.TimerView_Row_EventImage);
            iv.setImageResource(R.drawable.ic_action_down_arrow);
            iv.setVisibility(View.VISIBLE);

            CheckBox favoritesBox = (CheckBox)v.findViewById(R.id.TimerView_Row_EventEnableCheckbox);
            // The checkbox in the shared row layout is hidden because property rows have nothing
            // to toggle.
            favoritesBox.setVisibility(View.INVISIBLE);

            TextView title = (TextView)v.findViewById(R.id.TimerView_Row_EventText);
            title.setText(property);

            TextView desc = (TextView)v.findViewById(R.id.TimerView_Row_EventSubText);

            // Cleared first so a value with no matching label, such as an unlisted fade time,
            // shows an empty subtitle instead of stale text.
            desc.setText("");

            if (property.equalsIgnoreCase(EVENT_ACTION))
            {
                // Codes outside 1 to 4 leave the subtitle empty.
                if (mEventAction == 4)
                    desc.setText("Play Sound");
                else if (mEventAction == 2)
                    desc.setText("Exit App");
                else if (mEventAction == 3)
                    desc.setText("Sound Alarm");
                else if (mEventAction == 1)
                    desc.setText("Stop Sound");
            }
            else if (property.equalsIgnoreCase(EVENT_FADE))
            {
                if (mFadeTime == 0)
                    desc.setText("None");
                else if (mFadeTime == 10)
                    desc.setText("10 Seconds");
                else if (mFadeTime == 30)
                    desc.setText("30 Seconds");
                else if (mFadeTime == 60)
                    desc.setText("1 Minute");
                else if (mFadeTime == 300)
                    desc.setText("5 Minutes");
            }
            else if (property.equalsIgnoreCase(EVENT_TYPE))
            {
                if (mTimerCountdown)
                    desc.setText("Duration");
                else
                    desc.setText("Clock");
            }
            else if (property.equalsIgnoreCase(EVENT_TIME))
            {
                if (mTimerCountdown)
                {
                    // Splits seconds into whole hours and leftover minutes and drops the remaining
                    // seconds: 3660 gives "1 Hour 1 Minute", 1200 gives "20 Minutes" and 90 gives
                    // "1 Minute".
                    int secs = mCountdown;
                    int hours = (secs/60)/60;
                    int minutes = (secs - hours*60*60)/60;

                    String hourText = "Hours";
                    String minuteText = "Minutes";

                    if (hours == 1)
                        hourText = "Hour";
                    if (minutes == 1)
                        minuteText = "Minute";

                    String timerString = "";
                    // With zero hours only minutes are shown, and with zero minutes and nonzero
                    // hours only hours are shown, so 7200 reads "2 Hours".
                    if (hours != 0 && minutes != 0)
                    {
                        timerString = hours + " " + hourText + " " + minutes + " " + minuteText;
                    }
                    else
                    if (hours != 0)
                    {
                        timerString = hours + " " + hourText;
                    }
                    else
                        timerString = minutes + " " + minuteText;

                    desc.setText(timerString);
                }
                else
                {
                    // Clock times are formatted through a Calendar set to today with the stored
                    // hour and minute, so 20:05 shows as "8:05 PM", or as "20:05" on a device set
                    // to 24-hour time.
                    boolean is24hour = Utils.is24HourTime(getActivity());
                    Calendar cal = Calendar.getInstance();
                    cal.set(Calendar.HOUR_OF_DAY, mHour);
                    cal.set(Calendar.MINUTE, mMinute);
                    String formatString = "h:mm a";
                    if (is24hour)
                        formatString = "H:mm";
                    SimpleDateFormat formatter = new SimpleDateFormat(formatString);
                    String timerString = formatter.format(cal.getTime());

                    desc.setText(timerString);
                }
            }
            else if (property.equalsIgnoreCase(EVENT_REPEAT))
            {
                // A duration timer shows only whether any repeat bit is set.
                if (mTimerCountdown)
                {
                    if (mRepeatSchedule > 0)
                        desc.setText("Always");
                    else
                        desc.setText("Never");
                }
                else
                {
                    // Whole-mask shortcuts: 0x7f has all seven bits, 0x41 is bits 0 and 6 (Sunday
                    // and Saturday), and 0x3e is bits 1 to 5 (Monday to Friday).
                    if (mRepeatSchedule == 0)
                        desc.setText("Never");
                    else
                    if (mRepeatSchedule == 0x7f)
                        desc.setText("Every day");
                    else
                    if (mRepeatSchedule == 0x41)
                        desc.setText("Weekends");
                    else
                    if (mRepeatSchedule == 0x3e)
                        desc.setText("Weekdays");
                    else
                    {
                        // Any other mask lists the set days in week order; 0x0a, bits 1 and 3,
                        // reads "Mon Wed ".
                        String dayStr = "";
                        if ((mRepeatSchedule & (1 << 0)) != 0)
                            dayStr += "Sun ";
                        if ((mRepeatSchedule & (1 << 1)) != 0)
                            dayStr += "Mon ";
                        if ((mRepeatSchedule & (1 << 2)) != 0)
                            dayStr += "Tue ";
                        if ((mRepeatSchedule & (1 << 3)) != 0)
                            dayStr += "Wed ";
                        if ((mRepeatSchedule & (1 << 4)) != 0)
                            dayStr += "Thu ";
                        if ((mRepeatSchedule & (1 << 5)) != 0)
                            dayStr += "Fri ";
                        if ((mRepeatSchedule & (1 << 6)) != 0)
                            dayStr += "Sat ";

                        desc.setText(dayStr);
                    }
                }
            }
            else if (property.equalsIgnoreCase(EVENT_SOUND))
            {
                // Play Sound names its scene; if the id matches no scene the subtitle stays empty.
                if (mEventAction == 4)
                {
                    SoundScene scene = MainDefs.findSoundSceneWithId(getActivity(), mSoundId);
                    if (scene != null)
                    {
                        String sceneName = scene.getLabel();
                        desc.setText(sceneName);
                    }
                }
                else if (mEventAction == 3)
                {
                    // An alarm names either its buzzer from alarmSoundInfo or its scene, depending
                    // on mAlarmType.
                    if (mAlarmType == 0)
                    {
                        SoundInfo info = MainDefs.alarmSoundInfo[mAlarmIndex];
                        desc.setText(info.label);
                    }
                    else if (mAlarmType == 1)
                    {
                        SoundScene scene = MainDefs.findSoundSceneWithId(getActivity(), mSoundId);
                        if (scene != null)
                        {
                            String sceneName = scene.getLabel();
                            desc.setText(sceneName);
                        }
                    }
                }
            }

            return v;
        }
    }

    /**
     * Rebuilds the list with a fresh adapter so each subtitle is recomputed from the fields. The
     * row set depends on the action, adding Sound only for codes 3 and 4. Does nothing while
     * paused, when mListView is null; onResume rebuilds the rows anyway.
     */
    public void refreshAdapter()
    {
        // Manual refresh, ugly but works.
        if (mListView != null)
        {
            if (mEventAction == 4 || mEventAction == 3)
                mListView.setAdapter(new EventAddAdapter(EVENT_PROPERTIES));
            else
                mListView.setAdapter(new EventAddAdapter(EVENT_PROPERTIES_NOSOUND));
        }
    }

    // Lifecycle
    @Override
    public void onCreate(Bundle saveInstanceState)
    {
        super.onCreate(saveInstanceState);

        // Needed for the Save item from onCreateOptionsMenu to appear.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        LinearLayout mainParent = (LinearLayout)inflater.inflate(R.layout.timerview_add, container, false);

        // A new event defaults to 8:00; this runs before onStart, so the time an edited event
        // loads there is not replaced.
        if (mHour == 0 && mMinute == 0)
        {
            mHour = 8;
            mMinute = 0;
        }

        return mainParent;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Runs after onCreateView, so the loaded values override the defaults set there.
        if (mEvent != null && !mEventLoaded)
        {
            // Loaded on the first start only, so values picked in dialogs survive a restart.
            mEventLoaded = true;
            // Action and fade come from the event's Bundle with the same defaults as the fields, 1
            // and 30; the keys match those written by onSave.
            mEventAction = mEvent.getBundle().getInt("eventAction", 1);
            mFadeTime = mEvent.getBundle().getInt("eventFade", 30);
            mRepeatSchedule = mEvent.getRepeatSchedule();
            mHour = mEvent.getHour();
            mMinute = mEvent.getMinute();
            mCountdown = mEvent.getCountdown();
            // A countdown of zero or less marks a clock timer.
            mTimerCountdown = mCountdown <= 0 ? false : true;
            mAlarmIndex = mEvent.getBundle().getInt("eventAlarmIndex", 0);
            mSoundId = mEvent.getBundle().getString("eventSoundId");
            // Bundle.getInt returns 0 for a missing key, so an event saved without an alarm type
            // loads as the buzzer type.
            mAlarmType = mEvent.getBundle().getInt("eventAlarmType");
            mRepeatSchedule = mEvent.getRepeatSchedule();

            // A missing or unknown scene id falls back to the default id, so the Sound row and the
            // sound dialog have a scene to look up.
            if (mSoundId != null)
            {
                SoundScene scene = MainDefs.findSoundSceneWithId(getActivity(), mSoundId);
                if (scene == null)
                    mSoundId = "A2A1F8E0-37E0-4401-88CA-D21530EC37AC";
            }
            else
                mSoundId = "A2A1F8E0-37E0-4401-88CA-D21530EC37AC";
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // The ListFragment's list exists only once its view is created, so it is fetched here, and
        // the adapter is rebuilt from the current fields each time the fragment resumes.
        mListView = getListView();

        refreshAdapter();

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
            {
                if (mListView != null)
                {
                    // The adapter's own array is used because the row set changes with the action;
                    // the same position can mean Sound or Fade depending on which array is active.
                    EventAddAdapter adapter = (EventAddAdapter)mListView.getAdapter();
                    String[] activeList = adapter.getActiveList();
                    String property = activeList[position];

                    // Each dialog gets a snapshot of the draft, which it only reads to seed its
                    // controls; changes come back through mDialogListener.
                    Bundle args = new Bundle();
                    args.putInt("current_action", mEventAction);
                    args.putBoolean("is_countdown", mTimerCountdown);
                    args.putInt("current_countdown", mCountdown);
                    args.putInt("current_hour", mHour);
                    args.putInt("current_minute", mMinute);
                    args.putInt("current_alarm_index", mAlarmIndex);
                    args.putString("current_soundid", mSoundId);
                    args.putInt("current_repeat", mRepeatSchedule);

                    // The branches differ only in dialog_type, and each one shows the dialog under
                    // the same tag.
                    if (property.equalsIgnoreCase(EVENT_ACTION))
                    {
                        EventDialogFragment dialogFragment = new EventDialogFragment();
                        args.putInt("dialog_type", DIALOG_ACTION);
                        dialogFragment.setArguments(args);
                        dialogFragment.setEventDialogListener(mDialogListener);
                        dialogFragment.show(getFragmentManager(), "EventDialogFragment");
                    }
                    else if (property.equalsIgnoreCase(EVENT_FADE))
                    {
                        EventDialogFragment dialogFragment = new EventDialogFragment();
                        args.putInt("dialog_type", DIALOG_FADE);
                        dialogFragment.setArguments(args);
                        dialogFragment.setEventDialogListener(mDialogListener);
                        dialogFragment.show(getFragmentManager(), "EventDialogFragment");
                    }
                    else if (property.equalsIgnoreCase(EVENT_REPEAT))
                    {
                        EventDialogFragment dialogFragment = new EventDialogFragment();
                        args.putInt("dialog_type", DIALOG_REPEAT);
                        dialogFragment.setArguments(args);
                        dialogFragment.setEventDialogListener(mDialogListener);
                        dialogFragment.show(getFragmentManager(), "EventDialogFragment");
                    }
                    else if (property.equalsIgnoreCase(EVENT_TYPE))
                    {
                        EventDialogFragment dialogFragment = new EventDialogFragment();
                        args.putInt("dialog_type", DIALOG_TYPE);
                        dialogFragment.setArguments(args);
                        dialogFragment.setEventDialogListener(mDialogListener);
                        dialogFragment.show(getFragmentManager(), "EventDialogFragment");
                    }
                    else if (property.equalsIgnoreCase(EVENT_TIME))
                    {
                        EventDialogFragment dialogFragment = new EventDialogFragment();
                        args.putInt("dialog_type", DIALOG_TIME);
                        dialogFragment.setArguments(args);
                        dialogFragment.setEventDialogListener(mDialogListener);
                        dialogFragment.show(getFragmentManager(), "EventDialogFragment");
                    }
                    else if (property.equalsIgnoreCase(EVENT_SOUND))
                    {
                        EventDialogFragment dialogFragment = new EventDialogFragment();
                        // For Sound Alarm the user first chooses between buzzers and sound scenes;
                        // Play Sound goes straight to the scene list.
                        if (mEventAction == 3)
                        {
                            args.putInt("dialog_type", DIALOG_ALARM_TYPE);
                        } else {
                            args.putInt("dialog_type", DIALOG_SOUND);
                            args.putInt("list_type", SOUND_LIST_SOUNDS);
                        }
                        dialogFragment.setArguments(args);
                        dialogFragment.setEventDialogListener(mDialogListener);
                        dialogFragment.show(getFragmentManager(), "EventDialogFragment");
                    }
                }
            }
        });
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Dropped so dialog callbacks that arrive while paused do not set an adapter on a list
        // that is not shown.
        mListView = null;
    }


    // Menu
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // The menu resource supplies the Menu_Save item handled below.
        inflater.inflate(R.menu.timer_create, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = false;
        int id = item.getItemId();
        switch (id)
        {
            // Save commits the draft and closes the view; other items return false so the activity
            // can handle them.
            case R.id.Menu_Save:
            {
                onSave();
                returnToPreviousView();
                result = true;
                break;
            }
        }

        return result;
    }

    private void onSave()
    {
        // Editing replaces the event: the old object is removed and a new one is built, so only
        // what is copied below carries over.
        if (mEvent != null)
        {
            MainDefs.timerEvents.remove(mEvent);
        }

        // Text label for the event, chosen by action code; an unknown code leaves it empty.
        String actionDesc = "";
        if (mEventAction == 1)
            actionDesc = "Sound Stops";
        else if (mEventAction == 3)
            actionDesc = "Sound Alarm";
        else if (mEventAction == 2)
            actionDesc = "Exit App";
        else if (mEventAction == 4)
            actionDesc = "Play Sound";

        int postAlert = 0;
        int preAlert = 0;

        // Alarm events get a post-alert of 3600 and no pre-alert, Play Sound uses the fade time
        // for both, and stop or exit use it for the pre-alert only. For example, Stop Sound with a
        // 30-second fade builds preAlert 30 and postAlert 0.
        if (mEventAction == 3)
        {
            postAlert = 3600;
            preAlert = 0;
        }
        else if (mEventAction == 4)
        {
            postAlert = mFadeTime;
            preAlert = mFadeTime;
        }
        else
            preAlert = mFadeTime;

        Event newEvent;

        if (mTimerCountdown)
        {
            // A zero countdown is saved as 60 seconds, so a duration event never has zero length.
            if (mCountdown == 0)
                mCountdown = 60;
            newEvent = new Event(mCountdown, actionDesc, 1, preAlert, postAlert);
        }
        else
            newEvent = new Event(mHour, mMinute, actionDesc, 1, preAlert, postAlert);

        newEvent.setRepeatSchedule(mRepeatSchedule);
        newEvent.recalculate();
        newEvent.setAddToScheduler(true);

        // Sound fields are written only for the actions that use them, under the keys onStart
        // reads; an alarm stores either the buzzer index or the scene id, depending on its type.
        newEvent.getBundle().putInt("eventAction", mEventAction);
        newEvent.getBundle().putInt("eventFade", mFadeTime);

        if (mEventAction == 3)
        {
            newEvent.getBundle().putInt("eventAlarmType", mAlarmType);

            if (mAlarmType == 0)
            {
                newEvent.getBundle().putInt("eventAlarmIndex", mAlarmIndex);
            } else if (mAlarmType == 1) {
                newEvent.getBundle().putString("eventSoundId", mSoundId);
            }
        } else if (mEventAction == 4)
            newEvent.getBundle().putString("eventSoundId", mSoundId);

        // The list is re-sorted after each add so it stays in Event's natural order.
        MainDefs.timerEvents.add(newEvent);
        Collections.sort(MainDefs.timerEvents);

        // Casts the host to TimerActivity, so this fragment works only inside that activity.
        TimerActivity activity = (TimerActivity)getActivity();
        activity.hideTimerAddView();
    }

    private void returnToPreviousView()
    {
        // Resets the action bar title and hides this view through the host activity.
        getSherlockActivity().getSupportActionBar().setTitle("Timers");
        TimerActivity activity = (TimerActivity)getActivity();
        activity.hideTimerAddView();
    }


    // Dialog
    private EventDialogFragment.EventDialogListener mDialogListener = new EventDialogFragment.EventDialogListener()
    {
        // Callbacks from EventDialogFragment, each storing one value in the draft and rebuilding
        // the rows so the subtitle updates at once. The dialogs always pass null for the dialog
        // argument, and it is not used here.
        @Override
        public void changedAction(DialogFragment dialog, int eventAction)
        {
            // Changing the action also changes the row set in refreshAdapter, adding or removing
            // the Sound row.
            mEventAction = eventAction;
            refreshAdapter();
        }

        @Override
        public void changedFadeTime(DialogFragment dialog, int fadeTime)
        {
            mFadeTime = fadeTime;
            refreshAdapter();
        }

        @Override
        public void changedRepeat(DialogFragment dialog, int repeat)
        {
            mRepeatSchedule = repeat;
            refreshAdapter();
        }

        @Override
        public void changedSoundId(DialogFragment dialog, String soundId)
        {
            mSoundId = soundId;
            refreshAdapter();
        }

        @Override
        public void changedAlarmType(DialogFragment dialog, int alarmType) {
            mAlarmType = alarmType;
            refreshAdapter();
        }

        @Override
        public void changedAlarmIndex(DialogFragment dialog, int alarmIndex)
        {
            mAlarmIndex = alarmIndex;
            refreshAdapter();
        }

        @Override
        public void changedTimerType(DialogFragment dialog, int type)
        {
            // Type 1 is Duration and any other value is Clock. Switching fills in defaults when
            // the target value is empty, 1200 seconds for a duration or 8:00 for a clock time, so
            // the Time row does not show zero.
            mTimerCountdown = type == 1 ? true : false;
            if (mTimerCountdown && mCountdown <= 0)
                mCountdown = 1200;

            if (!mTimerCountdown && mHour == 0 && mMinute == 0)
            {
                mHour = 8;
                mMinute = 0;
            }
            refreshAdapter();
        }

        @Override
        public void changedTimerTime(DialogFragment dialog, int hour, int minute)
        {
            mHour = hour;
            mMinute = minute;

            refreshAdapter();
        }

        @Override
        public void changedCountdownTime(DialogFragment dialog, int countdown)
        {
            // Seconds as computed by the duration picker, which turns a zero pick into 60.
            mCountdown = countdown;
            refreshAdapter();
        }
    };

    /**
     * Builds one property's picker from the "dialog_type" argument and reports choices through
     * EventDialogListener. It is static and reads the draft only from its arguments Bundle, never
     * from the fragment's fields.
     */
    public static class EventDialogFragment extends DialogFragment
    {
        // Inner classes
        public interface EventDialogListener
        {
            /**
             * Values reported: action codes 1 to 4, fade in seconds, repeat as a weekday bitmask,
             * sound scenes by UUID, alarm type 0 for buzzer or 1 for scene, buzzer index, timer
             * type 0 for clock or 1 for duration, clock time as 24-hour hour and minute, and
             * countdown in seconds.
             */
            public void changedAction(DialogFragment dialog, int eventAction);
            public void changedFadeTime(DialogFragment dialog, int fadeTime);
            public void changedRepeat(DialogFragment dialog, int repeat);
            public void changedSoundId(DialogFragment dialog, String soundId);
            public void changedAlarmType(DialogFragment dialog, int alarmType);
            public void changedAlarmIndex(DialogFragment dialog, int alarmIndex);
            public void changedTimerType(DialogFragment dialog, int type);
            public void changedTimerTime(DialogFragment dialog, int hour, int minute);
            public void changedCountdownTime(DialogFragment dialog, int countdown);
        }

        // Members
        EventDialogListener mListener;
        /**
         * Previews a buzzer sound. It is released on OK, on dismiss, or before the next preview starts.
         */
        MediaPlayer mMediaPlayer;


        // Lifecycle
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            // Every key is read whichever dialog is chosen; missing int keys read as 0 and missing
            // strings as null, so an absent "list_type" means SOUND_LIST_ALARMS.
            int dialogType = getArguments().getInt("dialog_type");
            final int currentAction = getArguments().getInt("current_action");
            final boolean isCountdown = getArguments().getBoolean("is_countdown");
            final int currentCountdown = getArguments().getInt("current_countdown");
            final int currentHour = getArguments().getInt("current_hour");
            final int currentMinute = getArguments().getInt("current_minute");
            final int listType = getArguments().getInt("list_type");
            final int currentAlarmIndex = getArguments().getInt("current_alarm_index");
            final String currentSoundId = getArguments().getString("current_soundid");
            final int currentRepeat = getArguments().getInt("current_repeat");

            AlertDialog dialog;
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            if (dialogType == DIALOG_ACTION) // ACTION
            {
                builder.setTitle("Event Action");
                // Item i reports action code i + 1; the default branch falls back to Stop Sound.
                builder.setItems(ACTION_ITEMS, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // The 'which' argument contains the index position
                        // of the selected item
                        if (mListener != null)
                            switch (which)
                            {
                                case 0:
                                    mListener.changedAction(null, 1);
                                    break;
                                case 1:
                                    mListener.changedAction(null, 2);
                                    break;
                                case 2:
                                    mListener.changedAction(null, 3);
                                    break;
                                case 3:
                                    mListener.changedAction(null, 4);
                                    break;
                                default:
                                    mListener.changedAction(null, 1);
                                    break;
                            }
                    }
                });
            }
            else if (dialogType == DIALOG_FADE)
            {
                builder.setTitle("Fade Time");
                // Converts the chosen row to seconds; an unexpected index falls back to 30.
                builder.setItems(FADE_ITEMS, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // The 'which' argument contains the index position
                        // of the selected item
                        if (mListener != null)
                            switch (which)
                            {
                                case 0:
                                    mListener.changedFadeTime(null, 0);
                                    break;
                                case 1:
                                    mListener.changedFadeTime(null, 10);
                                    break;
                                case 2:
                                    mListener.changedFadeTime(null, 30);
                                    break;
                                case 3:
                                    mListener.changedFadeTime(null, 60);
                                    break;
                                case 4:
                                    mListener.changedFadeTime(null, 300);
                                    break;
                                default:
                                    mListener.changedFadeTime(null, 30);
                                    break;
                            }
                    }
                });
            }
            else if (dialogType == DIALOG_REPEAT)
            {
                builder.setTitle("Repeat Schedule");
                // A clock timer offers per-day checkboxes seeded from the current mask, while a
                // duration timer offers only Never or Always.
                if (!isCountdown)
                {
                    // Bit i of the mask checks day i, so 0x41 checks Sunday and Saturday.
                    boolean[] checkedItems = new boolean[7];
                    for (int i = 0; i < 7; i++)
                    {
                        if ((currentRepeat & (1 << i)) != 0)
                            checkedItems[i] = true;
                        else
                            checkedItems[i] = false;
                    }

                    builder.setMultiChoiceItems(REPEAT_ITEMS_WEEK, checkedItems, new DialogInterface.OnMultiChoiceClickListener()
                    {
                        // The running mask lives in the listener, so each tap toggles one bit of
                        // the latest value and reports the whole mask. For example, weekdays 0x3e
                        // plus a tap on Saturday (which is 6) gives 0x3e ^ 0x40 = 0x7e.
                        int newRepeat = currentRepeat;

                        @Override
                        public void onClick(DialogInterface dialog, int which, boolean isChecked)
                        {
                            if (mListener != null)
                            {
                                newRepeat = newRepeat ^ (1 << which);
                                mListener.changedRepeat(null, newRepeat);
                            }
                        }
                    });

                    // OK has no handler because every tap has already been reported.
                    builder.setPositiveButton("OK", null);
                }
                else
                {
                    builder.setItems(REPEAT_ITEMS, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The 'which' argument contains the index position
                            // of the selected item
                            int result = which == 0 ? 0 : 127;

                            if (mListener != null)
                                mListener.changedRepeat(null, result);
                        }
                    });
                }
            }
            else if (dialogType == DIALOG_SOUND)
            {
                CharSequence[] items = null;
                int selectedIndex = 0;

                // Scenes of the sounds list
                final SoundScene[] singleScenes = MainDefs.getScenesForList("sounds");

                if (listType == SOUND_LIST_SOUNDS)
                {
                    items = new CharSequence[singleScenes.length];
                    for (int i=0; i < singleScenes.length;i++)
                    {
                        SoundScene scene = singleScenes[i];
                        items[i] = scene.getLabel();
                    }

                    SoundScene scene = MainDefs.findSoundSceneWithId(getActivity(), currentSoundId);
                    if (scene != null)
                    {
                        // Preselects the current scene's position in the sounds list; when the id
                        // matches no scene, the first item stays selected.
                        selectedIndex = MainDefs.findIndexForScene(scene, "sounds");
                    }
                } else if (listType == SOUND_LIST_ALARMS) {
                    items = new CharSequence[MainDefs.alarmSoundInfo.length];
                    for (int i=0; i < MainDefs.alarmSoundInfo.length;i++)
                    {
                        SoundInfo soundInfo = MainDefs.alarmSoundInfo[i];
                        items[i] = soundInfo.label;
                    }

                    // Preselects the current buzzer by its index.
                    selectedIndex = currentAlarmIndex;
                }

                builder.setTitle("Event Sound");
                // Stops and frees any preview before closing; the selection itself was already
                // reported on tap.
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (mMediaPlayer != null)
                        {
                            if (mMediaPlayer.isPlaying())
                                mMediaPlayer.stop();
                            mMediaPlayer.release();
                            mMediaPlayer = null;
                        }
                    }
                });


                builder.setSingleChoiceItems(items, selectedIndex, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        if (mListener != null)
                        {
                            // If it was an alarm index, we're going to play the sound
                            if (listType == SOUND_LIST_ALARMS)
                            {
                                mListener.changedAlarmIndex(null, which);

                                if (mMediaPlayer != null)
                                {
                                    if (mMediaPlayer.isPlaying())
                                        mMediaPlayer.stop();
                                    mMediaPlayer.release();
                                    mMediaPlayer = null;
                                }

                                // Creates a player for the chosen buzzer's sound resource and
                                // starts it at once.
                                mMediaPlayer = MediaPlayer.create(getActivity(), MainDefs.alarmSoundInfo[which].sound);
                                mMediaPlayer.start();
                            }
                            else
                            if (listType == SOUND_LIST_SOUNDS)
                            {
                                // Scenes are reported by UUID, which the fragment stores in
                                // mSoundId.
                                SoundScene scene = singleScenes[which];
                                mListener.changedSoundId(null, scene.getUUID());
                            }
                        }
                    }
                });
            }
            else if (dialogType == DIALOG_ALARM_TYPE)
            {
                // First step of the alarm sound choice. The type is reported when a listener is
                // set, then a sound dialog for that type opens with the same snapshot and
                // listener, so its pick also reaches the fragment.
                CharSequence[] items = new CharSequence[2];
                items[0] = "Buzzers";
                items[1] = "Sounds";

                builder.setTitle("Event Sound");
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (i == 0) {
                            if (mListener != null) {
                                mListener.changedAlarmType(null, 0);
                            }
                            // Show Buzzer List
                            EventDialogFragment dialogFragment = new EventDialogFragment();
                            Bundle args = new Bundle();
                            args.putInt("dialog_type", DIALOG_SOUND);
                            args.putInt("list_type", SOUND_LIST_ALARMS);
                            args.putInt("current_action", currentAction);
                            args.putBoolean("is_countdown", isCountdown);
                            args.putInt("current_countdown", currentCountdown);
                            args.putInt("current_hour", currentHour);
                            args.putInt("current_minute", currentMinute);
                            args.putInt("current_alarm_index", currentAlarmIndex);
                            args.putString("current_soundid", currentSoundId);
                            args.putInt("current_repeat", currentRepeat);
                            dialogFragment.setArguments(args);
                            dialogFragment.setEventDialogListener(mListener);
                            dialogFragment.show(getFragmentManager(), "EventDialogFragment");
                        } else {
                            if (mListener != null) {
                                mListener.changedAlarmType(null, 1);
                            }

                            // Show Sounds List
                            EventDialogFragment dialogFragment = new EventDialogFragment();
                            Bundle args = new Bundle();
                            args.putInt("dialog_type", DIALOG_SOUND);
                            args.putInt("list_type", SOUND_LIST_SOUNDS);
                            args.putInt("current_action", currentAction);
                            args.putBoolean("is_countdown", isCountdown);
                            args.putInt("current_countdown", currentCountdown);
                            args.putInt("current_hour", currentHour);
                            args.putInt("current_minute", currentMinute);
                            args.putInt("current_alarm_index", currentAlarmIndex);
                            args.putString("current_soundid", currentSoundId);
                            args.putInt("current_repeat", currentRepeat);
                            dialogFragment.setArguments(args);
                            dialogFragment.setEventDialogListener(mListener);
                            dialogFragment.show(getFragmentManager(), "EventDialogFragment");
                        }
                    }
                });

            }
            else if (dialogType == DIALOG_TYPE)
            {
                builder.setTitle("Timer Type");
                builder.setItems(TIMER_TYPE_ITEMS, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // The 'which' argument contains the index position
                        // of the selected item
                        if (mListener != null)
                            mListener.changedTimerType(null, which);
                    }
                });
            }
            else if (dialogType == DIALOG_TIME)
            {
                // Countdowns use 24-hour mode so the picker shows hours of duration with no AM/PM.
                boolean is24hour = Utils.is24HourTime(getActivity()) || isCountdown ? true : false;
                int hour = currentHour;
                int minute = currentMinute;
                if (isCountdown)
                {
                    // A duration is shown as hours and minutes, so 1200 seconds opens at 0:20 and
                    // 5400 at 1:30.
                    int secs = currentCountdown;
                    hour = (secs/60)/60;
                    minute = (secs - hour*60*60)/60;

                    is24hour = true;
                }

                if (isCountdown)
                {
                    return new DurationPickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener()
                    {
                        @Override
                        public void onTimeSet(TimePicker view, int hourOfDay, int minute)
                        {
                            if (mListener != null && isCountdown)
                            {
                                // Converts back to seconds and raises a zero pick to one minute;
                                // 1:30 gives 5400.
                                int secs = (hourOfDay * 60 * 60) + (minute * 60);
                                if (secs == 0)
                                    secs = 60;
                                mListener.changedCountdownTime(null, secs);
                            }
                        }
                    }, hour, minute, is24hour);
                }
                else
                {
                    // Clock timers use the standard picker seeded with the stored hour and minute,
                    // which reports back the 24-hour hourOfDay.
                    TimePickerDialog dialog1 = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener()
                    {
                        @Override
                        public void onTimeSet(TimePicker view, int hourOfDay, int minute)
                        {
                            if (mListener != null && !isCountdown)
                            {
                                mListener.changedTimerTime(null, hourOfDay, minute);
                            }
                        }
                    }, hour, minute, is24hour);
                    dialog = dialog1;
                    if (isCountdown)
                        dialog1.setTitle("Set Duration");
                    return dialog;
                }
            }


            // Only the list-based dialogs reach here, since both time branches return earlier.
            dialog = builder.create();

            return dialog;
        }

        // Helpers
        public void setEventDialogListener(EventDialogListener listener)
        {
            // Must be called before show. The listener is not part of the arguments, so a dialog
            // the system re-creates has none, and its handlers skip reporting.
            mListener = listener;
        }

        @Override
        public void onDismiss(DialogInterface dialog)
        {
            // Releases any buzzer preview however the dialog closes, including back presses and
            // taps outside it.
            super.onDismiss(dialog);
            if (mMediaPlayer != null)
            {
                if (mMediaPlayer.isPlaying())
                    mMediaPlayer.stop();
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
        }
    }
}

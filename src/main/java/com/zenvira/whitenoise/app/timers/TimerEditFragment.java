/*
 * Edits one timer event, either new or existing, as a list of option rows whose labels come from
 * the current editor state. onCreate sets the state fields (clock time, countdown, action, fade,
 * repeat days, sound id and title) from defaults or from the edited event's extras. Tapping a row
 * opens a dialog or picker that changes those fields and calls updateList, which rebuilds the row
 * keys so the adapter redraws every subtitle from the fields. The save menu item runs saveEvent,
 * which checks the chosen source, replaces any edited event in the engine with a new one,
 * schedules it and stores it in the database before popping the navigation stack.
 */
package com.zenvira.whitenoise.app.timers;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.ListFragment;

import com.zenvira.library.CoreApp;
import com.zenvira.library.Log;
import com.zenvira.library.helpers.NavHelper;
import com.zenvira.library.utils.EdgeUtils;
import com.zenvira.library.utils.Utils;
import com.zenvira.library.views.DurationPickerDialog;
import com.zenvira.whitenoise.common.DictionaryObject;
import com.zenvira.whitenoise.common.WhiteNoiseDefs;
import com.zenvira.whitenoise.library.CoreActivity;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;
import com.zenvira.whitenoise.library.database.DBUtils;
import com.zenvira.whitenoise.library.database.WhiteNoiseDBAsync;
import com.zenvira.whitenoise.library.database.model.SceneGroup;
import com.zenvira.whitenoise.library.database.model.SoundScene;
import com.zenvira.whitenoise.library.database.model.shared.WNTimerData;
import com.zenvira.whitenoise.library.events.Event;
import com.zenvira.whitenoise.lite.R;

import com.dd.plist.NSDictionary;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * The fragment is its own row click listener: onViewCreated registers it on the list, and
 * onItemClick dispatches on the key string of the tapped row.
 */
public class TimerEditFragment extends ListFragment implements AdapterView.OnItemClickListener {

    /**
     * Row keys for the fixed rows. onCreate overwrites these English defaults with localized
     * strings. The adapter and onItemClick both identify rows by comparing against them, so they
     * must be set before the list is first built. Because they are static, every instance shares
     * them.
     */
    private static String typeLabel = "Type";
    private static String timeLabel = "Time";
    private static String eventLabel = "Event";
    private static String fadeLabel = "Fade";
    private static String repeatLabel = "Repeat";

    /**
     * Ordered Sunday first so that index i matches bit i of repeatDays. loadWeekdayNames replaces
     * both arrays with locale names in onCreate.
     */
    private static String[] weekdayNames = new String[] {"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};
    private static String[] shortWeekdayNames = new String[] {"Sun", "Mon", "Tue", "Wed", "Thu", "Sat"};
    /**
     * Dialog labels. onCreate replaces fadeOptions with nine localized entries, and showFadePicker
     * maps their positions to seconds.
     */
    private static String[] fadeOptions = new String[] {"None", "10 Seconds", "30 Seconds", "1 Minute", "5 Minutes"};
    private static String[] repeatOptions = new String[] {"Never", "Always"};
    private static String[] typeOptions = new String[] {"Clock", "Duration"};

    /**
     * Holds the objects bound to one view instance, created in onCreateView and dropped in
     * onDestroyView. Code reached from dialogs or async callbacks checks views for null before
     * using it.
     */
    class FragmentViews {

        View root;
        /**
         * Handles only the save item. It returns true to consume that item and navigates back only
         * when saveEvent accepted the input, so a failed check leaves the editor open with its
         * alert showing. Other items return false so other providers can handle them.
         */
        MenuProvider menuProvider;
        OptionsAdapter adapter;
        ListView list;

        public FragmentViews(View root) {
            this.root = root;
            this.menuProvider = new MenuProvider() {

                @Override
                public void onCreateMenu(Menu menu, MenuInflater menuInflater) {
                    menuInflater.inflate(R.menu.timer_edit, menu);
                }

                @Override
                public boolean onMenuItemSelected(MenuItem menuItem) {
                    final int id = menuItem.getItemId();
                    if (id == R.id.menu_save_timer) {
                        if (saveEvent()) {
                            navigateBack();
                        }
                    } else {
                        return false;
                    }
                    return true;
                }
            };
            // The adapter starts with no items. updateList fills it from onStart.
            this.adapter = new OptionsAdapter(this.root.getContext());
            this.list = this.root.findViewById(android.R.id.list);
        }

    }

    /**
     * Draws each row from its key string plus the fragment's current state fields, so a row's text
     * changes whenever notifyDataSetChanged runs after a state change.
     */
    private class OptionsAdapter extends BaseAdapter {

        private final Context context;

        private String[] items;

        public OptionsAdapter(Context context) {
            this.context = context;
        }

        public String[] getItems() {
            return items;
        }

        /**
         * A null array is stored as an empty one so later reads of items have an array to work
         * with.
         */
        public void setItems(String[] options) {
            items = options;
            if (null == items) {
                items = new String[0];
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return null != items ? items.length : 0;
        }

        @Override
        public Object getItem(int position) {
            return null != items ? items[position] : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (null == convertView) {
                // Inflates a new row only when there is no recycled row to reuse.
                convertView = LayoutInflater.from(context).inflate(R.layout.timer_option_row, parent, false);
            }

            // The row key decides which branch below fills the title and subtitle.
            String name = items[position];

            ImageView iconImage = convertView.findViewById(R.id.timer_option_icon);
            iconImage.setImageResource(R.drawable.timer_option_icon);
            iconImage.setVisibility(View.VISIBLE);

            SwitchCompat switchControl = convertView.findViewById(R.id.timer_option_switch);
            switchControl.setVisibility(View.INVISIBLE);

            TextView titleText = convertView.findViewById(R.id.timer_option_title);
            TextView subtitleText = convertView.findViewById(R.id.timer_option_subtitle);
            // Cleared first because a recycled row keeps the previous row's subtitle, and some
            // branches below set none.
            subtitleText.setText("");

            if (name.equalsIgnoreCase(eventLabel)) {
                titleText.setText(getString(R.string.timer_event));
                // The subtitle names the chosen action. For alarms it also depends on alarmType:
                // the music type gets its own text, and every other type reads as a sound alarm.
                if (action == WhiteNoiseDefs.Event.ACTION_SOUND) {
                    subtitleText.setText(getString(R.string.timer_event_play_sound));
                } else if (action == WhiteNoiseDefs.Event.ACTION_EXIT) {
                    subtitleText.setText(getString(R.string.timer_event_exit_app));
                } else if (action == WhiteNoiseDefs.Event.ACTION_ALARM) {
                    if (alarmType == WhiteNoiseDefs.Event.ALARM_TYPE_MUSIC) {
                        subtitleText.setText(getString(R.string.timer_event_music_alarm));
                    } else {
                        subtitleText.setText(getString(R.string.timer_event_sound_alarm));
                    }
                } else if (action == WhiteNoiseDefs.Event.ACTION_STOP) {
                    subtitleText.setText(getString(R.string.timer_event_stop_sounds));
                } else if (action == WhiteNoiseDefs.Event.ACTION_MIX) {
                    subtitleText.setText(getString(R.string.timer_event_play_mix));
                } else if (action == WhiteNoiseDefs.Event.ACTION_PLAYLIST) {
                    subtitleText.setText(getString(R.string.timer_event_play_playlist));
                }
            } else if (name.equalsIgnoreCase(fadeLabel)) {
                titleText.setText(getString(R.string.timer_fade));
                // Fixed values have their own strings. Anything above a minute is shown in whole
                // minutes, so 300 shows 5 with the minutes label and 90 rounds down to 1.
                if (fadeSeconds == 0) {
                    subtitleText.setText(getString(R.string.timer_fade_none));
                } else if (fadeSeconds == 10) {
                    subtitleText.setText(getString(R.string.timer_fade_10_seconds));
                } else if (fadeSeconds == 30) {
                    subtitleText.setText(getString(R.string.timer_fade_30_seconds));
                } else if (fadeSeconds == 60) {
                    subtitleText.setText(getString(R.string.timer_fade_1_minute));
                } else {
                    if (fadeSeconds > 60) {
                        int numMinutes = fadeSeconds / 60;
                        subtitleText.setText(String.format(Locale.US, "%d %s", numMinutes, getString(R.string.timer_minutes)));
                    }
                }
            } else if (name.equalsIgnoreCase(typeLabel)) {
                titleText.setText(getString(R.string.timer_type));
                if (isCountdown) {
                    subtitleText.setText(getString(R.string.timer_type_duration));
                } else {
                    subtitleText.setText(getString(R.string.timer_type_clock));
                }
            } else if (name.equalsIgnoreCase(timeLabel)) {
                titleText.setText(getString(R.string.timer_time));
                if (isCountdown) {
                    // Leftover seconds are dropped. For 5400, hours is 1 and minutes is (5400 -
                    // 3600) / 60 = 30, shown with the singular hour label and the plural minutes
                    // label.
                    int hours = countdownSeconds / 60 / 60;
                    int minutes = (countdownSeconds - (hours * 3600)) / 60;
                    String hoursLabel = getString(R.string.timer_hours);
                    String minutesLabel = getString(R.string.timer_minutes);
                    if (hours == 1) {
                        hoursLabel = getString(R.string.timer_hour);
                    }
                    if (minutes == 1) {
                        minutesLabel = getString(R.string.timer_minute);
                    }
                    String timeString = "";
                    // A zero part is left out, except that zero hours and zero minutes still show
                    // 0 with the minutes label.
                    if (hours != 0 && minutes != 0) {
                        timeString = hours + " "  + hoursLabel + " " + minutes + " " + minutesLabel;
                    } else if (hours != 0) {
                        timeString = hours + " " + hoursLabel;
                    } else {
                        timeString = minutes + " " + minutesLabel;
                    }
                    subtitleText.setText(timeString);
                } else {
                    boolean is24HourFormat = Utils.is24HourTime(getActivity());
                    // Today's date only carries the hour and minute. The pattern follows the
                    // device 24-hour setting, so 20:05 shows as 8:05 PM or 20:05.
                    Calendar cal = Calendar.getInstance();
                    cal.set(Calendar.HOUR_OF_DAY, hour);
                    cal.set(Calendar.MINUTE, minute);
                    String format = "h:mm a";
                    if (is24HourFormat) {
                        format = "H:mm";
                    }
                    SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.US);
                    subtitleText.setText(dateFormat.format(cal.getTime()));
                }
            } else if (name.equalsIgnoreCase(repeatLabel)) {
                titleText.setText(getString(R.string.timer_repeat));
                if (isCountdown) {
                    // Countdown timers only tell zero from non-zero, matching the Never or Always
                    // choice in showRepeatPicker.
                    subtitleText.setText(repeatDays > 0 ? getString(R.string.timer_repeat_always) : getString(R.string.timer_repeat_never));
                } else {
                    // 127 is every day, 65 Sunday and Saturday, 62 Monday to Friday
                    if (repeatDays == 0) {
                        subtitleText.setText(getString(R.string.timer_repeat_never));
                    } else if (repeatDays == 127) {
                        subtitleText.setText(getString(R.string.timer_repeat_every_day));
                    } else if (repeatDays == 65) {
                        subtitleText.setText(getString(R.string.timer_repeat_weekends));
                    } else if (repeatDays == 62) {
                        subtitleText.setText(getString(R.string.timer_repeat_weekdays));
                    } else {
                        // Any other mask lists the short name for each set bit in order, each
                        // followed by a space. For example, mask 5 (bits 0 and 2) lists the names
                        // at index 0 and 2.
                        StringBuilder builder = new StringBuilder();
                        for (int i = 0; i < shortWeekdayNames.length; i++) {
                            if ((repeatDays & (1 << i)) != 0) {
                                builder.append(shortWeekdayNames[i]);
                                builder.append(" ");
                            }
                        }
                        subtitleText.setText(builder.toString());
                    }
                }
            } else if (name.equalsIgnoreCase("SOUND") || name.equalsIgnoreCase("MUSIC") || name.equalsIgnoreCase("MIX") || name.equalsIgnoreCase("ALARM")) {
                // These keys come fixed from buildOptionList and are not localized. The title
                // follows the key, and the subtitle is the picked title, or empty when nothing is
                // picked yet.
                String typeString = getString(R.string.timer_sound);
                if (name.equalsIgnoreCase("MUSIC")) {
                    typeString = getString(R.string.timer_music);
                } else if (name.equalsIgnoreCase("MIX")) {
                    typeString = getString(R.string.timer_mix);
                } else if (name.equalsIgnoreCase("ALARM")) {
                    typeString = getString(R.string.timer_alarm);
                }
                titleText.setText(typeString);

                if (action == WhiteNoiseDefs.Event.ACTION_SOUND || action == WhiteNoiseDefs.Event.ACTION_MIX) {
                    String title = "";
                    if (null != musicTitle && musicTitle.length() > 0) {
                        title = musicTitle;
                    }
                    subtitleText.setText(title);
                } else if (action == WhiteNoiseDefs.Event.ACTION_ALARM) {
                    String title = "";
                    if (null != musicTitle && musicTitle.length() > 0) {
                        title = musicTitle;
                    }
                    subtitleText.setText(title);
                }
            }

            return convertView;
        }
    }

    /**
     * Row order is fixed except for the optional source row, which appears only for alarm, sound
     * and mix actions. Stop, exit and playlist actions give five rows, and a music alarm gives
     * Type, Time, Event, MUSIC, Fade, Repeat.
     */
    private String[] buildOptionList() {

        ArrayList<String> items = new ArrayList<>();

        items.add(typeLabel);
        items.add(timeLabel);
        items.add(eventLabel);
        // The alarm row key depends on alarmType, so a music alarm opens the audio picker while
        // other alarm types open the source chooser in showSoundDialog.
        if (action == WhiteNoiseDefs.Event.ACTION_ALARM) {
            if (alarmType == WhiteNoiseDefs.Event.ALARM_TYPE_MUSIC) {
                items.add("MUSIC");
            } else {
                items.add("ALARM");
            }
        } else if (action == WhiteNoiseDefs.Event.ACTION_SOUND) {
            items.add("SOUND");
        } else if (action == WhiteNoiseDefs.Event.ACTION_MIX) {
            items.add("MIX");
        }
        items.add(fadeLabel);
        items.add(repeatLabel);

        return items.toArray(new String[items.size()]);
    }

    /**
     * Request code matched in onActivityResult to recognise the audio picker result.
     */
    private static final int ACTION_SELECT_MUSIC = 1000;

    /**
     * Clock time in 24-hour form, used when isCountdown is false.
     */
    private int hour = 0;
    private int minute = 0;
    /**
     * The chosen fade in seconds. saveEvent passes it as the fade or as the snooze value depending
     * on the action.
     */
    private int fadeSeconds = 30;
    // One bit per weekday, Sunday first
    private int repeatDays = 0;
    /**
     * Duration in seconds used when isCountdown is true. The default of 1200 is 20 minutes, and
     * saving raises anything below 60 to 60.
     */
    private int countdownSeconds = 1200;
    private boolean isCountdown = false;
    // 0 alarm sound, 1 sound or mix, 2 music file
    private int alarmType = WhiteNoiseDefs.Event.ALARM_TYPE_ALARM;
    /**
     * Null when creating a new timer. Otherwise it is the event that saveEvent removes and
     * replaces.
     */
    private Event editedEvent;
    /**
     * Holds a scene uid for sounds, mixes and alarm sounds, the literal playlist for playlists, or
     * a content URI string for a music file. It is set to null when the event type changes so that
     * a new choice is required.
     */
    private String soundId = "";
    /**
     * Display name shown in the source row and stored with the event.
     */
    private String musicTitle = "";
    // 1 stop sounds, 2 exit app, 3 alarm, 4 play sound, 5 play mix, 6 play playlist
    private int action = WhiteNoiseDefs.Event.ACTION_STOP;

    /**
     * Decides whether showEventPicker offers the music alarm entry.
     */
    private boolean musicAvailable = false;

    private FragmentViews views;

    /**
     * When a sound, mix or alarm action has no soundId, it shows an alert and returns false
     * without touching any stored event. Otherwise it builds, schedules and persists a new event
     * and returns true.
     */
    private boolean saveEvent() {
        boolean isEditing = (null != editedEvent);

        WhiteNoiseEngine wne = WhiteNoiseEngine.sharedInstance(getActivity());

        if (action == WhiteNoiseDefs.Event.ACTION_MIX) {
            // An empty string counts as missing, the same as null.
            if (null == soundId || soundId.length() <= 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(getString(R.string.timer_error_no_mix));
                builder.setPositiveButton(R.string.ok, null);
                builder.create().show();
                return false;
            }
        }

        if (action == WhiteNoiseDefs.Event.ACTION_SOUND) {
            if (null == soundId || soundId.length() <= 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(getString(R.string.timer_error_no_sound));
                builder.setPositiveButton(R.string.ok, null);
                builder.create().show();
                return false;
            }
        }

        if (action == WhiteNoiseDefs.Event.ACTION_ALARM) {
            if (null == soundId || soundId.length() <= 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(getString(R.string.timer_error_no_alarm));
                builder.setPositiveButton(R.string.ok, null);
                builder.create().show();
                return false;
            }
        }

        // An edit is done as remove and re-add: the old event is unscheduled and removed before
        // the new one is built, so the engine never holds both.
        if (isEditing) {

            wne.unscheduleEvent(editedEvent);
            wne.removeEvent(editedEvent);

        }

        // Fixed English title per action. An action not listed leaves the title empty.
        String title = "";
        if (action == WhiteNoiseDefs.Event.ACTION_STOP) {
            title = "Sound Stops";
        } else if (action == WhiteNoiseDefs.Event.ACTION_ALARM) {
            if (alarmType == WhiteNoiseDefs.Event.ALARM_TYPE_MUSIC) {
                title = "Music Alarm";
            } else {
                title = "Sound Alarm";
            }
        } else if (action == WhiteNoiseDefs.Event.ACTION_EXIT) {
            title = "Exit App";
        } else if (action == WhiteNoiseDefs.Event.ACTION_SOUND) {
            title = "Play Sound";
        } else if (action == WhiteNoiseDefs.Event.ACTION_MIX) {
            title = "Play Mix";
        } else if (action == WhiteNoiseDefs.Event.ACTION_PLAYLIST) {
            title = "Play Playlist";
        }

        // Alarms keep fadeSeconds as the fade with a snooze of 3600. Sound, mix and playlist
        // actions send fadeSeconds in the snooze slot with a fade of 0. Stop and exit keep the
        // fade with a snooze of 0. So play mix with a 30 second fade gives fade 0 and snooze 30.
        int fade = fadeSeconds;
        int snooze = 0;
        if (action == WhiteNoiseDefs.Event.ACTION_ALARM) {
            snooze = 3600;
        } else if (action == WhiteNoiseDefs.Event.ACTION_SOUND) {
            snooze = fadeSeconds;
            fade = 0;
        } else if (action == WhiteNoiseDefs.Event.ACTION_MIX) {
            snooze = fadeSeconds;
            fade = 0;
        } else if (action == WhiteNoiseDefs.Event.ACTION_PLAYLIST) {
            snooze = fadeSeconds;
            fade = 0;
        }

        Event event;

        if (isCountdown) {
            // The clamp also applies here because a stored event loaded into the editor can carry
            // any countdown. A zero duration saves as one minute.
            if (countdownSeconds < 60) {
                countdownSeconds = 60;
            }
            // A countdown event takes a number of seconds, and a clock event takes an hour and
            // minute.
            event = new Event(countdownSeconds, title, WhiteNoiseDefs.Event.TAG_TIMER, fade, snooze);
        } else {
            event = new Event(hour, minute, title, WhiteNoiseDefs.Event.TAG_TIMER, fade, snooze);
        }

        NSDictionary info = event.getEventExtras();

        event.setRepeatSchedule(repeatDays);
        event.setAddToScheduler(true);
        event.refreshDates();

        // These keys are the ones onCreate reads back when the timer is edited again. eventFade
        // always holds the user's own choice, whatever the fade and snooze split above.
        info.put("eventAction", action);
        info.put("eventFade", fadeSeconds);

        // Stop and exit actions store no source keys.
        if (action == WhiteNoiseDefs.Event.ACTION_ALARM) {
            info.put("eventAlarmType", alarmType);
            info.put("eventSoundId", soundId);
            info.put("eventMusicTitle", musicTitle);
        } else if (action == WhiteNoiseDefs.Event.ACTION_SOUND || action == WhiteNoiseDefs.Event.ACTION_MIX || action == WhiteNoiseDefs.Event.ACTION_PLAYLIST) {
            info.put("eventSoundId", soundId);
            info.put("eventMusicTitle", musicTitle);
        }

        // The event is added to the engine before it is scheduled.
        wne.addEvent(event);
        wne.scheduleEvent(event);

        // Only events that are not snooze events are persisted. The database write runs
        // asynchronously and its callback only logs, so the method returns true before the write
        // completes.
        if (!event.isSnoozeEvent()) {
            WNTimerData newTimer = DBUtils.convertTimer(event);
            WhiteNoiseDBAsync.sharedInstance().putTimer(newTimer, new WhiteNoiseDBAsync.DatabaseResultCallback<Long>() {
                @Override
                public void onCompleted(Long timerId) {
                    Log.d("TimerEditFragment", "Saved timer to database: " + event.getDescription());
                }
            });
        }

        return true;
    }

    /**
     * Loads alarm scenes asynchronously and shows them as a single-choice list. It preselects the
     * row whose uid matches soundId, ignoring case, or none (-1) when nothing matches.
     */
    private void showSoundPicker() {
        WhiteNoiseDBAsync.sharedInstance().getScenesByType(WhiteNoiseDefs.ContentType.ALARM, new WhiteNoiseDBAsync.DatabaseResultsCallback() {
            @Override
            public void onCompleted(List results) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.timer_alarm_sounds));
                // Labels are the scenes' localized names in query order, so the index in the click
                // handler maps straight back to results.
                CharSequence[] data = new CharSequence[results.size()];
                int selected = -1;
                for (int i = 0; i < results.size(); i++) {
                    SoundScene scene = (SoundScene)results.get(i);
                    data[i] = scene.localizedName();
                    if (scene.uid.equalsIgnoreCase(soundId)) {
                        selected = i;
                    }
                }
                // The engine is fetched once so the OK path and the cancel path can both stop the
                // preview.
                WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getActivity());
                builder.setPositiveButton(R.string.ok, (dialog, which) -> {
                    engine.stopEffects();
                    updateList();
                });
                builder.setOnCancelListener(dialog -> engine.stopEffects());
                // Tapping an entry previews the sound right away and records its uid and name. The
                // OK button, back or a tap outside stops the preview.
                builder.setSingleChoiceItems(data, selected, (dialog, which) -> {
                    SoundScene scene = (SoundScene)results.get(which);
                    engine.playEffectScene(scene, 0);
                    soundId = scene.uid;
                    musicTitle = scene.name;
                    updateList();
                });
                builder.create().show();
            }
        });
    }

    /**
     * Maps the type string to a scene type: playlist gives 3, mixes gives 1, and anything else,
     * including sounds, gives 0.
     */
    private void showSceneDialog(final String type) {
        int sceneType = 0;
        if ("playlist".equals(type)) {
            sceneType = 3;
        } else if ("mixes".equals(type)) {
            sceneType = 1;
        }
        WhiteNoiseDBAsync.sharedInstance().getScenesByType(sceneType, new WhiteNoiseDBAsync.DatabaseResultsCallback() {
            @Override
            public void onCompleted(List results) {
                // The title reads as mixes only for the mixes type. Every other type uses the
                // sounds title.
                String title = getString(R.string.timer_sounds);
                if (type.equalsIgnoreCase("mixes")) {
                    title = getString(R.string.timer_mixes);
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(title);

                CharSequence[] data = new CharSequence[results.size()];
                int selected = -1;
                for (int i = 0; i < results.size(); i++) {
                    SoundScene scene = (SoundScene)results.get(i);
                    data[i] = scene.localizedName();
                    // Unlike showSoundPicker, this uid match is case-sensitive. A null soundId
                    // matches nothing, so no row is preselected.
                    if (scene.uid.equals(soundId)) {
                        selected = i;
                    }
                }

                // OK stops any playing effect and refreshes the list. Picking an entry records its
                // uid and name without a preview, and there is no cancel listener.
                builder.setPositiveButton(R.string.ok, (dialog, which) -> {
                    WhiteNoiseEngine.sharedInstance(getActivity()).stopEffects();
                    updateList();
                });

                builder.setSingleChoiceItems(data, selected, (dialog, which) -> {
                    SoundScene scene = (SoundScene)results.get(which);
                    soundId = scene.uid;
                    musicTitle = scene.name;
                    updateList();
                });

                builder.create().show();

            }
        });
    }

    /**
     * Runs two nested async loads, mixes first and then playlist groups. This lets the list offer
     * play mix only when at least one mix exists, and play playlist only when the first playlist
     * group is non-empty.
     */
    private void showEventPicker() {
        final WhiteNoiseDBAsync dbAsync = WhiteNoiseDBAsync.sharedInstance();
        dbAsync.getScenesByType(WhiteNoiseDefs.ContentType.MIX, new WhiteNoiseDBAsync.DatabaseResultsCallback() {
            @Override
            public void onCompleted(List sceneResults) {
                dbAsync.getGroups("playlist", new WhiteNoiseDBAsync.DatabaseResultsCallback() {
                    @Override
                    public void onCompleted(List groupResults) {
                        SceneGroup playlistGroup = null;
                        if (groupResults.size() > 0) {
                            playlistGroup = (SceneGroup)groupResults.get(0);
                        }

                        // Because some entries are conditional, their positions vary. The click
                        // handler therefore matches the chosen text against the resource strings
                        // instead of using the index.
                        ArrayList<String> options = new ArrayList<>();
                        options.add(getString(R.string.timer_event_stop_sounds));
                        options.add(getString(R.string.timer_event_exit_app));
                        options.add(getString(R.string.timer_event_sound_alarm));
                        if (musicAvailable) {
                            options.add(getString(R.string.timer_event_music_alarm));
                        }
                        options.add(getString(R.string.timer_event_play_sound));
                        if (sceneResults.size() > 0) {
                            options.add(getString(R.string.timer_event_play_mix));
                        }
                        if (null != playlistGroup && playlistGroup.size() > 0) {
                            options.add(getString(R.string.timer_event_play_playlist));
                        }

                        String[] data = options.toArray(new String[0]);

                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(R.string.timer_event);
                        builder.setItems(data, (dialog, item) -> {
                            String selection = data[item];
                            if (selection.equalsIgnoreCase(getString(R.string.timer_event_stop_sounds))) {
                                action = WhiteNoiseDefs.Event.ACTION_STOP;
                            } else if (selection.equalsIgnoreCase(getString(R.string.timer_event_exit_app))) {
                                action = WhiteNoiseDefs.Event.ACTION_EXIT;
                            } else if (selection.equalsIgnoreCase(getString(R.string.timer_event_sound_alarm))) {
                                // Switching to a type that needs a source clears soundId and
                                // musicTitle, so saveEvent rejects the timer until a new source is
                                // picked. Stop and exit keep the old values.
                                soundId = null;
                                musicTitle = "";
                                action = WhiteNoiseDefs.Event.ACTION_ALARM;
                                alarmType = WhiteNoiseDefs.Event.ALARM_TYPE_ALARM;
                            } else if (selection.equalsIgnoreCase(getString(R.string.timer_event_music_alarm))) {
                                soundId = null;
                                musicTitle = "";
                                action = WhiteNoiseDefs.Event.ACTION_ALARM;
                                alarmType = WhiteNoiseDefs.Event.ALARM_TYPE_MUSIC;
                            } else if (selection.equalsIgnoreCase(getString(R.string.timer_event_play_sound))) {
                                soundId = null;
                                musicTitle = "";
                                action = WhiteNoiseDefs.Event.ACTION_SOUND;
                            } else if (selection.equalsIgnoreCase(getString(R.string.timer_event_play_mix))) {
                                soundId = null;
                                musicTitle = "";
                                action = WhiteNoiseDefs.Event.ACTION_MIX;
                            } else if (selection.equalsIgnoreCase(getString(R.string.timer_event_play_playlist))) {
                                // Playlists need no picker, so a fixed id and title are stored.
                                soundId = "playlist";
                                musicTitle = "Playlist";
                                action = WhiteNoiseDefs.Event.ACTION_PLAYLIST;
                            }
                            // Refreshing after any choice also adds or removes the source row,
                            // because buildOptionList depends on action.
                            updateList();
                        });
                        builder.create().show();
                    }
                });
            }
        });
    }

    /**
     * Positions map to seconds: 0 to 0, 1 to 10, 3 to 60, 4 to 120, 5 to 180, 6 to 240, 7 to 300
     * and 8 to 600. Position 2 (30 seconds) falls through to the default of 30.
     */
    private void showFadePicker() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.timer_fade);
        builder.setItems(fadeOptions, (dialog, item) -> {
            switch (item) {
                case 0:
                    fadeSeconds = 0;
                    break;
                case 1:
                    fadeSeconds = 10;
                    break;
                case 3:
                    fadeSeconds = 60;
                    break;
                case 4:
                    fadeSeconds = 120;
                    break;
                case 5:
                    fadeSeconds = 180;
                    break;
                case 6:
                    fadeSeconds = 240;
                    break;
                case 7:
                    fadeSeconds = 300;
                    break;
                case 8:
                    fadeSeconds = 600;
                    break;
                default:
                    fadeSeconds = 30;
                    break;
            }
            updateList();
        });
        builder.create().show();
    }

    /**
     * Countdown timers offer only Never or Always, stored as 0 or 127. Clock timers get one
     * checkbox per weekday, preloaded from the mask.
     */
    private void showRepeatPicker() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.timer_repeat);
        if (isCountdown) {
            builder.setItems(repeatOptions, (dialog, item) -> {
                repeatDays = item == 0 ? 0 : 127;
                updateList();
            });
        } else {
            boolean[] days = new boolean[7];
            for (int i = 0; i < 7; i++) {
                // Bit i is checked for day i. For example, mask 65 checks index 0 and index 6.
                days[i] = (repeatDays & (1 << i)) != 0;
            }

            builder.setMultiChoiceItems(weekdayNames, days, (dialog, which, isChecked) -> {
                // XOR toggles the tapped day's bit, so mask 62 with Sunday (bit 0) checked becomes
                // 63. The list refreshes on each toggle, so OK only dismisses the dialog.
                repeatDays ^= (1 << which);
                updateList();
            });

            builder.setPositiveButton(getString(R.string.ok), null);
        }
        builder.create().show();
    }

    /**
     * DateFormatSymbols weekday arrays use Calendar day numbers, 1 for Sunday through 7 for
     * Saturday, with index 0 unused. Copying indexes 1 to 7 gives Sunday-first arrays of seven in
     * the default locale, in the same order as the repeat bits.
     */
    private void loadWeekdayNames() {

        ArrayList<String> shortNames = new ArrayList<>();
        ArrayList<String> longNames = new ArrayList<>();

        DateFormatSymbols symbols = new DateFormatSymbols();
        String[] short_weekdays = symbols.getShortWeekdays();
        String[] weekdays = symbols.getWeekdays();

        int day = 1;
        shortNames.add(short_weekdays[day]);
        longNames.add(weekdays[day]);
        day = 2;
        shortNames.add(short_weekdays[day]);
        longNames.add(weekdays[day]);
        day = 3;
        shortNames.add(short_weekdays[day]);
        longNames.add(weekdays[day]);
        day = 4;
        shortNames.add(short_weekdays[day]);
        longNames.add(weekdays[day]);
        day = 5;
        shortNames.add(short_weekdays[day]);
        longNames.add(weekdays[day]);
        day = 6;
        shortNames.add(short_weekdays[day]);
        longNames.add(weekdays[day]);
        day = 7;
        shortNames.add(short_weekdays[day]);
        longNames.add(weekdays[day]);

        // Replaces the static arrays, so every instance sees the names loaded most recently.
        weekdayNames = new String[longNames.size()];
        shortWeekdayNames = new String[shortNames.size()];

        weekdayNames = longNames.toArray(weekdayNames);
        shortWeekdayNames = shortNames.toArray(shortWeekdayNames);

    }

    /**
     * Sets the action bar title to the edit title when editedEvent is set and to the new-timer
     * title otherwise. It does nothing without an activity or action bar.
     */
    private void updateTitle() {
        AppCompatActivity activity = (AppCompatActivity)getActivity();
        if (null != activity) {
            androidx.appcompat.app.ActionBar actionBar = activity.getSupportActionBar();
            if (null != actionBar) {
                String title = getString(R.string.timer_new_title);
                if (null != editedEvent) {
                    title = getString(R.string.timer_edit_title);
                }
                actionBar.setTitle(title);
            }
        }
    }

    /**
     * Rebuilds the row keys from the current action and hands them to the adapter, which redraws
     * every subtitle. It is skipped when the view is gone, since dialog and database callbacks can
     * arrive after onDestroyView.
     */
    private void updateList() {
        String[] itemNames = buildOptionList();
        if (null != views) {
            views.adapter.setItems(itemNames);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled pick or an empty result leaves the state unchanged.
        if (requestCode == ACTION_SELECT_MUSIC && null != data) {

            Uri uri = data.getData();
            if (null != uri) {

                Log.d("TimerEditFragment", "Selected Music with URI " + uri);
                // A persistable read grant is taken only when the returned intent offers one, so
                // the URI stays readable after this session ends.
                if ((data.getFlags() & Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION) != 0) {
                    getActivity().getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }

                // The URI string becomes the sound id, and the file name from the content resolver
                // becomes the title.
                soundId = uri.toString();
                musicTitle = Utils.getContentFilename(getActivity(), soundId);
                updateList();
            }
        }
    }

    /**
     * Builds the editor state: it finds the event to edit, localizes the labels and options, then
     * overwrites the defaults with the event's values.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle args = getArguments();
        if (args != null) {
            // A parcelled event takes priority. Otherwise a non-empty event_id is looked up in the
            // engine, and with neither, the editor creates a new timer.
            editedEvent = args.getParcelable("event");
            if (null == editedEvent) {
                String eventId = args.getString("event_id");
                if (null != eventId && eventId.length() > 0) {
                    WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(CoreApp.getApp());
                    editedEvent = engine.getTimerEvent(eventId);
                }
            }
        }

        if (null != editedEvent) {
            Log.d("TimerEditFragment", "Editing timer: " + editedEvent.getDescription());
        }

        loadWeekdayNames();

        // The fields still hold their initial values here, so a new timer starts at 8:00. An
        // edited event's own hour and minute overwrite this below.
        if (hour == 0 && minute == 0) {
            hour = 8;
            minute = 0;
        }

        // The labels are localized before any list is built, because row keys and click dispatch
        // both compare against them.
        typeLabel = getString(R.string.timer_type);
        timeLabel = getString(R.string.timer_time);
        eventLabel = getString(R.string.timer_event);
        fadeLabel = getString(R.string.timer_fade);
        repeatLabel = getString(R.string.timer_repeat);

        // Fade options above one minute are built as a number plus this string. The nine entries
        // line up with the cases in showFadePicker.
        String hoursString = getString(R.string.timer_minutes);

        fadeOptions = new String[] {
                getString(R.string.timer_fade_none),
                getString(R.string.timer_fade_10_seconds),
                getString(R.string.timer_fade_30_seconds),
                getString(R.string.timer_fade_1_minute),
                String.format(Locale.US, "%d %s", 2, hoursString),
                String.format(Locale.US, "%d %s", 3, hoursString),
                String.format(Locale.US, "%d %s", 4, hoursString),
                String.format(Locale.US, "%d %s", 5, hoursString),
                String.format(Locale.US, "%d %s", 10, hoursString)
        };

        repeatOptions = new String[] {
                getString(R.string.timer_repeat_never),
                getString(R.string.timer_repeat_always)
        };

        typeOptions = new String[] {
                getString(R.string.timer_type_clock),
                getString(R.string.timer_type_duration)
        };

        // Read once per creation, so the event picker shows the music alarm only when the engine
        // reports music available at that time.
        musicAvailable = WhiteNoiseEngine.sharedInstance(getActivity()).isMusicAvailable();
        
        if (null != editedEvent) {

            NSDictionary eventInfo = editedEvent.getEventExtras();
            
            // Missing keys fall back to the stop action, a 30 second fade and the alarm-sound
            // type.
            action = DictionaryObject.getIntForKey(eventInfo, "eventAction", WhiteNoiseDefs.Event.ACTION_STOP);
            fadeSeconds = DictionaryObject.getIntForKey(eventInfo, "eventFade", 30);

            repeatDays = editedEvent.getRepeatSchedule();
            hour = editedEvent.getHour();
            minute = editedEvent.getMinute();
            countdownSeconds = editedEvent.getCountdown();
            // A positive countdown marks a duration timer. Otherwise the event is a clock timer.
            isCountdown = (countdownSeconds > 0);

            alarmType = DictionaryObject.getIntForKey(eventInfo, "eventAlarmType", WhiteNoiseDefs.Event.ALARM_TYPE_ALARM);
            repeatDays = editedEvent.getRepeatSchedule();
            // Source id and title come back under the same keys that saveEvent wrote.
            soundId = DictionaryObject.getStringForKey(eventInfo, "eventSoundId");
            musicTitle = DictionaryObject.getStringForKey(eventInfo, "eventMusicTitle");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        updateTitle();
        View root = inflater.inflate(R.layout.timer_edit_fragment, container, false);
        // The holder must exist before the adapter is set and before onViewCreated uses its menu
        // provider and list.
        views = new FragmentViews(root);
        // The list gets safe-area padding so its rows clear the system bars.
        EdgeUtils.setSafePadding(views.list, 13);

        setListAdapter(views.adapter);

        return root;
    }

    @Override
    public void onDestroyView() {
        // Dropping the holder turns later updateList and onItemClick calls into no-ops until a new
        // view is created.
        views = null;
        super.onDestroyView();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (null != views) {

            // The key at the clicked position decides the dialog. All four source keys open
            // showSoundDialog, which then decides by action.
            String option = views.adapter.getItems()[position];
            if (option.equalsIgnoreCase(typeLabel)) {
                showTypeDialog();
            } else if (option.equalsIgnoreCase(eventLabel)) {
                showEventPicker();
            } else if (option.equalsIgnoreCase(fadeLabel)) {
                showFadePicker();
            } else if (option.equalsIgnoreCase(repeatLabel)) {
                showRepeatPicker();
            } else if (option.equalsIgnoreCase(timeLabel)) {
                showTimeDialog();
            } else if (option.equalsIgnoreCase("SOUND") || option.equalsIgnoreCase("MUSIC") || option.equalsIgnoreCase("ALARM") || option.equalsIgnoreCase("MIX")) {
                showSoundDialog();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Fills the list each time the fragment starts, showing the state set up in onCreate.
        updateList();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        CoreActivity activity = (CoreActivity)getActivity();
        if (null != activity) {
            // The menu provider is tied to the view lifecycle and shown only while RESUMED, so the
            // save item goes away with the view.
            activity.addMenuProvider(views.menuProvider,
                    getViewLifecycleOwner(), androidx.lifecycle.Lifecycle.State.RESUMED);
        }
        views.list.setOnItemClickListener(this);
    }

    /**
     * Chooses the source picker by action. For an alarm that is not a music alarm, the user first
     * picks a source type, which also sets alarmType. Actions without a source row only log a
     * warning.
     */
    private void showSoundDialog() {
        if (action == WhiteNoiseDefs.Event.ACTION_SOUND) {
            showSceneDialog("sounds");
        } else if (action == WhiteNoiseDefs.Event.ACTION_MIX) {
            showSceneDialog("mixes");
        } else if (action == WhiteNoiseDefs.Event.ACTION_ALARM) {
            if (alarmType == WhiteNoiseDefs.Event.ALARM_TYPE_MUSIC) {
                openAudioPicker();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.timer_alarm_source));
                // Alarm sounds keep the alarm type and open the previewing picker. Sounds and
                // mixes switch to the sound type and open the scene dialog.
                builder.setItems(new CharSequence[] {getString(R.string.timer_alarm_sounds), getString(R.string.timer_sounds), getString(R.string.timer_mixes)}, (dialog, which) -> {
                    if (which == 0) {
                        alarmType = WhiteNoiseDefs.Event.ALARM_TYPE_ALARM;
                        showSoundPicker();
                    } else if (which == 1) {
                        alarmType = WhiteNoiseDefs.Event.ALARM_TYPE_SOUND;
                        showSceneDialog("sounds");
                    } else if (which == 2) {
                        alarmType = WhiteNoiseDefs.Event.ALARM_TYPE_SOUND;
                        showSceneDialog("mixes");
                    } else if (which == 3) {
                        alarmType = WhiteNoiseDefs.Event.ALARM_TYPE_MUSIC;
                        openAudioPicker();
                    }
                });
                builder.create().show();
            }
        } else {
            Log.w("TimerEditFragment", "Failed to show sound dialog for event action: " + action + " alarm type: " + alarmType);
        }
    }

    /**
     * Opens the system document picker for audio files stored on the device. The result comes back
     * through onActivityResult under ACTION_SELECT_MUSIC.
     */
    private void openAudioPicker() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT, android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("audio/*"); //allows any audio file
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);

        Intent chooser = Intent.createChooser(intent, getString(R.string.timer_music));
        startActivityForResult(chooser, ACTION_SELECT_MUSIC);
    }

    /**
     * Converts the picked duration to seconds with a one-minute floor, so 1 h 15 m gives 4500 and
     * 0 h 0 m gives 60.
     */
    private void onCountdownPicked(TimePicker tp, int hour, int minute) {
        countdownSeconds = hour * (60 * 60) + minute * 60;
        if (countdownSeconds < 60) {
            countdownSeconds = 60;
        }
        updateList();
    }

    /**
     * Stores the picked clock time as is. Repeat days and countdown are left unchanged.
     */
    private void onClockTimePicked(TimePicker tp, int hour, int minute) {
        this.hour = hour;
        this.minute = minute;
        updateList();
    }

    /**
     * Position 0 is clock and any later position is duration. The values for both modes are kept,
     * so switching back restores them.
     */
    private void onDurationModeSelected(DialogInterface dialogInterface, int which) {
        isCountdown = (which > 0);
        updateList();
    }

    /**
     * In countdown mode the stored seconds are split into hours and minutes for the duration
     * picker, so 4500 opens at 1 and 15. In clock mode a time picker opens at the stored hour and
     * minute, following the device 24-hour setting.
     */
    private void showTimeDialog() {
        if (isCountdown) {
            int hour = countdownSeconds / 60 / 60;
            int minute = (countdownSeconds - (hour * 3600)) / 60;
            DurationPickerDialog dialog = new DurationPickerDialog(getActivity(), (tp, h, m) -> onCountdownPicked(tp, h, m), hour, minute, true);
            dialog.setTitle(getString(R.string.timer_duration));
            dialog.show();
        } else {
            boolean is24HourFormat = Utils.is24HourTime(getActivity()) || isCountdown;
            new TimePickerDialog(getActivity(), (tp, h, m) -> onClockTimePicked(tp, h, m), hour, minute, is24HourFormat).show();
        }
    }

    /**
     * Shows the localized clock and duration choices. The chosen position goes to
     * onDurationModeSelected.
     */
    private void showTypeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.timer_type));
        builder.setItems(typeOptions, (dialog, position) -> onDurationModeSelected(dialog, position));
        builder.create().show();
    }

    /**
     * Pops the navigation back stack using the current view, so it must be called while the view
     * exists, as it is from the menu handler.
     */
    private void navigateBack() {
        View view = getView();
        NavHelper.popBack(NavHelper.findNavController(view));
    }

}

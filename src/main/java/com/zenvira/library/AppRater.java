package com.zenvira.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.zenvira.library.settings.PreferenceStore;
import com.zenvira.library.utils.Utils;
import com.zenvira.library.views.RatingFragmentActivity;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Counts days of use and events in the "com.zenvira.apprater" preference store. It prompts once
 * both thresholds are met and the current version hasn't been rated.
 */
public class AppRater {

    public static final String TAG = "AppRater";
    private static final String KEY_VERSION_RATED = "version_rated";
    private static final String KEY_DAY_COUNT = "day_count";
    private static final String KEY_EVENT_COUNT = "event_count";
    private static final String KEY_LAST_DATE = "last_date";

    private static final String KEY_DAYS_REQUIRED = "days_required";
    private static final String KEY_EVENTS_REQUIRED = "events_required";

    /**
     * When true, haveRated is always false and readiness ignores the counters.
     */
    private static final boolean DEBUG = false;

    public static final int DAYS_UNTIL_PROMPT = 10;
    public static final int EVENTS_UNTIL_PROMPT = 100;

    // Our shared rater object instance
    private static AppRater _rater = null;

    // This apps current version code.
    private String _currentVersion = "";

    // The dialog title and message.
    private String _ratingTitle = "";
    private String _ratingMessage = "";

    // PreferenceStore
    private PreferenceStore _raterPreferences;

    private boolean _enabled = true;
    private boolean _useRatingActivity = false;

    /**
     * The first caller's context builds the instance. Later contexts are ignored.
     */
    public static synchronized AppRater sharedInstance(Context context) {
        if (_rater == null) {
            _rater = new AppRater(context);
        }
        return _rater;
    }

    /** Private constructor **/
    private AppRater(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context must not be null.");
        }

        _raterPreferences = PreferenceStore.withName(context, "com.zenvira.apprater");

        // Default values for our UI elements.
        _currentVersion = Utils.getAppVersion(context);

        final String appName = Utils.getAppName(context);
        _ratingTitle = String.format(context.getString(R.string.rating_title_common), appName);
        _ratingMessage = String.format(context.getString(R.string.apprater_message_placeholder), appName);
        Log.i(TAG, "AppRater initialized for version: " + _currentVersion);
    }

    /** Stores the current settings as rated. **/
    private void trackRating() {
        // Store the current version as rated, clear day and event count.
        this._raterPreferences.putString(KEY_VERSION_RATED, this._currentVersion);
        this._raterPreferences.putInt(KEY_DAY_COUNT, 0);
        this._raterPreferences.putInt(KEY_EVENT_COUNT, 0);
    }

    /**
     * Marks the version as rated before showing anything, so dismissing with "later" still
     * suppresses further prompts until the version changes.
     */
    public void askRateApp(final Activity fromActivity) {
        if (!this._enabled || fromActivity == null) {
            return;
        }

        trackRating();

        if (this._useRatingActivity) {
            // Use full activity flow
            boolean shown = RatingFragmentActivity.showFromActivity(fromActivity);
            if (shown) {
                Log.d(TAG, "Showing rating activity.");
            }
        } else {
            // Use simple dialog
            Log.d(TAG, "Showing rating dialog.");

            AlertDialog.Builder builder = new AlertDialog.Builder(fromActivity);
            builder.setTitle(this._ratingTitle);
            builder.setMessage(this._ratingMessage);
            DialogInterface.OnClickListener clickHandler = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int btn) {
                    rateApp(fromActivity);
                }
            };
            builder.setPositiveButton(R.string.rate_app, clickHandler);
            builder.setNegativeButton(R.string.later, null);
            // The user has to pick one of the two buttons.
            builder.setCancelable(false);

            AlertDialog dlg = builder.create();
            dlg.show();
        }
    }

    /**
     * A missing or non-positive stored value falls back to 10.
     */
    public int daysRequired() {
        final int val = this._raterPreferences.getInt(KEY_DAYS_REQUIRED, 0);
        if (val <= 0) {
            return DAYS_UNTIL_PROMPT;
        }

        return val;
    }

    public String description() {
        return String.format(Locale.US, "AppRater days: %d/%d events: %d/%d debug: %b rated: %b ready: %b",
                totalDays(), daysRequired(), totalEvents(), eventsRequired(), DEBUG, haveRated(), readyToRate());
    }

    public int eventsRequired() {
        final int val = this._raterPreferences.getInt(KEY_EVENTS_REQUIRED, 0);
        if (val <= 0) {
            return EVENTS_UNTIL_PROMPT;
        }

        return val;
    }

    /** Detection functions **/
    public boolean haveRated() {
        // If debug is set, always show
        if (DEBUG) {
            Log.d(TAG, "AppRater is DEBUG: not rated.");
            return false;
        }

        // If versions match we have rated
        final String ratedVersion = this._raterPreferences.getString(KEY_VERSION_RATED, null);
        // True only for an exact match with the stored version string, so any version change makes
        // this false.
        return ratedVersion != null && ratedVersion.equals(this._currentVersion);
    }

    public void rateApp(Activity activity) {
        if (!this._enabled || activity == null) {
            return;
        }

        // Store the current version as rated.
        trackRating();

        // Send user to rating url.
        final String url = Utils.getRatingURL(activity);
        Log.d(TAG, "Opening rating url: " + url);
        Utils.openURL(activity, url);
    }

    /**
     * With the defaults, this needs at least 10 counted days and 100 events.
     */
    public boolean readyToRate() {
        if (!this._enabled) {
            return false;
        }

        // Check our conditions for achieving read to rate.
        return !haveRated() && ((totalDays() >= daysRequired() && totalEvents() >= eventsRequired()) || DEBUG);
    }

    /**
     * Returns true when showPrompt was set and readiness held at the moment the prompt was
     * requested.
     */
    public boolean recordEvent(Activity fromActivity, boolean showPrompt) {
        if (!this._enabled) {
            return false;
        }

        boolean ready = false;

        // Today's date as text, compared with the last stored date to detect a new day.
        final String today = DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date());
        final String last = this._raterPreferences.getString(KEY_LAST_DATE, null);
        boolean isNewDay = last == null || !today.equals(last);

        // Update day count if new day.
        if (isNewDay) {
            // Update day
            final int day_count = this._raterPreferences.getInt(KEY_DAY_COUNT, 0);
            this._raterPreferences.putInt(KEY_DAY_COUNT, day_count + 1);
            this._raterPreferences.putString(KEY_LAST_DATE, today);
        }

        final int eventCount = this._raterPreferences.getInt(KEY_EVENT_COUNT, 0);
        // Every call counts one event, including the call that starts a new day.
        this._raterPreferences.putInt(KEY_EVENT_COUNT, eventCount + 1);

        if (isNewDay) {
            Log.i(TAG, "AppRater recorded a new day: " + description());
        }

        // Check if we are ready to rate now
        if (showPrompt && readyToRate()) {
            askRateApp(fromActivity);

            // Return true to signal we have presented the prompt.
            ready = true;
        }

        return ready;
    }

    /**
     * Also clears custom thresholds, so days and events required revert to 10 and 100.
     */
    public void reset() {
        if (this._raterPreferences != null) {
            this._raterPreferences.clear();
        }
    }

    /**
     * Values of zero or less are ignored and the previous threshold stays.
     */
    public void setDaysRequired(int value) {
        if (value <= 0) {
            // Ignore bad values
            return;
        }

        this._raterPreferences.putInt(KEY_DAYS_REQUIRED, value);
        Log.i(TAG, "Apprater setting new days required: " + description());
    }

    public void setEnabled(boolean enabled) {
        this._enabled = enabled;
    }

    public void setEventsRequired(int value) {
        if (value <= 0) {
            // Ignore bad values
            return;
        }

        this._raterPreferences.putInt(KEY_EVENTS_REQUIRED, value);
        Log.i(TAG, "Apprater setting new events required: " + description());
    }

    public void setRatingMessage(String message) {
        // Don't allow empty messages.
        if (message == null || message.length() <= 0) {
            return;
        }

        this._ratingMessage = message;
    }

    public void setRatingTitle(String title) {
        // Don't allow empty titles.
        if (title == null || title.length() <= 0) {
            return;
        }

        this._ratingTitle = title;
    }

    /**
     * Fills both counters up to their thresholds and replaces the rated version, so the next
     * recordEvent with showPrompt can prompt.
     */
    public void setReadyToRate() {
        // Cause rating to be shown on next event.
        this._raterPreferences.putString(KEY_VERSION_RATED, "");
        this._raterPreferences.putInt(KEY_DAY_COUNT, daysRequired());
        this._raterPreferences.putInt(KEY_EVENT_COUNT, eventsRequired());
    }

    public void setUseRatingActivity(boolean useRatingActivity) {
        this._useRatingActivity = useRatingActivity;
    }

    public int totalDays() {
        return this._raterPreferences.getInt(KEY_DAY_COUNT, 0);
    }
    public int totalEvents() {
        return this._raterPreferences.getInt(KEY_EVENT_COUNT, 0);
    }
}

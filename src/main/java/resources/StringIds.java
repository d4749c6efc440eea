package resources;

import com.zenvira.whitenoise.lite.R;

/** Ids of R.string. */
public final class StringIds {
    public static final int BACKGROUND_RESTRICTION_MESSAGE = R.string.background_restriction_message;
    public static final int BACKGROUND_RESTRICTION_TITLE = R.string.background_restriction_title;
    public static final int BACKGROUND_TIMER_MESSAGE = R.string.background_timer_message;
    public static final int BACKGROUND_TIMER_TITLE = R.string.background_timer_title;
    public static final int DISMISS = R.string.dismiss;
    public static final int DONT_SHOW_AGAIN = R.string.dont_show_again;
    public static final int EVENT_RESET_MESSAGE = R.string.event_reset_message;
    public static final int EVENT_RESET_TITLE = R.string.event_reset_title;
    public static final int OK = R.string.ok;
    public static final int PURCHASES_RESTORED_FORMAT = R.string.purchases_restored_format;
    public static final int PURCHASES_RESTORED_TITLE = R.string.purchases_restored_title;
    public static final int RESTORE_TIMEOUT_MESSAGE = R.string.restore_timeout_message;
    public static final int RESTORE_TIMEOUT_TITLE = R.string.restore_timeout_title;
    public static final int RESTORING_PURCHASES = R.string.restoring_purchases;
    public static final int SETTINGS = R.string.settings;
    public static final int UPLOAD_MIXES_MESSAGE = R.string.upload_mixes_message;
    public static final int UPLOAD_SOUNDS_AND_MIXES_MESSAGE = R.string.upload_sounds_and_mixes_message;
    public static final int UPLOAD_SOUNDS_MESSAGE = R.string.upload_sounds_message;
    public static final int UPLOAD_TITLE = R.string.upload_title;
    public static final int helpAlarmDescription = R.string.help_alarm_description;
    public static final int helpAlarmTitle = R.string.help_alarm_title;
    public static final int helpMarketDescription = R.string.help_market_description;
    public static final int helpMarketTitle = R.string.help_market_title;
    public static final int helpMenuDescription = R.string.help_menu_description;
    public static final int helpMenuTitle = R.string.help_menu_title;
    public static final int helpMixDescription = R.string.help_mix_description;
    public static final int helpMixTitle = R.string.help_mix_title;
    public static final int helpRelaxDescription = R.string.help_relax_description;
    public static final int helpRelaxTitle = R.string.help_relax_title;
    public static final int helpSleepClockDescription = R.string.help_sleep_clock_description;
    public static final int helpSleepClockTitle = R.string.help_sleep_clock_title;
    public static final int helpTitle = R.string.help_title;
    public static final int helpWelcomeDescription = R.string.help_welcome_description;
    public static final int helpWelcomeTitle = R.string.help_welcome_title;
    public static final int play_duration = R.string.play_duration;
    public static final int remove = R.string.remove;
    public static final int scene_options = R.string.scene_options;
}

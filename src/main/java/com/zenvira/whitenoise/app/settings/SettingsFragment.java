/*
 * Runs the app's settings screen. It loads the preference XML into a preferences file chosen per
 * app, shows or hides entries by version and device, keeps list summaries in step with stored
 * values, and turns clicks and value changes into engine, database, ad and dialog actions.
 * onCreatePreferences builds the tree and finds the service category. onCreateView fills summaries
 * and registers this fragment as the shared-preference, click and purchase listener; the teardown
 * callbacks remove those listeners. Ten taps on the build version item enable the service category
 * through a static flag, which lasts for the rest of the process.
 */
package com.zenvira.whitenoise.app.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceManager;
import androidx.preference.TwoStatePreference;

import com.zenvira.library.AppRater;
import com.zenvira.library.BackgroundTask;
import com.zenvira.library.CoreApp;
import com.zenvira.library.Log;
import com.zenvira.library.billing.GooglePurchaseHelper;
import com.zenvira.library.billing.PurchaseHelper;
import com.zenvira.library.firebase.FirebaseTopicsActivity;
import com.zenvira.library.firebase.FirebaseUtils;
import com.zenvira.library.helpers.AppContext;
import com.zenvira.library.settings.PreferenceStore;
import com.zenvira.library.utils.EdgeUtils;
import com.zenvira.library.utils.PermissionUtils;
import com.zenvira.library.utils.Utils;
import com.zenvira.library.views.InputDialog;
import com.zenvira.whitenoise.app.navigation.NavigationActivity;
import com.zenvira.whitenoise.common.WhiteNoiseDefs;
import com.zenvira.whitenoise.common.media.SimpleAudioSession;
import com.zenvira.whitenoise.library.AppSettings;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;
import com.zenvira.whitenoise.library.database.DBUtils;
import com.zenvira.whitenoise.library.database.WNLogger;
import com.zenvira.whitenoise.library.database.WhiteNoiseDB;
import com.zenvira.whitenoise.library.database.model.SoundScene;
import com.zenvira.whitenoise.library.database.model.shared.WNStatsData;

import app.tracking.AppUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import com.zenvira.whitenoise.library.R;

/**
 * One instance serves as all three listeners. Stored changes are routed by key through
 * onSharedPreferenceChanged and taps through onPreferenceClick, while onPreferenceChange accepts
 * every value.
 */
public class SettingsFragment extends PreferenceFragmentCompat implements
        SharedPreferences.OnSharedPreferenceChangeListener,
        Preference.OnPreferenceChangeListener,
        Preference.OnPreferenceClickListener {

    /**
     * Counts taps on the build version item and goes back to 0 when it reaches ten, so each run of
     * ten taps enables the service menu once. It is per instance, so a recreated fragment starts
     * counting from zero.
     */
    private int buildVersionTapCount = 0;
    /**
     * Static, so once it is set every later instance shows the service menu until the process
     * ends. Nothing in this class sets it back to false.
     */
    private static boolean serviceMenuEnabled = false;
    /**
     * Keeps the category object found after inflation so it can be added back to the screen after
     * removal. It is null if the XML has no service_menu key, and then updateServiceMenu does
     * nothing.
     */
    private PreferenceCategory serviceCategory;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        FragmentActivity activity = getActivity();
        String prefsName = Utils.getPrefsName(activity);
        // The file name must be set before addPreferencesFromResource so the inflated items read
        // and write the same file that Utils.getPrefsName names; restore_defaults relies on the
        // same name.
        getPreferenceManager().setSharedPreferencesName(prefsName);

        // Resolves the XML by name inside the running package instead of through a compiled id, so
        // each build can supply its own layout. getIdentifier returns 0 when no such resource
        // exists.
        int preferencesId = getResources().getIdentifier("preferences", "xml", CoreApp.getApp().getPackageName());

        addPreferencesFromResource(preferencesId);

        // Hide preferences that don't apply to this version
        activity = getActivity();
        // Paid builds hide the upgrade entry, the ad-related service items and the privacy
        // category. Free builds hide the market engine and app rater switches instead, and show
        // privacy only while ads are enabled. Every lookup is null-checked because a key may be
        // missing from a given XML.
        if (!Utils.isFreeVersion(activity)) {
            Preference preference = findPreference("upgrade_app");
            if (preference != null)
                preference.setVisible(false);

            preference = findPreference("service_banner_debug");
            if (preference != null)
                preference.setVisible(false);

            preference = findPreference("service_consent_debug");
            if (preference != null)
                preference.setVisible(false);

            preference = findPreference("service_banner_mediation");
            if (preference != null)
                preference.setVisible(false);

            preference = findPreference("service_banner_mediation_debugger");
            if (preference != null)
                preference.setVisible(false);

            preference = findPreference("privacy_category");
            if (preference != null)
                preference.setVisible(false);
        } else {
            Preference preference = findPreference("disable_market_engine");
            if (preference != null) {
                preference.setVisible(false);
            }

            preference = findPreference("disable_apprater");
            if (preference != null) {
                preference.setVisible(false);
            }

            preference = findPreference("privacy_category");
            if (preference != null) {
                // The privacy category's visibility is read from the ad controller once, when the
                // tree is built; nothing in this class updates it while the screen stays open.
                preference.setVisible(AppContext.getAdController().isAdsEnabled());
            }
        }

        // The free version on phones shows the sleep orientation lock instead of the regular one
        if (Utils.isFreeVersion(activity) && !Utils.isTablet(activity)) {
            Preference preference = findPreference("portrait_orientation_lock");
            if (preference != null) {
                preference.setVisible(false);
            }

            preference = findPreference("portrait_orientation_lock_sleep");
            if (preference != null) {
                preference.setVisible(true);
            }

        } else {
            // Paid builds and tablets get the regular lock. In either branch exactly one of the
            // two orientation items is visible.
            Preference preference = findPreference("portrait_orientation_lock");
            if (preference != null) {
                preference.setVisible(true);
            }

            preference = findPreference("portrait_orientation_lock_sleep");
            if (preference != null) {
                preference.setVisible(false);
            }
        }

        // This must run after the XML is added so the category exists. updateServiceMenu then
        // detaches the category unless the static flag was already set by an earlier instance.
        serviceCategory = findPreference("service_menu");
        updateServiceMenu();
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object o) {
        // Accepting every value means the new value is always saved; its effects are handled
        // afterwards in onSharedPreferenceChanged.
        return true;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Returns false when the fragment is detached, so the framework treats the click as
        // unhandled.
        final Context context = getActivity();
        if (context == null) return false;

        // Keys are matched one at a time, some ignoring case and some exactly. A key that matches
        // nothing falls through to the final return false.
        String key = preference.getKey();

        if (key.equalsIgnoreCase("view_help")) {
            AppUtils.openSettings(getActivity());
            return true;
        } else if (key.equalsIgnoreCase("send_feedback")) {
            Utils.sendFeedback(context);
            return true;
        } else if (key.equalsIgnoreCase("more_apps")) {
            // Adds the device's Android release string as a query value.
            Utils.openURL(context, "http://app.example/more/?store=google&osv=" + Build.VERSION.RELEASE);
            return true;
        } else if (key.equalsIgnoreCase("upgrade_app")) {
            Utils.openURL(context, Utils.getAppUpgradeUrl(context));
            return true;
        } else if (key.equalsIgnoreCase("report_problem")) {
            // The dialog stays up until sendLogFile runs from the export callback, and sendLogFile
            // dismisses it first.
            showProgressDialog(getString(R.string.dialog_progress_sending_report));

            // Log diagnostic info at the top of the log file
            AppUtils.logDeviceDiagnostics(getActivity());

            final String logPath = Utils.getPreferredDataDirWithFile(getContext(), "shared", "logdb.txt");
            // The callback captures the same path, so the report is handed off only after the
            // export signals completion, never before the file is written.
            WNLogger.exportLog(logPath, 0, 2048, ()-> sendLogFile(logPath));
            return true;
        } else if (key.equalsIgnoreCase("restore_defaults")) {
            final String prefsName = Utils.getPrefsName(context);

            // Every stored key is wiped first and then the XML defaults are written back. The
            // final true makes defaults apply again even though they were applied before, so the
            // cleared keys get values.
            getPreferenceManager().getSharedPreferences().edit().clear().apply();
            PreferenceManager.setDefaultValues(context, prefsName, Context.MODE_PRIVATE, getResources().getIdentifier("preferences", "xml", context.getPackageName()), true);
            // Restarting the activity rebuilds the screen so every widget and summary shows the
            // restored values.
            refreshView();
            return true;
        } else if (key.equalsIgnoreCase("rate_app")) {
            AppRater.sharedInstance(context).rateApp(getActivity());
            return true;
        } else if ("stats_reset".equalsIgnoreCase(key)) {
            // Stats are deleted only after the user confirms. resetStats handles the positive
            // button, and cancel just closes the dialog.
            new AlertDialog.Builder(context)
                    .setTitle(R.string.stats_reset)
                    .setMessage(R.string.stats_reset_confirm)
                    .setPositiveButton(R.string.stats_reset_confirm_button, this::resetStats)
                    .setNegativeButton(R.string.dialog_cancel, null)
                    .create()
                    .show();
        } else if ("privacy_ads_privacy".equalsIgnoreCase(key)) {
            AppContext.getAdController().showPrivacyOptions(getActivity());
        } else if (key.equalsIgnoreCase("build_version")) {

            // For example, taps one to nine only raise the counter. The tenth sets it back to 0,
            // sets the static flag, and re-attaches the service category with its listeners bound.
            buildVersionTapCount++;
            if (buildVersionTapCount >= 10) {
                buildVersionTapCount = 0;
                serviceMenuEnabled = true;
                updateServiceMenu();
                Utils.showShortToast(getActivity(), "Service menu enabled");
            }
            return true;
        } else if (key.equalsIgnoreCase("service_apprater_view")) {
            AppRater rater = AppRater.sharedInstance(getActivity());
            Utils.showLongToast(getActivity(), rater.description());
            return true;
        } else if (key.equalsIgnoreCase("service_apprater_activate")) {
            AppRater rater = AppRater.sharedInstance(getActivity());
            rater.setReadyToRate();
            Utils.showLongToast(getActivity(), rater.description());
            return true;
        } else if (key.equalsIgnoreCase("service_reset_iap")) {
            // Only paid builds on the Google billing path have purchases to reset; in other builds
            // the tap is consumed with no effect.
            if (Utils.isGoogle() && !Utils.isFreeVersion(getActivity())) {
                PurchaseHelper helper = GooglePurchaseHelper.sharedInstance(getActivity());
                helper.resetAllPurchases();
            }
            return true;
        } else if (key.equals("service_add_demo_data")) {
            generateDemoData();
            return true;
        } else if (key.equals("service_remove_demo_data")) {
            removeDemoStats();
            return true;
        } else if (key.equals("service_reset_stats")) {
            // Does the same delete as the user-facing stats reset, but skips the confirmation and
            // uses fixed English messages.
            if (WhiteNoiseDB.sharedInstance().delStats()) {
                Utils.showShortToast(getContext(), "Stats database reset successfully.");
            } else {
                Utils.showShortToast(getContext(), "Stats database reset failed.");
            }
            return true;
        } else if ("service_force_crash".equals(key)) {
            FirebaseUtils.forceCrash();
            return true;
        } else if ("service_banner_mediation_debugger".equals(key)) {
            AppContext.getAdController().showMediationDebugger();
        } else if ("service_firebase_topics".equals(key)) {

            Intent intent = new Intent(getContext(), FirebaseTopicsActivity.class);
            intent.putExtra("firebase_extra_topics", AppUtils.getPlatformTags());
            startActivity(intent);
        } else if ("service_dev_host".equalsIgnoreCase(key)) {
            final PreferenceStore store = PreferenceStore.defaultStore(getActivity());
            // Prefills the dialog with the stored host, or an empty field when none is stored.
            String defaultHost = store.getString("service_dev_host", "");

            InputDialog.Builder builder = new InputDialog.Builder(getActivity());
            builder.setTitle("Enter Host");
            builder.setMessage("Enter a custom host for Market API");
            builder.setHintText("https://");
            builder.setDefaultText(defaultHost);
            builder.setOkButton(R.string.dialog_ok);
            builder.setSingleLine(true);
            builder.setInputCallback((text) -> {
                if (text != null && text.length() > 0) {
                    if (!text.contains("http")) {
                        text = String.format("https://%s", text);
                    }
                    store.putString("service_dev_host", text);
                } else {
                    store.remove("service_dev_host");
                }
            });

            builder.create().show();
            return true;

        } else if ("service_show_news".equals(key)) {
            AppUtils.showNews(getActivity(), true);
            return true;
        } else if ("service_show_postcard".equals(key)) {
            AppUtils.showLatestPostOrUpdate(getActivity(), true);
            return true;
        }

        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 100 matches the one passed to requestDNDPermissionCompat from the ignore_events
        // dialog. The switch is set from whether access is now granted, not from resultCode.
        if (requestCode == 100) {
            boolean permGranted = PermissionUtils.hasDNDPermission(getActivity());
            setIgnoreEvents(permGranted);

            if (!permGranted) {
                String msg = getString(R.string.setting_ignore_permission_failed);
                Utils.showShortToast(getActivity(), msg);
            }
        }
    }

    /**
     * Held in a field so the very same listener instance is added in onCreateView and removed in
     * onDestroyView; a new lambda at each call would be a different object.
     */
    private final PurchaseHelper.PurchaseUpdateListener purchaseListener = () -> checkPurchasesUpdated();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = super.onCreateView(inflater, container, savedInstanceState);
        // getListView only has a view after super.onCreateView has built the layout, so the
        // padding is applied here.
        EdgeUtils.setSafePadding(getListView(), 13);

        // Listen for preference changes so the summaries stay current
        SharedPreferences sharedPrefs = getPreferenceManager().getSharedPreferences();
        // Registered here but removed only in onDestroy, so changes can still arrive while no view
        // exists. onSharedPreferenceChanged returns early when there is no activity.
        sharedPrefs.registerOnSharedPreferenceChangeListener(this);

        // Handle clock type
        String clockTypeString = sharedPrefs.getString("clockType_str", "0");

        // The list stores its value as text. Integer.parseInt throws on non-numeric text. The
        // index is clamped into the array: 7 with three labels becomes 2, and -1 becomes 0.
        int clockType = Integer.parseInt(clockTypeString);
        String[] clockTypeArray = getResources().getStringArray(R.array.clock_types);

        if (clockType >= clockTypeArray.length)
            clockType = clockTypeArray.length - 1;
        else if (clockType < 0)
            clockType = 0;

        String format = getString(R.string.setting_current_value);
        String summary = clockTypeArray[clockType];
        Preference pref = findPreference("clockType_str");
        // The summary has two paragraphs: the setting's description, a blank line, then the
        // current-value template with [n] replaced by the chosen label.
        pref.setSummary(String.format("%1$s\n\n%2$s", getString(R.string.setting_clock_type_summary), format).replace("[n]", summary));

        // Handle buffer size
        String bufferSizeString = sharedPrefs.getString("bufferSize_str3", "2");
        int listIndex = Integer.parseInt(bufferSizeString);
        String[] bufferSizeArray = getResources().getStringArray(R.array.buffer_sizes);

        // Buffer size entry values start at 1, so they are shifted down by one to index the
        // labels; the default "2" shows the second label.
        listIndex -= 1;
        if (listIndex >= bufferSizeArray.length)
            listIndex = bufferSizeArray.length - 1;

        summary = bufferSizeArray[listIndex];
        pref = findPreference("bufferSize_str3");
        pref.setSummary(String.format("%1$s\n\n%2$s", getString(R.string.setting_buffer_size_summary), format).replace("[n]", summary));

        // Handle playback mode
        updateThreadedPlaybackSummary(sharedPrefs);

        // Handle alarm snooze time
        String snoozeTimeValue = sharedPrefs.getString("alarm_snooze_time_str", "5");
        Integer snoozeTime = Integer.parseInt(snoozeTimeValue);
        pref = findPreference("alarm_snooze_time_str");
        String msg = String.format("%1$s\n\n%2$s %3$s", getString(R.string.setting_snooze_summary), format, getString(R.string.setting_snooze_minutes));
        // A time above zero puts the minute count in place of [n]. Zero or less replaces the
        // literal text "[n] Minutes" with the disabled label.
        if (snoozeTime > 0)
            pref.setSummary(msg.replace("[n]", snoozeTime.toString()));
        else
            pref.setSummary(msg.replace("[n] Minutes", getString(R.string.setting_snooze_disabled)));

        // Set version
        try {
            Preference buildVersion = findPreference("build_version");
            if (buildVersion != null) {
                // The title starts as the generic build title and is replaced by the first flavour
                // that matches, checked in the order free, pro, full. The summary shows the
                // version name. Any failure is logged and leaves the item as the XML defines it.
                PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
                String flavor = getString(R.string.build_version_title);

                if (Utils.isFreeVersion(getActivity())) {
                    flavor = getString(R.string.build_version_free);
                } else if (Utils.isProVersion(getActivity())) {
                    flavor = getString(R.string.build_version_pro);
                } else if (Utils.isFullVersion(getActivity())) {
                    flavor = getString(R.string.build_version_full);
                }

                buildVersion.setTitle(flavor);
                buildVersion.setSummary(pInfo.versionName);
            }
        } catch (Exception ex) {
            Log.e("SettingsFragment", "Unable to retrieve package information: " + ex.getMessage());
        }

        // Bind click listeners for menu options
        findPreference("view_help").setOnPreferenceClickListener(this);
        findPreference("send_feedback").setOnPreferenceClickListener(this);
        findPreference("restore_defaults").setOnPreferenceClickListener(this);
        findPreference("rate_app").setOnPreferenceClickListener(this);
        findPreference("report_problem").setOnPreferenceClickListener(this);
        findPreference("more_apps").setOnPreferenceClickListener(this);
        findPreference("build_version").setOnPreferenceClickListener(this);

        // The stats category is made visible here regardless of its XML default.
        PreferenceCategory category = findPreference("stats_category");
        if (category != null) {
            category.setVisible(true);
        }

        pref = findPreference("stats_reset");
        if (pref != null) {
            pref.setOnPreferenceClickListener(this);
        }

        pref = findPreference("privacy_ads_privacy");
        if (pref != null) {
            pref.setOnPreferenceClickListener(this);
        }

        pref = findPreference("upgrade_app");
        if (pref != null) {
            pref.setOnPreferenceClickListener(this);
        }

        // When isNboUser is true, the more-apps entry is removed from the about category instead
        // of being hidden.
        if (AppUtils.isNboUser()) {
            PreferenceCategory aboutCategory = findPreference("about_category");
            Preference morePreference = aboutCategory != null ? aboutCategory.findPreference("more_apps") : null;

            if (morePreference != null) {
                aboutCategory.removePreference(morePreference);
            }
        }

        // Sets the starting enabled state; later changes arrive through the time24Hour branch of
        // onSharedPreferenceChanged.
        updateMeridiemVisibility();

        // Check for do not disturb.
        boolean ignoreEvents = sharedPrefs.getBoolean("ignore_events", false);
        boolean permGranted = PermissionUtils.hasDNDPermission(getActivity());

        // Turn the setting off if the permission has been revoked.
        if (ignoreEvents && !permGranted) {
            Log.d("SettingsFragment", "Disabling ignore events setting because permission has been revoked.");
            // setIgnoreEvents writes false back, moves the switch to match, and tells the engine
            // to stop managing the ringer.
            setIgnoreEvents(false);
        }

        // Listen for in-app purchase changes
        if (Utils.isGoogle() && !Utils.isFreeVersion(getActivity())) {
            PurchaseHelper helper = GooglePurchaseHelper.sharedInstance(getActivity());
            helper.addPurchaseListener(purchaseListener);
        }

        return result;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stop listening for preference changes
        SharedPreferences sharedPrefs = getPreferenceManager().getSharedPreferences();
        // Paired with the registration in onCreateView; until this runs, the fragment keeps
        // receiving change notifications even without a view.
        sharedPrefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onDestroyView() {
        // Stop listening for in-app purchase changes
        if (Utils.isGoogle() && !Utils.isFreeVersion(getActivity())) {
            PurchaseHelper helper = GooglePurchaseHelper.sharedInstance(getActivity());
            // Removed before super.onDestroyView, while getActivity still returns the host that
            // the condition and the helper lookup need.
            helper.removePurchaseListener(purchaseListener);
        }

        super.onDestroyView();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        FragmentActivity activity = getActivity();
        // Every branch below needs the activity, the preferences and a key, so a null in any of
        // them ends handling.
        if (activity == null) return;
        if (sharedPreferences == null) return;
        if (key == null) return;

        // One engine lookup serves all branches. Most branches either pass the new value to the
        // engine or redraw the item's summary.
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(activity);
        String format = getString(R.string.setting_current_value);
        if (key.equalsIgnoreCase("portrait_orientation_lock")) {
            AppUtils.applyOrientationLock(getActivity());

        } else if (key.equalsIgnoreCase("portrait_orientation_lock_sleep")) {
            AppUtils.applyOrientationLock(getActivity());

        } else if (key.equalsIgnoreCase("sound_volume")) {
            engine.applyVolume();

        } else if (key.equalsIgnoreCase("sound_balance")) {
            engine.applyVolume();

        } else if (key.equalsIgnoreCase("sound_pitch")) {
            // Pitch is read as a percent, with 50 used when nothing is stored.
            int percent = sharedPreferences.getInt(key, 50);
            engine.setPitch(percent);

        } else if (key.equalsIgnoreCase("bufferSize_str3")) {
            String bufferSizeString = sharedPreferences.getString(key, "2");
            int listIndex = Integer.parseInt(bufferSizeString);

            // Copies the list text into an int key under a separate name, so both forms of the
            // value are stored.
            sharedPreferences.edit().putInt("bufferSize3", listIndex).apply();

            // Stopping and then playing restarts the engine under the new setting. A stopped
            // engine is left alone, so changing the setting never starts playback; the same
            // pattern appears below.
            if (engine.isPlaying()) {
                engine.stopSound();
                engine.playSound();
            }

            ListPreference preference = findPreference(key);
            String summary = String.format("%1$s\n\n%2$s", getString(R.string.setting_buffer_size_summary), format);
            String[] values = getResources().getStringArray(R.array.buffer_sizes);

            // Uses the same shift as in onCreateView: entry value 1 maps to label index 0.
            listIndex -= 1;
            if (listIndex >= values.length)
                listIndex = values.length - 1;

            String bufferSize = values[listIndex];
            preference.setSummary(summary.replace("[n]", bufferSize));
        } else if (key.equalsIgnoreCase("clockType_str")) {
            String clockTypeString = sharedPreferences.getString(key, "0");
            int listIndex = Integer.parseInt(clockTypeString);

            // The int key receives the parsed value before clamping; only the label lookup is
            // clamped.
            sharedPreferences.edit().putInt("clockType", listIndex).apply();
            ListPreference preference = findPreference(key);
            String[] values = getResources().getStringArray(R.array.clock_types);

            if (listIndex >= values.length)
                listIndex = values.length - 1;
            else if (listIndex < 0)
                listIndex = 0;

            String summary = values[listIndex];

            preference.setSummary(String.format("%1$s\n\n%2$s", getString(R.string.setting_clock_type_summary), format).replace("[n]", summary));
        } else if (key.equalsIgnoreCase("time24Hour")) {
            updateMeridiemVisibility();
        } else if (key.equalsIgnoreCase("screen_lock")) {
            boolean value = sharedPreferences.getBoolean(key, false);
            FragmentActivity act = getActivity();

            // A true value clears keep-screen-on so the display may sleep; a false value keeps the
            // screen on.
            if (value) {
                act.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                act.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        } else if (key.equalsIgnoreCase("ignore_events")) {
            boolean ignoreEvents = sharedPreferences.getBoolean(key, false);

            // Only enable once the permission is granted
            boolean permGranted = PermissionUtils.hasDNDPermission(activity);
            // Turning the switch on without do-not-disturb access leaves true stored while a
            // non-cancelable dialog asks for access. Grant starts the request with code 100, which
            // onActivityResult handles. Cancel writes false back through setIgnoreEvents.
            if (ignoreEvents && !permGranted) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.ignore_events_permission_title)
                        .setMessage(R.string.ignore_events_permission_message)
                        .setPositiveButton(
                                R.string.ignore_events_permission_grant,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        PermissionUtils.requestDNDPermissionCompat(SettingsFragment.this, 100);
                                    }
                                })
                        .setNegativeButton(
                                R.string.dialog_cancel,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        disableIgnoreEvents(SettingsFragment.this, false);
                                    }
                                })
                        .setCancelable(false);

                // Create and show the dialog
                Dialog dialog = builder.create();
                dialog.show();
            } else {
                // setIgnoreEvents writes only when the stored value differs, so the change event
                // it can cause arrives here with a matching value and does not write again.
                setIgnoreEvents(ignoreEvents);
            }
        } else if (key.equalsIgnoreCase("alarm_snooze_time_str")) {
            String saveValue = sharedPreferences.getString(key, "5");
            Integer snoozeTime = Integer.parseInt(saveValue);
            // Copies the list text into an int key, then builds the summary with the same rules as
            // in onCreateView.
            sharedPreferences.edit().putInt("alarm_snooze_time", snoozeTime).apply();
            ListPreference preference = findPreference(key);
            String msg = String.format("%1$s\n\n%2$s %3$s", getString(R.string.setting_snooze_summary), format, getString(R.string.setting_snooze_minutes));
            if (snoozeTime > 0)
                preference.setSummary(msg.replace("[n]", snoozeTime.toString()));
            else
                preference.setSummary(msg.replace("[n] Minutes", getString(R.string.setting_snooze_disabled)));
        } else if (key.equalsIgnoreCase("disable_remote_controls")) {
            SimpleAudioSession session = SimpleAudioSession.sharedInstance(getActivity());

            // The default is true. Both branches pass on the stored value unchanged, so the
            // session's ignore flag always equals the switch.
            boolean enableRLC = sharedPreferences.getBoolean(key, true);
            if (!enableRLC) {
                session.setIgnoreRemoteControls(false);
            } else {
                session.setIgnoreRemoteControls(true);
            }
        } else if (key.equalsIgnoreCase("threadedPlayback2")) {
            updateThreadedPlaybackSummary(sharedPreferences);

            if (engine.isPlaying()) {
                engine.stopSound();
                engine.playSound();
            }
        } else if (key.equalsIgnoreCase("battery_saver")) {
            // Applies decode caching from the battery saver switch, then restarts a running engine
            // so the change takes effect.
            engine.setDecodeCaching(sharedPreferences.getBoolean(key, false));
            if (engine.isPlaying()) {
                engine.stopSound();
                engine.playSound();
            }
        } else if ("stats_detailed".equalsIgnoreCase(key)) {
            boolean detailedStats = sharedPreferences.getBoolean(key, false);
            // Detailed stats select level 2; otherwise level 1 is used.
            engine.getStatsEngine().setStatsLevel(detailedStats ? 2 : 1);
        } else if ("service_consent_debug".equals(key)) {
            // The consent debug and mediation toggles make the ad controller redo its setup at
            // once.
            AppContext.getAdController().prepareActivity(activity);
        } else if (key.equalsIgnoreCase("service_banner_mediation")) {
            AppContext.getAdController().reloadConfig();
        } else if ("service_beta_enabled".equals(key)) {
            // The beta and service_nbo_debug toggles rebuild navigation, but only when the host is
            // a NavigationActivity.
            FragmentActivity act = getActivity();
            if (act instanceof NavigationActivity) {
                NavigationActivity navActivity = (NavigationActivity) act;
                navActivity.refreshNavigation();
            }
        } else if ("service_nbo_debug".equals(key)) {
            FragmentActivity act = getActivity();
            if (act instanceof NavigationActivity) {
                NavigationActivity navActivity = (NavigationActivity) act;
                navActivity.refreshNavigation();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs each time the fragment starts and passes the "catalog" tag to showHomeMessage.
        AppUtils.showHomeMessage(getActivity(), "catalog");
    }

    // private methods ----------------------------------------------------------------------------

    private void clearPreferenceListeners(String key) {
        // Searches serviceCategory, not the screen, so it finds items even while the category is
        // detached. It is reached only through updateServiceMenu, which has already checked that
        // the field is non-null.
        Preference preference = serviceCategory.findPreference(key);
        if (preference != null) {
            preference.setOnPreferenceChangeListener(null);
            preference.setOnPreferenceClickListener(null);
        }
    }

    /**
     * Created lazily and reused while showing. It is set back to null on dismiss, so the next show
     * builds a new dialog on the current context.
     */
    private ProgressDialog progressDialog;

    private void showProgressDialog(String message) {
        if (progressDialog == null) {

            progressDialog = new ProgressDialog(getContext());
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
        }

        progressDialog.setMessage(message);
        progressDialog.show();
    }

    private void dismissProgressDialog() {
        // A dismiss error is logged, not thrown. In that case the field is not cleared, because
        // the null assignment comes after dismiss.
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Exception ex) {
            Log.e("SettingsFragment", "Failed to dismiss progress dialog: " + ex.getMessage());
        }
    }

    private void generateDemoData() {
        // Hands generateDemoStats to BackgroundTask. The start callback shows the progress dialog
        // and the completion callback dismisses it.
        BackgroundTask.run(this::generateDemoStats, new BackgroundTask.Callback() {
            @Override
            public void onTaskStarting() {
                showProgressMessage(SettingsFragment.this, "Generating Demo Data. This may take awhile.");
            }

            @Override
            public void onTaskCompleted() {
                onDemoDataCompleted(SettingsFragment.this);
            }
        });
    }

    private static void onDemoDataCompleted(SettingsFragment prefs) {
        prefs.dismissProgressDialog();
    }

    /**
     * Simply passes its flag through; the cancel button of the ignore_events dialog calls it with
     * false.
     */
    private static void disableIgnoreEvents(SettingsFragment prefs, boolean enable) {
        prefs.setIgnoreEvents(enable);
    }

    private static void showProgressMessage(SettingsFragment prefs, String message) {
        prefs.showProgressDialog(message);
    }

    private void generateDemoStats() {
        WhiteNoiseDB database = WhiteNoiseDB.sharedInstance();

        Date oldestDate = null;

        WNStatsData stat = database.getOldestEvent();
        // Demo days are placed before the oldest stored event so they do not overlap real data.
        // With no events, or an empty date, they count back from the current time.
        if (stat != null && stat.date.length() > 0) {
            oldestDate = DBUtils.getDateFromSqlDate(stat.date);
        }

        Calendar calendar = Calendar.getInstance();
        if (oldestDate != null) {
            calendar.setTime(oldestDate);
        }

        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getActivity());
        List<SoundScene> soundList = database.getScenesByType(WhiteNoiseDefs.ContentType.SOUND);
        List<SoundScene> mixList = database.getScenesByType(WhiteNoiseDefs.ContentType.MIX);
        // Sounds and mixes are pooled so each generated play picks evenly from both. An empty pool
        // makes nextInt throw, and that day's exception is caught and logged.
        List<SoundScene> targetList = new ArrayList<>(soundList.size() + mixList.size());
        targetList.addAll(soundList);
        targetList.addAll(mixList);

        // Generates 30 days of demo data
        int days = 30;

        List<WNStatsData> results = new ArrayList<>();
        Random random = new Random();
        for (int day = 0; day < days; day++) {
            try {
                // The day is stepped back before generating, so the first demo day is one day
                // before the starting point.
                calendar.add(Calendar.DAY_OF_YEAR, -1);

                int min = 60;  // 1 hour minimum
                int max = 420; // random range added on top of the minimum

                // The daily target is 60 to 479 minutes, because nextInt(420) yields 0 to 419 and
                // 60 is added.
                int maxMinutes = random.nextInt(max) + min;
                int totalMinutes = 0;

                while (totalMinutes < maxMinutes) {
                    int hour = random.nextInt(24);
                    int minute = random.nextInt(60);

                    // Only the hour and minute change between plays, so plays on one day get
                    // random times and may share a time.
                    calendar.set(Calendar.HOUR_OF_DAY, hour);
                    calendar.set(Calendar.MINUTE, minute);

                    // Each play runs from totalMinutes+1 up to maxMinutes minutes. With a target
                    // of 100 and a total of 0 the range is 1 to 100; a first play of 70 makes the
                    // next one 71 to 100, which ends the loop. Because each play is longer than
                    // the running total, the total more than doubles each pass and may end above
                    // the target.
                    int playTime = (random.nextInt(maxMinutes - totalMinutes) + totalMinutes) + 1;
                    SoundScene scene = targetList.get(random.nextInt(targetList.size()));
                    WNStatsData genStat = engine.getStatsEngine().createPlayStat(scene);
                    genStat.minutes = playTime;
                    // The calendar time is written as SQL date text, and the demo flag marks the
                    // row so removeDemoStats can select it later.
                    genStat.date = DBUtils.getSqlDateFromDate(calendar.getTime());
                    // Mark as demo data
                    genStat.flags = WhiteNoiseDefs.Flags.STATS_DEMO;
                    totalMinutes += playTime;
                    results.add(genStat);
                }
            } catch (Exception ex) {
                Log.e("SettingsFragment", "Failed to generate minutes for day: " + ex.getMessage());
            }
        }

        // All rows are saved in one call after the loop. If a day throws partway through, the rows
        // it already added stay in the list and are saved.
        database.putStats(results);

    }

    /**
     * Shows the toast once per update, then clears the helper's flag so the same update is not
     * reported again.
     */
    private void checkPurchasesUpdated() {
        if (Utils.isGoogle() && !Utils.isFreeVersion(getActivity())) {
            PurchaseHelper helper = GooglePurchaseHelper.sharedInstance(getActivity());
            if (helper.isPurchasesUpdated()) {
                Utils.showShortToast(getActivity(), "Purchases have been updated.");
                helper.clearPurchasesUpdated();
            }
        }
    }

    private void sendLogFile(String logPath) {
        // Closes the dialog opened by the report_problem click, then starts the report with the
        // one exported file.
        dismissProgressDialog();

        String[] arr = {logPath};
        AppUtils.sendProblemReport(getActivity(), arr, 0L);
    }

    /**
     * The signature matches the dialog click listener so it can be passed as a method reference;
     * dialog and which are not used.
     */
    private void resetStats(DialogInterface dialog, int which) {
        if (WhiteNoiseDB.sharedInstance().delStats()) {
            String msg = getString(R.string.stats_reset_succeeded);
            Utils.showShortToast(getContext(), msg);
        } else {
            String msg = getString(R.string.stats_reset_failed);
            Utils.showShortToast(getContext(), msg);
        }
    }

    private void updateMeridiemVisibility() {
        // Reads time24Hour through AppSettings rather than through the fragment's preferences
        // object. In 24-hour mode the meridiem item is disabled, not hidden.
        boolean use24Hour = AppSettings.sharedInstance(getActivity()).getBooleanForKey("time24Hour", false);
        Preference meridiemPreference = findPreference("clock_show_meridiem");
        if (meridiemPreference != null) {
            meridiemPreference.setEnabled(!use24Hour);
        }
    }

    private void removeDemoStats() {
        // 4 is the demo data flag
        String where = String.format(Locale.US, "(flags & %d) = %d", WhiteNoiseDefs.Flags.STATS_DEMO, WhiteNoiseDefs.Flags.STATS_DEMO);
        int removed = WhiteNoiseDB.sharedInstance().delByWhere(where, null, "events");
        Utils.showShortToast(getActivity(), String.format(Locale.US, "Removed %d demo stats.", removed));
    }

    private void setIgnoreEvents(boolean enable) {
        // Update the stored value
        SharedPreferences sharedPrefs = getPreferenceManager().getSharedPreferences();
        // The stored value, the switch and the ringer are updated in that order. The write and the
        // switch change happen only when they differ from the target, so a call that changes
        // nothing causes no new change event.
        if (sharedPrefs != null) {
            boolean storedValue = sharedPrefs.getBoolean("ignore_events", false);
            if (storedValue != enable) {
                sharedPrefs.edit().putBoolean("ignore_events", enable).apply();
            }
        }

        // Update the ui
        Preference ignoreEvtPref = findPreference("ignore_events");
        // The instanceof test also rejects null. The switch is moved only when code, not a tap,
        // changed the value.
        if (ignoreEvtPref != null && ignoreEvtPref instanceof TwoStatePreference) {
            TwoStatePreference ignoreEvtSwitch = (TwoStatePreference) ignoreEvtPref;
            boolean currentValue = ignoreEvtSwitch.isChecked();
            if (currentValue != enable) {
                ignoreEvtSwitch.setChecked(enable);
            }
        }

        // Notify the service
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getActivity());
        // The engine is told about every call, but the ringer is silenced or restored only while
        // sound is playing.
        engine.setAutoManageRinger(enable);

        // Update the session state
        if (engine.isPlaying()) {
            if (enable) {
                engine.silenceRingerIfNeeded();
            } else {
                engine.restoreRingerIfNeeded();
            }
        }
    }

    private void updateServiceMenu() {

        if (serviceCategory != null) {
            // The category is attached to the root screen. It is added only when it is not already
            // present, so repeated enables do not add it twice.
            PreferenceGroup aboutCategory = getPreferenceScreen();
            if (serviceMenuEnabled) {
                if (aboutCategory.findPreference("service_menu") == null) {
                    aboutCategory.addPreference(serviceCategory);
                }

                // Binds both listeners to each service item that exists; keys missing from the XML
                // are skipped.
                bindServiceListener("service_firebase_debug");
                bindServiceListener("service_firebase_topics");
                bindServiceListener("service_banner_debug");
                bindServiceListener("service_consent_debug");
                bindServiceListener("service_banner_mediation");
                bindServiceListener("service_banner_mediation_debugger");
                bindServiceListener("service_sound_debug");
                bindServiceListener("service_licensing_debug");
                bindServiceListener("service_nbo_debug");
                bindServiceListener("service_background_restriction");
                bindServiceListener("service_simulate_audio_errors");
                bindServiceListener("service_reset_iap");
                bindServiceListener("service_apprater_view");
                bindServiceListener("service_apprater_activate");
                bindServiceListener("service_add_demo_data");
                bindServiceListener("service_remove_demo_data");
                bindServiceListener("service_reset_stats");
                bindServiceListener("service_beta_enabled");
                bindServiceListener("service_force_crash");
                bindServiceListener("service_dev_host");
                bindServiceListener("service_show_news");
                bindServiceListener("service_show_postcard");
            } else {
                // Detaching keeps the object in serviceCategory so a later enable can add it back.
                // The listeners are cleared so hidden items no longer call into this fragment.
                aboutCategory.removePreference(serviceCategory);

                clearPreferenceListeners("service_firebase_debug");
                clearPreferenceListeners("service_firebase_topics");
                clearPreferenceListeners("service_banner_debug");
                clearPreferenceListeners("service_consent_debug");
                clearPreferenceListeners("service_banner_mediation");
                clearPreferenceListeners("service_banner_mediation_debugger");
                clearPreferenceListeners("service_sound_debug");
                clearPreferenceListeners("service_licensing_debug");
                clearPreferenceListeners("service_nbo_debug");
                clearPreferenceListeners("service_background_restriction");
                clearPreferenceListeners("service_simulate_audio_errors");
                clearPreferenceListeners("service_reset_iap");
                clearPreferenceListeners("service_apprater_view");
                clearPreferenceListeners("service_apprater_activate");
                clearPreferenceListeners("service_add_demo_data");
                clearPreferenceListeners("service_remove_demo_data");
                clearPreferenceListeners("service_reset_stats");
                clearPreferenceListeners("service_beta_enabled");
                clearPreferenceListeners("service_force_crash");
                clearPreferenceListeners("service_dev_host");
                clearPreferenceListeners("service_show_news");
                clearPreferenceListeners("service_show_postcard");
            }
        }
    }

    private void bindServiceListener(String key) {
        // Searches only inside serviceCategory, so items are found even while the category is
        // detached from the screen.
        Preference preference = serviceCategory.findPreference(key);
        if (preference != null) {
            preference.setOnPreferenceChangeListener(this);
            preference.setOnPreferenceClickListener(this);
        }
    }

    private void updateThreadedPlaybackSummary(SharedPreferences sharedPref) {
        String format = getString(R.string.setting_current_value);
        String playbackModeString = sharedPref.getString("threadedPlayback2", "0");
        // The stored value indexes the label array directly, so the default "0" shows the first
        // label.
        int playbackMode = Integer.parseInt(playbackModeString);
        String[] playbackModeArray = getResources().getStringArray(R.array.playback_mode);
        String summary = playbackModeArray[playbackMode];
        Preference preference = findPreference("threadedPlayback2");
        preference.setSummary(String.format("%1$s\n\n%2$s", getString(R.string.setting_threaded_playback_summary), format).replace("[n]", summary));
    }

    private void refreshView() {
        // Reuses the current launch intent, with no animation and zero transitions around finish
        // and startActivity, so the restart looks like an in-place refresh. The fragment must
        // still be attached, since getActivity is called several times.
        Intent intent = getActivity().getIntent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        getActivity().finish();
        getActivity().overridePendingTransition(0, 0);
        startActivity(intent);
        getActivity().overridePendingTransition(0, 0);
    }
}

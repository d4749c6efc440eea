/*
 * Builds the app's settings screen from an XML preference resource looked up by name, then turns
 * stored edits into effects on the audio engine, audio session, window, ringer handling and ad
 * controller. onCreatePreferences builds the tree, onCreateView fills list summaries from stored
 * values and attaches click listeners, and onSharedPreferenceChanged mirrors string list values
 * into int keys and rebuilds those summaries. A hidden service category is shown or removed by
 * updateServiceMenu, driven by a static flag that ten taps on the build version entry set. The
 * preference listener is registered in onCreateView and unregistered in onDestroy; the purchase
 * listener is added in onCreateView and removed in onDestroyView.
 */
package com.zenvira.core.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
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

import base.core.res.ids.ArrayIds;
import base.core.res.ids.StringIds;

import com.zenvira.library.AppDefs;
import com.zenvira.library.AppRater;
import com.zenvira.library.CoreApp;
import com.zenvira.library.Log;
import com.zenvira.library.PermissionUtils;
import com.zenvira.library.Utils;
import com.zenvira.library.billing.GooglePurchaseHelper;
import com.zenvira.library.billing.PurchaseHelper;
import com.zenvira.whitenoise.common.media.SimpleAudioSession;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;

/**
 * Acts as its own listener for stored preference changes, entry clicks and per-entry value
 * changes; the value-change callback accepts every value, so edits on the service switches are
 * always saved.
 */
public class SettingsFragment extends PreferenceFragmentCompat implements
		SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener,
        Preference.OnPreferenceChangeListener
{

	/**
	 * Static, so it outlives this fragment, for example across the restart done by
	 * restartActivity; nothing in this class sets it back to false.
	 */
	private static boolean serviceMenuEnabled = false;

	/**
	 * Counts taps on the build version entry for this instance only, and goes back to zero once it
	 * reaches ten.
	 */
	private int buildTapCount;
    /**
     * Held so the category can be added back after removal, because it is looked up only once, in
     * onCreatePreferences, before any removal.
     */
    private PreferenceCategory serviceCategory;

    /**
     * Fragments are recreated through a public no-argument constructor, so the tap counter always
     * starts at zero on a fresh instance.
     */
    public SettingsFragment(){
		super();
		buildTapCount = 0;
	}

    @Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

		// Load the preferences from an XML resource
        String prefsName = Utils.getPrefsName(getActivity());
        l().a(prefsName);

        // The resource is resolved by name at runtime rather than through a compiled constant;
        // getIdentifier yields 0 when the package has no such xml resource.
        int prefResId = getResources().getIdentifier("preferences", "xml", CoreApp.getApp().getPackageName());
        c(prefResId);

        // Must be captured before updateServiceMenu runs, since that call removes the category
        // while the flag is off; a null result makes updateServiceMenu do nothing.
        serviceCategory = (PreferenceCategory) findPreference("service_menu");

        updateServiceMenu();

	}

    /**
     * With the flag on, puts the category back at the end of the root group if absent and wires
     * this fragment to five switch entries and three action entries; with it off, removes the
     * category and clears those same listeners. Each key is null-checked, so a missing entry is
     * skipped. Runs at creation and again on the tenth build-version tap.
     */
    private void updateServiceMenu() {

        if (serviceCategory == null) {
		} else {

            PreferenceGroup group = m();
            if (serviceMenuEnabled) {

                // Add it to the end if missing
                if (group.findPreference("service_menu") == null) {
                    // Adding only when absent keeps a second call, such as further taps after
                    // enabling, from adding the category twice.
                    group.c(serviceCategory);
                }

                // Set listeners
                Preference p;

				// Change listeners only let the value be stored; the effect, where there is one,
				// comes from onSharedPreferenceChanged, as for the banner debug key.
				p = serviceCategory.findPreference("service_firebase_debug");
				if (p != null) p.setOnPreferenceChangeListener((Preference.OnPreferenceChangeListener) this);

                p = serviceCategory.findPreference("service_banner_debug");
                if (p != null) p.setOnPreferenceChangeListener((Preference.OnPreferenceChangeListener) this);

                p = serviceCategory.findPreference("service_license_debug");
                if (p != null) p.setOnPreferenceChangeListener((Preference.OnPreferenceChangeListener) this);

                p = serviceCategory.findPreference("service_background_restriction");
                if (p != null) p.setOnPreferenceChangeListener((Preference.OnPreferenceChangeListener) this);

                p = serviceCategory.findPreference("service_simulate_audio_errors");
                if (p != null) p.setOnPreferenceChangeListener((Preference.OnPreferenceChangeListener) this);

                // Click listeners route these three entries to the service branches of
                // onPreferenceClick.
                p = serviceCategory.findPreference("service_reset_iap");
                if (p != null) p.setOnPreferenceClickListener((Preference.OnPreferenceClickListener) this);

                p = serviceCategory.findPreference("service_apprater_view");
                if (p != null) p.setOnPreferenceClickListener((Preference.OnPreferenceClickListener) this);

                p = serviceCategory.findPreference("service_apprater_activate");
                if (p != null) p.setOnPreferenceClickListener((Preference.OnPreferenceClickListener) this);

            } else {

                // Listeners are cleared after removal so entries outside the screen no longer call
                // back into this fragment.
                group.e(serviceCategory);

				Preference p;

                p = serviceCategory.findPreference("service_firebase_debug");
                if (p != null) p.setOnPreferenceChangeListener((Preference.OnPreferenceChangeListener) null);

                p = serviceCategory.findPreference("service_banner_debug");
                if (p != null) p.setOnPreferenceChangeListener((Preference.OnPreferenceChangeListener) null);

                p = serviceCategory.findPreference("service_license_debug");
                if (p != null) p.setOnPreferenceChangeListener((Preference.OnPreferenceChangeListener) null);

                p = serviceCategory.findPreference("service_background_restriction");
                if (p != null) p.setOnPreferenceChangeListener((Preference.OnPreferenceChangeListener) null);

                p = serviceCategory.findPreference("service_simulate_audio_errors");
                if (p != null) p.setOnPreferenceChangeListener((Preference.OnPreferenceChangeListener) null);

                p = serviceCategory.findPreference("service_reset_iap");
                if (p != null) p.setOnPreferenceClickListener((Preference.OnPreferenceClickListener) null);

                p = serviceCategory.findPreference("service_apprater_view");
                if (p != null) p.setOnPreferenceClickListener((Preference.OnPreferenceClickListener) null);

                p = serviceCategory.findPreference("service_apprater_activate");
                if (p != null) p.setOnPreferenceClickListener((Preference.OnPreferenceClickListener) null);
            }

        }

    }

    /**
     * For request code 100 the permission is read again; setIgnoreEvents then brings the stored
     * value, the switch and the engine into line with the real grant state, and a denial also
     * shows a toast.
     */
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Re-check the DND permission on return.
		if (requestCode == 100)
		{
			// Let's see what we got.
			boolean acquired = PermissionUtils.hasDNDPermission(getActivity());
			setIgnoreEvents(acquired);

			// Give some feedback
			if (acquired == false)
			{
				Utils.showShortToast(getActivity(),getString(StringIds.permission_denied));
			}

		}

	}

    /**
     * Kept in a field so the same instance can be removed in onDestroyView. It acts only on Google
     * builds that are not free; clearing the flag after the toast means each update is announced
     * once.
     */
    private PurchaseHelper.PurchaseUpdateListener purchaseListener = () -> {
        if (AppDefs.isGoogle() && !Utils.isFreeVersion(getActivity()))
        {
            PurchaseHelper purchaseHelper = GooglePurchaseHelper.sharedInstance(getActivity());
            if(purchaseHelper.isPurchasesUpdated())
            {
                Utils.showShortToast(getActivity(), "Purchases have been updated.");
                purchaseHelper.clearPurchasesUpdated();
            }
        }
    };

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

		View view = super.onCreateView(inflater, container, savedInstanceState);

		// Registered here and unregistered in onDestroy, so edits made while the screen is alive
		// reach onSharedPreferenceChanged.
		SharedPreferences sharedPreferences = l().h();
		sharedPreferences.registerOnSharedPreferenceChangeListener(this);

		// Setup clock type
		int clockType = Integer.parseInt(sharedPreferences.getString("clockType_str", "0"));
		// The stored index is clamped to the label array: with three labels, "7" becomes 2 and
		// "-1" becomes 0, so the lookup below cannot go out of range in either direction.
		String [] clockTypes = getResources().getStringArray(ArrayIds.clock_labels);
		if (clockType >= clockTypes.length)
			clockType = clockTypes.length-1;
		else if (clockType < 0)
			clockType = 0;

		String v = getString(StringIds.settings_value_placeholder);
		String k = clockTypes[clockType];
		ListPreference clockTypePref = (ListPreference) findPreference("clockType_str");
		// The format joins the summary and the value placeholder with a blank line, then every
		// "[n]" in the result is replaced with the chosen label.
		clockTypePref.a(String.format("%1$s\n\n%2$s", getString(StringIds.clock_type_summary), v).replace("[n]", k));

		// Setup buffer size
        int bufferSize = Integer.parseInt(sharedPreferences.getString("bufferSize_str3", "2"));
        String [] bufferSizes = getResources().getStringArray(ArrayIds.buffer_labels);
		// Stored buffer values are 1-based, so the default "2" selects the second label; values
		// past the end clamp to the last label.
		int index = bufferSize-1;
        if (index >= bufferSizes.length)
            index = bufferSizes.length-1;
		String buffer = bufferSizes[index];
		ListPreference bufferSizePref = (ListPreference) findPreference("bufferSize_str3");
		bufferSizePref.a(String.format("%1$s\n\n%2$s", getString(StringIds.android_buffer_summary), v).replace("[n]", buffer));

		// Setup thread label
        updateThreadSummary(sharedPreferences);

		// Set up snooze time
		Integer snoozeTime = Integer.parseInt(sharedPreferences.getString("alarm_snooze_time_str", "5"));
		ListPreference snoozeTimePref = (ListPreference) findPreference("alarm_snooze_time_str");
		String sumFormat = String.format("%1$s\n\n%2$s %3$s", getString(StringIds.snooze_time_summary), v, getString(StringIds.minutes));
		// A positive time is inserted as a number, so "5" puts 5 in place of [n]; for "0" the
		// whole phrase "[n] Minutes" is replaced with the none text.
		if (snoozeTime > 0) {
			snoozeTimePref.a(sumFormat.replace("[n]", snoozeTime.toString()));
		} else {
			snoozeTimePref.a(sumFormat.replace("[n] Minutes", getString(StringIds.none)));
		}

        // Set up build version
        try {
            Preference buildVersionPref = findPreference("build_version");
            if (buildVersionPref != null) {
                // Any failure here, including a missing package, lands in the catch below, which
                // only logs and leaves the entry as the XML defines it.
                PackageInfo packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
                // The placeholder stays when none of the checks match; they run free, pro, full,
                // and the first true one wins.
                String buildTypeStr = getString(StringIds.build_version_placeholder);
                if (Utils.isFreeVersion(getActivity())) {
                    buildTypeStr = getString(StringIds.free_version);;
                } else if (Utils.isProVersion(getActivity())) {
                    buildTypeStr = getString(StringIds.pro_version);;
                } else if (Utils.isFullVersion(getActivity())) {
                    buildTypeStr = getString(StringIds.full_version);;
                }

                buildVersionPref.b(buildTypeStr);
                buildVersionPref.a(packageInfo.versionName);
            }
        } catch (Exception e) {
            Log.e("SettingsFragment", "Unable to retrieve package information: " + e.getMessage());
        }

		// Listen for presses on the appropriate buttons
		findPreference("view_help").setOnPreferenceClickListener(this);
		// Unlike upgrade_app below, these keys are not null-checked, so the XML must define every
		// one of them.
		findPreference("send_feedback").setOnPreferenceClickListener(this);
		findPreference("restore_defaults").setOnPreferenceClickListener(this);
		findPreference("rate_app").setOnPreferenceClickListener(this);
		findPreference("report_problem").setOnPreferenceClickListener(this);
		findPreference("more_apps").setOnPreferenceClickListener(this);
		findPreference("build_version").setOnPreferenceClickListener(this);

		Preference upgradeAppPref = findPreference("upgrade_app");
		if (upgradeAppPref != null)
			upgradeAppPref.setOnPreferenceClickListener(this);


		// If the setting was left on but the permission has since been revoked, it is switched off
		// so the stored value matches what the system allows.
		boolean enableDNDSetting = sharedPreferences.getBoolean("ignore_events", false);
		boolean hasPermission = PermissionUtils.hasDNDPermission(getActivity());

		// Handle a case where the permission is missing.
		if (enableDNDSetting && !hasPermission)
		{
			Log.d("SettingsFragment","Disabling ignore events setting because permission has been revoked.");
			setIgnoreEvents(false);
		}


		// Uses the same condition as the removal in onDestroyView, so the listener is only removed
		// where it was added.
		if (AppDefs.isGoogle() && !Utils.isFreeVersion(getActivity())){
            GooglePurchaseHelper.sharedInstance(getActivity()).addPurchaseListener(purchaseListener);
        }

		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Unregistering here balances the registration in onCreateView.
		SharedPreferences sharedPreferences = l().h();
		sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onDestroyView() {

		// Runs before super so the activity is still reachable when the purchase listener is
		// detached.
		if (AppDefs.isGoogle() && !Utils.isFreeVersion(getActivity())){
            GooglePurchaseHelper.sharedInstance(getActivity()).removePurchaseListener(purchaseListener);
        }

		super.onDestroyView();
	}

	/**
	 * Dispatches on the key, ignoring case. It returns early when detached from an activity, and
	 * also for a null key, which clear() can deliver, as restore_defaults does.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

		// Make sure we are 100% attached to an activity.
		FragmentActivity context = getActivity();
		if (context == null || key == null) return;

		WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(context);

		String v = getString(StringIds.settings_value_placeholder);
		
		// Handle the orientation settings
		if (key.equalsIgnoreCase("portrait_orientation_lock")) {

			//noinspection ConstantConditions
			HelpLinks.applyOrientationLock(getActivity());

		} else if (key.equalsIgnoreCase("sound_volume")) {
			
			// Tell the engine to update the volume.
			engine.applyVolume();
			
		} else if (key.equalsIgnoreCase("sound_balance")) {
			
			// Tell the engine to update the volume.
			engine.applyVolume();
			
		} else if (key.equalsIgnoreCase("sound_pitch")) {
			
			// Tell the engine to update the pitch
			int value = sharedPreferences.getInt(key, 50);
			// Missing values fall back to 50 before being passed to the engine.
			engine.setPitch(value);
			
		} else if (key.equalsIgnoreCase("bufferSize_str3")) {

            // The chosen string is copied into the int key bufferSize3, and playback, if running,
            // is stopped and started again so the new buffer is used.
            Integer bufferSize = Integer.parseInt(sharedPreferences.getString(key, "2"));
            sharedPreferences.edit().putInt("bufferSize3", bufferSize).apply();

			// Buffer size needs to re-setup the player to take effect.
			if(engine.isPlaying()){
				engine.stopSound();
				engine.playSound();
			}
			
			// Set the summary text per the min buffer size.
			ListPreference pref = (ListPreference) findPreference(key);
            String sumFormat = getString(StringIds.android_buffer_summary);
            String summary = String.format("%1$s\n\n%2$s", sumFormat, v);
            String [] bufferSizes = getResources().getStringArray(ArrayIds.buffer_labels);
            // Same 1-based mapping as in onCreateView: "3" selects the third label, larger values
            // clamp to the last.
            int index = bufferSize-1;
            if (index >= bufferSizes.length)
                index = bufferSizes.length-1;
            String sizeText = bufferSizes[index];
            summary = summary.replace("[n]", sizeText);
            pref.a(summary);
			
		} else if (key.equalsIgnoreCase("clockType_str")) {

		    // Mirror the string value as an int.

            Integer clockType = Integer.parseInt(sharedPreferences.getString(key, "0"));
            // Mirrors the list string into the int key clockType; the summary then uses the same
            // clamped lookup as onCreateView.
            sharedPreferences.edit().putInt("clockType", clockType).apply();

            // Set the summary text per the clock type.
            ListPreference pref = (ListPreference) findPreference(key);
            String sumFormat = getString(StringIds.clock_type_summary);
            String summary = String.format("%1$s\n\n%2$s", sumFormat, v);
            String [] clockLabels = getResources().getStringArray(ArrayIds.clock_labels);

            int index = clockType;
            if (index >= clockLabels.length)
                index = clockLabels.length-1;
            else if (index < 0)
                index = 0;
            String v2 = clockLabels[index];
            summary = summary.replace("[n]", v2);
            pref.a(summary);

        } else if (key.equalsIgnoreCase("screen_lock")) {
			// Check to see if we should turn on the screen keep flag.
			
			boolean value = sharedPreferences.getBoolean(key, false);
			if (value) {
				getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			} else {
				getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}

			
		} else if (key.equalsIgnoreCase("ignore_events")) {

			// Turning the feature on without the permission opens a dialog instead of applying it;
			// every other case goes straight to setIgnoreEvents.
			boolean ignoreEvents = sharedPreferences.getBoolean(key, false);
			boolean hasPermission = PermissionUtils.hasDNDPermission(context);
			
			// If the user wants to turn on the Ignore all events feature but the permission is missing
			if (ignoreEvents && !hasPermission)
			{
				// It means we haven't been granted permission for this functionality. So we start off by
				// asking for it.


				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				// Not cancelable, so the dialog closes only through one of its two buttons, each
				// of which is given this fragment.
				builder.setTitle(StringIds.do_not_disturb)
						.setMessage(StringIds.ignore_events_dnd_message)
						.setPositiveButton(StringIds.grant, new GrantPermissionListener(this))
						.setNeutralButton(StringIds.cancel, new CancelPermissionListener(this))
						.setCancelable(false);

				AlertDialog dialog = builder.create();
				dialog.show();					

			}
            else
            {
                // Apply the setting directly.
                setIgnoreEvents(ignoreEvents);
            }
			
		} else if (key.equalsIgnoreCase("alarm_snooze_time_str")) {

            // Mirrors the string into the int key alarm_snooze_time before rebuilding the summary
            // with the same zero rule as onCreateView.
            Integer snoozeTime = Integer.parseInt(sharedPreferences.getString(key, "5"));
            SharedPreferences.Editor e = sharedPreferences.edit();
            e.putInt("alarm_snooze_time", snoozeTime).apply();

			// Set the summary text per the snooze time.
			ListPreference pref = (ListPreference) findPreference(key);

			String sumFormat = getString(StringIds.snooze_time_summary);
			String summary = String.format("%1$s\n\n%2$s %3$s", sumFormat, v, getString(StringIds.minutes));
			if (snoozeTime > 0) {
				summary = summary.replace("[n]", snoozeTime.toString());
			} else {
				summary = summary.replace("[n] Minutes", getString(StringIds.none));
			}

			pref.a(summary);

        } else if (key.equalsIgnoreCase("disable_remote_controls")) {

		    SimpleAudioSession session = SimpleAudioSession.sharedInstance(getActivity());
		    // A missing key counts as disabled, so remote events are ignored by default; the flag
		    // is passed to the session unchanged.
		    boolean disabled = sharedPreferences.getBoolean(key, true);
		    if (!disabled) {
                session.setIgnoreRemoteEvents(false);
            } else {
                session.setIgnoreRemoteEvents(true);
            }

		} else if (key.equalsIgnoreCase("threadedPlayback2")) {
			
			// Update the thread label
			updateThreadSummary(sharedPreferences);

            // A change of thread mode takes effect only after playback is stopped and started
            // again.
            if (engine.isPlaying()) {
                engine.stopSound();
                engine.playSound();
            }
			
		} else if (key.equalsIgnoreCase("battery_saver")) {

            // Caching is set on the engine first, so the restart below plays with the new mode.
            boolean useCaching = sharedPreferences.getBoolean(key, false);
            engine.setDecodeCaching(useCaching);

            if (engine.isPlaying()) {
                engine.stopSound();
                engine.playSound();
            }

        } else if (key.equalsIgnoreCase("service_banner_debug")) {

        	// Only the banner debug switch has an effect here; the other service switches are just
        	// stored.
        	boolean enabled = sharedPreferences.getBoolean(key, false);
			CoreApp.getAdController().setBannerDebug(enabled);

		}

	}

	/**
	 * The stored string is used directly as a 0-based index into thread_labels, so "1" selects the
	 * second label.
	 */
	private void updateThreadSummary(SharedPreferences sharedPreferences) {

        String [] modes = getResources().getStringArray(ArrayIds.thread_labels);
        int threadedPlayback = Integer.parseInt(sharedPreferences.getString("threadedPlayback2", "0"));
        String threadLabel = modes[threadedPlayback];

        String v = getString(StringIds.settings_value_placeholder);
        String sumFormat = getString(StringIds.thread_summary);
        String summary = String.format("%1$s\n\n%2$s", sumFormat, v);
        summary = summary.replace("[n]", threadLabel);
        Preference pref = findPreference("threadedPlayback2");
        pref.a(summary);
    }

    /**
     * Returns true for help, feedback, restore, build version and the two rater entries; the other
     * branches act and then fall through to false.
     */
    @Override
	public boolean onPreferenceClick(Preference preference)
	{

		ContextWrapper context = getActivity();
		if (context == null) return false;

		String key = preference.r();
		
		// Navigate to the help page.
		if (key.equalsIgnoreCase("view_help"))
		{
			
			HelpLinks.showHelp(getActivity());
			return true;
			
	   	} else if (key.equalsIgnoreCase("send_feedback")) {
	   		
	   		// Invoke the feedback email create screen.
			Utils.sendFeedback(context);
	   		return true;
	   		
    	} else if (key.equalsIgnoreCase("more_apps")) {
    		
    		String formatted = "http://app.developer.example/more/?store="+ AppDefs.STORE_NAME+"&osv="+Build.VERSION.RELEASE;
    		
			Utils.openURL(context, formatted);
    		
    	} else if (key.equalsIgnoreCase("upgrade_app")) {
    		
			Utils.openURL(context, AppDefs.UPGRADE_URL);
    		
    	} else if (key.equalsIgnoreCase("report_problem")) {
    		
    		HelpLinks.reportProblem((Context) getActivity());
    		
    	} else if (key.equalsIgnoreCase("restore_defaults")) {

            String prefsName = Utils.getPrefsName(context);

			// Use a little trick to remove all settings from the preference file.
			SharedPreferences sharedPreferences = l().h();
			// Clearing must come first: setDefaultValues writes a default only for a key with no
			// stored value, so keys left in place would keep their old values.
			SharedPreferences.Editor editor = sharedPreferences.edit().clear();
			editor.apply();

			// Now call it again to force it back to defaults.
            int prefsId = getResources().getIdentifier("preferences", "xml", context.getPackageName());
			// Passing true forces the XML defaults to be read again even if they were applied
			// before.
			PreferenceManager.setDefaultValues(context, prefsName, Context.MODE_PRIVATE, prefsId, true);

			// Reload the activity to show the restored values.
			restartActivity();
    		
	    	return true;
	    	
    	} else if (key.equalsIgnoreCase("rate_app")) {
    		
    		AppRater rater = AppRater.sharedInstance(context);
    		rater.rateApp(getActivity());
	    	
    	} else if (key.equalsIgnoreCase("build_version")) {
			// On the tenth tap the count resets, the static flag is set and the category appears;
			// later taps start a fresh count.
			buildTapCount++;
    		if (buildTapCount >= 10) {
				buildTapCount = 0;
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

			// Only Google builds that are not free reset purchases; the branch then falls through
			// to return false.
			if (AppDefs.isGoogle() && !Utils.isFreeVersion(getActivity())) {
                GooglePurchaseHelper.sharedInstance(getActivity()).resetAllPurchases();
            }

        }
    	
		return false;
	}

	/**
	 * Restarts with the activity's own intent so it comes back to this screen; overriding the
	 * transition after both finish and start hides the closing and opening animations.
	 */
	private void restartActivity()
	{
		// Reload the activity without any transition animation.

		Intent intent = getActivity().getIntent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

		getActivity().finish();
		getActivity().overridePendingTransition(0, 0);
		startActivity(intent);
		getActivity().overridePendingTransition(0, 0);
	}
	
	/**
	 * Aligns the stored value, the switch and the engine with newState. The write happens only
	 * when the value differs; it then fires onSharedPreferenceChanged, whose ignore_events branch
	 * calls back here. With false, that second call finds the stored false already equal and
	 * writes nothing, which ends the loop.
	 */
	private void setIgnoreEvents(boolean newState)
	{
		// Update the settings so the UI presents properly.

		SharedPreferences settings = l().h();
		if (settings != null) {
			boolean ignoreEvents = settings.getBoolean("ignore_events", false);
            if (ignoreEvents != newState) {
                settings.edit().putBoolean("ignore_events", newState).apply();
            }
        }

		Preference pref = findPreference("ignore_events");
		if (pref != null && pref instanceof  TwoStatePreference)
		{
			TwoStatePreference checkPref = (TwoStatePreference) pref;
			// The switch is set only when its state differs, so the screen matches the stored
			// value after a revoke or a denied request.
			if (checkPref.R() != newState)
			{
				checkPref.d(newState);
			}


		}
		
		// Ringer handling always follows the new state; while sound plays, the ringer is also
		// silenced or restored at once rather than waiting for the next start.
		WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getActivity());
		engine.setAutoManageRinger(newState);
		if (engine.isPlaying()) {
			if (newState) {
				engine.silenceRingerIfNeeded();
			} else {
				engine.restoreRingerIfNeeded();
			}
		}
	}

	/**
	 * Accepting every value lets each change be saved and reach onSharedPreferenceChanged.
	 */
	@Override
	public boolean onPreferenceChange(Preference preference, Object o) {
		return true;
	}
}

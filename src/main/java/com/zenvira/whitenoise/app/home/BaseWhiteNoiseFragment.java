/*
 * Base class for home-screen fragments that react to broadcasts from the white-noise engine.
 * onCreate registers an EngineBroadcastReceiver on the application context, and onDestroy
 * unregisters it. onReceiveEngineBroadcast maps each action to the overridable hooks refreshView,
 * onCategoryChanged and onSchedulerEventUpdate, which do nothing by default. It also shows its own
 * alert dialogs when audio fails or is suppressed. The remaining helpers reach the host activity's
 * action bar, toolbar, tab layout and options menu, and do nothing or return null when the
 * fragment is detached.
 */
package com.zenvira.whitenoise.app.home;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.tabs.TabLayout;
import com.zenvira.ads.BannerAdView;
import com.zenvira.library.CoreApp;
import com.zenvira.library.Log;
import com.zenvira.whitenoise.library.R;
import com.zenvira.whitenoise.library.ServiceController;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;
import com.zenvira.whitenoise.library.events.EngineBroadcastReceiver;
import com.zenvira.whitenoise.library.events.Event;

import app.tracking.AppUtils;

public abstract class BaseWhiteNoiseFragment extends Fragment implements EngineBroadcastReceiver.EngineBroadcastListener {

    // Members
    private EngineBroadcastReceiver engineReceiver;
    private BannerAdView adHelper = null;

    /**
     * Click handler for the failure alert's negative button; it starts a problem report with logs
     * through AppUtils.
     */
    private void dismissAudioAlert(View v) {
        AppUtils.reportProblemWithLogs(getActivity());
    }

    /**
     * Positive button of the failure alert: stops the sound first, then asks the service
     * controller to exit the app.
     */
    private void exitAfterAudioFailure(View v) {
        WhiteNoiseEngine.sharedInstance(getAppContext()).stopSound();
        ServiceController.sharedInstance(getAppContext()).exitApp();
    }

    /**
     * Opens the general system Settings screen, from which the user can change Do Not Disturb.
     */
    private void openSystemSettings(DialogInterface dialog, int which) {
        Intent intent = new Intent(Settings.ACTION_SETTINGS);
        startActivity(intent);
    }

    /**
     * Hook for scheduler updates; the default does nothing, and subclasses override it to redraw
     * their scheduler state.
     */
    protected void onSchedulerEventUpdate(Event event, int state) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Listen for engine notifications
        engineReceiver = EngineBroadcastReceiver.newReceiver(this);
        // The application context is used here and again in onDestroy, so registration and
        // unregistration use the same context and do not depend on the activity.
        engineReceiver.startListening(getAppContext());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stop watching for engine notifications
        if (engineReceiver != null) {
            engineReceiver.stopListening(getAppContext());
            engineReceiver = null;
        }
    }

    @Override
    public void onReceiveEngineBroadcast(Context context, Intent intent) {
        // A null intent or a missing action is treated as empty and ignored.
        String notification = intent != null ? intent.getAction() : "";
        if (notification == null || notification.length() == 0) {
            return;
        }

        // Engine will let us know when we should refresh the view state
        if (notification.equalsIgnoreCase("INIT_COMPLETE")) {
            // Noise engine is ready, refresh view
            Log.d("WhiteNoiseFragment", "Refreshing views from engine INIT_COMPLETE notification.");
            refreshView();
        } else if (notification.equalsIgnoreCase("REFRESH_VIEWS")) {
            // view needs to refresh
            Log.d("WhiteNoiseFragment", "Refreshing views from engine REFRESH_VIEWS notification.");
            refreshView();
        } else if (notification.equalsIgnoreCase("CATEGORY_CHANGE")) {
            // category has changed, update list
            onCategoryChanged();
        } else if (notification.equalsIgnoreCase("EVENT_SCHEDULER_UPDATE")) {
            // scheduler has been updated, update the view
            Event event = intent.getParcelableExtra("com.zenvira.whitenoise.library.events.Event");
            int state = intent.getIntExtra("eventState", 0);
            onSchedulerEventUpdate(event, state);
        } else if (notification.equalsIgnoreCase("ERROR_AUDIO_FAIL")) {
            // Audio has failed, show an error with options to send logs to developer
            Log.e("WhiteNoiseFragment", "Received notification that audio has failed.");
            Activity activity = getActivity();
            // getString and building the dialog need an attached fragment and a live window; a
            // detached fragment would make getString throw IllegalStateException.
            if (!isAdded() || activity == null || activity.isFinishing()) {
                Log.d("WhiteNoiseFragment", "Unable to show audio failed alert while finishing.");
                return;
            }

            String appName = getString(R.string.app_name);
            // The app name fills the format placeholder in the error message.
            String message = String.format(getString(R.string.error_audio_message), appName);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.label_error));
            builder.setMessage(message);
            builder.setCancelable(false);
            // Both buttons get null listeners here; the real handlers are attached after show().
            // Replacing a button's View click listener skips the dialog's automatic dismissal, so
            // the alert stays open.
            builder.setNegativeButton(R.string.label_report_problem, null);
            builder.setPositiveButton(R.string.label_exit, null);

            // getButton returns the buttons only after the dialog has been shown, so show() must
            // come first.
            AlertDialog dialog = builder.show();
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(v -> dismissAudioAlert(v));
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> exitAfterAudioFailure(v));
        } else if (notification.equalsIgnoreCase("ERROR_AUDIO_SUPPRESSED")) {
            Log.e("WhiteNoiseFragment", "Received notification that audio is being suppressed by DND mode.");
            Activity activity = getActivity();
            if (!isAdded() || activity == null || activity.isFinishing()) {
                Log.d("WhiteNoiseFragment", "Unable to show audio failed alert while finishing.");
                return;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.label_error));
            builder.setMessage(R.string.error_audio_suppressed_message);
            builder.setCancelable(false);
            builder.setNegativeButton(R.string.label_dismiss, null);
            // Unlike the failure alert, these buttons use the builder's listeners, so either click
            // also dismisses the dialog.
            builder.setPositiveButton(R.string.label_settings, (dialog, which) -> openSystemSettings(dialog, which));
            builder.show();
        }
    }

    protected void onCategoryChanged() {

    }

    protected void onHostHidden() {

    }

    protected void onHostVisible() {

    }

    // Methods implemented by each View that handles sound playback
    protected void refreshView() {

    }

    protected ActionBar getActionBarCompat() {
        // The cast requires the host to be an AppCompatActivity; any other host would throw
        // ClassCastException.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity == null) {
            return null;
        }

        return activity.getSupportActionBar();
    }

    protected TabLayout findTabLayout() {
        Activity activity = getActivity();
        if (activity == null) {
            return null;
        }

        // Returns null if the host layout has no R.id.tab_layout.
        return activity.findViewById(R.id.tab_layout);
    }

    protected Toolbar findToolbar() {
        Activity activity = getActivity();
        if (activity == null) {
            return null;
        }

        return activity.findViewById(R.id.toolbar);
    }

    /**
     * The application-wide context outlives this fragment, so it is suitable for the receiver and
     * for the engine singletons.
     */
    protected Context getAppContext() {
        return CoreApp.getApp();
    }

    /**
     * Returning false means the key was not consumed; subclasses override this to handle keys and
     * return true.
     */
    public boolean onKeyDownHandled(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The orientation lock is reapplied on every resume, so a changed setting takes effect
        // when the user returns.
        AppUtils.applyOrientationLock(this.getActivity());
    }

    protected void requestMissingSoundResolve() {
        FragmentActivity activity = this.getActivity();
        // Only a HomeActivityBase host can resolve missing sounds; it receives the scene of the
        // engine's current play item. Any other host is ignored.
        if (activity instanceof HomeActivityBase) {
            ((HomeActivityBase) activity).resolveMissingSounds(WhiteNoiseEngine.sharedInstance(activity).getPlayItem().scene());
        }
    }

    protected void setActionBarTitle(CharSequence title) {
        ActionBar bar = this.getActionBarCompat();
        if (bar != null) {
            bar.setTitle(title);
        }
    }

    protected void hideTabLayout() {
        // If the fragment is detached or the layout has no tab_layout, this does nothing.
        View tabs = this.findTabLayout();
        if (tabs != null) {
            tabs.setVisibility(View.GONE);
        }
    }

    protected void invalidateMenu() {
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity == null) {
            return;
        }

        // Asks the host to rebuild its options menu, so the menu callbacks run again.
        activity.supportInvalidateOptionsMenu();
    }

    protected void showTabLayout() {
        View tabs = this.findTabLayout();
        if (tabs != null) {
            tabs.setVisibility(View.VISIBLE);
        }
    }
}

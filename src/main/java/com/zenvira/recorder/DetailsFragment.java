/*
 * Lets the user set the title, description and optional location of a recording, then saves it as
 * a sound scene and starts playing it. Every value lives in the recording bundle owned by
 * RecorderActivity. Each text change is written there at once, and onSave, the description sync
 * and the map screen read it back later. A default description is built from the title, location
 * and date until the user types one, and two flags tell user typing apart from setText calls made
 * by the code. onSave moves the working recording and photo into files named after the sound, puts
 * the scene at the front of the engine's "sounds" list and closes the activity.
 */
package com.zenvira.recorder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.zenvira.library.AutoResizeTextView;
import com.zenvira.library.GAHelper;
import com.zenvira.library.Log;
import com.zenvira.library.Utils;
import com.zenvira.whitenoisebase.R;
import com.zenvira.whitenoisebase.SoundInfo;
import com.zenvira.whitenoisebase.SoundInfoUtils;
import com.zenvira.whitenoisebase.SoundScene;
import com.zenvira.whitenoisebase.WhiteNoiseEngine;
import com.zenvira.whitenoisebase.app.AppDefs;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DetailsFragment extends SherlockFragment {

    public static final String TAG = "DetailsFragment";

    /**
     * True once the user has typed a non-empty description; while it is false, each title change
     * rebuilds the description.
     */
    private boolean _descEdited = false;
    /**
     * Set just before this fragment calls setText on the description field, so the description
     * watcher stores that text without counting it as a user edit; the watcher clears it again.
     */
    private boolean _autoTextChange = false;
    /**
     * Blocks repeated Back and Next taps once a save has started; onStart and onStop clear it.
     */
    private boolean _busy = false;
    /**
     * Scene being edited, read from the activity in onStart; null for a new recording.
     */
    private SoundScene _editScene = null;

    /**
     * Request code that onActivityResult uses to pick out the map screen's result.
     */
    public static final int REQ_MAP = 2000;


    /**
     * All recording fields are read and written through this activity-owned bundle, so the values
     * outlive this fragment's views.
     */
    private Bundle getBundle(){
        RecorderActivity ra = (RecorderActivity) getActivity();
        return ra.getRecordingData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        LinearLayout root = (LinearLayout) inflater.inflate(R.layout.recorder_details, container, false);

        final EditText titleView = (EditText) root.findViewById(R.id.TitleField);
        final EditText descView = (EditText) root.findViewById(R.id.DescriptionField);

        AutoResizeTextView tipLabel = (AutoResizeTextView) root.findViewById(R.id.TipLabel);
        tipLabel.setMinTextSize(12.0f);

        // Restores any saved title and description; these setText calls fire no watcher because
        // the watchers are attached further down.
        Bundle data = getBundle();
        String value = data.getString("recordingTitle");
        if( value != null ){
            titleView.setText(value);
        }
        value = data.getString("recordingDescription");
        if( value != null ){
            descView.setText(value);
        }

        titleView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence str, int i, int i2, int i3) {

                Bundle data = getBundle();

                String newTitle = str.toString();
                data.putString("recordingTitle", newTitle);
                if( !_descEdited ){
                    // Must be set before setText below, because setText calls the description
                    // watcher's onTextChanged before returning.
                    _autoTextChange = true;

                    // Build a default description
                    String location = data.getString("recordingLocation");
                    // Example: title "Rain" with location "Park" gives "Rain at Park on " followed
                    // by today's date as month-day-year; with no location the " at ..." part is
                    // left out.
                    String desc = newTitle;
                    if( location != null && location.length() > 0 ){
                        desc += " at " + location;
                    }
                    SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyy", Locale.US);
                    String date = sdf.format(new Date());
                    desc += " on " + date;
                    descView.setText(desc);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        descView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence str, int i, int i2, int i3) {
            Bundle data = getBundle();
            String newDesc = str.toString();
            data.putString("recordingDescription", newDesc);
            // Only user typing changes the edited flag, and clearing the field sets it back to
            // false so defaults resume; the flag is also stored in the bundle as the string "true"
            // or "false".
            if( !_autoTextChange ) {
                _descEdited = newDesc.length() > 0;
                data.putString("recordingDescriptionEdited", String.valueOf(_descEdited));
            }
            _autoTextChange = false;
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        Button bt_back = (Button) root.findViewById(R.id.BackButton);
        bt_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBack(view);
            }
        });

        Button bt_next = (Button) root.findViewById(R.id.NextButton);
        bt_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSave(view);
            }
        });


        RelativeLayout locationGroup = (RelativeLayout) root.findViewById(R.id.LocationGroup);

        // The location row and its button are shown only when the map check passes; otherwise the
        // row is hidden.
        boolean amazonMap = isAmazonMapAvailable();

        if( amazonMap ) {
            locationGroup.setVisibility(View.VISIBLE);
            Button bt_location = (Button) root.findViewById(R.id.LocationButton);

            bt_location.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onSetLocation(v);
                }
            });
        }
        else{
            locationGroup.setVisibility(View.GONE);
        }


        return root;
    }

    /**
     * True only when AppDefs.isAmazon() is true and the activity's isAmazonMapV1() also returns
     * true.
     */
    private boolean isAmazonMapAvailable(){
        boolean amazonMap = false;
        if( AppDefs.isAmazon() ) {
            RecorderActivity ctx = (RecorderActivity) getActivity();
            amazonMap = ctx.isAmazonMapV1();
        }
        return amazonMap;
    }

    @Override
    public void onStart(){
        super.onStart();
        // Resets the tap guard, which a save leaves set.
        _busy = false;

        RecorderActivity ctx = (RecorderActivity) getActivity();

        String path = Utils.getDataDirWithFile(ctx, "recording.wnd");
        boolean exists = Utils.fileExists(path);

        Log.d(TAG, "DetailsFragment started. Recording exists= " + exists);

        // Must be read before updateDescriptionIfNeeded, which uses it to decide whether the
        // description counts as user-edited.
        _editScene = ctx.getSoundScene();
        updateDescriptionIfNeeded();
        refreshLocationLabel();
    }

    @Override
    public void onStop(){
        super.onStop();
        _busy = false;
    }

    public void onBack(View v){
        if( _busy ){
            Log.d(TAG, "Ignoring tap, busy = true");
            return;
        }

        RecorderActivity ra = (RecorderActivity) getActivity();
        ra.onBack(v);
    }

    /**
     * Brings the description field in line with the bundle on start and whenever the fragment
     * becomes visible; returns early until the view exists.
     */
    private void updateDescriptionIfNeeded(){
        View root = getView();
        if( root == null ) return;

        EditText titleView = (EditText) root.findViewById(R.id.TitleField);
        EditText descView = (EditText) root.findViewById(R.id.DescriptionField);

        if( titleView == null || descView == null ) return;

        Bundle data = getBundle();

        // A stored flag wins; with none stored, editing an existing scene counts as edited so its
        // saved description is not replaced, while a new recording gets a default.
        String value = data.getString("recordingDescriptionEdited");
        if( value != null && value.length() > 0 ){
            _descEdited = Boolean.valueOf(value);
        }
        else{
            // If we're editing, then assume the user has modified the desc prior
            _descEdited = _editScene != null;
        }

        if( !_descEdited ) {

            // Default description
            String title = data.getString("recordingTitle");
            // With no title no default is built, and the field is left as it is.
            if( title != null && title.length() > 0 ) {
                String location = data.getString("recordingLocation");
                String desc = title;
                if( location != null && location.length() > 0 ){
                    desc += " at " + location;
                }
                SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyy", Locale.US);
                String date = sdf.format(new Date());
                desc += " on " + date;
                _autoTextChange = true;
                descView.setText(desc);
            }
        }
        else{

            String description = data.getString("recordingDescription");
            // An empty stored description leaves the field untouched.
            if( description != null && description.length() > 0 ){
                _autoTextChange = true;
                descView.setText(description);
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {

        super.setUserVisibleHint(isVisibleToUser);

        // Runs the description sync each time the fragment becomes visible, not only in onStart.
        if( isVisibleToUser ) {
            updateDescriptionIfNeeded();
        }
    }

    /**
     * Returns false and does no work when busy, or when the trimmed title is empty, in which case
     * it shows an error dialog; otherwise it saves and returns true. The sound gets the trimmed
     * title and description, while the bundle keeps the untrimmed text.
     */
    public boolean onSave(View v){
        if( _busy ){
            Log.d(TAG, "Ignoring tap, busy = true");
            return false;
        }

        Bundle data = getBundle();
        String title = data.getString("recordingTitle");
        String description = data.getString("recordingDescription");

        if( title != null ){ title = title.trim(); }
        if( description != null ){ description = description.trim(); }

        if( title == null || title.length() == 0 ){

            Log.d(TAG, "No title found, showing error dialog.");

            AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
            ab.setTitle(R.string.record_error_title);
            ab.setMessage(R.string.record_missing_title);
            ab.setNeutralButton(android.R.string.ok, null);
            ab.create().show();
            return false;
        }

        // Set before any file or engine work so that a second tap cannot start another save.
        _busy = true;

        RecorderActivity ctx = (RecorderActivity) getActivity();
        ctx.stopPreview();

        // If this is an edit, just update the existing sound.
        int version = 1;
        SoundInfo soundInfo = null;
        // An edit reuses the scene's version and its first SoundInfo; a new recording starts at
        // version 1 with a new SoundInfo.
        if( _editScene != null ) {
            version = _editScene.getVersion();
            soundInfo = _editScene.getAllSounds()[0];
        }

        if( soundInfo == null ) {
            soundInfo = new SoundInfo();
        }

        soundInfo.label = title;
        soundInfo.description = description;
        // File names come from the sound's UUID with a leading dot, which gives ".<uuid>.wnd" and
        // ".<uuid>.jpg" below.
        soundInfo.filename = "." + soundInfo.getUUID();
        soundInfo.setSource("recorder");

        String focusxs = data.getString("recordingFocusX");
        // A missing focus value defaults to the centre, 0.5; a stored value that is not a number
        // makes parseFloat throw NumberFormatException.
        if( focusxs == null || focusxs.length() <= 0 ) focusxs = "0.5";

        String focusys = data.getString("recordingFocusY");
        if( focusys == null || focusys.length() <= 0 ) focusys = "0.5";

        soundInfo.focusX = Float.parseFloat(focusxs);
        soundInfo.focusY = Float.parseFloat(focusys);

        // Before we pass over the recording data, update the description state flag.
        Bundle recordingData = ctx.getRecordingData();
        // A flag already in the bundle is kept, so the sound receives either that value or the
        // current edit state.
        if( !recordingData.containsKey("recordingDescriptionEdited")){
            recordingData.putString("recordingDescriptionEdited", String.valueOf(_descEdited));
        }

        // Pass over any user-location if available
        soundInfo.setRecordingData(recordingData);

        // Copy recording file from staging to final location.
        String finalFile = Utils.getDataDirWithFile(ctx, "recording.wnd");
        String stagedFile = Utils.getDataDirWithFile(ctx, soundInfo.filename + ".wnd");

        // Moves the working "recording.wnd" to the sound's own file; a failed move is only logged
        // and the save goes on, and if no working recording exists nothing is moved.
        if( Utils.fileExists(finalFile) ) {
            if( !Utils.fileMove(finalFile, stagedFile) ) {
                Log.e(TAG, "Failed to copy recording to final directory!");
            }
            else{
                Log.d(TAG, "Copied sound to " + stagedFile);
            }
        }
        else{
            Log.d(TAG, "No recording found, skipping copy.");
        }

        // Remove old images for this sound, then move the recorded photo into place.
        String finalImage = SoundInfoUtils.findBaseImageFile(ctx, soundInfo.filename);
        String deviceImage = SoundInfoUtils.findDeviceImageFile(ctx, soundInfo.filename);
        String thumbImage = SoundInfoUtils.findThumbImageFile(ctx, soundInfo.filename);

        // Deletes the base, device and thumbnail images found for this file name, so none are left
        // over from an earlier save before the new photo is moved in.
        Utils.fileRemove(finalImage);
        Utils.fileRemove(deviceImage);
        Utils.fileRemove(thumbImage);

        finalFile = Utils.getDataDirWithFile(ctx, "recording.jpg");
        stagedFile = Utils.getDataDirWithFile(ctx, soundInfo.filename + ".jpg");

        if( Utils.fileExists(finalFile) ) {
            if( !Utils.fileMove(finalFile, stagedFile) ) {
                Log.e(TAG, "Failed to copy photo to final directory!");
            }
            else{
                Log.d(TAG, "Copied photo to " + stagedFile);
            }
        }
        else{
            Log.d(TAG, "No recording photo found, skipping copy.");
        }


        // The version taken from the edited scene, or 1, is set on the new scene.
        SoundScene newScene = new SoundScene(soundInfo);
        newScene.setVersion(version);

        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(ctx);
        // removeScene is called with the new scene before it is inserted at index 0 of "sounds";
        // that list and index are then made active and playback starts on the saved sound.
        engine.removeScene(newScene, false);
        engine.insertScene(newScene, 0, "sounds");
        engine.setActiveList("sounds");
        engine.setActiveIndex(0);
        engine.playSound();

        GAHelper.sendEvent("recorder", "sound_saved", "", 0L);

        // New recordings earn the record_sound award
        if( _editScene == null ){
            engine.setNextAwardId("record_sound");
        }

        // The working sound and photo files were already moved above, so these calls only delete
        // files that remain.
        ctx.finish();
        ctx.removeSoundFiles();
        ctx.removePhotoFiles();

        return true;
    }

    /**
     * Shows the bundle's location, or "No Location" when it is empty; does nothing when there is
     * no view or the map check fails.
     */
    private void refreshLocationLabel(){
        View root = getView();
        if( root == null ) return;

        // Ensure we only process this code when using Amazon Maps
        boolean amazonMap = isAmazonMapAvailable();
        if( !amazonMap ) return;

        RecorderActivity ra = (RecorderActivity) getActivity();
        Bundle data = ra.getRecordingData();
        String location = data.getString("recordingLocation");

        if( location == null || location.length() <= 0 ){
            location = "No Location";
        }

        TextView locationLabel = (TextView) root.findViewById(R.id.LocationLabel);
        locationLabel.setText(location);
    }

    public void onSetLocation(View v){
        boolean amazonMap = isAmazonMapAvailable();
        if( amazonMap ){
            RecorderActivity ra = (RecorderActivity) getActivity();
            Intent intent = new Intent(ra, AmazonMapActivity.class);
            // The whole recording bundle is sent to the map screen as an extra, and the bundle it
            // returns is merged in onActivityResult.
            intent.putExtra("recordingData", ra.getRecordingData());
            startActivityForResult(intent, REQ_MAP);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);

        if( requestCode == REQ_MAP ){
            if( resultCode != Activity.RESULT_OK ){
                Log.e(TAG, "Unknown result from Amazon maps: " + resultCode);
            }
            else{
                Log.d(TAG, "Updating location data from amazon map activity.");
                Bundle newData = data.getBundleExtra("recordingData");
                RecorderActivity ra = (RecorderActivity) getActivity();
                Bundle recordingData = ra.getRecordingData();
                // putAll overwrites the keys the map screen returns and keeps all others; any
                // result other than RESULT_OK is only logged and changes nothing.
                recordingData.putAll(newData);
                refreshLocationLabel();
            }
        }
    }
}

package app.recorder;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zenvira.library.BackgroundTask;
import com.zenvira.library.Log;
import com.zenvira.library.helpers.TMAnalytics;
import com.zenvira.library.utils.Utils;
import com.zenvira.library.views.AutoResizeTextView;
import com.zenvira.whitenoise.common.DictionaryObject;
import com.zenvira.whitenoise.library.R;
import com.zenvira.whitenoise.library.SoundInfoUtils;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;
import com.zenvira.whitenoise.library.database.DBUtils;
import com.zenvira.whitenoise.library.database.WhiteNoiseDB;
import com.zenvira.whitenoise.library.database.model.SoundInfo;
import com.zenvira.whitenoise.library.database.model.SoundScene;
import com.zenvira.whitenoise.recorder.RecorderActivity;

import com.dd.plist.NSDictionary;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

/**
 * Hosts the label and description step of the recorder and saves the recording as an installed
 * scene. The fragment must be attached to a RecorderActivity, since every path casts the host to
 * it.
 */
public class RecorderDetailsFragment extends Fragment {

    private boolean descriptionEdited = false;
    /**
     * Set just before the fragment sets description text itself. The description watcher reads it
     * to avoid marking the field as user edited, then clears it after every change.
     */
    private boolean updatingText = false;
    /**
     * Blocks repeated Back and Next taps while a save is running. It is cleared when the
     * missing-label dialog is shown or when the async install finishes.
     */
    private boolean busy = false;
    private SoundScene scene = null;

    /**
     * A length of zero or less gives null, and callers then leave the field's filters unchanged.
     */
    private InputFilter[] createLengthFilter(int length) {
        if (length > 0) {
            return new InputFilter[]{new InputFilter.LengthFilter(length)};
        }
        return null;
    }

    private NSDictionary getRecordingData() {
        RecorderActivity recordActivity = (RecorderActivity)getActivity();
        return recordActivity.getMetadata();
    }

    private boolean isLocationEnabled() {
        // This always returns false, so the location group is always hidden and the location label
        // is never updated.
        return false;
    }

    private void updateLocationLabel() {
        View v = getView();
        if (v == null) {
            return;
        }

        if (!isLocationEnabled()) {
            // If location is disabled, do nothing and return.
            return;
        }

        RecorderActivity ra = (RecorderActivity) getActivity();

        String locationText = DictionaryObject.getStringForKey(ra.getMetadata(), "location");
        if (locationText == null || locationText.length() <= 0) {
            locationText = getString(R.string.recorder_no_location);
        }

        TextView locLockLabel = v.findViewById(R.id.LocationLabel);
        locLockLabel.setText(locationText);
    }

    private void restoreDescription() {
        View v = getView();
        if (v == null) {
            return ;
        }

        EditText titleEdit = v.findViewById(R.id.TitleField);
        EditText descEdit = v.findViewById(R.id.DescriptionField);

        if (titleEdit == null || descEdit == null) {
            return ;
        }

        // Fetch recording metadata.
        NSDictionary meta = getRecordingData();

        // Restore whether a user has freely edited the description field.
        descriptionEdited = DictionaryObject.getBoolForKey(meta, "descriptionEdited", false);
        Log.d("DetailsFragment", "Restored description edited property as: " + descriptionEdited);

        // If the user has not changed the description, generate a new one for them.
        if (!descriptionEdited) {
            // If we have label data, set the description edit to a good default.
            String label = DictionaryObject.getStringForKey(meta, "label");
            if (label != null && label.length() > 0) {
                String location = DictionaryObject.getStringForKey(meta, "location");

                // Get current date.
                DateFormat df = DateFormat.getDateInstance(DateFormat.FULL);
                // Uses today's date in the device's full locale format, not the recording date.
                String dateStr = df.format(new Date());

                // Go ahead and create a description.
                String defMsg;

                if (location != null && location.length() > 0) {
                    defMsg = String.format(getString(R.string.recorder_default_description_with_location), label, location, dateStr);
                } else {
                    defMsg = String.format(getString(R.string.recorder_default_description), label, dateStr);
                }

                // Set updating flag - this lets the text watcher know that we triggered
                // the change, so it won't falsely mark description as edited.
                updatingText = true;
                descEdit.setText(defMsg);
            }
        }
        else {
            // User edited description field. Validate it holds data, and treat this field as normal.
            String desc = DictionaryObject.getStringForKey(meta, "description");
            // An empty stored description leaves the field as it is.
            if (desc != null && desc.length() > 0) {
                updatingText = true;
                descEdit.setText(desc);
            }
        }
    }

    public void onBackClicked(View v) {
        if (busy) {
            Log.d("DetailsFragment", "Ignoring tap, busy = true");
            return ;
        }
        RecorderActivity recorderActivity = (RecorderActivity)getActivity();
        recorderActivity.onBack(v);
    }

    public void onLocationClicked(View v) {
    }

    /**
     * Returns true only once the save has started. The busy flag stays set until the install
     * callback runs.
     */
    public boolean onNextClicked(View v) {
        if (busy) {
            Log.d("DetailsFragment", "Ignoring tap, busy = true");
            return false;
        }

        busy = true;

        // In this screen, the user provides a label, and optional description.
        NSDictionary meta = getRecordingData();

        String label = DictionaryObject.getStringForKey(meta, "label");
        String description = DictionaryObject.getStringForKey(meta, "description");

        // A user may have added spaces to their label or description. Trim it off.
        if (label != null) {
            // A label of only spaces trims to empty and counts as missing.
            label = label.trim();
        }
        if (description != null) {
            description = description.trim();
        }

        // Save recording only if a label is present.
        if (label == null || label.length() <= 0) {
            Log.d("DetailsFragment", "No title found, showing error dialog.");

            // Show an error message to the user.
            AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
            ab.setTitle(getString(R.string.error));
            ab.setMessage(R.string.error_recorder_missing_title);
            ab.setPositiveButton(R.string.ok, null);
            ab.create().show();
            busy = false;
            return false;
        }

        RecorderActivity recorderActivity = (RecorderActivity)getActivity();
        recorderActivity.stopRecordingPlayback();

        SoundInfo sound = null;
        String uid = DictionaryObject.getStringForKey(meta, "uid");

        // Removed before the metadata keys are copied into the sound below, so the copy loop
        // cannot overwrite the uid chosen here.
        meta.remove("uid");
        // New recordings get scene version 2. Edits keep the existing scene's version, or 0 if it
        // has none.
        int version = 2;

        if (uid == null || uid.length() == 0) {
            Log.d("DetailsFragment", "No uid found, generating new uid...");
            uid = Utils.genUUID();
        }

        // For editing operations, we need to keep the scene version, original uid, and original sounds.
        if (scene != null) {
            version = scene.getDataInt("version", 0);
            // When editing, the existing scene's uid always wins over the metadata uid, so the
            // files and scene entry keep their identity.
            uid = scene.uid;

            List<SoundInfo> sounds = WhiteNoiseDB.sharedInstance().getSounds(scene);
            if (sounds.size() > 0) {
                // Only the first sound of an edited scene is reused. Its other fields are kept
                // unless they are set below.
                sound = sounds.get(0);
            }
        }

        if (sound == null) {
            // Create the sound.
            sound = SoundInfoUtils.createNewSoundInfo(recorderActivity, "recorder");
        }

        sound.uid = uid;
        sound.setData("uid", uid);

        // Save label to sound info.
        sound.name = label;
        sound.setData("label", label);

        // Save description.
        sound.description = description;
        sound.setData("description", description);

        // Recording file name is derived from the uid.
        sound.filename =  "." + sound.uid;
        sound.setData("filename", sound.filename);

        // Recorded meta data.
        String[] metaKeys = meta.allKeys();
        // Every remaining metadata key except label and description is copied over, and later
        // setData calls for the same key win.
        for (String k : metaKeys) {
            if (k.equals("label") || k.equals("description")) {
                continue;
            }
            sound.setData(k, meta.get(k));
        }

        // User description edited.
        sound.setData("descriptionEdited", descriptionEdited);

        // Copy the created date to the date key.
        sound.setData("date", sound.created);

        // Set the last updated date.
        sound.updated = DBUtils.getNowSqlDateString();

        // Used to build title text per-language.
        if (!sound.dataContains("language")) {
            String lang = Utils.getCurrentLanguageId();
            if (!lang.isEmpty()) {
                sound.setData("language", lang);
            }
        }

        // Finalize recording (move to sound uid)
        String tempRecordingPath = Utils.getDataDirWithFile(recorderActivity, "recording.wnd");
        String finalRecordingPath = Utils.getDataDirWithFile(recorderActivity, sound.filename + ".wnd");

        if (Utils.fileExists(tempRecordingPath)) {
            // A failed move is logged and the save stops, keeping the temp recording.
            if (!Utils.fileMove(tempRecordingPath, finalRecordingPath)) {
                // Fail.
                Log.e("DetailsFragment", "Failed to copy recording to final directory!");
                busy = false;
                return false;
            }
            else {
                Log.d("DetailsFragment", "Copied sound to " + finalRecordingPath);
            }
        } else {
            Log.d("DetailsFragment", "No recording found, skipping copy.");
        }

        // Ensure photo cache is deleted, if any.
        SoundInfoUtils.removeCachedImages(recorderActivity, sound.filename);

        // Recording photo.
        tempRecordingPath = Utils.getDataDirWithFile(recorderActivity, "recording.jpg");
        finalRecordingPath = Utils.getDataDirWithFile(recorderActivity, sound.filename + ".jpg");
        if (Utils.fileExists(tempRecordingPath)) {
            if (!Utils.fileMove(tempRecordingPath, finalRecordingPath)) {
                // Fail.
                Log.e("DetailsFragment", "Failed to copy photo to final directory!");
            }
            else {
                Log.d("DetailsFragment", "Copied photo to " + finalRecordingPath);
            }
        }
        else {
            Log.d("DetailsFragment", "No recording photo found, skipping copy.");
        }

        // Prepare a scene for this sound we created.
        final SoundScene soundScene = new SoundScene(sound);
        soundScene.setData("version", version);

        // Finalize scene and cleanup.
        final RecorderActivity activity = recorderActivity;
        // Temp files are deleted and the activity is finished only after the install completes.
        WhiteNoiseEngine.sharedInstance(activity).installSceneAsync(soundScene, true, new BackgroundTask.Callback() {
            @Override
            public void onTaskCompleted() {
                // Record a debug log that a recording was saved with sound meta data.
                TMAnalytics.logEvent("recorder", "sound_saved", "");
                Log.d("DetailsFragment", "SHARE DEBUG: Saved recording with data:\n" + soundScene.export());


                activity.deleteTempSounds();
                activity.deleteTempPhotos();
                activity.finish();

                // Cleared last. The activity is already finishing, so any further taps are ignored
                // until then.
                busy = false;
            }
        });

        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate views from resources.
        LinearLayout group = (LinearLayout)inflater.inflate(R.layout.recorder_details, container, false);

        // Reference common views.
        EditText titleEdit = group.findViewById(R.id.TitleField);
        EditText descEdit = group.findViewById(R.id.DescriptionField);

        // Set min size on auto resized label
        AutoResizeTextView autoLabel = group.findViewById(R.id.TipLabel);
        autoLabel.setMinTextSize(12.0F);

        // Fetch recording metadata.
        NSDictionary meta = getRecordingData();

        // If a label was stored, set it in our label field.
        String titleText = DictionaryObject.getStringForKey(meta, "label");
        // Text is set before the watchers are attached, so this initial fill does not write
        // metadata or mark the description as edited.
        if (titleText != null) {
            titleEdit.setText(titleText);
        }
        String descText = DictionaryObject.getStringForKey(meta, "description");
        if (descText != null) {
            descEdit.setText(descText);
        }

        InputFilter[] titleFilters = createLengthFilter(64);
        if (titleFilters != null) titleEdit.setFilters(titleFilters);

        titleEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // count is the number of characters inserted in this change. An insert of more
                // than 64 is not stored and does not regenerate the description.
                if (count > 64) {
                    // User tried to enter more than 64 chars.
                    // Ensure they don't by cancelling here.
                    return;
                }
                NSDictionary metadata = getRecordingData();
                metadata.put("label", s.toString());

                // Update description field if it hasn't been edited by the user.
                if (!descriptionEdited) {
                    // While the user has not edited the description, each title change rebuilds
                    // the default description from the new label.
                    updatingText = true;
                    restoreDescription();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        InputFilter[] descFilters = createLengthFilter(1024);
        if (descFilters != null) descEdit.setFilters(descFilters);
        descEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (count > 1024) {
                    // User tried to enter more than 1024 characters.
                    // Ensure they don't by cancelling here.
                    return ;
                }
                NSDictionary metadata = getRecordingData();
                String newDesc = s.toString();
                metadata.put("description", newDesc);

                // If this change is due to a title change, we do not mark the description as edited.
                if (!updatingText) {
                    descriptionEdited = newDesc.length() > 0;
                    metadata.put("descriptionEdited", descriptionEdited);
                }
                updatingText = false;
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Back/Next
        Button backButton = group.findViewById(R.id.BackButton);
        backButton.setOnClickListener(this::onBackClicked);
        Button nextButton = group.findViewById(R.id.NextButton);
        nextButton.setOnClickListener(this::onNextClicked);

        // Location button.
        RelativeLayout locationGroup = group.findViewById(R.id.LocationGroup);
        if (isLocationEnabled()) {
            locationGroup.setVisibility(View.VISIBLE);
            Button locButton = group.findViewById(R.id.LocationButton);
            locButton.setOnClickListener(this::onLocationClicked);
        } else {
            // Hide this UI group if the location is disabled.
            locationGroup.setVisibility(View.GONE);
        }


        // Set screen title.
        String titleLabel = getString(R.string.sound_details);
        TextView titleTextView = group.findViewById(R.id.TitleLabel);
        titleTextView.setText(titleLabel);

        return group;
    }


    @Override
    public void onStart() {
        super.onStart();

        // Re-Initialize data.
        RecorderActivity recorderActivity = (RecorderActivity)getActivity();
        Log.d("DetailsFragment", "DetailsFragment started. Recording exists= " + Utils.fileExists(Utils.getDataDirWithFile(recorderActivity, "recording.wnd")));

        // Fetch the sound we are editing.
        scene = recorderActivity.getScene();

        // Update the description.
        restoreDescription();
        // Update location label.
        updateLocationLabel();

        TMAnalytics.setCurrentScreen("Recorder: Details");
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {
            // Restore description again when fragment becomes the active page in the pager.
            restoreDescription();
        }
    }

}

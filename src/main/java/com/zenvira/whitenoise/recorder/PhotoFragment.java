/*
 * Lets the user attach one photo to a recording, taken with the camera or picked from the gallery,
 * and shows it in a PhotoView where a focus point is chosen. A tap on the view launches a source
 * and sets busy. onActivityResult (request 100 for the camera, 101 for the gallery) stages the
 * image as recording_temp.jpg in the data directory. loadSavedPhoto then decodes it scaled to the
 * view and moves it to recording.jpg. Loading also runs on each PhotoView layout change, because
 * decoding needs the view's measured size. Focus coordinates are kept in the RecorderActivity's
 * metadata, and a local broadcast registered between onStart and onStop resets the view to its
 * default image.
 */
package com.zenvira.whitenoise.recorder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dd.plist.NSDictionary;
import com.zenvira.library.Log;
import com.zenvira.library.helpers.TMAnalytics;
import com.zenvira.library.utils.ImageUtils;
import com.zenvira.library.utils.Utils;
import com.zenvira.library.views.AutoResizeTextView;
import com.zenvira.whitenoise.common.DictionaryObject;
import com.zenvira.whitenoise.library.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class PhotoFragment extends Fragment {

    /**
     * True from launching a photo source until its result or failure is handled; while set, taps,
     * Back, Next and layout-triggered reloads are ignored.
     */
    private boolean busy = false;
    /**
     * Created and registered in onStart and unregistered in onStop, so it only receives while the
     * fragment is started.
     */
    private BroadcastReceiver resetReceiver;

    /**
     * Moves the file at imagePath into the data directory as recording_temp.jpg, the staging name
     * loadSavedPhoto falls back to; a null or empty path, a failed move and any exception are only
     * logged.
     */
    private void moveToTempPhoto(String imagePath) {
        if (imagePath == null || imagePath.length() <= 0) {
            Log.e("PhotoFragment", "Failed to copy photo: invalid path");
            return;
        }

        try {
            if (!Utils.fileMove(imagePath, Utils.getDataDirWithFile(getActivity(), "recording_temp.jpg"))) {
                Log.e("PhotoFragment", "Failed to move image file!");
            }
        } catch (Exception e) {
            Log.e("PhotoFragment", "Failed to copy photo: " + e.getMessage());
        }
    }

    /**
     * Copies the gallery content behind the Uri into recording_temp.jpg through the
     * ContentResolver; when the copy fails the partial destination is removed, so hasSavedPhoto
     * does not count a broken file.
     */
    private void copyUriToTempPhoto(Uri selectedImage) {
        if (selectedImage == null) {
            Log.e("PhotoFragment", "Failed to copy photo: invalid uri.");
            return;
        }

        try {
            ContentResolver cr = getActivity().getContentResolver();
            InputStream is = cr.openInputStream(selectedImage);
            // openInputStream can return null; nothing is copied then, and the caller finds no
            // saved photo.
            if(is == null) {
                Log.e("PhotoFragment", "Failed to open input stream to uri: " + selectedImage);
                return;
            }

            String dstPath = Utils.getDataDirWithFile(getActivity(), "recording_temp.jpg");
            if(!Utils.copyStream(is, dstPath)) {
                Utils.fileRemove(dstPath);
            }
            is.close();

        } catch (Exception e) {
            Log.e("PhotoFragment", "Failed to copy photo: " + e.getMessage());
        }
    }

    /**
     * Runs the activity's deleteTempPhotos before creating recording_temp.jpg; createNewFile
     * returns false if that file still exists, and then null is returned and the camera launch
     * reports failure.
     */
    private File createTempPhotoFile() throws IOException {
        resetActivityState();

        String tmpDataFile = resolveDataFile("recording_temp.jpg");
        File file = new File(tmpDataFile);

        boolean success = file.createNewFile();
        if (!success) {
            Log.e("PhotoFragment", "Failed to create temporary image file.");
            return null;
        }
        return file;
    }

    /**
     * Shows errMsg, or the generic unknown-error string when it is null or empty, then resets
     * activity state and clears busy so the photo view accepts taps again.
     */
    private void handleCameraFailure(String errMsg) {
        if(errMsg == null || errMsg.length() == 0)
            errMsg = getString(R.string.error_unknown);
        showError(errMsg);
        resetActivityState();
        busy = false;
    }

    /**
     * Returns an empty string rather than a path for a null or empty name, which moveToTempPhoto
     * rejects as invalid.
     */
    private String resolveDataFile(String name) {
        return name != null && name.length() != 0 ? Utils.getDataDirWithFile(getActivity(), name) : "";
    }

    /**
     * A back or a front camera is enough to offer the take-or-choose dialog; with neither, a tap
     * goes straight to the gallery.
     */
    private boolean hasCameraHardware() {
        PackageManager pm = getActivity().getPackageManager();
        boolean backCamera = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);
        boolean frontCamera = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
        return (backCamera || frontCamera);
    }

    /**
     * Either the final recording.jpg or the staged recording_temp.jpg counts, so a photo still
     * waiting to be loaded already blocks new picks.
     */
    private boolean hasSavedPhoto() {
        String path = Utils.getDataDirWithFile(getActivity(), "recording.jpg");
        String tmpPath = Utils.getDataDirWithFile(getActivity(), "recording_temp.jpg");
        return Utils.fileExists(path) || Utils.fileExists(tmpPath);
    }

    /**
     * Prefers recording.jpg over recording_temp.jpg, decodes it downsampled to the PhotoView's
     * size, and on success moves it to recording.jpg so later loads find it under the final name.
     */
    private void loadSavedPhoto() {
        String tmpPhotoPath = Utils.getDataDirWithFile(getActivity(), "recording_temp.jpg");
        String photoPath = Utils.getDataDirWithFile(getActivity(), "recording.jpg");

        String targetPath = null;
        File targetFile = new File(photoPath);
        File temporaryFile = new File(tmpPhotoPath);
        if(targetFile.exists()) {
            Log.d("PhotoFragment", "Found a recording image, attempting to load it.");
            targetPath = photoPath;
        } else if(temporaryFile.exists()) {
            Log.d("PhotoFragment", "Found a temporary image, attempting to load it.");
            targetPath = tmpPhotoPath;
        }

        if(targetPath == null) {
            Log.d("PhotoFragment", "No temporary or recording images found.");
            return;
        }

        // Without a view there is nothing to draw into; the file stays on disk and onLayoutChanged
        // loads it once the view exists.
        final View view = getView();
        if(view == null) {
            Log.d("PhotoFragment", "View not yet loaded");
            return;
        }
        final PhotoView photoView = view.findViewById(R.id.PhotoView);
        final TextView titleLabel = view.findViewById(R.id.TitleLabel);
        final TextView tipLabel = view.findViewById(R.id.TipLabel);

        int reqWidth = photoView.getWidth();
        int reqHeight = photoView.getHeight();
        // A PhotoView not yet laid out has zero width or height, and dividing by it would throw,
        // so decoding waits for a later layout change.
        if(reqWidth > 0 && reqHeight > 0) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the image dimensions and allocates no pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(targetPath, options);
            int actWidth = options.outWidth;
            int actHeight = options.outHeight;
            // Example: a 4000x3000 photo in a 1000x800 view gives min(4, 3) = 3; taking the
            // smaller ratio keeps both sides at least as large as the view. A photo smaller than
            // the view gives 0, which decodes at full size.
            int inSampleSize = Math.min(actWidth / reqWidth, actHeight / reqHeight);

            options.inJustDecodeBounds = false;
            options.inSampleSize = inSampleSize;
            options.inPurgeable = true;

            Bitmap image = BitmapFactory.decodeFile(targetPath, options);
            if(image != null) {
                titleLabel.setText(getString(R.string.recorder_set_focus));
                tipLabel.setText(R.string.recorder_set_focus_tip);
                photoView.setCrosshairHidden(false);
                photoView.setImageBitmap(ImageUtils.rotateBitmapIfNeeded(targetPath, image));
                Log.d("PhotoFragment", "Loaded photo to image view successfully.");
                // Promotes a staged temp file to recording.jpg; when the loaded file was already
                // recording.jpg, source and destination are the same path.
                Utils.fileMove(targetPath, photoPath);
            } else {
                Log.d("PhotoFragment", "Failed to load photo at path: " + targetPath);
                showError(getString(R.string.error_recorder_photo_failed));
                // The file that failed to load and the temporary file are removed. This lets
                // hasSavedPhoto become false again so the user can pick another photo.
                Utils.fileRemove(tmpPhotoPath);
                Utils.fileRemove(targetPath);
            }
        } else {
            Log.d("PhotoFragment", "View not yet measured.");
        }
    }

    /**
     * getActivity is null while the fragment is detached, so the delete is skipped instead of
     * throwing.
     */
    private void resetActivityState() {
        RecorderActivity activity = (RecorderActivity)getActivity();
        if(activity != null) {
            activity.deleteTempPhotos();
        }
    }

    private void showError(String message) {
        AlertDialog.Builder dlg = new AlertDialog.Builder(getActivity());
        dlg.setTitle(getString(R.string.error));
        dlg.setMessage(message);
        dlg.setPositiveButton(R.string.ok, null);
        dlg.create().show();
    }

    /**
     * With camera true this launches capture into a FileProvider Uri under request code 100; with
     * false it opens the gallery picker under 101. busy is set before either launch and is cleared
     * by onActivityResult, or by handleCameraFailure on any camera setup error.
     */
    private void launchPhotoSource(boolean camera) {

        Context ctx = getActivity();
        if(ctx == null) return;

        busy = true;
        if(camera) {
            Log.d("PhotoFragment", "Starting up camera...");

            try {
                File cameraTempFile = createTempPhotoFile();
                if(cameraTempFile != null && cameraTempFile.exists()) {

                    // The authority is the package name plus .fileprovider and must match a
                    // provider declared by the app; the camera app writes through this content Uri
                    // rather than a raw file path.
                    Uri fileUri = FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".fileprovider", cameraTempFile);
                    if(fileUri != null) {

                        // When Utils.isAmazon() is true, write access to the Uri is also granted
                        // through Utils to installed apps before the capture intent is sent.
                        if(Utils.isAmazon()) {
                            Utils.grantUriPermissionToInstalledApps(ctx, fileUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        }

                        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // With EXTRA_OUTPUT set, the image is written to recording_temp.jpg
                        // instead of coming back in the result intent, which is why the camera
                        // result reads the file and ignores data.
                        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
                        startActivityForResult(cameraIntent, 100);
                    } else {
                        Log.e("PhotoFragment", "Failed to get FileProvider Uri for temporary photo file.");
                        handleCameraFailure(getString(R.string.error_recorder_camera_failed));
                    }

                } else {
                    Log.e("PhotoFragment", "Failed to create temporary photo file for camera.");
                    handleCameraFailure(getString(R.string.error_recorder_camera_failed));
                }
            } catch (Exception e) {
                Log.e("PhotoFragment", "Failed to create temporary image file: " + e.getMessage());
                handleCameraFailure(getString(R.string.error_recorder_camera_failed));
            }

        } else {
            Log.d("PhotoFragment", "Starting up photo gallery...");

            Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
            photoPickerIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            // EXTRA_LOCAL_ONLY asks the picker for images already on the device.
            photoPickerIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            startActivityForResult(photoPickerIntent, 101);
        }

    }

    /**
     * Handles the RESET_PHOTO broadcast: runs the activity's deleteTempPhotos, then restores the
     * default image, hides the crosshair, centres focus at (0.5, 0.5) and shows the add-photo
     * labels.
     */
    public void resetPhoto() {
        Log.d("PhotoFragment", "Reset photo");
        RecorderActivity activity = (RecorderActivity)getActivity();
        activity.deleteTempPhotos();

        View view = getView();
        if(view != null) {
            PhotoView photoView = view.findViewById(R.id.PhotoView);
            TextView titleLabel = view.findViewById(R.id.TitleLabel);
            TextView tipLabel = view.findViewById(R.id.TipLabel);

            photoView.setCrosshairHidden(true);
            photoView.setImageResource(R.drawable.recording_default);
            photoView.setFocusX(0.5f);
            photoView.setFocusY(0.5f);
            titleLabel.setText(getString(R.string.recorder_add_photo));
            tipLabel.setText(R.string.recorder_add_photo_tip);
        }
    }

    /**
     * Every request code, including ones not handled here, ends by clearing busy.
     */
    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);

        Log.d("PhotoFragment", "OnActivityResult reqCode = " + reqCode + " resultCode = " + resultCode + " recording exists= " + Utils.fileExists(Utils.getDataDirWithFile(getActivity(), "recording.wnd")));

        if(reqCode == 100) {
            if(resultCode == Activity.RESULT_OK) {
                Log.d("PhotoFragment", "Camera captured photo successfully.");
                // The camera wrote to recording_temp.jpg through the Uri from launchPhotoSource,
                // so that same path is passed to moveToTempPhoto before loading.
                String srcFile = resolveDataFile("recording_temp.jpg");
                moveToTempPhoto(srcFile);
                loadSavedPhoto();
                TMAnalytics.logEvent("recorder", "photo_updated", "");
            } else if(resultCode == Activity.RESULT_CANCELED) {
                Log.d("PhotoFragment", "User canceled camera capture.");
                // createTempPhotoFile already made an empty recording_temp.jpg, which
                // hasSavedPhoto would count, and the activity's deleteTempPhotos runs here on
                // cancel.
                resetActivityState();
            } else {
                Log.e("PhotoFragment", "Failed to capture photo with camera!");
                showError(getString(R.string.error_recorder_photo_failed));
                resetActivityState();
            }
        } else if(reqCode == 101) {
            if(resultCode == Activity.RESULT_OK) {
                // A null intent or Uri still reaches copyUriToTempPhoto, which logs it and copies
                // nothing.
                Uri uri = data != null ? data.getData() : null;
                copyUriToTempPhoto(uri);
                // Success is judged by whether a photo file now exists, because copyUriToTempPhoto
                // only logs its failures.
                if(hasSavedPhoto()) {
                    loadSavedPhoto();
                    Log.d("PhotoFragment", "Gallery selected photo with URI: " + uri);
                    TMAnalytics.logEvent("recorder", "photo_updated", "");
                } else {
                    showError(getString(R.string.error_recorder_photo_failed));
                }
            } else if(resultCode == Activity.RESULT_CANCELED) {
                Log.d("PhotoFragment", "User canceled photo selection.");
                resetActivityState();
            } else {
                Log.e("PhotoFragment", "Failed to get photo from gallery.");
                showError(getString(R.string.error_recorder_photo_failed));
                resetActivityState();
            }
        }

        busy = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        LinearLayout parentView = (LinearLayout)inflater.inflate(R.layout.recorder_photo, parent, false);

        final PhotoView photoView = parentView.findViewById(R.id.PhotoView);
        final AutoResizeTextView tipLabel = parentView.findViewById(R.id.TipLabel);
        tipLabel.setMinTextSize(12);

        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(busy) {
                    Log.d("PhotoFragment", "Ignoring click, busy = true");
                    return;
                }

                // Once either photo file exists, taps do nothing, so choosing another photo
                // depends on those files being removed first.
                if(hasSavedPhoto()) {
                    Log.d("PhotoFragment", "Ignoring click, have photo.");
                    return;
                }

                boolean hasCamera = hasCameraHardware();
                if(hasCamera) {
                    AlertDialog.Builder popup = new AlertDialog.Builder(getActivity());
                    popup.setTitle(R.string.recorder_add_photo);
                    CharSequence[] items = { getString(R.string.recorder_photo_option_take), getString(R.string.recorder_photo_option_choose) };
                    popup.setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Item 0 is the take-photo option, so which == 0 selects the camera
                            // and 1 the gallery.
                            launchPhotoSource(which == 0);
                            dialog.dismiss();
                        }
                    });

                    AlertDialog dialog = popup.create();
                    dialog.show();

                } else {
                    launchPhotoSource(false);
                }
            }
        });
        photoView.setPhotoUpdateListener(new PhotoView.PhotoUpdateListener() {
            @Override
            public void onLayoutChanged() {

                if(busy) {
                    Log.d("PhotoFragment", "Ignoring layout change, busy loading photo.");
                    return;
                }

                // Restores the saved focus from the activity's metadata, defaulting to the centre
                // 0.5 when a key is missing, then loads the photo now that PhotoView has a
                // measured size.
                RecorderActivity activity = (RecorderActivity) getActivity();
                NSDictionary metadata = activity.getMetadata();
                float focusX = DictionaryObject.getFloatForKey(metadata, "focusX", 0.5f);
                float focusY = DictionaryObject.getFloatForKey(metadata, "focusY", 0.5f);
                photoView.setFocusX(focusX);
                photoView.setFocusY(focusY);
                loadSavedPhoto();
            }

            @Override
            public void onFocusChanged(float focusX, float focusY) {
                // Only logs here: unlike the other handlers it does not return, so focus is stored
                // even while busy.
                if(busy) {
                    Log.d("PhotoFragment", "Ignoring focus change, busy loading photo.");
                }
                RecorderActivity activity = (RecorderActivity)getActivity();
                NSDictionary metadata = activity.getMetadata();
                // Focus is stored as floats under focusX and focusY, the same keys onLayoutChanged
                // reads back.
                metadata.put("focusX", focusX);
                metadata.put("focusY", focusY);
            }
        });

        Button backButton = parentView.findViewById(R.id.BackButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(busy) {
                    Log.d("PhotoFragment", "Ignoring tap, busy=true");
                    return;
                }
                RecorderActivity activity = (RecorderActivity)getActivity();
                activity.goBack();
            }
        });

        Button nextButton = parentView.findViewById(R.id.NextButton);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(busy) {
                    Log.d("PhotoFragment", "Ignoring tap, busy=true");
                    return;
                }
                RecorderActivity activity = (RecorderActivity)getActivity();
                activity.goNextPage();
            }
        });

        TextView titleLabel = parentView.findViewById(R.id.TitleLabel);
        titleLabel.setText(getString(R.string.recorder_add_photo));

        return parentView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();

        // A new receiver is built on every start, and the action is compared case-insensitively.
        final LocalBroadcastManager mgr = LocalBroadcastManager.getInstance(getActivity());
        resetReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if(action != null && action.equalsIgnoreCase("com.zenvira.recorder.RESET_PHOTO")) {
                    resetPhoto();
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.zenvira.recorder.RESET_PHOTO");
        mgr.registerReceiver(resetReceiver, filter);

        Log.d("PhotoFragment", "PhotoFragment started. Recording exists= " + Utils.fileExists(Utils.getDataDirWithFile(getActivity(), "recording.wnd")));
        TMAnalytics.setCurrentScreen("Recorder: Photo");
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager mgr = LocalBroadcastManager.getInstance(getActivity());
        // Unregisters the receiver created in onStart, so reset broadcasts sent while the fragment
        // is stopped do not reach it.
        mgr.unregisterReceiver(resetReceiver);
    }
}

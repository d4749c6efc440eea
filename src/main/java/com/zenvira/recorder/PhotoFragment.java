/*
 * Lets the user attach a photo to a recording, either from a camera app or from the gallery, and
 * choose a focus point on it. A tap on the PhotoView opens the picker. onActivityResult copies the
 * result into recording_temp.jpg in the data directory. loadImage then decodes it at reduced size,
 * rotates it by its EXIF orientation, shows it and moves it to recording.jpg. The focus point is
 * kept as strings in the activity's recording data bundle. A local RESET_PHOTO broadcast, listened
 * for between onStart and onStop, clears the photo.
 */
package com.zenvira.recorder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.zenvira.library.AutoResizeTextView;
import com.zenvira.library.GAHelper;
import com.zenvira.library.Log;
import com.zenvira.library.Utils;
import com.zenvira.whitenoisebase.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class PhotoFragment extends SherlockFragment  {
	public static final String TAG = "PhotoFragment";
	/**
	 * Request codes passed to startActivityForResult, so onActivityResult can tell a camera result
	 * from a gallery result.
	 */
	public static final int REQUEST_CAMERA = 100;
	public static final int REQUEST_GALLERY = 101;
	
	/**
	 * Set to true only while onActivityResult handles a result; the photo, back and next click
	 * handlers return early while it is set.
	 */
	private boolean _busy = false;
	
	/**
	 * Created in onStart and kept here so that onStop unregisters the same instance it registered.
	 */
	private BroadcastReceiver _resetReceiver;
	
	/**
	 * A front camera alone counts, so the take-or-choose dialog appears if either feature is
	 * reported; otherwise the gallery opens directly.
	 */
	private boolean hasCamera() {
		Context ctx = getActivity();
		PackageManager pm = ctx.getPackageManager();
		boolean rearCamera = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);
		boolean frontCamera = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
		return (rearCamera || frontCamera);
	}
	
	private void showDialog(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Error");
		builder.setMessage(message);
		builder.setNeutralButton(android.R.string.ok, null);
		AlertDialog dlg = builder.create();
		dlg.show();		
	}
	
	/**
	 * Either file counts as having a photo, so taps on the image do nothing until resetPhoto
	 * removes the files.
	 */
	private boolean havePhoto() {
		String realPath = Utils.getDataDirWithFile(getActivity(), "recording.jpg");	
		String tempPath = Utils.getDataDirWithFile(getActivity(), "recording_temp.jpg");
		return (Utils.fileExists(realPath) || Utils.fileExists(tempPath));
	}
	
	/**
	 * A missing orientation tag yields -1 and the bitmap is returned untouched. A tag with any
	 * other value, such as normal, keeps degree 0 and still builds an unrotated copy. Example:
	 * ROTATE_90 on a 400x300 bitmap gives 300x400. Any exception is logged and the original bitmap
	 * is returned.
	 */
	private Bitmap rotateBitmapIfNeeded(String path, Bitmap bm) {
		try {
			ExifInterface exif = new ExifInterface(path);
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
			Bitmap rotatedBitmap = null;
			if(orientation != -1)
			{
				int degree = 0;
				switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					degree = 90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					degree = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					degree = 270;
					break;
				}				
				
				Matrix matrix = new Matrix();			
				matrix.postRotate(degree);
				rotatedBitmap = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
				bm = rotatedBitmap;
			}
		}
		catch(Exception e) {
			Log.e(TAG, "Failed to create rotated bitmap: " + e.getMessage());
		}
		return bm;
	}
	
	/**
	 * Prefers recording.jpg over the temp file. It returns quietly while the view is missing or
	 * unmeasured, and onLayoutChanged calls it again once the view has a size.
	 */
	private void loadImage() {
		String tempPath = Utils.getDataDirWithFile(getActivity(), "recording_temp.jpg");	
		String realPath = Utils.getDataDirWithFile(getActivity(), "recording.jpg");
		File photoFile = new File(realPath);
		File tempFile = new File(tempPath);
		
		String photoPath = null;
		if(photoFile.exists()) {
			Log.d(TAG, "Found a recording image, attempting to load it.");
			photoPath = realPath;
		}
		else if(tempFile.exists()) {
			Log.d(TAG, "Found a temporary image, attempting to load it.");
			photoPath = tempPath;
		}
		
		if(photoPath == null) {
			Log.d(TAG, "No temporary or recording images found.");
			return;
		}
		
		View root = getView();
		if(root == null) {
			Log.d(TAG, "View not yet loaded");
			return;
		}
		
		PhotoView iv = (PhotoView)root.findViewById(R.id.PhotoView);
		TextView titleView = (TextView)root.findViewById(R.id.TitleLabel);
		TextView tipView = (TextView)root.findViewById(R.id.TipLabel);
		    
	    // Get the dimensions of the View
	    int targetW = iv.getWidth();
	    int targetH = iv.getHeight();	    

	    // Width and height are zero before layout; this check also keeps the divisions below from
	    // dividing by zero.
	    if(targetW <= 0 || targetH <= 0) {
	    	Log.d(TAG, "View not yet measured.");
	    	return;
	    }
	    
	    // Get the dimensions of the bitmap
	    BitmapFactory.Options bmOptions = new BitmapFactory.Options();
	    bmOptions.inJustDecodeBounds = true;
	    // With inJustDecodeBounds set, only the header is read: no bitmap is returned and outWidth
	    // and outHeight are filled in.
	    BitmapFactory.decodeFile(photoPath, bmOptions);
	    int photoW = bmOptions.outWidth;
	    int photoH = bmOptions.outHeight;
	        
	    // Determine how much to scale down the image
	    int scaleFactor = Math.min(photoW/targetW, photoH/targetH);       

	    // Decode the image file into a Bitmap sized to fill the View
	    bmOptions.inJustDecodeBounds = false;
	    bmOptions.inSampleSize = scaleFactor;
	    bmOptions.inPurgeable = true;
	    
	    Bitmap bitmap = BitmapFactory.decodeFile(photoPath, bmOptions);
	    if(bitmap != null) {
	    	titleView.setText(R.string.recorder_focal_title);
	    	tipView.setText(R.string.recorder_focal_tip);
	    	// The crosshair only appears once a photo has decoded; resetPhoto hides it again.
	    	iv.setCrosshairHidden(false);	    	
	    	// Rotation runs on the already downsampled bitmap, but the EXIF tag is read from the
	    	// file on disk.
	    	bitmap = rotateBitmapIfNeeded(photoPath, bitmap);
	    	
	    	iv.setImageBitmap(bitmap);
	    	Log.d(TAG, "Loaded photo to image view successfully.");
	    }
	    else {
	    	// Decoding returned null, so the file could not be read as an image.
	    	showDialog("There was a problem loading the photo. Please try again.");
	    	// Removing the file that failed to load and the temp file lets havePhoto report false,
	    	// so the next tap can pick a photo again.
	    	Utils.fileRemove(tempPath);
	    	Utils.fileRemove(photoPath);
	    	return;
	    }
    
	    // Moves the loaded file to recording.jpg so that later loads take the first branch.
	    Utils.fileMove(photoPath, realPath);	    
	}
	
	/**
	 * Uses the app's external files directory rather than Utils.getDataDirWithFile; it gives the
	 * file the camera app writes into.
	 */
	private String getPhotoPath(String fileName) {
		Context ctx = getActivity();
		String path = ctx.getExternalFilesDir(null).getAbsolutePath() + File.separator + fileName;		
		return path;
	}
	
	/**
	 * Getting the activity may return null once the fragment is detached, so nothing is removed
	 * then.
	 */
	private void removeImageFiles() {
		RecorderActivity ra = (RecorderActivity)getActivity();
		if(ra != null) {
			ra.removePhotoFiles();
		}
	}
	
	/**
	 * Clears any earlier photo files first, then creates an empty target file. It returns null
	 * when createNewFile reports that the file already exists, and the caller shows an error.
	 */
	private File createImageFile() throws IOException {
		removeImageFiles();
		
		String path = getPhotoPath("recording_temp.jpg");
		File imageFile = new File(path);
		if(imageFile.createNewFile()) {
		    return imageFile;
		}
		else {
			Log.e(TAG, "Failed to create temporary image file.");
			return null;
		}
	}
	
	private void showImagePicker(boolean useCamera) {
		
		if(useCamera) {
			Log.d(TAG, "Starting up camera...");
			
			try {
			    // Create the File where the photo should go
			    File photoFile = createImageFile();
			    
			    if (photoFile != null) {
			        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			        // EXTRA_OUTPUT has the camera app write the full image to this file, so the
			        // result intent's data is not read for camera requests.
			        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
			        startActivityForResult(cameraIntent, REQUEST_CAMERA);
			    }
			    else {
			    	showDialog("There was a problem starting the camera. Please try again.");
			    }
			} catch (Exception ex) {
			    // Error occurred while creating the File
				Log.e(TAG, "Failed to create temporary image file: " + ex.getMessage());
				showDialog("There was a problem starting the camera. Please try again.");
			}
		}
		else {
			Log.d(TAG, "Starting up photo gallery...");
			
			Intent galleryIntent = new Intent(Intent.ACTION_PICK,
	                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);	 
			
			galleryIntent.setType("image/*");
			// Asks the picker for content stored on the device only.
			galleryIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
			startActivityForResult(galleryIntent, REQUEST_GALLERY);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Unlike removeImageFiles, this calls the activity without a null check. The view updates are
	 * skipped when the view has been destroyed. Focus returns to the centre, 0.5, the same default
	 * onLayoutChanged uses.
	 */
	public void resetPhoto() {
		Log.d(TAG, "Reset photo");
		
		RecorderActivity ra = (RecorderActivity)getActivity();
		ra.removePhotoFiles();
		
		View root = getView();
		if(root != null) {

			PhotoView pv = (PhotoView)root.findViewById(R.id.PhotoView);
			TextView titleView = (TextView)root.findViewById(R.id.TitleLabel);
			TextView tipView = (TextView)root.findViewById(R.id.TipLabel);
			
			pv.setCrosshairHidden(true);
			pv.setImageResource(R.drawable.recording_default);
			pv.setFocusX(0.5f);
			pv.setFocusY(0.5f);
			
			titleView.setText(R.string.recorder_photo_title);
			tipView.setText(R.string.recorder_photo_tip);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout root = (LinearLayout)inflater.inflate(R.layout.recorder_photo, container, false);
		final PhotoView iv = (PhotoView)root.findViewById(R.id.PhotoView);	
		
		AutoResizeTextView tipLabel = (AutoResizeTextView)root.findViewById(R.id.TipLabel);
		tipLabel.setMinTextSize(12.0f);
		
		iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checks run in this order: a busy flag, an existing photo, then whether a camera
				// exists to offer.
				if(_busy) {
					Log.d(TAG, "Ignoring click, busy = true");
					return;
				}
				
				if(havePhoto()) {
					Log.d(TAG, "Ignoring click, have photo.");
					return;
				}
				
				if(hasCamera()) {
				
					AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
					ab.setTitle(R.string.photo_dialog_title);
					
					String takePhoto = getString(R.string.take_photo);
					String choosePhoto = getString(R.string.choose_photo);
					
					CharSequence[] cs = new CharSequence[]{ takePhoto, choosePhoto };
					ab.setItems(cs, new DialogInterface.OnClickListener() {
						 @Override
					     public void onClick(DialogInterface dialog, int which) {
					         // Index 0 is the take-photo entry, matching the order of the items
					         // array.
					         showImagePicker((which == 0) ? true : false);				         
					         dialog.dismiss();
					     }
					});	
					ab.create().show();
				}
				else {
					showImagePicker(false);
				}
			}		
		});				
		
		// onLayoutChanged restores the saved focus point and then retries loadImage, since the
		// view now has a measured size. onFocusChanged saves each new focus point back into the
		// bundle.
		iv.setPhotoUpdateListener(new PhotoView.PhotoUpdateListener() {

			@Override
			public void onLayoutChanged() {
				RecorderActivity ra = (RecorderActivity)getActivity();
				Bundle data = ra.getRecordingData();
				
				String valueX = data.getString("recordingFocusX");
				// A missing or empty value falls back to the centre, 0.5.
				if(valueX == null || valueX.length() <= 0) {
					valueX = "0.5";
				}
				
				String valueY = data.getString("recordingFocusY");
				if(valueY == null || valueY.length() <= 0) {
					valueY = "0.5";
				}
			
				float focusX = Float.parseFloat(valueX);
				float focusY = Float.parseFloat(valueY);
				iv.setFocusX(focusX);
				iv.setFocusY(focusY);
				
				loadImage();
			}

			@Override
			public void onFocusChanged(float focusX, float focusY) {	
				RecorderActivity ra = (RecorderActivity)getActivity();
				Bundle data = ra.getRecordingData();
				// Stored as strings; onLayoutChanged parses them back with Float.parseFloat.
				data.putString("recordingFocusX", String.valueOf(focusX));
				data.putString("recordingFocusY", String.valueOf(focusY));				
			}			
		});
		
		Button backButton = (Button)root.findViewById(R.id.BackButton);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(_busy) {
					Log.d(TAG, "Ignoring tap, busy=true");
					return;
				}
					
				// Back and next navigation are also ignored while a result is being handled.
				RecorderActivity ra = (RecorderActivity)getActivity();
				ra.goPrevPage();
			}
		});
		
		Button nextButton = (Button)root.findViewById(R.id.NextButton);
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(_busy) {
					Log.d(TAG, "Ignoring tap, busy=true");
					return;
				}
					
				RecorderActivity ra = (RecorderActivity)getActivity();
				ra.goNextPage();
			}
		});	
	
		return root;
	}
	
	@Override
	public void onStart() {
		super.onStart();

        // Registered here and unregistered in onStop, so resets are only received while the
        // fragment is started.
        LocalBroadcastManager bm = LocalBroadcastManager.getInstance(getActivity());       
        _resetReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
            	String action = intent.getAction();
            	// The intent filter already limits delivery to this action; the null check keeps a
            	// missing action from throwing.
            	if(action != null && action.equalsIgnoreCase("com.zenvira.recorder.RESET_PHOTO")) {
            		resetPhoto();
            	}
            }
        };
        
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.zenvira.recorder.RESET_PHOTO");
        bm.registerReceiver(_resetReceiver, filter);	
        
        // Only logs whether a recording file exists; nothing else reads the result.
        String recordPath = Utils.getDataDirWithFile(getActivity(), "recording.wnd");        
        boolean exists = Utils.fileExists(recordPath);
        Log.d(TAG, "PhotoFragment started. Recording exists= " + exists);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		LocalBroadcastManager bm = LocalBroadcastManager.getInstance(getActivity());
		bm.unregisterReceiver(_resetReceiver);
	}
	
	@Override
	public void onResume() {
		super.onResume();	
	}

	/**
	 * Moves rather than copies the camera's file into the data directory's temp path, where
	 * loadImage looks for it. A failed move shows a dialog, but an exception is only logged.
	 */
	private void copyImageFromPath(String path) {
		
		if(path == null || path.length() <= 0) {
			Log.e(TAG, "Failed to copy photo: invalid path");
			return;
		}
		
		try {
			String dst = Utils.getDataDirWithFile(getActivity(), "recording_temp.jpg");
			boolean result = Utils.fileMove(path, dst);
			if(!result) {
				Log.e(TAG, "Failed to move image file!");
				showDialog("There was a problem loading the photo. Please try again.");
			}
		}
		catch(Exception e) {	
			Log.e(TAG, "Failed to copy photo: " + e.getMessage());
		}		
	}
	
	/**
	 * Streams the picked content through the ContentResolver into the temp path. On any failure
	 * the partial temp file is removed and a dialog is shown. A null URI only logs, so the
	 * following loadImage finds no file and returns.
	 */
	private void copyImageFromUri(Uri uri) {
		if(uri == null) {
			Log.e(TAG, "Failed to copy photo: invalid uri.");
			return;
		}
		
		try {		
			InputStream photoStream = getActivity().getContentResolver().openInputStream(uri);	
			
			try {
				String dst = Utils.getDataDirWithFile(getActivity(), "recording_temp.jpg");
				Utils.copyStream(photoStream, dst);
			}
			finally {
				// Runs even when copyStream throws, so the content stream is closed on both paths.
				photoStream.close();
			}
		}
		catch(Exception e) {
			Log.e(TAG, "Failed to copy photo: " + e.getMessage());
			Utils.fileRemove(Utils.getDataDirWithFile(getActivity(), "recording_temp.jpg"));
			showDialog("There was a problem loading the photo. Please try again.");
		}		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		String recordPath = Utils.getDataDirWithFile(getActivity(), "recording.wnd");        
        boolean exists = Utils.fileExists(recordPath);
        Log.d(TAG, "OnActivityResult reqCode = " + requestCode + " resultCode = " + resultCode + " recording exists= " + exists);
		
		if(requestCode == REQUEST_CAMERA) {
			// The flag covers the whole synchronous handling of the result, including the copy and
			// the decode.
			_busy = true;	
			if(resultCode == Activity.RESULT_OK) {
				
				Log.d(TAG, "Camera captured photo successfully.");
				String path = getPhotoPath("recording_temp.jpg");	
				// The copy must come before loadImage, because loadImage only looks in the data
				// directory.
				copyImageFromPath(path);
				loadImage();				
				GAHelper.sendEvent("recorder", "photo_updated", "");				
			}
			else if(resultCode == Activity.RESULT_CANCELED) {
				Log.d(TAG, "User canceled camera capture.");
				// Removes the empty file that createImageFile made before the camera was launched.
				removeImageFiles();
			}
			else {
				Log.e(TAG, "Failed to capture photo with camera!");			
				showDialog("There was a problem loading the photo. Please try again.");
				removeImageFiles();
			}	
			_busy = false;
		}
		else if(requestCode == REQUEST_GALLERY) {
			_busy = true;			
			if(resultCode == Activity.RESULT_OK) {
				// The result intent may be null even with RESULT_OK; a null URI is handled by
				// copyImageFromUri.
				Uri uri = (data != null) ? data.getData() : null;
				copyImageFromUri(uri);
				loadImage();
				Log.d(TAG, "Gallery selected photo with URI: " + uri);
				GAHelper.sendEvent("recorder", "photo_updated", "");
			}
			else if(resultCode == Activity.RESULT_CANCELED) {
				Log.d(TAG, "User canceled photo selection.");
				removeImageFiles();
			}
			else {
				Log.e(TAG, "Failed to get photo from gallery.");	
				showDialog("There was a problem loading the photo. Please try again.");
				removeImageFiles();
			}
			
			_busy = false;
		}
	}
}

package com.zenvira.library.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;

import com.zenvira.library.Log;
import com.zenvira.library.R;
import com.zenvira.library.settings.PreferenceStore;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

import androidx.documentfile.provider.DocumentFile;

/**
 * Helpers for picking a storage directory through the Storage Access Framework and for moving
 * documents between locations.
 */
public class StorageUtils
{
    public static final String TAG = "StorageUtils";
    /**
     * The request code decides which check getPickerResult applies. Any other code never verifies,
     * so it yields null.
     */
    public static final int DOWNLOAD_LOCATION_REQUEST_CODE          = 10003;
    public static final int EXPORT_LOCATION_REQUEST_CODE            = 10005;

    public interface StoragePickerResult
    {
        void onPickerCancelled();
        void onPickerLocationSelected(Uri uri);
    }

    /**
     * Only one pending listener exists, shared by all callers. A new showPicker replaces any
     * earlier one, and the listener is cleared after it fires so it is called at most once.
     */
    private static StoragePickerResult _pickerListener = null;

    /**
     * Call this from Activity.onActivityResult. While a listener is pending, the result is handled
     * whatever the requestCode is. With RESULT_OK but an unverified Uri, the listener is neither
     * called nor cleared, and false is returned.
     */
    public static boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data)
    {
        if(_pickerListener != null)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                Uri result = getPickerResult(activity, requestCode, data);
                if(result != null)
                {
                    _pickerListener.onPickerLocationSelected(result);
                    _pickerListener = null;
                    return true;
                }
            }
            else
            {
                // Operation was cancelled with no valid result
                _pickerListener.onPickerCancelled();
                _pickerListener = null;
                return true;
            }
        }
        return false;
    }

    public static boolean showLocatePicker(Activity activity, StoragePickerResult pickerCompletion)
    {
        // Both pickers request read and write grants. Locate then checks readability only, while
        // export checks writability.
        return showPicker(activity, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION, DOWNLOAD_LOCATION_REQUEST_CODE, pickerCompletion);
    }

    public static boolean showExportPicker(Activity activity, StoragePickerResult pickerCompletion)
    {
        return showPicker(activity, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION, EXPORT_LOCATION_REQUEST_CODE, pickerCompletion);
    }

    /**
     * Open SAF document picker and asks for a directory.
     * @param activity      The parent activity to start picker with.
     * @param flags         Flags to set on the resulting intent. Set to 0 for no flags.
     * @param requestCode   The request code to associate with the result
     * @param pickerCompletion Listener that is triggered with result or on cancellation.
     * @return  True if the picker was able to open.
     */
    public static boolean showPicker(Activity activity, int flags, int requestCode, StoragePickerResult pickerCompletion)
    {
        try
        {
            Intent intent;
            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);

            intent.addFlags(flags);
            // The listener is stored before launching so the result can find it. If the launch
            // throws, false is returned but the listener stays registered.
            _pickerListener = pickerCompletion;
            activity.startActivityForResult(intent, requestCode);
            return true;
        }
        catch (Exception e)
        {
            Log.e(TAG, "Failed to open SAF document picker: " + e.getMessage());
            return false;
        }
    }

    /**
     * Parses file picker results and returns a Uri.
     * @param activity      The parent activity to use.
     * @param requestCode   The request code that was supplied when the picker was created.
     * @param data          The intent result returned with the activity.
     * @return  The result Uri or null if it could not be verified.
     */
    private static Uri getPickerResult(Activity activity, int requestCode, Intent data)
    {
        if(activity == null || data == null)
        {
            Log.e(TAG, "Failed to get picker result: activity is null!");
            return null;
        }

        // May be null; the verify methods report a null Uri to the user.
        Uri result = data.getData();

        boolean verified = false;
        if (requestCode == DOWNLOAD_LOCATION_REQUEST_CODE)
        {
            verified = verifyLocateUri(activity, result);
        }
        else if(requestCode == EXPORT_LOCATION_REQUEST_CODE)
        {
            verified = verifyExportUri(activity, result);
        }

        return verified ? result : null;
    }

    /**
     * An export location must be a writable document tree. On failure, the user is shown an alert
     * here, so callers need not show their own.
     */
    private static boolean verifyExportUri(Context context, Uri uri)
    {
        if(uri == null)
        {
            Log.d(TAG, "User has chosen an invalid location.");
            Utils.showAlert(context, context.getString(R.string.android_export_location),
                    context.getString(R.string.android_export_location_invalid));
            return false;
        }

        ContentResolver resolver = context.getContentResolver();
        if(resolver == null)
        {
            Log.e(TAG, "Unable to read content resolver for selected location: content resolver is null!");
            Utils.showAlert(context, context.getString(R.string.android_export_location), context.getString(R.string.error_unknown));
            return false;
        }

        DocumentFile documentFile = DocumentFile.fromTreeUri(context, uri);
        if(documentFile != null && documentFile.canWrite() == true)
        {
            return true;
        }

        Log.d(TAG, "User has chosen read only export location: " + uri);
        Utils.showAlert(context, context.getString(R.string.android_export_location), context.getString(R.string.android_export_location_not_writable));
        return false;
    }

    /**
     * A download location only has to be readable.
     */
    private static boolean verifyLocateUri(Context context, Uri uri)
    {
        if(uri == null)
        {
            Log.d(TAG, "User has chosen an invalid location.");
            Utils.showAlert(context, "Locate Downloads", "The directory you have chosen is invalid. Please try another directory.");
            return false;
        }

        ContentResolver resolver = context.getContentResolver();
        if(resolver == null)
        {
            Log.e(TAG, "Unable to read content resolver for selected location: content resolver is null!");
            Utils.showAlert(context, "Locate Downloads", "An unknown error occurred.");
            return false;
        }

        DocumentFile documentFile = DocumentFile.fromTreeUri(context, uri);
        if(documentFile != null && documentFile.canRead() == true)
        {
            return true;
        }

        Log.d(TAG, "User has chosen read only export location: " + uri);
        Utils.showAlert(context, "Locate Downloads", "The directory you have chosen is not writable. Please try another directory.");
        return false;
    }

    /**
     * Opens a Storage File from the supplied Uri. If it cannot be opened as a document tree
     * it will attempt to parse the Uri as a file path instead.
     * @param context Context
     * @param uri     The Uri to open.
     * @return The opened DocumentFile or null if it could not be opened.
     */
    public static DocumentFile openDocumentDir(Context context, Uri uri)
    {
        if(context == null || uri == null) return null;

        DocumentFile documentDir = null;

        try
        {
            documentDir = DocumentFile.fromTreeUri(context, uri);
        }
        catch (Exception e) {
            documentDir = null;
        }

        if(documentDir == null)
        {
            try {
                documentDir = DocumentFile.fromFile(new File(uri.getPath()));
            }
            catch (Exception e)
            {
                documentDir = null;
            }
        }

        return documentDir;
    }

    /**
     * Gets the user specified download location. If one has not been set or it is not
     * writable, it will pull from our application data directory.
     * @param context Context
     * @return A DocumentFile for the chosen write location or null if context is null.
     */
    public static DocumentFile getDocumentRootDir(Context context)
    {
        if(context == null) return null;

        DocumentFile documentDir = null;

        // Try and get user specified download path if one is available
        PreferenceStore store = PreferenceStore.defaultStore(context);

        // Load folder request
        String uriString = store.getString("download_location", null);

        if(uriString != null && uriString.length() > 0)
        {
            Uri uri = Uri.parse(uriString);
            documentDir = openDocumentDir(context, uri);
            if(documentDir != null)
            {
                if(documentDir.canWrite() == false)
                {
                    Log.e(TAG, "User has specified custom download location: " + uriString + " but it is not writable.");
                    documentDir = null;
                }
            }
        }

        // Grab internal/external data directory
        if(documentDir == null)
        {
            String dataDir = Utils.getDataDirWithFile(context, null);
            documentDir = DocumentFile.fromFile(new File(dataDir));
        }

        return documentDir;
    }

    /**
     * A matching source and destination Uri counts as success without touching any data. Moves
     * always go through the copy-and-delete path.
     */
    public static boolean moveDocument(ContentResolver resolver, DocumentFile source, DocumentFile destination)
    {
        if(resolver == null)
        {
            Log.e(TAG, "Failed to move document: Provide a valid content resolver.");
            return false;
        }

        // Root document to copy from and to
        if(source == null || source.canRead() == false)
        {
            Log.e(TAG, "Failed to move document: Unable to read source file.");
            return false;
        }

        if(destination == null || destination.canWrite() == false)
        {
            Log.e(TAG, "Failed to move document: Unable to write destination file.");
            return false;
        }

        if(source.getUri().equals(destination.getUri()))
        {
            Log.d(TAG, "Move Document: Ignoring document with matching source and destination Uris.");
            return true;
        }

        return moveDocumentCompat(resolver, source, destination);
    }

    /**
     * Moves an existing document to a new parent.
     *
     * Api 24+ only!
     */
    private static boolean moveDocumentApi24(ContentResolver resolver, DocumentFile source, DocumentFile destination)
    {
        // DocumentsContract.moveDocument needs API 24 (N) and returns false below it. It moves the
        // source into the destination's parent, not into the destination itself, so both parents
        // must exist.
        if(resolver == null || source == null || destination == null)
        {
            return false;
        }

        boolean result = false;
        try {

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                DocumentFile sourceParent = source.getParentFile();
                if(sourceParent == null) return false;
                DocumentFile destinationParent = destination.getParentFile();
                if(destinationParent == null) return false;
                result = (DocumentsContract.moveDocument(resolver,
                        source.getUri(),
                        sourceParent.getUri(),
                        destinationParent.getUri()) != null);

            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "Failed to move document with Api 24 method: " + e.getMessage());
            result = false;
        }
        return result;
    }

    /**
     * Moves a document by copying and streaming the data to another file then
     * deleting the source file.
     * @return  True if the copy was successful.
     */
    private static boolean moveDocumentCompat(ContentResolver resolver, DocumentFile source, DocumentFile destination)
    {
        if(resolver == null || source == null || destination == null)
        {
            return false;
        }

        boolean result = false;

        InputStream in = null;
        OutputStream out = null;
        try
        {
            in = resolver.openInputStream(source.getUri());
            if(in == null)
            {
                Log.e(TAG, "Failed to move document: Unable to open source file.");
                return false;
            }

            out = resolver.openOutputStream(destination.getUri());
            if(out == null)
            {
                Log.e(TAG, "Failed to move document: Unable to open destination file.");
                Utils.tryCloseHandle(in);
                return false;
            }

            final int BUFFER_SIZE = 8192;
            byte[] buffer = new byte[BUFFER_SIZE];

            int read = 0;
            // read returns -1 at end of stream, which ends the loop. Data is copied in 8192-byte
            // chunks.
            while((read = in.read(buffer)) > 0)
            {
                out.write(buffer, 0, read);
            }

            Utils.tryCloseHandle(in);

            Utils.tryCloseHandle(out);

            source.delete();

            result = true;
        }
        catch (Exception e)
        {
            Log.e(TAG, "Failed to move document with compat method: " + e.getMessage());
            if(in != null) Utils.tryCloseHandle(in);
            if(out != null) Utils.tryCloseHandle(out);
            result = false;
        }

        return result;
    }
}

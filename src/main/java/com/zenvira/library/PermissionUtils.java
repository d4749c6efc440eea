package com.zenvira.library;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.legacy.app.FragmentCompat;

import com.google.android.material.snackbar.Snackbar;

/**
 * Utility class for all things related to required Android permissions on the device.
 *
 */
public class PermissionUtils {

    public static final String TAG = "PermissionUtils";

    /**
     * Request codes come back in onRequestPermissionsResult. STORAGE_REQUEST is the code used by
     * every requestWritePermissions overload.
     */
    public static final int GENERIC_REQUEST = 1;
    public static final int STORAGE_REQUEST = 5;

    /**
     * Check if the user has granted the Notification Policy permission to this app.
     *
     * @param context
     * @return True if the permission has been granted, false if the permission has not been granted.
     */
    public static boolean hasDNDPermission(Context context) {
        if (context == null) return false;

        // Check if the permission is already available
        boolean hasPermission = false;
        // Below Android 6 (API 23) there is no notification policy access to grant, so the result
        // is true. On 6 and later, a missing NotificationManager yields false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                hasPermission = notificationManager.isNotificationPolicyAccessGranted();
            }
        } else {
            // If ANDROID < 6, then it would have been automatically granted.
            hasPermission = true;
        }

        return hasPermission;
    }

    /**
     * Checks if a permission is granted or not.
     *
     * @param context
     * @param permission Use Manifest.permissions.xxx or the permission string in quotes.
     * @return True if the permission is already granted, false if it needs to be granted.
     */
    public static boolean hasPermission(Context context, String permission) {
        // A null context or permission yields false, which callers read as "not granted".
        if (context == null || permission == null) return false;
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Convenience method for the app : checks if the user required permission to the write to the device
     *
     * @param context The context being used.
     * @return True if the permission has been granted, false if not.
     */
    public static boolean hasWritePermissions(Context context) {
        // The permission must also be declared in the manifest, because an undeclared permission
        // is never granted.
        return hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Opens this app's App info page so the user can change permissions by hand. The "package:"
     * URI selects this app. NO_HISTORY and EXCLUDE_FROM_RECENTS keep the settings screen out of
     * the back stack and recents once the user leaves it.
     */
    public static void openPermissionSettings(Activity fromActivity) {
        if (fromActivity == null) return;

        Intent i = new Intent();
        i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.setData(Uri.parse("package:" + fromActivity.getPackageName()));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        fromActivity.startActivity(i);
    }

    /**
     * Requests the Notification Policy permission from the user. The user will be redirected to a
     * Settings page where they must enable the permission.
     *
     * @param context The fragment you are calling from to handle the result of this request in onActivityResult.
     * @param requestCode The request code will be used to determine if the activity is granted.
     * @return True if the settings page was launched, false on Android versions before 6.
     */
    public static boolean requestDNDPermission(Fragment context, int requestCode) {
        if (context == null) return false;

        // On Android 6 and later this always opens the settings page, even when access is already
        // granted. Check hasDNDPermission first to avoid a needless prompt, and again in
        // onActivityResult to learn the outcome.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // If we do not have notification policy access, ask for it now.
            Intent mIntent = new Intent(android.provider.Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
            context.startActivityForResult(mIntent, requestCode);
            return true;
        }
        return false;
    }

    /**
     * Same as requestDNDPermission, but for androidx fragments. The result returns to that
     * fragment's onActivityResult.
     */
    public static boolean requestDNDPermissionCompat(androidx.fragment.app.Fragment context, int requestCode) {
        if (context == null) return false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // If we do not have notification policy access, ask for it now.
            Intent mIntent = new Intent(android.provider.Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
            context.startActivityForResult(mIntent, requestCode);
            return true;
        }
        return false;
    }

    /**
     * Requests a Permission using localized text.
     *
     * @return True if the permission was requested, false if not.
     */
    public static boolean requestPermission(Fragment fromFragment, String permission, int requestCode, int titleId, int messageId) {
        if (fromFragment == null) return false;
        // A resource ID of 0 gives "". An empty message means the String overload never shows an
        // explanation dialog and requests the permission directly.
        String title = titleId != 0 ? fromFragment.getString(titleId) : "";
        String message = messageId != 0 ? fromFragment.getString(messageId) : "";
        return requestPermission(fromFragment, permission, requestCode, title, message);
    }

    /**
     * For androidx fragments. With String arguments this resolves to the androidx
     * requestPermission overload, so results arrive in that fragment's onRequestPermissionsResult.
     */
    public static boolean requestPermissionCompat(androidx.fragment.app.Fragment fromFragment, String permission, int requestCode, int titleId, int messageId) {
        if (fromFragment == null) return false;
        String title = titleId != 0 ? fromFragment.getString(titleId) : "";
        String message = messageId != 0 ? fromFragment.getString(messageId) : "";
        return requestPermission(fromFragment, permission, requestCode, title, message);
    }

    /**
     * Requests the applicable permission, first showing an alert with the given message if one is provided.
     * (Manually setup the permission in your manifest.xml first!)
     *
     * Results for this call will arrive in the originating callers onRequestPermissionsResult() method.
     *
     * @param fromFragment The object to check the permission and handle the results of this request.
     * @param permission The permission to check for and then request. Example : Manifest.permission.WRITE_EXTERNAL_STORAGE
     * @param requestCode The request code using to handle this.
     * @param message The localized message to show the user.
     * @return True if the permission was requested, false if not.
     */
    public static boolean requestPermissionWithAlert(final Fragment fromFragment, final String permission, final int requestCode, String message) {
        if (fromFragment == null) return false;
        if (permission == null || permission.length() <= 0) return false;

        final Activity mActivity = fromFragment.getActivity();
        if (mActivity == null) return false;

        // Returns false when the permission is already granted, so false does not mean denied. The
        // grant check runs against the host activity.
        if (hasPermission(mActivity, permission)) return false;

        // If we have a message, show a message to the user.
        boolean shouldShowAlert = message != null && message.length() > 0;

        // Unlike requestPermission, this alert ignores shouldShowRequestPermissionRationale. It
        // appears on every call while the permission is missing.
        if (shouldShowAlert) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle(mActivity.getString(R.string.permission_required));
            builder.setMessage(message);
            builder.setNegativeButton(R.string.cancel, null);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String[] permissions = {permission};
                    FragmentCompat.requestPermissions(fromFragment, permissions, requestCode);
                }
            });
            // The dialog is not cancelable, so the user must press a button. Cancel dismisses
            // without requesting, and no onRequestPermissionsResult follows, yet true is still
            // returned because the dialog was shown.
            builder.setCancelable(false);
            AlertDialog dialog = builder.create();
            dialog.show();
            return true;
        }

        // Passing 0, 0 gives an empty title and detail. No explanation dialog is shown, and the
        // system prompt is requested directly.
        return requestPermission(fromFragment, permission, requestCode, 0, 0);
    }

    /**
     * The androidx version of requestPermissionWithAlert. The OK button requests through the
     * fragment itself, so the result arrives in that fragment.
     */
    public static boolean requestPermissionWithAlertCompat(final androidx.fragment.app.Fragment fromFragment, final String permission, final int requestCode, String message) {
        if (fromFragment == null) return false;
        if (permission == null || permission.length() <= 0) return false;

        final Activity mActivity = fromFragment.getActivity();
        if (mActivity == null) return false;

        if (hasPermission(mActivity, permission)) return false;

        // If we have a message, show a message to the user.
        boolean shouldShowAlert = message != null && message.length() > 0;

        if (shouldShowAlert) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle(mActivity.getString(R.string.permission_required));
            builder.setMessage(message);
            builder.setNegativeButton(R.string.cancel, null);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String[] permissions = {permission};
                    fromFragment.requestPermissions(permissions, requestCode);
                }
            });
            builder.setCancelable(false);
            AlertDialog dialog = builder.create();
            dialog.show();
            return true;
        }

        // Passing 0, 0 gives empty strings, so the androidx requestPermission requests directly
        // without a dialog.
        return requestPermissionCompat(fromFragment, permission, requestCode, 0, 0);
    }

    /**
     * Requests the Write permission using localized text.
     *
     * @return True if the permission was requested, false if not.
     */
    public static boolean requestWritePermissions(Activity context, int titleId, int messageId) {
        if (context == null) return false;

        // A resource ID of 0 gives "", and an empty message skips the explanation dialog.
        String title = titleId != 0 ? context.getString(titleId) : "";
        String message = messageId != 0 ? context.getString(messageId) : "";

        return requestWritePermissions(context, title, message);
    }

    /**
     * Displays a Snackbar prompting the user to enable the required permission from system settings.
     *
     * @param context The Activity doing the permission request.
     * @param layout The view to show the bar from.
     * @param message The message to display to the user.
     */
    public static void showRationaleSnack(final Activity context, View layout, String message) {
        // If any argument is null or the message is empty, nothing is shown.
        if (context == null || layout == null || message == null || message.length() == 0) return;

        final Snackbar snack = Snackbar.make(layout, message, Snackbar.LENGTH_LONG);
        // The Settings action opens App info, where the user can grant the permission by hand.
        snack.setAction(R.string.settings, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PermissionUtils.openPermissionSettings(context);
            }
        });
        snack.show();
    }

    /**
     * The androidx counterpart of the android.app.Fragment requestPermission. Here message becomes
     * the dialog title and details becomes its body.
     */
    public static boolean requestPermission(androidx.fragment.app.Fragment fromFragment, final String permission, final int requestCode, String message, String details) {
        if (fromFragment == null) return false;
        if (permission == null || permission.length() <= 0) return false;

        FragmentActivity mActivity = fromFragment.getActivity();
        if (mActivity == null) return false;

        if (hasPermission(mActivity, permission)) return false;

        Log.d(TAG, "Requesting permission: " + permission);

        // Should we show an explanation?
        boolean shouldShowAlert = details != null && details.length() > 0;

        // The explanation dialog appears only when the system reports that a rationale is due and
        // details is non-empty. Otherwise the system prompt is requested at once. On a first
        // request the rationale flag is normally false, so the dialog shows only after an earlier
        // denial.
        if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity, permission) && shouldShowAlert) {
            // Show an explanation to the user *asynchronously* -- don't block
            // this thread waiting for the user's response! After the user
            // sees the explanation, try again to request the permission.

            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle(message);
            builder.setMessage(details);
            builder.setNegativeButton(R.string.cancel, null);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String[] permissions = {permission};
                    // The listener captures the fragment, so both the request and its result go
                    // through that fragment rather than the activity.
                    fromFragment.requestPermissions(permissions, requestCode);
                }
            });
            builder.setCancelable(false);
            AlertDialog dialog = builder.create();
            dialog.show();
        } else {
            // No explanation needed, we can request the permission here.
            fromFragment.requestPermissions(new String[]{permission}, requestCode);
        }

        // true means a dialog or system prompt was started, not that the permission was granted.
        // The outcome arrives later through onRequestPermissionsResult.
        return true;
    }

    /**
     * Convenience method for the app : requests the required permission to the write to the device (if needed).
     *
     * @return True if the permission was requested, false if not.
     */
    public static boolean requestWritePermissions(Activity fromActivity, final String title, final String message) {
        // Results arrive in the activity's onRequestPermissionsResult with STORAGE_REQUEST. Empty
        // strings skip the explanation dialog.
        return requestPermission(fromActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE, STORAGE_REQUEST, title, message);
    }

    /**
     * Requests the Write permission using localized text.
     *
     * @return True if the permission was requested, false if not.
     */
    public static boolean requestWritePermissions(Fragment context, int titleId, int messageId) {
        if (context == null) return false;

        String title = titleId != 0 ? context.getString(titleId) : "";
        String message = messageId != 0 ? context.getString(messageId) : "";

        return requestWritePermissions(context, title, message);
    }

    /**
     * Convenience method for the app : requests the required permission to the write to the device (if needed).
     *
     * @return True if the permission was requested, false if not.
     */
    public static boolean requestWritePermissions(Fragment context, final String title, final String message) {
        // Results arrive in the fragment's onRequestPermissionsResult with STORAGE_REQUEST.
        return requestPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE, STORAGE_REQUEST, title, message);
    }

    /**
     * Requests the applicable permission, first showing an alert with the given message if one is provided.
     * (Manually setup the permission in your manifest.xml first!)
     *
     * Results for this call will arrive in the originating callers onRequestPermissionsResult() method.
     *
     * @param fromActivity The object to check the permission and handle the results of this request.
     * @param permission The permission to check for and then request. Example : Manifest.permission.WRITE_EXTERNAL_STORAGE
     * @param requestCode The request code using to handle this.
     * @param message The localized message to show the user.
     * @return True if the permission was requested, false if not.
     */
    public static boolean requestPermissionWithAlert(final Activity fromActivity, final String permission, final int requestCode, String message) {
        if (fromActivity == null) return false;
        if (permission == null || permission.length() <= 0) return false;
        if (hasPermission(fromActivity, permission)) return false;

        // If we have a message, show a message to the user.
        boolean shouldShowAlert = message != null && message.length() > 0;

        // As in the Fragment version, this alert ignores the rationale flag. Cancel requests
        // nothing, but true is still returned.
        if (shouldShowAlert) {
            AlertDialog.Builder builder = new AlertDialog.Builder(fromActivity);
            builder.setTitle(fromActivity.getString(R.string.permission_required));
            builder.setMessage(message);
            builder.setNegativeButton(R.string.cancel, null);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String[] permissions = {permission};
                    ActivityCompat.requestPermissions(fromActivity, permissions, requestCode);
                }
            });
            builder.setCancelable(false);
            AlertDialog dialog = builder.create();
            dialog.show();
            return true;
        }

        // Passing 0, 0 gives empty strings, so the system prompt is requested directly.
        return requestPermission(fromActivity, permission, requestCode, 0, 0);
    }

    /**
     * Requests the applicable permission. This is the same process as :
     * (Manually setup the permission in your manifest.xml first!)
     *
     * 1. Use ActivityCompat.checkSelfPermission to see if a user has granted the permission.
     * 2. Use ActivityCompat.shouldShowRequestPermissionRationale to see if an alert box
     * 	  should be shown first to explain why you need the permission.
     * 3. If you need to show an alert box call ActivityCompat.requestPermissions after.
     *
     * Results for this call will arrive in the originating callers onRequestPermissionsResult() method.
     *
     * @param fromFragment The object to check the permission and handle the results of this request.
     * @param permission The permission to check for and then request. Example : Manifest.permission.WRITE_EXTERNAL_STORAGE
     * @param requestCode The request code using to handle this.
     * @param messageTitle The localized title to show the user.
     * @param messageDetail The localized explanation to show the user.
     * @return True if the permission was requested, false if not.
     */
    public static boolean requestPermission(final Fragment fromFragment, final String permission, final int requestCode, String messageTitle, String messageDetail) {
        if (fromFragment == null) return false;
        if (permission == null || permission.length() <= 0) return false;

        Activity mActivity = fromFragment.getActivity();
        if (mActivity == null) return false;

        if (hasPermission(mActivity, permission)) return false;

        Log.d(TAG, "Requesting permission: " + permission);

        // Should we show an explanation?
        boolean shouldShowAlert = messageDetail != null && messageDetail.length() > 0;

        // The dialog appears only when the system flags a rationale and messageDetail is
        // non-empty. FragmentCompat routes the request through the android.app.Fragment, so that
        // fragment receives the result.
        if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity, permission) && shouldShowAlert) {
            // Show an explanation to the user *asynchronously* -- don't block
            // this thread waiting for the user's response! After the user
            // sees the explanation, try again to request the permission.

            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle(messageTitle);
            builder.setMessage(messageDetail);
            builder.setNegativeButton(R.string.cancel, null);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String[] permissions = {permission};
                    FragmentCompat.requestPermissions(fromFragment, permissions, requestCode);
                }
            });
            builder.setCancelable(false);
            AlertDialog dialog = builder.create();
            dialog.show();
        } else {
            // No explanation needed, we can request the permission here.
            FragmentCompat.requestPermissions(fromFragment, new String[]{permission}, requestCode);
        }

        return true;
    }

    /**
     * Requests a Permission using localized text.
     *
     * @return True if the permission was requested, false if not.
     */
    public static boolean requestPermission(Activity fromActivity, String permission, int requestCode, int titleId, int messageId) {
        if (fromActivity == null) return false;
        // A resource ID of 0 gives "", and an empty messageId means no explanation dialog.
        String title = titleId != 0 ? fromActivity.getString(titleId) : "";
        String message = messageId != 0 ? fromActivity.getString(messageId) : "";
        return requestPermission(fromActivity, permission, requestCode, title, message);
    }

    /**
     * Requests the applicable permission. This is the same process as :
     * (Manually setup the permission in your manifest.xml first!)
     *
     * 1. Use ActivityCompat.checkSelfPermission to see if a user has granted the permission.
     * 2. Use ActivityCompat.shouldShowRequestPermissionRationale to see if an alert box
     * 	  should be shown first to explain why you need the permission.
     * 3. If you need to show an alert box call ActivityCompat.requestPermissions after.
     *
     * Results for this call will arrive in the originating callers onRequestPermissionsResult() method.
     *
     * @param fromActivity The object to check the permission and handle the results of this request.
     * @param permission The permission to check for and then request. Example : Manifest.permission.WRITE_EXTERNAL_STORAGE
     * @param requestCode The request code using to handle this.
     * @param messageTitle The localized messageTitle to show the user.
     * @param messageDetail The localized explanation to show the user.
     * @return True if the permission was requested, false if not.
     */
    public static boolean requestPermission(final Activity fromActivity, final String permission, final int requestCode, String messageTitle, String messageDetail) {
        if (fromActivity == null) return false;
        if (permission == null || permission.length() <= 0) return false;
        if (hasPermission(fromActivity, permission)) return false;

        Log.d(TAG, "Requesting permission: " + permission);

        // Should we show an explanation?
        boolean shouldShowAlert = messageDetail != null && messageDetail.length() > 0;

        // The dialog appears only when the system flags a rationale and messageDetail is
        // non-empty. ActivityCompat delivers the result to this activity's
        // onRequestPermissionsResult.
        if (ActivityCompat.shouldShowRequestPermissionRationale(fromActivity, permission) && shouldShowAlert) {
            // Show an explanation to the user *asynchronously* -- don't block
            // this thread waiting for the user's response! After the user
            // sees the explanation, try again to request the permission.

            AlertDialog.Builder builder = new AlertDialog.Builder(fromActivity);
            builder.setTitle(messageTitle);
            builder.setMessage(messageDetail);
            builder.setNegativeButton(R.string.cancel, null);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String[] permissions = {permission};
                    ActivityCompat.requestPermissions(fromActivity, permissions, requestCode);
                }
            });
            builder.setCancelable(false);
            AlertDialog dialog = builder.create();
            dialog.show();

        } else {

            // No explanation needed, we can request the permission here.
            ActivityCompat.requestPermissions(fromActivity, new String[]{permission}, requestCode);
        }

        return true;
    }
}

/*
 * Checks and requests Android runtime permissions for activities, platform fragments and androidx
 * fragments, and adds a snackbar and settings shortcut for permissions the user has refused. Most
 * request methods follow one pattern. They return false on null or empty input or when the
 * permission is already held. Otherwise they either show a non-cancelable explanation dialog whose
 * OK button issues the request, or they request directly, and then return true. The grant or
 * denial arrives later through the host's permission-result callback, matched by the request code
 * the caller passed, and the class itself keeps no state. Do-not-disturb access is checked through
 * NotificationManager and requested by opening its settings screen.
 */
package com.zenvira.library.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.legacy.app.FragmentCompat;

import com.google.android.material.snackbar.Snackbar;
import com.zenvira.library.Log;
import com.zenvira.library.R;

public class PermissionUtils
{
    public static final String TAG = "PermissionUtils";

    /**
     * Request codes handed to the permission APIs; a caller's result handler must compare against
     * the same value, e.g. the write-permission helpers always use STORAGE_REQUEST (5) and
     * requestNotificationPermission always uses NOTIFICATION_REQUEST (6).
     */
    public static final int STORAGE_REQUEST     = 5;
    public static final int GENERIC_REQUEST     = 1;
    public static final int NOTIFICATION_REQUEST = 6;

    /**
     * Does nothing unless the context is an Activity, so an application or service context
     * silently shows no snackbar; the null view makes the overload below look up a view itself.
     */
    public static void showRationaleSnack(Context context, String message)
    {
        if(context instanceof Activity)
        {
            Activity activity = (Activity)context;
            View view = null;
            showRationaleSnack(activity, view, message);
        }
    }

    /**
     * With no view supplied, the snackbar attaches to the root view of android.R.id.content; if
     * that cannot be found, or the activity or message is missing or empty, nothing is shown. The
     * action button sends the user to this app's settings page, where a refused permission can
     * still be granted by hand.
     */
    public static void showRationaleSnack(Activity activity, View view, String message)
    {
        if(activity == null || message == null || message.length() == 0) return;

        if(view == null)
        {
            View content = activity.findViewById(android.R.id.content);
            if(content != null)
            {
                view = content.getRootView();
            }

            if(view == null)
            {
                return;
            }
        }

        Snackbar snackbar = Snackbar.make(view, message, Snackbar.LENGTH_LONG);
        snackbar.setAction(R.string.settings, v -> {
            // Open settings so the user can grant permissions.
            PermissionUtils.openPermissionSettings(activity);
        });
        snackbar.show();
    }

    /**
     * The "package:" data URI selects this app's details page; the flags start it in its own task,
     * drop it from the back stack once the user leaves, and keep it out of recents.
     */
    public static void openPermissionSettings(Activity activity)
    {
        if(activity == null)
        {
            return;
        }

        Intent i = new Intent();
        i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.setData(Uri.parse("package:" + activity.getPackageName()));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        activity.startActivity(i);
    }

    /**
     * A null context or permission reports not granted instead of throwing, so callers can pass
     * unchecked values.
     */
    public static boolean hasPermission(Context context, String permission)
    {
        if(context == null || permission == null)
        {
            return false;
        }
        return (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED);
    }

    @Deprecated
    public static boolean hasReadPermissions(Context context)
    {
        return hasPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @Deprecated
    public static boolean hasWritePermissions(Context context)
    {
        return hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU); on older versions
     * notifications need no grant, so this returns true there, and false only for a null context.
     */
    public static boolean hasNotificationPermission(Context context)
    {
        if(context == null)
        {
            return false;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            return hasPermission(context, Manifest.permission.POST_NOTIFICATIONS);
        }

        return true;
    }

    /**
     * Returns true when a request or an explanation dialog was started, and false both for invalid
     * input and for an already granted permission, so false does not mean denied. The outcome
     * comes only through the activity's permission-result callback.
     */
    public static boolean requestPermission(Activity activity, String permission, int requestCode, String title, String message)
    {
        if (activity == null || permission == null || permission.length() == 0)
        {
            return false;
        }

        if(!hasPermission(activity, permission))
        {
            Log.d(TAG, "Requesting permission: " + permission);

            // The dialog appears only when the system asks for a rationale and a non-empty message
            // exists. Since the system reports no rationale on a first request or after the user
            // chose not to be asked again, those cases go straight to the system request.
            boolean hasMessage = false;
            if(message != null && message.length() > 0)
            {
                hasMessage = true;
            }

            // Check if we should show an explanation
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission) && hasMessage)
            {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(title);
                builder.setMessage(message);

                // Cancel just closes the dialog: no request is made, so no result callback follows
                // even though this method already returned true.
                builder.setNegativeButton(R.string.cancel, null);
                builder.setPositiveButton(R.string.ok, (dialog, which) -> {
                    // Request the permission
                    String[] permissions = new String[] { permission };
                    ActivityCompat.requestPermissions(activity, permissions, requestCode);
                });

                // Non-cancelable, so back or an outside tap cannot dismiss the dialog; the user
                // must pick Cancel or OK.
                builder.setCancelable(false);
                AlertDialog alert = builder.create();
                alert.show();
            }
            else
            {
                // No explanation needed, we can request the permission.
                String[] permissions = new String[] { permission };
                ActivityCompat.requestPermissions(activity, permissions, requestCode);
            }

            return true;
        }

        return false;
    }

    /**
     * A resource id of 0 becomes an empty string. With messageId 0 the hasMessage check fails and
     * the permission is requested without any dialog.
     */
    public static boolean requestPermission(Activity activity, String permission, int requestCode, int titleId, int messageId)
    {
        if(activity == null)
        {
            return false;
        }

        return requestPermission(activity, permission, requestCode,
            (titleId != 0) ? activity.getString(titleId) : "",
            (messageId != 0) ? activity.getString(messageId) : "");
    }

    /**
     * Fragment here is the platform android.app.Fragment; the ids are resolved through the
     * fragment and passed to the String overload below, with 0 again meaning an empty string and
     * no dialog.
     */
    public static boolean requestPermission(Fragment fragment, String permission, int requestCode, int titleId, int messageId)
    {
        if(fragment == null)
        {
            return false;
        }

        return requestPermission(fragment, permission, requestCode,
            (titleId != 0) ? fragment.getString(titleId) : "",
            (messageId != 0) ? fragment.getString(messageId) : "");
    }

    /**
     * Returns false when the fragment is not attached, because there is then no activity to check
     * or ask against. The request goes through FragmentCompat with the fragment rather
     * than the activity.
     */
    public static boolean requestPermission(android.app.Fragment fragment, String permission, int requestCode, String title, String message)
    {
        if (fragment == null || permission == null || permission.length() <= 0)
        {
            return false;
        }

        // A detached fragment has no activity to check permission state or build a dialog on, so
        // the call stops here with false.
        Activity activity = fragment.getActivity();
        if(activity == null)
        {
            return false;
        }

        if(!hasPermission(activity, permission))
        {
            Log.d(TAG, "Requesting permission: " + permission);

            boolean hasMessage = false;
            if(message != null && message.length() > 0)
            {
                hasMessage = true;
            }

            // Check if we should show an explanation
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission) && hasMessage)
            {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(title);
                builder.setMessage(message);

                builder.setNegativeButton(R.string.cancel, null);
                builder.setPositiveButton(R.string.ok, (dialog, which) -> {
                    // Request the permission
                    FragmentCompat.requestPermissions(fragment, new String[] { permission }, requestCode);
                });

                builder.setCancelable(false);
                AlertDialog alert = builder.create();
                alert.show();
            }
            else
            {
                // No explanation needed, we can request the permission.
                FragmentCompat.requestPermissions(fragment, new String[] { permission }, requestCode);
            }

            return true;
        }

        return false;
    }

    /**
     * Same id-to-string conversion for an androidx fragment, delegating to its String overload, so
     * the result is routed to that fragment's permission-result callback.
     */
    public static boolean requestPermissionCompat(androidx.fragment.app.Fragment fragment, String permission, int requestCode, int titleId, int messageId)
    {
        if(fragment == null)
        {
            return false;
        }

        return requestPermission(fragment, permission, requestCode,
            (titleId != 0) ? fragment.getString(titleId) : "",
            (messageId != 0) ? fragment.getString(messageId) : "");
    }

    public static boolean requestPermission(androidx.fragment.app.Fragment fragment, String permission, int requestCode, String title, String message)
    {
        if (fragment == null || permission == null || permission.length() <= 0)
        {
            return false;
        }

        // The activity is used only to check the grant, query the rationale and host the dialog;
        // the request itself is made through the fragment so that the fragment receives the
        // result.
        final FragmentActivity activity = fragment.getActivity();
        if(activity == null)
        {
            return false;
        }

        if(!hasPermission(activity, permission))
        {
            Log.d(TAG, "Requesting permission: " + permission);

            boolean hasMessage = false;
            if(message != null && message.length() > 0)
            {
                hasMessage = true;
            }

            // Check if we should show an explanation
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission) && hasMessage)
            {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(title);
                builder.setMessage(message);

                builder.setNegativeButton(R.string.cancel, null);
                builder.setPositiveButton(R.string.ok, (dialog, which) -> {
                    // Request the permission
                    fragment.requestPermissions(new String[] { permission }, requestCode);
                });

                builder.setCancelable(false);
                AlertDialog alert = builder.create();
                alert.show();
            }
            else
            {
                // No explanation needed, we can request the permission.
                fragment.requestPermissions(new String[]{permission}, requestCode);
            }

            return true;
        }

        return false;
    }

    /**
     * Uses STORAGE_REQUEST as the code, so the result handler must match 5.
     */
    @Deprecated
    public static boolean requestWritePermissions(Activity activity, String title, String message)
    {
        return requestPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, STORAGE_REQUEST, title, message);
    }

    @Deprecated
    public static boolean requestWritePermissions(Activity activity, int titleId, int messageId)
    {
        if(activity == null)
        {
            return false;
        }

        return requestWritePermissions(activity,
                (titleId != 0) ? activity.getString(titleId) : "",
                (messageId != 0) ? activity.getString(messageId) : "");
    }

    /**
     * Resolves to the platform-fragment overload, so the request goes through FragmentCompat and
     * the result reaches the fragment.
     */
    @Deprecated
    public static boolean requestWritePermissions(Fragment fragment, String title, String message)
    {
        return requestPermission(fragment, Manifest.permission.WRITE_EXTERNAL_STORAGE, STORAGE_REQUEST, title, message);
    }

    @Deprecated
    public static boolean requestWritePermissions(Fragment fragment, int titleId, int messageId)
    {
        if(fragment == null)
        {
            return false;
        }

        return requestWritePermissions(fragment,
                (titleId != 0) ? fragment.getString(titleId) : "",
                (messageId != 0) ? fragment.getString(messageId) : "");
    }

    /**
     * Unlike requestPermission, a non-empty message always produces the dialog, whether or not the
     * system asks for a rationale, and its title is the fixed permission_required string. Without
     * a message it falls back to requestPermission with ids 0, which requests directly. It returns
     * false for invalid input or an already granted permission, and true otherwise.
     */
    public static boolean requestPermissionWithAlert(Activity activity, String permission, int requestCode, String message)
    {
        if (activity == null)
        {
            return false;
        }

        if(permission == null || permission.length() <= 0)
        {
            return false;
        }

        if(hasPermission(activity, permission))
        {
            return false;
        }

        if(message != null && message.length() > 0)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(activity.getString(R.string.permission_required));
            builder.setMessage(message);

            builder.setNegativeButton(R.string.cancel, null);
            builder.setPositiveButton(R.string.ok, (dialog, which) -> {
                // Request the permission
                ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
            });

            builder.setCancelable(false);
            AlertDialog alert = builder.create();
            alert.show();
        }
        else {
            // Just request it
            return requestPermission(activity, permission, requestCode, 0, 0);
        }

        return true;
    }

    /**
     * Platform-fragment variant: the host activity supplies the context for the grant check and
     * the dialog, while requests go through FragmentCompat. The empty-message fallback calls the
     * platform-fragment id overload.
     */
    public static boolean requestPermissionWithAlert(Fragment fragment, String permission, int requestCode, String message)
    {
        if(fragment == null)
        {
            return false;
        }

        if(permission == null || permission.length() <= 0)
        {
            return false;
        }

        Context context = fragment.getActivity();
        if(context == null)
        {
            return false;
        }

        if(hasPermission(context, permission))
        {
            return false;
        }

        if(message != null && message.length() > 0)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(context.getString(R.string.permission_required));
            builder.setMessage(message);

            builder.setNegativeButton(R.string.cancel, null);
            builder.setPositiveButton(R.string.ok, (dialog, which) -> {
                // Request the permission
                FragmentCompat.requestPermissions(fragment, new String[]{permission}, requestCode);
            });

            builder.setCancelable(false);
            AlertDialog alert = builder.create();
            alert.show();
        }
        else
        {
            // Just request it
            return requestPermission(fragment, permission, requestCode, 0, 0);
        }

        return true;
    }

    /**
     * androidx-fragment variant: the dialog's OK and the empty-message fallback both route the
     * request through the fragment, the latter via requestPermissionCompat with ids 0.
     */
    public static boolean requestPermissionWithAlertCompat(androidx.fragment.app.Fragment fragment, String permission, int requestCode, String message)
    {
        if(fragment == null)
        {
            return false;
        }

        if(permission == null || permission.length() == 0)
        {
            return false;
        }

        Context context = fragment.getActivity();
        if(context == null)
        {
            return false;
        }

        if(hasPermission(context, permission))
        {
            return false;
        }

        if(message != null && message.length() > 0)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(context.getString(R.string.permission_required));
            builder.setMessage(message);

            builder.setNegativeButton(R.string.cancel, null);
            builder.setPositiveButton(R.string.ok, (dialog, which) -> {
                // Request the permission
                fragment.requestPermissions(new String[]{permission}, requestCode);
            });

            builder.setCancelable(false);
            AlertDialog alert = builder.create();
            alert.show();
        }
        else
        {
            // Just request it
            return requestPermissionCompat(fragment, permission, requestCode, 0, 0);
        }

        return true;
    }

    /**
     * Do-not-disturb access is read from NotificationManager.isNotificationPolicyAccessGranted; a
     * null context or a missing notification service reports false.
     */
    public static boolean hasDNDPermission(Context context)
    {
        if(context == null)
        {
            return false;
        }

        NotificationManager notifyManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        if(notifyManager == null)
        {
            return false;
        }

        return notifyManager.isNotificationPolicyAccessGranted();
    }

    /**
     * Handles only AppCompatActivity contexts and returns false for any other. Below API 33
     * hasNotificationPermission already reports granted, so the method returns false at that
     * check. On API 33 and above it returns true once a dialog or request has started.
     */
    public static boolean requestNotificationPermission(Context context, String message)
    {
        if(!(context instanceof AppCompatActivity))
        {
            return false;
        }

        AppCompatActivity activity = (AppCompatActivity) context;

        if(hasNotificationPermission(context))
        {
            return false;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            String[] permissions = new String[]{ Manifest.permission.POST_NOTIFICATIONS};

            // Uses the activity's own rationale query; the explanation dialog is shown only when
            // the system asks for a rationale and the message is non-empty.
            if (activity.shouldShowRequestPermissionRationale(permissions[0]) && (message != null && message.length() > 0))
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(activity.getString(R.string.permission_required));
                builder.setMessage(message);

                builder.setNegativeButton(R.string.cancel, null);
                builder.setPositiveButton(R.string.ok, (dialog, which) -> {
                    // Request the permission
                    ActivityCompat.requestPermissions(activity, permissions, NOTIFICATION_REQUEST);
                });

                builder.setCancelable(false);
                AlertDialog alert = builder.create();
                alert.show();
            }
            else
            {
                ActivityCompat.requestPermissions(activity, permissions, NOTIFICATION_REQUEST);
            }
        }
        else
        {
            return false;
        }

        return true;
    }

    /**
     * Opens the notification-policy access settings screen with startActivityForResult and returns
     * true once launched; whether access was granted should be read with hasDNDPermission when the
     * result arrives.
     */
    public static boolean requestDNDPermissionCompat(androidx.fragment.app.Fragment fragment, int requestCode)
    {
        if(fragment == null)
        {
            return false;
        }

        Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
        fragment.startActivityForResult(intent, requestCode);

        return true;
    }

    /**
     * Same as requestDNDPermissionCompat, but for a platform fragment.
     */
    public static boolean requestDNDPermission(Fragment fragment, int requestCode)
    {
        if(fragment == null)
        {
            return false;
        }

        Intent intent;
        intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
        fragment.startActivityForResult(intent, requestCode);

        return true;
    }
}

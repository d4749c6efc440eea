package com.zenvira.library.utils;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.StatFs;
import android.provider.MediaStore;
import android.provider.Settings;
import android.security.NetworkSecurityPolicy;
import android.telephony.TelephonyManager;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenvira.library.CoreApp;
import com.zenvira.library.Log;
import com.zenvira.library.R;
import com.zenvira.library.global.GlobalData;
import com.zenvira.library.helpers.PendingIntentCompat;
import com.zenvira.library.views.WebActivity;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Static helpers only. The GUID values cached in the static fields are the only state kept between
 * calls.
 */
public class Utils {
    private static final String LOG_TAG = "Utils";

    /**
     * Empty means not loaded yet. TMSOFTGUID and TMSOFTGUIDMD5 fill these on first use and keep
     * them for the life of the process.
     */
    private static String _tmGUID = "";
    private static String _tmGUIDMD5 = "";

    /**
     * Key in the app prefs file read by is24HourTime. When it is absent, the device setting
     * decides.
     */
    public static String PREFERENCE_TIME24HOUR = "time24Hour";

    /**
     * Lookup order is the static cache, then the local store, then the shared store, whose value
     * is copied into the local store. Only when none of them holds a non-empty value is a new
     * identifier made: "2" plus the 32 hex digits of genUUID, 33 characters in all, saved through
     * setString. An empty string counts as missing at every step. Changing the prefix or this
     * order changes the identifier an existing install reports.
     */
    public static String TMSOFTGUID() {
        if (_tmGUID != null && _tmGUID.length() > 0) {
            return _tmGUID;
        }
        _tmGUID = GlobalData.getLocalString("TMSOFTGUID");
        if (_tmGUID != null && _tmGUID.length() > 0) {
            return _tmGUID;
        }
        _tmGUID = GlobalData.getString("TMSOFTGUID");
        if (_tmGUID != null && _tmGUID.length() > 0) {
            GlobalData.setLocalString("TMSOFTGUID", _tmGUID);
            return _tmGUID;
        }
        _tmGUID = genUUID();
        _tmGUID = "2" + _tmGUID;
        GlobalData.setString("TMSOFTGUID", _tmGUID);
        return _tmGUID;
    }

    /**
     * MD5 of the GUID with the literal suffix "VENDOR" appended, upper-cased to 32 hex digits and
     * cached after the first success. If hashing fails, getMD5Hash returns "" and the next call
     * tries again. Changing the suffix gives every install a different value.
     */
    public static String TMSOFTGUIDMD5() {
        if (_tmGUIDMD5 == null || _tmGUIDMD5.length() == 0) {
            String str = TMSOFTGUID();
            str += "VENDOR";
            _tmGUIDMD5 = getMD5Hash(str).toUpperCase();
        }
        return _tmGUIDMD5;
    }

    @NonNull
    public static String URLDecode(@NonNull String text) {
        try {
            // On a decoding failure, such as a malformed "%" escape, the input is returned
            // unchanged.
            return URLDecoder.decode(text, "UTF-8");
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Failed to decode: " + text + ": " + ex.getMessage());
            return text;
        }
    }

    @NonNull
    public static String URLEncode(@NonNull String text) {
        try {
            // Form encoding turns a space into "+", so "a b&c" gives "a+b%26c". The input is
            // returned unchanged if encoding fails.
            return URLEncoder.encode(text, "UTF-8");
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Failed to encode " + text + ": " + ex.getMessage());
            return text;
        }
    }

    /**
     * Helper for adding comma separated values to a string builder.
     *
     * @param value   the value to add
     * @param builder the object to add to
     */
    public static void addParam(@Nullable String value, @NonNull StringBuilder builder) {
        addParam(value, ",", builder);
    }

    /**
     * Helper for adding separated values to a string builder.
     *
     * @param value     the value to add
     * @param separator the separator
     * @param builder   the object to add to
     */
    public static void addParam(@Nullable String value, @Nullable String separator, @NonNull StringBuilder builder) {
        if (builder == null) {
            return;
        }
        // Null or empty values are skipped, so no separator is added for them. A separator goes
        // before a value only when the builder already holds text, including text the caller put
        // there. Example: adding "a", then "b", then "" gives "a,b". A null or empty separator
        // means ",".
        if (value == null || value.length() == 0) {
            return;
        }

        if (separator == null || separator.length() == 0) {
            separator = ",";
        }

        if (builder.length() > 0) {
            builder.append(separator);
        }
        builder.append(value);
    }

    @NonNull
    protected static String buildDiskSpaceString() {
        File data = Environment.getDataDirectory();
        File sdcard = Environment.getExternalStorageDirectory();
        StatFs internalStat = new StatFs(data.getPath());
        StatFs externalStat = new StatFs(sdcard.getPath());
        long internalBlockSize = internalStat.getBlockSize();
        long internalAvailable = internalStat.getAvailableBlocks();
        long externalBlockSize = externalStat.getBlockSize();
        long externalAvailable = externalStat.getAvailableBlocks();
        CoreApp context = CoreApp.getApp();
        // Block sizes and counts are held as long before multiplying, so 1,000,000 free blocks of
        // 4096 bytes give 4,096,000,000 bytes without int overflow.
        String internal = Formatter.formatFileSize(context, internalAvailable * internalBlockSize);
        String external = Formatter.formatFileSize(context, externalAvailable * externalBlockSize);
        return "Internal= " + internal + " External= " + external;
    }

    /**
     * Returns the init string describing the app, device and display for logging.
     *
     * @param context    application context.
     * @param versionTag the flavor string
     * @return the init line.
     */
    @SuppressWarnings("unused")
    @NonNull
    public static String buildInitString(@NonNull Context context, @Nullable String versionTag) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // labelRes is 0 when the label is not a string resource. getString then throws, and
            // the catch returns "".
            String appName = context.getString(packageInfo.applicationInfo.labelRes);
            String versionString = packageInfo.versionName;
            if (versionTag == null || versionTag.length() == 0) {
                versionTag = "Unknown";
            }
            boolean externalStorage = isExternalStorageAvailable();
            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            String screenSize = displayMetrics.widthPixels + "x" + displayMetrics.heightPixels;
            int dpi = displayMetrics.densityDpi;
            float density = displayMetrics.density;
            String guid = TMSOFTGUID();
            String deviceId = getDeviceId(context);
            String release = Build.VERSION.RELEASE;

            boolean canUseClearText = NetworkSecurityPolicy.getInstance().isCleartextTrafficPermitted();

            boolean backgroundMode = Utils.isBackgroundRestricted(context);

            return String.format(Locale.US, "Init %s %s flavor: %s device: %s android: %s SDCard: %b screen: %s dpi: %d (%f) Network-ClearText: %b Background-Restricted: %b Guid: %s Devid: %s", appName, versionString, versionTag, Build.MODEL, release, externalStorage, screenSize, dpi, density, canUseClearText, backgroundMode, guid, deviceId);
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Failed to retrieve package info: " + ex.getMessage());
            return "";
        }
    }

    /**
     * This retrieves the permissions as a readable string for logging.
     *
     * @return the permissions string.
     */
    @NonNull
    protected static String buildPermissionsString() {
        boolean record = PermissionUtils.hasPermission(CoreApp.getApp(), Manifest.permission.RECORD_AUDIO);
        boolean dnd = PermissionUtils.hasDNDPermission(CoreApp.getApp());
        // Location counts as granted when either coarse or fine is held; | evaluates both checks.
        boolean loc = PermissionUtils.hasPermission(CoreApp.getApp(), Manifest.permission.ACCESS_COARSE_LOCATION) |
                PermissionUtils.hasPermission(CoreApp.getApp(), Manifest.permission.ACCESS_FINE_LOCATION);
        return String.format(Locale.US, "{ Record: %b, Location: %b, DND: %b }", record, loc, dnd);
    }

    /**
     * This generates the settings data as a text string.
     *
     * @return the settings as a string.
     */
    protected static String buildSettingsString() {
        Context context = CoreApp.getApp();
        StringBuilder builder = new StringBuilder();
        SharedPreferences prefs = context.getSharedPreferences(getPrefsName(context), Context.MODE_PRIVATE);
        Map<String, ?> map = prefs.getAll();
        // Entries are "key=value" pairs separated by single spaces, in the map's iteration order.
        for (String key : map.keySet()) {
            Object value = map.get(key);
            if (builder.length() > 0) {
                builder.append(" ");
            }
            builder.append(String.format(Locale.US, "%s=%s", key, value));
        }
        return builder.toString();
    }

    /**
     * This converts a bundle into a readable string description
     *
     * @param bundle the bundle to convert.
     * @return the bundle as string.
     */
    @NonNull
    public static String bundleToString(@Nullable Bundle bundle) {
        if (bundle == null) {
            return "(null)";
        }
        // Example: a bundle holding a=1 gives "{ a=1 }", and an empty bundle gives "{ }". A null
        // value prints as "null".
        StringBuilder builder = new StringBuilder("{");
        for (String key : bundle.keySet()) {
            if (builder.length() > 0) {
                builder.append(" ");
            }
            Object value = bundle.get(key);
            builder.append(String.format(Locale.US, "%s=%s", key, value));
        }
        builder.append(" }");
        return builder.toString();
    }

    /**
     * Indicates if the current device is capable of making voice calls (i.e. not a tablet)
     *
     * @param context application context
     * @return true if can make phone calls.
     */
    public static boolean canMakePhoneCalls(@NonNull Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // A null manager and PHONE_TYPE_NONE both mean no voice calls.
        return telephonyManager != null && telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * This determines if the given URI is able to be opened (i.e. contains an application/intent that can open it).
     *
     * @param context application context
     * @param link    uri to check
     * @return true if can open Uri
     */
    public static boolean canOpenUri(@NonNull Context context, @NonNull String link) {
        Uri uri = Uri.parse(link);
        // True when at least one activity handles ACTION_VIEW for the uri.
        if (uri != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            PackageManager pm = context.getPackageManager();
            List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);
            return list != null && list.size() > 0;
        }
        return false;
    }

    /**
     * This is a helper for capitalizing the first character of a string.
     *
     * @param text the string to convert.
     * @return the capitalized string.
     */
    @NonNull
    public static String capitalizeString(@NonNull String text) {
        if (text == null || text.length() == 0) {
            return "";
        }
        // Only the first character changes: "hello world" gives "Hello world".
        return Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }

    @NonNull
    public static String capitalizeWords(@NonNull String text) {
        // Splits on single spaces, so runs of inner spaces are kept while leading and trailing
        // spaces are dropped. Example: " big  cat " gives "Big  Cat".
        String[] words = text.split(" ");
        StringBuilder builder = new StringBuilder();
        for (String word : words) {
            if (builder.length() > 0) {
                builder.append(" ");
            }
            builder.append(capitalizeString(word));
        }
        return builder.toString();
    }

    /**
     * Copies a file to a new location.
     *
     * @param pathFrom input file path
     * @param pathTo   output file path
     * @return result of the operation
     * @throws IOException possible error thrown
     */
    public static boolean copyFile(@NonNull String pathFrom, @NonNull String pathTo) throws IOException {
        if (pathFrom == null || pathFrom.length() == 0 || pathTo == null || pathTo.length() == 0) {
            Log.e(LOG_TAG, "Failed to copy file because of bad params");
            return false;
        }
        Log.d(LOG_TAG, "Copying file " + pathFrom + " to " + pathTo);
        // The destination is created or overwritten and filled in 1 KB chunks. IOExceptions reach
        // the caller; fileCopy wraps this call to return false instead.
        FileInputStream fis = new FileInputStream(pathFrom);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(pathTo);
            byte[] buf = new byte[1024];
            int len;
            while ((len = fis.read(buf)) > 0) {
                fos.write(buf, 0, len);
            }
            fis.close();
            fos.close();
        } finally {
            tryCloseHandle(fis);
            tryCloseHandle(fos);
        }
        return true;
    }

    /**
     * Copies a stream to a new file path
     *
     * @param stream input stream
     * @param dst    destination file path
     * @return result of the operation
     * @throws IOException possible error thrown
     */
    public static boolean copyStream(@NonNull InputStream stream, @NonNull String dst) throws IOException {
        try {
            if (stream == null) {
                throw new Exception("Input stream is null");
            }
            if (dst == null || dst.length() == 0) {
                throw new Exception("Dst string is null");
            }
            Log.d(LOG_TAG, "Copying stream to " + dst);
            // Only the output stream is closed here; the input stream stays owned by the caller.
            // Any failure returns false rather than throwing.
            FileOutputStream fos = new FileOutputStream(dst);
            try {
                byte[] buf = new byte[1024];
                int len;
                while ((len = stream.read(buf)) > 0) {
                    fos.write(buf, 0, len);
                }
                fos.close();
            } finally {
                tryCloseHandle(fos);
            }
            return true;
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Failed to copy stream: " + ex.getMessage());
        }
        return false;
    }

    @NonNull
    public static String dumpDataDirectory(@NonNull Context context) {
        // Falls back to the internal files directory when the data directory does not exist.
        String dataDir = getDataDir(context);
        if (!fileExists(dataDir)) {
            dataDir = context.getFilesDir().getAbsolutePath();
        }
        return dumpDirectory(dataDir);
    }

    /**
     * Dumps a directory recursively to string builder.
     *
     * @param dir The directory to search.
     * @return the entire directory contents as a single string
     */
    @NonNull
    public static String dumpDirectory(@NonNull String dir) {
        StringBuilder builder = new StringBuilder();
        dumpDirectoryRecursive(dir, 0, builder);
        return builder.toString();
    }

    /**
     * private helper for dumping directory contents
     */
    private static void dumpDirectoryRecursive(@NonNull String pathname, int level, @NonNull StringBuilder builder) {
        // Each level adds one tab before the name. list() returns null for plain files, which ends
        // the recursion there. Example: a directory "d" holding "a.txt" prints "d\n\ta.txt\n".
        for (int i = 0; i < level; i++) {
            builder.append("\t");
        }
        File root = new File(pathname);
        String name = root.getName();
        if (name != null && name.length() > 0) {
            builder.append(name + "\n");
        }
        String[] sub = root.list();
        if (sub != null && sub.length > 0) {
            for (String s : sub) {
                dumpDirectoryRecursive(String.format("%s/%s", pathname, s), level + 1, builder);
            }
        }
    }

    /**
     * Copies a file from one location to another.
     *
     * @param from original path
     * @param to   destination path
     * @return result of operation
     */
    public static boolean fileCopy(@NonNull String from, @NonNull String to) {
        try {
            if (from == null || from.length() == 0 || to == null || to.length() == 0) {
                throw new Exception("Invalid src or dst path provided");
            }
            return copyFile(from, to);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Failed to copy file: " + e.getMessage());
        }
        return false;
    }

    /**
     * Returns true or false depending on if a file path exists or not
     *
     * @param path file path
     * @return result indicating if the file exists or not
     */
    public static boolean fileExists(@NonNull String path) {
        if (path == null || path.length() == 0) {
            Log.e(LOG_TAG, "Invalid path provided.");
            return false;
        }
        File f = new File(path);
        return f.exists();
    }

    /**
     * Renames a file to a new location.
     *
     * @param from original path
     * @param to   destination path
     * @return result of operation
     */
    public static boolean fileMove(@NonNull String from, @NonNull String to) {
        if (from == null || from.length() == 0 || to == null || to.length() == 0) {
            Log.e(LOG_TAG, "Invalid src or dst path provided.");
            return false;
        }
        File fFrom = new File(from);
        File fTo = new File(to);
        return fFrom.renameTo(fTo);
    }

    /**
     * Opens a file and returns an open handle.
     *
     * @param path file path
     * @return returns a file handle for sys access.
     */
    @Nullable
    public static InputStream fileOpen(@NonNull String path) {
        try {
            if (path == null || path.length() == 0) {
                throw new Exception("File path is null");
            }
            File file = new File(path);
            if (!file.exists()) {
                throw new Exception("File does not exist: " + path);
            }
            // The caller owns the returned stream and must close it. Null for an empty path or a
            // missing file.
            return new FileInputStream(file);
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Failed to open file: " + ex.getMessage());
        }
        return null;
    }

    /**
     * Removes a file at the given location
     *
     * @param path file path to remove
     * @return result of operation
     */
    public static boolean fileRemove(@NonNull String path) {
        if (path == null || path.length() == 0) {
            Log.e(LOG_TAG, "Invalid src path provided.");
            return false;
        }
        // Atomically rename the file, then delete it if
        // this is successful
        File oldfile = new File(path);
        // The millisecond suffix gives the renamed file a name unlikely to collide. If the rename
        // fails, the new name does not exist, delete returns false, and the original stays in
        // place.
        File newfile = new File(path + System.currentTimeMillis());
        oldfile.renameTo(newfile);
        return newfile.delete();
    }

    /**
     * Recursively deletes all files in a directory.  Returns the result of deleting the directory itself.
     *
     * @param path file path to remove
     * @return result of operation
     */
    public static boolean fileRemoveDirectory(@NonNull String path) {
        if (path == null || path.length() == 0) {
            return false;
        }
        File directory = new File(path);
        // A path that is not a directory, or does not exist, returns false and nothing is deleted.
        if (!directory.isDirectory()) {
            return false;
        }
        if (!directory.exists()) {
            return false;
        }
        // Depth first: contents go before the directory itself. Nested results are only logged.
        // The return value is the final delete, which fails if anything inside remains.
        for (File file : directory.listFiles()) {
            if (file.isDirectory()) {
                boolean ret = fileRemoveDirectory(file.getAbsolutePath());
                Log.d(LOG_TAG, "Removing sub directory: " + file.getAbsolutePath() + " result: " + ret);
            } else {
                boolean ret = file.delete();
                Log.d(LOG_TAG, "Removing file: " + file.getAbsolutePath() + " result: " + ret);
            }
        }
        return directory.delete();
    }

    /**
     * Returns the value as a string with comma formatting
     *
     * @param value  the value to print
     * @param places the decimal places
     * @return the value as a string
     */
    @NonNull
    public static String floatToStringWithCommas(float value, int places) {
        // Uses the default locale, allows at most places fraction digits, and drops trailing
        // zeros. Rounding follows NumberFormat's default half-even mode. In a US locale, 1234.5f
        // with 2 places gives "1,234.5", and 2.5f with 0 places gives "2".
        NumberFormat format = NumberFormat.getInstance();
        format.setMaximumFractionDigits(places);
        return format.format(value);
    }

    /**
     * Generates and returns a new UUID without dashes
     *
     * @return return a new uuid
     */
    @NonNull
    public static String genUUID() {
        UUID uuid = UUID.randomUUID();
        // 32 lowercase hex digits with the dashes removed.
        return uuid.toString().replace("-", "").toLowerCase();
    }

    /**
     * Returns the APK install path.
     *
     * @param context application context.
     * @return returns the install path of the APK
     */
    @NonNull
    public static String getAPKPath(@NonNull Context context) {
        try {
            PackageManager manager = context.getPackageManager();
            ApplicationInfo appInfo = manager.getApplicationInfo(context.getPackageName(), 0);
            return appInfo.sourceDir;
        } catch (Exception e) {
            Log.e(LOG_TAG, "Failed to find APK path: " + e.getMessage());
            return "";
        }
    }

    /**
     * This finds all display metrics for the given activity
     *
     * @param activity calling activity
     * @return the display metrics
     */
    @Nullable
    public static DisplayMetrics getActivityDisplayMetrics(@NonNull Activity activity) {
        try {
            Display display = activity.getWindowManager().getDefaultDisplay();
            DisplayMetrics dm = new DisplayMetrics();
            display.getMetrics(dm);
            return dm;
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Failed to lookup display metrics: " + ex.getMessage());
            return null;
        }
    }

    /**
     * This gets the memory currently in use on the heap, in megabytes.
     *
     * @return the allocated memory in MB
     */
    public static int getAllocatedMemory() {
        Runtime runtime = Runtime.getRuntime();
        // Heap in use, truncated to whole MB, so 1.9 MB reports 1.
        long mem = (runtime.totalMemory() - runtime.freeMemory()) / 1024 / 1024;
        return (int) mem;
    }

    /**
     * This gets the memory class the device reports for this application.
     *
     * @return the allowed memory in MB
     */
    public static int getAllowedMemory(@NonNull Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return manager.getMemoryClass();
    }

    public static Bitmap getAppIcon(Context context) {
        try {
            if (context == null) {
                throw new Exception("Context is null");
            }
            // Looks up the launcher icon by name among the mipmaps. An id of 0 means no such
            // resource, and the package's own icon is loaded instead. Null on any failure.
            int resource = context.getResources().getIdentifier("ic_launcher", "mipmap", context.getPackageName());
            Drawable drawable;
            if (resource == 0) {
                // backup method
                PackageManager pm = context.getPackageManager();
                PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                drawable = pi.applicationInfo.loadIcon(pm);
            } else {
                drawable = ContextCompat.getDrawable(context, resource);
            }
            return ImageUtils.drawableToBitmap(drawable);
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Failed to get app icon: " + ex.getMessage());
        }
        return null;
    }

    @NonNull
    public static String getAppInfoUrl(@Nullable Context context) {
        // A null context, a missing resource or an empty string all give the hardcoded fallback
        // url.
        if (context == null) {
            return "http://www.vendor.example/android/whitenoise.php?android&name=White%20Noise";
        }
        try {
            String ret = context.getString(R.string.app_info_google);
            if (ret == null || ret.length() == 0) {
                ret = "http://www.vendor.example/android/whitenoise.php?android&name=White%20Noise";
            }
            return ret;
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Failed to lookup app info url: " + ex.getMessage());
            return "http://www.vendor.example/android/whitenoise.php?android&name=White%20Noise";
        }
    }

    @NonNull
    public static String getAppName(@Nullable Context context) {
        try {
            if (context == null) {
                throw new Exception("Context is null");
            }
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // Throws when labelRes is 0 (a label that is not a string resource), so "" is returned
            // and prefs names built from it are empty.
            return context.getString(pi.applicationInfo.labelRes);
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Failed to get app name: " + ex.getMessage());
            return "";
        }
    }

    public static String getAppSharingUrl(Context context) {
        // Same fallback rules as getAppInfoUrl, using the sharing url.
        if (context == null) {
            return "http://app.vendor.example/whitenoisefree/";
        }
        try {
            String ret = context.getString(R.string.app_sharing_url);
            if (ret == null || ret.length() == 0) {
                ret = "http://app.vendor.example/whitenoisefree/";
            }
            return ret;
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Failed to lookup sharing url: " + ex.getMessage());
            return "http://app.vendor.example/whitenoisefree/";
        }
    }

    @NonNull
    public static String getAppTag(@Nullable Context context) {
        // Checked in this order; a package that matches none gives "".
        if (isProVersion(context)) {
            return "pro";
        }
        if (isFullVersion(context)) {
            return "full";
        }
        if (isFreeVersion(context)) {
            return "lite";
        }
        if (isBabyVersion(context)) {
            return "baby";
        }
        return "";
    }

    @NonNull
    public static String getAppURL(@Nullable Context context) {
        if (context == null) {
            return "";
        }
        String appName = getAppName(context);
        // Spaces are removed and the name is lower-cased for the path, so "My App" becomes
        // "myapp".
        appName = appName.replace(" ", "");
        return "http://app.vendor.example/" + appName.toLowerCase(Locale.US) + "?google";
    }

    @SuppressWarnings("unused")
    public static String getAppUpgradeUrl(Context context) {
        // Same fallback rules as getAppInfoUrl, using the upgrade url.
        if (context == null) {
            return "http://app.vendor.example/whitenoise/";
        }
        try {
            String ret = context.getString(R.string.app_upgrade_url_google);
            if (ret == null || ret.length() == 0) {
                ret = "http://app.vendor.example/whitenoise/";
            }
            return ret;
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Failed to lookup sharing url: " + ex.getMessage());
            return "http://app.vendor.example/whitenoise/";
        }
    }

    /**
     * Returns the set application version.
     *
     * @param context application context.
     * @return returns the app version.
     */
    @NonNull
    public static String getAppVersion(@NonNull Context context) {
        try {
            if (context == null) {
                throw new Exception("Context is null");
            }
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName;
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Failed to find app version: " + ex.getMessage());
        }
        return "";
    }

    /**
     * Returns the set application version code.
     *
     * @param context application context.
     * @return returns the app version.
     */
    public static int getAppVersionCode(@NonNull Context context) {
        try {
            // Returns -1 on failure. versionCode is the deprecated int form.
            if (context == null) {
                throw new Exception("Context is null");
            }
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionCode;
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Failed to find app version: " + ex.getMessage());
        }
        return -1;
    }

    /**
     * This gets the cache directory. On devices, which support external storage,
     * this might return a secondary disk.
     *
     * @param context application context object
     * @return return the cache directory
     */
    @NonNull
    @TargetApi(9)
    public static String getCacheDir(Context context) {
        try {
            if (context == null) {
                throw new Exception("Null context provided");
            }
            File primary = context.getCacheDir();
            File secondary = context.getExternalCacheDir();
            // Uses whichever of the internal and external cache has more free space; a tie goes to
            // internal. The path ends with a separator, and "" is returned on failure.
            if (secondary != null) {
                // choose the one with the most readily available space
                long primarySpace = primary.getFreeSpace();
                long secondarySpace = secondary.getFreeSpace();
                if (secondarySpace > primarySpace) {
                    primary = secondary;
                }
            }
            return primary.getAbsolutePath() + File.separator;
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Failed to get cache directory: " + ex.getMessage());
        }
        return "";
    }

    /**
     * This gets the cache directory and subdirectory.  If the sub directory does not exist, it is created.
     *
     * @param context application context
     * @param subdir  sub directory
     * @param file    target file name
     * @return the combined path.
     */
    @NonNull
    @TargetApi(9)
    public static String getCacheDirWithFile(@NonNull Context context, @Nullable String subdir, @Nullable String file) {
        // Example: cache "/c/", subdir "img" and file "a.png" give "/c/img/a.png", and "/c/img/"
        // is created if missing. file is appended as given, so "" returns the directory path with
        // its separator. An empty cache path is returned unchanged and nothing is created.
        String cache = getCacheDir(context);
        if (cache == null || cache.length() <= 0) {
            return cache;
        }
        if (cache.charAt(cache.length() - 1) != File.separatorChar) {
            cache = cache + File.separatorChar;
        }
        if (subdir != null && subdir.length() > 0) {
            if (subdir.charAt(subdir.length() - 1) != File.separatorChar) {
                subdir += File.separatorChar;
            }
            cache += subdir;
            File d = new File(cache);
            if (!d.exists()) {
                boolean result = d.mkdirs();
                Log.d(LOG_TAG, "Create directory at path: " + cache + " result: " + result);
            }
        }
        if (file != null) {
            cache += file;
        }
        return cache;
    }

    /**
     * Returns the file name for given content uri
     *
     * @param context  application context.
     * @param dataText the content uri.
     * @return the file name.
     */
    public static final String getContentFilename(@NonNull Context context, @NonNull String dataText) {
        if (context == null || dataText == null) {
            return null;
        }
        Uri data = Uri.parse(dataText);
        return getContentFilename(context, data);
    }

    /**
     * Returns the file name for given content uri
     *
     * @param context application context.
     * @param data    the content uri.
     * @return the file name.
     */
    @Nullable
    public static String getContentFilename(@NonNull Context context, @Nullable Uri data) {
        String filename = null;
        if (context == null || data == null) {
            return filename;
        }
        try {
            // Without read permission on the uri, null is returned before any query. Otherwise the
            // result is DISPLAY_NAME from the first row, or null when there is no row or no such
            // column.
            int perm = context.checkCallingOrSelfUriPermission(data, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            if (perm == PackageManager.PERMISSION_DENIED) {
                Log.e(LOG_TAG, "Failed to retrieve content name for uri: " + data);
                return filename;
            }
            String[] projection = {MediaStore.MediaColumns.DISPLAY_NAME};
            Cursor cursor = context.getContentResolver().query(data, projection, null, null,
                    null);
            if (cursor == null) {
                Log.d(LOG_TAG, "Failed to retrieve display name for data: " + data);
                return filename;
            }
            try {
                if (cursor.getCount() <= 0) {
                    Log.d(LOG_TAG, "No results for display name for data: " + data);
                    return filename;
                }
                cursor.moveToFirst();
                int column_index = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
                if (column_index >= 0) {
                    filename = cursor.getString(column_index);
                }
            } finally {
                cursor.close();
            }
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Failed to get content file name from content uri: " + ex.getMessage());
        }
        return filename;
    }

    @NonNull
    public static String getCreationDate() {
        Date date = new Date();
        String strDateFormat = "yyyy-MM-dd HH:mm:ss";
        // Current time in the device's default time zone. Locale.US keeps ASCII digits whatever
        // the user's locale.
        DateFormat dateFormat = new SimpleDateFormat(strDateFormat, Locale.US);
        return dateFormat.format(date);
    }

    /**
     * This will return the current user language id in lower case.
     *
     * @return the language id.
     */
    @NonNull
    public static String getCurrentLanguageId() {
        String lang = Locale.getDefault().getLanguage();
        if (lang == null) {
            lang = "";
        }
        lang = lang.toLowerCase();
        return lang;
    }

    @NonNull
    public static String getDataDir(@NonNull Context context) {
        try {
            if (context == null) {
                throw new Exception("Null context provided");
            }
            // The external app files directory is preferred, with internal storage as the
            // fallback. No trailing separator is added, unlike getPreferredDataDir.
            File dir = context.getExternalFilesDir(null);
            if (dir == null) {
                dir = context.getFilesDir();
            }
            return dir.getAbsolutePath();
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Failed to get data directory: " + ex.getMessage());
        }
        return "";
    }

    @NonNull
    public static String getDataDirWithFile(@NonNull Context context, @NonNull String file) {
        try {
            if (context == null) {
                throw new Exception("Null context provided");
            }
            if (file == null || file.length() == 0) {
                throw new Exception("Null filename provided");
            }
            // getDataDir has no trailing separator, so one is added here. Returns "" when either
            // argument is missing.
            return getDataDir(context) + File.separator + file;
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Failed to get data directory with file: " + ex.getMessage());
        }
        return "";
    }

    public static String getSharedDir() {
        try {
            String sharedDir = Environment.getExternalStorageDirectory().getAbsolutePath() +
                    File.separator +
                    "ZENVIRA" +
                    File.separator;

            File dir = new File(sharedDir);
            if (!dir.exists()) {
                boolean result = dir.mkdirs();
                Log.d(LOG_TAG, "Created directory at path: " + sharedDir + " result: " + result);
            }

            return sharedDir;
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Failed to get shared directory: " + ex.getMessage());
        }

        return "";
    }

    public static String getSharedDirWithFile(String path, String filename) {
        String dataDir = Utils.getSharedDir();
        if (dataDir != null && dataDir.length() > 0) {
            // Same composition rules as getCacheDirWithFile, on the shared directory.
            if (dataDir.charAt(dataDir.length() - 1) != File.separatorChar) {
                dataDir += File.separatorChar;
            }

            if (path != null && path.length() > 0) {
                if (path.charAt(path.length() - 1) != File.separatorChar) {
                    path += File.separatorChar;
                }

                dataDir += path;
                File pathDir = new File(dataDir);
                if (!pathDir.exists()) {
                    boolean result = pathDir.mkdirs();
                    Log.d(LOG_TAG, "Create directory at path: " + dataDir + " result: " + result);
                }
            }

            if (filename != null) {
                dataDir += filename;
            }
        }
        return dataDir;
    }

    public static String getDataSharedDirWithSubDir(@NonNull Context context, @Nullable String subFolder) {
        try {
            // Gives the data directory plus "shared/", then subFolder with a trailing separator,
            // creating the directories as needed. If the data directory lookup returned "", charAt
            // throws and the catch returns "".
            String ret = getDataDirWithFile(context, "shared");
            if (ret.charAt(ret.length() - 1) != File.separatorChar) {
                ret += File.separatorChar;
            }
            if (subFolder != null && subFolder.length() > 0) {
                ret += subFolder;
                if (ret.charAt(ret.length() - 1) != File.separatorChar) {
                    ret += File.separatorChar;
                }
            }
            File dir = new File(ret);
            if (!dir.exists()) {
                boolean result = dir.mkdirs();
                if (!result) {
                    Log.w(LOG_TAG, "Failed to make dirs for path: " + ret);
                }
            }
            return ret;
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Failed to get shared dir: " + ex.getMessage());
        }
        return "";
    }

    @Nullable
    public static SharedPreferences getDefaultSharedPreferences(@Nullable Context context) {
        if (context == null) {
            Log.e(LOG_TAG, "Failed to get shared prefs because of null context");
            return null;
        }
        String name = getPrefsName(context);
        // Same file name that buildSettingsString and is24HourTime use, derived from the app
        // label.
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    @SuppressWarnings("deprecation")
    public static String getDeviceId(@NonNull Context context) {
        try {
            // ANDROID_ID is tried first, then Build.SERIAL. An empty value falls through to the
            // next source.
            String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (deviceId != null && deviceId.length() > 0) {
                return deviceId;
            }
            deviceId = Build.SERIAL;
            if (deviceId != null && deviceId.length() > 0) {
                return deviceId;
            }
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Error fetching device id: " + ex.getMessage());
        }
        // The final fallback is a fresh random UUID, so on that path each call returns a different
        // value.
        return genUUID();
    }

    @NonNull
    public static String getDeviceInformationAsString() {
        return Build.MANUFACTURER + " " + Build.MODEL + " " + Build.PRODUCT;
    }

    /**
     * This gets the amount of memory left on the heap, if we need to expand
     *
     * @return the free memory in MB
     */
    public static int getFreeMemory() {
        Runtime runtime = Runtime.getRuntime();
        // Heap still obtainable is maxMemory minus what is in use (totalMemory minus freeMemory).
        // Example: max 256 MB, total 64 MB and free 16 MB give 256 − 48 = 208 MB. The divisions
        // truncate to whole MB.
        long freeSpace = runtime.totalMemory() - runtime.freeMemory();
        freeSpace = runtime.maxMemory() - freeSpace;
        freeSpace /= 1024;
        freeSpace /= 1024;
        return (int) freeSpace;
    }

    /**
     * This will retrieve the free space at a given directory path
     *
     * @param path file path we are looking for our space
     * @return the total free space on the file
     */
    @TargetApi(9)
    public static long getFreeSpaceAtPath(@Nullable String path) {
        long freeSpace = 0;
        // Returns 0 for a null, empty or non-directory path, the same value as a full disk.
        if (path != null && path.length() != 0) {
            File filePath = new File(path);
            if (filePath.isDirectory()) {
                freeSpace = filePath.getFreeSpace();
            }
        }
        return freeSpace;
    }

    @NonNull
    public static Date getGMTDate() {
        // A Date is an instant, so this is the current time; the GMT calendar does not shift the
        // value.
        final Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        return calendar.getTime();
    }

    @NonNull
    public static String getGMTDateString() {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        Date currentLocalTime = calendar.getTime();
        // The formatter's zone is set to GMT, and that is what produces UTC wall time. A Date is
        // an instant, so the calendar's zone does not change it. "Z" is a literal character.
        DateFormat date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        date.setTimeZone(TimeZone.getTimeZone("GMT"));
        return date.format(currentLocalTime);
    }

    private static int getImmersiveUIFlags(boolean set, boolean freeze) {
        if (!set) {
            return View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        }
        // With set true the result is 0x1302, or 0x1306 with freeze. With set false only
        // LAYOUT_STABLE remains, which clears the hidden navigation and fullscreen states once
        // applied.
        int result = 0x00000002; // HIDE_NAVIGATION
        result |= 0x00001000; // IMMERSIVE_STICKY
        result |= 0x00000100; // LAYOUT_STABLE
        result |= 0x00000200; // LAYOUT_HIDE_NAVIGATION
        if (freeze) {
            result |= 0x00000004; // FULLSCREEN
        }
        return result;
    }

    public static int getInstalledVersion(@NonNull Context context, @NonNull String packageName) {
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(packageName, 0);
            // -1 when the package is not installed or the lookup fails.
            return info.versionCode;
        } catch (Exception ex) {
            return -1;
        }
    }

    /**
     * This generates a launcher intent, which can be used to launch the main activity.  Very useful when needing
     * to restart or to launch the app from scratch.
     *
     * @param context application context.
     * @return the launcher intent
     */
    public static Intent getLauncherIntent(@NonNull Context context) {
        if (context == null) {
            return null;
        }
        try {
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            if (intent != null) {
                // CLEAR_TOP with SINGLE_TOP hands the intent to an existing launcher activity
                // instead of stacking a new copy. NEW_TASK allows starting it from a non-activity
                // context. The intent is null when the package has no launcher activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            }
            return intent;
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Failed to find launcher intent: " + ex.getMessage());
            return null;
        }
    }

    /**
     * This creates a pending intent, which is used by the notification manager
     *
     * @param context application context.
     * @return the pending intent to use
     */
    @Deprecated
    @Nullable
    public static PendingIntent getLauncherPendingIntent(@NonNull Context context) {
        Intent intent = getLauncherIntent(context);
        if (intent == null) {
            return null;
        }
        // Request code 0 with FLAG_UPDATE_CURRENT means every call maps to the same PendingIntent
        // and replaces its extras with the latest intent's.
        int piFlags = PendingIntent.FLAG_UPDATE_CURRENT;
        return PendingIntentCompat.getActivity(context, 0, intent, piFlags);
    }

    public static int getLayoutOrientation(@NonNull Context context) {
        if (context == null) {
            return Configuration.ORIENTATION_UNDEFINED;
        }
        return context.getResources().getConfiguration().orientation;
    }

    /**
     * This generated a hash code for a given string.
     *
     * @param input the given string
     * @return the md5 hash string encoded.
     */
    @NonNull
    public static String getMD5Hash(@NonNull String input) {
        try {
            if (input == null) {
                throw new Exception("Null string provided");
            }
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(input.getBytes("UTF-8"));
            byte[] digest = md.digest();
            StringBuilder hexString = new StringBuilder();
            for (int i = 0; i < digest.length; i++) {
                // Adding 0x0100 makes a three-digit hex value from 0x100 to 0x1FF. substring(1, 3)
                // keeps the last two digits, so every byte gives exactly two lowercase digits,
                // leading zero included. Example: byte 0x0A becomes "10a" and is kept as "0a";
                // byte -1 becomes 0x1FF and is kept as "ff". The 16 digest bytes give 32
                // characters.
                hexString.append(Integer.toHexString(0x0100 + (digest[i] & 0x00FF)).substring(1, 3));
            }
            return hexString.toString();
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Failed to get md5 hash: " + ex.getMessage());
        }
        return "";
    }

    /**
     * This returns the full name of the Main Activity class being used
     *
     * @return the full name of the main activity
     */
    @SuppressWarnings("unused")
    @NonNull
    public static String getMainActivityClassName(@NonNull Context context) {
        if (context == null) {
            return "";
        }
        // The class name is the main package plus a "main_activity" string resource when one is
        // present and non-empty, otherwise plus "MainActivity".
        String pkg = getMainPackageName(context);
        String klass = pkg + ".MainActivity";
        try {
            Resources resources = context.getResources();
            int id = resources.getIdentifier("main_activity", "string", context.getPackageName());
            if (id != 0) {
                String ret = resources.getString(id);
                if (ret != null && ret.length() != 0) {
                    klass = pkg + "." + ret;
                }
            }
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Failed to find MainActivity class: " + ex.getMessage());
        }
        return klass;
    }

    /**
     * Returns the base name of the package
     *
     * @return the main package name
     */
    @SuppressWarnings("unused")
    @NonNull
    public static String getMainPackageName(@NonNull Context context) {
        if (context == null) {
            return "";
        }
        String pkg = context.getPackageName();
        try {
            Resources resources = context.getResources();
            // A non-empty "main_package" string resource overrides the runtime package name.
            int id = resources.getIdentifier("main_package", "string", context.getPackageName());
            if (id != 0) {
                String ret = resources.getString(id);
                if (ret != null && ret.length() != 0) {
                    pkg = ret;
                }
            }
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Failed to find package name: " + ex.getMessage());
        }
        return pkg;
    }

    @NonNull
    public static String getMarketAppUrl() {
        return "http://app.vendor.example/whitenoisemarket/?google";
    }

    /**
     * This creates an intent to launch the market app.  This should
     * only be called if the app is installed.
     *
     * @param context application context.
     * @param path    the path to launch this for, or the market uri if empty.
     */
    @NonNull
    public static Intent getMarketIntent(@NonNull Context context, @Nullable String path) {
        // A null or empty path opens the market root uri.
        if (path == null || path.length() == 0) {
            path = getMarketUri();
        }
        Uri uri = Uri.parse(path);
        return getMarketIntent(context, uri);
    }

    /**
     * Returns the expected main package name for the market app.  It
     * is used in the market intent.
     *
     * @return the internal application package name.
     */
    @NonNull
    public static String getMarketPackageName() {
        return "com.zenvira.whitenoise.market";
    }

    /**
     * Same as market uri, except without the actual host name.
     *
     * @return the expected uri
     */
    @NonNull
    public static String getMarketShortUri() {
        return "whitenoisemarket:///";
    }

    /**
     * Returns the expected uri for launching white noise market.  This uri lacks the actual host name.
     *
     * @return the expected uri
     */
    @NonNull
    public static String getMarketUri() {
        return "com.zenvira.whitenoisemarket:///";
    }

    @Nullable
    private static Uri getMarketUriFromUrl(@Nullable String url) {
        Uri uri = Uri.parse(getMarketUri());
        if (url == null || url.length() == 0) {
            return uri;
        }
        // Only the last "/" segment is used. String.split drops trailing empty strings, so with a
        // trailing slash the segment before it counts as last, and "/" alone gives no parts.
        // Example: ".../sounds/Rain Storm?id=42" yields title "Rain-Storm" and id "42", so the
        // result is the market uri plus "sound/Rain-Storm?id=42".
        String[] parts = url.split("/");
        if (parts == null || parts.length == 0) {
            return uri;
        }
        String lastPart = parts[parts.length - 1];
        String title = "";
        // look for the id in the last path part
        int found = lastPart.lastIndexOf("id=");
        String id = "";
        // The id is everything after the last "id=" in the segment. A match at index 0 is not
        // taken.
        if (found > 0) {
            id = lastPart.substring(found + 3);
        }
        // the title is the part before the query
        parts = lastPart.split("\\?");
        if (parts != null && parts.length > 0) {
            title = parts[0];
        }
        title = title.replace(" ", "-");
        return Uri.parse(getMarketUri() + "sound/" + title + "?id=" + id);
    }

    /**
     * Returns the marketplace URL.
     *
     * @return the URL
     */
    @NonNull
    public static String getMarketUrl() {
        return "https://market.example/";
    }

    public static int getMarketVersion(@NonNull Context context) {
        return getInstalledVersion(context, "com.zenvira.whitenoise.market");
    }

    @SuppressWarnings("unused")
    public static int getMaxAllowedMemory() {
        Runtime runtime = Runtime.getRuntime();
        long mem = runtime.maxMemory() / 1024 / 1024;
        return (int) mem;
    }

    /**
     * Returns the native lib dir to help find compiled native libs
     *
     * @param context application context
     * @return the lib dir.
     */
    @NonNull
    public static String getNativeLibDir(@NonNull Context context) {
        try {
            if (context == null) {
                throw new IllegalArgumentException("Context must not be null.");
            }
            final ApplicationInfo appInfo = context.getApplicationInfo();
            if (appInfo.nativeLibraryDir == null) { // dummy stop if the real dir can't be found to avoid NPE
                return "";
            }
            return appInfo.nativeLibraryDir;
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Failed to lookup native lib dir: " + ex.getMessage());
        }
        return "";
    }

    @Nullable
    public static PackageInfo getPackageInfo(@NonNull Context context, @NonNull String packageName) {
        try {
            PackageManager manager = context.getPackageManager();
            return manager.getPackageInfo(packageName, 0);
        } catch (Exception ex) {
            return null;
        }
    }

    public static float getPixelFontSizeForDensitySize(@NonNull Context context, float size) {
        if (context == null) {
            return size;
        }
        // sp also applies the user's font scale, so 16 sp at density 2.0 with font scale 1.3 gives
        // 41.6 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, context.getResources().getDisplayMetrics());
    }

    /**
     * This converts a density size, indicate in DP, and converts to current device density.
     *
     * @param context application context.
     * @param size    the size in dp.
     * @return the equivalent size in pixels.
     */
    public static float getPixelsForDensity(@NonNull Context context, float size) {
        if (context == null) {
            return size;
        }
        // Example: 16 dp at density 2.0 gives 32 px. A null context returns the size unchanged.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size, context.getResources().getDisplayMetrics());
    }

    /**
     * This attempts to find the preferred data directory, choosing between internal and external storage by free
     * space.  This method returns an empty string if it has trouble finding the directory.
     *
     * @param context application context.
     * @return return the preferred data dir.
     */
    @NonNull
    public static String getPreferredDataDir(@NonNull Context context) {
        try {
            if (context == null) {
                throw new Exception("Null context provided");
            }
            File primary = context.getFilesDir();
            File secondary = context.getExternalFilesDir(null);
            // Same choice as getCacheDir: more free space wins, a tie keeps internal, the path
            // ends with a separator, and "" is returned on failure.
            if (secondary != null) {
                // choose the one with the most readily available space
                long primarySpace = primary.getFreeSpace();
                long secondarySpace = secondary.getFreeSpace();
                if (secondarySpace > primarySpace) {
                    primary = secondary;
                }
            }
            return primary.getAbsolutePath() + File.separator;
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Failed to get preferred data directory: " + ex.getMessage());
        }
        return "";
    }

    /**
     * This gets the preferred data dir and subdirectory.  If the sub directory does not exist, it is created.
     *
     * @param context application context
     * @param subdir  sub directory
     * @param file    target file name
     * @return the combined path.
     */
    @NonNull
    public static String getPreferredDataDirWithFile(@NonNull Context context, @Nullable String subdir, @Nullable String file) {
        // Same rules as getCacheDirWithFile, built on the preferred data directory. getTempDataDir
        // passes "" as the file to get the "temp/" directory ending in a separator.
        String cache = getPreferredDataDir(context);
        if (cache == null || cache.length() <= 0) {
            return cache;
        }
        if (cache.charAt(cache.length() - 1) != File.separatorChar) {
            cache = cache + File.separatorChar;
        }
        if (subdir != null && subdir.length() > 0) {
            if (subdir.charAt(subdir.length() - 1) != File.separatorChar) {
                subdir += File.separatorChar;
            }
            cache += subdir;
            File d = new File(cache);
            if (!d.exists()) {
                boolean result = d.mkdirs();
                Log.d(LOG_TAG, "Create directory at path: " + cache + " result: " + result);
            }
        }
        if (file != null) {
            cache += file;
        }
        return cache;
    }

    @SuppressWarnings("deprecation")
    @NonNull
    public static String getPrefsName(@Nullable Context context) {
        // The prefs file name is the app label with spaces removed, so "My App" gives "MyApp".
        // Changing the label changes the file, and saved settings are then no longer found. A
        // failed label lookup gives "".
        String packageName = getAppName(context);
        packageName = packageName.replace(" ", "");
        return packageName;
    }

    /**
     * This returns the rating URL, which is used to link the user for app voting on the target market.
     *
     * @return the rating url.
     */
    public static String getRatingURL(@Nullable Context context) {
        if (context == null) {
            return "http://app.vendor.example/whitenoise";
        }
        try {
            String appName = Utils.getAppName(context);
            if (appName == null || appName.length() == 0) {
                return "http://app.vendor.example/whitenoise";
            }
            appName = appName.replace(" ", "");
            return "http://app.vendor.example/" + appName.toLowerCase(Locale.US) + "/?google";
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Failed to lookup rating url: " + ex.getMessage());
        }
        return "http://app.vendor.example/whitenoise";
    }

    /**
     * This gets all display metric details for current display
     *
     * @param context application context.
     * @return the metrics.
     */
    @Nullable
    public static DisplayMetrics getResourceDisplayMetrics(@NonNull Context context) {
        try {
            return context.getResources().getDisplayMetrics();
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Failed to lookup screen size: " + ex.getMessage());
        }
        return null;
    }

    @SuppressWarnings("unused")
    public static int getResourceIdentifier(@NonNull Context context, @NonNull String name, @NonNull String type) {
        try {
            Resources resources = context.getResources();
            return resources.getIdentifier(name, type, context.getPackageName());
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Failed to find resource id: " + ex.getMessage());
            return 0;
        }
    }

    @SuppressWarnings("deprecation")
    public static int getSDKInt() {
        // Parses the deprecated SDK string instead of reading SDK_INT.
        return Integer.parseInt(Build.VERSION.SDK);
    }

    /**
     * This gets the screen density for the current device
     *
     * @param context application context.
     * @return the scale factor for the device screen.
     */
    public static float getScreenDensity(@NonNull Context context) {
        try {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            return metrics.density;
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Failed to lookup screen density: " + ex.getMessage());
        }
        return 1;
    }

    /**
     * This gets the screen density DPI for the current device
     *
     * @param context application context.
     * @return the dpi for the device screen.
     */
    public static int getScreenDpi(@NonNull Context context) {
        try {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            return metrics.densityDpi;
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Failed to lookup screen density: " + ex.getMessage());
        }
        // 160 is the baseline density, matching the fallback density of 1 in getScreenDensity.
        return 160;
    }

    /**
     * This gets the screen size for the current device
     *
     * @param context application context
     * @return the screen size or a point of 0,0 if it fails to find the screen size
     */
    @NonNull
    public static Point getScreenSize(@NonNull Context context) {
        try {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            return new Point(metrics.widthPixels, metrics.heightPixels);
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Failed to lookup screen size: " + ex.getMessage());
        }
        return new Point(0, 0);
    }

    @SuppressWarnings("deprecation")
    @NonNull
    @Deprecated
    public static Point getScreenSizeCompat(@NonNull Context context) {
        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        Method getPointMethod;
        try {
            // Looks up "getPoint" by reflection. When the lookup or the call fails, the deprecated
            // getWidth and getHeight are used.
            getPointMethod = Display.class.getMethod("getPoint", Point.class);
            Point outSize = new Point();
            getPointMethod.invoke(display, outSize);
            return outSize;
        } catch (Exception ex) {
            // fall back to the display width and height
            return new Point(display.getWidth(), display.getHeight());
        }
    }

    public static String getShareAppName(Context context) {
        if (context == null) {
            return "@WhiteNoise";
        }
        // Unlike the url helpers, spaces are kept: "My App" gives "@my app".
        return "@" + getAppName(context).toLowerCase(Locale.US);
    }

    @NonNull
    public static String getStringByName(@NonNull Context context, @NonNull String name) {
        return getStringByName(context, name, "");
    }

    /**
     * This is a helper method to map a trim level code to a string representation.
     *
     * @param level the code
     * @return the string representation
     */
    public static String getStringForTrimMemoryLevel(int level) {
        // Levels not listed give "UNKNOWN".
        switch (level) {
            case ComponentCallbacks2.TRIM_MEMORY_BACKGROUND:
                return "BACKGROUND";
            case ComponentCallbacks2.TRIM_MEMORY_MODERATE:
                return "MODERATE";
            case ComponentCallbacks2.TRIM_MEMORY_COMPLETE:
                return "COMPLETE";
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW:
                return "RUNNING LOW";
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE:
                return "RUNNING MODERATE";
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL:
                return "RUNNING CRITICAL";
            case ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN:
                return "UI HIDDEN";
        }
        return "UNKNOWN";
    }

    /**
     * This gets and returns a temporary data directory.
     *
     * @param context application context.
     * @return the directory.
     */
    @NonNull
    public static String getTempDataDir(@NonNull Context context) {
        return getPreferredDataDirWithFile(context, "temp", "");
    }

    /**
     * isShort only chooses between the two formatters. Both are passed true, so the abbreviated
     * unit names are always used.
     */
    public static String getTimeDescription(@NonNull Context context, long lengthInMinutes, boolean isShort) {
        if (isShort) {
            return getTimeShortDescription(context, lengthInMinutes, true);
        } else {
            return getTimeFullDescription(context, lengthInMinutes, true);
        }
    }

    @NonNull
    public static String getTimeFullDescription(@NonNull Context context, long lengthInMinutes, boolean isShort) {
        if (context == null) {
            return "";
        }
        //
        float years = ((lengthInMinutes / 60) / 24) / 365;
        float days = ((lengthInMinutes / 60) / 24) % 365;
        float hours = ((lengthInMinutes / 60) % 24);
        int minutes = (int) lengthInMinutes % 60;
        //
        String yearS;
        if (isShort) {
            yearS = context.getString(years == 1 ? R.string.yr : R.string.yrs);
        } else {
            yearS = context.getString(years == 1 ? R.string.year : R.string.years);
        }
        String dayS = context.getString(days == 1 ? R.string.day : R.string.days);
        String hourS;
        if (isShort) {
            hourS = context.getString(hours == 1 ? R.string.hr : R.string.hrs);
        } else {
            hourS = context.getString(hours == 1 ? R.string.hour : R.string.hours);
        }
        String minuteS;
        if (isShort) {
            minuteS = context.getString(minutes == 1 ? R.string.min : R.string.mins);
        } else {
            minuteS = context.getString(minutes == 1 ? R.string.minute : R.string.minutes);
        }

        StringBuilder sb = new StringBuilder();
        // years is truncated to whole years, with the rest shown as days, and any length of at
        // least 525,600 minutes adds a year part.
        if (years >= 1) {
            String value = floatToStringWithCommas(years, 0);
            sb.append(String.format("%1$s %2$s", value, yearS));
        }
        if (days >= 1) {
            String value = floatToStringWithCommas(days, 0);
            if (sb.length() > 0) {
                sb.append(" ");
            }
            sb.append(String.format("%1$s %2$s", value, dayS));
        }
        if (hours >= 1) {
            String value = floatToStringWithCommas(hours, 0);
            if (sb.length() > 0) {
                sb.append(" ");
            }
            sb.append(String.format("%1$s %2$s", value, hourS));
        }
        // A zero length still prints "0" with the minute unit, so the result is never empty. A
        // length of whole hours or days leaves the minute part out.
        if (minutes >= 1 || lengthInMinutes == 0) {
            String value = floatToStringWithCommas(minutes, 0);
            if (sb.length() > 0) {
                sb.append(" ");
            }
            sb.append(String.format("%1$s %2$s", value, minuteS));
        }
        return sb.toString();
    }

    public static String getTimeShortDescription(Context context, long lengthInMinutes, boolean isShort) {
        return getTimeShortDescription(context, lengthInMinutes, isShort, 2, 0);
    }

    /**
     * This will get the short description of a time interval in minutes
     *
     * @param lengthInMinutes length of time in minutes, which is then broken into a description and returned
     * @param isShort         indicates if we are looking for the short version
     * @param decimalPlaces   the decimal places
     * @param forceType       0 picks the largest unit, 1 limits to days, 2 limits to hours, anything else uses minutes
     * @return time string
     */
    @NonNull
    public static String getTimeShortDescription(Context context, long lengthInMinutes, boolean isShort, int decimalPlaces, int forceType) {
        if (context == null) {
            return "";
        }
        //
        float years = lengthInMinutes / 60f / 24f / 365f;
        float days = lengthInMinutes / 60f / 24f;
        float hours = lengthInMinutes / 60f;
        float minutes = lengthInMinutes;
        //
        String yearS;
        if (isShort) {
            yearS = context.getString(years == 1 ? R.string.yr : R.string.yrs);
        } else {
            yearS = context.getString(years == 1 ? R.string.year : R.string.years);
        }
        String dayS = context.getString(days == 1 ? R.string.day : R.string.days);
        String hourS;
        if (isShort) {
            hourS = context.getString(hours == 1 ? R.string.hr : R.string.hrs);
        } else {
            hourS = context.getString(hours == 1 ? R.string.hour : R.string.hours);
        }
        String minuteS;
        if (isShort) {
            minuteS = context.getString(minutes == 1 ? R.string.min : R.string.mins);
        } else {
            minuteS = context.getString(minutes == 1 ? R.string.minute : R.string.minutes);
        }
        String endS = "";
        // Picks the largest unit that reaches 1 and is allowed by forceType; minutes is the
        // fallback for every forceType. Examples with 2 decimal places: 90 minutes gives 1.5
        // hours. 3000 minutes gives 2.08 days with forceType 0 or 1, and 50 hours with forceType
        // 2. 30 minutes with forceType 1 gives minutes, because hours are not allowed there.
        float amount = 0.0f;
        if ((forceType == 0) && (years >= 1)) {
            amount = years;
            endS = yearS;
        } else if (((forceType == 0) || (forceType == 1)) && (days >= 1)) {
            amount = days;
            endS = dayS;
        } else if (((forceType == 0) || (forceType == 2)) && (hours >= 1)) {
            amount = hours;
            endS = hourS;
        } else {
            amount = minutes;
            endS = minuteS;
        }
        // The number uses the device locale's grouping and decimal separators; Locale.US fixes
        // only how number and unit are joined. A unit is singular only when the unrounded value
        // equals exactly 1, so 1.5 hours uses the plural name.
        String value = floatToStringWithCommas(amount, decimalPlaces);
        return String.format(Locale.US, "%1$s %2$s", value, endS);
    }

    /**
     * This converts a string into one with the first letter of each word capitalized
     *
     * @param input to convert
     * @return the new string
     */
    public static String getTitleCase(@NonNull String input) {
        StringBuilder titleCase = new StringBuilder();
        boolean nextTitleCase = true;
        for (char c : input.toCharArray()) {
            // Any Unicode space character starts a new word, and all spacing is kept. toTitleCase
            // differs from toUpperCase for a few digraph characters.
            if (Character.isSpaceChar(c)) {
                nextTitleCase = true;
            } else if (nextTitleCase) {
                c = Character.toTitleCase(c);
                nextTitleCase = false;
            }
            titleCase.append(c);
        }
        return titleCase.toString();
    }

    @Nullable
    public static String getVersionString(final Context context) {
        try {
            // Returns null on failure, unlike getAppVersion, which returns "".
            if (context == null) {
                throw new Exception("Context is null");
            }
            final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException nnfe) {
            Log.w(LOG_TAG, "Unable to read version string because name not found.");
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Unable to read version string: " + ex.getMessage());
        }
        return null;
    }

    public static String getWhiteNoiseFreeAppUrl() {
        return "http://app.vendor.example/whitenoiselite/?google";
    }

    @SuppressWarnings("unused")
    public static String getWhiteNoiseFullAppUrl() {
        return "http://app.vendor.example/whitenoise/?google";
    }

    public static String getWhiteNoiseProAppUrl() {
        return "http://app.vendor.example/whitenoisepro/?google";
    }

    public static void grantUriPermissionToInstalledApps(@NonNull Context context, @NonNull Uri uri, int mode) {
        if (context == null || uri == null) {
            return;
        }
        PackageManager pm = context.getPackageManager();
        // Grants the given mode on the uri to every package that getInstalledApplications returns.
        List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo app : packages) {
            context.grantUriPermission(app.packageName, uri, mode);
        }
    }

    public static boolean hasDeviceMicrophone(@Nullable Context context) {
        if (context == null) {
            return false;
        }
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
    }

    /**
     * This prints the init string for the application and can be used to get basic information about what version of the application we are running.  Place this
     * into your main application onCreate method to get startup diagnostic info in your log.  The flavor logged is always "google".
     *
     * @param context    application context.
     * @param versionTag unused
     */
    public static void init(@NonNull Context context, @Nullable String versionTag) {
        try {
            String initLine = Utils.buildInitString(context, "google");
            Log.i(LOG_TAG, initLine);
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Failed to retrieve package info: " + ex.getMessage());
        }
    }

    public static boolean is24HourTime(@Nullable Context context) {
        if (context == null) {
            return false;
        }
        try {
            String name = Utils.getAppName(context);
            name = name.replace(" ", "");
            SharedPreferences prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
            // The app's own preference, kept in the prefs file named by the app label without
            // spaces, overrides the device setting. The device setting applies only when the key
            // is absent.
            if (prefs.contains(PREFERENCE_TIME24HOUR)) {
                return prefs.getBoolean(PREFERENCE_TIME24HOUR, false);
            }
            return isDevice24HourTime(context);
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Failed to look up 24 hour time setting: " + ex.getMessage());
        }
        return false;
    }

    public static boolean isAmazon() {
        return false;
    }

    public static boolean isAnyFreeVersion(Context context) {
        return isFreeVersion(context) || isBabyVersion(context);
    }

    public static boolean isBabyVersion(Context context) {
        try {
            String packageName = context.getPackageName();
            if (packageName.equalsIgnoreCase("com.zenvira.whitenoise.baby")) {
                return true;
            }
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Error reading application info: " + ex.getMessage());
        }
        return false;
    }

    /**
     * This attempts to determine if the current application is restricted in background processing.  This is only used on SDK 28+.
     *
     * @param context application context.
     * @return true if the app is restricted, false otherwise.
     */
    @TargetApi(28)
    public static boolean isBackgroundRestricted(Context context) {
        try {
            // A stored "service_background_restriction" preference forces true. It is checked
            // before the SDK check, so the restricted path can be simulated on any version. Below
            // Android 9 (P) the real check is skipped and false is returned.
            SharedPreferences preferences = Utils.getDefaultSharedPreferences(context);
            if (preferences != null) {
                if (preferences.getBoolean("service_background_restriction", false)) {
                    Log.d(LOG_TAG, "Simulating background restriction enabled.");
                    return true;
                }
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                return false;
            }
            if (context == null) {
                return false;
            }
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager != null) {
                return activityManager.isBackgroundRestricted();
            }
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Failed to look up background restrictions: " + ex.getMessage());
        }
        return false;
    }

    public static boolean isConnectedOrConnecting(@NonNull Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = manager.getActiveNetworkInfo();
        // Also counts a network that is still connecting; isOnline requires one that is fully
        // connected.
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    /**
     * This looks up the device setting for using 24 hour time mode on and returns it.
     *
     * @param context application context.
     * @return return the device setting.
     */
    public static boolean isDevice24HourTime(@Nullable Context context) {
        if (context == null) {
            return false;
        }
        try {
            String ret = Settings.System.getString(context.getContentResolver(), Settings.System.TIME_12_24);
            if (ret == null || ret.length() == 0) {
                return false;
            }
            // Only the value 24 gives true. A non-numeric value throws, is logged, and gives
            // false.
            if (Integer.valueOf(ret) == 24) {
                return true;
            }
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Failed to look up device time setting: " + ex.getMessage());
        }
        return false;
    }

    /**
     * Returns true if we have access to external storage
     *
     * @return true if accessible, false otherwise
     */
    public static boolean isExternalStorageAvailable() {
        try {
            String state = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                return true;
            }
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Failed to retrieve if external storage is mounted: " + ex.getMessage());
        }
        return false;
    }

    public static boolean isFreeVersion(Context context) {
        try {
            String packageName = context.getPackageName();
            if (packageName.equalsIgnoreCase("com.zenvira.whitenoise.lite") || packageName.equalsIgnoreCase("com.zenvira.whitenoise.free")) {
                return true;
            }
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Error reading application info: " + ex.getMessage());
        }
        return false;
    }

    public static boolean isFullVersion(Context context) {
        try {
            String packageName = context.getPackageName();
            if (packageName.equalsIgnoreCase("com.zenvira.whitenoise.full")) {
                return true;
            }
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Error reading application info: " + ex.getMessage());
        }
        return false;
    }

    public static boolean isGoogle() {
        return true;
    }

    public static boolean isInstalled(@NonNull Context context, @NonNull String packageName) {
        // getPackageInfo throws NameNotFoundException for a missing package, which comes back as
        // false.
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(packageName, 0);
            if (info.versionCode >= 0) {
                return true; // avoiding build warnings
            }
        } catch (Exception ex) {
            return false;
        }
        return false;
    }

    public static boolean isInstalledAtLeastVersion(@NonNull Context context, @NonNull String packageName, int versionCode) {
        // getInstalledVersion returns -1 for a missing package, so a required versionCode of -1 or
        // lower counts as met even when nothing is installed.
        int currentVersion = getInstalledVersion(context, packageName);
        return currentVersion >= versionCode;
    }

    public static boolean isMainThread() {
        // Looper.isCurrentThread needs API 23.
        return Looper.getMainLooper().isCurrentThread();
    }

    public static boolean isMarketInstalled(@NonNull Context context) {
        return isInstalled(context, "com.zenvira.whitenoise.market");
    }

    /**
     * Returns true or false depending on if the device is in multi-window mode or not.
     *
     * @param activity the activity instance.
     * @return true if in multiwindow mode, false otherwise.
     */
    public static boolean isMultiWindowMode(@Nullable Activity activity) {
        if (activity == null) {
            return false;
        }
        // Multi-window mode exists only from Android 7.0 (N); earlier versions always report
        // false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return activity.isInMultiWindowMode();
        } else {
            return false;
        }
    }

    public static boolean isOnline(@NonNull Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = manager.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    public static boolean isProVersion(Context context) {
        try {
            String packageName = context.getPackageName();
            if (packageName.equalsIgnoreCase("com.zenvira.whitenoise.pro")) {
                return true;
            }
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Error reading application info: " + ex.getMessage());
        }
        return false;
    }

    public static boolean isScreenWidthAtLeast(@Nullable Context context, float dps) {
        if (context == null) {
            return false;
        }
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Width in dp is pixels divided by density, so 1440 px at density 2.0 is 720 dp. It uses
        // the current width, so the result can change with rotation.
        float dpWidth = displayMetrics.widthPixels / displayMetrics.density;
        return dpWidth >= dps;
    }

    public static boolean isTablet(@Nullable Context context) {
        // The tablet threshold is 720 dp of current width.
        return isScreenWidthAtLeast(context, 720);
    }

    public static boolean isValidEmail(@Nullable String email) {
        // The whole string must match Patterns.EMAIL_ADDRESS; null or empty gives false.
        if (email == null || email.length() == 0) {
            return false;
        }
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static boolean isWhiteNoiseBabyInstalled(@NonNull Context context) {
        return isInstalled(context, "com.zenvira.whitenoise.baby");
    }

    public static boolean isWhiteNoiseFreeInstalled(@NonNull Context context) {
        return isInstalled(context, "com.zenvira.whitenoise.lite");
    }

    public static boolean isWhiteNoiseFullInstalled(@NonNull Context context) {
        return isInstalled(context, "com.zenvira.whitenoise.full");
    }

    public static boolean isWhiteNoiseProInstalled(@NonNull Context context) {
        return isInstalled(context, "com.zenvira.whitenoise.pro");
    }

    public static void logDataDirectory(@NonNull Context context) {
        String dir = dumpDataDirectory(context);
        Log.d(LOG_TAG, dir);
    }

    public static void logMemory(@NonNull Context context) {
        int max = getMaxAllowedMemory();
        int allowed = getAllowedMemory(context);
        int allocated = getAllocatedMemory();
        int free = getFreeMemory();
        Log.d(LOG_TAG, "Free Mem: " + free + " Mb Allocated Mem: " + allocated + " Mb Allowed Mem: " + allowed + " Mb Max Mem: " + max + " Mb");
    }

    /**
     * Returns a string containing the tokenized total with grouping separator( i.e. comma)
     * used in the current locale.
     *
     * @param total the value to format
     * @return the formatted value
     */
    @NonNull
    public static String longToStringWithCommas(long total) {
        // Uses default-locale grouping, so 1234567 gives "1,234,567" in a US locale and other
        // separators elsewhere. The cast relies on NumberFormat.getInstance() returning a
        // DecimalFormat.
        DecimalFormat myFormatter = (DecimalFormat) NumberFormat.getInstance();
        myFormatter.setDecimalSeparatorAlwaysShown(false);
        return myFormatter.format(total);

    }

    /**
     * This gets a mutable copy of a drawable and returns it.
     *
     * @param input drawable to use.
     * @return return the new mutable copy.
     */
    public static Drawable mutableCopy(@Nullable Drawable input) {
        if (input == null) {
            return input;
        }
        try {
            Drawable.ConstantState state = input.getConstantState();
            if (state == null) {
                return input;
            }
            // newDrawable gives a separate drawable, and mutate() gives it its own state, so tint
            // or alpha changes do not reach other drawables that share the constant state. Without
            // a constant state the input itself is returned, not a copy.
            return state.newDrawable().mutate();
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Failed to create mutable copy of drawable: " + ex.getMessage());
            return input;
        }
    }

    /**
     * This allows broadcast notifying other threads and components that the app has changed in some way.  It can be used to notify
     * the UI and other objects to reload data or refresh their views etc.
     *
     * @param context application context.
     * @param event   the event identifer.
     * @param data    any data in a bundle to pass alone.
     */
    public static void notifyApp(@NonNull Context context, @NonNull String event, @Nullable Bundle data) {
        if (context == null || event == null || event.length() == 0) {
            Log.e(LOG_TAG, "Invalid params for notifyApp.");
            return;
        }
        // The event string becomes the intent action that receivers filter on. The bundle's
        // entries are copied into the extras.
        Intent intent = new Intent(event);
        if (data != null) {
            intent.putExtras(data);
        }
        LocalBroadcastManager bm = LocalBroadcastManager.getInstance(context);
        bm.sendBroadcast(intent);
    }

    public static void openMarket(@NonNull Context context, @Nullable String url) {
        // Tries the installed market app first and opens the web page only when that returns
        // false.
        boolean opened = openMarketApp(context, url);
        if (!opened) {
            openMarketWeb(context, url);
        }
    }

    public static boolean openMarketApp(@NonNull Context context, @Nullable String url) {
        if (!isMarketInstalled(context)) {
            return false;
        }
        try {
            // A null or empty url leaves uri null, which getMarketIntent turns into the market
            // root uri.
            Uri uri = null;
            if (url != null && url.length() > 0) {
                uri = getMarketUriFromUrl(url);
            }
            context.startActivity(getMarketIntent(context, uri));
            return true;
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Failed to open market app: " + ex.getMessage());
            return false;
        }
    }

    public static void openMarketDownload(@NonNull Context context, @NonNull String id) {
        try {
            // When the market app is missing, this returns without opening anything. The web
            // fallback runs only when starting the activity throws.
            if (!isMarketInstalled(context)) {
                return;
            }
            context.startActivity(getMarketIntent(context, getMarketUri() + "download/" + id));
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Failed to open market app: " + ex.getMessage());
            openURL(context, getMarketUrl());
        }
    }

    public static void openMarketLogin(@NonNull Context context, boolean showPermission) {
        try {
            // Same rule as openMarketDownload: nothing opens when the market app is missing, and
            // the web page opens only on an exception.
            if (!isMarketInstalled(context)) {
                return;
            }
            Intent intent = getMarketIntent(context, getMarketUri() + "login");
            intent.putExtra("showPermission", showPermission);
            context.startActivity(intent);
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Failed to open market app: " + ex.getMessage());
            openURL(context, getMarketUrl());
        }
    }

    public static void openMarketPermission(Context context) {
        try {
            // Same rule as openMarketDownload: nothing opens when the market app is missing, and
            // the web page opens only on an exception.
            if (!isMarketInstalled(context)) {
                return;
            }
            context.startActivity(getMarketIntent(context, getMarketUri() + "permission"));
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Failed to open market app: " + ex.getMessage());
            openURL(context, getMarketUrl());
        }
    }

    public static void openMarketShare(@NonNull Context context, @NonNull String sharePath, @NonNull List<String> files) {
        try {
            if (!isMarketInstalled(context)) {
                return;
            }
            // An empty list returns before any intent is built, so nothing is opened.
            if (files.size() == 0) {
                Log.e(LOG_TAG, "Failed to share files for Market upload.");
                return;
            }
            Intent intent = getMarketIntent(context, getMarketUri() + "share/" + sharePath);
            // Each file gets a FileProvider uri under the package name plus ".fileprovider", and
            // the market package gets a read grant for it. A path outside the provider roots
            // throws, which falls through to opening the market web page.
            String authority = context.getPackageName() + ".fileprovider";
            String list[] = new String[files.size()];
            for (int i = 0; i < files.size(); i++) {
                String file = files.get(i);
                File f = new File(file);
                Uri uri = FileProvider.getUriForFile(context, authority, f);
                context.grantUriPermission("com.zenvira.whitenoise.market", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                list[i] = uri.toString();
            }
            intent.putExtra("uploadFiles", list);
            context.startActivity(intent);
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Failed to open market app: " + ex.getMessage());
            openURL(context, getMarketUrl());
        }
    }

    public static void openMarketStore(@NonNull Context context) {
        if (context == null) {
            return;
        }
        openURL(context, Utils.getMarketAppUrl());
    }

    public static boolean openMarketWeb(Context context, String url) {
        try {
            String appUrl = getMarketUrl();
            if (url != null && url.length() > 0) {
                appUrl = url;
            }
            return openURL(context, appUrl);
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Failed to open market web: " + ex.getMessage());
            return false;
        }
    }

    public static boolean openURL(@NonNull Context context, @NonNull String link) {
        return openURL(context, link, false, "", "");
    }

    public static boolean openURL(@NonNull Context context, @NonNull String link, boolean internal) {
        return openURL(context, link, internal, "", "");
    }

    public static boolean openURL(@NonNull Context context, @NonNull String link, boolean internal, String referer, String agent) {
        if (context == null || link == null || link.length() == 0) {
            return false;
        }
        try {
            // The link is URL-decoded before use, so percent escapes become characters and "+"
            // becomes a space. A link that fails to decode is used as given.
            String decoded = Utils.URLDecode(link);
            if (internal) {
                Intent launchIntent = new Intent(context, WebActivity.class);
                launchIntent.putExtra("webLink", decoded);
                // The shorter overloads pass "", so these extras are present with empty values.
                // Only null leaves them out.
                if (referer != null) {
                    launchIntent.putExtra("referer", referer);
                }
                if (agent != null) {
                    launchIntent.putExtra("userAgent", agent);
                }
                context.startActivity(launchIntent);
                return true;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(decoded));
            // Lets the view intent start from a non-activity context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Error opening URL: " + ex.getMessage());
            // On any failure a long toast is shown and false is returned.
            Toast.makeText(context, context.getString(R.string.error_opening_url), Toast.LENGTH_LONG).show();
        }
        return false;
    }

    /**
     * This parses a command string and returns a tuple with both values
     *
     * @param data the uri data to use
     * @return the tuple, which is an array with size 2
     */
    public static String[] parseCommand(Uri data) {
        String tuple[] = {"", ""};
        if (data == null) {
            return tuple;
        }
        String host = data.getHost();
        String scheme = data.getScheme();
        List<String> path = data.getPathSegments();
        //
        boolean useFull = false;
        if (scheme != null) {
            if (scheme.contains("http")) {
                useFull = true;
            }
        }
        if (host != null && host.length() > 0 && !useFull) {
            // this is not using a http scheme, therefore using short version
            tuple[0] = host;
            if (path.size() > 0) {
                tuple[1] = path.get(0);
            }
        }
        // if host isn't valid, then do full filter
        else {
            if (path.size() > 0) {
                tuple[0] = path.get(0);
            }
            if (path.size() > 1) {
                tuple[1] = path.get(1);
            }
        }
        //
        return tuple;
    }

    @Nullable
    public static Date parseGMTDate(@NonNull String input) {
        if (input == null || input.length() == 0) {
            return null;
        }
        try {
            // Reads the pattern written by getGMTDateString. A parse failure is logged and returns
            // null.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            return sdf.parse(input);
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Failed to parse GMT date: " + ex.getMessage());
        }
        return null;
    }

    /**
     * This registers the app data directory and creates it.  We also create a no media file in the directory so that other
     * apps do not show files from our data directory.
     *
     * @param context application context.
     */
    public static void registerDataDir(@NonNull Context context) {
        try {
            if (context == null) {
                throw new Exception("Null context provided");
            }
            String path = getDataDir(context);
            File dir = new File(path);
            // mkdirs returns false when the directory already exists, so the logged exists flag is
            // the one that shows the real state.
            boolean result = dir.mkdirs();
            Log.d(LOG_TAG, "Registering data directory result: " + result + " exists: " + dir.exists());
            String file = getDataDirWithFile(context, ".nomedia");
            File f = new File(file);
            if (!f.exists()) {
                result = f.createNewFile();
                if (!result) {
                    Log.w(LOG_TAG, "Failed to create .nomedia file in data directory.");
                }
            }
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Unable to register storage directory: " + ex.getMessage());
        }
    }

    /**
     * This will restart the activity by finishing it and starting it again without animation.  Pass an intent to
     * define which intent to use when starting the activity, or leave null to use the existing intent.
     *
     * @param activity the activity to restart.
     * @param intent   optional intent to gather data from (used to re-open an activity with a new data link)
     */
    public static void restartActivity(@Nullable Activity activity, @Nullable Intent intent) {
        if (activity == null) {
            return;
        }
        // Taken before finish() so the restart is started from the application context rather than
        // from the finishing activity.
        Context prevContext = activity.getApplicationContext();
        Intent localIntent = null;
        if (intent != null) {
            // The passed intent is copied so the flags added below do not change the caller's
            // object. With no intent passed, the activity's own intent is reused and receives the
            // flags itself.
            localIntent = new Intent(intent);
        } else {
            localIntent = activity.getIntent();
        }
        // ORed in, so flags already on the intent are kept.
        localIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.finish();
        // Called once after finish() and once after the start, so neither the exit nor the entry
        // transition animates.
        activity.overridePendingTransition(0, 0);
        prevContext.startActivity(localIntent);
        activity.overridePendingTransition(0, 0);
    }

    /**
     * Converts a null string into an empty
     *
     * @param input the string to check
     * @return the input, or an empty string if null
     */
    public static String safeString(String input) {
        if (input == null) {
            return "";
        }
        return input;
    }

    /**
     * Opens the email interface with a new feedback email; the rating is added only if stars is greater than 0
     *
     * @param context application context
     * @param stars   the rating given
     */
    public static void sendFeedback(@Nullable Context context, int stars) {
        try {
            final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.setType("message/rfc822");
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
                    new String[]{"feedback@vendor.example"});
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String subject = "Feedback for " + context.getString(pi.applicationInfo.labelRes) + " " + pi.versionName + " on Android";
            // The store line always reads the capitalized literal, so the not_specified fallback
            // below is never reached.
            String market = Utils.capitalizeString("google");
            if (market == null || market.length() == 0) {
                market = context.getString(R.string.not_specified);
            }
            String body = "\n\n\n" +
                    "---------------\n" +
                    "Application: " + context.getString(pi.applicationInfo.labelRes) + "\n" +
                    "Application Version: " + pi.versionName + " (" + pi.versionCode + ")\n" +
                    "Application Store: " + market + "\n" +
                    "Device Firmware: " + Build.VERSION.RELEASE + "\n" +
                    "Device Model: " + Build.MODEL;
            if (stars > 0) {
                body += "\nRating: " + stars + " Stars";
            }
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);

            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
            context.startActivity(Intent.createChooser(emailIntent, "Send Feedback"));
        } catch (final Exception e) {
            Toast.makeText(context, context.getString(R.string.error_sending_feedback), Toast.LENGTH_LONG).show();
            Log.e(LOG_TAG, "Error sending feedback: " + e.getMessage());
        }
    }

    public static void sendFeedback(@Nullable Context context) {
        sendFeedback(context, 0);
    }

    /**
     * This sends a report problem email to support from our application.
     *
     * @param context application context
     */
    public static void sendReportProblem(@NonNull Context context) {
        // Both paths come from getPreferredDataDirWithFile, which creates the "shared"
        // subdirectory if it is missing. The three-argument overload skips files that do not exist
        // and caps each attachment at 1024 KB.
        String path = getPreferredDataDirWithFile(context, "shared", "log.txt");
        String path2 = getPreferredDataDirWithFile(context, "shared", "log2.txt");
        Utils.sendReportProblem(context, new String[]{path, path2}, 1024);
    }

    /**
     * This enables/disables hiding the navigation and other UI bars.
     *
     * @param activity the activity to work with (must be currently visible or will throw error)
     * @param set      true to hide, false to show
     * @param freeze   true to also hide the status bar
     */
    public static void setImmersiveMode(final Activity activity, boolean set, boolean freeze) {
        try {
            if (activity != null) {
                final Window window = activity.getWindow();
                if (window != null) {
                    View decorView = window.getDecorView();
                    if (decorView != null) {
                        // The whole flag set is replaced, not merged, so other system UI flags on
                        // the decor view are cleared.
                        if (set) {
                            decorView.setSystemUiVisibility(getImmersiveUIFlags(true, freeze));
                        } else {
                            decorView.setSystemUiVisibility(getImmersiveUIFlags(false, freeze));
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Failed to set immersive mode: " + ex.getMessage());
        }
    }

    public static void showAlert(@Nullable Context context, @Nullable String message) {
        showAlert(context, "", message);
    }

     /**
     * Shows a simple alert with the given title and message and OK button
     *
     * @param context application context
     * @param title the title string
     * @param message the message string
     */
    public static void showAlert(@Nullable Context context, @Nullable String title, @Nullable String message) {
        // Nulls become "" before anything else, so the log lines never print "null". The OK button
        // has no listener and only dismisses the dialog.
        if (title == null) {
            title = "";
        }
        if (message == null) {
            message = "";
        }
        try {
            if (context == null) {
                Log.e(LOG_TAG, "Failed to display alert for error with Title: " + title + " Message: " + message + " Reason: null context.");
                return;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setPositiveButton(R.string.ok, null);
            AlertDialog alert = builder.create();
            alert.show();
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Failed to display alert for error with Title: " + title + " Message: " + message + " Reason: " + ex.getMessage());
        }
    }

    /**
     * Shows the app notification settings.
     *
     * @param context application context.
     */
    public static void showAppNotificationSettings(@Nullable Context context) {
        // Needs an Activity; any other context returns without opening anything.
        if (context == null || !(context instanceof Activity)) {
            return;
        }
        try {
            Activity activity = (Activity) context;
            Intent notifyIntent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            // The older "app_package" and "app_uid" extras are set along with the
            // EXTRA_APP_PACKAGE key, so whichever one the settings screen reads is present.
            notifyIntent.putExtra("app_package", activity.getPackageName());
            notifyIntent.putExtra("app_uid", activity.getApplicationInfo().uid);
            notifyIntent.putExtra("android.provider.extra.APP_PACKAGE", activity.getPackageName());
            activity.startActivity(notifyIntent);
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Failed to open app notification settings: " + ex.getMessage());
            Toast.makeText(context, context.getString(R.string.error_unknown), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens the application settings at the system level
     *
     * @param context application context.
     */
    public static void showAppSystemSettings(@NonNull Context context) {
        try {
            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // A "package:" uri with this app's name opens its details page.
            intent.setData(Uri.parse(String.format("package:%s", context.getPackageName())));
            context.startActivity(intent);
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Failed to open app system settings: " + ex.getMessage());
        }
    }

    /**
     * This will display a long toast message
     *
     * @param context application context
     * @param message message string
     */
    public static void showLongToast(@Nullable Context context, @Nullable String message) {
        if (context == null) {
            return;
        }
        try {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Failed to show toast: " + ex.getMessage());
        }
    }

    /**
     * This will display a short toast message
     *
     * @param context application context
     * @param message message string
     */
    public static void showShortToast(@Nullable Context context, @Nullable String message) {
        if (context == null) {
            return;
        }
        try {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Failed to show toast: " + ex.getMessage());
        }
    }

    /**
     * This tries and closes a handle and returns the result
     *
     * @param handle the handle to close
     * @return true if the handle was closed
     */
    public static boolean tryCloseHandle(@Nullable Closeable handle) {
        // False both for null and for a close that throws; true only when close completes.
        if (handle == null) {
            return false;
        }
        try {
            handle.close();
            return true;
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Failed to close handle: " + ex.getMessage());
        }
        return false;
    }

    @NonNull
    public static String getStringByName(@NonNull Context context, @NonNull String resourceName, @Nullable String defaultValue) {
        if (context == null) {
            return defaultValue;
        }
        try {
            Resources resources = context.getResources();
            int id = resources.getIdentifier(resourceName, "string", context.getPackageName());
            if (id != 0) {
                return resources.getString(id);
            }
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Failed to lookup string by name: " + ex.getMessage());
        }
        return defaultValue;
    }

    @NonNull
    public static Intent getMarketIntent(@NonNull Context context, @Nullable Uri uri) {
        if (uri == null) {
            uri = Uri.parse(getMarketUri());
        }
        // No action is set, so the intent resolves by its data uri alone. A null uri means the
        // market root.
        Intent intent = new Intent();
        intent.setData(uri);
        // pass our package name so the caller can get data about us
        intent.putExtra("calling_package", context.getPackageName());
        // Allows starting the market app from a non-activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * This sends a report problem email to support from our application.
     *
     * @param context     application context
     * @param filePaths   the file paths to add to the log data attachments
     * @param maxFileSize the max file size allowed in KB
     */
    public static void sendReportProblem(@NonNull Context context, @Nullable String[] filePaths, long maxFileSize) {
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
            emailIntent.setType("message/rfc822");
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"support@vendor.example"});
            String subject = "Problem with " + context.getString(pi.applicationInfo.labelRes) + " " + pi.versionName + " on Android";
            String body = "\n\n\n" +
                    "---------------\n" +
                    "Application: " + context.getString(pi.applicationInfo.labelRes) + "\n" +
                    "Application Version: " + pi.versionName + " (" + pi.versionCode + ")\n" +
                    "Application Store: " + capitalizeString("google") + "\n" +
                    "Device Firmware: " + Build.VERSION.RELEASE + "\n" +
                    "Device Model: " + Build.MODEL;
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
            if (filePaths != null && filePaths.length > 0) {
                String authority = context.getPackageName() + ".fileprovider";
                ArrayList<Uri> uris = new ArrayList<Uri>();
                for (int i = 0; i < filePaths.length; i++) {
                    String filePath = filePaths[i];
                    // validate we can read the file and attach if able to
                    File f = new File(filePath);
                    if (f.exists() && f.canRead()) {
                        long bytes = f.length();
                        // maxFileSize is in KB and is compared after integer division. With 1024,
                        // a file of 1,049,599 bytes (1024 KB) is attached and one of 1,049,600
                        // bytes (1025 KB) is skipped. A limit of 0 or less attaches files of any
                        // size.
                        if ((maxFileSize > 0) && ((bytes / 1024) > maxFileSize)) {
                            Log.w(LOG_TAG, "Skipping attachment that exceeds max file size of " + maxFileSize + "KB: " + filePath);
                            continue;
                        }
                        // The authority is the package name plus ".fileprovider". getUriForFile
                        // throws for a path outside the provider's configured roots, which ends
                        // the whole report in the catch block.
                        Uri uri = FileProvider.getUriForFile(context, authority, f);
                        if (uri == null) {
                            Log.w(LOG_TAG, "Skipping attachment that cannot be shared (FileProvider): " + filePath);
                            continue;
                        }
                        uris.add(uri);
                        // grantUriPermissionToInstalledApps runs here only when isAmazon() is
                        // true.
                        if (Utils.isAmazon()) {
                            Utils.grantUriPermissionToInstalledApps(context, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        }
                    } else {
                        Log.w(LOG_TAG, "Skipping attachment that cannot be read: " + filePath);
                    }
                }
                // The read grant and EXTRA_STREAM are set only when at least one file passed the
                // checks; otherwise the email has no attachments.
                if (uris.size() > 0) {
                    emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                }
            }
            context.startActivity(Intent.createChooser(emailIntent, "Report Problem..."));
        } catch (final Exception ex) {
            Log.exception(LOG_TAG, "Error reporting problem: ", ex);
            Toast.makeText(context, "Error reporting problem", Toast.LENGTH_LONG).show();
        }
    }
}

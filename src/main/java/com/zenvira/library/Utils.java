/*
 * Static helpers for an Android app: URL encoding, file copying, moving and deletion, building
 * storage paths, package and version queries, display and memory figures, duration and date
 * formatting, and launching browsers, the companion market app, email feedback and system
 * settings. init writes the store name into AppDefs, and the listing URL getters and sendFeedback
 * read it later, so init should run first. getPrefsName derives a preferences file name from the
 * app label. getDefaultSharedPreferences, is24HourTime and the background restriction test flag
 * all use that file. Most methods catch their own exceptions, log them and return a neutral value
 * instead of throwing, such as an empty string, null, false, 0 or -1.
 */
package com.zenvira.library;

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
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.security.NetworkSecurityPolicy;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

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
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

public class Utils {
    private static final String LOG_TAG = "Utils";
    /**
     * Preference key read by is24HourTime: when the key is present in the app-named preferences
     * file, its stored boolean wins over the device setting. It is a mutable static, so
     * reassigning it changes which key every later lookup reads.
     */
    public static String PREFERENCE_TIME24HOUR = "time24Hour";

    /**
     * Decodes form-style percent escapes as UTF-8, so "a%20b+c" becomes "a b c". A malformed
     * escape such as a trailing "%" makes the decoder throw; the error is logged and the input
     * comes back unchanged, so a caller can't tell a failed decode from a string that needed none.
     */
    public static String URLDecode(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Failed to decode: " + value + ": " + ex.getMessage());
        }
        return value;
    }

    /**
     * Encodes as UTF-8 form data: "a b&c" becomes "a+b%26c". Spaces turn into "+" rather than
     * "%20", which suits query strings; on failure the raw value is returned after logging.
     */
    public static String URLEncode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Failed to encode " + value + ": " + ex.getMessage());
        }
        return value;
    }

    /**
     * Appends value to a delimited list held in sb, with the delimiter only between items:
     * starting empty, adding "a" then "b" yields "a,b". Null or empty values and a null builder
     * are ignored, and a null or empty delimiter falls back to a comma, so this method never adds
     * a leading delimiter or an empty item.
     */
    public static void addParam(String value, String delim, StringBuilder sb) {
        if (sb == null || value == null || value.length() == 0) {
            return;
        }
        if (delim == null) {
            delim = ",";
        }
        if (delim.length() == 0) {
            delim = ",";
        }
        if (sb.length() > 0) {
            sb.append(delim);
        }
        sb.append(value);
    }

    /**
     * Comma-delimited shorthand for the three-argument form.
     */
    public static void addParam(String value, StringBuilder sb) {
        Utils.addParam(value, ",", sb);
    }

    /**
     * Builds a one-line diagnostic summary for init to log at startup: app label, version name,
     * store flavor, device, OS release, storage state, screen and network policy. Any failure
     * gives an empty string, for example a missing package record or a label given as literal text
     * rather than a string resource.
     */
    public static String buildInitString(Context context, String store) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);

            String appName = context.getString(pi.applicationInfo.labelRes);
            String versionName = pi.versionName;
            String androidVer = Build.VERSION.RELEASE;
            String deviceModel = Build.MODEL;
            // A null or empty store argument keeps this label.
            String storeName = "Unknown";

            if (store != null) {
                if (store.length() != 0) {
                    storeName = store;
                }
            }

            boolean extStorageAvail = isExternalStorageAvailable();

            DisplayMetrics disp = context.getResources().getDisplayMetrics();
            // Width and height in raw pixels, e.g. "1080x2340".
            String screenSize = disp.widthPixels + "x" + disp.heightPixels;
            int screenDPI = disp.densityDpi;
            float screenDensity = disp.density;
            boolean isBackgroundRestricted = isBackgroundRestricted(context);
            // Stays true below API 23, where the NetworkSecurityPolicy query isn't made.
            boolean isClearTextPermitted = true;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                isClearTextPermitted = NetworkSecurityPolicy.getInstance().isCleartextTrafficPermitted();
            }

            // Locale.US keeps the decimal point in the density fixed (e.g. "2.625000" from %f)
            // whatever the device locale.
            String initStr = String.format(Locale.US, "%s %s flavor: %s device: %s android: %s SDCard: %b screen: %s dpi: %d (%f) Network-ClearText: %b Background-Restricted: %b",
                    appName, versionName, storeName, deviceModel, androidVer, extStorageAvail, screenSize, screenDPI, screenDensity, isClearTextPermitted, isBackgroundRestricted);

            return initStr;
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Failed to retrieve package info: " + ex.getMessage());
        }
        return "";
    }

    /**
     * Turn a bundle into a string that can be logged
     *
     * @param bundle The bundle to convert to a string
     * @return The bundle contents as a string
     */
    public static String bundleToString(final Bundle bundle) {
        // The opening brace makes sb non-empty from the start, so every key, the first included,
        // is preceded by a space. A bundle holding a=1 and b=x prints as "{ a=1 b=x }" in keySet
        // order, and an empty one prints as "{ }".
        if (bundle == null) {
            return "(null)";
        }

        StringBuilder sb = new StringBuilder();
        sb.append("{");

        Bundle _bundle = bundle;
        for (String key : _bundle.keySet()) {
            if (sb.length() > 0) {
                sb.append(" ");
            }
            // Values print through their own toString, and null values print as "null".
            Object val = _bundle.get(key);
            sb.append(String.format(Locale.US, "%s=%s", key, val));
        }
        sb.append(" }");
        return sb.toString();
    }

    /**
     * Counts any telephony radio type other than PHONE_TYPE_NONE as able to call; a missing
     * telephony service also yields false.
     */
    public static boolean canMakePhoneCalls(Context context) {
        boolean canPhoneCalls = false;

        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            canPhoneCalls = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }

        return canPhoneCalls;
    }

    /**
     * Asks the package manager whether at least one activity resolves an ACTION_VIEW intent for
     * the parsed URI. It only checks that the intent resolves and starts nothing.
     */
    public static boolean canOpenUri(Context context, String uri) {
        boolean canOpen = false;

        Uri fileUri = Uri.parse(uri);
        if (fileUri != null) {
            Intent photoFileIntent = new Intent(Intent.ACTION_VIEW, fileUri);
            List<ResolveInfo> applicationList = context.getPackageManager().queryIntentActivities(photoFileIntent, 0);
            if (applicationList != null && applicationList.size() > 0) {
                canOpen = true;
            }
        }

        return canOpen;
    }

    /**
     * Streams src into dst in 1 KB chunks, creating or truncating dst. Empty or null paths return
     * false, but an unreadable src or an unwritable dst throws IOException to the caller; fileCopy
     * is the variant that turns those into false.
     */
    public static boolean copyFile(String src, String dst) throws IOException {
        if (src == null || src.length() == 0 || dst == null || dst.length() == 0) {
            Log.e(LOG_TAG, "Failed to copy file because of bad params");
            return false;
        }

        Log.d(LOG_TAG, "Copying file " + src + " to " + dst);
        // Opened before the try, so a missing source throws straight out without reaching the
        // finally.
        FileInputStream in = new FileInputStream(src);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(dst);
            int len;
            byte[] buffer = new byte[1024];
            // read returns -1 at end of stream, and the > 0 test stops on that.
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
            // Explicit closes let a close failure surface as IOException. The finally closes again
            // through tryCloseHandle for paths where an exception skipped these lines; closing an
            // already closed file stream does nothing.
            in.close();
            out.close();
        } finally {
            tryCloseHandle(in);
            tryCloseHandle(out);
        }

        return true;
    }

    /**
     * Writes everything left in `in` to the file at dst. The caller keeps ownership of `in`: it is
     * read to its end but never closed here. Null arguments, IO errors and every other failure are
     * logged and reported as false.
     */
    public static boolean copyStream(InputStream in, String dst) throws IOException {
        try {
            if (in == null) {
                throw new Exception("Input stream is null");
            }
            if (dst == null || dst.length() == 0) {
                throw new Exception("Dst string is null");
            }

            Log.d(LOG_TAG, "Copying stream to " + dst);
            FileOutputStream out = new FileOutputStream(dst);
            try {
                int len;
                byte[] buffer = new byte[1024];
                while ((len = in.read(buffer)) > 0) {
                    out.write(buffer, 0, len);
                }
                out.close();
            } finally {
                tryCloseHandle(out);
            }

            return true;
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Failed to copy stream: " + ex.getMessage());
        }

        return false;
    }

    /**
     * Uses the directory from getDataDir, falling back to the internal files directory when that
     * path doesn't exist on disk, and returns an indented tree listing of it. logDataDirectory is
     * the caller that logs it.
     */
    public static String dumpDataDirectory(Context context) {
        String dataDir = Utils.getDataDir(context);
        if (!fileExists(dataDir)) {
            dataDir = context.getFilesDir().getAbsolutePath();
        }
        return Utils.dumpDirectory(dataDir);
    }

    /**
     * Returns one line per file or directory, indented with one tab per level below directory.
     */
    public static String dumpDirectory(String directory) {
        StringBuilder sb = new StringBuilder();
        dumpDirectoryRecursive(directory, 0, sb);
        return sb.toString();
    }

    /**
     * Walks depth-first, writing the tabs for level and then the entry's name, so a tree /d
     * holding x/y prints "d\n\tx\n\t\ty\n". dir.list() returns null for plain files and unreadable
     * directories, which ends the recursion there. A path whose name is empty, such as "/", gets
     * its tabs but no name line.
     */
    private static void dumpDirectoryRecursive(String directory, int level, StringBuilder sb) {
        for (int i = 0; i < level; i++) {
            sb.append("\t");
        }

        File dir = new File(directory);
        String dirName = dir.getName();
        if (dirName != null && dirName.length() > 0) {
            sb.append(dirName + "\n");
        }

        String[] children = dir.list();
        if (children != null && children.length > 0) {
            // Children come in whatever order File.list returns; the listing isn't sorted.
            for (int i = 0; i < children.length; i++) {
                String childPath = String.format("%s/%s", directory, children[i]);
                dumpDirectoryRecursive(childPath, level + 1, sb);
            }
        }
    }

    /**
     * Wrapper over copyFile that never throws: bad paths and IO failures are logged and become
     * false, for callers that only need success or failure.
     */
    public static boolean fileCopy(String src, String dst) {
        try {
            if (src == null || src.length() == 0 || dst == null || dst.length() == 0) {
                throw new Exception("Invalid src or dst path provided");
            }
            return copyFile(src, dst);
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Failed to copy file: " + ex.getMessage());
        }
        return false;
    }

    /**
     * Null or empty paths are logged and report false rather than resolving relative to the
     * working directory.
     */
    public static boolean fileExists(String filePath) {
        if (filePath == null || filePath.length() == 0) {
            Log.e(LOG_TAG, "Invalid path provided.");
            return false;
        }

        File file = new File(filePath);
        return file.exists();
    }

    /**
     * Renames src to dst with one File.renameTo call and returns its result. Nothing is copied, so
     * the move succeeds or fails as one step, and a false result leaves src where it was.
     */
    public static boolean fileMove(String src, String dst) {
        if (src == null || src.length() == 0 || dst == null || dst.length() == 0) {
            Log.e(LOG_TAG, "Invalid src or dst path provided.");
            return false;
        }

        File srcFile = new File(src);
        File dstFile = new File(dst);

        return srcFile.renameTo(dstFile);
    }

    /**
     * Returns an open stream that the caller must close, or null when the path is empty, the file
     * is missing or opening fails. The existence check gives a clearer log message than the
     * FileNotFoundException alone.
     */
    public static InputStream fileOpen(String filePath) {
        try {
            if (filePath == null || filePath.length() == 0) {
                throw new Exception("File path is null");
            }
            File file = new File(filePath);
            if (!file.exists()) {
                throw new Exception("File does not exist: " + filePath);
            }
            return new FileInputStream(file);
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Failed to open file: " + ex.getMessage());
        }
        return null;
    }

    /**
     * Deletes a file in two steps. It first renames the file to its own path with the current
     * millisecond count appended, then deletes the renamed file, so the original name is free as
     * soon as the rename succeeds. If the rename fails, the new path doesn't exist, delete returns
     * false and the original file stays. The result reflects only the delete, and a directory with
     * contents can't be removed this way.
     */
    public static boolean fileRemove(String path) {
        if (path == null || path.length() == 0) {
            Log.e(LOG_TAG, "Invalid src path provided.");
            return false;
        }

        File file = new File(path);
        File to = new File(path + System.currentTimeMillis());
        file.renameTo(to);

        return to.delete();
    }

    /**
     * Empties and deletes a directory depth-first, logging each child's result. A failing child
     * doesn't stop the walk; it shows up only when the final dir.delete() returns false because
     * the directory isn't empty. Non-directories and missing paths return false and are left
     * untouched.
     */
    public static boolean fileRemoveDirectory(String path) {
        if (path == null || path.length() == 0) {
            return false;
        }

        File dir = new File(path);
        if (dir.isDirectory() && dir.exists()) {
            File[] directoryFiles = dir.listFiles();
            for (int i = 0; i < directoryFiles.length; i++) {
                File subFile = directoryFiles[i];
                if (subFile.isDirectory()) {
                    boolean result = fileRemoveDirectory(subFile.getAbsolutePath());
                    Log.d(LOG_TAG, "Removing sub directory: " + subFile.getAbsolutePath() + " result: " + result);
                } else {
                    boolean result = subFile.delete();
                    Log.d(LOG_TAG, "Removing file: " + subFile.getAbsolutePath() + " result: " + result);
                }
            }

            return dir.delete();
        }

        return false;
    }

    /**
     * Random UUID string of 36 characters in upper case; getDeviceId uses the same form as its
     * last fallback.
     */
    public static String genUUID() {
        UUID uuid = UUID.randomUUID();
        return uuid.toString().toUpperCase();
    }

    /**
     * Path of the installed base APK from ApplicationInfo.sourceDir, or an empty string when the
     * package record can't be read.
     */
    public static String getAPKPath(Context context) {
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
            return ai.sourceDir;
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Failed to find APK path: " + ex.getMessage());
        }
        return "";
    }

    /**
     * Heap in use by this process in whole MiB, truncated: with 50 MiB reserved and 20 MiB of it
     * free, the result is 30.
     */
    public static int getAllocatedMemory() {
        Runtime rt = Runtime.getRuntime();
        return (int) ((rt.totalMemory() - rt.freeMemory()) / 1024 / 1024);
    }

    /**
     * Per-app heap budget in MB from ActivityManager.getMemoryClass. Nothing here catches errors,
     * so a null context throws to the caller.
     */
    public static int getAllowedMemory(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return am.getMemoryClass();
    }

    /**
     * Integer versionCode of this package. -1 signals a null context or a failed lookup, which
     * keeps it apart from any non-negative code.
     */
    public static int getAppVersionCode(Context context) {
        try {
            if (context == null) {
                throw new Exception("Context is null");
            }
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pInfo.versionCode;
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Failed to find app version: " + ex.getMessage());
        }
        return -1;
    }

    /**
     * Resolves the app label through its string resource id, so the result is localized. A label
     * declared as literal text has labelRes 0; getString then throws and the method returns an
     * empty string. Preferences file names, public directory names and share handles are all
     * derived from this value.
     */
    public static String getAppName(Context context) {
        try {
            if (context == null) {
                throw new Exception("Context is null");
            }
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            String appName = context.getString(pi.applicationInfo.labelRes);
            return appName;
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Failed to get app name: " + ex.getMessage());
        }
        return "";
    }

    public static String getAppURL(Context context) {
        if (context == null) {
            return "";
        }

        String appName = getShareAppName(context);
        return "http://app.vendor.example/" + appName.toLowerCase(Locale.US);
    }

    /**
     * Version name, or an empty string on failure; getVersionString reads the same field but
     * returns null instead.
     */
    public static String getAppVersion(Context context) {
        try {
            if (context == null) {
                throw new Exception("Context is null");
            }
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pInfo.versionName;
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Failed to find app version: " + ex.getMessage());
        }
        return "";
    }

    /**
     * Chooses between the internal and external cache directories by free bytes, taking external
     * only when it has strictly more. Returns the absolute path with a trailing separator, or an
     * empty string for a null context or on error.
     */
    @TargetApi(9)
    public static String getCacheDir(Context context) {
        try {
            if (context == null) {
                throw new Exception("Null context provided");
            }

            File cacheDir = context.getCacheDir();
            long freeSpace = cacheDir.getFreeSpace();

            File extCacheDir = context.getExternalCacheDir();
            // getExternalCacheDir returns null when shared storage isn't available, which keeps
            // the internal choice.
            if (extCacheDir != null) {
                long extFreeSpace = extCacheDir.getFreeSpace();
                if (extFreeSpace > freeSpace) {
                    cacheDir = extCacheDir;
                }
            }

            freeSpace = cacheDir.getFreeSpace();

            return cacheDir.getAbsolutePath() + File.separator;
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Failed to get cache directory: " + ex.getMessage());
        }

        return "";
    }

    /**
     * Builds a path under getCacheDir, making sure each joined part ends in a separator, and
     * creates the directories for path but not the file itself. With cache "/c/", path "img" and
     * filename "a.png", the result is "/c/img/a.png", and "/c/img/" exists afterwards. A null
     * filename returns just the directory; if getCacheDir fails, its empty string comes back
     * unchanged.
     */
    @TargetApi(9)
    public static String getCacheDirWithFile(Context context, String path, String filename) {
        String cacheDir = Utils.getCacheDir(context);
        if (cacheDir != null && cacheDir.length() > 0) {
            if (cacheDir.charAt(cacheDir.length() - 1) != File.separatorChar) {
                cacheDir += File.separatorChar;
            }

            if (path != null && path.length() > 0) {
                if (path.charAt(path.length() - 1) != File.separatorChar) {
                    path += File.separatorChar;
                }

                cacheDir += path;
                File pathDir = new File(cacheDir);
                if (!pathDir.exists()) {
                    // mkdirs creates every missing parent; a false result is logged but doesn't
                    // change the returned path.
                    boolean result = pathDir.mkdirs();
                    Log.d(LOG_TAG, "Create directory at path: " + cacheDir + " result: " + result);
                }
            }

            if (filename != null) {
                cacheDir += filename;
            }
        }
        return cacheDir;
    }

    /**
     * Parses the string as a URI and hands it to the Uri overload; a null argument returns null
     * before any parsing.
     */
    public static final String getContentFilename(Context context, String path) {
        if (context == null || path == null) {
            return null;
        }

        Uri uri = Uri.parse(path);
        return getContentFilename(context, uri);
    }

    /**
     * Current local time as "yyyy-MM-dd HH:mm:ss" with Locale.US digits; unlike getGMTDate it
     * carries no zone marker.
     */
    public static String getCreationDate() {
        Date date = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        String currentTime = formatter.format(date);
        return currentTime;
    }

    /**
     * Lower-cased language part of the default locale, such as "en".
     */
    public static String getCurrentLanguageId() {
        String langId = Locale.getDefault().getLanguage();
        if (langId == null) {
            langId = "";
        }
        return langId.toLowerCase();
    }

    /**
     * App-specific external files directory when shared storage is available, otherwise the
     * internal files directory. The path has no trailing separator, and getDataDirWithFile relies
     * on that when it inserts one.
     */
    public static String getDataDir(Context context) {
        try {
            if (context == null) {
                throw new Exception("Null context provided");
            }

            File baseDir = context.getExternalFilesDir(null);
            if (baseDir == null) {
                baseDir = context.getFilesDir();
            }

            return baseDir.getAbsolutePath();
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Failed to get data directory: " + ex.getMessage());
        }

        return "";
    }

    /**
     * Joins getDataDir and file with one separator without creating anything; a null context or a
     * null or empty file name returns an empty string.
     */
    public static String getDataDirWithFile(Context context, String file) {
        try {
            if (context == null) {
                throw new Exception("Null context provided");
            }
            if (file == null || file.length() == 0) {
                throw new Exception("Null filename provided");
            }

            String dataDir = getDataDir(context);
            dataDir = dataDir + File.separator + file;

            return dataDir;
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Failed to get data directory with file: " + ex.getMessage());
        }

        return "";
    }

    /**
     * Opens the private preferences file named by getPrefsName, which is the app label with spaces
     * removed. is24HourTime opens the same file by computing the name itself, so the two must stay
     * in step.
     */
    public static SharedPreferences getDefaultSharedPreferences(Context context) {
        if (context == null) {
            Log.e(LOG_TAG, "Failed to get shared prefs because of null context");
            return null;
        }

        String prefsName = Utils.getPrefsName(context);
        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    /**
     * Tries ANDROID_ID first, then Build.SERIAL, and finally a fresh random UUID. The last
     * fallback differs on each call, so a caller that needs a stable id has to store the result
     * itself.
     */
    public static String getDeviceId(Context context) {
        try {
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (androidId != null && androidId.length() > 0) {
                return androidId;
            }

            if (Build.SERIAL != null && Build.SERIAL.length() > 0) {
                return Build.SERIAL;
            }
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Error fetching device id: " + ex.getMessage());
        }

        return UUID.randomUUID().toString().toUpperCase();
    }

    /**
     * Manufacturer, model and product joined by single spaces.
     */
    public static String getDeviceInformationAsString() {
        String deviceData = Build.MANUFACTURER + " " + Build.MODEL + " " + Build.PRODUCT;
        return deviceData;
    }

    /**
     * Describes a duration given in minutes using localized resources. The short form picks one
     * unit with a fractional value: 1500 minutes gives fdays 1.04 and the days format, 90 gives
     * fhours 1.5 and the hours format, 45 gives the plural minutes format with 45. The long form
     * lists whole days, hours and minutes with singular or plural words: 1500 gives days 1, hours
     * 25 % 24 = 1 and minutes 0, so only the day and hour words appear.
     */
    public static String getFormattedTimeDescription(Context context, long minutes, boolean isShortFormat) {
        if (context == null) {
            return "";
        }

        float fhours = (float) minutes / (float) 60.0;
        float fdays = fhours / (float) 24.0;
        // Minutes past the last whole hour, e.g. 90 gives 30.
        long minutesOnly = (long) minutes % 60;

        String timeStr;

        if (isShortFormat) {
            // short format
            if (fdays >= 1.0) {
                // The days and hours formats receive a float, the minutes format a long, so each
                // resource's placeholder must suit its type or String.format throws.
                timeStr = String.format(context.getString(R.string.days_format), fdays);
            } else if (fhours >= 1.0) {
                // 3.0 hrs
                timeStr = String.format(context.getString(R.string.hours_abbr_format), fhours);
            } else {
                // 59m or 1 m
                String baseString = context.getString(R.string.minute_abbr_format);
                // Only exactly 1 takes the singular form; 0 uses the plural.
                if (minutesOnly != 1) {
                    // minutes is plural
                    baseString = context.getString(R.string.minutes_abbr_format);
                }
                timeStr = String.format(baseString, minutesOnly);
            }
        } else {
            // long format
            int days = (int) fdays;
            // Hours past the last whole day, e.g. 25 whole hours becomes 1.
            int hours = ((int) fhours) % 24;
            int minutes2 = (int) minutesOnly;

            StringBuilder sb = new StringBuilder();

            // Each unit is skipped when it is zero, so a zero or negative duration yields an empty
            // string.
            if (days >= 1) {
                int strId = R.string.days;
                if (days == 1) {
                    strId = R.string.day;
                }
                String baseString = context.getString(strId);
                String value = String.format("%1$d %2$s", days, baseString);
                sb.append(value);
            }

            if (hours >= 1) {
                int strId = R.string.hours;
                if (hours == 1) {
                    strId = R.string.hour;
                }
                String baseString = context.getString(strId);
                String value = String.format("%1$d %2$s", hours, baseString);
                // A space goes in only after an earlier unit, so the result never starts with a
                // space.
                if (sb.length() > 0) {
                    sb.append(" ");
                }
                sb.append(value);
            }

            if (minutesOnly >= 1) {
                int strId = R.string.minutes;
                if (minutes2 == 1) {
                    strId = R.string.minute;
                }
                String baseString = context.getString(strId);
                String value = String.format("%1$d %2$s", minutes2, baseString);
                if (sb.length() > 0) {
                    sb.append(" ");
                }
                sb.append(value);
            }

            timeStr = sb.toString();
        }

        return timeStr;
    }

    /**
     * Headroom left before the heap limit in whole MiB: maxMemory minus the heap in use, so a 256
     * MiB limit with 30 MiB used reports 226. This counts heap the VM hasn't reserved yet, unlike
     * Runtime.freeMemory.
     */
    public static int getFreeMemory() {
        Runtime rt = Runtime.getRuntime();
        long allocated_memory = (rt.totalMemory() - rt.freeMemory());
        return (int) ((rt.maxMemory() - allocated_memory) / 1024 / 1024);
    }

    /**
     * Free bytes on the volume holding path, or 0 when the path is empty or isn't an existing
     * directory; a path to a file reports 0 even when its volume has space.
     */
    @TargetApi(9)
    public static long getFreeSpaceAtPath(String path) {
        long freeSpace = 0;
        if (path != null && path.length() != 0) {
            File file = new File(path);
            if (file.isDirectory()) {
                freeSpace = file.getFreeSpace();
            }
        }
        return freeSpace;
    }

    /**
     * Current UTC time in ISO 8601 form with a literal Z suffix. Setting the formatter's zone is
     * what makes the digits UTC, since a Date itself has no zone.
     */
    public static String getGMTDate() {
        TimeZone tz = TimeZone.getTimeZone("GMT");
        Calendar calendar = Calendar.getInstance(tz);
        Date now = calendar.getTime();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        dateFormat.setTimeZone(tz);
        return dateFormat.format(now);
    }

    /**
     * Builds the systemUiVisibility mask for setImmersiveMode. When enabled it starts from zero
     * and adds flags by API level: hide navigation from 14, fullscreen plus stable layout behind
     * the navigation bar from 16, and sticky immersive from 19, so all five are set on 19 and
     * later. When disabled it keeps only LAYOUT_STABLE on 16 and later and clears everything below
     * 16.
     */
    private static int getImmersiveUIFlags(boolean enabled) {
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        if (enabled) {
            flags = 0;
            if (Build.VERSION.SDK_INT >= 14) {
                flags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            }

            if (Build.VERSION.SDK_INT >= 16) {
                flags |= View.SYSTEM_UI_FLAG_FULLSCREEN;
                flags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
                flags |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            }

            if (Build.VERSION.SDK_INT >= 19) {
                flags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            }
        } else {
            // LAYOUT_STABLE is an API 16 flag, so the mask drops to zero on older versions.
            if (Build.VERSION.SDK_INT < 16) {
                flags = 0;
            }
        }

        return flags;
    }

    /**
     * versionCode of any installed package by name, or -1 when it isn't installed or the lookup
     * fails; isInstalledAtLeastVersion compares against this value.
     */
    public static int getInstalledVersion(Context context, String packageName) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(packageName, 0);
            return pi.versionCode;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Launch intent of this package with flags that reuse an existing task and bring the launcher
     * activity to the top instead of stacking a new copy. NEW_TASK lets non-activity contexts
     * start it. Returns null when the package declares no launcher activity.
     */
    public static Intent getLauncherIntent(Context context) {
        if (context == null) {
            return null;
        }

        try {
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            if (intent != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            }
            return intent;
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Failed to find launcher intent: " + ex.getMessage());
        }

        return null;
    }

    /**
     * Wraps getLauncherIntent in a PendingIntent with request code 0 and FLAG_UPDATE_CURRENT.
     * Every call therefore returns the same token with its extras refreshed rather than a new one.
     */
    @Deprecated
    public static PendingIntent getLauncherPendingIntent(Context context) {
        Intent intent = getLauncherIntent(context);
        if (intent == null) {
            return null;
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return pendingIntent;
    }

    /**
     * Current Configuration orientation, or ORIENTATION_UNDEFINED for a null context.
     */
    public static int getLayoutOrientation(Context context) {
        if (context == null) {
            return Configuration.ORIENTATION_UNDEFINED;
        }

        return context.getResources().getConfiguration().orientation;
    }

    /**
     * Builds the Android/data/<package> path under the primary external storage root as text only;
     * nothing is created or checked for existence.
     */
    public static String getLegacyDataDir(Context context) {
        try {
            if (context == null) {
                throw new Exception("Null context provided");
            }

            String dataDir = Environment.getExternalStorageDirectory().getAbsolutePath() +
                    File.separator + "Android" +
                    File.separator + "data" +
                    File.separator + context.getPackageName();

            return dataDir;
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Failed to get legacy data directory: " + ex.getMessage());
        }

        return "";
    }

    /**
     * Joins the legacy directory and a non-empty file name; a null context or an empty name gives
     * an empty string.
     */
    public static String getLegacyDataDirWithFile(Context context, String file) {
        try {
            if (context == null) {
                throw new Exception("Null context provided");
            }
            if (file == null || file.length() == 0) {
                throw new Exception("Null filename provided");
            }

            String dataDir = getLegacyDataDir(context);
            dataDir = dataDir + File.separator + file;

            return dataDir;
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Failed to get legacy data directory with file: " + ex.getMessage());
        }

        return "";
    }

    /**
     * Lower-case hex MD5 of the UTF-8 bytes of input, always 32 characters; a null input returns
     * an empty string.
     */
    public static String getMD5Hash(String input) {
        try {
            if (input == null) {
                throw new Exception("Null string provided");
            }

            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(input.getBytes("UTF-8"));
            byte[] digest = md.digest();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < digest.length; i++) {
                // & binds tighter than |, so this is (byte & 0xFF) | 0x100. Byte 0x0A becomes
                // 0x10A, whose hex "10a" always has three digits, and substring(1, 3) keeps "0a",
                // so every byte gives two zero-padded digits.
                int value = digest[i] & 0xFF | 0x100;
                String hex = Integer.toHexString(value);
                sb.append(hex.substring(1, 3));
            }
            return sb.toString();
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Failed to get md5 hash: " + ex.getMessage());
        }

        return "";
    }

    /**
     * Builds the fully qualified main activity name from getMainPackageName and the optional
     * "main_activity" string resource. Without the resource, or when it is empty, the simple name
     * is MainActivity; a value of "Home" yields "<main package>.Home". The resource holds only the
     * simple name, since the package is always prefixed.
     */
    public static String getMainActivityClassName(Context context) {
        if (context == null) {
            return "";
        }

        String packageName = getMainPackageName(context);
        String className = packageName + ".MainActivity";

        try {
            Resources res = context.getResources();
            int resId = res.getIdentifier("main_activity", "string", context.getPackageName());
            if (resId == 0) {
                return className;
            }

            String name = res.getString(resId);
            if (name.length() == 0) {
                return className;
            }

            className = packageName + "." + name;
            return className;
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Failed to find MainActivity class: " + ex.getMessage());
        }

        return className;
    }

    /**
     * Returns the "main_package" string resource when it exists and is non-empty, else the runtime
     * package name; getMainActivityClassName builds on it.
     */
    public static String getMainPackageName(Context context) {
        if (context == null) {
            return "";
        }

        String name = context.getPackageName();
        try {
            Resources res = context.getResources();
            int resId = res.getIdentifier("main_package", "string", context.getPackageName());
            if (resId == 0) {
                return name;
            }

            String newName = res.getString(resId);
            if (newName.length() == 0) {
                return name;
            }

            name = newName;
            return name;
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Failed to find package name: " + ex.getMessage());
        }

        return name;
    }

    /**
     * Web address of the market listing with the lower-cased AppDefs.STORE_NAME appended as the
     * query, so it reflects whatever init last set.
     */
    public static String getMarketAppUrl() {
        String baseUrl = "http://app.vendor.example/whitenoisemarket/?";
        return baseUrl + AppDefs.STORE_NAME.toLowerCase();
    }

    /**
     * Fixed directory under the external storage root, ending in a separator; it is neither
     * created nor checked.
     */
    public static String getMarketDataDir(Context context) {
        try {
            if (context == null) {
                throw new Exception("Null context provided");
            }

            String dataDir = Environment.getExternalStorageDirectory().getAbsolutePath() +
                    File.separatorChar +
                    "ZENVIRA" +
                    File.separatorChar +
                    "Market" +
                    File.separatorChar;

            return dataDir;
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Failed to get market data directory with file: " + ex.getMessage());
        }
        return "";
    }

    /**
     * Explicit intent for the market app's MainActivity, carrying this package's name in
     * "calling_package". Callers add a data URI built from getMarketUri to pick a screen. Starting
     * it fails when that app isn't installed, so the openMarket methods check isMarketInstalled
     * first.
     */
    public static Intent getMarketIntent(Context context) {
        Intent intent = new Intent();
        String packageName = getMarketPackageName();
        String className = packageName + ".MainActivity";
        intent.setClassName(packageName, className);
        intent.putExtra("calling_package", context.getPackageName());
        return intent;
    }

    public static String getMarketPackageName() {
        String packageName = "com.zenvira.whitenoise.market";
        return packageName;
    }

    public static String getMarketShortUri() {
        return "whitenoisemarket:///";
    }

    /**
     * Maps a web link to an in-app sound page URI, reading only the last path segment. For
     * ".../Ocean Waves?id=42" the id after "id=" is 42, the name before "?" becomes "Ocean-Waves",
     * and the result is getMarketUri() + "sound/Ocean-Waves?id=42". An empty url, or one that
     * splits into nothing such as "/", returns the bare market URI.
     */
    private static Uri getMarketUriFromUrl(String url) {
        Uri uri = Uri.parse(getMarketUri());
        if (url != null && url.length() != 0) {
            String[] parts = url.split("/");
            if (parts == null || parts.length == 0) {
                return uri;
            }

            String lastPart = parts[parts.length - 1];

            String app_name = "";
            String app_id = "";

            // index > 0 ignores an "id=" at the very start of the segment, and lastIndexOf takes
            // the final occurrence; with no match app_id stays empty and the link ends in "?id=".
            int index = lastPart.lastIndexOf("id=");
            if (index > 0) {
                index += 3;
                app_id = lastPart.substring(index, lastPart.length());
            }

            // The name is everything before the first "?"; spaces become hyphens and other
            // characters pass through unescaped.
            String[] id_parts = lastPart.split("\\?");
            if (id_parts != null && id_parts.length > 0) {
                app_name = id_parts[0];
            }

            app_name = app_name.replace(" ", "-");

            String finalUrl = getMarketUri() + "sound/" + app_name + "?id=" + app_id;
            uri = Uri.parse(finalUrl);
            return uri;
        } else {
            return uri;
        }
    }

    /**
     * Heap ceiling the VM may grow to, in whole MiB.
     */
    public static int getMaxAllowedMemory() {
        Runtime rt = Runtime.getRuntime();
        return (int) (rt.maxMemory() / 1024 / 1024);
    }

    public static String getMarketUri() {
        return "com.zenvira.whitenoisemarket:///";
    }

    public static String getMarketUrl() {
        return "https://market.vendor.example/";
    }

    /**
     * Directory holding this app's extracted native libraries, or an empty string for a null
     * context or a missing value.
     */
    public static String getNativeLibDir(Context context) {
        try {
            String result = "";
            if (context == null) {
                throw new IllegalArgumentException("Context must not be null.");
            }
            ApplicationInfo info = context.getApplicationInfo();
            result = info.nativeLibraryDir;
            if (result == null) {
                result = "";
            }
            return result;
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Failed to lookup native lib dir: " + ex.getMessage());
        }
        return "";
    }

    /**
     * Converts scale-independent pixels to pixels with the display metrics, so the user's font
     * scale is included: 16 sp at a scaled density of 2.0 gives 32. A null context returns the
     * input unconverted.
     */
    public static float getPixelFontSizeForDensitySize(Context context, float sizeDIP) {
        if (context == null) {
            return sizeDIP;
        }

        float val = sizeDIP;
        val = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sizeDIP, context.getResources().getDisplayMetrics());
        return val;
    }

    /**
     * Converts a dp size to pixels: 10 dp at density 3.0 gives 30. A null context returns the
     * input unchanged.
     */
    public static float getPixelsForDensity(Context context, float density) {
        if (context == null) {
            return density;
        }

        float val = density;
        val = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, density, context.getResources().getDisplayMetrics());
        return val;
    }

    /**
     * Makes the same choice as getCacheDir, but between files directories: external wins only with
     * strictly more free bytes. The returned path ends in a separator, unlike getDataDir's, and
     * can point at different storage from getDataDir on the same device.
     */
    public static String getPreferredDataDir(Context context) {
        try {
            if (context == null) {
                throw new Exception("Null context provided");
            }

            File filesDir = context.getFilesDir();
            File extFilesDir = context.getExternalFilesDir(null);

            if (extFilesDir != null) {
                long availSize = filesDir.getFreeSpace();
                long availSizeExt = extFilesDir.getFreeSpace();

                if (availSizeExt > availSize) {
                    filesDir = extFilesDir;
                }
            }

            return filesDir.getAbsolutePath() + File.separator;
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Failed to get preffered data directory: " + ex.getMessage());
        }

        return "";
    }

    /**
     * Joins getPreferredDataDir, an optional subdirectory and an optional file name, creating the
     * directories but not the file; "/f/" plus "sounds" plus "a.ogg" gives "/f/sounds/a.ogg".
     */
    public static String getPreferredDataDirWithFile(Context context, String path, String filename) {
        String dataDir = Utils.getPreferredDataDir(context);
        if (dataDir != null && dataDir.length() > 0) {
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

    /**
     * Preferences file name: the app label with spaces removed, so "White Noise" becomes
     * "WhiteNoise". A changed label names a different file, so settings stored under the old name
     * are no longer found.
     */
    public static String getPrefsName(Context context) {
        String name = getAppName(context).replace(" ", "");
        return name;
    }

    /**
     * Directory under the external storage root named after the app label, spaces kept; it isn't
     * created here.
     */
    public static String getPublicDataDir(Context context) {
        try {
            if (context == null) {
                throw new Exception("Null context provided");
            }

            String dataDir = Environment.getExternalStorageDirectory().getAbsolutePath() +
                    File.separator +
                    "ZENVIRA" +
                    File.separator +
                    getAppName(context) +
                    File.separator;

            return dataDir;
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Failed to get public data directory: " + ex.getMessage());
        }

        return "";
    }

    /**
     * Rating link built from the label with spaces removed and lower-cased, followed by a fixed
     * query; "White Noise" gives the segment "whitenoise". A null context or an empty label gives
     * the fixed default link.
     */
    public static String getRatingURL(Context context) {
        if (context == null) {
            return "http://app.vendor.example/whitenoise";
        }

        String name = getAppName(context);
        if (name != null && name.length() != 0) {
            name = name.replace(" ", "");
            name = name.toLowerCase(Locale.US);
            return "http://app.vendor.example/" + name + "/?google";
        }

        return "http://app.vendor.example/whitenoise";
    }

    /**
     * Looks up a resource id by name and type in this package. 0 means not found, since
     * getIdentifier returns it instead of throwing; 0 is also returned when the context is null.
     */
    public static int getResourceIdentifier(Context context, String name, String resType) {
        try {
            int id = 0;
            id = context.getResources().getIdentifier(name, resType, context.getPackageName());
            return id;
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Failed to find resource id: " + ex.getMessage());
        }

        return 0;
    }

    /**
     * Parses the string form of the API level, which holds the same number as
     * Build.VERSION.SDK_INT.
     */
    public static int getSDKInt() {
        return Integer.parseInt(Build.VERSION.SDK);
    }

    /**
     * Display density scale factor, 1.0 at 160 dpi; 1.0 is also returned when the context is null
     * or the metrics can't be read.
     */
    public static float getScreenDensity(Context context) {
        float density = 1.0f;
        try {
            density = context.getResources().getDisplayMetrics().density;
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Failed to lookup screen density: " + ex.getMessage());
        }
        return density;
    }

    /**
     * Looks up a Display method named getPoint by reflection. If it can be found and invoked, the
     * Point it fills is returned; otherwise the result comes from getWidth and getHeight. Both
     * routes need a non-null context with a window service.
     */
    public static Point getScreenSize(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        try {
            Method getPoint = Display.class.getMethod("getPoint", Point.class);
            Point p = new Point();
            // invoke fills p in place; the method's return value is ignored.
            getPoint.invoke(display, p);
            return p;
        } catch (Exception ex) {
            // Fall back to the display's reported width and height
        }
        return new Point(display.getWidth(), display.getHeight());
    }

    /**
     * Share handle: "@" plus the lower-cased label, spaces kept; getAppURL builds on it. A null
     * context gives a fixed handle.
     */
    public static String getShareAppName(Context context) {
        if (context == null) {
            return "@WhiteNoise";
        }

        return "@" + Utils.getAppName(context).toLowerCase(Locale.US);
    }

    /**
     * Shared folder under the external storage root, created on first use, with a path ending in a
     * separator. A failing mkdirs is only logged, so the returned path may not exist.
     */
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

    /**
     * Same joining and directory-creating rules as getCacheDirWithFile, rooted at getSharedDir.
     */
    public static String getSharedDirWithFile(String path, String filename) {
        String dataDir = Utils.getSharedDir();
        if (dataDir != null && dataDir.length() > 0) {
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

    /**
     * Same as the three-argument form with an empty string as the fallback.
     */
    public static String getStringByName(Context context, String name) {
        return Utils.getStringByName(context, name, "");
    }

    /**
     * Capitalizes the first character of each space separated word.
     */
    public static String getTitleCase(String input) {
        // Any space character, non-breaking ones included, re-arms capitalization, so "hello
        // world" becomes "Hello  World". Other characters are kept as they are, not lower-cased,
        // and a null input throws.
        StringBuilder sb = new StringBuilder();
        boolean nextTitleCase = true;

        for (char c : input.toCharArray()) {
            if (Character.isSpaceChar(c)) {
                nextTitleCase = true;
            } else if (nextTitleCase) {
                c = Character.toTitleCase(c);
                nextTitleCase = false;
            }

            sb.append(c);
        }

        return sb.toString();
    }

    /**
     * Returns null on any failure, a null context included, so callers must check; a missing
     * package is logged at warning level, other errors at error level.
     */
    public static String getVersionString(Context context) {
        try {
            if (context == null) {
                throw new Exception("Context is null");
            }
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pInfo.versionName;
        } catch (PackageManager.NameNotFoundException ex) {
            Log.w(LOG_TAG, "Unable to read version string because name not found.");
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Unable to read version string: " + ex.getMessage());
        }
        return null;
    }

    /**
     * Listing URL with the lower-cased store name from init as its query; the next two methods
     * differ only in their base path.
     */
    public static String getWhiteNoiseFreeAppUrl() {
        String baseUrl = "http://app.vendor.example/whitenoiselite/?";
        return baseUrl + AppDefs.STORE_NAME.toLowerCase();
    }

    public static String getWhiteNoiseFullAppUrl() {
        String baseUrl = "http://app.vendor.example/whitenoise/?";
        return baseUrl + AppDefs.STORE_NAME.toLowerCase();
    }

    public static String getWhiteNoiseProAppUrl() {
        String baseUrl = "http://app.vendor.example/whitenoisepro/?";
        return baseUrl + AppDefs.STORE_NAME.toLowerCase();
    }

    /**
     * Grants permissionFlags on uri to each package returned by getInstalledApplications, with one
     * grantUriPermission call per package; a null context or uri does nothing.
     */
    public static void grantUriPermissionToInstalledApps(Context context, Uri uri, int permissionFlags) {
        if (context == null || uri == null) {
            return;
        }

        PackageManager pm = context.getPackageManager();
        List<ApplicationInfo> appList = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo ai : appList) {
            context.grantUriPermission(ai.packageName, uri, permissionFlags);
        }
    }

    /**
     * Asks the package manager for the microphone system feature; a null context gives false.
     */
    public static boolean hasDeviceMicrophone(Context context) {
        if (context == null) {
            return false;
        }
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
    }

    /**
     * Must run before anything that reads AppDefs.STORE_NAME, such as the listing URL getters and
     * sendFeedback. store is matched case-insensitively against two recognized names; anything
     * else, null included, selects the default store with TARGET 0. The chosen name is then passed
     * to buildInitString and the result logged.
     */
    public static void init(Context context, String store) {
        try {
            // Setup the target store name
            if (store != null && store.compareToIgnoreCase("amazon") == 0) {
                // TARGET is set together with STORE_NAME, but only STORE_NAME is read within this
                // class.
                AppDefs.TARGET = 1;
                AppDefs.STORE_NAME = "Amazon";
            } else if (store != null && store.compareToIgnoreCase("nook") == 0) {
                AppDefs.TARGET = 2;
                AppDefs.STORE_NAME = "Nook";
            } else {
                // Assume Google
                AppDefs.TARGET = 0;
                AppDefs.STORE_NAME = "Google";
            }

            String initStr = Utils.buildInitString(context, AppDefs.STORE_NAME);
            Log.i(LOG_TAG, initStr);
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Failed to retrieve package info: " + ex.getMessage());
        }
    }

    /**
     * An explicitly saved app preference decides; only when the key is absent does the device
     * setting from isDevice24HourTime apply. Any error leaves the result false.
     */
    public static boolean is24HourTime(Context context) {
        if (context == null) {
            return false;
        }

        boolean enabled = false;

        try {
            // Same file name rule as getPrefsName.
            String name = getAppName(context).replace(" ", "");
            SharedPreferences prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);

            if (prefs.contains(PREFERENCE_TIME24HOUR)) {
                // User setting overrides device setting
                enabled = prefs.getBoolean(PREFERENCE_TIME24HOUR, false);
            } else {
                // Fall back to the device setting if user has never saved (ie: off)
                enabled = isDevice24HourTime(context);
            }
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Failed to look up 24 hour time setting: " + ex.getMessage());
        }
        return enabled;
    }

    /**
     * True for either the free or the baby edition, as decided by the two package name checks
     * below.
     */
    public static boolean isAnyFreeVersion(Context context) {
        return (Utils.isFreeVersion(context) || Utils.isBabyVersion(context));
    }

    /**
     * True only for one exact package name, compared ignoring case; the other is*Version checks
     * follow the same pattern with their own names.
     */
    public static boolean isBabyVersion(Context context) {
        boolean result = false;

        try {
            String packageName = context.getPackageName();
            if (packageName.equalsIgnoreCase("com.zenvira.whitenoise.baby")) {
                result = true;
            }
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Error reading application info: " + ex.getMessage());
        }

        return result;
    }

    // Background restrictions as of Android P
    @TargetApi(Build.VERSION_CODES.P)
    public static boolean isBackgroundRestricted(Context context) {
        // A saved "service_background_restriction" flag in the default preferences forces true, so
        // the restricted path can be tested on any API level. Otherwise ActivityManager decides on
        // API 28 and later; earlier versions and errors give false.
        boolean isBackgroundRestricted = false;
        try {
            // First check if the setting was configured to simulate the restricted mode
            // in settings so we can test the restricted state
            SharedPreferences prefs = Utils.getDefaultSharedPreferences(context);
            // getDefaultSharedPreferences returns null for a null context, which skips the test
            // flag instead of throwing.
            if (prefs != null && prefs.getBoolean("service_background_restriction", false)) {
                Log.d(LOG_TAG, "Simulating background restriction enabled.");
                return true;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                if (context == null) {
                    return false;
                }

                ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                if (am != null) {
                    isBackgroundRestricted = am.isBackgroundRestricted();
                }
            }
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Failed to look up background restrictions: " + ex.getMessage());
        }
        return isBackgroundRestricted;
    }

    /**
     * True while the active network is connected or still connecting, whereas isOnline requires a
     * completed connection. Both need a non-null context.
     */
    public static boolean isConnectedOrConnecting(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    /**
     * Reads the system TIME_12_24 setting and enables 24-hour time only for the value 24. A
     * non-numeric value throws into the catch and leaves the result false.
     */
    public static boolean isDevice24HourTime(Context context) {
        if (context == null) {
            return false;
        }

        boolean enabled = false;

        try {
            String val = Settings.System.getString(context.getContentResolver(), Settings.System.TIME_12_24);
            if (val != null && val.length() != 0) {
                int num = Integer.valueOf(val);
                if (num == 24) {
                    enabled = true;
                }
            }
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Failed to look up device time setting: " + ex.getMessage());
        }
        return enabled;
    }

    /**
     * True only in the MEDIA_MOUNTED state; a read-only mount reports a different state and counts
     * as unavailable.
     */
    public static boolean isExternalStorageAvailable() {
        try {
            String extState = Environment.getExternalStorageState();
            return extState.equals(Environment.MEDIA_MOUNTED);
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Failed to retrieve if external storage is mounted: " + ex.getMessage());
        }

        return false;
    }

    /**
     * Either of two package names counts as the free edition.
     */
    public static boolean isFreeVersion(Context context) {
        boolean result = false;

        try {
            String packageName = context.getPackageName();
            if (packageName.equalsIgnoreCase("com.zenvira.whitenoise.lite") ||
                    packageName.equalsIgnoreCase("com.zenvira.whitenoise.free")) {
                result = true;
            }
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Error reading application info: " + ex.getMessage());
        }

        return result;
    }

    public static boolean isFullVersion(Context context) {
        boolean result = false;

        try {
            String packageName = context.getPackageName();
            if (packageName.equalsIgnoreCase("com.zenvira.whitenoise.full")) {
                result = true;
            }
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Error reading application info: " + ex.getMessage());
        }

        return result;
    }

    /**
     * A successful lookup with a non-negative versionCode counts as installed. A missing package
     * and every other error are swallowed and give false.
     */
    public static boolean isInstalled(Context context, String name) {
        boolean installedApp = false;
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(name, 0);
            if (pi.versionCode >= 0) {
                installedApp = true;
            }
        } catch (Exception e) {

        }
        return installedApp;
    }

    /**
     * A missing package reads as version -1 and so fails any check for 0 or more. With version 5
     * installed, a check for 5 passes and one for 6 fails.
     */
    public static boolean isInstalledAtLeastVersion(Context context, String name, int version) {
        int installedVersion = Utils.getInstalledVersion(context, name);
        if (installedVersion >= version) {
            return true;
        }
        return false;
    }

    /**
     * Checks the fixed market package name through isInstalled.
     */
    public static boolean isMarketInstalled(Context context) {
        return Utils.isInstalled(context, Utils.getMarketPackageName());
    }

    /**
     * Multi-window mode exists from API 24, so earlier devices and a null activity report false.
     */
    public static boolean isMultiWindowMode(Activity a) {
        if (a == null) {
            return false;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return a.isInMultiWindowMode();
        }
        return false;
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            return true;
        }
        return false;
    }

    public static boolean isProVersion(Context context) {
        boolean result = false;

        try {
            String packageName = context.getPackageName();
            if (packageName.equalsIgnoreCase("com.zenvira.whitenoise.pro")) {
                result = true;
            }
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Error reading application info: " + ex.getMessage());
        }

        return result;
    }

    /**
     * Converts the current width in pixels to dp by dividing by density: 1080 px at 2.625 gives
     * about 411 dp, which passes a 400 dp check but not a 600 dp one.
     */
    public static boolean isScreenWidthAtLeast(Context context, float minWidthDP) {
        if (context == null) {
            return false;
        }

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float currentDensityDPI = metrics.widthPixels / metrics.density;
        if (currentDensityDPI >= minWidthDP) {
            return true;
        }

        return false;
    }

    /**
     * Empty or null input gives false without running the platform's email pattern.
     */
    public static boolean isValidEmail(String target) {
        if (target == null || target.length() == 0) {
            return false;
        }
        return Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * Each of these four checks one fixed package name through isInstalled.
     */
    public static boolean isWhiteNoiseBabyInstalled(Context context) {
        return Utils.isInstalled(context, "com.zenvira.whitenoise.baby");
    }

    public static boolean isWhiteNoiseFreeInstalled(Context context) {
        return Utils.isInstalled(context, "com.zenvira.whitenoise.lite");
    }

    public static boolean isWhiteNoiseFullInstalled(Context context) {
        return Utils.isInstalled(context, "com.zenvira.whitenoise.full");
    }

    public static boolean isWhiteNoiseProInstalled(Context context) {
        return Utils.isInstalled(context, "com.zenvira.whitenoise.pro");
    }

    /**
     * Logs the tree from dumpDataDirectory at debug level.
     */
    public static void logDataDirectory(Context context) {
        String dump = Utils.dumpDataDirectory(context);
        Log.d(LOG_TAG, dump);
    }

    /**
     * Logs free, allocated, per-app budget and maximum heap in MB on one line; getAllowedMemory
     * needs a valid context.
     */
    public static void logMemory(Context context) {
        int maxMem = getMaxAllowedMemory();
        int allowedMem = getAllowedMemory(context);
        int allocatedMem = getAllocatedMemory();
        Log.d(LOG_TAG, "Free Mem: " + getFreeMemory() + " Mb Allocated Mem: " + allocatedMem + " Mb Allowed Mem: " + allowedMem + " Mb Max Mem: " + maxMem + " Mb");
    }

    /**
     * Creates an independent mutable instance from the drawable's constant state, so color filters
     * set on the copy don't reach other drawables that share that state. Without a constant state,
     * or on error, the original instance is returned and the caller shares it.
     */
    public static Drawable mutableCopy(Drawable src) {
        if (src == null) {
            return src;
        }

        Drawable copy = src;
        try {
            // We must copy the drawable mutable
            // to allow different color filters from being applied to each
            Drawable.ConstantState state = src.getConstantState();
            if (state == null) {
                return src;
            }

            copy = state.newDrawable().mutate();
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Failed to create mutable copy of drawable: " + ex.getMessage());
        }
        return copy;
    }

    /**
     * Sends action with optional extras through LocalBroadcastManager, which reaches only
     * receivers registered in this process for that action. A null context or an empty action is
     * logged and ignored.
     */
    public static void notifyApp(Context context, String action, Bundle data) {
        if (context == null || action == null || action.length() == 0) {
            Log.e(LOG_TAG, "Invalid params for notifyApp.");
            return;
        }

        Intent i = new Intent(action);
        if (data != null) {
            i.putExtras(data);
        }

        // Tell app of change locally
        LocalBroadcastManager.getInstance(context).sendBroadcast(i);
    }

    /**
     * When the market app is installed it is opened, at the sound page derived from url if one is
     * given. Otherwise url itself opens in a browser, or the market's web address when url is
     * empty. Any failure, such as the market activity not being found, falls back to the web
     * address.
     */
    public static void openMarket(Context context, String url) {
        try {
            if (Utils.isMarketInstalled(context)) {
                Intent intent = Utils.getMarketIntent(context);
                if (url != null && url.length() > 0) {
                    Uri uri = getMarketUriFromUrl(url);
                    intent.setData(uri);
                }
                context.startActivity(intent);
            } else {
                String actualUrl = Utils.getMarketUrl();
                if (url != null && url.length() > 0) {
                    actualUrl = url;
                }
                Utils.openURL(context, actualUrl);
            }
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Failed to open market app: " + ex.getMessage());
            Utils.openURL(context, Utils.getMarketUrl());
        }
    }

    /**
     * Opens the market app's download screen for id. When the app isn't installed nothing happens,
     * unlike openMarket, and only an exception falls back to the web address. The login,
     * permission and share methods below follow the same pattern with their own paths.
     */
    public static void openMarketDownload(Context context, String id) {
        try {
            if (Utils.isMarketInstalled(context)) {
                String url = Utils.getMarketUri() + "download/" + id;
                Intent intent = Utils.getMarketIntent(context);
                Uri uri = Uri.parse(url);
                intent.setData(uri);
                context.startActivity(intent);
            }
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Failed to open market app: " + ex.getMessage());
            Utils.openURL(context, Utils.getMarketUrl());
        }
    }

    public static void openMarketLogin(Context context, boolean permission) {
        try {
            if (Utils.isMarketInstalled(context)) {
                String url = Utils.getMarketUri() + "login";
                Intent intent = Utils.getMarketIntent(context);
                Uri uri = Uri.parse(url);
                intent.setData(uri);
                // permission reaches the market app as the "showPermission" extra.
                intent.putExtra("showPermission", permission);
                context.startActivity(intent);
            }
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Failed to open market app: " + ex.getMessage());
            Utils.openURL(context, Utils.getMarketUrl());
        }
    }

    public static void openMarketPermission(Context context) {
        try {
            if (Utils.isMarketInstalled(context)) {
                String url = Utils.getMarketUri() + "permission";
                Intent intent = Utils.getMarketIntent(context);
                Uri uri = Uri.parse(url);
                intent.setData(uri);
                context.startActivity(intent);
            }
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Failed to open market app: " + ex.getMessage());
            Utils.openURL(context, Utils.getMarketUrl());
        }
    }

    public static void openMarketShare(Context context, String id) {
        try {
            if (Utils.isMarketInstalled(context)) {
                String url = Utils.getMarketUri() + "share/" + id;
                Intent intent = Utils.getMarketIntent(context);
                Uri uri = Uri.parse(url);
                intent.setData(uri);
                context.startActivity(intent);
            }
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Failed to open market app: " + ex.getMessage());
            Utils.openURL(context, Utils.getMarketUrl());
        }
    }

    /**
     * Opens the market listing web address from getMarketAppUrl; a null context does nothing.
     */
    public static void openMarketStore(Context context) {
        if (context == null) {
            return;
        }

        Utils.openURL(context, Utils.getMarketAppUrl());
    }

    /**
     * Opens url externally, passing empty referer and user agent.
     */
    public static void openURL(Context context, String url) {
        Utils.openURL(context, url, false, "", "");
    }

    public static void openURL(Context context, String url, boolean internal) {
        openURL(context, url, internal, "", "");
    }

    /**
     * Every url is percent-decoded first, so callers pass encoded links, and a "+" in the link
     * becomes a space. Internal links go to WebActivity with the decoded link, referer and user
     * agent as extras; the shorter overloads pass empty strings, so those extras are always
     * present. External links go to any ACTION_VIEW handler. A missing handler or any other
     * failure shows an error toast.
     */
    public static void openURL(Context context, String url, boolean internal, String referer, String userAgent) {
        if (context == null || url == null || url.length() == 0) {
            return;
        }

        try {
            String actualUrl = Utils.URLDecode(url);

            if (internal) {
                Intent intent = new Intent(context, WebActivity.class);
                intent.putExtra("webLink", actualUrl);
                if (referer != null) {
                    intent.putExtra("referer", referer);
                }
                if (userAgent != null) {
                    intent.putExtra("userAgent", userAgent);
                }
                context.startActivity(intent);
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(actualUrl));
                // NEW_TASK lets this start from a context that isn't an activity, such as the
                // application context.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Error opening URL: " + ex.getMessage());
            Toast.makeText(context, context.getString(R.string.error_opening_url), Toast.LENGTH_LONG).show();
        }
    }

    public static String[] parseCommand(Uri uri) {
        String[] params = new String[]{"", ""};

        String host = uri.getHost();
        String uriStr = uri.getScheme();
        List<String> pathParts = uri.getPathSegments();
        boolean httpLink = uriStr.contains("http");

        if (host != null && host.length() > 0 && !httpLink) {
            // Custom style command: the host is the command and the
            // first path segment is its optional parameter
            params[0] = host;

            if (pathParts.size() > 0) {
                params[1] = pathParts.get(0);
            }
        } else {
            // http style link: command and parameter are the first two path segments
            if (pathParts.size() > 0) {
                params[0] = pathParts.get(0);
            }
            if (pathParts.size() > 1) {
                params[1] = pathParts.get(1);
            }
        }

        return params;
    }

    /**
     * Creates the directory from getDataDir and puts an empty .nomedia file in it. mkdirs returns
     * false when the directory already exists, so the log also reports whether it exists
     * afterwards. createNewFile leaves an existing .nomedia alone.
     */
    public static void registerDataDir(Context context) {
        try {
            if (context == null) {
                throw new Exception("Null context provided");
            }

            // Force creation of external files dir
            String dataDir = Utils.getDataDir(context);
            Utils.getLegacyDataDir(context);

            File dataFile = new File(dataDir);

            boolean result = dataFile.mkdirs();
            boolean exists = dataFile.exists();
            Log.d(LOG_TAG, "Registering data directory result: " + result + " exists: " + exists);

            // Keep the media scanner out of the data directory
            String noMediaFile = getDataDirWithFile(context, ".nomedia");
            File mediaFile = new File(noMediaFile);
            mediaFile.createNewFile();
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Unable to register storage directory: " + ex.getMessage());
        }
    }

    /**
     * Finishes a and starts a fresh copy of either the intent it was launched with or the given
     * intent. A given intent is copied first, so the caller's object isn't changed. Starting from
     * the application context needs NEW_TASK; NO_ANIMATION and the two zero transition overrides
     * suppress the closing and opening animations.
     */
    public static void restartActivity(Activity a, Intent intent) {
        if (a == null) {
            return;
        }
        Context context = a.getApplicationContext();
        if (intent == null) {
            // The activity's own intent is used as is, so the flags added below stay on it.
            intent = a.getIntent();
        } else {
            intent = new Intent(intent);
        }

        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        a.finish();
        a.overridePendingTransition(0, 0);

        context.startActivity(intent);

        a.overridePendingTransition(0, 0);
    }

    public static void sendFeedback(Context context) {
        sendFeedback(context, 0);
    }

    /**
     * Opens an email chooser addressed to the feedback inbox. The subject names the app and
     * version; the body starts with blank lines for the user's text, followed by app, version and
     * code, store, firmware and model. A positive rating adds a star line, and the 0 passed by the
     * short overload omits it. Failures, including a label without a resource, show a toast.
     */
    public static void sendFeedback(Context context, int rating) {
        try {
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("message/rfc822");
            sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@vendor.example"});

            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);

            String appName = context.getString(pi.applicationInfo.labelRes);
            String appVersion = pi.versionName;
            String androidVer = Build.VERSION.RELEASE;
            String deviceModel = Build.MODEL;
            String appStore = AppDefs.STORE_NAME; // AppDefs.STORE_NAME set at run time during init

            // A null or empty store name is replaced by the localized not-specified text.
            if (appStore == null || appStore.length() == 0) {
                appStore = context.getString(R.string.not_specified);
            }

            String defaultStr = "\n\n\n---------------\n" +
                    "Application: " + appName + "\n" +
                    "Application Version: " + appVersion + " (" + pi.versionCode + ")" + "\n" +
                    "Application Store: " + appStore + "\n" +
                    "Device Firmware: " + androidVer + "\n" +
                    "Device Model: " + deviceModel;

            if (rating > 0) {
                defaultStr = defaultStr + "\nRating: " + rating + " Stars";
            }

            String subject = "Feedback for " + appName + " " + appVersion + " on Android";

            sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            sendIntent.putExtra(Intent.EXTRA_TEXT, defaultStr);
            context.startActivity(Intent.createChooser(sendIntent, "Send Feedback"));
        } catch (Exception ex) {
            Toast.makeText(context, context.getString(R.string.error_sending_feedback), Toast.LENGTH_LONG).show();
            Log.e(LOG_TAG, "Error sending feedback: " + ex.getMessage());
        }
    }

    /**
     * Applies the mask from getImmersiveUIFlags to the window's decor view; an activity without a
     * window or decor view is left alone. Both branches replace the whole visibility mask, so
     * flags set elsewhere are cleared.
     */
    public static void setImmersiveMode(Activity activity, boolean enable) {
        if (activity == null) {
            return;
        }

        try {
            Window window = activity.getWindow();
            if (window == null) {
                return;
            }

            View decorView = window.getDecorView();
            if (decorView == null) {
                return;
            }

            if (enable) {
                // Supports immersive mode
                decorView.setSystemUiVisibility(getImmersiveUIFlags(true));
            } else {
                // Disable immersive mode
                decorView.setSystemUiVisibility(getImmersiveUIFlags(false));
            }
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Failed to set immersive mode: " + ex.getMessage());
        }
    }

    /**
     * Message-only alert with an empty title.
     */
    public static void showAlert(Context context, String message) {
        Utils.showAlert(context, "", message);
    }

    /**
     * A null title or message becomes an empty string before use, so the log lines never print
     * "null". The dialog needs an activity context to show; with other contexts show fails into
     * the catch and the failure is only logged.
     */
    public static void showAlert(Context context, String title, String message) {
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
            builder.create().show();
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Failed to display alert for error with Title: " + title + " Message: " + message + " Reason: " + ex.getMessage());
        }
    }

    /**
     * Acts only when context is an Activity; other contexts do nothing. From API 21 it opens the
     * app's notification settings and supplies the package under both the app_package/app_uid keys
     * and the EXTRA_APP_PACKAGE key. Earlier versions get the general app details screen instead.
     */
    public static void showAppNotificationSettings(Context context) {
        try {
            if (context == null) {
                return;
            }

            if (context instanceof Activity) {
                Activity activity = (Activity) context;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                    intent.putExtra("app_package", activity.getPackageName());
                    intent.putExtra("app_uid", activity.getApplicationInfo().uid);
                    intent.putExtra("android.provider.extra.APP_PACKAGE", activity.getPackageName());
                    activity.startActivity(intent);
                } else {
                    Utils.showAppSystemSettings(activity);
                }
            }
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Failed to open app notification settings: " + ex.getMessage());
            Toast.makeText(context, context.getString(R.string.error_unknown), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens the system details screen for this package through a "package:<name>" URI; failures
     * are only logged.
     */
    public static void showAppSystemSettings(Context context) {
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse(String.format("package:%s", context.getPackageName())));
            context.startActivity(intent);
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Failed to open app system settings: " + ex.getMessage());
        }
    }

    /**
     * Shows text as a long toast; a null context is ignored, and failures to show are logged
     * rather than thrown.
     */
    public static void showLongToast(Context context, String text) {
        if (context == null) {
            return;
        }

        try {
            Toast.makeText(context, text, Toast.LENGTH_LONG).show();
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Failed to show toast: " + ex.getMessage());
        }
    }

    /**
     * Short-duration counterpart of showLongToast with the same null and failure handling.
     */
    public static void showShortToast(Context context, String text) {
        if (context == null) {
            return;
        }

        try {
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Failed to show toast: " + ex.getMessage());
        }
    }

    /**
     * Closes without throwing: true when close succeeded, false for null or when close threw,
     * which is only logged. Inside finally blocks this keeps a close failure from hiding an
     * earlier exception.
     */
    public static boolean tryCloseHandle(Closeable closeable) {
        if (closeable == null) {
            return false;
        }

        try {
            closeable.close();
            return true;
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Failed to close handle: " + ex.getMessage());
        }

        return false;
    }

    /**
     * Returns the display name of a content URI from the first row of a DISPLAY_NAME query. Null
     * comes back when read permission is denied, the query gives no cursor or no rows, the column
     * is absent, or anything throws. The permission check runs first, so the query is only
     * attempted with access.
     */
    public static String getContentFilename(Context context, Uri contentUri) {
        try {
            if (context == null || contentUri == null) {
                return null;
            }

            int perm = context.checkCallingOrSelfUriPermission(contentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            if (perm == PackageManager.PERMISSION_DENIED) {
                Log.e(LOG_TAG, "Failed to retrieve content name for uri: " + contentUri);
                return null;
            }

            String[] proj = {MediaStore.Images.Media.DISPLAY_NAME};
            Cursor cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            String extFileName = null;
            if (cursor != null) {
                if (cursor.getCount() <= 0) {
                    Log.d(LOG_TAG, "No results for display name for data: " + contentUri);
                } else {
                    cursor.moveToFirst();
                    // Images.Media.DISPLAY_NAME in the projection and MediaColumns.DISPLAY_NAME
                    // here name the same column, so the lookup works for non-image content too.
                    int idx = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
                    if (idx >= 0) {
                        extFileName = cursor.getString(idx);
                    }
                }
                cursor.close();
            } else {
                Log.d(LOG_TAG, "Failed to retrieve display name for data: " + contentUri);
            }

            return extFileName;
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Failed to get content file name from content uri: " + ex.getMessage());
        }
        return null;
    }

    /**
     * Maps onTrimMemory levels to readable names for logging. Levels not listed come back as
     * UNKNOWN; exact equality is used, so a value between the constants isn't rounded to the
     * nearest one.
     */
    public static String getStringForTrimMemoryLevel(int level) {
        if (level == ComponentCallbacks2.TRIM_MEMORY_BACKGROUND) {
            return "BACKGROUND";
        } else if (level == ComponentCallbacks2.TRIM_MEMORY_COMPLETE) {
            return "COMPLETE";
        } else if (level == ComponentCallbacks2.TRIM_MEMORY_MODERATE) {
            return "MODERATE";
        } else if (level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL) {
            return "RUNNING CRITICAL";
        } else if (level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) {
            return "RUNNING LOW";
        } else if (level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE) {
            return "RUNNING MODERATE";
        } else if (level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
            return "UI HIDDEN";
        }
        return "UNKNOWN";
    }

    /**
     * Looks up a string resource by its name, e.g. "ok" for R.string.ok. Returns defaultStr for a
     * null context, an unknown name or an error.
     */
    public static String getStringByName(Context context, String keyname, String defaultStr) {
        if (context == null) {
            return defaultStr;
        }

        try {
            Resources res = context.getResources();
            int resId = res.getIdentifier(keyname, "string", context.getPackageName());
            if (resId != 0) {
                return res.getString(resId);
            }
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Failed to lookup string by name: " + ex.getMessage());
        }
        return defaultStr;
    }

    /**
     * Turns null into an empty string and passes every other value through.
     */
    public static String safeString(String s) {
        if (s == null) {
            s = "";
        }
        return s;
    }
}

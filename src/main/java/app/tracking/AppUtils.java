/*
 * Static helpers for a sound-playing app. They build a problem-report email with log files and
 * diagnostics, adjust the music stream volume, work out purchase and license state, apply
 * orientation locks, show remote news and market post cards, and move between screens through the
 * navigation controller hosted at R.id.nav_host_fragment. The class has no fields of its own.
 * Shared state lives in singletons such as the sound engine, market engine, app settings and
 * purchase helper, and in PostCardActivity.isShowing, which the post-card methods check before
 * starting a card. Navigation helpers pack their arguments into a Bundle under fixed string keys
 * that the destination screens must read with the same names. Several entry points check a
 * capacity limit first (mixes, playlists, recordings) and show an OK-only alert instead of opening
 * the screen.
 */
package app.tracking;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zenvira.library.CoreApp;
import com.zenvira.library.Log;
import com.zenvira.library.billing.GooglePurchaseHelper;
import com.zenvira.library.billing.PurchaseHelper;
import com.zenvira.library.firebase.RemoteConfigHelper;
import com.zenvira.library.helpers.AppContext;
import com.zenvira.library.helpers.NavHelper;
import com.zenvira.library.helpers.TMAnalytics;
import com.zenvira.library.utils.ImageUtils;
import com.zenvira.library.utils.PermissionUtils;
import com.zenvira.library.utils.Utils;
import com.zenvira.library.views.PostCardActivity;
import com.zenvira.whitenoise.app.details.BeldeTorActivity;
import com.zenvira.whitenoise.app.home.HomeActivityBase;
import com.zenvira.whitenoise.app.shared.CustomAdActivity;
import com.zenvira.whitenoise.app.sleep.SleepActivity;
import com.zenvira.whitenoise.common.WhiteNoiseDefs;
import com.zenvira.whitenoise.generator.GeneratorInAppActivity;
import com.zenvira.whitenoise.library.AppSettings;
import com.zenvira.whitenoise.library.SoundInfoUtils;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;
import com.zenvira.whitenoise.library.database.WhiteNoiseDB;
import com.zenvira.whitenoise.library.database.model.SceneGroup;
import com.zenvira.whitenoise.library.database.model.SoundScene;
import com.zenvira.whitenoise.library.database.model.shared.WNSoundsData;
import com.zenvira.whitenoise.library.events.Event;
import com.zenvira.whitenoise.library.market.MarketEngine;
import com.zenvira.whitenoise.library.market.MarketLiteClient;
import com.zenvira.whitenoise.lite.R;
import com.zenvira.whitenoise.recorder.RecorderActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import app.beldetor.BeldeTorDialog;

/**
 * Declared abstract with only static members, so it is used purely as a namespace and is never
 * instantiated.
 */
public abstract class AppUtils {

    // ---------------------------------------------------------------------
    // General Utility Functions
    // ---------------------------------------------------------------------

    public static void logDeviceDiagnostics(Context context) {
        // Any failure in the helpers below is caught here and reduced to one error log line, so
        // diagnostics never break the caller. Examples are a missing package, an unresolvable
        // label resource or a storage query error.
        try {
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String versionName = pinfo.versionName;
            // The label is resolved through its resource id rather than a loaded label, so the
            // version string reads like "<label> v<versionName>".
            String version = context.getString(pinfo.applicationInfo.labelRes) + " v" + versionName;
            // Everything goes into a single debug log entry: settings, external storage
            // availability, free space, permission flags and the sound catalogue. Its size
            // therefore grows with the number of stored preferences and scenes.
            Log.d("AppUtils", "Reporting problem for " + version + " Android Version: " +
                    android.os.Build.VERSION.RELEASE + " Settings: " + getSettingsInfo() +
                    " SDCard: " + Utils.isExternalStorageAvailable() + " Disk Space: " + getStorageInfo() +
                    " Permissions: " + getPermissionsInfo() + " Sounds: \n" + getSoundsInfo());
        } catch (Exception e) {
            // Only the message is logged, not the stack, and nothing is shown to the user.
            Log.e("AppUtils", "Failed to get PackageInfo: " + e.getMessage());
        }
    }

    /**
     * Attaches the two shared log files with a 1024 KB cap per file. Either file is silently left
     * out by sendProblemReport if it is missing, unreadable or larger than the cap.
     */
    public static void reportProblemWithLogs(Context context) {
        // Fixed two slots, one for each rotating log file, both resolved in the preferred data
        // directory under "shared".
        String[] attachments = new String[2];
        attachments[0] = Utils.getPreferredDataDirWithFile(context, "shared", "log.txt");
        attachments[1] = Utils.getPreferredDataDirWithFile(context, "shared", "log2.txt");
        sendProblemReport(context, attachments, 1024);
    }

    /**
     * Builds a multi-attachment email intent and hands it to a system chooser. Attachments are
     * filtered by existence, readability and size, then exposed through FileProvider content URIs.
     * maxFileSizeKb of zero or less turns the size cap off.
     */
    public static void sendProblemReport(Context context, String[] attachmentPaths, long maxFileSizeKb) {

        // One try block covers the whole report. A failure anywhere, including FileProvider
        // rejecting a path, aborts the report, logs the exception and shows a long toast instead
        // of the chooser.
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);

            // Create the email intent
            final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
            // The message/rfc822 type steers the chooser toward email clients rather than generic
            // share targets.
            emailIntent.setType("message/rfc822");
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"support@vendor.example"});
            String apptitle = context.getString(info.applicationInfo.labelRes) + " " + info.versionName;
            String subject = "Problem with " + apptitle + " on Android";
            String appStore = Utils.capitalizeString("google");
            // The leading blank lines leave room for the user to type above the device details
            // block.
            String text = "\n\n\n---------------\n" +
                    "Application: " + context.getString(info.applicationInfo.labelRes) + "\n" +
                    "Application Version: " + info.versionName + " (" + info.versionCode + ")\n" +
                    "Application Store: " + appStore + "\n" +
                    "Device Firmware: " + android.os.Build.VERSION.RELEASE + "\n" +
                    "Device Model: " + android.os.Build.MODEL;
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);

            // A null or empty array sends the email without attachments rather than failing.
            if (attachmentPaths != null && attachmentPaths.length > 0) {
                // This authority must match a FileProvider declared in the manifest with a path
                // covering the log directory. Otherwise getUriForFile throws and the catch below
                // ends the report.
                String authority = context.getPackageName() + ".fileprovider";
                ArrayList<Uri> attachments = new ArrayList<>();

                for (String filePath : attachmentPaths) {
                    File file = new File(filePath);
                    if (file.exists() && file.canRead()) {
                        // Integer division rounds down to whole kilobytes. A 1,049,600-byte file
                        // is 1025 KB and is skipped under a 1024 KB cap, while 1,049,599 bytes is
                        // 1024 KB and is kept.
                        long fileSizeKb = file.length() / 1024;
                        // The cap only applies when positive, so callers can pass 0 to attach
                        // files of any size.
                        if (maxFileSizeKb > 0 && fileSizeKb > maxFileSizeKb) {
                            Log.w("AppUtils", "Skipping attachment that exceeds max file size of " + maxFileSizeKb + "KB: " + filePath);
                            continue;
                        }

                        Uri uri = FileProvider.getUriForFile(context, authority, file);
                        if (uri == null) {
                            Log.w("AppUtils", "Skipping attachment that cannot be shared (FileProvider): " + filePath);
                            continue;
                        }
                        attachments.add(uri);

                        // On builds where Utils.isAmazon() is true, read access to each URI is
                        // also granted to installed apps explicitly, in addition to the intent
                        // flag added below.
                        if (Utils.isAmazon()) {
                            Utils.grantUriPermissionToInstalledApps(context, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        }
                    } else {
                        Log.w("AppUtils", "Skipping attachment that cannot be read: " + filePath);
                    }
                }
                // The read grant flag and EXTRA_STREAM are only added when at least one file
                // survived filtering, so an all-skipped list sends a plain email.
                if (attachments.size() > 0) {
                    emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    emailIntent.putParcelableArrayListExtra(android.content.Intent.EXTRA_STREAM, attachments);
                }
            }

            // Wrapping in a chooser makes the user pick the mail app each time instead of reusing
            // a default.
            context.startActivity(Intent.createChooser(emailIntent, "Report Problem..."));
        } catch (Exception e) {
            Log.exception("AppUtils", "Error reporting problem: ", e);
            Toast.makeText(context, "Error reporting problem", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Closes the post card if one is on screen. It returns true when it did so, letting a
     * back-press handler consume the event.
     */
    public static boolean dismissPostCard() {
        if (PostCardActivity.isShowing) {
            PostCardActivity.finishIfActive();
            return true;
        }
        return false;
    }

    /**
     * Hides the banner on the home screen. For any other activity type it does nothing.
     */
    public static void refreshHomeScreen(Activity context) {
        if (context instanceof HomeActivityBase) {
            ((HomeActivityBase) context).hideBannerAd();
        }
    }

    /**
     * Shows the text in the home screen banner. Calls from other activities are ignored.
     */
    public static void showHomeMessage(Activity context, String text) {
        if (context instanceof HomeActivityBase) {
            ((HomeActivityBase) context).showBannerAd(text);
        }
    }

    /**
     * Reports free space on the internal data partition and the external storage root as
     * human-readable sizes.
     */
    private static String getStorageInfo() {
        File dataDir = Environment.getDataDirectory();
        File externalDir = Environment.getExternalStorageDirectory();

        StatFs internalStat = new StatFs(dataDir.getPath());
        StatFs externalStat = new StatFs(externalDir.getPath());

        // Free bytes are available blocks times block size, both as longs to avoid int overflow.
        // For example, 250,000 blocks of 4096 bytes gives 1,024,000,000 bytes, which Formatter
        // prints in the device locale's units.
        long internalBlockSize = internalStat.getBlockSizeLong();
        long internalBlocks = internalStat.getAvailableBlocksLong();

        long externalBlockSize = externalStat.getBlockSizeLong();
        long externalBlocks = externalStat.getAvailableBlocksLong();

        // The formatter needs a context for locale-aware unit strings, so the application instance
        // is used and the method needs no parameter.
        CoreApp context = CoreApp.getApp();
        return "Internal= " + Formatter.formatFileSize(context, internalBlocks * internalBlockSize) +
                " External= " + Formatter.formatFileSize(context, externalBlocks * externalBlockSize);
    }

    /**
     * Summarises recording, location and do-not-disturb permission state for the diagnostics log.
     */
    private static String getPermissionsInfo() {
        boolean canRecord = PermissionUtils.hasPermission(CoreApp.getApp(), Manifest.permission.RECORD_AUDIO);
        boolean canDND = PermissionUtils.hasDNDPermission(CoreApp.getApp());

        boolean canLocation = PermissionUtils.hasPermission(CoreApp.getApp(), Manifest.permission.ACCESS_COARSE_LOCATION);
        // Location counts as granted when either coarse or fine access is held, hence the
        // OR-assignment onto the coarse result.
        canLocation |= PermissionUtils.hasPermission(CoreApp.getApp(), Manifest.permission.ACCESS_FINE_LOCATION);

        String result = "{ Record: %b, Location: %b, DND: %b }";
        // Locale.US keeps the log format stable regardless of device language.
        return String.format(Locale.US, result, canRecord, canLocation, canDND);
    }

    /**
     * Lists the engine's current play group followed by every single-sound scene and every mix
     * scene, each as "name (uid)" on its own line.
     */
    private static String getSoundsInfo() {
        WNSoundsData _item;
        StringBuilder result = new StringBuilder();

        // Assumes the engine always has a current play item with a group. A null there throws and
        // is caught by logDeviceDiagnostics.
        String group = WhiteNoiseEngine.sharedInstance(CoreApp.getApp()).getPlayItem().group().name;
        result.append(String.format(Locale.US, "Engine Category: %s", group));

        WhiteNoiseDB db = WhiteNoiseDB.sharedInstance();

        List<SoundScene> scenes = db.getScenesByType(WhiteNoiseDefs.ContentType.SOUND);
        List<SoundScene> mixes = db.getScenesByType(WhiteNoiseDefs.ContentType.MIX);

        result.append("Single Scenes:\n");
        for (SoundScene scene : scenes) {
            // The scene is viewed through its WNSoundsData base type only to read the shared name
            // and uid fields.
            _item = scene;
            String format = " %s (%s)\n";
            result.append(String.format(Locale.US, format, _item.name, _item.uid));
        }

        result.append("Mix Scenes:\n");
        for (SoundScene scene : mixes) {
            _item = scene;
            String format = " %s (%s)\n";
            result.append(String.format(Locale.US, format, _item.name, _item.uid));
        }
        return result.toString();
    }

    /**
     * Dumps every entry of the app's main preferences file as space-separated key=value pairs, in
     * whatever order the map's key set yields.
     */
    private static String getSettingsInfo() {
        Context context = CoreApp.getApp();

        StringBuilder result = new StringBuilder();

        // Reads the file named by Utils.getPrefsName, not the default shared preferences used
        // elsewhere in this class.
        SharedPreferences prefs = context.getSharedPreferences(Utils.getPrefsName(context), Context.MODE_PRIVATE);
        Map<String, ?> map = prefs.getAll();

        Set<String> keys = map.keySet();
        for (String key : keys) {
            Object val = map.get(key);
            // A separator goes before every pair except the first, so the string has no leading or
            // trailing space.
            if (result.length() > 0)
                result.append(" ");

            String format = "%s=%s";
            // Values of any stored type are rendered with their toString, and a null value appears
            // as "null".
            result.append(String.format(Locale.US, format, key, val));
        }
        return result.toString();
    }

    // ---------------------------------------------------------------------
    // General Application Features
    // ---------------------------------------------------------------------

    public static void increaseVolume(boolean showUI) {
        // Raises the music stream by one system step. showUI decides whether the system volume
        // slider appears. It quietly does nothing when no app context or audio service is
        // available.
        Context context = AppContext.getApp();
        if (context != null) {
            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (am != null) {
                am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE,
                        showUI ? AudioManager.FLAG_SHOW_UI : 0);
            }
        }
    }

    /**
     * Lowers the music stream by one system step, with the same showUI and null handling as
     * increaseVolume.
     */
    public static void decreaseVolume(boolean showUI) {
        Context context = AppContext.getApp();
        if (context != null) {
            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (am != null) {
                am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER,
                        showUI ? AudioManager.FLAG_SHOW_UI : 0);
            }
        }
    }

    /**
     * Sets the music stream to a percentage of its maximum without showing system UI.
     */
    public static void setVolumePercent(int percent) {
        Context context = AppContext.getApp();
        if (context != null) {
            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (am != null) {
                float factor = (float) percent / 100.0f;
                int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                // The product is truncated toward zero. With a maximum of 15, 50 percent gives
                // 7.5, which becomes index 7, so repeated set/get round trips can drift downward.
                int volume = (int) ((float) max * factor);
                am.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
            }
        }
    }

    /**
     * Returns the music stream level as a whole percentage of its maximum, or 0 when no context,
     * no audio service or a zero maximum is available.
     */
    public static int getVolumePercent() {
        Context context = AppContext.getApp();

        if (context != null) {
            int percent = 0;
            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (am != null) {
                int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                int cur = am.getStreamVolume(AudioManager.STREAM_MUSIC);
                // Guards against dividing by a zero maximum.
                if (max > 0) {
                    // Rounded to nearest rather than truncated. A level of 7 out of 15 is 46.67
                    // percent, reported as 47.
                    percent = Math.round(((float) cur / (float) max) * 100);
                }
            }
            return percent;
        } else {
            return 0;
        }
    }

    /**
     * Returns the store's localized price for the generator upgrade. It falls back to the bundled
     * price string when the SKU resource is absent or the store has no non-empty price yet.
     */
    public static String getGeneratorPrice() {
        Context context = CoreApp.getApp();

        String defaultPrice = context.getString(R.string.generator_upgrade_price);

        String price = defaultPrice;

        // The SKU is looked up by resource name at runtime, so builds without an
        // "iap_generator_sku" string get id 0 and keep the default price.
        int id = context.getResources().getIdentifier("iap_generator_sku", "string", context.getPackageName());
        if (id != 0) {
            String sku = context.getString(id);

            PurchaseHelper phelper = GooglePurchaseHelper.sharedInstance(context);

            String result = phelper.getAppStoreInfoPrice(sku);
            if (result != null && !result.isEmpty()) {
                price = result;
            }
        }

        return price;
    }


    /**
     * True only when the build defines the generator SKU resource and the purchase helper reports
     * that SKU as bought.
     */
    public static boolean hasGeneratorPurchase() {
        Context context = CoreApp.getApp();

        int id = context.getResources().getIdentifier("iap_generator_sku", "string", context.getPackageName());
        if (id != 0) {
            String sku = context.getString(id);

            PurchaseHelper helper = GooglePurchaseHelper.sharedInstance(context);
            if (helper != null && helper.haveAppStorePurchased(sku)) {
                return true;
            }
        }

        return false;
    }

    public static boolean isProUser() {
        // A user counts as pro on a pro build, or on a build where Utils.isGoogle() is true that
        // is not the free variant.
        return Utils.isProVersion(CoreApp.getApp()) || (Utils.isGoogle() && !Utils.isFreeVersion(CoreApp.getApp()));
    }

    /**
     * A boolean named "service_nbo_debug" in the default preferences forces true. Otherwise only
     * builds where Utils.isGoogle() is true can qualify, by owning the "nbo_user" store item.
     */
    public static boolean isNboUser() {
        Context context = CoreApp.getApp();

        PurchaseHelper helper;

        SharedPreferences prefs = Utils.getDefaultSharedPreferences(context);
        if (prefs != null && prefs.getBoolean("service_nbo_debug", false)) {
            return true;
        } else if (Utils.isGoogle()) {
            helper = GooglePurchaseHelper.sharedInstance(context);
            if (helper == null) {
                return false;
            }

            // The extra true argument is passed through to the purchase helper unchanged.
            return helper.haveAppStorePurchased("nbo_user", true);
        }

        return false;
    }

    /**
     * Chooses between portrait lock and sensor-driven rotation for the given activity from build
     * variant, device class and user settings.
     */
    public static void setOrientationLock(Activity context) {
        if (context == null) {
            return;
        }

        boolean free = Utils.isFreeVersion(context);
        boolean tablet = Utils.isTablet(context);
        boolean sleep = context instanceof SleepActivity;

        // Free phone builds stay in portrait except on the sleep screen, where the user setting applies
        boolean lock = true;
        // Free phone builds are always portrait outside the sleep screen. On the sleep screen they
        // follow "portrait_orientation_lock_sleep". Tablets and non-free builds follow
        // "portrait_orientation_lock". Both settings default to unlocked.
        if (free && !tablet) {
            if (sleep) {
                lock = AppSettings.sharedInstance(context).getBooleanForKey("portrait_orientation_lock_sleep", false);
            }
        } else {
            lock = AppSettings.sharedInstance(context).getBooleanForKey("portrait_orientation_lock", false);
        }

        if (lock) {
            context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            // SCREEN_ORIENTATION_SENSOR lets the device rotate freely regardless of the system
            // auto-rotate setting.
            context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
    }

    /**
     * Same behaviour as setOrientationLock under a second name, so callers can use either.
     */
    public static void applyOrientationLock(Activity context) {
        setOrientationLock(context);
    }

    /**
     * Shows a remotely configured news card at most once per news id. It returns true when a card
     * is shown or an image fetch for it has started, and false when the item is missing or
     * filtered out.
     */
    public static boolean showNews(Activity activity, boolean override) {
        RemoteConfigHelper helper = RemoteConfigHelper.sharedInstance(activity);

        // All news fields come from remote config with null defaults. Only news_id is required;
        // the others may be absent.
        String newsId = helper.stringForKey("news_id", null);
        String newsMsg = helper.stringForKey("news_msg", null);
        String newsAction = helper.stringForKey("news_action", null);
        String newsUrl = helper.stringForKey("news_url", null);
        String newsImageUrl = helper.stringForKey("news_image", null);

        String newsIgnore = helper.stringForKey("news_ignore", null);
        String newsRequire = helper.stringForKey("news_require", null);

        // An empty or missing id means no campaign is active.
        if (newsId == null || newsId.length() == 0) {
            Log.d("AppUtils", "No news id to show");
            return false;
        }

        AppSettings prefs = AppSettings.sharedInstance(activity);

        // The seen flag is stored as a boolean setting whose key is the news id itself, so a new
        // id makes the card eligible again.
        boolean skip = prefs.getBooleanForKey(newsId, false);

        // override bypasses the seen check and both install filters below, which lets a caller
        // re-show the current news on demand.
        if (skip && !override) {
            Log.d("AppUtils", "User has already seen news with id " + newsId);
            return false;
        }

        if (newsIgnore != null && newsIgnore.length() > 0) {
            // news_ignore holds a URI. If something on the device can open it, the item is
            // dropped, which targets users who lack that app.
            if (Utils.canOpenUri(activity, newsIgnore) && !override) {
                Log.d("AppUtils", "News item " + newsId + " will be ignored as app is already installed (" + newsIgnore + ")");
                return false;
            }
        }

        if (newsRequire != null && newsRequire.length() > 0) {
            // news_require is the inverse filter: the item is dropped unless the named package is
            // installed.
            if (!Utils.isInstalled(activity, newsRequire) && !override) {
                Log.w("AppUtils", "News item " + newsId + " will be ignored as app is not installed (" + newsRequire + ").");
                return false;
            }
        }

        final MarketEngine.MarketPost post = new MarketEngine.MarketPost();
        post.description = newsMsg;
        post.link = newsUrl;
        post.title = activity.getString(R.string.whitenoise_title_app_news_title);
        post.imageLink = newsImageUrl;
        post.isNews = true;
        // Only "url" and "store" map to an action label, compared case-insensitively. Any other
        // value, or none, leaves the post without an action.
        if (newsAction != null) {
            if (newsAction.equalsIgnoreCase("url")) {
                post.action = activity.getString(R.string.share_view);
            } else if (newsAction.equalsIgnoreCase("store")) {
                post.action = activity.getString(R.string.share_store);
            }
        }

        // With an image the card is shown only after the download succeeds. The seen flag is set
        // in the same callback, so a failed fetch leaves the item eligible next time.
        if (post.imageLink != null && post.imageLink.length() > 0) {
            new MarketLiteClient().getImage(post.imageLink, new MarketLiteClient.ClientCallback<String>() {
                @Override
                public void onFailure(MarketLiteClient.ClientError error) {
                    Log.e("AppUtils", "Not showing news, photo fetch failed: " + error.message());
                }

                @Override
                public void onSuccess(String data) {
                    // The downloaded file path becomes the source that showPostCard resizes.
                    post.localImagePath = data;
                    showPostCard(activity, post);
                    prefs.setBooleanForKey(newsId, true);
                }
            });
        } else {
            // Without an image the card is shown immediately and the news is marked seen right
            // away.
            AppUtils.showPostCard(activity, post);
            prefs.setBooleanForKey(newsId, true);
        }

        // True here may still mean the card is pending on the asynchronous image fetch, not that
        // it is already visible.
        return true;
    }
    // ---------------------------------------------------------------------
    // General Sleep Specific
    // ---------------------------------------------------------------------

    public static void finishSleepActivity() {
        // Closes the sleep screen if it is the active activity.
        SleepActivity.finishIfActive();
    }

    // ---------------------------------------------------------------------
    // Sound Details & Playlist
    // ---------------------------------------------------------------------
    public static void showBeldeTorAsDialog(Activity context, WNSoundsData data) {
        // Shortcut for showBeldeTor with asDialog set to true.
        AppUtils.showBeldeTor(context, data, true);
    }

    /**
     * Shows details for a sound or playlist, either as a fragment dialog on top of the current
     * activity or as a separate BeldeTorActivity. It first decides whether the delete option is
     * offered.
     */
    public static void showBeldeTor(Activity context, WNSoundsData data, boolean asDialog) {
        if (context == null || data == null) {
            return;
        }

        try {
            boolean showDelete = false;
            // Scenes defer to SoundInfoUtils for delete and share rights. Among other content,
            // only playlists get the delete option.
            if (data instanceof SoundScene) {
                SoundScene item = (SoundScene) data;
                showDelete = SoundInfoUtils.canDeleteOrShare(context, item);
            } else {
                if (data.type == WhiteNoiseDefs.ContentType.PLAYLIST) {
                    showDelete = true;
                }
            }

            if (asDialog) {
                // The dialog path needs an AppCompatActivity for the support fragment manager.
                // Another activity type fails this cast, which the catch below logs instead of
                // crashing.
                AppCompatActivity fragmentActivity = (AppCompatActivity) context;
                FragmentManager fm = fragmentActivity.getSupportFragmentManager();
                FragmentTransaction transaction = fm.beginTransaction();
                transaction.setCustomAnimations(R.anim.wn_dialog_fade_show, R.anim.wn_dialog_fade_hide);
                BeldeTorDialog dialog = BeldeTorDialog.newInstance(data, showDelete);
                // The dialog is added under the tag "BeldeTorDialog" without a container view, so
                // it shows as a floating dialog fragment.
                transaction.add(dialog, "BeldeTorDialog");
                transaction.commit();
            } else {
                // The activity path passes only uid, type and the delete flag, so the details
                // screen must reload the item itself.
                Intent intent = new Intent(context, BeldeTorActivity.class);
                intent.putExtra("sound_id", data.uid);
                intent.putExtra("sound_type", data.type);
                intent.putExtra("show_delete", showDelete);
                context.startActivity(intent);
            }
        } catch (Exception ex) {
            Log.e("AppUtils", "Failed to show sound details: " + ex.getMessage());
        }
    }

    /**
     * Opens the playlist editor for an existing group. When the engine reports no room for another
     * playlist it instead shows an alert naming the maximum.
     */
    public static void openPlaylistForGroup(Activity context, SceneGroup group) {
        if (context == null || group == null) {
            return;
        }
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(context);
        if (!engine.canCreatePlaylist()) {
            AlertDialog.Builder alert = new AlertDialog.Builder(context);
            alert.setTitle(context.getString(R.string.settings_space_playlist_title));

            String format = context.getString(R.string.space_playlist_data);
            // The localized template receives the engine's playlist limit as its single format
            // argument.
            String message = String.format(format, engine.getMaxPlaylistItems());
            alert.setMessage(message);

            String action = context.getString(R.string.ui_generic_ok);
            // A null listener means OK only dismisses the alert.
            alert.setPositiveButton(action, null);
            alert.create().show();
            return;
        }

        Bundle data = new Bundle();
        data.putString("playlist_id", group.uid);

        // The destination reads "playlist_id" to find the group to edit.
        NavHelper.navigateTo(NavHelper.findNavController(context, R.id.nav_host_fragment), R.id.nav_playlist_editor, data, null);
    }

    /**
     * Same capacity check as openPlaylistForGroup, but it opens the editor with the literal id
     * "playlist" rather than a group uid.
     */
    public static void openNewPlaylist(Activity context) {
        if (context == null) {
            return;
        }

        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(context);
        if (!engine.canCreatePlaylist()) {
            AlertDialog.Builder alert = new AlertDialog.Builder(context);
            alert.setTitle(context.getString(R.string.settings_space_playlist_title));

            String format = context.getString(R.string.space_playlist_data);
            String message = String.format(format, engine.getMaxPlaylistItems());
            alert.setMessage(message);

            String action = context.getString(R.string.ui_generic_ok);
            alert.setPositiveButton(action, null);
            alert.create().show();
            return;
        }

        Bundle data = new Bundle();
        data.putString("playlist_id", "playlist");

        NavHelper.navigateTo(NavHelper.findNavController(context, R.id.nav_host_fragment), R.id.nav_playlist_editor, data, null);
    }

    /**
     * Opens the playlist viewer (nav_playlist), not the editor, for the given id, with no capacity
     * check.
     */
    public static void openPlaylist(Activity context, String playlist_id) {
        Bundle data = new Bundle();
        data.putString("playlist_id", playlist_id);

        NavHelper.navigateTo(NavHelper.findNavController(context, R.id.nav_host_fragment), R.id.nav_playlist, data, null);
    }

    // ---------------------------------------------------------------------
    // General Client Services Functions
    // ---------------------------------------------------------------------

    public static void showPostCard(Activity context, MarketEngine.MarketPost post) {

        // Only one post card can be on screen. A second request while one is showing is dropped.
        if (context == null || PostCardActivity.isShowing) {
            return;
        }

        Bundle data = new Bundle();
        // The image is resized toward 320x480 with both 0.5 arguments passed to ImageUtils, then
        // re-saved as postcard.jpg in the cache directory.
        ImageUtils.Size size = new ImageUtils.Size(320, 480);
        Bitmap resized = ImageUtils.createResizedImage(post.localImagePath, size, 0.5f, 0.5f);
        // When resizing or saving fails, "post.image" is left out and the card opens without a
        // picture rather than aborting.
        if (resized != null) {
            // The fixed file name means each new card overwrites the previous cached image.
            String output = Utils.getCacheDirWithFile(context, "", "postcard.jpg");
            if (ImageUtils.saveBitmap(resized, output, Bitmap.CompressFormat.JPEG)) {
                data.putString("post.image", output);
            }
        }

        // The post link doubles as the tracking name and the open URL.
        data.putString("tracking.name", post.link);
        data.putString("post.text", post.description);
        data.putString("post.url", post.link);
        data.putString("post.action", post.action);
        data.putString("post.subaction", context.getString(R.string.share_acquire));
        data.putBoolean("post.news", post.isNews);

        Intent intent = new Intent(context, PostCardActivity.class);
        intent.putExtras(data);

        // Started for result with request code 2000, so the calling activity's result handler
        // receives the card's outcome under that code.
        context.startActivityForResult(intent, 2000);

        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(context);
        // The sound effect plays right after the launch request, while the card is opening.
        engine.playSoundEffect("postcard.wav");
    }

    /**
     * Shows the market engine's cached latest post if there is one. It does nothing when no post
     * is cached or a card is already visible.
     */
    public static void showLatestPostCard(Activity context) {
        if (context == null || PostCardActivity.isShowing) {
            return;
        }

        MarketEngine engine = MarketEngine.sharedInstance(context);
        MarketEngine.MarketPost post = engine.getLatestPost();
        if (post != null) {
            showPostCard(context, post);
        }
    }

    /**
     * Same behaviour as showLatestPostOrUpdate under an older-style name.
     */
    public static boolean showPostcard(Activity context, boolean showProgress) {
        return showLatestPostOrUpdate(context, showProgress);
    }

    /**
     * Shows the cached latest post when one exists. Otherwise it asks the market engine to update,
     * and how the user is told depends on showProgress. It returns true when a card was shown or
     * an update with a follow-up callback was started.
     */
    public static boolean showLatestPostOrUpdate(final Activity context, boolean showProgress) {
        MarketEngine engine = MarketEngine.sharedInstance(context);
        MarketEngine.MarketPost post = engine.getLatestPost();
        if (post != null) {
            showLatestPostCard(context);
            return true;
        } else {
            if (showProgress) {
                // With showProgress, a successful update leads to showing whatever the engine then
                // holds as its latest post, and a failure shows the error message as a short
                // toast.
                engine.requestUpdate(new MarketLiteClient.ClientCallback<MarketEngine.MarketPost>() {

                    @Override
                    public void onFailure(MarketLiteClient.ClientError error) {
                        Utils.showShortToast(context, error.message());
                    }

                    @Override
                    public void onSuccess(MarketEngine.MarketPost data) {
                        // The post delivered to the callback is not passed on. showLatestPostCard
                        // reads the engine's latest post again.
                        showLatestPost(data);
                    }

                    private void showLatestPost(MarketEngine.MarketPost post) {
                        showLatestPostCard(context);
                    }
                });
                return true;
            } else {
                // Without showProgress the update runs with no callback, so even if it finds a
                // post nothing is shown now. The toast tells the user there is no post yet.
                engine.requestUpdate();

                // force check anyway, but notify user
                String message = context.getString(R.string.market_no_latest_post_warning);
                Utils.showShortToast(context, message);

                return false;
            }
        }
    }

    // ---------------------------------------------------------------------
    // General Add Dialog
    // ---------------------------------------------------------------------

    public static void showAddDialog(final Activity context, boolean singleOnly) {
        // Builds the "add" chooser dialog. Which buttons appear depends on singleOnly, build
        // variant and pro status, and only visible buttons get the shared click listener.
        if (context == null) {
            return;
        }

        // A custom Dialog with the app's dialog theme and no title bar, filled from
        // R.layout.dialog_add below.
        final Dialog dialog = new Dialog(context, R.style.dialog_theme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        /*
         * Button listener for the add mix dialog
         */
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Buttons are told apart by their view tag string, which must be set in the
                // layout. A view without a tag is handled as a cancel.
                String tag = (String) v.getTag();
                if (tag == null) {
                    tag = "CancelButton";
                }

                if (tag.equalsIgnoreCase("MixButton")) {
                    Log.d("AppUtils", "User tapped mix button");

                    WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(context);
                    // At the mix limit an alert explains the maximum instead of opening creation.
                    // The dialog is still dismissed at the end.
                    if (!engine.canCreateMix()) {
                        AlertDialog.Builder alert = new AlertDialog.Builder(context);
                        alert.setTitle(context.getString(R.string.settings_space_mix_title));

                        String format = context.getString(R.string.space_mix_data);
                        String message = String.format(format, engine.getMaxMixes());
                        alert.setMessage(message);

                        String action = context.getString(R.string.ui_generic_ok);
                        alert.setPositiveButton(action, null);
                        alert.create().show();
                    } else {
                        // create=true makes the launch screen open in mix-creation mode.
                        openLaunchScreen(context, true, false);
                    }

                    TMAnalytics.logEvent("ui_action", "button_press", "add_mix_button");
                } else if (tag.equalsIgnoreCase("NewPlaylistButton")) {
                    openNewPlaylist(context);
                } else if (tag.equalsIgnoreCase("DownloadButton")) {
                    Log.d("AppUtils", "User tapped download button");

                    openDownloadMarket(context);

                    TMAnalytics.logEvent("ui_action", "button_press", "add_download_button");
                } else if (tag.equalsIgnoreCase("ImportButton")) {
                    Log.d("AppUtils", "User tapped import button");

                    // importFiles=true with create=false makes the launch screen open its import
                    // view.
                    openLaunchScreen(context, false, true);

                    TMAnalytics.logEvent("ui_action", "button_press", "add_import_button");
                } else if (tag.equalsIgnoreCase("RecorderButton")) {
                    Log.d("AppUtils", "User tapped recording button");

                    WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(context);
                    // A limit of zero or less means recordings are unlimited and the count check
                    // is skipped.
                    int max_recordings = WhiteNoiseEngine.Config.maxRecordings;
                    if (max_recordings > 0) {
                        int count = engine.getRecordingCount();
                        if (count >= max_recordings) {
                            String format = context.getString(R.string.action_recording_max_message);
                            String message = String.format(format, max_recordings);
                            AlertDialog.Builder alert = new AlertDialog.Builder(context);
                            alert.setTitle(context.getString(R.string.action_recording));
                            alert.setMessage(message);

                            String action = context.getString(R.string.ui_generic_ok);
                            alert.setPositiveButton(action, null);
                            alert.create().show();
                            // This early return skips dialog.dismiss(), so the add dialog stays
                            // open behind the limit alert.
                            return;
                        }
                    }

                    // Playback is stopped before the recorder opens.
                    engine.stopSound();
                    context.startActivity(new Intent(context, RecorderActivity.class));

                    TMAnalytics.logEvent("ui_action", "button_press", "add_recorder_button");
                } else if (tag.equalsIgnoreCase("GeneratorButton")) {
                    Log.d("AppUtils", "User tapped generate button");

                    openGenerator(context);

                    TMAnalytics.logEvent("ui_action", "button_press", "add_generator_button");
                } else if (tag.equalsIgnoreCase("UpgradeButton")) {
                    Log.d("AppUtils", "User tapped upgrade button");

                    String url = Utils.getAppUpgradeUrl(context);
                    Utils.openURL(context, url);
                    TMAnalytics.logEvent("ui_action", "button_press", "add_upgrade_button");
                } else if (tag.equalsIgnoreCase("OriginalsButton")) {
                    Log.d("AppUtils", "User tapped original button");

                    if (Utils.isMarketInstalled(context)) {
                        Utils.openURL(context, "soundstore:///tag/original");
                    } else {
                        Utils.openMarketStore(context);
                    }
                    TMAnalytics.logEvent("ui_action", "button_press", "add_originals_button");
                } else if (tag.equalsIgnoreCase("CancelButton")) {
                    Log.d("AppUtils", "User tapped cancel button");

                    // ignore for now
                }

                // Every branch except the recording-limit one ends here, so the add dialog closes
                // after any choice.
                dialog.dismiss();
            }
        };

        LayoutInflater inflater = LayoutInflater.from(context);
        View layout = inflater.inflate(R.layout.dialog_add, null);

        Button btnMix = layout.findViewById(R.id.add_mix_button);
        Button btnNewPlaylist = layout.findViewById(R.id.add_new_playlist_button);
        Button btnImport = layout.findViewById(R.id.add_import_button);
        Button btnRecorder = layout.findViewById(R.id.add_recorder_button);
        Button btnGenerator = layout.findViewById(R.id.add_generator_button);
        Button btnOriginals = layout.findViewById(R.id.add_originals_button);
        Button btnUpgrades = layout.findViewById(R.id.add_upgrade_button);
        Button btnDownloads = layout.findViewById(R.id.add_download_button);

        // Single-only mode hides originals, new playlist and import, and shows the upgrade button
        // only on pro builds.
        if (singleOnly) {
            if (!Utils.isProVersion(context)) {
                btnUpgrades.setVisibility(View.GONE);
            } else {
                btnUpgrades.setVisibility(View.VISIBLE);
                btnUpgrades.setOnClickListener(listener);
            }

            btnOriginals.setVisibility(View.GONE);

            btnNewPlaylist.setVisibility(View.GONE);
            btnImport.setVisibility(View.GONE);
        } else {
            btnImport.setVisibility(View.VISIBLE);
            btnImport.setOnClickListener(listener);

            btnNewPlaylist.setVisibility(View.VISIBLE);
            btnNewPlaylist.setOnClickListener(listener);

            // In the full mode the originals button appears only on free builds, and the upgrade
            // button is always hidden.
            if (!Utils.isFreeVersion(context)) {
                btnOriginals.setVisibility(View.GONE);
            } else {
                btnOriginals.setVisibility(View.VISIBLE);
                btnOriginals.setOnClickListener(listener);
            }

            btnUpgrades.setVisibility(View.GONE);
        }

        btnRecorder.setVisibility(View.VISIBLE);
        btnRecorder.setOnClickListener(listener);

        // The generator button is shown and wired only for pro users, matching the same check
        // inside openGenerator.
        boolean isProUser = AppUtils.isProUser();
        btnGenerator.setVisibility(isProUser ? View.VISIBLE : View.GONE);
        if (isProUser) {
            btnGenerator.setOnClickListener(listener);
        }

        // Mix, download and recorder buttons are shown in every mode.
        btnMix.setVisibility(View.VISIBLE);
        btnMix.setOnClickListener(listener);

        btnDownloads.setVisibility(View.VISIBLE);
        btnDownloads.setOnClickListener(listener);

        dialog.setContentView(layout);
        dialog.show();
    }

    // ---------------------------------------------------------------------
    // General Edit Activity Opening
    // ---------------------------------------------------------------------

    public static void openMixScene(Activity context, SoundScene scene) {
        // Opens the mix scene screen, passing the scene uid when one is given. The mix capacity
        // check runs even when an existing scene is passed.
        if (context == null) {
            return;
        }

        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(context);
        if (!engine.canCreateMix()) {
            AlertDialog.Builder alert = new AlertDialog.Builder(context);
            alert.setTitle(context.getString(R.string.settings_space_mix_title));

            String format = context.getString(R.string.space_mix_data);
            String message = String.format(format, engine.getMaxMixes());
            alert.setMessage(message);

            String action = context.getString(R.string.ui_generic_ok);
            alert.setPositiveButton(action, null);
            alert.create().show();
            return;
        }

        Bundle data = new Bundle();
        if (scene != null) {
            data.putString("mix_uid", scene.uid);
        }

        // Without a scene the Bundle is empty and the destination gets no "mix_uid".
        NavHelper.navigateTo(NavHelper.findNavController(context, R.id.nav_host_fragment), R.id.nav_mix_scene, data, null);
    }

    /**
     * Opens the mix editor. "mix_uid" is set only for a non-null scene, and "mix_create" only when
     * create is true, so its absence means false.
     */
    public static void openMixEditor(Activity context, SoundScene scene, boolean create) {
        if (context == null) {
            return;
        }

        Bundle data = new Bundle();
        if (scene != null) {
            data.putString("mix_uid", scene.uid);
        }
        if (create) {
            data.putBoolean("mix_create", true);
        }

        NavHelper.navigateTo(NavHelper.findNavController(context, R.id.nav_host_fragment), R.id.nav_mix_editor, data, null);
    }

    public static void openEventEditor(Activity context, Event event) {
        if (context == null) {
            return;
        }

        // A given event is removed from the engine's schedule and flagged not to be re-added
        // before the editor receives it.
        if (event != null) {
            WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(context);
            engine.unscheduleEvent(event);
            event.setAddToScheduler(false);
        }

        Bundle data = new Bundle();
        if (event != null) {
            // The event travels as a Parcelable, so the editor works on an unparcelled copy, not
            // the instance passed here.
            data.putParcelable("event", event);
        }

        NavHelper.navigateTo(NavHelper.findNavController(context, R.id.nav_host_fragment), R.id.nav_event_editor, data, null);
    }

    // ---------------------------------------------------------------------
    // General Navigation Functions
    // ---------------------------------------------------------------------

    public static void openLaunchScreen(Activity context, boolean create, boolean importFiles) {
        // Sets exactly one launch flag. create takes priority over importFiles, and when both are
        // false the active list is requested.
        if (context == null) {
            return;
        }

        Bundle data = new Bundle();
        if (create) {
            data.putBoolean("launch_mix_create", true);
        } else if (importFiles) {
            data.putBoolean("launch_imports", true);
        } else {
            data.putBoolean("launch_activelist", true);
        }

        NavHelper.navigateTo(NavHelper.findNavController(context, R.id.nav_host_fragment), R.id.nav_launch, data, null);
    }

    /**
     * Non-pro users get nothing at all. Pro users without a license see an upgrade offer, and
     * licensed users open the generator with playback stopped.
     */
    public static void openGenerator(Activity context) {
        if (context == null || !AppUtils.isProUser()) {
            return;
        }

        boolean hasPurchase = AppUtils.hasGeneratorPurchase();
        // A pro build counts as a license by itself. Otherwise the generator purchase is needed.
        boolean hasLicense = Utils.isProVersion(context);

        if (!hasLicense) {
            hasLicense = hasPurchase;
        }

        if (!hasLicense) {
            // The offer text embeds the store price, or the bundled default when the store price
            // is unavailable.
            String price = AppUtils.getGeneratorPrice();

            String adResText = String.format(context.getString(R.string.generator_ad_res_upgrade_text), price);
            Intent moreIntent = new Intent(context, CustomAdActivity.class);
            moreIntent.putExtra("ad.title", context.getString(R.string.generator_ad_upgrade_title));
            moreIntent.putExtra("ad.text", adResText);
            moreIntent.putExtra("positive.action", context.getString(R.string.generator_ad_upgrade_action));
            moreIntent.putExtra("neutral.action", context.getString(R.string.share_application));
            moreIntent.putExtra("negative.action", context.getString(R.string.ui_generic_cancel));
            moreIntent.putExtra("ad.image.id", R.drawable.generator_ad_image);
            // An opaque ARGB color, with an alpha byte of 0xff, for the offer screen background.
            moreIntent.putExtra("ad.background.color", 0xff1b1b1b);
            // handle.actions=false asks the ad screen to return its outcome rather than act on it.
            // It is started for result with code 2000 so the caller can react to the chosen
            // action.
            moreIntent.putExtra("handle.actions", false);
            context.startActivityForResult(moreIntent, 2000);
        } else {
            WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(context);
            // Sound is stopped before entering the generator so the two do not play at once.
            engine.stopSound();
            context.startActivity(new Intent(context, GeneratorInAppActivity.class));
        }
    }

    /**
     * Opens the launch screen in its default active-list view.
     */
    public static void openActiveList(Activity context) {
        openLaunchScreen(context, false, false);
    }

    public static void openSettings(Activity context) {
        if (context == null) {
            return;
        }

        NavHelper.navigateTo(NavHelper.findNavController(context, R.id.nav_host_fragment), R.id.nav_settings, null, null);
    }

    /**
     * Picks where a "download more sounds" request goes: an unseen market post without a sound,
     * then the market app, then the web store for Nbo users, and finally an ad screen suggesting
     * the market app.
     */
    public static void openDownloadMarket(Activity context) {
        if (context == null) {
            return;
        }

        MarketEngine engine = MarketEngine.sharedInstance(context);
        boolean haveNewPost = engine.hasNewPost();
        // A new post that has no sound is shown as a card and recorded as viewed, so the next call
        // goes on to the market instead.
        if (haveNewPost && !engine.havePostSound()) {
            AppUtils.showLatestPostCard(context);
            engine.recordPostViewed();
            return;
        }

        if (Utils.isMarketInstalled(context)) {
            // An empty path opens the market app at its default page.
            Utils.openMarket(context, "");
        } else if (AppUtils.isNboUser()) {
            Utils.openURL(context, "https://soundstore.example");
        } else { // show ad dialog
            // This ad screen is started without a result code and without handle.actions, unlike
            // the generator offer.
            Intent moreIntent = new Intent(context, CustomAdActivity.class);
            moreIntent.putExtra("ad.title", context.getString(R.string.generator_ad_download_title));
            moreIntent.putExtra("ad.text", context.getString(R.string.generator_ad_download_text));
            moreIntent.putExtra("positive.action", context.getString(R.string.share));
            moreIntent.putExtra("neutral.action", context.getString(R.string.generator_ad_get_market_action));
            context.startActivity(moreIntent);
        }
    }

    public static void openLibrary(Activity context) {
        if (context == null) {
            return;
        }

        NavHelper.navigateTo(NavHelper.findNavController(context, R.id.nav_host_fragment), R.id.nav_library, null, null);
    }

    public static void openRecordings(Activity context) {
        if (context == null) {
            return;
        }

        NavHelper.navigateTo(NavHelper.findNavController(context, R.id.nav_host_fragment), R.id.nav_recordings, null, null);
    }

    /**
     * Opens the about screen through the nav host controller.
     */
    public static void openAbout(Activity context) {
        NavHelper.navigateTo(NavHelper.findNavController(context, R.id.nav_host_fragment), R.id.nav_about, null, null);
    }

    /**
     * Opens the help screen through the nav host controller.
     */
    public static void openHelp(Activity context) {
        NavHelper.navigateTo(NavHelper.findNavController(context, R.id.nav_host_fragment), R.id.nav_help, null, null);
    }

    public static void openPreferences(Activity context) {
        if (context == null) {
            return;
        }

        NavHelper.navigateTo(NavHelper.findNavController(context, R.id.nav_host_fragment), R.id.nav_preferences, null, null);
    }

    /**
     * A new array of the eight recognised platform tags is returned on every call, so callers may
     * change it without affecting others.
     */
    public static String[] getPlatformTags() {
        return new String[]{"all", "android", "ios", "free", "full", "pro", "beta", "dev"};
    }
}

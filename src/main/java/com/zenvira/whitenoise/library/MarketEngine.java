/*
 * Fetches a single promotional post from a JSON endpoint on a background thread, caches its image
 * as a PNG in the app cache directory, and tells the app about it through broadcasts. One
 * process-wide instance is obtained through sharedInstance. A call to requestUpdate starts a
 * worker that runs executeHttpRequest, then parseInputStream, then fetchPhotoIfNeededBackground,
 * and finally looks up sound scenes for the post before sending ACTION_NEW_POST. The volatile
 * mBusy flag blocks new requests and hides the post while that worker runs. The "marketEngine"
 * preferences hold the last request time, which gives the 18-hour throttle, and the last viewed
 * title, which decides whether a post counts as new.
 */
package com.zenvira.whitenoise.library;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zenvira.library.Log;
import com.zenvira.library.utils.PermissionUtils;
import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.library.database.WhiteNoiseDBAsync;
import com.zenvira.whitenoise.library.database.model.SoundScene;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class MarketEngine {

    /**
     * When true, the 18-hour throttle and the viewed-title check are bypassed, and nothing is
     * written to preferences or broadcast by requestUpdate or recordPostViewed.
     */
    public static boolean DEBUG = false;

    public static final String ACTION_NEW_POST = "com.zenvira.whitenoise.app.ACTION_NEW_POST";
    public static final String ACTION_READ_POST = "com.zenvira.whitenoise.app.ACTION_READ_POST";
    public static final String TAG = "MarketEngine";
    /**
     * 3,600,000 ms; shouldRequestUpdate multiplies it by 18, giving a 64,800,000 ms window between
     * requests.
     */
    public static final long HOUR_MILLIS = 1000 * 60 * 60;

    /**
     * Created lazily by sharedInstance, whose synchronized modifier keeps two threads from each
     * building an instance.
     */
    private static MarketEngine _self;

    private final Context mAppContext;
    /**
     * These fields are volatile because the worker thread writes them while UI-side callers read
     * them without taking a lock.
     */
    private volatile MarketPost mLatestPost;
    /**
     * True from just before the worker starts until parsing ends; for a post with a uid it stays
     * true until the scene query callback runs.
     */
    private volatile boolean mBusy;
    /**
     * Written only in the scene query callback, so it keeps its previous value when a new post has
     * no uid.
     */
    private volatile boolean mHaveSoundForPost;

    // Object Lifecycle
    // --------------------------------------------------------------------------------------------
    private MarketEngine(Context context) {
        mHaveSoundForPost = false;
        if (context == null)
            throw new IllegalArgumentException("Context must not be null.");

        // Keeping the application context stops the long-lived singleton from holding on to
        // whichever Activity or Service first passed a context in.
        mAppContext = context.getApplicationContext();
    }

    /**
     * Only the first caller's context is used and later ones are ignored; a null context on that
     * first call throws IllegalArgumentException and leaves no instance.
     */
    public static synchronized MarketEngine sharedInstance(Context context) {
        if (_self == null)
            _self = new MarketEngine(context);

        return _self;
    }

    // Public Methods
    // --------------------------------------------------------------------------------------------
    public synchronized void requestUpdate() {
        if (!shouldRequestUpdate()) {
            Log.d(TAG, "Skipping update request, not enough time has passed.");
            return;
        }

        if (!haveInternetPermission()) {
            Log.e(TAG, "Unable to request update: missing INTERNET permission.");
            return;
        }

        final String url = "https://postcards.example/api/postcard";
        // Returns to this thread after at most about 100 ms; the fetch itself finishes later on
        // the worker.
        requestUpdateBackground(url);

        // Save the last requested date
        if (!DEBUG) {
            // The timestamp is saved as soon as the worker starts, before the fetch succeeds or
            // fails. A failed parse still allows an immediate retry, because shouldRequestUpdate
            // ignores the timestamp while mLatestPost is null.
            Calendar cal = Calendar.getInstance();
            SharedPreferences preferences = mAppContext.getSharedPreferences("marketEngine", 0);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putLong("last_market_request", cal.getTimeInMillis());
            editor.apply();
        }
    }

    public MarketPost getLatestPost() {
        return mLatestPost;
    }

    /**
     * Compares the loaded post's title, ignoring case, with the title stored by recordPostViewed.
     * For example, a stored "Rain" against a post titled "rain" gives false. The stored default of
     * "" makes any post with a non-empty title count as new.
     */
    public boolean hasNewPost() {
        if (mBusy)
            return false;

        if (mLatestPost == null)
            return false;

        if (DEBUG)
            return true;

        SharedPreferences preferences = mAppContext.getSharedPreferences("marketEngine", 0);
        String lastTitle = preferences.getString("latest_post", "");
        if (lastTitle.equalsIgnoreCase(mLatestPost.title))
            return false;

        return true;
    }

    /**
     * True only after a scene query for the post's uid returned at least one scene.
     */
    public boolean havePostSound() {
        if (mLatestPost == null)
            return false;

        if (mLatestPost != null && mHaveSoundForPost)
            return true;

        return false;
    }

    /**
     * Storing the title here is what makes hasNewPost return false for the same post from then on;
     * ACTION_READ_POST lets other parts of the app react.
     */
    public void recordPostViewed() {
        if (mLatestPost == null)
            return;

        if (!DEBUG) {
            SharedPreferences preferences = mAppContext.getSharedPreferences("marketEngine", 0);
            preferences.edit().putString("latest_post", mLatestPost.title).apply();
            Utils.notifyApp(mAppContext, ACTION_READ_POST, null);
        }
    }

    /**
     * The cache is checked on the caller's thread and the download runs on a new thread with no
     * callback, so callers poll havePhoto or getLocalPhotoPath afterwards.
     */
    public void fetchPhotoIfNeeded(final String url) {
        if (havePhoto(url))
            return;

        new Thread(new Runnable() {
            @Override
            public void run() {
                fetchPhotoIfNeededBackground(url);
            }
        }).start();
    }

    /**
     * Uses the same name derivation as getLocalPhotoPath and fetchPhotoIfNeededBackground, and all
     * three must stay in step. For example, ".../img/ocean.jpg" maps to "ocean.png" in the cache
     * directory, so two URLs with the same last segment share one file.
     */
    public boolean havePhoto(String url) {
        if (url == null || url.length() == 0)
            return false;

        // When the URL has no '/', lastIndexOf gives -1 and the whole string is used as the file
        // name.
        String filename = url.substring(url.lastIndexOf("/") + 1);
        int extension = filename.lastIndexOf(".");
        if (extension >= 0)
            filename = filename.substring(0, extension);

        filename = filename + ".png";
        String path = getPhotoPath(filename);
        File file = new File(path);
        if (file.exists())
            return true;

        return false;
    }

    /**
     * Returns null both for an empty URL and for a photo that has not been downloaded yet.
     */
    public String getLocalPhotoPath(String url) {
        if (url == null || url.length() == 0)
            return null;

        String filename = url.substring(url.lastIndexOf("/") + 1);
        int extension = filename.lastIndexOf(".");
        if (extension >= 0)
            filename = filename.substring(0, extension);

        filename = filename + ".png";
        String path = getPhotoPath(filename);
        File file = new File(path);
        if (file.exists())
            return file.getAbsolutePath();

        return null;
    }

    /**
     * The busy check comes first, so no second worker can start while one is running.
     */
    public boolean shouldRequestUpdate() {
        Log.d(TAG, "shouldRequestUpdate busy: " + mBusy);

        if (mBusy)
            return false;

        if (DEBUG)
            return true;

        // Should get an update if we don't have one yet
        if (mLatestPost == null)
            return true;

        // How long was the last update?
        SharedPreferences preferences = mAppContext.getSharedPreferences("marketEngine", 0);
        Calendar cal = Calendar.getInstance();
        long millis = cal.getTimeInMillis();
        // A missing key reads as 0, which makes delta huge, so the first ever check passes.
        long lastRequest = preferences.getLong("last_market_request", 0);

        long delta = millis - lastRequest;
        // Example: with the last request at 10:00 and the time now 03:59 the next day, delta is
        // 17h59m, so this returns false. If the clock was set back, delta is negative and also
        // returns false.
        if (delta < HOUR_MILLIS * 18) {
            return false;
        }

        return true;
    }

    // Private Methods
    // --------------------------------------------------------------------------------------------
    private void deleteCachedPhotos() {
        // Removes every file in the cache directory whose extension contains jpg or png, written
        // either all lower case or all upper case, so "a.Png" is kept.
        File cacheDir = mAppContext.getCacheDir();
        FilenameFilter filter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                int extension = filename.lastIndexOf(".");
                // Names with no dot are never deleted.
                if (extension < 0)
                    return false;

                String ext = filename.substring(extension);
                if (ext != null && ext.length() > 0) {
                    if (ext.contains("jpg") || ext.contains("png") || ext.contains("JPG") || ext.contains("PNG"))
                        return true;
                }

                return false;
            }
        };

        File[] photos = cacheDir.listFiles(filter);
        // listFiles returns null when the directory cannot be read, so there is nothing to delete.
        if (photos == null)
            return;

        for (File file : photos) {
            Log.d(TAG, "Removing cached photo " + file.getName());
            file.delete();
        }
    }

    private String getPhotoPath(String filename) {
        return mAppContext.getCacheDir().getAbsolutePath() + File.separator + filename;
    }

    private boolean haveInternetPermission() {
        boolean retval = false;
        // Any exception thrown by the check is logged and treated as the permission being absent.
        try {
            retval = mAppContext.checkCallingOrSelfPermission(Manifest.permission.INTERNET) ==
                     PackageManager.PERMISSION_GRANTED;

        } catch (Exception e) {
            Log.e(TAG, "Failed to check for INTERNET permission: " + e.getMessage());
        }

        return retval;
    }

    private void requestUpdateBackground(final String url) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // Set again here because the same flag is cleared and set by this task as it moves
                // through its steps.
                mBusy = true;

                // Make request
                HttpEntity entity = executeHttpRequest(url);
                // A null entity means the permission is missing or the request failed; any
                // previously loaded post is kept.
                if (entity == null) {
                    mBusy = false;
                    return;
                }

                // Parse result
                try {
                    InputStream stream = entity.getContent();
                    parseInputStream(stream);
                    stream.close();

                    // Cleared first because hasNewPost always returns false while busy, then set
                    // again so that callers cannot see the post before mHaveSoundForPost is known.
                    mBusy = false;
                    if (hasNewPost()) {
                        mBusy = true;
                        if (mLatestPost.uid != null && mLatestPost.uid.length() > 0) {
                            WhiteNoiseDBAsync.sharedInstance().getScenes(mLatestPost.uid,
                                    new WhiteNoiseDBAsync.DatabaseResultsCallback<SoundScene>() {
                                @Override
                                public void onCompleted(List<SoundScene> results) {
                                    // The flag is written before busy is cleared and the broadcast
                                    // is sent, so receivers of ACTION_NEW_POST read the current
                                    // sound state.
                                    mHaveSoundForPost = results.size() > 0;
                                    mBusy = false;
                                    Utils.notifyApp(mAppContext, ACTION_NEW_POST, null);
                                }
                            });

                        } else {
                            mBusy = false;
                            Utils.notifyApp(mAppContext, ACTION_NEW_POST, null);
                        }
                    }

                } catch (IOException e) {
                    // No broadcast is sent on failure or when the post was already viewed.
                    Log.e(TAG, "Error fetching market feed: " + e.getMessage());
                    mBusy = false;
                }
            }
        };

        // Execute request
        try {
            Thread requestThread = new Thread(task);
            // Set before start so that a caller checking right after this method returns already
            // sees the engine as busy.
            mBusy = true;
            requestThread.start();
            // join(100) blocks the caller for at most 100 ms, giving the worker time to start.
            // The request keeps running after the join returns, and its result arrives
            // later through the ACTION_NEW_POST broadcast.
            requestThread.join(100);

        } catch (InterruptedException e) {
            Log.e(TAG, "Error joining market request thread: " + e.getMessage());
        }
    }

    /**
     * Returns a fully buffered copy of the response body, or null when the permission is missing
     * or any exception occurs, including a response with no entity.
     */
    private HttpEntity executeHttpRequest(String url) {
        if (!PermissionUtils.hasPermission(mAppContext, Manifest.permission.INTERNET)) {
            Log.e(TAG, "Unable to execute http request: missing android.permission.INTERNET");
            return null;
        }

        HttpEntity retval = null;
        try {
            Log.d(TAG, "Executing http request for: " + url);
            HttpClient client = new DefaultHttpClient();
            try {
                HttpGet get = new HttpGet(url);
                HttpResponse response = client.execute(get);
                HttpEntity entity = response.getEntity();
                Log.d(TAG, "Received response for request with content length: " + entity.getContentLength());

                // The body is copied into memory before the finally block shuts the connection
                // manager down, which would otherwise close the stream still to be read.
                retval = new BufferedHttpEntity(entity);
            } finally {
                client.getConnectionManager().shutdown();
            }

        } catch (Exception e) {
            Log.e(TAG, "Error executing request: " + e.getMessage());
        }

        return retval;
    }

    /**
     * Reads the whole stream into a string and builds a post from the first element of the
     * "Results" array. A missing key throws and lands in the catch, like an empty body or an empty
     * array does. The image is downloaded on this same worker thread, so parsing includes the
     * photo fetch.
     */
    private void parseInputStream(final InputStream stream) {
        try {
            StringBuilder sb = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
            String line = null;
            while ((line = reader.readLine()) != null)
                sb.append(line + "\n");

            String json = sb.toString();
            if (json.length() == 0)
                throw new Exception("Failed to receive data from server");

            JSONObject object = new JSONObject(json);
            JSONArray array = object.getJSONArray("Results");
            if (array.length() == 0)
                throw new Exception("Failed to get Results from server");

            JSONObject post = array.getJSONObject(0);
            final String uid = post.getString("Uid");
            final String title = post.getString("Label");
            final String description = post.getString("Description");
            final String imageUrl = post.getString("ImageUrl");
            final String slug = post.getString("Slug");
            // The link is built from the Slug and Uid values rather than taken directly from the
            // response.
            final String link = "http://postcards.example/sound/" + slug + "?id=" + uid;

            mLatestPost = new MarketPost();
            mLatestPost.uid = uid;
            mLatestPost.title = title;
            mLatestPost.description =  description;
            mLatestPost.link = link;
            mLatestPost.imageLink = imageUrl;
            // Null here when the download or save fails, replacing the constructor's empty
            // default.
            mLatestPost.localImagePath = fetchPhotoIfNeededBackground(imageUrl);

            Log.d(TAG,
                    "Title: " + mLatestPost.title + "\n" +
                            "Description: " + mLatestPost.description + "\n" +
                            "Link: " + mLatestPost.link + "\n" +
                            "Image Link: " + mLatestPost.imageLink + "\n" +
                            "Local Image Path: " + mLatestPost.localImagePath
            );

        } catch (Exception e) {
            Log.e(TAG, "Failed to read market postcard: " + e.getMessage());
            // Clearing the post lets shouldRequestUpdate allow the next request without waiting
            // out the 18-hour window.
            mLatestPost = null;
        }
    }

    /**
     * Returns the cached path without any network access when the file exists. Otherwise it
     * downloads the image, decodes it and re-encodes it as a PNG under the derived name, returning
     * null on any failure.
     */
    private String fetchPhotoIfNeededBackground(final String url) {
        if (url == null || url.length() <= 0)
            return null;

        String filename = url.substring(url.lastIndexOf("/") + 1);
        int extension = filename.lastIndexOf(".");
        if (extension >= 0)
            filename = filename.substring(0, extension);

        filename = filename + ".png";
        String path = getPhotoPath(filename);
        File file = new File(path);
        if (file.exists())
            return file.getAbsolutePath();

        HttpEntity entity = executeHttpRequest(url);
        if (entity == null)
            return null;

        try {
            BufferedHttpEntity buff = new BufferedHttpEntity(entity);
            // A length of zero, or -1 when the length is unknown, is treated as no image.
            if (buff.getContentLength() <= 0)
                return null;

            InputStream stream = buff.getContent();
            Bitmap image = BitmapFactory.decodeStream(stream);
            stream.close();

            if (image == null) {
                Log.d(TAG, "Failed to retrieve photo.");
                return null;
            }

            // The file is only created after a successful decode, so a download that cannot be
            // decoded leaves havePhoto false.
            FileOutputStream outputStream = new FileOutputStream(file);
            // PNG is lossless, so Bitmap.compress ignores the quality value of 60.
            boolean success = image.compress(Bitmap.CompressFormat.PNG, 60, outputStream);
            outputStream.close();

            if (success) {
                Log.d(TAG, "Saved photo to: " + file.getAbsolutePath());
                return file.getAbsolutePath();
            } else {
                Log.d(TAG, "Failed to save photo.");
                return null;
            }

        } catch (IOException e) {
            Log.e(TAG, "Failed to save photo: " + e.getMessage());
        }

        return null;
    }

    /**
     * Returns true when any link target in the HTML contains ".wna". For `<a href="x.wna">`, the
     * start index skips the five characters of href= plus the opening quote, and the end is the
     * closing quote, giving "x.wna".
     */
    private boolean hasArchiveFile(String html) {
        if (html == null)
            return false;

        boolean retval = false;
        int index = 0;
        while (true) {
            index = html.indexOf("<a", index);
            if (index < 0)
                break;

            int start = html.indexOf("href=", index) + 6;
            int end = html.indexOf("\"", start);
            String url = html.substring(start, end);
            if (url.contains(".wna")) {
                retval = true;
                break;
            }

            // Moving past the current "<a" keeps the next search from finding the same tag again.
            index += 2;
        }

        return retval;
    }

    // Inner Classes
    // ---------------------------------------------------------------------------------------------
    public static class MarketPost {
        public String title;
        public String description;
        public String link;
        public String imageLink;
        public String localImagePath;
        public boolean isNews;

        public String uid;

        public MarketPost() {
            this.title = "";
            this.description = "";
            this.link = "";
            this.imageLink = "";
            this.localImagePath = "";
            this.isNews = false;
        }
    }


}

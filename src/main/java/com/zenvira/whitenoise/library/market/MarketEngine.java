/*
 * Fetches one promotional post from the market service, builds a MarketPost from the first result,
 * downloads its image, and then broadcasts ACTION_NEW_POST to the app. The post is held in a
 * process-wide singleton. requestUpdate sets mBusy before the network call, and every completion
 * path clears it; while it is set, hasNewPost and shouldRequestUpdate return false. Requests are
 * throttled to one per 18 hours through the "last_market_request" value in the "marketEngine"
 * preference store. recordPostViewed stores the viewed title there, which makes hasNewPost false
 * for that post.
 */
package com.zenvira.whitenoise.library.market;

import android.content.Context;
import android.content.pm.PackageManager;

import com.zenvira.library.Log;
import com.zenvira.library.settings.PreferenceStore;
import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.library.R;
import com.zenvira.whitenoise.library.database.WhiteNoiseDB;
import com.zenvira.whitenoise.library.database.model.SoundScene;

import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MarketEngine
{
    public static final String TAG = "MarketEngine";

    public static final String ACTION_NEW_POST = "com.zenvira.whitenoise.app.ACTION_NEW_POST";
    public static final String ACTION_READ_POST = "com.zenvira.whitenoise.app.ACTION_READ_POST";

    /**
     * When true, update checks always pass, every post counts as new, and neither the request time
     * nor the viewed title is written.
     */
    public static boolean DEBUG = false;

    /**
     * 1000 * 60 * 60 = 3,600,000 ms.
     */
    public static final long HOUR_MILLIS = 1000 * 60 * 60;

    /**
     * uid comes from "Uid" and title from "Label". link is built from the API host and slug, and
     * localImagePath stays "" until the image download succeeds.
     */
    public static class MarketPost
    {
        public String uid;
        public String title         = "";
        public String description   = "";
        public String action        = "";
        public String link          = "";
        public String imageLink     = "";
        public String localImagePath = "";
        public boolean isNews = false;
    }

    private static MarketEngine _self = null;

    /**
     * Only the context from the first call is used; later calls return the same instance and
     * ignore their argument.
     */
    public static synchronized MarketEngine sharedInstance(Context context)
    {
        if (_self == null) {
            _self = new MarketEngine(context);
        }
        return _self;
    }

    /**
     * Replaced on every successful postcard response, including with null when the response cannot
     * be parsed.
     */
    private MarketPost mLatestPost = null;

    private final Context mAppContext;

    private boolean mBusy = false;
    /**
     * Written only when the post has a non-empty uid, so for other posts it keeps its earlier
     * value.
     */
    private boolean mHaveSoundForPost = false;

    private MarketEngine(Context context)
    {
        if (context == null) {
            throw new IllegalArgumentException("Context must not be null.");
        }

        // Keeping the application context avoids holding on to whichever Activity or Service
        // created the singleton.
        mAppContext = context.getApplicationContext();
    }

    public MarketPost getLatestPost()
    {
        return mLatestPost;
    }

    /**
     * Compares the stored title without regard to case. Because the default is "", any post with a
     * non-empty title counts as new until recordPostViewed runs.
     */
    public boolean hasNewPost()
    {
        if (mBusy)
            return false;
        if (mLatestPost == null)
            return false;
        if (DEBUG)
            return true;

        PreferenceStore pref = PreferenceStore.withName(mAppContext, "marketEngine");
        String title = pref.getString("latest_post", "");

        return !title.equalsIgnoreCase(mLatestPost.title);
    }

    public boolean havePostSound()
    {
        return (mLatestPost != null && mHaveSoundForPost);
    }

    public void recordPostViewed()
    {
        if (mLatestPost == null || DEBUG)
            return;

        PreferenceStore pref = PreferenceStore.withName(mAppContext, "marketEngine");
        pref.putString("latest_post", mLatestPost.title);

        // Notify the app that they viewed the post.
        Utils.notifyApp(mAppContext, ACTION_READ_POST, null);
    }

    /**
     * Looks through each "<a" tag and returns true as soon as its href value contains ".wna".
     * Adding 2 moves past the current "<a" so the next indexOf finds the following tag.
     */
    private boolean hasArchiveFile(String html)
    {
        if (html == null) {
            return false;
        }

        int start = 0;
        while (true) {
            start = html.indexOf("<a", start);
            if (start < 0) {
                break;
            }

            // Skip past 'href="' to the start of the link
            int hRef = html.indexOf("href=", start) + 6;
            String href = html.substring(hRef, html.indexOf("\"", hRef));
            if (href.contains(".wna"))
                return true;

            start += 2;
        }

        return false;
    }

    /**
     * Any exception while checking counts as the permission not being granted.
     */
    private boolean haveInternetPermission()
    {
        try {
            int result = mAppContext.checkCallingOrSelfPermission("android.permission.INTERNET");
            if (result == PackageManager.PERMISSION_GRANTED)
                return true;
            return false;
        } catch (Exception ex) {
            Log.e(TAG, "Failed to check for INTERNET permission: " + ex.getMessage());
            return false;
        }
    }

    public void requestUpdate()
    {
        requestUpdate(null);
    }

    /**
     * Example: with no stored time, lastRequest is 0, so delta is far above 18 * 3,600,000 =
     * 64,800,000 ms and the method returns true. A request made 17 hours ago gives false.
     */
    public boolean shouldRequestUpdate()
    {
        Log.d(TAG, "shouldRequestUpdate busy: " + mBusy);

        if (mBusy) {
            return false;
        }

        if (DEBUG) {
            return true;
        }

        // If we have no post yet then we should request one.
        if (mLatestPost == null) {
            return true;
        }

        PreferenceStore pref = PreferenceStore.withName(mAppContext, "marketEngine");
        long lastRequest = pref.getLong("last_market_request", 0);
        Calendar now = Calendar.getInstance();
        long current = now.getTimeInMillis();
        long delta  = current - lastRequest;

        // final delay: 18 hours
        long delay = 18 * HOUR_MILLIS;

        return (delta >= delay);
    }

    /**
     * A non-null callback bypasses both the busy check and the 18-hour throttle. Without one, the
     * request runs only when shouldRequestUpdate allows it.
     */
    public void requestUpdate(final MarketLiteClient.ClientCallback<MarketPost> callback)
    {
        if (!shouldRequestUpdate() && callback == null) {
            Log.d(TAG, "Skipping update request, not enough time has passed.");
            return;
        }

        boolean haveInternet = haveInternetPermission();
        if (!haveInternet) {
            Log.e(TAG, "Unable to request update: missing INTERNET permission.");
            if (callback != null) {
                callback.onFailure(new MarketLiteClient.ClientError(MarketLiteClient.ClientError.STATUS_CODE_UNKNOWN, "Error", "Missing INTERNET permission"));
            }
            return;
        }

        // Set before queuing the request, so repeated calls without a callback are refused until a
        // completion handler clears it.
        mBusy = true;
        final MarketLiteClient market = new MarketLiteClient();
        // These handlers run on the main thread, because MarketLiteClient posts its results
        // through a main-looper Handler.
        market.getPostcard(new MarketLiteClient.ClientCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject data) {
                mLatestPost = createMarketPost(data);
                if (mLatestPost == null) {
                    mBusy = false;
                    if (callback != null) {
                        callback.onFailure(new MarketLiteClient.ClientError(MarketLiteClient.ClientError.STATUS_CODE_UNKNOWN, "Warning", "Postcard Unavailable"));
                    }
                    return;
                }

                // Check for scenes matching the post
                if (mLatestPost.uid != null && mLatestPost.uid.length() > 0) {
                    WhiteNoiseDB db = WhiteNoiseDB.sharedInstance();
                    // A post counts as having a sound when at least one stored scene matches its
                    // uid.
                    List<SoundScene> scenes = db.getScenes(mLatestPost.uid);

                    mHaveSoundForPost = (scenes.size() > 0);
                }

                // fetch the image for the post
                market.getImage(mLatestPost.imageLink, new MarketLiteClient.ClientCallback<String>() {
                    @Override
                    public void onSuccess(String data) {
                        mLatestPost.localImagePath = data;

                        mBusy = false;

                        // If we have a local image then we're ready to post.
                        Utils.notifyApp(mAppContext, MarketEngine.ACTION_NEW_POST, null);

                        if (callback != null) {
                            callback.onSuccess(mLatestPost);
                        }
                    }

                    @Override
                    public void onFailure(MarketLiteClient.ClientError error) {
                        Log.e(TAG, "Failed to get image: " + error.message());

                        mBusy = false;

                        Utils.notifyApp(mAppContext, MarketEngine.ACTION_NEW_POST, null);

                        if (callback != null) {
                            callback.onSuccess(mLatestPost);
                        }
                    }
                });
            }

            @Override
            public void onFailure(MarketLiteClient.ClientError error) {
                Log.e(TAG, "Failed to get postcard: " + error.message());

                mBusy = false;
                if (callback != null) {
                    callback.onFailure(error);
                }
            }
        });

        // The timestamp is saved as soon as the request is queued, not when it finishes, so a
        // request that fails still starts the 18-hour wait.
        if (!DEBUG) {
            Calendar now = Calendar.getInstance();
            PreferenceStore pref = PreferenceStore.withName(mAppContext, "marketEngine");
            pref.putLong("last_market_request", now.getTimeInMillis());
        }
    }

    private MarketPost createMarketPost(JSONObject data)
    {
        if (data == null) {
            return null;
        }

        try {
            JSONArray results = data.getJSONArray("Results");
            if (results.length() == 0) {
                Log.e(TAG, "Failed to read postcard results: No Results object.");
                return null;
            }

            JSONObject post = results.getJSONObject(0);

            String uid   = post.getString("Uid");
            String label = post.getString("Label");
            String description = post.getString("Description");
            String imageUrl = post.getString("ImageUrl");
            String slug = post.getString("Slug");

            String baseApiHost = MarketLiteClient.getBestApiHost(mAppContext);
            String url = baseApiHost + "/sound/" + slug + "?id=" + uid;

            MarketPost marketPost = new MarketPost();
            marketPost.uid = uid;
            marketPost.title = label;
            marketPost.description = description;
            marketPost.action = mAppContext.getString(R.string.tap_to_download);
            marketPost.link = url;
            marketPost.imageLink = imageUrl;

            Log.d(TAG,
                    "Title: " + marketPost.title +
                            "\nDescription: " + marketPost.description +
                            "\nLink: " + marketPost.link +
                            "\nImage Link: " + marketPost.imageLink +
                    "\nLocal Image Path: " + marketPost.imageLink);
            return marketPost;
        } catch (Exception ex) {
            Log.e(TAG, "Failed to read postcard results: " + ex.getMessage());
        }

        return null;
    }
}

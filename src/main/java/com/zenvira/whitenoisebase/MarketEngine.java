/*
 * Fetches a blog RSS feed at most once every 18 hours, picks the first post in feed order whose
 * body links a .wna archive, and announces it to the app with a local broadcast. requestUpdate
 * checks shouldRequestUpdate, saves the request time, and hands the URL to a background thread.
 * That thread downloads the feed, parses it into mLatestPost, caches the post's image as a PNG,
 * then calls notifyIfNeeded. mBusy is shared between that thread and callers so that, while a
 * fetch runs, shouldRequestUpdate refuses and no post is reported. The "marketEngine" preferences
 * hold the last request time and the title of the last viewed post, which hasNewPost compares
 * against.
 */
package com.zenvira.whitenoisebase;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;

import com.zenvira.library.Log;
import com.zenvira.library.TBXML;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class MarketEngine
{
    /**
     * Holder for one parsed feed item. Every field starts as an empty string, though imageLink and
     * localImagePath can later be set to null by the parsing helpers.
     */
    public class MarketPost
    {
        public String title = "";
        public String description = "";
        public String link = "";
        public String imageLink = "";
        public String localImagePath = "";
    }

    public static final String TAG = "MarketEngine";
    public static final String ACTION_NEW_POST = "com.zenvira.whitenoisebase.ACTION_NEW_POST";

    /**
     * 3,600,000 ms; shouldRequestUpdate multiplies it by 18 for the minimum gap of 64,800,000 ms.
     */
    public static final long HOUR_MILLIS = 1000 * 60 * 60;

    /**
     * When true, the time gate is skipped, neither the request time nor the viewed title is saved,
     * and any parsed post counts as new.
     */
    public static boolean DEBUG = false;
    private Context mAppContext;
    /**
     * Written by the fetch thread and read by callers on other threads, hence volatile. It is null
     * when no post is pending: none was found, the fetch failed, or the post was already marked
     * viewed.
     */
    private volatile MarketPost mLatestPost;
    /**
     * Set before the fetch thread starts and cleared by that thread when it finishes, so
     * shouldRequestUpdate and hasNewPost return false while a fetch is in flight.
     */
    private volatile boolean mBusy;

    public MarketEngine(Context ctx)
    {
        // Keeps the application context rather than the caller's, so the engine can outlive an
        // activity; every preference, cache and broadcast call goes through it.
        mAppContext = ctx.getApplicationContext();
    }

    public boolean shouldRequestUpdate()
    {
        Log.d(TAG, "shouldRequestUpdate busy: "+mBusy);
        if (mBusy) {
            return false;
        }
        if (DEBUG) return true;

        // Only update if it has been set amount of time since the last check
        SharedPreferences prefs = mAppContext.getSharedPreferences("marketEngine", 0);
        Calendar nowCal = Calendar.getInstance();
        long lastCheckMillis = prefs.getLong("last_market_request", 0);
        // A missing timestamp defaults to 0, so the first check ever passes. After that, a check
        // at 10:00 allows the next one from 04:00 the following day.
        boolean canUpdate = nowCal.getTimeInMillis() - lastCheckMillis >= 18 * HOUR_MILLIS;
        return canUpdate;
    }

    public void requestUpdate()
    {
        if (!shouldRequestUpdate())
        {
            Log.d(TAG, "Skipping update request, not enough time has passed.");
            return;
        }

        // Clears any pending post so hasNewPost stays false until the new fetch produces one.
        mLatestPost = null;

        String url = "http://feeds.example/blog/feed/";
        // Returns after starting the thread and waiting at most 100 ms, so the fetch is normally
        // still running when the timestamp below is written.
        requestUpdateBackground(url);

        if (!DEBUG)
        {
            /*
                    Update when the last request was sent, so data is not requested again
                    until enough time has passed.
             */
            Calendar nowCal = Calendar.getInstance();
            SharedPreferences prefs = mAppContext.getSharedPreferences("marketEngine", 0);
            // Saved whether or not the fetch later succeeds, so a failed fetch is not retried
            // until the next 18-hour window.
            prefs.edit().putLong("last_market_request", nowCal.getTimeInMillis()).commit();
        }
    }

    /**
     * Runs the download and parse on a new thread. The runnable clears mBusy on the
     * failed-request, success and IOException paths.
     */
    private void requestUpdateBackground(final String url)
    {
        Runnable request = new Runnable() {
            @Override
            public void run() {
                mBusy = true;

                // Null when the INTERNET permission is missing or the request fails. mBusy must be
                // cleared on this path, or later requests and hasNewPost calls would keep being
                // refused.
                HttpEntity entity = executeHttpRequest(url);
                if (entity == null) {
                    mBusy = false;
                    return;
                }

                try {
                    InputStream stream = entity.getContent();
                    try {
                        parseInputStream(stream);
                    } finally {
                        stream.close();
                    }
                    // Cleared before notifyIfNeeded because hasNewPost returns false while mBusy
                    // is true.
                    mBusy =false;
                    notifyIfNeeded();
                }  catch (IOException e) {
                    Log.logException(TAG, "Error fetching market feed", e);
                    mBusy =false;
                }
            }
        };

        try
        {
            // Set on the calling thread before start, so a shouldRequestUpdate call right after
            // this method returns already sees the fetch as running.
            mBusy = true;
            Thread thread = new Thread(request);
            thread.start();
            // Waits at most 100 ms. After that the fetch continues on its own thread and reports
            // through the broadcast.
            thread.join(100);
        }
        catch (InterruptedException e)
        {
            Log.e(TAG, "Error joining market request thread: "+e.getMessage());
        }
    }

    private void parseInputStream(InputStream stream)
    {
        try
        {
            StringBuilder builder = new StringBuilder();
            // Lines are appended without their line terminators, so text that spans lines in the
            // feed is joined directly.
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
            String line;
            while ((line = reader.readLine()) != null)
            {
                builder.append(line);
            }

            TBXML feed = new TBXML(builder.toString());

            TBXML.TBXMLElement rootElement = feed.rootXMLElement();
            TBXML.TBXMLElement channelElement = feed.childElement("channel", rootElement);
            // Only the first channel is read; the walk below starts at its first item and follows
            // nextSibling.
            TBXML.TBXMLElement itemElement = feed.childElement("item", channelElement);
            if (itemElement == null)
            {
                Log.d(TAG, "Failed to read feed, no channel items found.");
                return;
            }

            TBXML.TBXMLElement titleElement = null;
            TBXML.TBXMLElement descriptionElement = null;
            TBXML.TBXMLElement linkElement = null;
            TBXML.TBXMLElement dataElement;

            // Walks items in order and stops at the first whose content:encoded body links a .wna
            // file. Items without that element or without such a link are passed over, and if none
            // matches, the title, description and link references stay null.
            do
            {
                dataElement = feed.childElement("content:encoded", itemElement);
                if (dataElement != null)
                {
                    String cData = feed.textForElement(dataElement);
                    if (hasArchiveFile(cData))
                    {
                        // We found our item
                        titleElement = feed.childElement("title", itemElement);
                        descriptionElement = feed.childElement("description", itemElement);
                        linkElement = feed.childElement("link", itemElement);
                        // Re-read so that dataElement points at the matching item's body for the
                        // image fallback below.
                        dataElement = feed.childElement("content:encoded", itemElement);
                        break;
                    }
                    else
                    {
                        Log.d(TAG, "Skipping post that has no sound.");
                    }
                }

                itemElement = itemElement.nextSibling;
            }
            while (itemElement != null);

            // An item missing any of these leaves mLatestPost unchanged, and requestUpdate has
            // already set it to null.
            if (titleElement != null && descriptionElement != null && linkElement != null && dataElement != null)
            {
                mLatestPost = new MarketPost();
                mLatestPost.title = feed.textForElement(titleElement);
                mLatestPost.description = feed.textForElement(descriptionElement);
                mLatestPost.link = feed.textForElement(linkElement);

                // Search for the image tag in the description
                mLatestPost.imageLink = parseImageLink(mLatestPost.description);
                // The description's first img tag wins; the full post body is searched only when
                // the description has none.
                if (mLatestPost.imageLink == null || mLatestPost.imageLink.length() <= 0)
                {
                    String cData = feed.textForElement(dataElement);
                    mLatestPost.imageLink = parseImageLink(cData);
                }

                // Done after the image search because cleaning strips the img tags that
                // parseImageLink needs.
                mLatestPost.description = cleanDescription(mLatestPost.description);
                // Null when there is no image link or when the download or save fails.
                mLatestPost.localImagePath = fetchPhotoIfNeeded(mLatestPost.imageLink);

                Log.d(TAG, "Title: "+mLatestPost.title+"\n" +
                            "Description: "+mLatestPost.description+"\n" +
                            "Link: "+mLatestPost.link + "\n" +
                            "Image Link: "+mLatestPost.imageLink+"\n" +
                            "Local Image Path: "+mLatestPost.localImagePath);
            }

        }
        catch (TBXML.TBXMLException e)
        {
            // Each failure clears mLatestPost, which may already hold a partly filled post, so no
            // post is reported.
            Log.logException(TAG, "Failed to read market feed", e);
            mLatestPost = null;
        }
        catch (IOException e)
        {
            Log.logException(TAG, "Failed to read market feed", e);
            mLatestPost = null;
        }
        catch (NullPointerException e)
        {
            Log.logException(TAG, "Failed to read market feed", e);
            mLatestPost = null;
        }
    }

    /**
     * Scans each "<a" tag for an href value containing ".wna" and returns true at the first match;
     * null input gives false. For <a href="x/rain.wna">, "<a" is at 0 and "href=" at 3, so the
     * value starts at 3+5+1=9 past the opening quote and ends at the next double quote, giving
     * x/rain.wna.
     */
    private boolean hasArchiveFile(String data)
    {
        if (data != null)
        {
            boolean hasArchive = false;
            int index, stringStartIndex;
            String sub;
            int lastIndex = 0;

            while ((index = data.indexOf("<a", lastIndex)) >= 0)
            {
                int hrefIndex = data.indexOf("href=", index);
                // If no later href= or no closing double quote exists, the scan ends and returns
                // false.
                if (hrefIndex < 0) break;
                stringStartIndex = hrefIndex + "href=".length();
                stringStartIndex++;
                int end = data.indexOf("\"", stringStartIndex);
                if (end < 0) break;
                sub = data.substring(stringStartIndex, end);
                if (sub.contains(".wna")) {
                    return true;
                }

                // Moves past this "<a" so the next search finds the following tag.
                lastIndex = index + 2;
            }

            return hasArchive;
        }

        return false;
    }

    /**
     * Returns the double-quoted src value of the first img tag, or null when there is no img tag,
     * no src=" after it, or no closing quote. For example, <p><img src="a.jpg" /></p> gives a.jpg.
     */
    private String parseImageLink(String description)
    {
        // Search for the image tag in the description
        String imageLink = null;
        int index, stringStartIndex, end;
        if ((index = description.indexOf("<img")) >= 0)
        {
            stringStartIndex = index + "<img".length();

            // Now find src
            if ((stringStartIndex = description.indexOf("src=\"", stringStartIndex)) >= 0)
            {
                stringStartIndex += "src=\"".length();
                // Read until first quote
                if ((end = description.indexOf("\"", stringStartIndex)) >= 0)
                {
                    // We should have the link
                    imageLink = description.substring(stringStartIndex, end);
                }
            }
        }
        return imageLink;
    }

    /**
     * Removes every img tag, from "<img" through the next '>', trimming after each cut; an
     * unclosed tag drops everything from "<img" to the end. Html.fromHtml then turns the remaining
     * markup into plain text.
     */
    private String cleanDescription(String description)
    {
        int index, end;
        while (description.contains("<img"))
        {
            if ((index = description.indexOf("<img")) >= 0)
            {
                if ((end = description.indexOf(">", index)) >= 0)
                {
                    description = (description.substring(0, index) + description.substring(end + 1)).trim();
                }
                else
                {
                    description = description.substring(0, index).trim();
                }
            }
        }

        return Html.fromHtml(description).toString();
    }

    private void deleteCachedPhotos()
    {
        File cacheDir = mAppContext.getCacheDir();
        // Matches names whose extension contains jpg or png in all-lowercase or all-uppercase
        // only, so a file such as photo.Png is kept.
        File[] photos = cacheDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                int index = name.lastIndexOf(".");
                if (index >= 0)
                {
                    String suffix = name.substring(index);
                    if (suffix != null && suffix.length() > 0)
                    {
                        if (suffix.contains("jpg") || suffix.contains("png")
                                || suffix.contains("JPG") || suffix.contains("PNG"))
                        {
                            return true;
                        }
                    }
                }
                return false;
            }
        });

        if (photos != null)
        {
            for (File f : photos) {
                Log.d(TAG, "Removing cached photo "+f.getName());
                f.delete();
            }
        }
    }

    /**
     * Called on the fetch thread once parsing finishes. Receivers registered with
     * LocalBroadcastManager for ACTION_NEW_POST get the intent only when hasNewPost is true.
     */
    public void notifyIfNeeded()
    {
        if (hasNewPost()) {
            LocalBroadcastManager bm = LocalBroadcastManager.getInstance(mAppContext);
            bm.sendBroadcast(new Intent(ACTION_NEW_POST));
        }
    }

    /**
     * Reads the whole response body into a BufferedHttpEntity so it stays readable after the
     * finally block shuts down the connection manager. Returns null without the INTERNET
     * permission, or on a protocol or I/O error.
     */
    private HttpEntity executeHttpRequest(String url)
    {
        try
        {
            // make sure internet permission is enabled
            if (mAppContext.checkCallingOrSelfPermission(Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED)
            {
                Log.e(TAG, "Unable to execute http request: missing android.permission.INTERNET");
                return null;
            }

            Log.d(TAG, "Executing http request for: "+url);
            HttpClient client = new DefaultHttpClient();
            try
            {
                HttpGet httpGet = new HttpGet(url);
                HttpResponse response = client.execute(httpGet);
                HttpEntity entity = response.getEntity();
                Log.d(TAG, "Received response for request with content length: "+entity.getContentLength());
                return new BufferedHttpEntity(entity);
            }
            finally
            {
                // Runs after the body is buffered above, so closing the connections does not cut
                // off the returned content.
                client.getConnectionManager().shutdown();
            }
        }
        catch (ClientProtocolException e)
        {
            Log.logException(TAG, "Error executing request", e);
            return null;
        }
        catch (IOException e)
        {
            Log.logException(TAG, "Error executing request", e);
            return null;
        }
    }

    /**
     * Maps an image URL to a PNG in the cache directory and reuses the file if it exists.
     * Otherwise it clears cached photos, then downloads, decodes and re-encodes the image. Returns
     * the absolute path, or null for an empty link, a failed request, an undecodable image or a
     * failed write.
     */
    public String fetchPhotoIfNeeded(String imageLink)
    {
        if (imageLink == null || imageLink.length() <= 0){
            return null;
        }

        String filename = imageLink.substring(imageLink.lastIndexOf("/")+1);
        int index = filename.lastIndexOf(".");
        if (index >= 0)
        {
            filename = filename.substring(0, index);
        }
        filename += ".png";

        String localPath = getPhotoPath(filename);
        File photoFile = new File(localPath);
        if (photoFile.exists())
        {
            return photoFile.getAbsolutePath();
        }
        else
        {
            // Removes every cached jpg or png first, so after a successful save the cache holds
            // only this post's image.
            deleteCachedPhotos();

            HttpEntity entity = executeHttpRequest(imageLink);
            if (entity == null) {
                return null;
            }

            try
            {
                BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
                // A body whose length is not positive skips the save and falls through to the
                // final return of null.
                if (bufHttpEntity.getContentLength() > 0)
                {
                    // Save this photo
                    InputStream photoInput = bufHttpEntity.getContent();
                    Bitmap photoBitmap = BitmapFactory.decodeStream(photoInput);
                    photoInput.close();
                    if (photoBitmap != null)
                    {
                        FileOutputStream photoStream = new FileOutputStream(photoFile);
                        boolean result = photoBitmap.compress(Bitmap.CompressFormat.PNG, 60, photoStream);
                        photoStream.close();
                        if (result)
                        {
                            Log.d(TAG, "Saved photo to: "+photoFile.getAbsolutePath());
                            return photoFile.getAbsolutePath();
                        }
                        else
                        {
                            Log.d(TAG, "Failed to save photo.");
                            return null;
                        }
                    }
                    else
                    {
                        Log.d(TAG, "Failed to retrieve photo.");
                        return null;
                    }
                }
            }
            catch (IOException e)
            {
                Log.logException(TAG, "Failed to save photo", e);
                return null;
            }


        }

        return null;
    }

    private String getPhotoPath(String filename)
    {
        String path = mAppContext.getCacheDir().getAbsolutePath();
        return path + File.separator + filename;
    }

    /**
     * A post counts as new only when no fetch is running and its title differs, ignoring case,
     * from the title stored by recordPostViewed. In DEBUG mode any parsed post counts.
     */
    public boolean hasNewPost()
    {
        if (mBusy) return false;
        if (DEBUG && mLatestPost != null) return true;

        if (mLatestPost != null)
        {
            SharedPreferences prefs = mAppContext.getSharedPreferences("marketEngine", 0);
            String latestPostTitle = prefs.getString("latest_post", "");
            if (latestPostTitle.equalsIgnoreCase(mLatestPost.title))
            {
                return false;
            }
            else
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Saves the pending post's title so hasNewPost rejects the same post after later fetches, then
     * clears the post. The title is not saved in DEBUG mode.
     */
    public void recordPostViewed()
    {
        if (mLatestPost != null)
        {
            if (!DEBUG)
            {
                SharedPreferences prefs = mAppContext.getSharedPreferences("marketEngine", 0);
                prefs.edit().putString("latest_post", mLatestPost.title).commit();
            }

            mLatestPost = null;
        }
    }

    /**
     * Null while no post is pending. During a fetch it may still be null or only partly filled.
     */
    public MarketPost getLatestPost() {
        return mLatestPost;
    }
}

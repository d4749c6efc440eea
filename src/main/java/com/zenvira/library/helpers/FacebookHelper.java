/*
 * Keeps one shared helper that stores a pending text or image post, or a pending story bundle,
 * together with a listener, all in static fields. The process methods take that pending data,
 * clear it, and hand it to postImage, postMessage or showDialog. Results come back through two
 * handlers, which call the stored listener according to the message code. The story keys name the
 * entries of a story bundle.
 */
package com.zenvira.library.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public class FacebookHelper {

    public static final String TAG = "FacebookHelper";
    private static FacebookHelper mSharedHelper;

    /**
     * These are static, so pending data outlives any one activity and is shared by every instance.
     */
    private static String tmpMessage;
    private static Bitmap tmpImage;
    /**
     * A single listener slot serves both posts and stories, so clearing either kind also drops the
     * other's listener.
     */
    private static FacebookPostListener tmpListener;
    private static Bundle tmpStory;

    private static class PostHandler extends Handler {
        public void handleMessage(Message msg) {

            // A code of 0 means success; any other code is a failure whose obj is cast to String
            // as the message.
            if (msg.what == 0) {


                if (tmpListener != null)
                    tmpListener.onPostSuccess();

            } else {
                if (tmpListener != null)
                    tmpListener.onPostFailed((String)msg.obj);
            }

            // The post is finished either way, so drop the pending data.
            tmpMessage = null;
            // The pending story is left untouched here.
            tmpImage = null;
            tmpListener = null;
        }
    }

    private static class AuthHandler extends Handler {
        public void handleMessage(Message msg) {
            int authResult = msg.what;

            // Only -1 is handled, and it reports an error without clearing the pending data; other
            // codes are ignored.
            switch(authResult) {
                case -1: {
                    if (tmpListener != null)
                        tmpListener.onPostError((String)msg.obj);
                    break;
                }
            }
        }
    }

    private boolean mBusy;
    private Activity mContext;
    /**
     * A Handler built with no Looper binds to the constructing thread's Looper, so the helper must
     * first be created on a thread that has one, such as the main thread.
     */
    private PostHandler mPostHandler = new PostHandler();
    private AuthHandler mAuthHandler = new AuthHandler();

    public static final String SHARE_PREFS = "WNSocialPrefs";
    public static final String STORY_PICTURE_KEY = "picture";
    public static final String STORY_DESCRIPTION_KEY = "description";
    public static final String STORY_NAME_KEY = "name";
    public static final String STORY_CAPTION_KEY = "caption";
    public static final String STORY_LINK_KEY = "link";
    public static final String STORY_RAWPICTURE_KEY = "rawpicture";

    public static boolean isFacebookAppInstalled(Context context) {
        boolean retValue = false;
        try {
            // Lookup throws when the package is absent; the catch turns that into false.
            ApplicationInfo info = context.getPackageManager().getApplicationInfo("com.facebook.katana", 0);
            retValue = (info != null);
        } catch (Exception ex) {
        }

        return retValue;
    }

    /**
     * Lazily created under the class lock, so concurrent first calls get the same instance.
     */
    public static synchronized FacebookHelper sharedHelper() {
        if (mSharedHelper == null)
            mSharedHelper = new FacebookHelper();

        return mSharedHelper;
    }

    protected FacebookHelper() {
    }

    public interface FacebookPostListener {
        public void onPostStarted();
        public void onPostSuccess();
        public void onPostFailed(String msg);
        public void onPostError(String msg);
    }

    public void clearPendingPost() {
        tmpMessage = null;
        tmpImage = null;
        tmpListener = null;
    }

    public void clearPendingStory() {
        tmpStory = null;
        tmpListener = null;
    }

    public boolean hasPendingPost() {
        // An image alone still counts as pending, yet processPendingPost needs a message and
        // discards an image-only post.
        return (tmpMessage != null || tmpImage != null);
    }

    public boolean hasPendingStory() {
        return (tmpStory != null);
    }

    public void init(Activity context, String appID) {
        mContext = context;
        // The session is opened without login UI before commonInit runs.
        openSession(mContext, false);
        commonInit();
    }

    public void processPendingPost() {
        if (hasPendingPost()) {
            String msg = tmpMessage;
            Bitmap bitmap = tmpImage;
            FacebookPostListener listener = tmpListener;

            // Fields are cleared before posting, so anything the post methods store as pending is
            // kept rather than wiped.
            tmpMessage = null;
            tmpImage = null;
            tmpListener = null;

            if (msg != null && bitmap != null)
                postImage(msg, bitmap, listener);
            else if  (msg != null)
                postMessage(msg, listener);
        }
    }

    public void processPendingStory() {
        if (hasPendingStory()) {
            FacebookPostListener listener = tmpListener;
            Bundle story = tmpStory;

            tmpStory = null;
            tmpListener = null;

            // The story is cleared before the dialog is shown, so a second call will not show it
            // again.
            showDialog(story, listener);
        }
    }

    /**
     * Only the activity is replaced; no session is reopened.
     */
    public void setActivity(Activity context) {
        mContext = context;
    }

    private void commonInit() {

    }

    public static void reportAppInstall(Context context, String appId) {

    }

    public void openSession(Activity context, boolean loginUI) {

    }

    public boolean handleOnActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    public boolean isAuthorized() {
        return false;
    }

    public void logout() {
    }


//region     Posting
    public void requestPublishPermission() {

    }

    public boolean canPublish() {
        return false;
    }

    public void showDialog(Bundle story, FacebookPostListener handler) {

    }

    public void postImage(String message, Bitmap image, FacebookPostListener handler) {

    }

    public void postMessage(String message, FacebookPostListener handler) {

    }

    public void closeSession() {
    }
//endregion
}

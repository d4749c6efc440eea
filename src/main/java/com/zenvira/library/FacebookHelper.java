/*
 * Wraps a Facebook SDK session in one shared helper that logs in, asks for publish permission, and
 * posts a status, a photo with a caption, or a feed dialog story. If a post or story is asked for
 * before the session is open or can publish, its inputs are parked in static fields and a login or
 * permission request starts. The status callbacks then replay the parked request once the session
 * reaches an opened state. Request results go through PostHandler or AuthHandler to the caller's
 * listener, and mBusy turns away new requests while one is in flight. init must run with an
 * Activity before any posting.
 */
package com.zenvira.library;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.facebook.AccessToken;
import com.facebook.AppEventsLogger;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionDefaultAudience;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.widget.WebDialog;

import java.util.ArrayList;
import java.util.List;

public class FacebookHelper {
	
	public static final String TAG = "FacebookHelper";
	
	public interface FacebookPostListener
	{
		public void onPostStarted();
		public void onPostSuccess();
		public void onPostFailed(String message);
		public void onPostError(String errorMessage);
	}

	/**
	 * Created lazily by sharedHelper. Its Handler fields bind to the Looper of the thread that
	 * first calls sharedHelper, so listener callbacks run on that thread.
	 */
	private static FacebookHelper mSharedHelper = null;
	/**
	 * Set by init or setActivity. It is used for the preferences, the publish permission request
	 * and the feed dialog, so it must be an Activity that is still alive when those run.
	 */
	private Activity mContext;
	private PostHandler mPostHandler = new PostHandler();
	private AuthHandler mAuthHandler = new AuthHandler();

	/**
	 * Set just before a request or dialog is dispatched and cleared in its completion callback.
	 * While it is true, postMessage, postImage and showDialog return without touching the
	 * listener.
	 */
	private boolean mBusy;
	
	/**
	 * These static fields hold the parked request until an auth callback replays or clears it.
	 * tmpListener is shared by the pending post and the pending story.
	 */
	private static String tmpMessage = null;
	private static Bitmap tmpImage = null;
	private static FacebookPostListener tmpListener = null;
	private static Bundle tmpStory = null;

	/**
	 * Restores a token saved under fbAccessToken, opens a new Session with it and makes that the
	 * active session. It then writes null, which removes the key, so the saved token is used only
	 * once. init calls this after openSession, so a restored session replaces whatever openSession
	 * made active.
	 */
	private void commonInit()
	{
		SharedPreferences prefs = mContext.getSharedPreferences(SHARE_PREFS, Context.MODE_PRIVATE);
		String accessToken = prefs.getString("fbAccessToken", null);
		if (accessToken != null)
		{
			AccessToken newToken = AccessToken.createFromExistingAccessToken(accessToken, null, null, null, null);
			Session session = new Session(mContext);
			session.open(newToken, null);
			Session.setActiveSession(session);
			prefs.edit().putString("fbAccessToken", null).commit();
		}
	}
	
	/**
	 * Synchronized so that two threads cannot each create an instance on first use.
	 */
	public static synchronized FacebookHelper sharedHelper()
	{
		if (mSharedHelper == null)
		{
			mSharedHelper = new FacebookHelper();
		}
		return mSharedHelper;
	}
	
	protected FacebookHelper()
	{
	}
	
	/**
	 * Passing allowLogin false opens only a cached session and shows no login UI. No status
	 * callback is attached in that case, so nothing is replayed here.
	 */
	public void init(Activity context, String fbAppId)
	{
		this.mContext = context;

		openSession(mContext, false);
		
		commonInit();
	}
	
	private static class PostHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// what 0 means success. Any other value is a failure, with the error text in obj.
			// After either, the parked post is cleared, but tmpStory is left as it is.
			if (msg.what == 0)
			{
				if (tmpListener != null)
				{
					tmpListener.onPostSuccess();
				}
			}
			else
			{
				if (tmpListener != null)
				{
					tmpListener.onPostFailed((String)msg.obj);
				}
			}
			
			tmpMessage = null;
			tmpImage = null;
			tmpListener = null;
		}
	}
	
	/**
	 * Passes what -1 to onPostError only if a listener was set when the error was reported.
	 */
	private static class AuthHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			FacebookPostListener listener = (FacebookPostListener)msg.obj;
			if (listener != null && msg.what == -1)
			{
				// The listener travels in msg.obj because the senders clear tmpListener right
				// after sending, before this runs.
				listener.onPostError(msg.getData().getString("error"));
			}
		}
	}
	
	public void postMessage(String message, FacebookPostListener listener)
	{
		// A rejected call gets no listener callback at all.
		if (mBusy)
		{
			// Currently processing another request so ignore
			Log.d(TAG, "Facebook is busy processing another request.");
			return;
		}

		// Remember for later
		tmpMessage = message;
		tmpListener = listener;

		if (!isAuthorized())
		{
			Log.d(TAG, "Facebook is not authorized. Requesting basic permissions.");

			// Once login succeeds, the replay comes back here. It may then take the
			// publish-permission branch as a second step before the post is sent.
			openSession(mContext, true);
		}
		else if (!canPublish())
		{
			Log.d(TAG, "Facebook is not authorized for publish. Requesting publish permissions.");

			requestPublishPermission();
		}
		else
		{
			mBusy = true;

			final Request postReq = Request.newStatusUpdateRequest(Session.getActiveSession(), message, new Request.Callback() {

				@Override
				public void onCompleted(Response response) 
				{
					// Cleared before the result is forwarded, so the listener may start a new post
					// from onPostSuccess or onPostFailed.
					mBusy = false;

					FacebookRequestError error = response.getError();
					if (error != null)
					{
						Log.d(TAG, "Facebook error: " + error.getErrorMessage());
						Message msg = mPostHandler.obtainMessage();
						msg.what = -1;
						msg.obj = error.getErrorMessage();
						mPostHandler.sendMessage(msg);
					}
					else
					{
						mPostHandler.sendEmptyMessage(0);
					}
				}
			});

			RequestAsyncTask task = new RequestAsyncTask(postReq);
			task.execute();
			
			// Called right after the task is queued. The completion callback, and with it success
			// or failure, always arrives later.
			if (tmpListener != null)
			{
				tmpListener.onPostStarted();
			}
		}
	}
	
	/**
	 * Same flow as postMessage. A pending post is replayed as an image whenever the bitmap is set.
	 */
	public void postImage(String message, Bitmap bm, FacebookPostListener listener)
	{
		if (mBusy)
		{
			// Currently processing another request so ignore
			Log.d(TAG, "Facebook is busy processing another request.");
			return;
		}

		// Remember for later
		tmpMessage = message;
		tmpImage = bm;
		tmpListener = listener;

		if (!isAuthorized())
		{
			Log.d(TAG, "Facebook is not authorized. Requesting basic permissions.");

			openSession(mContext, true);
		}
		else if (!canPublish())
		{
			Log.d(TAG, "Facebook is not authorized for publish. Requesting publish permissions.");

			requestPublishPermission();
		}
		else
		{
			mBusy = true;

			final Request postReq = Request.newUploadPhotoRequest(Session.getActiveSession(), bm, new Request.Callback() {

				@Override
				public void onCompleted(Response response) 
				{
					FacebookRequestError error = response.getError();
					if (error != null)
					{
						mBusy = false;
						Log.d(TAG, "Facebook error: " + error.getErrorMessage());
						Message msg = mPostHandler.obtainMessage();
						msg.what = -1;
						msg.obj = error.getErrorMessage();
						mPostHandler.sendMessage(msg);
					}
					else
					{
						mBusy = false;
						mPostHandler.sendEmptyMessage(0);
					}
				}
			});

			// Adds the text as the photo's "message" parameter, so it becomes the photo caption
			// rather than a separate status.
			Bundle postParams = postReq.getParameters();
			postParams.putString("message", message);			
			postReq.setParameters(postParams);

			// post the request
			RequestAsyncTask task = new RequestAsyncTask(postReq);
			task.execute();
			
			if (tmpListener != null)
			{
				tmpListener.onPostStarted();
			}
		}
	}
	
	public static final String STORY_RAWPICTURE_KEY = "rawpicture";
	public static final String STORY_LINK_KEY = "link";
	public static final String STORY_PICTURE_KEY = "picture";
	public static final String STORY_DESCRIPTION_KEY = "description";
	public static final String STORY_CAPTION_KEY = "caption";
	public static final String STORY_NAME_KEY = "name";
	
	/**
	 * Needs only an open session, not publish permission. A busy call returns silently.
	 */
	public void showDialog(Bundle extras, FacebookPostListener listener)
	{
		if (mBusy)
		{
			return;
		}
		
		tmpListener = listener;
		tmpStory = extras;
		
		if (!isAuthorized())
		{
			// Need to be logged in for this to work
			openSession(mContext, true);
		}
		else
		{
			mBusy = true;
		
			String name = "";
			String description = "";
			String caption = "";
			String link = "";
			String picture = "";
			
			// The empty defaults apply only when extras is null. With a Bundle present, any key
			// that is missing gives null instead.
			if (extras != null)
			{
				name = extras.getString(STORY_NAME_KEY);
				description = extras.getString(STORY_DESCRIPTION_KEY);
				caption = extras.getString(STORY_CAPTION_KEY);
				link = extras.getString(STORY_LINK_KEY);
				picture = extras.getString(STORY_PICTURE_KEY);
			}

			WebDialog.FeedDialogBuilder feedDialogBuilder = new WebDialog.FeedDialogBuilder(mContext, Session.getActiveSession());
			feedDialogBuilder.setName(name);
			feedDialogBuilder.setCaption(caption);
			feedDialogBuilder.setDescription(description);
			feedDialogBuilder.setLink(link);
			feedDialogBuilder.setPicture(picture);
			feedDialogBuilder.setOnCompleteListener(new WebDialog.OnCompleteListener() {

				@Override
				public void onComplete(Bundle values, FacebookException error) 
				{
					mBusy = false;

					if (error == null)
					{
						// A missing post_id with no error means the user dismissed the dialog.
						// Neither cancel path calls the listener.
						final String postId = values.getString("post_id");
						if (postId != null)
						{
							Log.d(TAG, "Facebook message successfully sent");
							if (tmpListener != null)
							{
								tmpListener.onPostSuccess();
							}
						} 
						else 
						{
							Log.d(TAG, "Facebook message cancelled by user pressing cancel button");
						}
					}
					else if (error instanceof FacebookOperationCanceledException) 
					{
						Log.d(TAG, "Facebook message cancelled by user pressing close button");
					} 
					else 
					{
						Log.d(TAG, "Facebook message network error");
						if (tmpListener != null)
						{
							tmpListener.onPostFailed(error.getMessage());
						}
					}

					// Runs on every outcome and also drops tmpListener.
					clearPendingStory();
				}
			});

			WebDialog dialog = feedDialogBuilder.build();
			dialog.show();
		}
	}
	
	public boolean isAuthorized()
	{
		Session session = Session.getActiveSession();
		if (session != null && session.isOpened())
		{
			return true;
		}
		
		return false;
	}
	
	/**
	 * Creates a Session for the Activity if none is active, then lets the SDK open it. The replay
	 * callback is attached only when allowLogin is true.
	 */
	public void openSession(Activity currentActivity, final boolean allowLogin)
	{
		Log.d(TAG, "Facebook: openSession allowLogin: " + allowLogin + " busy: " + mBusy);

		Session session = Session.getActiveSession();
		if (session == null)
		{
			session = new Session(currentActivity);
			Session.setActiveSession(session);
		}
		
		Session.StatusCallback callback = null;
		if (allowLogin)
		{
			callback = new Session.StatusCallback() {

				@Override
				public void call(Session session,
						SessionState state,
						Exception exception) 
				{
					Log.d(TAG, "Facebook: openSession with state: " + state);

					if (exception != null)
					{
						Log.d(TAG, "Facebook: openSession failed: " + exception.getMessage());

						String errorMsg = exception.getMessage();
						Message msg = mAuthHandler.obtainMessage();
						msg.what = -1;
						// tmpListener is captured before clearPendingPost and clearPendingStory
						// null it below.
						msg.obj = tmpListener;
						msg.getData().putString("error", errorMsg);
						mAuthHandler.sendMessage(msg);
						
						clearPendingPost();
				        clearPendingStory();
					}

					// Both replays are tried. Each one does something only if its own request is
					// still parked.
					if (exception == null && allowLogin && (state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED))
					{
						processPendingPost();
						processPendingStory();
					}
				}
			};
		}
		
		Session.openActiveSession(currentActivity, allowLogin, callback);
	}
	
	/**
	 * Does nothing when no session is active, and the parked post then stays parked. It asks for
	 * publish_actions with a friends-only default audience, and single sign-on falls back to a web
	 * login.
	 */
	public void requestPublishPermission()
	{		
		Session session = Session.getActiveSession();
		if (session != null)
		{
			List<String> permissions = new ArrayList<String>();
			permissions.add("publish_actions");

			Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(mContext, permissions);
			newPermissionsRequest.setDefaultAudience(SessionDefaultAudience.FRIENDS);
			newPermissionsRequest.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);
			newPermissionsRequest.setCallback(new Session.StatusCallback() {

				@Override
				public void call(Session session, SessionState state, Exception exception) {
					
					if (exception != null)
					{
						Log.d(TAG, "Facebook: requestPublishPermission failed: " + exception.getMessage());
						
						String errorMsg = exception.getMessage();
						Message msg = mAuthHandler.obtainMessage();
						msg.what = -1;
						msg.obj = tmpListener;
						msg.getData().putString("error", errorMsg);
						mAuthHandler.sendMessage(msg);
						
						clearPendingPost();
					}		
					else
					{
						Log.d(TAG, "Request publish permission succeeded: " + session);

						// A success callback without publish_actions granted (for example, the
						// user declined) leaves the post parked rather than replaying it.
						if (canPublish())
						{
							processPendingPost();
						}
					}
				}
			});

			session.requestNewPublishPermissions(newPermissionsRequest);
		}
	}
	
	public boolean canPublish()
	{
		Session session = Session.getActiveSession();
		if (session != null)
		{
			// Publishing is allowed only when the granted permission list contains
			// publish_actions.
			return session.getPermissions().contains("publish_actions");
		}
		
		return false;
	}
	
	public void closeSession()
	{
		Session session = Session.getActiveSession();
		if (session != null)
		{
			// Closes the session but keeps the cached token, unlike logout.
			session.close();
		}
	}
	
	public void logout()
	{
		Session session = Session.getActiveSession();
		if (session != null)
		{
			// Clears the cached token and the active session. isAuthorized then returns false, and
			// the next openSession builds a fresh Session.
			session.closeAndClearTokenInformation();
			Session.setActiveSession(null);
		}
	}
	
	public boolean handleOnActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data)
	{
		Session session = Session.getActiveSession();
		if (session != null)
		{
			// Returns false when there is no active session. Otherwise it returns the session's
			// own answer for this result.
			return session.onActivityResult(currentActivity, requestCode, resultCode, data);
		}
		
		return false;
	}
	
	public void setActivity(Activity activity)
	{
		mContext = activity;
	}
	
	/**
	 * Skips activation when either argument is null.
	 */
	public static void reportAppInstall(Context context, String appId)
	{
		if (context == null || appId == null)
		{
			return;
		}
		
		AppEventsLogger.activateApp(context, appId);
	}
	
	/**
	 * An image takes precedence over text-only. The fields are copied and nulled first because
	 * postImage and postMessage park them again themselves.
	 */
	public void processPendingPost()
    {
        if (hasPendingPost())
        {
        	String tmpMessageBackup = tmpMessage;
        	Bitmap tmpImageBackup = tmpImage;
        	FacebookPostListener tmpListenerBackup = tmpListener;
        	
        	tmpMessage = null;
        	tmpImage = null;
        	tmpListener = null;
        	
        	if (tmpImageBackup != null)
        	{
        		postImage(tmpMessageBackup, tmpImageBackup, tmpListenerBackup);
        	}
        	else if (tmpMessageBackup != null)
        	{
        		postMessage(tmpMessageBackup, tmpListenerBackup);
        	}
        }
    }
    
    public boolean hasPendingPost()
    {
    	// A listener with no message or image does not count as pending.
    	return (tmpMessage != null || tmpImage != null);
    }
    
    public void clearPendingPost()
    {
    	tmpMessage = null;
    	tmpImage = null;
    	tmpListener = null;
    }
    
    public void processPendingStory()
    {
        if (hasPendingStory())
        {
        	FacebookPostListener tmpListenerBackup = tmpListener;
        	// Cleared before showDialog, which parks both again if it still has to log in.
        	Bundle tmpStoryBackup = tmpStory;
        	
        	tmpStory = null;
        	tmpListener = null;
        	
        	showDialog(tmpStoryBackup, tmpListenerBackup);
        }
    }
    
    public boolean hasPendingStory()
    {
    	return (tmpStory != null);
    }
    
    public void clearPendingStory()
    {
    	tmpStory = null;
    	tmpListener = null;
    }
	
	/**
	 * Name of the private preferences file that commonInit reads the saved token from.
	 */
	public static final String SHARE_PREFS = "WNSocialPrefs";
}

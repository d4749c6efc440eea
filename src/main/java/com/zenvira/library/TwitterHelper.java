/*
 * Posts text or an image with text to Twitter through one shared twitter4j-backed helper, and
 * separately finds an installed Twitter client app for a plain share intent. init stores the
 * consumer credentials and activity, then commonInit restores any saved access token from shared
 * preferences. A post call stores its message, image path and listener; without an access token it
 * calls showAuthorize instead, which fetches a request token on a background thread and starts
 * TwitterAuthActivity for a result. The host activity must pass that result to
 * handleTwitterCallback, which exchanges the verifier for an access token, saves it and resumes
 * the stored post. Background threads report back through Handlers built on the calling thread, so
 * post and auth calls need a thread with a Looper.
 */
package com.zenvira.library;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.util.List;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.media.ImageUploadFactory;
import twitter4j.media.MediaProvider;

public class TwitterHelper {
	
	public final static String TAG = "TwitterHelper";
	public final static String SHARE_PREFS = "WNSocialPrefs";
	/**
	 * Passed to startActivityForResult in showAuthorize; handleTwitterCallback does not check it,
	 * so the host activity must compare it before forwarding.
	 */
	public final static int REQUEST_CODE = 101;
	
	private String mConsumerKey;
	private String mConsumerSecret;
	private String mCallbackURL;
	/**
	 * Set when a post worker starts and cleared when its Handler runs; while set, further post
	 * calls are dropped with a log line and their listener gets no callback.
	 */
	private boolean mBusy;
	/**
	 * Used for preferences, the progress dialog and launching the auth activity, so init or
	 * setActivity must set it before any of those calls.
	 */
	private Activity mContext;
	
	private Twitter mTwitter;
	private RequestToken mReqToken;
	private String mAccessTokenSecret;
	private String mAccessTokenRaw;
	private AccessToken mAccessToken;
	private Thread mWorker;
	
	private Thread mAuthThread;
	
	private static TwitterHelper mSharedHelper;
	/**
	 * Synchronized so two threads calling at once cannot each create an instance.
	 */
	public static synchronized TwitterHelper sharedHelper() {
		if(mSharedHelper == null) {
			mSharedHelper = new TwitterHelper();
		}
		return mSharedHelper;
	}
	
	// pending post, kept while authorization is in progress
	private String tmpMessage;
	private String tmpImagePath;
	private TwitterPostListener tmpListener;

	protected TwitterHelper() 
	{
		try
		{
			// If this throws, mTwitter stays null and init, both post methods and showAuthorize do
			// nothing.
			mTwitter = new TwitterFactory().getInstance();
		}
		catch(Exception ex)
		{
			Log.e(TAG, "TwitterFactory failed initialization: " + ex.getMessage());
			mTwitter = null;
		}
	}

	private void commonInit() 
	{
		if(mTwitter != null) {
			SharedPreferences prefs = mContext.getSharedPreferences(SHARE_PREFS, Context.MODE_PRIVATE);
			mAccessTokenRaw = prefs.getString("twitterAccessToken", null);
			mAccessTokenSecret = prefs.getString("twitterAccessTokenSecret", null);

			// Restores the token only when both values were saved; otherwise mAccessToken keeps
			// its old value, null at first, so isAuthorized stays false.
			if(mAccessTokenRaw != null && mAccessTokenSecret != null) {
				mAccessToken = new AccessToken(mAccessTokenRaw, mAccessTokenSecret);
				mTwitter.setOAuthAccessToken(mAccessToken);
			}
		}
	}

	public void init(Activity activity, String consumerKey,
			String consumerSecret, String callbackURL) 
	{
		if(mTwitter != null) 
		{
			this.mConsumerKey = consumerKey;
			this.mConsumerSecret = consumerSecret;
			this.mContext = activity;
			this.mCallbackURL = callbackURL;

			try {
				// twitter4j throws IllegalStateException when a consumer pair is already set, as
				// on a second init; catching it lets commonInit still run.
				mTwitter.setOAuthConsumer(mConsumerKey, mConsumerSecret);
			} catch(IllegalStateException e) {
				Log.w(TAG, "Twitter illegal state exception: " + e.getMessage());
			}
			commonInit();
		}
	}
	
	public void postMessage(String message, TwitterPostListener listener) {
		if(mTwitter != null) {
			if(mBusy) {
				Log.d(TAG, "Twitter is busy processing another request.");
			}else {
				// Stored before the authorization check so handleTwitterCallback can replay this
				// post once a token exists.
				tmpMessage = message;
				tmpImagePath = null;
				tmpListener = listener;

				if(!isAuthorized()) {
					showAuthorize();
				}else {
					mBusy = true;
					// Built on the calling thread, so listener callbacks run there; what 0 means
					// success, and any other value carries the error text in obj.
					final Handler postHandler = new Handler() {
						@Override
						public void handleMessage(Message msg) {
							mBusy = false;
							if(tmpListener != null) {
								if(msg.what == 0) {
									tmpListener.onPostSucceed();
								}else {
									tmpListener.onPostFailed((String)msg.obj);
								}
							}
							// Cleared so a later authorization callback cannot replay a post that
							// already finished.
							tmpMessage = null;
							tmpImagePath = null;
							tmpListener = null;
							
							try {
								// The worker has already sent its message, so this join only waits
								// for run to return.
								mWorker.join();
							} catch (InterruptedException e) {
								Log.d(TAG, "Error joining worker thread: " + e.getMessage());
							}
							mWorker = null;
						}
					};

					mWorker = new Thread(new Runnable() {
						public void run() {
							try {
								mTwitter.updateStatus(message);
								postHandler.sendEmptyMessage(0);
							} catch (TwitterException e) {
								Log.e(TAG, "Error updating twitter feed: " + e.getMessage());
								Message msg = postHandler.obtainMessage();
								msg.what = -1;
								msg.obj = e.getErrorMessage();
								postHandler.sendMessage(msg);
							}
						}
					});

					mWorker.start();

					// notify the listener that we've started the request.
					if(tmpListener != null) tmpListener.onPostStarted();
				}
			}
		}
	}
	
	public void postImage(final String path, final String message, TwitterPostListener listener) {
		if(mTwitter != null) {
			if(mBusy) {
				Log.d(TAG, "Twitter is busy processing another request.");
			}else {
				tmpMessage = message;
				tmpImagePath = path;
				tmpListener = listener;
				
				if(!isAuthorized()) {
					showAuthorize();
				}else {
					mBusy = true;
					
					
					final Handler postHandler = new Handler() {
						@Override
						public void handleMessage(Message msg) {
							mBusy = false;
							if(tmpListener != null) {
								if(msg.what == 0) {
									tmpListener.onPostSucceed();
								}else {
									tmpListener.onPostFailed((String)msg.obj);
								}
							}
							tmpMessage = null;
							tmpImagePath = null;
							tmpListener = null;
							
							try {
								mWorker.join();
							} catch (InterruptedException e) {
								Log.d(TAG, "Error joining worker thread: " + e.getMessage());
							} catch (NullPointerException e) {
								Log.d(TAG, "worker thread no longer exists, unable to join.");
							}
							mWorker = null;
						}
					};
					

					mWorker = new Thread(new Runnable() {
						public void run() {
							try {
								ImageUploadFactory fact = new ImageUploadFactory();
								// Uploads the file with the account's authorization and prefixes
								// the returned text to the message, so a result R with message
								// "Hi" posts "R Hi".
								String result = fact.getInstance(MediaProvider.IMG_LY, mTwitter.getAuthorization()).upload(new File(tmpImagePath));
								
								// once we have the result we can do another update with the new image.
								if(result != null) {
									String newMessage = result + " " + tmpMessage;
									mTwitter.updateStatus(newMessage);
									postHandler.sendEmptyMessage(0);
								}else {
									Message msg = postHandler.obtainMessage();
									msg.what = -1;
									msg.obj = "Image upload failed.";
									postHandler.sendMessage(msg);
								}
								
								
							} catch (TwitterException e) {
								Log.e(TAG, "Error updating twitter feed: " + e.getMessage());
								Message msg = postHandler.obtainMessage();
								msg.what = -1;
								msg.obj = e.getErrorMessage();
								postHandler.sendMessage(msg);
							}
						}
					});
					
					mWorker.start();
					if(tmpListener != null) tmpListener.onPostStarted();
					
				}
			}
		}
	}
	
	/** 
	 * Check if there is a twitter client installed.
	 * @param ctx The context
	 * @return Returns true if a known twitter client is installed, false otherwise.
	 */
	public static boolean hasTwitterClient(Context ctx) {
		// The message is irrelevant here; only whether any listed package matches is used.
		Intent i = createTwitterIntent(ctx, "");
		return i != null;
	}
	
	public static Intent createTwitterIntent(Context ctx, String message) {
		// The outer loop runs over this list, so an earlier entry wins whatever order the package
		// manager returns; matching is by prefix, so longer package names starting with an entry
		// also match.
		String[] twitterApps = {  
				"com.twitter.android", // official  
				"com.handmark.tweetcaster", // Tweecaster  
				"com.twidroid", // twidroid  
				"com.seesmic", // Seesmic  
				"com.levelup.touiteur", // Touiteur  
				"com.hootsuite.droid" // HootSuite  
	    };
		
		
		Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, message);
		
		// MATCH_DEFAULT_ONLY keeps only activities that accept the default category, which is what
		// an implicit startActivity can reach.
		List<ResolveInfo> activityList = ctx.getPackageManager().queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
		for (int i = 0; i < twitterApps.length; i++) {
			for (ResolveInfo app : activityList) {
				String packageName = app.activityInfo.packageName;
				if (packageName != null && packageName.startsWith(twitterApps[i])) {
	                shareIntent.setPackage(packageName);
	                return shareIntent;
	            }
			}
		}
		
		// Also reached when no activity handles ACTION_SEND at all.
		return null;
	}

	/**
	 * Utility method to show an intent to launch a twitter client and submit a tweet.
	 * @param ctx The context to launch the intent from.
	 * @param message Pre-filled message.
	 * @return true if found, otherwise false.
	 */
	public static boolean launchTwitter(Context ctx, String message) {
		Intent shareIntent = createTwitterIntent(ctx, message);
		boolean bIntentFound = false;
		
		if(shareIntent != null) {
			bIntentFound = true;
			ctx.startActivity(shareIntent);
		}else {
			Log.d(TAG, "Twitter App not found.");
		}
		return bIntentFound;
	}

	public boolean isAuthorized() {
		// mAccessToken is set by commonInit or handleTwitterCallback and cleared by logout.
		return mTwitter != null && mAccessToken != null;
	}

	public void showAuthorize() 
	{
		if(mTwitter != null) {
			final ProgressDialog dialog = new ProgressDialog(mContext);
			dialog.setIndeterminate(true);
			dialog.setMessage("Loading...");
			// Not cancelable, so the dialog stays until the Handler dismisses it on either
			// outcome.
			dialog.setCancelable(false);
			
			// only show the dialog if the activity isn't finishing.
			if(!mContext.isFinishing()) dialog.show();

			final Handler handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					dialog.dismiss();
					if(msg.what == 0) {
						Intent intent = new Intent(mContext, TwitterAuthActivity.class);
						// Uses the request token the worker stored in mReqToken just before
						// sending success.
						intent.setData(Uri.parse(mReqToken.getAuthorizationURL()));
						intent.putExtra("callback_url", mCallbackURL);
						mContext.startActivityForResult(intent, REQUEST_CODE);			
					}else {
						if(tmpListener != null) tmpListener.onError((String)msg.obj);
						// Clearing saved tokens on failure makes the next post start a fresh
						// authorization.
						logout();
					}
					
					try {
						mAuthThread.join();
					} catch (InterruptedException e) {
						Log.d(TAG, "Error joining auth thread: " + e.getMessage());
					}catch(NullPointerException e) {
						Log.d(TAG, "AuthThread no longer exists, unable to join.");
					}
					mAuthThread = null;
				}
			};

			mAuthThread = new Thread(new Runnable() {
				public void run() {
					try {
						// Replaces mTwitter with a new instance, dropping any token set on the old
						// one, then sets the consumer again; the request token is kept for
						// handleTwitterCallback to exchange.
						mTwitter = new TwitterFactory().getInstance();
						mTwitter.setOAuthConsumer(mConsumerKey, mConsumerSecret);
						mReqToken = mTwitter.getOAuthRequestToken();
						handler.sendEmptyMessage(0);
					} catch (TwitterException e) {
						Log.e(TAG, "Failed to retrieve request token: " + e.getMessage());
						Message msg = handler.obtainMessage();
						msg.what = -1;
						msg.obj = e.getErrorMessage();
						handler.sendMessage(msg);
					}
				}
			});
			mAuthThread.start();
		}
	}

	/**
	 * Neither requestCode nor resultCode is read; only the data URI decides what happens.
	 */
	public void handleTwitterCallback(int requestCode, int resultCode,
			final Intent data) {


		// Handler to resume the pending post once authorized, or report an error.
		final Handler cbHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// mAccessToken is set before success is sent, so the resumed call finds
				// isAuthorized true and posts instead of authorizing again.
				if(msg.what == 0) {
					// A text-only post is resumed only when a message exists and no image path is
					// stored. An image post is resumed only when an image path is stored.
					if(tmpMessage != null && tmpImagePath == null) {
						postMessage(tmpMessage, tmpListener);
					}else if(tmpImagePath != null) {
						postImage(tmpImagePath, tmpMessage, tmpListener);
					}
				}else if(msg.what != 0) {
					if(tmpListener != null) tmpListener.onPostFailed((String)msg.obj);
				}
			}
		};

		// A missing result, as when the user backs out of the auth activity, is reported to the
		// listener as a failed post.
		if (data == null) {
			Log.w(TAG, "Twitter Auth Missing Data, Ignoring.");
			Message msg = cbHandler.obtainMessage();
			msg.what = -1;
			msg.obj = "Authorization failed.";
			cbHandler.sendMessage(msg);
		}else {
			final Uri uri = data.getData();
			// A null URI or one not starting with the callback URL is ignored: the listener hears
			// nothing and the pending post stays stored.
			if (uri != null && uri.toString().startsWith(mCallbackURL)) {
				Thread thread = new Thread(new Runnable() {
					public void run() {
						try {
							String oauthVerifier = uri.getQueryParameter("oauth_verifier");
							// No verifier in the redirect, as when authorization is refused, is
							// treated as failure.
							if(oauthVerifier == null) {
								Message msg = cbHandler.obtainMessage();
								msg.what = -1;
								msg.obj = "Authorization failed.";
								cbHandler.sendMessage(msg);
							}else {
								// Network call kept off the calling thread; it needs the mReqToken
								// from the same showAuthorize run.
								mAccessToken = mTwitter.getOAuthAccessToken(mReqToken, oauthVerifier);

								mTwitter.setOAuthAccessToken(mAccessToken);
								SharedPreferences prefs = mContext.getSharedPreferences(SHARE_PREFS, Context.MODE_PRIVATE);
								// Saved so commonInit can restore the token on a later init
								// without asking the user again.
								prefs.edit().putString("twitterAccessToken", mAccessToken.getToken()).commit();
								prefs.edit().putString("twitterAccessTokenSecret", mAccessToken.getTokenSecret()).commit();

								cbHandler.sendEmptyMessage(0);
							}
						}catch (TwitterException e) {
							Log.e(TAG, "Failed to authorize twitter: " + e.getMessage());
							Message msg = cbHandler.obtainMessage();
							msg.what = -1;
							msg.obj = e.getErrorMessage();
							cbHandler.sendMessage(msg);
						}
					}
				});
				thread.start();
			}  
		}
	}

	public void logout() 
	{
		SharedPreferences prefs = mContext.getSharedPreferences(SHARE_PREFS, Context.MODE_PRIVATE);
		prefs.edit().remove("twitterAccessToken").commit();
		prefs.edit().remove("twitterAccessTokenSecret").commit();
		// mTwitter keeps its token until showAuthorize replaces the instance, but isAuthorized
		// checks only mAccessToken, so it now returns false.
		mAccessToken = null;
	}

	public void setActivity(Activity activity) {
		// The shared helper outlives activities, so a recreated activity must be set here before
		// dialogs or the auth activity are started.
		this.mContext = activity;
	}
	
	/** A listener interface to receive notifications about various events concerning Twitter **/
	public static interface TwitterPostListener {
		public void onPostStarted();
		public void onPostSucceed();
		public void onPostFailed(String message);
		public void onError(String message);
	}
}

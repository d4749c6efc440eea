package com.zenvira.library;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils.TruncateAt;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Fetches one news item as XML in the background and broadcasts it locally. It then shows the item
 * as marquee text or a dialog. Requests are limited to one per half day through shared
 * preferences.
 */
public class NewsEngine {
	public static final String TAG = "NewsEngine";
	public static final long DAY_MILLIS = 86400000;
	/**
	 * 12 hours: 12 * 3600 * 1000 = 43,200,000 ms.
	 */
	public static final long HALFDAY_MILLIS = 43200000;
	
	/** Android Keys **/
	public static final String ACTION_RECEIVE_NEWS = "com.zenvira.whitenoise.ACTION_RECEIVE_NEWS";
	
	/** News types **/
	public static final String TYPE_OK     = "ok";
	public static final String TYPE_YESNO  = "yesno";
	public static final String TYPE_STATIC = "static";
	public static final String TYPE_SCROLL = "scroll";
	
	/** Tracking used internally and to receiver **/
	public static final String KEY_TITLE         = "title";
	public static final String KEY_MESSAGE       = "message";
	public static final String KEY_TYPE          = "type";
	public static final String KEY_FADETIME      = "fadeTime";
	public static final String KEY_SCREENTIME    = "screenTime";
	public static final String KEY_TEXTCOLOR     = "textColor";
	public static final String KEY_BACKCOLOR     = "backColor";
	public static final String KEY_SHADOWCOLOR   = "shadowColor";
	public static final String KEY_UNIQUE        = "unique";
	public static final String KEY_URL           = "url";
	public static final String KEY_SHADOWOFFSET  = "shadowOffset";
	public static final String KEY_REFRESH       = "resfresh";
	
	/**
	 * When true, requests use a fixed URL, are never throttled, and do not record their time.
	 */
	private static boolean DEBUG = false;
	
	private Context       mAppContext;
	private NewsHandler   mNewsHandler;
	private Thread        mWorkerThread;
	
	// News View
	private int           mTextColor    = Color.WHITE;
	private int           mBackColor    = Color.TRANSPARENT;
	private int           mShadowColor  = Color.BLACK;
	private int           mFontSize     = 12;
	private int           mStaticPadding= 10;
	private int           mShadowOffset = -1;
	private Timer         mScreenTimer;
	
	private int           mReqNum = 0;
	private String        mAppName = "";
	private String        mAppStore = "";
	private String        mAppVersion = "";
	
	private Bundle        mNewsBundle;
	private boolean       mNeedsRequest;
	private int           mRequestDelay;
	
	/**
	 * Internal handler class that's used to handle the results when we get them on another thread
	 */
	private static class NewsHandler extends Handler {
		private WeakReference<Context> mContext;
		private WeakReference<Thread> mWorkerThread;
		
		public NewsHandler(Context context) {
			mContext = new WeakReference<Context>(context);
		}
		
		public void setThread(Thread thread) {
			mWorkerThread = new WeakReference<Thread>(thread);
		}
		
		@Override
		public void handleMessage(Message msg) {
			// If we were successful, broadcast the news
			if (msg.arg1 < 0) {
				// arg1 is negative on failure. On success it is 0 and obj holds the parsed Bundle.
				Log.d(TAG,"Failed to retrieve news.");
			} else {
				Bundle bundle = (Bundle)msg.obj;
				Intent i = new Intent(ACTION_RECEIVE_NEWS);
				i.putExtra("newsBundle", bundle);
				
				// Receivers read the bundle from the "newsBundle" extra.
				LocalBroadcastManager.getInstance(mContext.get()).sendBroadcast(i);
			}
			
			// Join worker thread
			try {
				if (mWorkerThread!=null) {
					Thread t = mWorkerThread.get();
					if (t!=null) {
						// The worker sends this message as its last step, so the join only waits
						// for the rest of its run to finish.
						t.join();
					}
					mWorkerThread.clear();
					mWorkerThread = null;
				}
			} catch (InterruptedException e) {
				Log.e(TAG,"Joining news thread interrupted: "+e.getMessage());
			}
		}
	}
	
	/**
	 * News Dialog Fragment, embodies a single news item dialog. A dialog that the fragment manager
	 * recreates has no engine, so its buttons schedule no follow-up request.
	 */
	@SuppressLint("ValidFragment")
	public static class NewsDialogFragment extends DialogFragment {
		public static final String TAG = "NewsDialogFragment";
		private NewsEngine mEngine;
		
		@Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {
			final String title = getArguments().getString("title");
			final String message = getArguments().getString("message");
			final String type    = getArguments().getString("type");
			final String url     = getArguments().getString("url");
	        
	        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	        builder.setTitle(title);
	        
	        // Use default title if none was provided
	        if ((title==null)||(title.length()<=0)) {
	        	// Replaces the title set above when the feed gave none or an empty one.
	        	builder.setTitle("Latest News");
	        }
	        
	        builder.setMessage(message);
	        
	        // Only "ok" and "yesno" add buttons, and reportNews shows the dialog only for those
	        // two types.
	        if (type.equalsIgnoreCase(TYPE_OK)) {
	        	builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Do another request after this one
						if (mEngine != null && mEngine.mNeedsRequest) {
							// Cleared before scheduling so the follow-up request runs only once.
							// requestNews then runs on the Timer's own thread.
							mEngine.mNeedsRequest = false;
							
							final Timer t = new Timer();
							TimerTask timer = new TimerTask() {
								public void run() {
									mEngine.requestNews();
									t.cancel();
								}
							};
							
							t.schedule(timer, mEngine.mRequestDelay*1000);
						}
					}
	        	});
	        } else if (type.equalsIgnoreCase(TYPE_YESNO)) {
	        	builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Open in browser
						if (url.length()>0) {
							Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							// Needed because the activity is started from the application context
							// rather than an activity.
							i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							getActivity().getApplicationContext().startActivity(i);
						}
						
						// Do another request after this one
						if (mEngine != null && mEngine.mNeedsRequest) {
							mEngine.mNeedsRequest = false;
							
							final Timer t = new Timer();
							TimerTask timer = new TimerTask() {
								public void run() {
									mEngine.requestNews();
									t.cancel();
								}
							};
							
							t.schedule(timer, mEngine.mRequestDelay*1000);
						}
					}
	        	});
	        	builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Do another request after this one
						if (mEngine != null && mEngine.mNeedsRequest) {
							mEngine.mNeedsRequest = false;
							
							final Timer t = new Timer();
							TimerTask timer = new TimerTask() {
								public void run() {
									mEngine.requestNews();
									t.cancel();
								}
							};
							
							t.schedule(timer, mEngine.mRequestDelay*1000);
						}
					}
	        	});
	        }
	        
	        return builder.create();
	    }

		@Override
		public void show(FragmentManager manager, String tag) {
			try {
				// Showing after the activity's state is saved throws IllegalStateException. In
				// that case the dialog is just not shown.
				super.show(manager, tag);
			} catch (IllegalStateException e) {
				Log.e(TAG,"IllegalStateException showing NewsDialog: "+e.getMessage());
			}
		}

		@Override
		public int show(FragmentTransaction transaction, String tag) {
			try {
				return super.show(transaction, tag);
			} catch (IllegalStateException e) {
				Log.e(TAG,"IllegalStateException showing NewsDialog: "+e.getMessage());
			}
			// Returned in place of a back stack id when showing failed.
			return 0;
		}
	}
	
	/**
	 * Default Constructor
	 * 
	 * @param context Caller context, will be stored as applicationContext for each.
	 */
	public NewsEngine(Context context, String appStore) {
		mAppContext = context.getApplicationContext();
		mNewsHandler = new NewsHandler(mAppContext);
		
		SharedPreferences prefs = mAppContext.getSharedPreferences("newsEngine", Context.MODE_PRIVATE);
		// The request number starts at 1 on first use.
		mReqNum = prefs.getInt("NewsEngineRequest", 1);
		mAppStore = appStore;
		mAppName = mAppContext.getPackageName();
		try {
			PackageInfo pInfo = mAppContext.getPackageManager().getPackageInfo(mAppContext.getPackageName(), 0);
		    mAppVersion = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG,"News Engine unable to retrieve package information: "+e.getMessage());
		}
	}
	
	/**
	 * Internal: Create a thread to have a background request
	 * @param targetUrl
	 */
	private void _requestNewsBackground(final String targetUrl) {
		// Make sure we have permissions to issue the request
		if (mAppContext.checkCallingOrSelfPermission(android.Manifest.permission.INTERNET)!=PackageManager.PERMISSION_GRANTED) {
			// Returns before starting a thread, so no message or broadcast follows.
			Log.e(TAG,"Unable to execute http request: missing android.permission.INTERNET");
			return;
		}
		
		// Perform on a new thread to avoid blocking the UI
		Runnable r = new Runnable () {
			@Override
			public void run() {
				// Send back to the UI
				Message msg = mNewsHandler.obtainMessage();
				
				// Prepare http client
				HttpClient client = new DefaultHttpClient();
				HttpPost   post   = new HttpPost(targetUrl);
				try {
					// Execute the request and get the response
					HttpResponse resp = client.execute(post);
					// Written on the worker thread and read later by reportNews. The same object
					// is also broadcast.
					InputStream in = resp.getEntity().getContent();
					try {
						mNewsBundle = parseResponseContent(in);
					} finally {
						in.close();
					}
					if (mNewsBundle==null) {
						msg.arg1=-1;
					} else {
						msg.arg1=0;
					}
					msg.obj = mNewsBundle;
					
					// Request was successful, increase the request number
					if (msg.arg1==0) {
						// Advanced only after a response parses successfully. The stored number
						// becomes the req parameter of the next URL.
						mReqNum++;
						SharedPreferences prefs = mAppContext.getSharedPreferences("newsEngine", Context.MODE_PRIVATE);
						Editor e = prefs.edit();
						e.putInt("NewsEngineRequest", mReqNum);
						e.apply();
					}
				} catch (ClientProtocolException e) {
					Log.e(TAG,"Failed to fetch news: "+e.getMessage());
					msg.arg1 = -1;
					msg.obj  = null;
				} catch (IOException e) {
					Log.e(TAG,"Failed to fetch news: "+e.getMessage());
					msg.arg1 = -1;
					msg.obj = null;
				} finally {
					client.getConnectionManager().shutdown();
				}
				
				// Message the result to the UI Thread's handler for processing
				mNewsHandler.sendMessage(msg);
			}
		};
		
		// Only the latest worker is tracked, and starting another one replaces the reference held
		// by the handler.
		mWorkerThread = new Thread(r);
		mNewsHandler.setThread(mWorkerThread);
		mWorkerThread.start();
	}
	
	/**
	 * Check for existence of a document
	 * @param name
	 * @return
	 */
	private boolean docExists(String name) {
		File f = docFile(name);
		return f != null && f.exists();
	}
	
	/**
	 * Resolve a document name inside the files directory
	 * @param name
	 * @return the document file, or null if it does not lie inside the files directory
	 */
	private File docFile(String name) {
		try {
			File dir = mAppContext.getFilesDir();
			File f   = new File(dir.getAbsolutePath() + File.separator + name);
			String base = dir.getCanonicalPath() + File.separator;
			// Names that resolve outside the files directory are rejected, for example "../x" or
			// an absolute path. The trailing separator keeps a sibling such as "files2" from
			// matching the prefix "files".
			if (!f.getCanonicalPath().startsWith(base)) {
				return null;
			}
			return f;
		} catch (IOException e) {
			Log.e(TAG,"Unable to resolve document: "+e.getMessage());
			return null;
		}
	}
	
	/**
	 * Touch document to create it
	 * @param name
	 */
	private void docTouch(String name) {
		try {
			File f = docFile(name);
			if (f == null) {
				Log.e(TAG,"Unable to touch document: invalid name");
				return;
			}
			f.createNewFile();
		} catch (IOException e) {
			Log.e(TAG,"Unable to touch document: "+e.getMessage());
		}
	}
	
	/**
	 * Parses the xml news response into a bundle of news values
	 */
	private Bundle parseResponseContent(InputStream s) {
		try {
			// Get the XML reader
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// With namespace processing off, the handler receives element names exactly as
			// written, including any prefix.
			factory.setFeature("http://xml.org/sax/features/namespaces", false);
			factory.setFeature("http://xml.org/sax/features/namespace-prefixes", true);
			
			XMLReader reader = factory.newSAXParser().getXMLReader();
			
			// Don't resolve external entities from the downloaded document, where the parser supports it
			try {
				// A parser that does not recognise these features throws a SAXException subclass.
				// Parsing still goes ahead after the warning.
				reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException e) {
				Log.w(TAG,"Unable to disable external entities: " + e.getMessage());
			}
			
			NewsResponseHandler responseHandler = new NewsResponseHandler();
			reader.setContentHandler(responseHandler);
			reader.parse(new InputSource(s));
			
			return responseHandler.getNewsBundle();
		} catch (Exception e) {
			// Any parsing failure returns null, which the worker reports as arg1 = -1.
			Log.w(TAG,"Exception while parsing news response: " + e.getMessage());
		}
		return null;
	}
	
	/**
	 * Expects decimal "r,g,b,a" with alpha last; for example "255,0,0,128" gives half-transparent
	 * red. With fewer than four pieces the result is opaque white, and extra pieces are ignored. A
	 * non-numeric piece throws NumberFormatException.
	 */
	public int getColor(String str) {
		int r = 255;
		int g = 255;
		int b = 255;
		int a = 255;
		
		String[] pieces = str.split(",");
		if (pieces.length>=4) {
			r = Integer.valueOf(pieces[0]);
			g = Integer.valueOf(pieces[1]);
			b = Integer.valueOf(pieces[2]);
			a = Integer.valueOf(pieces[3]);
		}
		
		return Color.argb(a, r, g, b);
	}
	
	/**
	 * Reports the content of the newsBundle
	 * @param activity
	 * @param view
	 */
	public void reportNews(final FragmentActivity activity, final TextView view) {
		// Lets see if we have a scroll timer
		if (mScreenTimer!=null) {
			// A new report stops the hide timer of a previous static item. The timer for scroll
			// items is not stored, so it is not cancelled here.
			mScreenTimer.cancel();
			mScreenTimer=null;
		}
		
		// You can't report null
		if (mNewsBundle==null) return;
		
		// Presets, these are used if the feed doesn't provide any values
		int textColor   = mTextColor;
		int backColor   = mBackColor;
		int shadowColor = mShadowColor;
		
		// Get custom text color value from feed if it's provided
		String textColorString = mNewsBundle.getString(KEY_TEXTCOLOR);
		// Assumes the bundle always holds the colour keys. Only an empty string keeps the preset.
		if (textColorString.length()>0) {
			textColor = getColor(textColorString);
		}
		
		// Get custom background color value from feed if it's provided
		String backColorString = mNewsBundle.getString(KEY_BACKCOLOR);
		if (backColorString.length()>0) {
			backColor = getColor(backColorString);
		}
		
		// Get custom shadow color value from feed if it's provided
		String shadowColorString = mNewsBundle.getString(KEY_SHADOWCOLOR);
		if (shadowColorString.length()>0) {
			shadowColor = getColor(shadowColorString);
		}
		
		// Check for uniqueness to avoid repeating news items
		String unique = mNewsBundle.getString(KEY_UNIQUE);
		if ((unique!=null)&&(unique.length()>0)) {
			// Check for existence of the unique string as a file, if it exists we've already gotten this news
			if (docExists(unique)) {
				return;
			}
			// The item is marked as seen before the type and message checks, so it counts as shown
			// even if those checks return.
			docTouch(unique);
		}
		
		// Get the report type, we gotta have this to know how to handle the display
		String type = mNewsBundle.getString(KEY_TYPE);
		if (type==null) {
			return;
		}
		
		// If we don't have a message to display, don't bother
		String message = mNewsBundle.getString(KEY_MESSAGE);
		if ((message==null)||(message.length()<=0)) {
			return;
		}
		
		// Handle static news items
		if (type.equalsIgnoreCase(TYPE_STATIC)) {
			if (view==null) {
				Log.w(TAG,"WARNING: News engine report static news, but view is null.");
				return;
			}
			
			// Screen time is in seconds, and a missing key gives 0, which leaves the text visible
			// with no timer.
			int scrTime   = mNewsBundle.getInt(KEY_SCREENTIME);
			view.setText(message);
			view.setVisibility(View.VISIBLE);
			view.setTextColor(textColor);
			// With the default offset of -1, the shadow sits one pixel up and to the left.
			view.setShadowLayer(2.0f, (float)mShadowOffset, (float)mShadowOffset, shadowColor);
			view.setTextSize(mFontSize);
			view.setBackgroundColor(backColor);
			view.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			view.setPadding(0, 0, 0, mStaticPadding);
			view.setEllipsize(TruncateAt.MARQUEE);
			// -1 repeats the marquee forever. The marquee only scrolls while the view is selected,
			// which is why setSelected(true) follows.
			view.setMarqueeRepeatLimit(-1);
			view.setSingleLine(true);
			view.setHorizontallyScrolling(true);
			view.setMaxLines(1);
			view.setSelected(true);
			
			if (scrTime>0) {
				TimerTask timer = new TimerTask() {
					public void run() {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								view.setText("");
								view.setVisibility(View.GONE);
							}
						});
					}
				};
				
				mScreenTimer = new Timer();
				mScreenTimer.schedule(timer, scrTime*1000);
			}
		} else if (type.equalsIgnoreCase(TYPE_SCROLL)) {
			if (view==null) {
				Log.w(TAG,"WARNING: News engine report scroll news, but view is null.");
				return;
			}
			
			int scrTime = mNewsBundle.getInt(KEY_SCREENTIME);
			view.setText(message);
			view.setVisibility(View.VISIBLE);
			view.setTextColor(textColor);
			view.setShadowLayer(2.0f, (float)mShadowOffset, (float)mShadowOffset, shadowColor);
			view.setTextSize(mFontSize);
			view.setBackgroundColor(backColor);
			view.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			view.setPadding(0, 0, 0, mStaticPadding);
			view.setEllipsize(TruncateAt.MARQUEE);
			view.setMarqueeRepeatLimit(-1);
			view.setSingleLine(true);
			view.setHorizontallyScrolling(true);
			view.setMaxLines(1);
			view.setSelected(true);
			
			if (scrTime>0) {
				final Timer t = new Timer();
				TimerTask timer = new TimerTask() {
					public void run() {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								view.setText("");
								view.setVisibility(View.GONE);
							}
						});
						t.cancel();
					}
				};
				
				t.schedule(timer, scrTime*1000);
			}
		} else if (type.equalsIgnoreCase(TYPE_YESNO)||type.equalsIgnoreCase(TYPE_OK)) {
			if (mNewsBundle.containsKey(KEY_REFRESH)) {
				String refresh = mNewsBundle.getString(KEY_REFRESH);
				if (refresh.length()>0) {
					mNeedsRequest  = true;
					// Seconds to wait before the follow-up request once the dialog is answered;
					// for example "30" gives a 30,000 ms delay. A non-numeric value throws
					// NumberFormatException.
					mRequestDelay  = Integer.valueOf(refresh);
				}
			}
			
			NewsDialogFragment alert = new NewsDialogFragment();
			alert.mEngine = this;
			// The dialog reads title, message, type and url straight from the news bundle.
			alert.setArguments(mNewsBundle);
			alert.show(activity.getSupportFragmentManager(), NewsDialogFragment.TAG);
		}
	}
	
	/**
	 * Requests the latest news from the server, this will happen in the background then a broadcast will
	 * be sent when the news is ready.
	 */
	public void requestNews() {
		// Build the target request URL
		String url = "https://www.app-vendor.example/android/news.php?app=" + mAppName + "&ver=" + mAppVersion + "&req=" + mReqNum + "&store=" + mAppStore;
		
		if (DEBUG) {
			url = "https://www.app-vendor.example/android/news.php?app=scroll&ver=1&req=1&store=google";
		}
		
		Log.d(TAG,"Requesting news with url = " + url);
		
		// Make the request
		_requestNewsBackground(url);
		
		// Record the fact that we did a request
		if (!DEBUG) {
			// Recorded when the request starts, whatever its outcome, so a failed fetch still
			// waits the full half day.
			Calendar cal = Calendar.getInstance();
			SharedPreferences prefs = mAppContext.getSharedPreferences("newsEngine", Context.MODE_PRIVATE);
			Editor e = prefs.edit();
			e.putLong("last_news_request", cal.getTimeInMillis());
			e.apply();
		}
	}
	
	/**
	 * Checks the last time we requested news to figure out if it should request again or not.
	 * @return true if it should request more news, false otherwise.
	 */
	public boolean shouldRequestNews() {
		// If debug is set to true, this will always return true
		if (DEBUG) return true;
		
		// Make sure we don't request news too often
		SharedPreferences prefs = mAppContext.getSharedPreferences("newsEngine", Context.MODE_PRIVATE);
		Calendar cal = Calendar.getInstance();
		long lastRequest = prefs.getLong("last_news_request", 0);
		// On first use lastRequest is 0, so the difference is large and a request is allowed. If
		// the clock moves back, the difference is negative and requests stay blocked until it
		// catches up.
		long difference  = cal.getTimeInMillis() - lastRequest;
		
		// Don't ask for news if we've met our quota
		return difference >= HALFDAY_MILLIS;
	}
}

/*
 * Shows a web page in a WebView and returns to the caller, through setResult, the URL that ends an
 * OAuth authorization flow. The start page comes from the launch intent's data, and the callback
 * prefix from an optional "callback_url" extra. A URL that starts with the callback prefix,
 * carries a denial, or has both oauth_token and oauth_verifier parameters becomes the result
 * Intent's data, and the activity then finishes.
 */
package com.zenvira.library;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class TwitterAuthActivity extends Activity {
	private static final int WEBVIEW_ID = 1;
	
	private String CALLBACK_URL = "http://www.callback.example";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so that it applies to this window.
		setTheme(android.R.style.Theme_Black_NoTitleBar);
		
		super.onCreate(savedInstanceState);
		
		Intent launchIntent = getIntent();
		String callback = launchIntent.getStringExtra("callback_url");
		if (callback != null) {
			CALLBACK_URL = callback;
		}
		
		WebView wv = new WebView(this);
		
		wv.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// A denial also returns RESULT_OK, so the caller must inspect the returned URL to
				// tell a denial from an approval.
				if (url.startsWith(CALLBACK_URL) || url.contains("callback.example/?denied")) {
					Intent result = new Intent();
					result.setData(Uri.parse(url));
					
					TwitterAuthActivity.this.setResult(RESULT_OK, result);
					TwitterAuthActivity.this.finish();
				}
				else {
					view.loadUrl(url);
				}
				
				return false;
			}
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favIcon) {
				if (url.contains("?oauth_token") && url.contains("&oauth_verifier")) {
					// Loading stops so the verifier URL is handed back instead of being shown.
					view.stopLoading();
					
					Intent authInfo = new Intent(getApplicationContext(), TwitterAuthActivity.class);
					authInfo.setData(Uri.parse(url));
					
					TwitterAuthActivity.this.setResult(RESULT_OK, authInfo);
					TwitterAuthActivity.this.finish();
				}
			}
		});
		
		// The view needs an id for its state to be saved.
		wv.setId(WEBVIEW_ID);
		wv.setSaveEnabled(true);
		wv.loadUrl(launchIntent.getDataString());
		
		setContentView(wv);
	}
}

/*
 * Shows one web page named by intent extras in a WebView under a toolbar, with a loading overlay
 * until the first page finishes. The title comes from an extra, otherwise from the loaded page.
 * After the first page has loaded, any navigation is handed to an external ACTION_VIEW activity
 * instead of loading in place. The optional Referer header and user-agent suffix are applied
 * before loadUrl. The menu shares the title and link.
 */
package com.zenvira.library.views;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.zenvira.library.Log;
import com.zenvira.library.R;
import com.zenvira.library.utils.EdgeUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Displays a basic WebView widget
 **/
public class WebActivity
        extends AppCompatActivity {
    public static final String TAG = "WebActivity";

    /**
     * Keys read in onCreate: page link, Referer header value, user-agent suffix, and display name
     * (CharSequence or String).
     */
    public static final String EXTRA_WEB_LINK = "webLink";
    public static final String EXTRA_REFERER = "referer";
    public static final String EXTRA_USER_AGENT = "userAgent";
    public static final String EXTRA_NAME = "name";

    private static final String HEADER_REFERER = "Referer";

    /**
     * onCreate replaces this with the EXTRA_REFERER extra, which may be null. A null or empty
     * value sends no Referer header.
     */
    private String _referer = "https://www.app-vendor.example/white-noise/";
    private String _appUserAgent;

    /**
     * Fields
     **/
    private String _webLink;
    private WebView _webView;
    /**
     * Used both for the action bar and as the subject and text prefix when sharing.
     */
    private CharSequence _title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        EdgeUtils.enableEdgeToEdge(this);

        // Setup our custom toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        EdgeUtils.setSafePadding(toolbar, EdgeUtils.Sides.ALL_BUT_BOTTOM);

        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Define our WebViewClient
        WebViewClient viewClient = new WebViewClient() {
            // Starts false and becomes true after the first onPageFinished. From then on,
            // shouldOverrideUrlLoading sends links outside the app.
            private boolean _pageLoaded;

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // Make the WebView visible and hide the loading screen
                _webView.setVisibility(View.VISIBLE);
                hideLoadingView();

                // The page title is used only when no title was supplied. setTitle ignores a null
                // or empty result.
                if (_title == null || _title.length() == 0) {
                    _title = view.getTitle();
                    setTitle(_title);
                }

                _pageLoaded = true;
            }


            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail renderProcessGoneDetail) {
                // Only handled on API 26 and newer
                if (Build.VERSION.SDK_INT < 26) {
                    return false;
                }

                // Returning true reports the render crash as handled, so the app process is not
                // killed. The dead view is detached and destroyed.
                super.onRenderProcessGone(view, renderProcessGoneDetail);
                if (view != null) {
                    // Remove and destroy the dead WebView
                    ((ViewGroup) view.getParent()).removeView(view);
                    view.destroy();
                }

                return true;
            }

            // Returning false lets the WebView load the URL itself. Returning true cancels the
            // load even when starting the external activity fails, which is only logged.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // If the page hasn't been loaded yet don't open it externally.
                if (_pageLoaded == false)
                    return false;

                try {
                    // Open it externally
                    Uri link = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, link);
                    startActivity(intent);
                } catch (Exception e) {
                    Log.e(TAG, "Failed to open link externally: " + e.getMessage());
                }
                return true;
            }
        };

        _webView = findViewById(R.id.webView);
        _webView.setWebViewClient(viewClient);
        EdgeUtils.setSafePadding(_webView, EdgeUtils.Sides.ALL_BUT_TOP, false);
        showLoadingView(getString(R.string.loading), true);

        // Kept invisible behind the loading view until onPageFinished shows it.
        _webView.setVisibility(View.INVISIBLE);

        // Find out the current intent to perform a valid action
        Intent intent = getIntent();

        // Load incoming web link and set our title
        _webLink = intent.getStringExtra(EXTRA_WEB_LINK);
        _referer = intent.getStringExtra(EXTRA_REFERER);
        _appUserAgent = intent.getStringExtra(EXTRA_USER_AGENT);

        // Check for string and Spannable/html strings
        _title = intent.getCharSequenceExtra(EXTRA_NAME);
        // getCharSequenceExtra keeps styled text. getStringExtra is the fallback when it yields
        // null.
        if (_title == null) {
            _title = intent.getStringExtra(EXTRA_NAME);
        }

        // With no link, a built-in page and fixed title are used. As a result, _webLink is never
        // empty after onCreate.
        if (_webLink == null || _webLink.length() == 0) {
            _title = "APP VENDOR";
            _webLink = "https://www.app-vendor.example/";
        }


        Map<String, String> extraHeaders = new HashMap<>();
        if (_referer != null && _referer.length() > 0) {
            extraHeaders.put(HEADER_REFERER, _referer);
        }

        // Build/update user agent string
        String userAgent = "";
        WebSettings settings = _webView.getSettings();
        if (settings != null) {
            // Get default user agent string
            userAgent = settings.getUserAgentString();
            if (userAgent == null)
                userAgent = "";
        }


        // Append the app specific user agent string
        if (_appUserAgent != null && userAgent.contains(_appUserAgent) == false) {
            String newAgent = (userAgent.length() > 0 ? userAgent + " " : userAgent) + _appUserAgent;
            _webView.getSettings().setUserAgentString(newAgent);
        }

        // Now load the url
        _webView.loadUrl(_webLink, extraHeaders);

        // Update our display title
        setTitle(_title == null || _title.length() == 0 ? getString(R.string.web_info) : _title);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.web_share, menu);
        return super.onCreateOptionsMenu(menu);
    }

    private void hideLoadingView() {
        // Hide the loading screen
        LoadingView loadingView = findViewById(R.id.loadingView);
        if (loadingView != null) {
            loadingView.stopAnimating();
            loadingView.hide();
        }
    }

    /**
     * Does nothing if the layout has no loadingView.
     */
    private void showLoadingView(String message, boolean animating) {
        // Found our new loading screen?
        LoadingView loadingView = findViewById(R.id.loadingView);

        if (loadingView != null) {
            if (animating)
                loadingView.startAnimating();
            else
                loadingView.stopAnimating();

            loadingView.setText(message);
            loadingView.show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        // Home closes the activity. Share sends "title link" as plain text through a chooser and
        // then falls through to super.
        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.shareItem) {
            try {
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, _title);
                sendIntent.putExtra(Intent.EXTRA_TEXT, String.format("%s %s", _title, _webLink));
                startActivity(Intent.createChooser(sendIntent, getString(R.string.share_to)));
            } catch (Exception e) {
                Log.e(TAG, "Failed to share url: " + e.getMessage());
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The share item is shown only when a link exists.
        boolean valid = _webLink != null && _webLink.length() > 0;

        MenuItem item = menu.findItem(R.id.shareItem);
        if (item != null)
            item.setVisible(valid);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void setTitle(CharSequence text) {
        // Null or empty text is ignored, so an earlier title stays. Otherwise the action bar title
        // is set as well.
        if (text == null || text.length() == 0)
            return;
        super.setTitle(text);

        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(text);
        }
    }
}

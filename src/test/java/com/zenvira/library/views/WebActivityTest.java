/*
 * Opens the drawer's News entry from home, then runs the resulting WebActivity. The web view must
 * load the blog address and stay invisible until its client reports the page finished, and the
 * share menu must pass the address on through a chooser intent.
 */
package com.zenvira.library.views;

import static com.zenvira.whitenoise.app.stats.StatsFragmentTest.home;
import static com.zenvira.whitenoise.app.mixes.MixCreateFragmentTest.idle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.zenvira.library.R;
import com.zenvira.whitenoise.lite.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {

    @Test
    public void drawerNewsShowsTheBlogInAppAndSharesItsLink() throws Exception {
        MainActivity home = home();
        ViewGroup drawer = home.findViewById(com.zenvira.whitenoise.library.R.id.navigation_list);
        // Scans the drawer's direct children and clicks each TextView whose text equals News.
        for (int i = 0; i < drawer.getChildCount(); i++) {
            View item = drawer.getChildAt(i);
            if (item instanceof TextView && "News".contentEquals(((TextView) item).getText())) item.performClick();
        }
        idle(500);
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), intent.getComponent().getClassName());

        WebActivity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        WebView view = web.findViewById(R.id.webView);
        assertEquals("https://www.company.example/blog", shadowOf(view).getLastLoadedUrl());
        assertEquals(View.INVISIBLE, view.getVisibility()); // the loading view shows until the page is in
        // onPageFinished is called on the recorded client by hand, because the shadow web view
        // never loads a page.
        shadowOf(view).getWebViewClient().onPageFinished(view, "https://www.company.example/blog");
        assertEquals(View.VISIBLE, view.getVisibility());

        shadowOf(web).clickMenuItem(R.id.shareItem);
        // The started activity is a chooser, and the real share intent is carried as its
        // EXTRA_INTENT.
        Intent share = shadowOf(web).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The regex drops everything up to the last space, so Read this LINK gives LINK, and the
        // check holds whatever words come before the address.
        assertEquals("https://www.company.example/blog", share.getStringExtra(Intent.EXTRA_TEXT).replaceAll(".* ", ""));
    }
}

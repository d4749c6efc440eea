/*
 * Shows a swipeable help tutorial. A fixed list of pages, each with a title, description, button
 * label and asset image, is built in onCreate and rendered by an inner PagerAdapter into a
 * ViewPager with a circle indicator. When the activity resumes on the first page, a Timer moves to
 * the second page after 2.5 seconds; a touch on the pager or activity, or pausing, cancels it. A
 * single tap advances one page and closes the activity on the last page, while the done and Up
 * buttons also close it.
 */
package com.zenvira.whitenoise.app;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.zenvira.library.Log;
import com.zenvira.library.utils.EdgeUtils;
import com.zenvira.whitenoise.app.shared.viewpagerindicator.CirclePageIndicator;
import com.zenvira.whitenoise.library.billing.WhiteNoiseLicenseActivity;
import com.zenvira.whitenoise.lite.R;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class HelpActivity extends WhiteNoiseLicenseActivity
{
    /**
     * The pending auto-advance timer, or null when none is scheduled. Every cancel site also nulls
     * it, so onResume can create a fresh one.
     */
    private Timer timer;

    private void finishWithResult()
    {
        // Only the Up path sets this result code; the done button and the last-page tap finish
        // without setting a result.
        setResult(2);
        finish();
    }

    // Help page information
    public class HelpPage
    {
        /**
         * Text fields are kept exactly as passed in. The image is decoded once, in the
         * constructor, from the assets "images/" folder.
         */
        private String title;
        private String description;
        private String buttonText;
        private String imageName;
        private Bitmap image = null;

        public HelpPage(String title, String description, String buttonText, String imageName)
        {
            this.title = title;
            this.description = description;
            this.buttonText = buttonText;
            this.imageName = imageName;

            // Decoding is eager, so buildPages decodes every page image on the UI thread while
            // onCreate runs.
            loadImage();
        }

        private void loadImage()
        {
            try
            {
                if (image == null)
                {
                    // If opening or decoding throws, the failure is only logged and image stays
                    // null. The adapter then passes null to setImageBitmap, which leaves the image
                    // view empty.
                    InputStream stream = getResources().getAssets().open("images/" + imageName);
                    image = BitmapFactory.decodeStream(stream);
                    stream.close();
                }
            }
            catch (Exception e)
            {
                Log.e("HelpActivity", "Failed to load bitmap with name: "+imageName);
            }
        }

        public String getButtonText()
        {
            return buttonText;
        }

        public Bitmap getImage()
        {
            return image;
        }

        public String getDescription()
        {
            return description;
        }

        public String getTitle()
        {
            return title;
        }
    }

    /**
     * A raw list of HelpPage, where pager position i shows pages.get(i).
     */
    private ArrayList pages;
    private void buildPages()
    {
        pages = new ArrayList();

        // Page 0 shows only the logo. The adapter hides its title and description, and this is the
        // page the auto-advance timer moves away from.
        HelpPage logoPage = new HelpPage("", "", "", "logo.png");
        pages.add(logoPage);

        String title = getString(R.string.help_welcome_title);
        String desc = getString(R.string.help_welcome_description);
        // Every page is built with empty button text, so the adapter hides and disables each
        // page's button.
        HelpPage welcomePage = new HelpPage(title, desc, "", "welcome.jpg");
        pages.add(welcomePage);

        title = getString(R.string.help_menu_title);
        desc = getString(R.string.help_menu_description);
        HelpPage favPage = new HelpPage(title, desc, "", "menu.jpg");
        pages.add(favPage);

        title = getString(R.string.help_market_title);
        desc = getString(R.string.help_market_description);
        HelpPage marketPage = new HelpPage(title, desc, "", "market.jpg");
        pages.add(marketPage);

        title = getString(R.string.help_mix_title);
        desc = getString(R.string.help_mix_description);
        HelpPage mixPage = new HelpPage(title, desc, "", "mix.jpg");
        pages.add(mixPage);

        title = getString(R.string.help_sleep_clock_title);
        desc = getString(R.string.help_sleep_clock_description);
        HelpPage sleepPage = new HelpPage(title, desc, "", "sleepclock.jpg");
        pages.add(sleepPage);

        title = getString(R.string.help_alarm_title);
        desc = getString(R.string.help_alarm_description);
        HelpPage alarmPage = new HelpPage(title, desc, "", "alarm.jpg");
        pages.add(alarmPage);

        title = getString(R.string.help_relax_title);
        desc = getString(R.string.help_relax_description);
        HelpPage relaxPage = new HelpPage(title, desc, "", "relax.jpg");
        pages.add(relaxPage);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        EdgeUtils.enableEdgeToEdge(this);
        Toolbar toolbar = findViewById(R.id.toolbar);
        if(toolbar != null)
        {
            setSupportActionBar(toolbar);
            EdgeUtils.setSafePadding(toolbar, 7);
        }

        View bottomLayout = findViewById(R.id.help_bottom_layout);
        EdgeUtils.setSafePadding(bottomLayout, 13);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.help_title);
        }

        // The pages must exist before the adapter is created below, because the adapter keeps this
        // same list.
        buildPages();

        // A tap on the last page (index count-1, which is 7 with the eight pages built above)
        // finishes the activity; any other tap scrolls to the next page with animation. For
        // example, a tap on page 3 moves to page 4.
        final GestureDetector gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                ViewPager pager = findViewById(R.id.help_pager);
                if(pager == null)
                {
                    return false;
                }

                int page = pager.getCurrentItem();
                if(page >= pager.getAdapter().getCount()-1)
                {
                    HelpActivity.this.finish();
                }
                else
                {
                    pager.setCurrentItem(page + 1, true);
                }
                return true;
            }

            // Returning false leaves flings to the ViewPager, so swiping still pages normally.
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return false;
            }
        });

        ViewPager pager = findViewById(R.id.help_pager);
        pager.setAdapter(new HelpPagerAdapter(pages));
        // The first touch on the pager cancels the auto-advance timer before the event reaches the
        // gesture detector. Returning false when the event isn't a tap lets the ViewPager handle
        // drags itself.
        pager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(timer != null)
                {
                    timer.cancel();
                    timer = null;
                }

                if (gestureDetector.onTouchEvent(event)) {
                    return true;
                }
                return false;
            }
        });

        CirclePageIndicator indicator = findViewById(R.id.help_indicator);
        indicator.setViewPager(pager);
        // With snap on, the indicator jumps between pages rather than following the scroll offset.
        indicator.setSnap(true);

        Button button = findViewById(R.id.help_done_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HelpActivity.this.finish();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        // Up finishes with a result code; any other menu item is left unhandled by returning
        // false.
        if (itemId == android.R.id.home)
        {
            finishWithResult();
            return true;
        }
        else
        {
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Used to clear the automatic advancing to the next page
        if(timer != null)
        {
            timer.cancel();
            timer = null;
        }
        // Returning true consumes touches that no child view handled.
        return true;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        checkIntentForImport(getIntent());
    }

    @Override
    public void onPause()
    {
        // Cancelling here keeps the task from firing while the activity is not in the foreground.
        super.onPause();

        // Cleanup timer tasks
        if(timer != null)
        {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Automatically advance to the 2nd page of the tutorial
        ViewPager pager = findViewById(R.id.help_pager);
        int page = pager.getCurrentItem();
        // Only page 0 schedules the timer, so resuming on a later page leaves none pending. Any
        // existing timer is cancelled first, so at most one is pending at a time.
        if(page == 0)
        {
            if(timer != null)
            {
                timer.cancel();
                timer = null;
            }

            timer = new Timer();
            // The single task fires once after 2500 ms.
            timer.schedule(new AutoAdvanceTask(), 2500);
        }
        // The orientation is locked to portrait, in either direction by sensor, on every resume.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    }

    private class AutoAdvanceTask extends TimerTask
    {
        /**
         * Runs on the Timer's background thread, so the page change is posted to the UI thread.
         * The page is checked again there, so a user who has already moved on is not pulled back
         * to page 1.
         */
        public void run()
        {
            HelpActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    ViewPager pager = findViewById(R.id.help_pager);
                    int page = pager.getCurrentItem();
                    if(page == 0)
                    {
                        pager.setCurrentItem(1, true);
                    }
                }
            });
        }
    };

    private class HelpPagerAdapter extends PagerAdapter
    {
        /**
         * The HelpPage list shared with the activity's pages field.
         */
        private List items;

        public HelpPagerAdapter(List tutorialData)
        {
            items = tutorialData;
            // A null list becomes empty, so getCount returns 0.
            if (items == null)
            {
                items = new ArrayList();
            }
        }

        @Override
        public int getCount()
        {
            return items.size();
        }

        /**
         * Removes the view that instantiateItem added. The cast assumes the container is the
         * ViewPager.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            Context context = HelpActivity.this;
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            ViewPager pager = findViewById(R.id.help_pager);
            // The pager supplies layout params, but attachToRoot is false; the layout is added to
            // the container at the end of this method.
            LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.help_page, pager, false);

            ImageView imageView = layout.findViewById(R.id.help_page_image);
            TextView descView = layout.findViewById(R.id.help_page_description);
            TextView titleView = layout.findViewById(R.id.help_page_title);
            Button button = layout.findViewById(R.id.help_page_button);

            // The handwriting font is loaded from assets each time a page is instantiated and is
            // applied only to the title.
            Typeface font = Typeface.createFromAsset(HelpActivity.this.getAssets(), "fonts/handwriting.ttf");
            if (font != null)
            {
                titleView.setTypeface(font, Typeface.NORMAL);
            }

            HelpPage page = (HelpPage) items.get(position);
            imageView.setImageBitmap(page.getImage());
            titleView.setText(page.getTitle());
            descView.setText(page.getDescription());
            button.setText(page.getButtonText());

            // The tag records the page position on the button, whose listener does nothing.
            button.setTag(position);
            // Page buttons have no action
            button.setOnClickListener(view -> {});

            // INVISIBLE keeps the button's space in the layout, unlike GONE, so pages with and
            // without a button keep the same arrangement.
            if (page.getButtonText().length() == 0)
            {
                button.setVisibility(View.INVISIBLE);
                button.setEnabled(false);
            }
            else
            {
                button.setVisibility(View.VISIBLE);
                button.setEnabled(true);
            }

            // Position 0 is the logo page, so its empty title and description are hidden entirely.
            if (position == 0)
            {
                titleView.setVisibility(View.GONE);
                descView.setVisibility(View.GONE);
            }
            else
            {
                titleView.setVisibility(View.VISIBLE);
                descView.setVisibility(View.VISIBLE);
            }

            // The layout itself is returned as the page key, which isViewFromObject matches by
            // identity.
            container.addView(layout, 0);
            return layout;
        }

        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            return view == object;
        }
    }
}

/*
 * Shows the sound catalog as swipeable tabs: sounds, mixes, playlist and, when WhiteNoiseShare.d
 * returns true, imports. Each tab is backed by a fragment that a pager adapter builds lazily and
 * caches. onStart reads one-shot launch extras to select a tab or begin a new mix, removing each
 * so it acts only once. createMix and createPlaylist compare the player's current counts with its
 * limits before opening an editor, and show an error dialog when full. showAddDialog builds the
 * add dialog, showing or hiding buttons by build and license checks.
 */
package com.zenvira.core.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.zenvira.core.R;
import com.zenvira.library.AppDefs;
import com.zenvira.library.Log;
import com.zenvira.library.Utils;
import com.zenvira.library.billing.LicenseActivity;
import com.zenvira.whitenoise.common.SoundInfo;
import com.zenvira.whitenoise.common.SoundScene;
import com.zenvira.whitenoise.library.AudioPlayer;
import com.zenvira.whitenoise.library.WhiteNoiseShare;
import com.zenvira.whitenoise.library.resources.ResourceReleaser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CatalogActivity extends LicenseActivity
{

    // Helper class for Tab data
    private static class TabInfo
    {
        String id = "";
        String title = "";
        String className = "";
        Bundle args = null;

        TabInfo(String theId, String theTitle, String theClassName, Bundle theArgs)
        {
            id = theId;
            title = theTitle;
            className = theClassName;
            // The arguments are copied into a new Bundle because onCreate reuses one Bundle and
            // changes listType between tabs. Without the copy, every tab would read the last
            // listType set.
            args = new Bundle();
            args.putAll(theArgs);
        }
    }

    /**
     * Pager adapter that keeps tabs in insertion order, so a tab's position is the order in which
     * addTab was called.
     */
    private static class CatalogPagerAdapter extends android.support.v4.app.C
    {
        private Context context = null;
        /**
         * Fragments already built, keyed by tab id; each is created on first request and reused
         * afterwards.
         */
        private Map<String, Fragment> fragments;
        private ArrayList<TabInfo> tabs;





        CatalogPagerAdapter(Context c, android.support.v4.app.FragmentManager fm)
        {
            super(fm);
            context = c;
            fragments = new HashMap<String, Fragment>();

            tabs = new ArrayList<>();
        }



        /**
         * Tabs are only ever appended; onStart's page indices rely on this order.
         */
        void addTab(TabInfo tabInfo)
        {
            tabs.add(tabInfo);
            b();
        }

        @Override
        public Fragment c(int position)
        {
            // Returns null for a position outside 0 to size minus one, and also when nothing is
            // cached and the tab has no class name. Otherwise the fragment is built with
            // Fragment.instantiate from the class name and the tab's copied arguments, then
            // cached, so asking for position 1 twice yields the same mixes fragment.
            if (position < tabs.size() && position >= 0)
            {
                TabInfo tabInfo = tabs.get(position);
                Fragment frag = fragments.get(tabInfo.id);

                if (frag == null
                && tabInfo.className != null
                && tabInfo.className.length() > 0)
                {
                    Log.d("CatalogActivity", "Creating new fragment with name: " + tabInfo.className);

                    frag = Fragment.instantiate(context, tabInfo.className, tabInfo.args);
                    fragments.put(tabInfo.id, frag);
                }

                return frag;
            }

            return null;
        }

        @Override
        public int a()
        {
            return tabs.size();
        }



        @Override
        public CharSequence a(int position)
        {
            // An out-of-range position gets an empty title rather than an error.
            if (position < tabs.size() && position >= 0)
            {
                TabInfo info = tabs.get(position);
                return info.title;
            }
            return "";
        }
    }




    /**
     * Opens the mix pad unless the maximum number of mixes has been reached.
     * @param scene The scene to edit, or null to create a new mix.
     */
    public void createMix(SoundScene scene)
    {
        AudioPlayer player = AudioPlayer.getInstance(this);
        List<SoundInfo> sounds = player.getSoundList("mixes");

        // The list is full once the "mixes" list reaches getMaxMixes. With a limit of 10, ten
        // existing mixes block an eleventh, and the dialog message is formatted with 10.
        if (sounds.size() >= player.getMaxMixes())
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle(getString(R.string.mixes));
            String text = getString(R.string.error_max_mixes);
            text = String.format(text, player.getMaxMixes());
            builder.setMessage(text);
            builder.setPositiveButton(R.string.ok, null);

            AlertDialog alert = builder.create();
            alert.show();
        }
        else
        {
            // Open the mix pad
            openMixPad(scene);
        }
    }

    public void openMixPad(SoundScene scene)
    {
        // Sends MixPadActivity editMode 1 with the scene id to edit an existing mix, or editMode 2
        // with showSoundsDialog to start a new one.
        Intent intent = new Intent(CatalogActivity.this, MixPadActivity.class);

        // If scene is null, we are creating a new scene.
        if (scene != null)
        {
            intent.putExtra("editMode", 1);
            intent.putExtra("soundScene", scene.getId());
        }
        else
        {
            intent.putExtra("editMode", 2);
            intent.putExtra("showSoundsDialog", true);
        }
        startActivity(intent);
    }




    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.catalog_activity);


        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null)
        {
            setSupportActionBar(toolbar);
        }

        android.support.v7.app.ActionBar ab = getSupportActionBar();
        if (ab != null)
        {
            ab.b(R.string.catalog_title);
            ab.d(true);

        }

        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabLayout);

        if (viewPager != null
        && tabLayout != null)
        {
            // Tabs are added after the adapter is attached. Their positions are 0 sounds, 1 mixes,
            // 2 playlist and 3 imports, matching the indices used in onStart.
            CatalogPagerAdapter adapter = new CatalogPagerAdapter(this, getSupportFragmentManager());
            viewPager.setAdapter(adapter);
            tabLayout.setupWithViewPager(viewPager);


            Bundle args = new Bundle();
            args.putString("listType", "SoundTab");
            TabInfo info = new TabInfo("SoundTab", getString(R.string.sounds), SoundListFragment.class.getName(), args);
            adapter.addTab(info);

            args.putString("listType", "MixTab");
            info = new TabInfo("MixTab", getString(R.string.mixes), SoundListFragment.class.getName(), args);
            adapter.addTab(info);

            args.putString("listType", "PlaylistTab");
            info = new TabInfo("PlaylistTab", getString(R.string.playlist), SoundListFragment.class.getName(), args);
            adapter.addTab(info);

            // The imports tab uses ImportFragment instead of SoundListFragment and is added only
            // when WhiteNoiseShare.d returns true.
            if (WhiteNoiseShare.d(this))
            {
                args.putString("listType", "ImportsTab");
                info = new TabInfo("ImportsTab", getString(R.string.imports), ImportFragment.class.getName(), args);
                adapter.addTab(info);

            }
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {

        final int itemId = item.getItemId();
        // Home in the action bar closes the catalog; other items go to the superclass.
        switch (itemId)
        {
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Select the tab or action requested by the launching intent.
        ViewPager pager = (ViewPager) findViewById(R.id.viewpager);
        // Only one launch extra is handled per start, checked in this order. Each is removed once
        // handled, so coming back to this activity does not repeat it.
        if (pager != null)
        {
            Intent intent = getIntent();
            if (intent.hasExtra("launch_mix_create"))
            {
                intent.removeExtra("launch_mix_create");

                // Selects the mixes tab, then runs the same limit check as a mix the user starts.
                pager.setCurrentItem(1, false);
                createMix(null);

            }
            else if (intent.hasExtra("launch_activelist"))
            {
                String tab = intent.getStringExtra("launch_activelist");
                intent.removeExtra("launch_activelist");

                if (tab != null)
                {
                    // "favorites" selects the sounds tab just like "sounds". An unknown name or a
                    // null value leaves the current tab unchanged.
                    if (tab.equalsIgnoreCase("sounds") || tab.equalsIgnoreCase("favorites"))
                    {
                        pager.setCurrentItem(0, false);
                    }
                    else if (tab.equalsIgnoreCase("mixes"))
                    {
                        pager.setCurrentItem(1, false);
                    }
                    else if (tab.equalsIgnoreCase("playlist"))
                    {
                        pager.setCurrentItem(2, false);
                    }
                }
            }
            else if (intent.hasExtra("launch_imports"))
            {
                intent.removeExtra("launch_imports");
                // Index 3 is the imports tab, which exists only when onCreate added it.
                pager.setCurrentItem(3, false);
            }
        }

    }

    @Override
    public void onStop()
    {
        super.onStop();

        ResourceReleaser.release();

    }

    /**
     * Opens the playlist editor unless the playlist is full.
     */
    public void createPlaylist()
    {
        AudioPlayer player = AudioPlayer.getInstance(this);
        List<SoundInfo> playlist = player.getSoundList("playlist");

        // Same limit rule as createMix, using the "playlist" list and getMaxPlaylistSize.
        if (playlist.size() >= player.getMaxPlaylistSize())
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle(getString(R.string.error_playlist_title));

            String text = getString(R.string.error_max_playlist);
            text = String.format(text, player.getMaxPlaylistSize());

            builder.setMessage(text);
            builder.setPositiveButton(R.string.ok, null);

            AlertDialog alert = builder.create();
            alert.show();
        }
        else
        {
            // Open the playlist editor
            Intent intent = new Intent(CatalogActivity.this, EditActivity.class);
            // editMode 0 makes EditActivity show the playlist editor.
            intent.putExtra("editMode", 0);
            startActivity(intent);
        }
    }


    /**
     * Displays the add dialog.
     */
    public void showAddDialog()
    {
        // The dialog has no title bar. A single AddDialogListener, which is also given the dialog,
        // receives clicks from every wired button.
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        AddDialogListener listener = new AddDialogListener(this, dialog);


        LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
        View dialogView = inflater.inflate(R.layout.dialog_add, null);

        Button btnImport = (Button) dialogView.findViewById(R.id.Dialog_Add_ImportButton);
        Button btnDownload = (Button) dialogView.findViewById(R.id.Dialog_Add_DownloadButton);
        Button btnCancel = (Button) dialogView.findViewById(R.id.Dialog_Add_CancelButton);

        Button btnRecorder = (Button) dialogView.findViewById(R.id.Dialog_Add_RecorderButton);
        Button btnCreateMix = (Button) dialogView.findViewById(R.id.Dialog_Add_CreateMixButton);
        Button btnUpgrade = (Button) dialogView.findViewById(R.id.Dialog_Add_UpgradeButton);

        Button btnGenerator = (Button) dialogView.findViewById(R.id.Dialog_Add_GeneratorButton);
        Button btnOriginals = (Button) dialogView.findViewById(R.id.Dialog_Add_OriginalsButton);

        // The generator button appears only when AppDefs.isGoogle() is true and the app is not the
        // free version, and the originals button only in the pro version. Hidden buttons get no
        // listener.
        if (AppDefs.isGoogle() && Utils.isFreeVersion(this) == false)
        {
            btnGenerator.setVisibility(View.VISIBLE);
            btnGenerator.setOnClickListener(listener);
        }
        else
        {
            btnGenerator.setVisibility(View.GONE);
        }

        if (Utils.isProVersion(this))
        {
            btnOriginals.setVisibility(View.VISIBLE);
            btnOriginals.setOnClickListener(listener);
        }
        else
        {
            btnOriginals.setVisibility(View.GONE);
        }

        // Create mix, upgrade and import are always hidden here, while cancel, download and
        // recorder are always wired to the listener.
        btnCreateMix.setVisibility(View.GONE);
        btnUpgrade.setVisibility(View.GONE);

        btnImport.setVisibility(View.GONE);

        btnCancel.setOnClickListener(listener);
        btnDownload.setOnClickListener(listener);

        btnRecorder.setOnClickListener(listener);

        dialog.setContentView(dialogView);
        dialog.show();
    }


}

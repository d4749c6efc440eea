/*
 * Presents the catalog as three tabs, Sounds, Mixes and Playlist, in a ViewPager managed by
 * CatalogPagerAdapter. Each tab is a CatalogListFragment told apart by its listTag argument. The
 * add menu item dispatches on an action-bar value: 0 shows the add dialog, 1 starts mix creation,
 * and 2 starts playlist editing. Mix and playlist additions are capped by the engine's limits.
 * Launch extras read in onStart can preselect a tab or open mix creation at once, onStop saves
 * engine changes, and leaving through home or back sets result code 2.
 */
package com.zenvira.whitenoisebase.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.zenvira.library.Log;
import com.zenvira.library.Utils;
import com.zenvira.whitenoise.R;
import com.zenvira.whitenoise.library.BaseActivity;
import com.zenvira.whitenoise.library.SoundScene;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;

public class CatalogFragmentActivity extends BaseActivity {

    /**
     * Created in onCreate and cleared in onDestroy, which is why refreshViews checks it for null.
     */
    private CatalogPagerAdapter tabAdapter = null;
    private ViewPager viewPager = null;

    /**
     * Sets result code 2 before finishing so the caller's onActivityResult receives it.
     */
    private void closeWithResult() {
        setResult(2);
        finish();
    }

    @Override
    public void refreshViews() {
        if (tabAdapter != null && tabAdapter.getTabCount() != 0) {
            Log.d("CatalogFragmentActivity", "Refreshing catalog views");
            for (int i = 0; i < tabAdapter.getTabCount(); i++) {
                CatalogListFragment listView = (CatalogListFragment) tabAdapter.getTabFragment(i);
                listView.refreshList();
            }
        } else
            Log.e("CatalogFragmentActivity", "Tab view has no views!");
    }

    /**
     * Pro builds open MixPadActivity and others open EditActivity, with the same extras in both
     * cases. An existing scene sends editMode 1 with its id, which EditActivity shows as
     * MixSettingsFragment. Null sends editMode 2 with showSoundsDialog, which EditActivity shows
     * as MixCreateFragment.
     */
    public void editScene(SoundScene scene) {
        if (Utils.isPro(this)) {
            Intent intent = new Intent(this, MixPadActivity.class);
            if (scene != null) {
                intent.putExtra("editMode", 1);
                intent.putExtra("soundScene", scene.getId());
            } else {
                intent.putExtra("editMode", 2);
                intent.putExtra("showSoundsDialog", true);
            }

            startActivity(intent);

        } else {
            Intent intent = new Intent(this, EditActivity.class);
            if (scene != null) {
                intent.putExtra("editMode", 1);
                intent.putExtra("soundScene", scene.getId());
            } else {
                intent.putExtra("editMode", 2);
                intent.putExtra("showSoundsDialog", true);
            }

            startActivity(intent);
        }
    }

    /**
     * Compares the playlist's scene count with getMaxPlaylistItems. At or above the limit it only
     * shows an alert; for example, with a limit of 10 and 10 items the alert appears. Otherwise it
     * opens EditActivity in editMode 0, the playlist editor.
     */
    public void addToPlaylist() {

        WhiteNoiseEngine library = WhiteNoiseEngine.getInstance(this);
        int maxPlaylist = library.getMaxPlaylistItems();
        int plistLength = library.getScenes("playlist").length;

        if (plistLength >= maxPlaylist) {
            AlertDialog.Builder ab = new AlertDialog.Builder(this);
            ab.setTitle("Playlist");
            ab.setMessage("A maximum of " + maxPlaylist + " items can be in the playlist.");
            ab.setNeutralButton(android.R.string.ok, null);
            AlertDialog dialog = ab.create();
            dialog.show();
        } else {
            Intent intent = new Intent(this, EditActivity.class);
            intent.putExtra("editMode", 0);
            startActivity(intent);
        }

    }

    /**
     * Applies the same at-or-above check to the mixes list against getMaxMixes. Below the limit it
     * forwards the scene to editScene, where null means creating a new mix.
     */
    public void addMix(SoundScene scene) {
        WhiteNoiseEngine library = WhiteNoiseEngine.getInstance(this);
		int maxMixes = library.getMaxMixes();
		int mixLength = library.getScenes("mixes").length;
		 
		if ( mixLength >= maxMixes )
		{
			AlertDialog.Builder ab = new AlertDialog.Builder( this );
			ab.setTitle( "Mixes" );
			ab.setMessage( "A maximum of " + library.getMaxMixes() + " can be created. Remove a mix to create a new one." );
			ab.setNeutralButton( android.R.string.ok, null );
			AlertDialog dialog = ab.create();
			dialog.show();
		}
		else
		{
			editScene( scene );
		}
    }

    /**
     * Builds an untitled Dialog from dialog_add. The import, create, upgrade and generator buttons
     * are hidden with GONE so they take no space. Only cancel, download and record get listeners,
     * all sharing one AddDialogClickListener that is given this dialog.
     */
    public void showAddDialog() {

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        AddDialogClickListener listener = new AddDialogClickListener(this, dialog);

        LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
        View popupView = inflater.inflate(R.layout.dialog_add, null);

        Button importButton = (Button) popupView.findViewById(R.id.Dialog_Add_ImportButton);
        Button downloadButton = (Button) popupView.findViewById(R.id.Dialog_Add_DownloadButton);
        Button cancelButton = (Button) popupView.findViewById(R.id.Dialog_Add_CancelButton);
        Button recordButton = (Button) popupView.findViewById(R.id.Dialog_Add_RecorderButton);
        Button createButton = (Button) popupView.findViewById(R.id.Dialog_Add_CreateMixButton);
        Button upgradeButton = (Button) popupView.findViewById(R.id.Dialog_Add_UpgradeButton);
        Button generateButton = (Button) popupView.findViewById(R.id.Dialog_Add_GeneratorButton);

        importButton.setVisibility(View.GONE);
        createButton.setVisibility(View.GONE);
        upgradeButton.setVisibility(View.GONE);
        generateButton.setVisibility(View.GONE);

        cancelButton.setOnClickListener(listener);
        downloadButton.setOnClickListener(listener);
        recordButton.setOnClickListener(listener);

        dialog.setContentView(popupView);
        dialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("CatalogFragmentActivity", "Creating Catalog Activity");

        setContentView(R.layout.catalog_ab_tabs);
        viewPager = (ViewPager) findViewById(R.id.Catalog_ViewPager);
        ActionBar ab = getSupportActionBar();
        ab.a("Catalog");
        ab.b(2);
        ab.a(true);
        tabAdapter = new CatalogPagerAdapter(this, viewPager);

        // Each tab's fragment receives its listTag through its arguments bundle.
        Bundle tabargs = new Bundle();
        tabargs.putString("listTag", "SoundTab");
        Bundle tabargs2 = new Bundle();
        tabargs2.putString("listTag", "MixTab");
        Bundle tabargs3 = new Bundle();
        tabargs3.putString("listTag", "PlaylistTab");

        // The order of addTab fixes the tab indexes 0, 1 and 2 that onOptionsItemSelected and
        // onStart rely on.
        tabAdapter.addTab(ab.d().a("Sounds"), CatalogListFragment.class, tabargs);
        tabAdapter.addTab(ab.d().a("Mixes"), CatalogListFragment.class, tabargs2);
        tabAdapter.addTab(ab.d().a("Playlist"), CatalogListFragment.class, tabargs3);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mInflater = getMenuInflater();
        mInflater.inflate(R.menu.catalog, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        tabAdapter = null;
        viewPager = null;
        Log.d("CatalogFragmentActivity", "Destroying Catalog Activity");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Sets the result before super handles the key, which normally finishes the activity.
            setResult(2);
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = true;

        // Home closes with result 2 and the add item acts according to the tab. Any other item
        // returns false so other handlers can process it.
        int i = item.getItemId();
        if (i == android.R.id.home) {
            closeWithResult();
        } else if (i == R.id.Menu_AddMix) {

            int tab = getSupportActionBar().a();
            if (tab == 0) {
                showAddDialog();
            } else if (tab == 1) {
                addMix(null);
            } else if (tab == 2) {
                addToPlaylist();
            }

        } else
            result = false;

        return result;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outstate) {
        super.onSaveInstanceState(outstate);
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d("CatalogFragmentActivity", "Starting Catalog Activity");

        // onStart runs every time the screen becomes visible, so each launch extra is removed once
        // handled to keep it from acting again on return from a child activity.
        Intent starter = getIntent();
        if (starter.hasExtra("launch_mix_create")) {
            starter.removeExtra("launch_mix_create");
            getSupportActionBar().a(1);
            addMix(null);
        }

        if (starter.hasExtra("activelist")) {
            String tab = starter.getStringExtra("activelist");
            starter.removeExtra("activelist");

            if (tab != null) {
                // Favorites maps to the Sounds tab. Any unknown name leaves the tab unchanged.
                if (tab.equalsIgnoreCase("sounds") || tab.equalsIgnoreCase("favorites"))
                    getSupportActionBar().a(0);
                else if (tab.equalsIgnoreCase("mixes"))
                    getSupportActionBar().a(1);
                else if (tab.equalsIgnoreCase("playlist"))
                    getSupportActionBar().a(2);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saving on every stop persists edits made here or in the editors this screen launched.
        WhiteNoiseEngine lib = WhiteNoiseEngine.getInstance(this);
        lib.saveChanges();
        Log.d("CatalogFragmentActivity", "Stopping Catalog Activity");
    }
}

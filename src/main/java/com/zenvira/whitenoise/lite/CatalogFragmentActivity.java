/*
 * Shows a two-tab catalog (Sounds and Mixes) in a ViewPager, with both tabs using
 * CatalogListFragment and told apart by a "listTag" argument, and lays mix-settings or mix-create
 * fragments over the pager on demand. One Handler is shared with ATController and ClientReceiver,
 * and the "message_intent" string of each message picks the action: finish, resume saved playback,
 * or keep audio alive. Receivers are paired by lifecycle: the screen receiver is registered in
 * onCreate and unregistered in onDestroy, and the client receiver in onStart and onStop. onStop
 * uses mKillAudio to decide whether audio is torn down. Back and Up close an open overlay first;
 * otherwise they return to WhiteNoise with audio left running.
 */
package com.zenvira.whitenoise.lite;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.zenvira.library.Event;
import com.zenvira.library.ScreenLockHelper;
import com.zenvira.library.SoundScene;

import java.util.ArrayList;

public class CatalogFragmentActivity extends BaseFragmentActivity {

	public final static String	LOG_TAG = "CatalogFragmentActivity";
	
	/**
	 * These values go into each tab fragment's "listTag" argument, so one fragment class can serve
	 * both lists.
	 */
	public final static String	TAB_SOUNDS_TAG = "SoundTab";
	public final static String	TAB_MIX_TAG = "MixTab";
	
	private ViewPager					mViewPager;
	private TabsAdapter					mTabsAdapter;
	private ATController				mController;
	private ClientReceiver					mReceiver;
	private ScreenLockHelper                              mScreenLockHelper;
	
	private MixSettingsFragment			mMixSettingsFragment;
	private MixCreateFragment			mMixCreateFragment;
	
	/**
	 * Set from the saved "wasPlaying" flag. It is consumed once, when a service-connected message
	 * arrives while a controller exists.
	 */
	private boolean						mReloadSound = false;
	/**
	 * Reset to true on every onStart. returnToMainActivity, or a scheduler event in state 1 with
	 * action 3, clears it so the next onStop leaves audio playing.
	 */
	private boolean						mKillAudio = true;
	
	/**
	 * Set by fragments through the notify methods and read and cleared in returnToMainActivity.
	 */
	private boolean mCreatedMix;
	private boolean mAddedFavorites;
	
	private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
                Bundle data = msg.getData();
                if (data != null) {
                        String msgIntent = data.getString("message_intent");
                        if (msgIntent.equals("com.zenvira.whitenoise.lite.UNBIND_SERVICE")) {
                                Log.d(LOG_TAG, "Received notice to shutdown.");
                                // The result is set before finishing so the calling activity
                                // receives RESULT_OK.
                                setResult(RESULT_OK);
                                finish();
                        } else if (msgIntent.equals("com.zenvira.whitenoise.lite.SERVICE_CONNECTED")) {
                        	// If the controller is null, the flag stays set, so a later connection
                        	// message can still resume playback.
                        	if (mReloadSound) {
                        		if (mController != null) {
	            				mController.playSound();
	                            mReloadSound = false;
                        		}
            				} 
                        } else if (msgIntent.equals("com.zenvira.whitenoise.lite.EVENTSCHEDULER_UPDATE")) {
                			Event event = (Event)data.get("event");
                			int eventState = data.getInt("eventState");
                			// Only state 1 with eventAction 3 has an effect here: it clears
                			// mKillAudio for the next onStop.
                			if (eventState == 1) {     				
                				Bundle args = event.getBundle();
                				int action = args.getInt("eventAction");
                				if (action == 3) {
                					mKillAudio = false;
                				}
                			}
                        }
                }
        }
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.catalog_ab_tabs);
		
        mViewPager = (ViewPager)findViewById(R.id.Catalog_ViewPager);
		
		MainDefs.initialize(this);
		
		// The controller gets the shared handler, so its messages arrive in handleMessage.
		mController = ATController.getInstance(this, mHandler);

		// Setup action bar for tabs
		ActionBar ab = getSupportActionBar();
		ab.setTitle("Catalog");
		ab.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		ab.setDisplayHomeAsUpEnabled(true);
	
		// The adapter attaches itself to the pager and to page changes in its constructor. It is
		// built after tab mode is set and before any tab is added.
		mTabsAdapter = new TabsAdapter(this, mViewPager);
		
		// Setup catalog fragments
		Bundle args = new Bundle();
		args.putString("listTag", TAB_SOUNDS_TAG);
		
		Bundle args2 = new Bundle();
		args2.putString("listTag", TAB_MIX_TAG);
		
		// Tab order fixes the indices: 0 is Sounds and 1 is Mixes. onStart and
		// onOptionsItemSelected rely on these numbers.
		mTabsAdapter.addTab(ab.newTab().setText("Sounds"), CatalogListFragment.class, args);
        mTabsAdapter.addTab(ab.newTab().setText("Mixes"), CatalogListFragment.class, args2);	
		
	      //
		// Register screen on/off listener
		//
		IntentFilter screenIntentFilter = new IntentFilter();
		screenIntentFilter.addAction(Intent.ACTION_SCREEN_OFF);
		screenIntentFilter.addAction(Intent.ACTION_SCREEN_ON);
		    
                 // This receiver lives until onDestroy, and onStop asks it whether the screen is
                 // on.
                 mScreenLockHelper = new ScreenLockHelper();
                 registerReceiver(mScreenLockHelper, screenIntentFilter);
	}

	@Override
	public void onStart() {
                
                // onStop may null the controller after killing audio, so a restart fetches it
                // again.
                if (mController == null) {
			mController = ATController.getInstance(this, mHandler);
		}
		mController.init();
		
		mKillAudio = true;
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.zenvira.whitenoise.lite.UNBIND_SERVICE");
		filter.addAction(Intent.ACTION_DOCK_EVENT);
		// A new receiver is made and registered on each start and unregistered in the matching
		// onStop.
		mReceiver = new ClientReceiver(mHandler);
		registerReceiver(mReceiver, filter);
		
                Intent intent = getIntent();
                // The extra is removed so a later onStart with the same intent does not reopen the
                // create screen.
                if (intent.hasExtra("launch_mix_create")) {
                        intent.removeExtra("launch_mix_create");
                        
                        // Selecting index 1 moves the pager to Mixes through onTabSelected, so
                        // showMixCreate hides the Mixes list.
                        getSupportActionBar().setSelectedNavigationItem(1);
                        showMixCreate();
                }
                
		super.onStart();
	}
	
	@Override
	public void onResume() {
		super.onResume();

		// Set the screen lock override
		SharedPreferences prefs = getSharedPreferences("WhiteNoiseLite", MODE_PRIVATE);
		// The default is true, so the keep-screen-on flag is added only when the preference was
		// stored as false.
		boolean screenLock = prefs.getBoolean("screen_lock", true);
		if (!screenLock) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
				
		mViewPager.requestFocus();
	}
	
	@Override
	public void onPause() {
		if (mController != null) {
			// Cleanup on every pause mirrors init() on every start.
			mController.cleanup();
		}
		
		// Clears the flag that onResume may have added.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		super.onPause();
	}
	
	@Override
	public void onStop() {
		if (mKillAudio) {
			// Audio is killed only when the screen is on. If the screen is off, playback continues
			// and the controller reference is kept.
			if (mScreenLockHelper.isScreenOn(this)) {
                                mController.killaudio();
                                mController = null; 
                        }
                }
		unregisterReceiver(mReceiver);
		// finish() runs on every stop, so a stopped catalog is never resumed; getting back to it
		// creates a new instance.
		finish();
		super.onStop();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.catalog, menu);
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		
		switch(item.getItemId()) {
			// Up closes mix settings first, then mix create, and only then returns to the main
			// activity.
			case android.R.id.home:
				if (mMixSettingsFragment != null) {
					dismissMixSettings();
				} else if (mMixCreateFragment != null) {
					dismissMixCreate();
				} else {
					returnToMainActivity();
				}
				break;
			case R.id.Menu_AddMix:
				// Either show the mix create dialog or show 
				// the blog if we're on the sounds tab
				if (getSupportActionBar().getSelectedNavigationIndex() == 0) {
					String url = "http://catalog.example/blog/";
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					startActivity(i);
				} else {
					showMixCreate();
				}
				break;
			default:
				// Returning false reports the item as unhandled.
				ret = false;
				break;
		}
		
		return ret;
	}
	
	@Override
	public void onDestroy() {
                unregisterReceiver(mScreenLockHelper); 
		super.onDestroy();
	}
	
	@Override
	public void onActivityResult(int reqCode, int resultCode, final Intent intent) {
		// With request code 3 and an OK result, OK is passed up and this activity finishes.
		if (reqCode == 3) { 
			if (resultCode == RESULT_OK) {
				setResult(RESULT_OK);
				finish();
			}
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle bundle) {		
		// Read back in onRestoreInstanceState as mReloadSound.
		boolean wasPlaying = mController.isPlaying();
        bundle.putBoolean("wasPlaying", wasPlaying);
	}
	
	@Override
	public void onRestoreInstanceState(Bundle bundle) {		
		mReloadSound = bundle.getBoolean("wasPlaying", false);
	}
	
	// Mark mix created
	public void notifyMixCreated(){
		mCreatedMix = true;
	}
	
	// Mark kiip awards
	
	public void notifyFavoritesAdded() {
		mAddedFavorites = true;
	}

	public void returnToMainActivity() {
		setResult(2);
		// Cleared so onStop leaves audio playing for WhiteNoise.
		mKillAudio = false;
		
		Intent intent = new Intent(this, WhiteNoise.class);
		if (mAddedFavorites) {
			intent.putExtra("kiip_award_id", "add_favorites");
			mAddedFavorites = false;
		}
		// Both awards use the same extra key, so when both flags are set "create_mix" overwrites
		// "add_favorites". Both flags are reset either way.
		if (mCreatedMix) {
			intent.putExtra("kiip_award_id", "create_mix");
			mCreatedMix = false;
		}
		finish();
		
		startActivity(intent);
	}
	
	public void showMixSettings(SoundScene mixScene) {
		// The null check stops a second overlay from being added. The active list is hidden and
		// the pager made invisible while settings show.
		if (mMixSettingsFragment == null) {
			ActionBar ab = getSupportActionBar();
			ab.setTitle("Mix Settings");
			// Standard mode hides the tabs, and TabsAdapter.onPageSelected skips tab syncing in
			// this mode.
			ab.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
			
			mMixSettingsFragment = new MixSettingsFragment();
			mMixSettingsFragment.setMixScene(mixScene);
		
			FragmentManager mgr = getSupportFragmentManager();
			FragmentTransaction ft = mgr.beginTransaction();
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			ft.hide(mTabsAdapter.getActiveFragment());
			ft.add(R.id.Catalog_FragmentContainer, mMixSettingsFragment, "MixSettingsFragment");
			ft.commit();
			
			mViewPager.setVisibility(View.INVISIBLE);
		}
	}
	
	public void dismissMixSettings() {
		// The title and tab mode are restored even when no settings fragment is open.
		ActionBar ab = getSupportActionBar();
		ab.setTitle("Catalog");
		ab.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		
		if (mMixSettingsFragment != null) {
			FragmentManager mgr = getSupportFragmentManager();
			FragmentTransaction ft = mgr.beginTransaction();
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			ft.remove(mMixSettingsFragment);
			ft.show(mTabsAdapter.getActiveFragment());
			ft.commit();
			mgr.popBackStack();
			
			mMixSettingsFragment = null;
		}
		
		mViewPager.setVisibility(View.VISIBLE);
	}
	
	public void showMixCreate() {
		if (mMixCreateFragment == null) {
			ActionBar ab = getSupportActionBar();
			ab.setTitle("Create Mix");
			ab.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
			
			mMixCreateFragment = new MixCreateFragment();
			// The create fragment works through the same controller as this activity.
			mMixCreateFragment.setController(mController);
			
			FragmentManager mgr = getSupportFragmentManager();
			FragmentTransaction ft = mgr.beginTransaction();
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			ft.hide(mTabsAdapter.getActiveFragment());
			ft.add(R.id.Catalog_FragmentContainer, mMixCreateFragment, "MixCreateFragment");
			ft.commit();
			
			mViewPager.setVisibility(View.INVISIBLE);
		}
	}
	
	public void dismissMixCreate() {
		ActionBar ab = getSupportActionBar();
		ab.setTitle("Catalog");
		ab.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		
		if (mMixCreateFragment != null) {
			FragmentManager mgr = getSupportFragmentManager();
			FragmentTransaction ft = mgr.beginTransaction();
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			ft.remove(mMixCreateFragment);
			ft.show(mTabsAdapter.getActiveFragment());
			ft.commit();
			mgr.popBackStack();
			
			mMixCreateFragment = null;
			// The cast holds because both tabs are CatalogListFragment. The active list's adapter
			// is refreshed once the overlay is removed.
			CatalogListFragment activeFragment = (CatalogListFragment)mTabsAdapter.getActiveFragment();
			activeFragment.refreshAdapter();
		}
		
		mViewPager.setVisibility(View.VISIBLE);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
		boolean ret = true;
		
		// Back follows the same order as Up and is always consumed: it returns true without
		// calling super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mMixSettingsFragment == null && mMixCreateFragment == null) {
				returnToMainActivity();
			} else if (mMixSettingsFragment != null) {
				dismissMixSettings();
			} else if (mMixCreateFragment != null) {
				dismissMixCreate();
			}
		} else {
			ret = super.onKeyDown(keyCode, keyEvent);
		}
		
		return ret;
	}
	
	public Controller getController() {
		return mController;
	}
			
	/**
	 * Keeps action bar tabs and pager pages in step. Fragments are created eagerly in addTab and
	 * kept in mFragments, so getItem and getActiveFragment return the same instances that the
	 * overlay transactions hide and show.
	 */
	public static class TabsAdapter extends FragmentPagerAdapter
        	implements ActionBar.TabListener, ViewPager.OnPageChangeListener {
	    private final Context mContext;
	    private final ActionBar mActionBar;
	    private final ViewPager mViewPager;
	    private final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();
	    private final ArrayList<Fragment> mFragments = new ArrayList<Fragment>();

	    /**
	     * The TabInfo instance is the tab's tag, and onTabSelected matches it by identity.
	     */
	    static final class TabInfo {
	        private final Class<?> clss;
	        private final Bundle args;

	        TabInfo(Class<?> _class, Bundle _args) {
	            clss = _class;
	            args = _args;
	        }
	    }

	    public TabsAdapter(SherlockFragmentActivity activity, ViewPager pager) {
	        super(activity.getSupportFragmentManager());
	        mContext = activity;
	        mActionBar = activity.getSupportActionBar();
	        mViewPager = pager;
	        mViewPager.setAdapter(this);
	        mViewPager.setOnPageChangeListener(this);
	    }

	    public void addTab(ActionBar.Tab tab, Class<?> clss, Bundle args) {
	        TabInfo info = new TabInfo(clss, args);
	        tab.setTag(info);
	        tab.setTabListener(this);
	        mTabs.add(info);
	        mActionBar.addTab(tab);
	        
	        // Each addTab adds one TabInfo and one fragment, so the mTabs and mFragments indices
	        // line up.
	        Fragment fragment = Fragment.instantiate(mContext, info.clss.getName(), info.args);
	        mFragments.add(fragment);
	        notifyDataSetChanged();
	    }
	    
	    public Fragment getActiveFragment() {
	        // The pager's current index maps directly into mFragments.
	        int activeItem = mViewPager.getCurrentItem();
	        return mFragments.get(activeItem);
	    }

	    @Override
	    public int getCount() {
	        return mFragments.size();
	    }

	    @Override
	    public Fragment getItem(int position) {
	        return mFragments.get(position);
	    }

	    @Override
	    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

	    @Override
	    public void onPageSelected(int position) {
	        // Tab syncing is skipped while an overlay has switched the bar to standard mode.
	        if (mActionBar.getNavigationMode() == ActionBar.NAVIGATION_MODE_TABS || 
	        		mActionBar.getNavigationMode() == ActionBar.NAVIGATION_MODE_LIST) {
	            mActionBar.setSelectedNavigationItem(position);
	        }
	    }

	    @Override
	    public void onPageScrollStateChanged(int state) {}

	    @Override
	    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
	        Object tag = tab.getTag();
	        for (int i=0; i<mTabs.size(); i++) {
	            // Compared by reference; only the TabInfo set on this tab matches.
	            if (mTabs.get(i) == tag) {
	                mViewPager.setCurrentItem(i);
	            }
	        }
	    }

	    @Override
	    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {}
	    @Override
	    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {}
	}
}

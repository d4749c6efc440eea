/*
 * Shows the details of one sound, mix or playlist, found by id, either as a sized dialog window or
 * as a full-screen fragment whose dismissal finishes the host activity. onCreate reads the
 * arguments and starts an async chain in loadData: scene or group first, then missing sounds for
 * scenes, then listening stats, with each callback filling shared fields. refreshIfNeeded builds
 * the content only once the view exists and the loaded flag has dropped, so whichever of
 * onViewCreated or the stats callback comes second does the work. refreshView lays out text around
 * the thumbnail, updateButtons sets which actions show, and onClick dispatches on each button's
 * string tag. Import events from the host activity reload the data when an imported sound belongs
 * to the shown scene.
 */
package app.beldetor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.GoogleMap;
import com.zenvira.library.BackgroundTask;
import com.zenvira.library.Log;
import com.zenvira.library.helpers.TMAnalytics;
import com.zenvira.library.utils.ColorUtils;
import com.zenvira.library.utils.CommonUtils;
import com.zenvira.library.utils.Utils;
import com.zenvira.library.views.LogoButton;
import com.zenvira.library.views.TMLeadingMarginSpan;
import com.zenvira.whitenoise.app.details.BeldeTorMapView;
import com.zenvira.whitenoise.common.WhiteNoiseDefs;
import com.zenvira.whitenoise.library.AppSettings;
import com.zenvira.whitenoise.library.CoreActivity;
import com.zenvira.whitenoise.library.SoundInfoUtils;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;
import com.zenvira.whitenoise.library.WhiteNoiseShare;
import com.zenvira.whitenoise.library.database.DBUtils;
import com.zenvira.whitenoise.library.database.WhiteNoiseDBAsync;
import com.zenvira.whitenoise.library.database.model.SceneGroup;
import com.zenvira.whitenoise.library.database.model.SoundInfo;
import com.zenvira.whitenoise.library.database.model.SoundScene;
import com.zenvira.whitenoise.library.database.model.shared.WNSoundsData;
import com.zenvira.whitenoise.library.database.model.shared.WNStatsData;
import com.zenvira.whitenoise.library.localization.Localization;
import com.zenvira.whitenoise.lite.R;
import com.zenvira.whitenoise.recorder.RecorderActivity;

import app.tracking.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Handles all of its own buttons through one onClick keyed by the view tag. It receives import
 * events by registering with the host activity in onCreate and unregistering in onDestroy.
 */
public class BeldeTorDialog extends DialogFragment implements View.OnClickListener, WhiteNoiseShare.ImportCompleteListener {

    private static final String LOGTAG = "BeldeTorDialog";
    private static final String KEY_SOUND_ID = "sound_id";
    private static final String KEY_SOUND_TYPE = "sound_type";
    /**
     * Chooses between dialog mode and full-screen mode. dismiss, closeDialog and resizeWindow all
     * branch on the stored value.
     */
    private static final String KEY_DIALOG = "show_dialog";
    private static final String KEY_SHOW_DELETE = "show_delete";

    /**
     * Filled from the arguments in onCreate. soundType decides whether loadData queries scenes or
     * groups.
     */
    private String soundId = "";
    private int soundType = 0;
    /**
     * Set from the missing-sounds query. It is compared with missingImportCount to choose the
     * missing button's label.
     */
    private int sceneCount = 0;
    private int missingImportCount = 0;
    /**
     * True from the start of loadData until a load callback finishes or fails. While it is true
     * the progress view shows and refreshIfNeeded does nothing.
     */
    private boolean loaded = false;
    /**
     * Guards the share and store buttons so they are built once per instance, even though
     * refreshIfNeeded runs again after every reload.
     */
    private boolean shareButtonsAdded = false;
    private boolean showDialog = false;
    /**
     * Defaults only. In dialog mode onCreate overwrites both ratios from dimension resources and
     * clamps them to 0..1.
     */
    private float widthRatio = .9f;
    private float heightRatio = .75f;
    private boolean showDelete = false;
    /**
     * Keeps refreshView from fetching the thumbnail on every refresh. handleImports clears it so
     * an import causes a fresh fetch.
     */
    private boolean thumbnailLoaded = false;
    /**
     * Disables the copy button while a copy is pending. onClick also checks it so repeated taps
     * start no second copy.
     */
    private boolean copying = false;

    /**
     * After loading, only one of group or scene is set, depending on soundType. stats may stay
     * null when no stats row exists.
     */
    private SceneGroup group;
    private SoundScene scene;
    private WNStatsData stats;
    /**
     * Maps each share button view to its action text. All share buttons share one tag, so onClick
     * uses this map to tell them apart.
     */
    private Map shareActions;

    /**
     * Taken from the layout in onViewCreated and cleared in onDestroyView. The fragment forwards
     * its pause, resume, save and destroy calls to it.
     */
    private BeldeTorMapView mapView;

    /**
     * Inflates against the parent only for layout parameters and does not attach, so the caller
     * must add the button itself. The tag set here is what onClick dispatches on.
     */
    private LogoButton createActionButton(ViewGroup parent, String actionTag, String actionText, int logoDrawableId) {
        LogoButton button = (LogoButton)getLayoutInflater().inflate(R.layout.logo_button_action, parent, false);
        if (button != null) {
            button.setTag(actionTag);
            button.setText(actionText);
            button.setLogoResourceId(logoDrawableId);
        }
        return button;
    }

    /**
     * Adds one button per share action offered for the scene. Every button gets the tag "share"
     * and is recorded in shareActions with its action text. Returns early when the fragment is
     * detached or no view is given.
     */
    private void addShareButtons(View view, ViewGroup shareContainer) {
        if (getActivity() == null || view == null) {
            return;
        }
        // Only when no container is passed does the method look it up by id and clear it first. A
        // container passed in is appended to as is.
        if (shareContainer == null) {
            shareContainer = view.findViewById(R.id.share_actions);
            shareContainer.removeAllViews();
        }
        String tag = "share";
        // Rebuilt on each call, so the map holds only the buttons created by this call.
        shareActions = new HashMap();
        List<CharSequence> actions = WhiteNoiseShare.getShareActionsForScene(getActivity(), scene);
        for (int i = 0; i < actions.size(); i++) {
            CharSequence action = actions.get(i);
            LogoButton button = createActionButton(shareContainer, tag, action.toString(), R.drawable.share_logo);
            if (button != null) {
                button.setOnClickListener(this);
                shareContainer.addView(button);
                shareActions.put(button, action.toString());
            }
        }
    }

    /**
     * Adds link buttons only for single sounds whose scene data holds a non-empty URL under the
     * matching key. They are added in the fixed order youtube, google, spotify, amazon. Mixes,
     * groups and a null scene leave every flag false, so no buttons are added.
     */
    private void addStoreButtons(View view, ViewGroup storeContainer) {
        if (view == null) {
            return;
        }
        // As in addShareButtons, a null container is looked up by id and cleared, while a passed
        // container is used without clearing.
        if (storeContainer == null) {
            storeContainer = view.findViewById(R.id.store_container);
            storeContainer.removeAllViews();
        }
        boolean hasYouTube = false;
        boolean hasPlay = false;
        boolean hasSpotify = false;
        boolean hasAmazon = false;

        if (scene != null && scene.isSound()) {
            String youTubeUrl = getSceneDataString(scene, "youtubeUrl");
            hasYouTube = (youTubeUrl != null && youTubeUrl.length() > 0);
            String playUrl = getSceneDataString(scene, "playUrl");
            hasPlay = (playUrl != null && playUrl.length() > 0);
            String spotifyUrl = getSceneDataString(scene, "spotifyUrl");
            hasSpotify = (spotifyUrl != null && spotifyUrl.length() > 0);
            String amazonUrl = getSceneDataString(scene, "amazonUrl");
            hasAmazon = (amazonUrl != null && amazonUrl.length() > 0);
        }

        if (hasYouTube) {
            String tag = "youtube";
            String text = getString(R.string.youtube);
            LogoButton button = createActionButton(storeContainer, tag, text, R.drawable.youtube_logo);
            if (button != null) {
                button.setOnClickListener(this);
                storeContainer.addView(button);
            }
        }

        if (hasPlay) {
            String tag = "google";
            String text = getString(R.string.google_play);
            LogoButton button = createActionButton(storeContainer, tag, text, R.drawable.google_play_logo);
            if (button != null) {
                button.setOnClickListener(this);
                storeContainer.addView(button);
            }
        }

        if (hasSpotify) {
            String tag = "spotify";
            String text = getString(R.string.spotify);
            LogoButton button = createActionButton(storeContainer, tag, text, R.drawable.spotify_logo);
            if (button != null) {
                button.setOnClickListener(this);
                storeContainer.addView(button);
            }
        }

        if (hasAmazon) {
            String tag = "amazon";
            String text = getString(R.string.amazon);
            LogoButton button = createActionButton(storeContainer, tag, text, R.drawable.amazon_logo);
            if (button != null) {
                button.setOnClickListener(this);
                storeContainer.addView(button);
            }
        }
    }

    /**
     * In full-screen mode this does nothing, so the host activity stays open. dismiss, by
     * contrast, would finish it.
     */
    private void closeDialog() {
        if (showDialog) {
            dismiss();
        }
    }

    /**
     * Writes the outcome into copying and redraws the buttons before showing the toast. The toast
     * names the scene if one is loaded, otherwise the group, and falls back to an empty name.
     */
    private void showCopyResult(boolean success) {
        copying = success;
        updateButtons();
        if (success) {
            String name = "";
            if (scene != null) {
                name = Localization.name(scene);
            } else if (group != null) {
                name = Localization.name(group);
            }
            String realMsg = String.format(getString(R.string.copy_success), name);
            Utils.showShortToast(getContext(), realMsg);
        } else {
            String msg = getString(R.string.copy_failed);
            Utils.showShortToast(getContext(), msg);
        }
    }

    /**
     * Returns the view with id location, which updateMap fills with the place text. It is null
     * while the fragment has no view.
     */
    private TextView getDescriptionView() {
        View root = getView();
        if (root == null) {
            return null;
        }
        return root.findViewById(R.id.location);
    }

    /**
     * Null when the host is not a CoreActivity. Callers then skip import listening and
     * missing-sound resolution.
     */
    private CoreActivity getCoreActivity() {
        Activity activity = getActivity();
        if (activity instanceof CoreActivity) {
            return (CoreActivity)activity;
        }
        return null;
    }

    /**
     * Returns null only when scene is null; otherwise it returns the stored value with "" as the
     * default. Callers therefore check for both null and an empty result.
     */
    private String getSceneDataString(SoundScene scene, String key) {
        if (scene != null) {
            return scene.getDataString(key, "");
        }
        return null;
    }

    private void hideMapContainer() {
        View root = getView();
        if (root == null) {
            return;
        }
        ViewGroup mapContainer = root.findViewById(R.id.map_container);
        if (mapContainer != null) {
            mapContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Any layout change of the root re-runs resizeWindow. This lets the window height switch
     * between wrapping and a fixed size as the content grows or shrinks.
     */
    private void onLayoutChanged(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        resizeWindow();
    }

    /**
     * Pins can only be placed once the map is ready, so the map is redrawn here.
     */
    private void onMapReady(GoogleMap map) {
        updateMap();
    }

    /**
     * Called by the link spans that parseAndFormatURLs creates in refreshView.
     */
    private void onDescriptionLink(String url, String title) {
        Log.d(LOGTAG, "Clicked description url: " + url + " with label: " + title);
        Utils.openURL(getActivity(), url);
    }

    /**
     * Copies the mix or playlist under a new uid with fresh created and updated times, and records
     * the original id under "copyUid". If the source already carries a copyUid, that value is
     * kept, so a copy of a copy of X still points at X. For any other kind of item nothing is
     * started. The query results are not read; only the engine's limit check decides.
     */
    private void copyScene() {
        final boolean isMix = (scene != null && scene.isMix());
        final boolean isGroup = (group != null && group.type == WhiteNoiseDefs.ContentType.PLAYLIST);
        final WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getActivity());
        final WhiteNoiseDBAsync db = WhiteNoiseDBAsync.sharedInstance();
        try {
            if (isMix) {
                // Read up front only to fill in the limit alert text.
                final int maxMixes = engine.getMaxMixes();
                db.getScenesByType(WhiteNoiseDefs.ContentType.MIX, new WhiteNoiseDBAsync.DatabaseResultsCallback() {
                    @Override
                    public void onCompleted(List results) {
                        if (!engine.canCreateMix()) {
                            String msg = String.format(getString(R.string.max_mixes_reached), maxMixes);
                            Utils.showAlert(getContext(), msg);
                            showCopyResult(false);
                        } else {
                            // Built from the loaded scene and then given its own identity, so the
                            // copy is stored as a separate entry.
                            SoundScene newScene = new SoundScene(scene);
                            newScene.uid = Utils.genUUID();
                            newScene.created = DBUtils.getNowSqlDateString();
                            newScene.updated = DBUtils.getNowSqlDateString();
                            // The favorite, market and stock flags are cleared on the copy.
                            newScene.delFlag(WhiteNoiseDefs.Flags.SOUNDS_FAVORITE);
                            newScene.delFlag(WhiteNoiseDefs.Flags.SOUNDS_MARKET);
                            newScene.delFlag(WhiteNoiseDefs.Flags.SOUNDS_STOCK);
                            // A missing or empty copyUid means the source is an original, so the
                            // source's own uid is recorded instead.
                            String copyId = scene.getDataString("copyUid", "");
                            if (copyId == null || copyId.length() == 0) {
                                copyId = scene.uid;
                            }
                            newScene.setData("copyUid", copyId);
                            // The install callback decides whether the success or failure result
                            // is shown.
                            engine.installSceneAsync(newScene, false, new BackgroundTask.Callback() {
                                @Override
                                public void onTaskCompleted() {
                                    showCopyResult(true);
                                }
                                @Override
                                public void onTaskFailed(String error) {
                                    showCopyResult(false);
                                }
                            });
                        }
                    }
                });
            } else if (isGroup) {
                // Used only in the alert text when the playlist limit stops the copy.
                final int maxPlaylists = engine.getMaxPlaylistItems();
                db.getGroupsByType(WhiteNoiseDefs.ContentType.PLAYLIST, new WhiteNoiseDBAsync.DatabaseResultsCallback() {
                    @Override
                    public void onCompleted(List results) {
                        if (!engine.canCreatePlaylist()) {
                            String msg = String.format(getString(R.string.max_playlists_reached), maxPlaylists);
                            Utils.showAlert(getContext(), msg);
                            showCopyResult(false);
                        } else {
                            SceneGroup clone = new SceneGroup(group);
                            clone.uid = Utils.genUUID();
                            clone.created = DBUtils.getNowSqlDateString();
                            clone.updated = DBUtils.getNowSqlDateString();
                            String copyId = group.getDataString("copyUid", "");
                            if (copyId == null || copyId.length() == 0) {
                                copyId = group.uid;
                            }
                            clone.setData("copyUid", copyId);
                            // Stores the cloned group. The database callback decides which result
                            // toast appears.
                            db.putGroup(clone, new WhiteNoiseDBAsync.DatabaseResultCallback<Long>() {
                                @Override
                                public void onCompleted(Long result) {
                                    showCopyResult(true);
                                }
                                @Override
                                public void onFailed(String error) {
                                    Log.e(LOGTAG, "Failed to make copy of mix: " + error);
                                    showCopyResult(false);
                                }
                            });
                        }
                    }
                });
            }
        } catch (Exception e) {
            // Only exceptions thrown while the requests are being started reach this point.
            // Failures inside the async work are reported through the callbacks.
            String error = e.getMessage();
            Log.e(LOGTAG, "Failed to make a copy: " + error);
            showCopyResult(false);
        }
    }

    /**
     * Always opens in dialog mode.
     */
    public static BeldeTorDialog newInstance(WNSoundsData data, boolean showDelete) {
        return newInstanceWithOptions(data, showDelete, true);
    }

    /**
     * Only the uid and type of data go into the arguments, so the fragment can be recreated from
     * them. The full item is loaded again in loadData, and data must not be null.
     */
    public static BeldeTorDialog newInstanceWithOptions(WNSoundsData data, boolean showDelete, boolean isDialog) {
        Bundle args = new Bundle();
        args.putString(KEY_SOUND_ID, data.uid);
        args.putInt(KEY_SOUND_TYPE, data.type);
        args.putBoolean(KEY_DIALOG, isDialog);
        args.putBoolean(KEY_SHOW_DELETE, showDelete);
        BeldeTorDialog dlg = new BeldeTorDialog();
        dlg.setArguments(args);
        return dlg;
    }

    /**
     * Opens the URL, logs a store event and then closes in dialog mode. The market buttons pass a
     * null label, which makes logStoreEvent skip the event. Does nothing when the fragment is
     * detached.
     */
    private void openStore(String url, String label) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        Log.d(LOGTAG, "Opening store url: " + url);
        Utils.openURL(activity, url);
        // With no scene the name is "", which still counts as non-null for logStoreEvent.
        String sceneName = scene != null ? scene.name : "";
        logStoreEvent(label, sceneName);
        closeDialog();
    }

    /**
     * Acts only in dialog mode. Width is the screen width times the width ratio. Height becomes
     * the screen height times the height ratio once the content reaches that size, and wraps the
     * content before that. In landscape the smaller ratio goes to width. Example with 0.9 and 0.75
     * on a 1080x1920 portrait screen: width 972 and limit 1440, so a 900 px view wraps while a
     * 1500 px view gets 1440. On a 1920x1080 landscape screen: width 1440, height limit 972.
     */
    private void resizeWindow() {
        if (showDialog) {
            Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            Dialog dlg = getDialog();
            if (dlg != null) {
                Window window = dlg.getWindow();
                if (window != null) {
                    DisplayMetrics outMetrics = new DisplayMetrics();
                    activity.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
                    View root = getView();
                    // Before the first layout the height is 0, which is below the limit, so the
                    // window wraps its content.
                    int viewHeight = root != null ? root.getHeight() : 0;
                    float widthConstraint = widthRatio;
                    float heightConstraint = heightRatio;
                    if (Utils.getLayoutOrientation(activity) == Configuration.ORIENTATION_LANDSCAPE) {
                        widthConstraint = Math.min(widthRatio, heightRatio);
                        heightConstraint = Math.max(widthRatio, heightRatio);
                    }
                    int minHeight = Math.round(outMetrics.heightPixels * heightConstraint);
                    int finalHeight = viewHeight < minHeight ? ViewGroup.LayoutParams.WRAP_CONTENT : minHeight;
                    int finalWidth = Math.round(outMetrics.widthPixels * widthConstraint);
                    window.setLayout(finalWidth, finalHeight);
                }
            }
        }
    }

    /**
     * In full-screen mode the fragment fills its host activity, so dismissing it finishes that
     * activity rather than removing a window.
     */
    @Override
    public void dismiss() {
        if (showDialog) {
            super.dismiss();
            return;
        }
        Activity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    /**
     * Dispatches on the tag of the tapped view and returns if neither a scene nor a group is
     * loaded. Most tags are compared case-insensitively, but market, download and classic must
     * match exactly.
     */
    @Override
    public void onClick(View v) {
        Activity activity = getActivity();
        String tag = (String)v.getTag();
        if (activity == null || tag == null || scene == null && group == null) {
            return;
        }
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(activity);
        if (tag.equalsIgnoreCase("google")) {
            String url = getSceneDataString(scene, "playUrl");
            openStore(url, "play");
        } else if (tag.equalsIgnoreCase("amazon")) {
            String url = getSceneDataString(scene, "amazonUrl");
            openStore(url, "amazon");
        } else if (tag.equalsIgnoreCase("spotify")) {
            String url = getSceneDataString(scene, "spotifyUrl");
            openStore(url, "spotify");
        } else if (tag.equalsIgnoreCase("apple")) {
            String url = getSceneDataString(scene, "itunesUrl");
            openStore(url, "applemusic");
        } else if (tag.equalsIgnoreCase("youtube")) {
            String url = getSceneDataString(scene, "youtubeUrl");
            openStore(url, "youtube");
        } else if (tag.equalsIgnoreCase("share")) {
            // The tapped view is the key under which addShareButtons stored the action text.
            if (shareActions != null) {
                String action = (String)shareActions.get(v);
                if (action != null && action.length() > 0) {
                    WhiteNoiseShare.performShareAction(getActivity(), action, scene);
                }
            }
        } else if (tag.equalsIgnoreCase("edit")) {
            // A recording opens the recorder only when it can be edited. A mix opens the mix
            // editor, and a playlist opens the playlist screen. Each of these closes the dialog
            // first.
            boolean isRecording = SoundInfoUtils.isRecording(activity, scene);
            boolean isMix = (scene != null && scene.isMix());
            boolean isPlaylist = (group != null && group.type == WhiteNoiseDefs.ContentType.PLAYLIST);
            boolean canEdit = SoundInfoUtils.canEdit(activity, scene);
            if (isRecording && canEdit) {
                closeDialog();
                Intent intent = new Intent(activity, RecorderActivity.class);
                intent.putExtra("soundId", scene.uid);
                startActivity(intent);
            } else if (isMix) {
                closeDialog();
                AppUtils.openMixEditor(getActivity(), scene, false);
            } else if (isPlaylist) {
                closeDialog();
                AppUtils.openPlaylist(getActivity(), group.uid);
            }
        } else if (tag.equalsIgnoreCase("copy") && !copying) {
            // Set before the copy starts, so the button is disabled at once and a second tap falls
            // through this branch.
            copying = true;
            updateButtons();
            copyScene();
        } else if (tag.equals("market") || tag.equals("download") || tag.equals("classic")) {
            // Builds the store address as marketUrl + "sound/" + slug + "?id=" + uid. For example,
            // slug "rain" with uid "abc" gives marketUrl + "sound/rain?id=abc". market uses the
            // scene's copyUid or its own uid, download uses the upgrade uid and classic uses the
            // classic uid. Nothing opens when the chosen uid is null or empty.
            String copyUid = null;
            if (tag.equals("market")) {
                String copyId = scene.getDataString("copyUid", "");
                if (copyId.length() == 0) {
                    copyId = scene.uid;
                }
                copyUid = copyId;
            } else if (tag.equals("download")) {
                copyUid = SoundInfoUtils.getUpgradeUid(scene);
            } else {
                copyUid = SoundInfoUtils.getClassicUid(scene);
            }
            if (copyUid != null && copyUid.length() > 0) {
                boolean hasMarket = Utils.isMarketInstalled(activity);
                // An app URI is used when the market app is installed, otherwise a web URL.
                String marketUrl = hasMarket ? Utils.getMarketUri() : Utils.getMarketUrl();
                String slug = SoundInfoUtils.createSlug(scene);
                String url = marketUrl + "sound/" + slug + "?id=" + copyUid;
                openStore(url, null);
            }
        } else if (tag.equalsIgnoreCase("missing")) {
            CoreActivity coreActivity = getCoreActivity();
            if (coreActivity != null) {
                coreActivity.resolveMissingSounds(scene);
            }
        } else if (tag.equalsIgnoreCase("delete")) {
            if (this.scene != null) {
                if (SoundInfoUtils.canDeleteOrShare(activity, this.scene)) {
                    engine.deleteScene(this.scene);
                }
            } else if (this.group != null && this.group.type == WhiteNoiseDefs.ContentType.PLAYLIST) {
                engine.deleteGroup(this.group);
            }
            dismiss();
        }
    }

    /**
     * Reads the arguments, sets dialog styling and size ratios, starts loading before any view
     * exists, and registers for import events.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            showDialog = args.getBoolean(KEY_DIALOG, false);
            showDelete = args.getBoolean(KEY_SHOW_DELETE, false);
            soundId = args.getString(KEY_SOUND_ID, "");
            soundType = args.getInt(KEY_SOUND_TYPE, 0);
        }
        if (showDialog) {
            setStyle(DialogFragment.STYLE_NO_TITLE, R.style.details_dialog);
            Resources resources = getResources();
            TypedValue value = new TypedValue();
            // Passing true resolves references, so the dimension resource can be read as a plain
            // float.
            resources.getValue(R.dimen.details_width_ratio, value, true);
            widthRatio = value.getFloat();
            resources.getValue(R.dimen.details_height_ratio, value, true);
            heightRatio = value.getFloat();
            // Keeps each ratio within 0..1, so a resource value of 1.2 becomes 1.0 and -0.1
            // becomes 0.0.
            if (widthRatio > 1.0f) {
                widthRatio = 1.0f;
            } else if (widthRatio < 0.0f) {
                widthRatio = 0.0f;
            }
            if (heightRatio > 1.0f) {
                heightRatio = 1.0f;
            } else if (heightRatio < 0.0f) {
                heightRatio = 0.0f;
            }
        }
        // The load callbacks may arrive before or after onViewCreated. refreshIfNeeded covers both
        // orders.
        loadData();
        CoreActivity coreActivity = getCoreActivity();
        if (coreActivity != null) {
            coreActivity.addImportListener(this);
        }
    }

    /**
     * Chooses the layout variant by Utils.isAmazon. The progress view shows if the load started in
     * onCreate is still running.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = null;
        boolean isAmazon = Utils.isAmazon();
        root = inflater.inflate(isAmazon ? R.layout.belde_tor_amazon : R.layout.belde_tor, container, false);
        setProgressVisible(root, loaded);
        return root;
    }

    /**
     * Unregisters the import listener that onCreate added.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        CoreActivity coreActivity = getCoreActivity();
        if (coreActivity != null) {
            coreActivity.removeImportListener(this);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Once cleared here, later map refreshes see null and hide the map container instead of
        // touching a destroyed map.
        if (mapView != null) {
            mapView.onDestroy();
            mapView = null;
        }
    }

    @Override
    public void onImportBatchComplete(List configs) {
        handleImports(configs);
    }

    /**
     * A single import is wrapped in a one-item list so both events share handleImports.
     */
    @Override
    public void onImportComplete(WhiteNoiseShare.ImportConfig config) {
        List configs = new ArrayList(1);
        configs.add(config);
        handleImports(configs);
    }

    /**
     * Import failures are not handled here.
     */
    @Override
    public void onImportException(Exception e) {

    }

    @Override
    public void onPause() {
        super.onPause();
        if (mapView != null) {
            mapView.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resizes again in case the window or orientation changed while paused.
        resizeWindow();
        if (mapView != null) {
            mapView.onResume();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mapView != null) {
            mapView.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The dialog window exists by onStart, so the size can be applied here.
        resizeWindow();
    }

    /**
     * Applies the size, builds the content if the data already arrived, and re-sizes on every
     * layout change. It then sets up the map to zoom to level 10 around the pin. onMapReady
     * triggers the first pin placement.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        resizeWindow();
        refreshIfNeeded();
        view.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> onLayoutChanged(v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom));
        mapView = view.findViewById(R.id.map_view);
        if (mapView != null) {
            mapView.onCreate(savedInstanceState);
            mapView.setAutoZoomLevel(10f);
            mapView.setAutoZoomToPinLocation(true);
            mapView.initMap(getActivity(), (map) -> onMapReady(map));
        }
    }

    /**
     * Builds the content only when the view exists, no load is running, and a scene or group is
     * set. It is called from onViewCreated and from the stats callback, so the second of the two
     * to run does the work.
     */
    private void refreshIfNeeded() {
        View root = getView();
        if (root == null || loaded || scene == null && group == null) {
            return;
        }
        if (!shareButtonsAdded) {
            shareButtonsAdded = true;
            // Passes the containers explicitly, so addShareButtons and addStoreButtons append to
            // them without clearing.
            ViewGroup shareActions = root.findViewById(R.id.share_actions);
            addShareButtons(root, shareActions);
            ViewGroup storeActions = root.findViewById(R.id.store_actions);
            addStoreButtons(root, storeActions);
        }
        refreshView();
        setProgressVisible(root, false);
    }

    /**
     * The progress view and content are switched against each other. Content becomes INVISIBLE
     * while loading rather than GONE.
     */
    private void setProgressVisible(View root, boolean isVisible) {
        if (root == null) {
            return;
        }
        View progress = root.findViewById(R.id.progress);
        View content = root.findViewById(R.id.content);
        if (isVisible) {
            progress.setVisibility(View.VISIBLE);
            content.setVisibility(View.INVISIBLE);
        } else {
            progress.setVisibility(View.GONE);
            content.setVisibility(View.VISIBLE);
        }
    }

    private void showMapContainer() {
        View root = getView();
        if (root == null) {
            return;
        }
        ViewGroup mapContainer = root.findViewById(R.id.map_container);
        if (mapContainer != null) {
            mapContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fills the name, stats and description text and refreshes the buttons and map. Returns early
     * until the view and the loaded item both exist.
     */
    public void refreshView() {
        View root = getView();
        if (root == null || group == null && scene == null) {
            return;
        }
        updateButtons();
        updateMap();
        FragmentActivity act = getActivity();
        String name = "";
        String description = "";
        ImageView imageView = root.findViewById(R.id.image);
        // 80 dp in pixels. The same value sizes the thumbnail and sets the text indent beside it.
        int imageSize = (int)Utils.getPixelsForDensity(act, 80f);
        if (group != null) {
            name = group.localizedName();
            description = group.localizedDescription();
            if (!thumbnailLoaded) {
                SoundInfoUtils.loadThumbnailOfSizeIntoImageView(group.type, group.uid, imageSize, false, imageView);
                thumbnailLoaded = true;
            }
        } else if (scene != null) {
            name = scene.localizedName();
            description = scene.localizedDescription();
            if (!thumbnailLoaded) {
                SoundInfoUtils.loadThumbnailOfSizeForSceneIntoImageView(scene, imageSize, false, imageView);
                thumbnailLoaded = true;
            }
        }
        SpannableStringBuilder nameBuilder = new SpannableStringBuilder(name);
        SpannableStringBuilder infoBuilder = new SpannableStringBuilder(description);

        AppSettings settings = AppSettings.sharedInstance(getContext());
        // The "service_sound_debug" setting appends scene details, and for single sounds details
        // of the first sound, to the description.
        if (scene != null && settings.getBooleanForKey("service_sound_debug", false)) {
            int version = scene.getDataInt("version", 0);
            String info = String.format(Locale.US, " Scene Info { version: %d type: %d favorite: %b }",
                    version,
                    scene.type,
                    WhiteNoiseDefs.Flags.hasFlag(scene.flags, WhiteNoiseDefs.Flags.SOUNDS_FAVORITE));
            // Debug info is only shown for single sounds
            if (scene.isSound() && scene.size() > 0) {
                SoundInfo sInfo = scene.get(0);
                String uid = sInfo.uid;
                int soundVersion = SoundInfoUtils.getSoundVersion(getActivity(), sInfo);
                String format = SoundInfoUtils.getAudioTypeName(getActivity(), sInfo);
                int soundChannels = SoundInfoUtils.getSoundChannels(getActivity(), sInfo);
                int rate = SoundInfoUtils.getSoundRate(getActivity(), sInfo);
                double duration = SoundInfoUtils.getSoundDuration(getActivity(), sInfo);
                boolean isStock = SoundInfoUtils.isStockSound(getActivity(), sInfo);
                boolean isMarket = SoundInfoUtils.isMarketSound(sInfo);
                boolean isRecording = SoundInfoUtils.isRecording(getActivity(), sInfo);
                boolean isGen = SoundInfoUtils.isGeneratedSound(getActivity(), sInfo);
                String path = SoundInfoUtils.findAudioFile(getActivity(), sInfo);
                info += String.format(Locale.US, " Sound Info { uid: %s version: %d format: %s channels: %d rate: %d duration: %f stock: %b market: %b recording: %b generated: %b path: %s }", uid, soundVersion, format, soundChannels, rate, duration, isStock, isMarket, isRecording, isGen, path);
                infoBuilder.append(info);
            }
        }

        // -1 means the scene has no tint, so the link colour falls back to light blue.
        int tint = SoundInfoUtils.getTintColorForScene(act, scene);
        if (tint == -1) {
            tint = ColorUtils.LIGHT_BLUE;
        }
        // Turns URLs in the text into styled links that call onDescriptionLink when tapped.
        SpannableStringBuilder fullDescription = CommonUtils.parseAndFormatURLs(infoBuilder, true, tint, (url, title) -> onDescriptionLink(url, title));
        TextView nameText = root.findViewById(R.id.name);
        TextView statsText = root.findViewById(R.id.stats);
        TextView descText = root.findViewById(R.id.description);
        int nlMargin = (int)Utils.getPixelsForDensity(act, 10f);
        // Lines of text that sit beside the thumbnail get a leading margin
        float lineHeight = descText.getTextSize();
        // Estimates how many text lines fit beside the thumbnail. For example, a 240 px image with
        // 42 px text gives round(5.71) = 6 lines and a margin of 240 plus the 10 dp gap. If
        // rounding gives 0, 5 lines are used.
        int nlHeight = Math.round(imageSize / lineHeight);
        int margin = imageSize + nlMargin;
        if (nlHeight <= 0) {
            nlHeight = 5;
        }
        nameBuilder.setSpan(new TMLeadingMarginSpan(nlHeight, margin), 0, nameBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        nameText.setText(nameBuilder);
        // Lines already used by the name, and by the stats below, are subtracted. The description
        // is then indented only for the lines still beside the image.
        int remainingLines = nlHeight - nameText.getLineCount();
        boolean hasStatsData = stats != null && stats.total > 0;
        statsText.setVisibility(hasStatsData ? View.VISIBLE : View.GONE);
        if (hasStatsData) {
            SpannableStringBuilder statsBuilder = new SpannableStringBuilder();
            String total = Utils.getTimeFullDescription(getActivity(), stats.total, false);
            // Uses "time" for exactly one play and "times" otherwise. The play count is printed
            // with thousands separators.
            String totalString = String.format(Locale.US, "Listened %s %s for total of %s", Utils.longToStringWithCommas(stats.plays), stats.plays == 1L ? "time" : "times", total.toLowerCase());
            statsBuilder.append(totalString);
            statsBuilder.setSpan(new TMLeadingMarginSpan(nlHeight, margin), 0, statsBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            statsText.setText(statsBuilder);
            remainingLines -= statsText.getLineCount();
        }
        String mainDescription = fullDescription.toString();
        // The indent covers only the first paragraph, up to the first blank line, or the whole
        // text when there is none.
        int mainIndex = mainDescription.indexOf("\n\n", 0);
        if (mainIndex < 0) {
            mainIndex = fullDescription.length();
        }
        fullDescription.setSpan(new TMLeadingMarginSpan(remainingLines, margin), 0, mainIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        descText.setText(fullDescription);
        // Without this movement method the link spans would not respond to taps.
        descText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Sets the visibility, labels and listeners of the fixed action buttons from the loaded item's
     * kind. A group counts as editable, and its action row shows for playlists or when showDelete
     * is set.
     */
    private void updateButtons() {
        View root = getView();
        if (root == null || group == null && scene == null) {
            return;
        }
        Activity activity = getActivity();
        boolean canEdit = false;
        boolean isPlaylist = false;
        boolean isMix = false;
        boolean isRecording = false;
        boolean isMarket = false;
        boolean isStock = false;
        boolean showButtons = false;
        boolean hasMissing = false;
        boolean hasUpgrade = false;
        boolean hasClassic = false;
        String classic = null;
        String upgrade = null;
        if (group != null) {
            isPlaylist = group.type == WhiteNoiseDefs.ContentType.PLAYLIST;
            showButtons = isPlaylist || showDelete;
            canEdit = true;
        } else if (scene != null) {
            isRecording = SoundInfoUtils.isRecording(activity, scene);
            isMix = scene.isMix();
            hasMissing = isMix && SoundInfoUtils.hasMissingSounds(activity, scene);
            canEdit = SoundInfoUtils.canEdit(activity, scene);
            showButtons = SoundInfoUtils.canDeleteOrShare(activity, scene) || showDelete;
            isMarket = SoundInfoUtils.isMarketSound(scene);
            isStock = SoundInfoUtils.isStockSound(activity, scene);
            upgrade = SoundInfoUtils.getUpgradeUid(scene);
            hasUpgrade = upgrade != null && upgrade.length() > 0;
            classic = SoundInfoUtils.getClassicUid(scene);
            hasClassic = classic != null && classic.length() > 0;
        }
        LogoButton editButton = root.findViewById(R.id.edit);
        // Shown only for an editable recording, mix or playlist. These are the same cases onClick
        // handles for "edit".
        editButton.setVisibility(canEdit && (isRecording || isMix || isPlaylist) ? View.VISIBLE : View.GONE);
        editButton.setOnClickListener(this);

        LogoButton copyButton = root.findViewById(R.id.copy);
        // Shown for mixes and playlists, disabled and at half opacity while a copy is pending.
        copyButton.setVisibility(isMix || isPlaylist ? View.VISIBLE : View.GONE);
        String copyLabel = getString(isPlaylist ? R.string.copy_playlist : R.string.copy_mix);
        copyButton.setText(copyLabel);
        copyButton.setEnabled(!copying);
        copyButton.setAlpha(copying ? .5f : 1f);
        copyButton.setOnClickListener(this);

        // When several kinds apply, the label goes to playlist first, then recording, then mix,
        // with sound otherwise.
        int labelId;
        if (isPlaylist) {
            labelId = R.string.edit_playlist;
        } else if (isRecording) {
            labelId = R.string.edit_recording;
        } else if (isMix) {
            labelId = R.string.edit_mix;
        } else {
            labelId = R.string.edit_sound;
        }
        editButton.setText(getString(labelId));

        View actions = root.findViewById(R.id.actions_row);
        actions.setVisibility(showButtons ? View.VISIBLE : View.GONE);

        LogoButton deleteButton = root.findViewById(R.id.delete);
        deleteButton.setVisibility(showButtons ? View.VISIBLE : View.GONE);
        deleteButton.setOnClickListener(this);
        deleteButton.setText(getString(R.string.delete));

        boolean hasCopyUid = scene != null && scene.dataContains("copyUid");
        LogoButton marketButton = root.findViewById(R.id.market);
        // Shown for market sounds, stock sounds, and scenes carrying a copyUid. These are the
        // cases onClick's market branch can build an address for.
        marketButton.setVisibility(isMarket || hasCopyUid || isStock ? View.VISIBLE : View.GONE);
        marketButton.setOnClickListener(this);

        LogoButton downloadButton = root.findViewById(R.id.download);
        // Shown only for stock sounds that have an upgrade uid. The classic button below follows
        // the same rule with the classic uid.
        downloadButton.setVisibility(!hasUpgrade || !isStock ? View.GONE : View.VISIBLE);
        downloadButton.setOnClickListener(this);

        LogoButton classicButton = root.findViewById(R.id.classic);
        classicButton.setVisibility(!hasClassic || !isStock ? View.GONE : View.VISIBLE);
        classicButton.setOnClickListener(this);

        LogoButton missingButton = root.findViewById(R.id.missing);
        missingButton.setOnClickListener(this);
        missingButton.setVisibility(!hasMissing ? View.GONE : View.VISIBLE);
        // The import label is used when the counts match. For example, 3 missing sounds with 3
        // imports found gives import_missing_sounds, while 3 and 2 gives missing_sounds.
        String missingText = getString(sceneCount == missingImportCount ? R.string.import_missing_sounds : R.string.missing_sounds);
        missingButton.setText(missingText);
    }

    /**
     * Chains the async queries for a scene: the scene, then its missing sounds, then its stats. A
     * group skips the missing-sounds step. Each step fills fields that refreshView and
     * updateButtons read, and the stats step ends the loading state.
     */
    private void loadData() {
        loaded = true;
        // On the first call from onCreate there is no view yet, so the progress view is set in
        // onCreateView instead.
        setProgressVisible(getView(), loaded);
        final WhiteNoiseDBAsync db = WhiteNoiseDBAsync.sharedInstance();
        class StatsLoadCallback extends WhiteNoiseDBAsync.DatabaseResultsCallback {
            @Override
            public void onCompleted(List results) {
                // Only the first stats row is used. An empty result leaves stats null, which hides
                // the stats text.
                stats = results.size() > 0 ? (WNStatsData) results.get(0) : null;
                loaded = false;
                refreshIfNeeded();
            }
        }
        class MissingSoundsCallback extends WhiteNoiseDBAsync.DatabaseResultsCallback {
            @Override
            public void onCompleted(List missingSounds) {
                sceneCount = missingSounds.size();
                // Uses the scene loaded in the previous step to count imports that could supply
                // the missing sounds.
                List imports = SoundInfoUtils.findImportsForMissingSounds(getContext(), scene);
                missingImportCount = imports.size();
                db.getStatsById(scene.uid, new StatsLoadCallback());
            }
        }
        class SceneLoadCallback extends WhiteNoiseDBAsync.DatabaseResultsCallback {
            @Override
            public void onCompleted(List results) {
                super.onCompleted(results);
                scene = results.size() > 0 ? (SoundScene)results.get(0) : null;
                // An unknown id shows a toast and dismisses. In full-screen mode that dismissal
                // finishes the activity.
                if (scene == null) {
                    Activity activity = getActivity();
                    Utils.showShortToast(activity, getString(R.string.sound_not_found));
                    loaded = false;
                    dismiss();
                    return;
                }
                db.getMissingSounds(scene, new MissingSoundsCallback());
            }
        }
        class GroupLoadCallback extends WhiteNoiseDBAsync.DatabaseResultsCallback {
            @Override
            public void onCompleted(List results) {
                group = results.size() > 0 ? (SceneGroup)results.get(0) : null;
                if (group == null) {
                    Activity activity = getActivity();
                    Utils.showShortToast(activity, getString(R.string.sound_not_found));
                    loaded = false;
                    dismiss();
                    return;
                }
                // Groups go straight to the stats query.
                db.getStatsById(group.uid, new StatsLoadCallback());
            }
        }
        // Types 0 and 1 are scenes; anything else is loaded as a group
        if (soundType == WhiteNoiseDefs.ContentType.SOUND || soundType == WhiteNoiseDefs.ContentType.MIX) {
            db.getScenes(soundId, new SceneLoadCallback());
        } else {
            db.getGroups(soundId, new GroupLoadCallback());
        }
    }

    /**
     * Shows the map only for a ready map and a single-sound scene whose sound has both "lat" and
     * "long" in its data. Either coordinate being exactly 0.0 counts as missing, so a position of
     * 0.0, 10.0 stays hidden.
     */
    private void updateMap() {
        if (mapView == null || !mapView.isMapReady() || scene == null || !scene.isSound() || scene.size() != 1) {
            hideMapContainer();
            return;
        }
        SoundInfo info = scene.get(0);
        double lat = info.getDataDouble("lat", 0.0);
        double lng = info.getDataDouble("long", 0.0);
        if (lat == 0.0 || lng == 0.0) {
            hideMapContainer();
            return;
        }
        showMapContainer();
        mapView.setPinLocation(lat, lng);
        TextView descriptionView = getDescriptionView();
        if (descriptionView != null) {
            String desc = info.getDataString("location", "");
            if (desc == null || desc.length() == 0) {
                // Without stored location text, the coordinates are formatted into the
                // location_format string.
                desc = String.format(getString(R.string.location_format), lat, lng);
            }
            descriptionView.setText(desc);
        }
    }

    /**
     * Ignores imports whose result is non-zero. On the first successful import whose uid is in the
     * shown scene, it clears the thumbnail flag and reloads everything once, then stops looking.
     */
    private void handleImports(List configs) {
        if (scene == null) {
            return;
        }
        for (WhiteNoiseShare.ImportConfig result : (List<WhiteNoiseShare.ImportConfig>)configs) {
            int status = result.result();
            if (status != 0) {
                continue;
            }
            WNSoundsData data = result.scene();
            if (scene.contains(data.uid)) {
                thumbnailLoaded = false;
                loadData();
                break;
            }
        }
    }

    /**
     * Skips logging when either value is null.
     */
    private void logStoreEvent(String store, String itemName) {
        if (store == null || itemName == null) {
            return;
        }
        TMAnalytics.logEvent("store", store, itemName);
    }
}

/*
 * Fills catalog list rows from a fixed array of sound scenes, combining each scene's own data with
 * state read from the shared WhiteNoiseEngine every time a row is bound. The boolean setters
 * choose which parts of a row appear; they are only read inside getView, so a change shows once
 * the list redraws. Favorite toggles write to the engine's "favorites" list and then notify the
 * FavoriteChangeListener, while settings clicks go to the OnSettingsClickedListener. Row widgets
 * carry their position as a tag, so a listener on a recycled row looks up the scene that row shows
 * now.
 */
package com.zenvira.whitenoisebase.adapter;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvira.whitenoisebase.PlayTimeTracker;
import com.zenvira.whitenoisebase.R;
import com.zenvira.whitenoisebase.SoundInfoUtils;
import com.zenvira.whitenoisebase.SoundScene;
import com.zenvira.whitenoisebase.WhiteNoiseEngine;

import java.util.Locale;

public class BaseSoundSceneAdapter extends BaseAdapter {

    public interface OnSettingsClickedListener {
        void onSettingsClicked(SoundScene info);
    }

    public static final String TAG = "BaseSoundSceneAdapter";

    public interface FavoriteChangeListener {
        void favoriteDidChange(SoundScene soundInfo,boolean isFavorite);
    }

    private LayoutInflater mInflater;
    /**
     * Never null after construction: a null array is replaced by an empty one, so getCount returns
     * 0 instead of failing.
     */
    private SoundScene[] mScenes;
    private FavoriteChangeListener mListener;
    private OnSettingsClickedListener mSettingsListener;
    private Context mContext;

    private boolean mShowFavorites;
    private boolean mShowPlayIcon;
    private boolean mShowSettings;

    /**
     * When true, the settings button is hidden for scenes whose isRemovable is false, and clicks
     * for those scenes are ignored.
     */
    private boolean mSettingsRemovableOnly;

    private boolean mShowPlayLength;
    /**
     * Swaps the description line for accumulated play time from the engine's tracker and uses the
     * scene description as the label.
     */
    private boolean mShowPlayTimeStats;

    /**
     * When false, the description line is hidden and the label may wrap to two lines, overriding
     * the content-type layout below.
     */
    private boolean mShowDescription;

    /**
     * The context is kept for inflating rows and for looking up the shared engine and thumbnails
     * on each bind.
     */
    public BaseSoundSceneAdapter(Context ctx,SoundScene[] sounds) {
        mContext = ctx;
        mScenes = sounds;
        if(mScenes == null) {
            mScenes = new SoundScene[0];
        }
        mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setFavoriteChangeListener(FavoriteChangeListener listener) {
        mListener = listener;
    }

    public void setOnSettingsClickedListener(OnSettingsClickedListener listener) {
        mSettingsListener = listener;
    }

    public void setShowFavorites(boolean showFavorites) {
        mShowFavorites = showFavorites;
    }

    public void setShowSettings(boolean showSettings) {
        mShowSettings = showSettings;
    }

    public void setSettingsRemovableOnly(boolean removableOnly) {
        mSettingsRemovableOnly = removableOnly;
    }

    public void setShowPlayLength(boolean showPlayLength) {
        mShowPlayLength = showPlayLength;
    }

    public void setShowPlayTimeStats(boolean showPlayTimeStats) {
        mShowPlayTimeStats = showPlayTimeStats;
    }

    public void setShowPlayIcon(boolean showPlayIcon) {
        mShowPlayIcon = showPlayIcon;
    }

    public void setShowDescription(boolean showDesc) {
        mShowDescription = showDesc;
    }

    @Override
    public int getCount() {
        return mScenes.length;
    }

    @Override
    public Object getItem(int pos) {
        return mScenes[pos];
    }

    @Override
    public long getItemId(int pos) {
        // Positions double as ids, which holds because the array is never replaced after
        // construction.
        return pos;
    }

    @Override
    public View getView(final int pos, View convertView, ViewGroup parent) {
        // A recycled row keeps whatever visibility an earlier bind gave it, so the sections below
        // set visibility for the parts they manage.
        if(convertView == null) {
            convertView = mInflater.inflate(R.layout.catalog_list_row,parent,false);
        }

        // Engine state is read on every bind, so a row shows the active scene and play state as of
        // its last redraw.
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(mContext);
        SoundScene currentInfo = mScenes[pos];
        SoundScene activeScene = engine.getActiveScene();
        int activeIndex = engine.getActiveIndex();
        boolean isPlaying = engine.isPlaying();

        ImageView thumb = (ImageView)convertView.findViewById(R.id.Catalog_List_Thumb);

        thumb.setVisibility(View.VISIBLE);

        BitmapDrawable bm = SoundInfoUtils.getThumbnailDrawableForScene(mContext, currentInfo);
        if(bm != null) {
            thumb.setImageDrawable(bm);
        } else {
            thumb.setImageResource(R.drawable.default_thumb);
        }

        ImageView playIcon = (ImageView)convertView.findViewById(R.id.Catalog_List_PlayIcon);

        if(!mShowPlayIcon) {
            playIcon.setVisibility(View.GONE);
        } else {
            // Only the row that is both the active scene and at the active index gets the icon, so
            // a scene listed twice is marked once; it shows pause while playing and play
            // otherwise.
            if(currentInfo.equals(activeScene) && (pos == activeIndex)) {
                playIcon.setVisibility(View.VISIBLE);
                playIcon.setImageResource(isPlaying ? R.drawable.ic_catalog_pause : R.drawable.ic_catalog_play);
            } else {
                playIcon.setVisibility(View.GONE);
            }
        }

        PlayTimeTracker tracker = engine.getPlayTracker();

        String label;
        String description = "";
        TextView tv = (TextView)convertView.findViewById(R.id.Catalog_List_SoundLabel);
        TextView dTv = (TextView)convertView.findViewById(R.id.Catalog_List_DescLabel);

        if(mShowPlayTimeStats) {
            label = currentInfo.getDescription();

            // A description that is null, empty or 30 characters or longer falls back to the
            // label; a 12-character description is kept, a 30-character one is not.
            if ((label == null || label.length() <= 0) || (label.length() >= 30)) {
                label = currentInfo.getLabel();
            }

            // Without a tracker the description stays empty.
            if (tracker != null) {
                // The tracker's value is in minutes: 1500 gives 25.0 hours and about 1.04 days,
                // shown as "1.0 Days"; 90 gives "1.5 Hours"; 45 gives "45 Minutes".
                int minutes = tracker.getPlayTime(currentInfo);
                float hours = minutes / (float) 60;
                float days = hours / (float) 24;

                minutes = minutes % 60;

                if (days >= 1) {
                    description = String.format(Locale.US, "%.1f Days", days);
                } else if (hours >= 1) {
                    description = String.format(Locale.US,"%.1f Hours", hours);
                } else {
                    String tLabel;
                    // Singular only for exactly one, so zero reads "0 Minutes".
                    if (minutes == 1) {
                        tLabel = "Minute";
                    } else {
                        tLabel = "Minutes";
                    }

                    description = String.format(Locale.US,"%d %s", minutes, tLabel);
                }
            }
        } else {
            label = currentInfo.getLabel();
            description = currentInfo.getDescription();
        }

        tv.setText(label);
        dTv.setText(description);

        // Content type 1 shows a multi-line label without description, unless play stats are shown.
        if(  currentInfo.getContentType() == 1 && !mShowPlayTimeStats) {
            tv.setSingleLine(false);
            dTv.setVisibility(View.GONE);
        } else {
            tv.setSingleLine(true);
            dTv.setVisibility(View.VISIBLE);
        }

        // Runs after the content-type branch so its settings win: the description is hidden and
        // the label wraps to at most two lines, cut with an ellipsis at the end.
        if(!mShowDescription) {
            dTv.setVisibility(View.GONE);
            tv.setSingleLine(false);
            tv.setMaxLines(2);
            tv.setEllipsize(TextUtils.TruncateAt.END);
        }

        // Current favorite and Settings icon.
        if(mShowFavorites) {
            CheckBox favoritesBox = (CheckBox)convertView.findViewById(R.id.Catalog_List_FavoriteBox);
            // The tag carries the position so the listener below finds the scene this view shows
            // at the moment of the click.
            favoritesBox.setTag(pos);
            favoritesBox.setVisibility(View.VISIBLE);

            // The old listener is cleared before setChecked so that rebinding a recycled row does
            // not report a favorite change for the scene it showed before.
            favoritesBox.setOnCheckedChangeListener(null);
            favoritesBox.setChecked(currentInfo.isFavorite());
            favoritesBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                    WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(mContext);

                    int pos = (Integer) compoundButton.getTag();
                    SoundScene scene = mScenes[pos];
                    if (checked) {
                        scene.setFavorite(true);
                        // A negative index means the scene is not yet in "favorites", so adding
                        // only then keeps it from being listed twice.
                        int index = engine.findIndexForScene(scene, "favorites");
                        if (index < 0) {
                            engine.addScene(scene, "favorites");
                        }
                    } else {
                        scene.setFavorite(false);
                        engine.removeSceneFromList(scene, "favorites");
                    }

                    // The listener is told only after the scene flag and the engine list have been
                    // updated.
                    if (mListener != null) {
                        mListener.favoriteDidChange(scene, checked);
                    }
                }
            });


        }

        if(mShowSettings) {
            ImageButton settingsButton = (ImageButton)convertView.findViewById(R.id.Catalog_List_SettingsButton);
            settingsButton.setVisibility(View.VISIBLE);
            // Not focusable, so the button does not take focus away from the list row and row
            // clicks keep working.
            settingsButton.setFocusable(false);
            settingsButton.setTag(pos);
            settingsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(mSettingsListener != null) {
                        SoundScene scene = mScenes[(Integer)v.getTag()];
                        // With removableOnly set, the click is checked again against the scene the
                        // tag points to now, so non-removable scenes never reach the listener.
                        if(mSettingsRemovableOnly) {
                            if(scene.isRemovable()) {
                                mSettingsListener.onSettingsClicked(scene);
                            }
                        } else {
                            mSettingsListener.onSettingsClicked(scene);
                        }

                    }
                }
            });

            // Hidden after the listener is attached, so a hidden button still carries a listener
            // that the check above guards.
            if(mSettingsRemovableOnly && !currentInfo.isRemovable()) {
                settingsButton.setVisibility(View.GONE);
            }
        }

        // Current sound's length
        if(mShowPlayLength) {
            // getPlayLength is divided by 60 first, so it is taken as seconds: 5400 gives 90
            // minutes and 1.5 hours, shown as "1.5 Hrs", while 59 gives "0 Mins".
            int minutes = currentInfo.getPlayLength() / 60;
            float  hours = minutes / (float)60;
            float  days = hours / (float)24;

            minutes = minutes % 60;

            String timerText = "";

            if(days >= 1) {
                timerText = String.format(Locale.US,"%.1f Days",days);
            } else if(hours >= 1) {
                timerText = String.format(Locale.US,"%.1f Hrs",hours);
            } else {
                String s = minutes == 1 ? "Min" : "Mins";
                timerText = String.format(Locale.US,"%d %s",minutes,s);
            }

            TextView timeTv = (TextView)convertView.findViewById(R.id.Catalog_List_TimeView);
            timeTv.setVisibility(View.VISIBLE);
            timeTv.setText(timerText);
        }

        // The handle and the separator are made visible on every row whatever the flags say.
        ImageView listHandle = (ImageView)convertView.findViewById(R.id.Catalog_List_Handle);
        listHandle.setVisibility(View.VISIBLE);

        View separator = (View)convertView.findViewById(R.id.Catalog_List_Separator);
        separator.setVisibility(View.VISIBLE);

        return convertView;
    }
}

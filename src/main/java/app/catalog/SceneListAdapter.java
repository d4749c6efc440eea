/*
 * Binds the scenes or groups given to setItems into catalog rows, reading the engine's current
 * play item and favorites on every bind. Three flags set with the items choose what rows show: a
 * playing indicator, a duration instead of play statistics, and whether the indicator must match
 * the exact play index, which also shows the drag handle. Row positions are stored in button tags
 * so the favorite and info buttons report their row to the single ItemButtonListener.
 */
package app.catalog;

import android.content.Context;
import android.graphics.Color;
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

import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.library.SoundInfoUtils;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;
import com.zenvira.whitenoise.library.database.model.SceneGroup;
import com.zenvira.whitenoise.library.database.model.ScenePlay;
import com.zenvira.whitenoise.library.database.model.SoundScene;
import com.zenvira.whitenoise.lite.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SceneListAdapter extends BaseAdapter {

    private final Context context;

    /**
     * Owned list that setItems refills by copying, so the caller's list object is not kept.
     */
    private final List items;
    private boolean showPlayingIndicator;
    private boolean highlightCurrentIndex;
    private boolean showDuration;
    private ItemButtonListener listener;

    /**
     * The checkbox tag holds the position set during bind, so a recycled row reports the row it
     * currently shows.
     */
    private void onFavoriteChanged(CompoundButton buttonView, boolean isChecked) {
        if (listener != null) {
            int index = (int) buttonView.getTag();
            listener.onButtonClick(buttonView, index);
        }
    }

    /**
     * The position comes from the clicked view's tag, which is the context button bound for that
     * row.
     */
    private void onButtonClicked(ImageButton buttonView, View view) {
        if (listener != null) {
            int index = (int) view.getTag();
            listener.onButtonClick(buttonView, index);
        }
    }

    /**
     * Reuses the recycled row when given, otherwise inflates one, then sets every part of it so
     * nothing from the row it showed before survives.
     */
    private View bindView(int position, View v, ViewGroup parent) {

        // Get the layout
        View view = v;
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(R.layout.catalog_row, parent, false);
        }

        // Get the active scene
        final WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(context);
        final ScenePlay play = engine.getPlayItem();
        final SoundScene activeScene = play.scene();
        final int activeSceneIndex = play.getCurrentIndex();

        // Grab info
        final Object item = getItem(position);

        // Title
        String titleString = "";
        SoundScene scene = null;
        SceneGroup group = null;
        if (item instanceof SceneGroup) {
            group = (SceneGroup) item;
            titleString = group.localizedName();
            // A group row uses its first scene for the favorite state and duration, and its own
            // type and uid for the thumbnail.
            scene = group.get(0);
        } else if (item instanceof SoundScene) {
            scene = (SoundScene)item;
            titleString = scene.localizedName();
        }
        // Falls back to a fixed title when the item has no name or is neither a group nor a scene.
        if (titleString.length() == 0) {
            titleString = "Sound";
        }

        // Get the thumbnail
        ImageView thumbnail = view.findViewById(R.id.thumbnail);
        thumbnail.setVisibility(View.VISIBLE);
        if (group != null) {
            SoundInfoUtils.loadThumbnailOfSizeIntoImageView(group.type, group.uid, 80, false, thumbnail);
        } else {
            SoundInfoUtils.loadThumbnailOfSizeForSceneIntoImageView(scene, 80, false, thumbnail);
        }

        // Set the play/pause state
        ImageView ivPlaying = view.findViewById(R.id.playing_indicator);
        final boolean active;
        if (!showPlayingIndicator) {
            active = false;
            ivPlaying.setVisibility(View.GONE);
        } else {
            // Groups are active when their uid matches the playing group. Scenes are active when
            // equal to the playing scene; with highlightCurrentIndex the position must also equal
            // the play index, so a scene listed at rows 2 and 5 while index 5 plays marks only row
            // 5.
            if (group != null) {
                active = group.uid.equals(play.group().uid);
            } else if (scene != null) {
                if (!highlightCurrentIndex) {
                    active = scene.equals(activeScene);
                } else {
                    active = scene.equals(activeScene) && activeSceneIndex == position;
                }
            } else {
                active = false;
            }

            if (active) {
                // Either the engine's or the play item's playing state shows the playing icon;
                // otherwise the paused icon marks the loaded item.
                boolean playing = engine.isPlaying() || play.playing();
                ivPlaying.setVisibility(View.VISIBLE);
                ivPlaying.setImageResource(playing? R.drawable.indicator_playing : R.drawable.indicator_paused);
            } else {
                ivPlaying.setVisibility(View.GONE);
            }
        }

        // Texts
        TextView tvTitle = view.findViewById(R.id.title_text);
        TextView tvSubtitle = view.findViewById(R.id.subtitle_text);
        tvSubtitle.setTextColor(Color.GRAY);

        // Favorite checkbox
        CheckBox checkFavorite = view.findViewById(R.id.favorite_check);
        checkFavorite.setTag(position);

        // Duration display
        TextView tvDuration = view.findViewById(R.id.duration_text);
        tvDuration.setTextColor(Color.LTGRAY);

        String subtitleString = "";
        if (showDuration) {
            // Duration mode shows minutes, defaulting to 600 / 60 = 10 with no scene, else
            // playDuration / 60 with integer division, so 90 becomes 1.
            long minutes = 600 / 60;
            if (scene != null) {
                minutes = scene.playDuration / 60;
            }
            tvTitle.setMaxLines(2);
            tvTitle.setEllipsize(TextUtils.TruncateAt.END);
            tvSubtitle.setVisibility(View.GONE);
            tvDuration.setVisibility(View.VISIBLE);
            checkFavorite.setVisibility(View.GONE);
            tvDuration.setText(Utils.getTimeDescription(context, minutes, true));
        } else {
            tvDuration.setVisibility(View.GONE);
            tvSubtitle.setVisibility(View.VISIBLE);
            checkFavorite.setVisibility(View.VISIBLE);
            tvTitle.setMaxLines(1);
            tvTitle.setEllipsize(TextUtils.TruncateAt.END);

            long plays = 0;
            long minutes = 0;
            if (scene != null) {
                plays = scene.plays;
                minutes = scene.minutes;
            }

            // The statistics subtitle appears only when there are plays or minutes; the singular
            // word is used only for exactly one play, so zero plays with some minutes reads as
            // plural.
            if (plays != 0 || minutes != 0) {
                String streamWord;
                if (plays == 1) {
                    streamWord = context.getString(R.string.play_singular);
                } else {
                    streamWord = context.getString(R.string.plays_plural);
                }

                String playString = Utils.longToStringWithCommas(plays);
                String minutesDesc = Utils.getTimeDescription(context, minutes, true).toLowerCase(Locale.ROOT);
                subtitleString = String.format(context.getString(R.string.play_stats_format), playString, streamWord, minutesDesc);
            }
        }

        tvTitle.setText(titleString);
        tvSubtitle.setText(subtitleString);

        // Update favorite checkbox
        boolean favorite = engine.isFavorite(scene);
        // The old listener is removed before setChecked so restoring a recycled row's state does
        // not fire a favorite toggle.
        checkFavorite.setOnCheckedChangeListener(null);
        checkFavorite.setChecked(favorite);
        checkFavorite.setOnCheckedChangeListener((CompoundButton buttonView, boolean isChecked) -> {
            onFavoriteChanged(buttonView, isChecked);
        });

        // Groups can't be favorited
        checkFavorite.setVisibility(group != null || showDuration? View.GONE : View.VISIBLE);

        // Context list imageview, its image depends on whats showing
        ImageButton ivContext = view.findViewById(R.id.context_button);
        ivContext.setImageResource(showDuration ? R.drawable.context_duration : R.drawable.context_info);
        ivContext.setFocusable(false);
        ivContext.setTag(position);
        ivContext.setOnClickListener((View clickedView) -> {
            onButtonClicked(ivContext, clickedView);
        });

        // Handle
        View handle = view.findViewById(R.id.drag_handle);
        // Drag handles show only when highlightCurrentIndex is on.
        handle.setVisibility(highlightCurrentIndex? View.VISIBLE : View.GONE);

        return view;
    }

    public SceneListAdapter(Context context) {
        this.items = new ArrayList();
        this.context = context;
        this.showPlayingIndicator = true;
        this.highlightCurrentIndex = false;
        this.showDuration = false;
    }

    public void setListener(ItemButtonListener listener) {
        this.listener = listener;
    }

    /**
     * Copies the given items, where null just clears, stores the three flags and notifies the list
     * so every row is rebound.
     */
    public void setItems(List items, boolean showPlayingIndicator, boolean showDuration, boolean highlightCurrentIndex) {
        this.items.clear();
        if (items != null) {
            this.items.addAll(items);
        }
        this.showPlayingIndicator = showPlayingIndicator;
        this.showDuration = showDuration;
        this.highlightCurrentIndex = highlightCurrentIndex;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns null only for an empty list; on a non-empty list an out-of-range index throws
        // from List.get.
        if (items.size() == 0) {
            return null;
        }

        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Ids come from the uid's hash code, falling back to the position when the item is null.
        Object item = getItem(i);
        if (item instanceof SceneGroup) {
            return ((SceneGroup) item).uid.hashCode();
        }
        SoundScene sound = (SoundScene) item;
        if (sound != null) {
            return sound.uid.hashCode();
        }
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return bindView(position, convertView, parent);
    }

    public interface ItemButtonListener {

        void onButtonClick(View view, int pos);
    }

}

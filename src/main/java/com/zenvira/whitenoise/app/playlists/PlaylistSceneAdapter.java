/*
 * Binds a playlist's scenes to list rows, each with a thumbnail, title, play length, a menu button
 * and, for the current scene, a playing or paused indicator. setScenes copies the given list and
 * setPlaying records whether the shown playlist is playing; both redraw the list. Row menu taps
 * are passed to a SceneMenuListener, which PlaylistEditFragment implements.
 */
package com.zenvira.whitenoise.app.playlists;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.common.WhiteNoiseDefs;
import com.zenvira.whitenoise.library.SoundInfoUtils;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;
import com.zenvira.whitenoise.library.database.model.SceneGroup;
import com.zenvira.whitenoise.library.database.model.ScenePlay;
import com.zenvira.whitenoise.library.database.model.SoundScene;
import com.zenvira.whitenoise.lite.R;

import java.util.ArrayList;
import java.util.List;

public class PlaylistSceneAdapter extends BaseAdapter {

    public interface SceneMenuListener {
        void onSceneMenuRequested(int position);
    }

    /**
     * A private copy, so changes to the group appear only after the next setScenes call.
     */
    private final List<SoundScene> scenes = new ArrayList<>();
    private final Context context;
    private SceneMenuListener listener;
    /**
     * Set by the owner when the engine's playing group is the one shown; without it no row shows
     * an indicator.
     */
    private boolean playing = false;

    public PlaylistSceneAdapter(Context context) {
        this.context = context;
    }

    private void onMenuClicked(int position, View v) {
        SceneMenuListener listener = this.listener;
        if (listener != null) {
            listener.onSceneMenuRequested(position);
        }
    }

    public SoundScene getItem(int position) {
        // Out-of-range positions return null instead of throwing, and callers check for null.
        if (position < 0 || position >= scenes.size()) return null;
        return scenes.get(position);
    }

    public void setListener(SceneMenuListener listener) {
        this.listener = listener;
    }

    public void setScenes(List<SoundScene> scenes) {
        this.scenes.clear();

        if (scenes != null) {
            this.scenes.addAll(scenes);
        }
        notifyDataSetChanged();
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return scenes.size();
    }

    @Override
    public long getItemId(int position) {
        SoundScene scene = getItem(position);
        // Row ids come from the scene uid's hash, so a row keeps its id when scenes are reordered;
        // the position is used only for a missing scene.
        return scene == null ? position : (long)scene.uid.hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.scene_list_item, parent, false);
        }

        SoundScene scene = getItem(position);
        if (scene == null) return convertView;

        ImageView thumb = convertView.findViewById(R.id.thumbnail);
        ImageView play = convertView.findViewById(R.id.play_indicator);
        TextView title = convertView.findViewById(R.id.title);
        TextView subtitle = convertView.findViewById(R.id.subtitle);
        TextView duration = convertView.findViewById(R.id.duration);
        CheckBox selection = convertView.findViewById(R.id.checkbox);
        ImageButton menu = convertView.findViewById(R.id.menu_button);
        // Recycled rows may carry state from an earlier bind, so optional parts are hidden again
        // before filling.
        play.setVisibility(View.GONE);
        subtitle.setVisibility(View.GONE);
        selection.setVisibility(View.GONE);
        selection.setFocusable(false);
        menu.setImageResource(R.drawable.ic_menu);
        menu.setFocusable(false);

        // The listener captures this bind's position, so a recycled row reports its current
        // position.
        menu.setOnClickListener(v -> {
            onMenuClicked(position, v);
        });

        // Setup title.
        String titleString = scene.localizedName();
        title.setText(titleString);

        // Highlight if playing.
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(context);
        ScenePlay play_data = engine.getPlayItem();
        int currentIndex = play_data.getCurrentIndex();
        SceneGroup play_group = play_data.group();
        // Beyond an equal scene, the engine's current index must match this row, so only one row
        // is marked when the same scene appears twice; the playlist must also be of PLAYLIST type.
        boolean currentScene = playing && play_group != null && play_group.type == WhiteNoiseDefs.ContentType.PLAYLIST && scene.equals(play_data.scene())
                && currentIndex == position;

        if (currentScene) {
            int slot = engine.isPlaying() ? R.drawable.ic_playing : R.drawable.ic_paused;
            play.setImageResource(slot);
            play.setVisibility(View.VISIBLE);
        } else {
            play.setVisibility(View.GONE);
        }

        // Stored seconds become whole minutes for the label, e.g. 5430 gives 90.
        long play_duration = scene.playDuration / 60L;
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        duration.setText(Utils.getTimeDescription(context, play_duration, true));

        SoundInfoUtils.loadThumbnailOfSizeForSceneIntoImageView(scene, 80, false, thumb);

        return convertView;
    }
}

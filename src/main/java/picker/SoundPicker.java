package picker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.zenvira.whitenoise.library.database.model.SoundInfo;
import com.zenvira.whitenoise.library.database.model.SoundScene;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * List adapter of the sounds a mix can be made from, each row with a check mark. Selection is kept
 * by scene uid, so it stays with the sound whatever its row; every change is reported to the
 * listener.
 */
public class SoundPicker extends BaseAdapter {

    public interface Listener {
        void onSoundSelectionChanged(SoundScene scene, boolean selected);
    }

    private final LayoutInflater inflater;
    private final List<SoundScene> scenes = new ArrayList<>();
    private final Set<String> selectedUids = new HashSet<>();
    private Listener listener;

    public SoundPicker(Context context) {
        inflater = LayoutInflater.from(context);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setScenes(List<SoundScene> scenes) {
        this.scenes.clear();
        if (scenes != null) {
            this.scenes.addAll(scenes);
        }
        notifyDataSetChanged();
    }

    /**
     * Marks the sound scenes of the given sounds as selected (a sound's uid is its scene's uid).
     * The listener is not called.
     */
    public void setSelectedSounds(ArrayList<SoundInfo> sounds) {
        selectedUids.clear();
        if (sounds != null) {
            for (SoundInfo sound : sounds) {
                selectedUids.add(sound.uid);
            }
        }
        notifyDataSetChanged();
    }

    public void setSoundSelected(SoundScene scene, boolean selected) {
        if (selected) {
            selectedUids.add(scene.uid);
        } else {
            selectedUids.remove(scene.uid);
        }
        notifyDataSetChanged();
        if (listener != null) {
            listener.onSoundSelectionChanged(scene, selected);
        }
    }

    public void toggleSound(int position) {
        SoundScene scene = scenes.get(position);
        setSoundSelected(scene, !selectedUids.contains(scene.uid));
    }

    @Override
    public int getCount() {
        return scenes.size();
    }

    @Override
    public Object getItem(int position) {
        return scenes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CheckedTextView view = (CheckedTextView) convertView;
        if (view == null) {
            view = (CheckedTextView) inflater.inflate(android.R.layout.simple_list_item_multiple_choice, parent, false);
        }
        SoundScene scene = scenes.get(position);
        view.setText(scene.localizedName());
        view.setChecked(selectedUids.contains(scene.uid));
        return view;
    }
}

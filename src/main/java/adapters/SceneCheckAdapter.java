/*
 * Keeps a set of checked scene uids on top of the scene list adapter. A tap on a row's box only
 * forwards the row position to the CheckedChangedListener. toggleChecked is the only code that
 * changes the set: it flips the uid, redraws the rows, then reports the new state to the
 * OnSceneCheckedListener. Replacing the scenes clears every check.
 */
package adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zenvira.whitenoise.library.R;
import com.zenvira.whitenoise.library.database.model.SoundScene;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Scene rows with a check box. Check state is kept by scene uid; every toggle is reported to the
 * OnSceneCheckedListener. Tapping a row's check box itself is reported to the
 * CheckedChangedListener, which decides whether to toggle.
 */
public class SceneCheckAdapter extends SceneListAdapter {

    public interface OnSceneCheckedListener {
        void onSceneChecked(SoundScene scene, boolean checked);
    }

    private final Set<String> checkedUids = new HashSet<>();
    private CheckedChangedListener checkedChangedListener;
    private OnSceneCheckedListener onSceneCheckedListener;

    public SceneCheckAdapter(Context context) {
        super(context);
    }

    public void setCheckedChangedListener(CheckedChangedListener listener) {
        checkedChangedListener = listener;
    }

    public void setOnSceneCheckedListener(OnSceneCheckedListener listener) {
        onSceneCheckedListener = listener;
    }

    @Override
    public void setScenes(List<SoundScene> scenes) {
        // Cleared before super.setScenes so its redraw shows no leftover checks; a uid that
        // reappears in the new list starts unchecked.
        checkedUids.clear();
        super.setScenes(scenes);
    }

    public void toggleChecked(int position) {
        SoundScene scene = getItem(position);
        // remove returns true when the uid was present, so a checked scene ends up unchecked and
        // is not re-added.
        boolean checked = !checkedUids.remove(scene.uid);
        if (checked) {
            checkedUids.add(scene.uid);
        }
        // The rows are redrawn before the listener runs, so they already show the new state when
        // it is told.
        notifyDataSetChanged();
        if (onSceneCheckedListener != null) {
            onSceneCheckedListener.onSceneChecked(scene, checked);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(R.layout.scene_check_row, parent, false);
        }
        SoundScene scene = getItem(position);
        TextView title = view.findViewById(R.id.scene_check_title);
        title.setText(scene.localizedName());
        CheckBox check = view.findViewById(R.id.scene_check_box);
        check.setChecked(checkedUids.contains(scene.uid));
        // The listener is set again each time the row is bound, so a recycled row reports its
        // current position rather than the one it was first made for.
        check.setOnClickListener(v -> {
            // The box shows the stored state until the listener toggles it.
            check.setChecked(checkedUids.contains(scene.uid));
            if (checkedChangedListener != null) {
                checkedChangedListener.onCheckedChanged(this, position);
            }
        });
        return view;
    }
}

package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.Adapter;
import android.widget.BaseAdapter;

import com.zenvira.whitenoise.library.database.model.SoundScene;

import java.util.ArrayList;
import java.util.List;

/**
 * Base list adapter over a list of sound scenes; subclasses draw the rows.
 */
public abstract class SceneListAdapter extends BaseAdapter {

    /**
     * Told when the check box of a row is tapped, with the adapter and the row position.
     */
    public interface CheckedChangedListener {
        void onCheckedChanged(Adapter adapter, int position);
    }

    protected final LayoutInflater inflater;
    protected final List<SoundScene> scenes = new ArrayList<>();

    public SceneListAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    public void setScenes(List<SoundScene> scenes) {
        this.scenes.clear();
        if (scenes != null) {
            this.scenes.addAll(scenes);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return scenes.size();
    }

    @Override
    public SoundScene getItem(int position) {
        return scenes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}

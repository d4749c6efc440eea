/*
 * Supplies a list widget with one text row per group, showing the group's localized name.
 * setGroups replaces the adapter's own list with the given groups, leaving it empty on null, and
 * signals the change so rows are redrawn from the new list.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenvira.whitenoise.library.database.model.SceneGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * One row per scene group, showing its name.
 */
public class GroupListAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final List<SceneGroup> groups = new ArrayList<>();

    public GroupListAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    public void setGroups(List<SceneGroup> groups) {
        this.groups.clear();
        if (groups != null) {
            this.groups.addAll(groups);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return groups.size();
    }

    @Override
    public SceneGroup getItem(int position) {
        return groups.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just row positions, so the same id names a different group after setGroups
        // changes the order.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is; the cast holds because every row here is inflated from
        // the platform's single-text layout.
        TextView view = (TextView) convertView;
        if (view == null) {
            view = (TextView) inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        view.setText(getItem(position).localizedName());
        return view;
    }
}

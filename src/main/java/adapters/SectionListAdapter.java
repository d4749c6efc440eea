/*
 * Joins several child adapters into one list, each preceded by a title row. Every lookup walks the
 * sections in order, subtracting each section's rows plus one for its title until the position
 * falls inside one. Within a section, position 0 is the title and position k is the child's row
 * k-1. View types follow the same layout: type 0 is reserved for titles, and each child's types
 * are shifted by the type counts of the sections before it.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Sectioned list adapter: each section is a title row followed by the rows of its own adapter.
 * Title rows cannot be clicked.
 */
public class SectionListAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final List<String> titles = new ArrayList<>();
    private final List<Adapter> sections = new ArrayList<>();

    public SectionListAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    public void addSection(String title, Adapter adapter) {
        titles.add(title);
        sections.add(adapter);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        int count = 0;
        for (Adapter adapter : sections) {
            // Each section counts its child rows plus one title, so sections of 2 and 0 rows give
            // 3 + 1 = 4.
            count += adapter.getCount() + 1;
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        for (int i = 0; i < sections.size(); i++) {
            Adapter adapter = sections.get(i);
            if (position == 0) {
                return titles.get(i);
            }
            if (position <= adapter.getCount()) {
                return adapter.getItem(position - 1);
            }
            // With sections of 2 and 3 rows, position 4 skips the first section (4 > 2), becomes 4
            // - 3 = 1, and returns the second child's item 0.
            position -= adapter.getCount() + 1;
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return getItemViewType(position) != 0;
    }

    @Override
    public int getViewTypeCount() {
        // One type for titles plus every child's types, matching the offsets getItemViewType hands
        // out.
        int count = 1;
        for (Adapter adapter : sections) {
            count += adapter.getViewTypeCount();
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        int typeOffset = 1;
        for (Adapter adapter : sections) {
            if (position == 0) {
                return 0;
            }
            if (position <= adapter.getCount()) {
                return typeOffset + adapter.getItemViewType(position - 1);
            }
            position -= adapter.getCount() + 1;
            // If the first child has 2 types, the second child's types 0 and 1 map to 3 and 4.
            typeOffset += adapter.getViewTypeCount();
        }
        return IGNORE_ITEM_VIEW_TYPE;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        for (int i = 0; i < sections.size(); i++) {
            Adapter adapter = sections.get(i);
            if (position == 0) {
                TextView header = (TextView) convertView;
                if (header == null) {
                    header = (TextView) inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
                }
                header.setText(titles.get(i));
                return header;
            }
            if (position <= adapter.getCount()) {
                return adapter.getView(position - 1, convertView, parent);
            }
            position -= adapter.getCount() + 1;
        }
        return convertView;
    }
}

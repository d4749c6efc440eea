/*
 * Backs a list of downloaded-file records, each a JSON object read for its "name" and "date" keys,
 * and renders one row per record. setItems copies the given records into the adapter's own list,
 * orders them newest first and notifies the list view. getView then reads the record at each
 * position. One Date and one formatter are shared by every row, so rows are formatted one at a
 * time.
 */
package app.catalog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zenvira.library.helpers.GsonHelper;
import com.zenvira.whitenoise.lite.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ImportAdapter extends BaseAdapter {

    private LayoutInflater inflater = null;
    private final List<JsonObject> items;
    private final SimpleDateFormat dateFormat;
    /**
     * Shared by every getView call and reset per row with setTime rather than allocating a new
     * Date each time.
     */
    private final Date date;

    public ImportAdapter(Context context) {
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A record with no "date" key falls back to 0, which formats as the epoch day in the
        // default time zone.
        dateFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
        date = new Date();
        items = new ArrayList<>();
    }

    /**
     * Clears first, so a null argument leaves the list empty. The records are copied into the
     * adapter's own list, so sorting never reorders the caller's list.
     */
    public void setItems(List<JsonObject> importedFiles) {
        items.clear();
        if(importedFiles != null) {
            items.addAll(importedFiles);
            Collections.sort(
                    items,
                    (o1, o2) -> {
                        long date1 = GsonHelper.getLongForKey(o1, "date", 0);
                        long date2 = GsonHelper.getLongForKey(o2, "date", 0);
                        // Comparing the second date to the first gives descending order: dates 100
                        // and 200 come out as 200, 100. Records that fall back to 0 sink to the
                        // bottom.
                        return new Date(date2).compareTo(new Date(date1)); /*Sort most recent date to the top of list*/
                    });
        }
        // Runs even for null input, so an emptied list is redrawn too.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items == null ? null : items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change whenever a reload re-sorts the rows.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A recycled row may still hold an earlier record's values, so every field and visibility
        // below is set again on each call.
        if (convertView == null)
            view = inflater.inflate(R.layout.import_row, parent, false);

        JsonObject importData = items.get(position);
        String name = GsonHelper.getStringForKey(importData, "name", "");
        TextView text = view.findViewById(R.id.row_title);
        text.setText(name);
        text.setVisibility(View.VISIBLE);

        ImageView image = view.findViewById(R.id.row_icon);
        image.setVisibility(View.VISIBLE);
        image.setImageResource(R.drawable.import_row_icon);

        long importDate = GsonHelper.getLongForKey(importData, "date", 0);
        date.setTime(importDate);
        String dateString = dateFormat.format(date);
        TextView dateText = view.findViewById(R.id.row_date);
        dateText.setText(dateString);
        dateText.setVisibility(View.VISIBLE);

        return view;
    }
}

/*
 * Holds one listening-statistics record keyed by id, which is split into two row shapes. The event
 * part (id, date, minutes, flags) is written by eventValues(), and the stat part (id, updated,
 * plays, total, upload) by statValues(). Records are built by fromContentValues(), or by
 * fromCursor(), which also reads joined sound_name, sound_type and sound_color columns. merge()
 * folds another record with the same id into this one and raises separate changedEvent and
 * changedStat markers, so callers know which part to write. validEvent() and validStat() decide
 * whether each part is complete enough to store.
 */
package com.zenvira.whitenoise.library.database.model.shared;

import android.content.ContentValues;
import android.database.Cursor;

import com.zenvira.library.Log;
import com.zenvira.library.utils.Utils;

import java.util.Locale;

public class WNStatsData {
    public static final String TAG = "WNStatsData";

    public String id = "";
    public String date = "";
    public long minutes = 0L;
    public int flags = 0;
    public String name = "";
    public int type = 0;
    public int color = 0;
    public String updated = "";
    public long plays = 0L;
    public long total = 0L;
    public long upload = 0L;

    public int rating;

    /**
     * Only merge() sets these. Calling addFlag() or delFlag() directly marks nothing.
     */
    private transient boolean changedEvent;
    private transient boolean changedStat;

    public WNStatsData() {}
    /**
     * The copy starts with both change markers cleared.
     */
    public WNStatsData(WNStatsData source) {
        this.id = source.id;
        this.date = source.date;
        this.minutes = source.minutes;
        this.flags = source.flags;
        this.name = source.name;
        this.type = source.type;
        this.color = source.color;
        this.updated = source.updated;
        this.plays = source.plays;
        this.total = source.total;
        this.upload = source.upload;
    }


    /**
     * ORs the bits in and returns true only when a new bit was set. Unlike the sounds record, it
     * marks nothing changed itself.
     */
    public boolean addFlag(int flag){
        int old = flags;
        int _new = (old | flag);
        if (_new != old) {
            flags = _new;
            return true;
        }
        return false;
    }

    public boolean changed() {
        return (changedStat || changedEvent);
    }

    public boolean changedEvent() {
        return changedEvent;
    }

    public boolean changedStat() {
        return changedStat;
    }

    public void clearChanged() {
        changedStat = false;
        changedEvent = false;
    }

    /**
     * Clears the given bits. Example: flags 0b0111 with flag 0b0010 leaves 0b0101 and returns
     * true; bits already clear return false.
     */
    public boolean delFlag(int flag){
        int old = flags;
        int _new = (~flag & old);
        if (_new != old) {
            flags = _new;
            return true;
        }
        return false;
    }

    public String describe() {
        return String.format(Locale.US, "uid: %s date: %s type: %d name: %s minutes: %d color: %d flags: %d total: %d upload: %d plays: %d updated: %s", this.id, this.date, this.type, this.name, this.minutes, this.color, this.flags, this.total, this.upload, this.plays, this.updated);
    }

    /**
     * Only the event columns. Pairs with validEvent().
     */
    public ContentValues eventValues() {
        ContentValues values = new ContentValues();
        values.put("id", Utils.safeString(this.id));
        values.put("date", Utils.safeString(this.date));
        values.put("minutes", this.minutes);
        values.put("flags", this.flags);
        return values;
    }

    /**
     * Reads only the keys present. Name, type and color come from plain keys here, whereas
     * fromCursor() uses the sound_-prefixed columns.
     */
    public static WNStatsData fromContentValues(ContentValues values) {
        WNStatsData stat = new WNStatsData();
        if (values.containsKey("id")) {
            stat.id = Utils.safeString(values.getAsString("id"));
        }
        if (values.containsKey("date")) {
            stat.date = Utils.safeString(values.getAsString("date"));
        }
        if (values.containsKey("flags")) {
            stat.flags = values.getAsInteger("flags");
        }
        if (values.containsKey("minutes")) {
            stat.minutes = values.getAsLong("minutes");
        }
        if (values.containsKey("name")) {
            stat.name = Utils.safeString(values.getAsString("name"));
        }
        if (values.containsKey("type")) {
            stat.type = values.getAsInteger("type");
        }
        if (values.containsKey("color")) {
            stat.color = values.getAsInteger("color");
        }
        if (values.containsKey("updated")) {
            stat.updated = Utils.safeString(values.getAsString("updated"));
        }
        if (values.containsKey("plays")) {
            stat.plays = values.getAsLong("plays");
        }
        if (values.containsKey("total")) {
            stat.total = values.getAsLong("total");
        }
        if (values.containsKey("upload")) {
            stat.upload = values.getAsLong("upload");
        }
        return stat;
    }

    /**
     * Name, type and color come from sound_name, sound_type and sound_color, so they stay at their
     * defaults unless the query supplies those columns. Any column missing from the projection
     * keeps its default.
     */
    public static WNStatsData fromCursor(Cursor cursor) {
        int index;
        WNStatsData value = new WNStatsData();
        index = cursor.getColumnIndex("id");
        if(index >= 0)
            value.id = Utils.safeString(cursor.getString(index));

        index = cursor.getColumnIndex("date");
        if(index >= 0)
            value.date = Utils.safeString(cursor.getString(index));

        index = cursor.getColumnIndex("flags");
        if(index >= 0)
            value.flags = cursor.getInt(index);

        index = cursor.getColumnIndex("updated");
        if(index >= 0)
            value.updated = Utils.safeString(cursor.getString(index));

        index = cursor.getColumnIndex("plays");
        if(index >= 0)
            value.plays = cursor.getLong(index);

        index = cursor.getColumnIndex("minutes");
        if(index >= 0)
            value.minutes = cursor.getLong(index);

        index = cursor.getColumnIndex("total");
        if(index >= 0)
            value.total = cursor.getLong(index);

        index = cursor.getColumnIndex("upload");
        if(index >= 0)
            value.upload = cursor.getLong(index);

        index = cursor.getColumnIndex("sound_name");
        if(index >= 0)
            value.name = Utils.safeString(cursor.getString(index));

        index = cursor.getColumnIndex("sound_type");
        if(index >= 0)
            value.type = cursor.getInt(index);

        index = cursor.getColumnIndex("sound_color");
        if(index >= 0)
            value.color = cursor.getInt(index);

        return value;
    }

    /**
     * Returns false without changes when stat is null or has a different id. Incoming counters
     * above zero are added rather than replaced: plays 3 merged with 2 gives 5. Zero or negative
     * counters are ignored. Non-empty updated and date values, and a positive minutes value,
     * replace the current ones only when they differ: minutes 10 merged with 25 becomes 25.
     */
    public boolean merge(WNStatsData stat) {
        if(stat == null) {
            return false;
        }

        if(!id.equals(stat.id)) {
            Log.e(TAG, "Illegal merge operation on invalid uid.");
            return false;
        }

        if(stat.updated != null && stat.updated.length() > 0) {
            if(!stat.updated.equals(this.updated)) {
                this.updated = stat.updated;
                changedStat = true;
            }
        }

        if(stat.plays > 0) {
            this.plays += stat.plays;
            changedStat = true;
        }

        if(stat.total > 0) {
            this.total += stat.total;
            changedStat = true;
        }

        if(stat.upload > 0) {
            this.upload += stat.upload;
            changedStat = true;
        }

        if(stat.date != null && stat.date.length() > 0) {
            if(!stat.date.equals(this.date)) {
                this.date = stat.date;
                changedEvent = true;
            }
        }

        if(stat.minutes > 0) {
            if(stat.minutes != this.minutes) {
                this.minutes = stat.minutes;
                changedEvent = true;
            }
        }

        // A newly added flag bit counts as an event change.
        changedEvent |= addFlag(stat.flags);

        // Includes markers left by earlier merges until clearChanged() is called.
        return changed();
    }

    /**
     * Only the stat columns. Pairs with validStat().
     */
    public ContentValues statValues() {
        ContentValues values = new ContentValues();
        values.put("id", Utils.safeString(this.id));
        values.put("updated", Utils.safeString(this.updated));
        values.put("plays", this.plays);
        values.put("total", this.total);
        values.put("upload", this.upload);
        return values;
    }

    public boolean valid() {
        return (id != null && id.length() > 0);
    }

    public boolean validEvent() {
        return (valid() && minutes > 0 && date != null && date.length() > 0);
    }

    /**
     * Needs positive plays and total and a non-empty updated. upload may be zero.
     */
    public boolean validStat() {
        return (valid() && plays > 0 && total > 0 && updated != null && updated.length() > 0);
    }


}

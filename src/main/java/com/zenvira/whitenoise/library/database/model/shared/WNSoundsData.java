/*
 * Holds one sound-library record, with its type code telling sound, mix, group, playlist or alarm
 * apart, plus its database columns, play counters and a free-form data string that is parsed
 * lazily into a property-list dictionary. Rows come in through the two static setValues overloads,
 * from ContentValues or a Cursor, and go back out through values(), which rebuilds the data text
 * with the subclass's serialize() and escapes it with DBUtils. Flag edits and merge() raise a
 * shared changed marker that callers read with changed() and reset with clearChanged(). Localized
 * name and description are cached in transient fields until resetLocalization() empties them.
 */
package com.zenvira.whitenoise.library.database.model.shared;

import android.content.ContentValues;
import android.database.Cursor;

import com.zenvira.library.Log;
import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.common.DictionaryObject;
import com.zenvira.whitenoise.common.WhiteNoiseDefs;
import com.zenvira.whitenoise.library.database.DBUtils;
import com.zenvira.whitenoise.library.localization.Localization;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;

import java.util.Objects;

import java.util.Locale;

public abstract class WNSoundsData {
    public static final String TAG = "WNSoundsData";

    public String uid = "";
    public int type = 0;
    public String name = "";
    public String description = "";
    public String filename = "";
    public String slug = "";
    public int color = 0;
    public int flags = 0;
    public String created = "";
    public String updated = "";
    /**
     * Raw property-list text. Readers go through getDictionary(), so assigning this field directly
     * leaves the cached dictionary stale until reloadData() runs.
     */
    public String data = "";

    /**
     * Counters loaded from rows; values() never writes them, and equals(), hashCode() and merge()
     * ignore them.
     */
    public transient long plays = 0L;
    public transient long minutes = 0L;

    /**
     * Parsed form of data; null means not parsed yet. setData() edits only this cache, and the
     * data string is rewritten from serialize() in values() and merge().
     */
    private transient NSDictionary _dataDictionary;
    /**
     * Set by addFlag(), delFlag() and merge(); setValues() never touches it.
     */
    private transient boolean _changed;
    /**
     * Empty means not computed yet; both localized caches stay filled until resetLocalization().
     */
    private transient String _localizedName = "";
    private transient String _localizedDesc = "";

    public abstract String serialize(NSDictionary map);

    public abstract String serialize();

    public abstract String export();

    /**
     * Parses data on first use and then keeps the result until reloadData() or setValues() clears
     * it. A parse failure, or a null result, is logged and replaced with an empty structure, so
     * callers never receive null.
     */
    private NSDictionary getDictionary() {
        if(_dataDictionary == null) {
            try {
                // A text whose root is not a dictionary makes the cast throw, and the catch below
                // handles that the same way as a parse error.
                _dataDictionary = (NSDictionary)PropertyListParser.parse(data.getBytes());
            } catch(Exception e) {
                Log.e(TAG, "Failed to parse property list data: " + e.getMessage());
            }
            if(_dataDictionary == null) {
                _dataDictionary = new NSDictionary();
            }
        }
        return _dataDictionary;
    }

    /**
     * Copies only the keys that are present, so a partial ContentValues updates just those fields
     * and leaves the rest as they were. It does not mark the record changed.
     */
    public static void setValues(WNSoundsData sound, ContentValues values) {
        if(sound == null || values == null) {
            return;
        }

        if(values.containsKey("id")) {
            sound.uid = Utils.safeString(values.getAsString("id"));
        }
        if(values.containsKey("type")) {
            sound.type = values.getAsInteger("type");
        }
        if(values.containsKey("name")) {
            sound.name = Utils.safeString(values.getAsString("name"));
        }
        if(values.containsKey("description")) {
            sound.description = Utils.safeString(values.getAsString("description"));
        }
        if(values.containsKey("filename")) {
            sound.filename = Utils.safeString(values.getAsString("filename"));
        }
        if(values.containsKey("slug")) {
            sound.slug = Utils.safeString(values.getAsString("slug"));
        }
        if(values.containsKey("color")) {
            sound.color = values.getAsInteger("color");
        }
        if(values.containsKey("flags")) {
            sound.flags = values.getAsInteger("flags");
        }
        if(values.containsKey("created")) {
            sound.created = Utils.safeString(values.getAsString("created"));
        }
        if(values.containsKey("updated")) {
            sound.updated = Utils.safeString(values.getAsString("updated"));
        }
        // values() applies DBUtils.escape on the way out and this applies DBUtils.unescape on the
        // way in. Nulling the cache makes the next dictionary read parse the new text.
        if(values.containsKey("data")) {
            sound.data = Utils.safeString(DBUtils.unescape(values.getAsString("data")));
            sound._dataDictionary = null;
        }
        if(values.containsKey("plays")) {
            sound.plays = values.getAsLong("plays");
        }
        if(values.containsKey("minutes")) {
            sound.minutes = values.getAsLong("minutes");
        }
    }

    /**
     * Reads the cursor's current row. getColumnIndex returns -1 for a column missing from the
     * projection, so that field keeps its old value.
     */
    public static void setValues(WNSoundsData sound, Cursor cursor) {
        if(sound == null || cursor == null) {
            return;
        }
        int index;

        index = cursor.getColumnIndex("id");
        if(index >= 0)
            sound.uid = Utils.safeString(cursor.getString(index));

        index = cursor.getColumnIndex("type");
        if(index >= 0)
            sound.type = cursor.getInt(index);

        index = cursor.getColumnIndex("name");
        if(index >= 0)
            sound.name = Utils.safeString(cursor.getString(index));

        index = cursor.getColumnIndex("description");
        if(index >= 0)
            sound.description = Utils.safeString(cursor.getString(index));

        index = cursor.getColumnIndex("filename");
        if(index >= 0)
            sound.filename = Utils.safeString(cursor.getString(index));

        index = cursor.getColumnIndex("slug");
        if(index >= 0)
            sound.slug = Utils.safeString(cursor.getString(index));

        index = cursor.getColumnIndex("color");
        if(index >= 0)
            sound.color = cursor.getInt(index);

        index = cursor.getColumnIndex("flags");
        if(index >= 0)
            sound.flags = cursor.getInt(index);

        index = cursor.getColumnIndex("created");
        if(index >= 0)
            sound.created = Utils.safeString(cursor.getString(index));

        index = cursor.getColumnIndex("updated");
        if(index >= 0)
            sound.updated = Utils.safeString(cursor.getString(index));

        index = cursor.getColumnIndex("data");
        if(index >= 0) {
            sound.data = Utils.safeString(DBUtils.unescape(cursor.getString(index)));
            sound._dataDictionary = null;
        }

        index = cursor.getColumnIndex("plays");
        if(index >= 0)
            sound.plays = cursor.getLong(index);

        index = cursor.getColumnIndex("minutes");
        if(index >= 0)
            sound.minutes = cursor.getLong(index);
    }

    /**
     * ORs the bits in and marks the record changed only if at least one new bit was set. Example:
     * flags 0b0101 with flag 0b0110 gives 0b0111 and returns true, while flag 0b0100 changes
     * nothing and returns false.
     */
    public boolean addFlag(int flag){
        int old = flags;
        int _new = (old | flag);
        if (_new != old) {
            flags = _new;
            _changed = true;
            return true;
        }
        return false;
    }

    public boolean changed() {
        return _changed;
    }

    public void clearChanged() {
        _changed = false;
    }

    /**
     * A null or empty name returns false without parsing data.
     */
    public boolean dataContains(String name) {
        if (name == null || name.length() == 0) {
            return false;
        }
        return getData().containsKey(name);
    }

    public String[] dataKeys() {
        return getData().allKeys();
    }

    /**
     * Clears the given bits. Example: flags 0b0111 with flag 0b0110 leaves 0b0001 and returns
     * true, while clearing bits that are already zero returns false and leaves _changed alone.
     */
    public boolean delFlag(int flag){
        int old = flags;
        int _new = (~flag & old);
        if (_new != old) {
            flags = _new;
            _changed = true;
            return true;
        }
        return false;
    }

    public String describe() {
        return String.format(Locale.US, "uid: %s type: %d name: %s flags: %d  created: %s updated: %s", uid, type, name, flags, created, updated);
    }

    /**
     * Requires the exact same class and compares the persisted columns, including the data text
     * but not the parsed cache, so setData() edits count only after something reserializes data.
     * hashCode() uses a subset of these fields.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        WNSoundsData that = (WNSoundsData) o;
        return type == that.type && color == that.color && flags == that.flags && uid.equals(that.uid) && name.equals(that.name) && description.equals(that.description) && filename.equals(that.filename) && slug.equals(that.slug) && created.equals(that.created) && updated.equals(that.updated) && data.equals(that.data);
    }

    public NSDictionary getData() {
        return getDictionary();
    }

    public boolean getDataBoolean(String name, boolean _default) {
        return DictionaryObject.getBoolForKey(getDictionary(), name, _default);
    }

    public double getDataDouble(String name, double _default) {
        return DictionaryObject.getDoubleForKey(getDictionary(), name, _default);
    }

    public float getDataFloat(String name, float _default) {
        return DictionaryObject.getFloatForKey(getDictionary(), name, _default);
    }

    public int getDataInt(String name, int _default) {
        return DictionaryObject.getIntForKey(getDictionary(), name, _default);
    }

    public long getDataLong(String name, long _default) {
        return DictionaryObject.getLongForKey(getDictionary(), name, _default);
    }

    /**
     * Returns the entry converted to a plain Java object, or null when the key is absent.
     */
    public Object getDataObject(String key) {
        NSObject obj = getDictionary().get(key);
        if(obj != null)
            return obj.toJavaObject();
        return null;
    }

    public String getDataString(String key, String _default) {
        return DictionaryObject.getStringForKey(getDictionary(), key, _default);
    }

    @Override
    public int hashCode() {
        return Objects.hash(uid, type, name, description, filename, color, flags, created, updated, data);
    }

    public boolean isAlarm() { return type == WhiteNoiseDefs.ContentType.ALARM; }

    public boolean isFavorite() {
        return WhiteNoiseDefs.Flags.hasFlag(flags, WhiteNoiseDefs.Flags.SOUNDS_FAVORITE);
    }

    /**
     * Playlists also count as groups here.
     */
    public boolean isGroup() {
        return (type == WhiteNoiseDefs.ContentType.GROUP || type == WhiteNoiseDefs.ContentType.PLAYLIST);
    }

    public boolean isMix() {
        return type == WhiteNoiseDefs.ContentType.MIX;
    }

    public boolean isPlaylist() {
        return type == WhiteNoiseDefs.ContentType.PLAYLIST;
    }

    public boolean isSound() {
        return type == WhiteNoiseDefs.ContentType.SOUND;
    }

    /**
     * Uses the data entry "label" and falls back to name when it is absent or empty.
     */
    public String label() {
        String label = getDataString("label", "");
        if(label == null || label.length() == 0) {
            label = name;
        }
        return label;
    }

    /**
     * For mixes, groups and playlists the text is rebuilt on every call as a localized prefix plus
     * localizedName(). For other types the cached value is reused once it is non-empty. Example: a
     * mix named "Rain" gives "Mix of Rain" when Localization.str returns its defaults.
     */
    public String localizedDescription() {
        // 1: mix, 2: group, 3: playlist
        if(type == WhiteNoiseDefs.ContentType.MIX) {
            String of = Localization.str("mix_of", "Mix of");
            _localizedDesc = String.format(Locale.US, "%1$s %2$s", of, localizedName());
        } else if(type == WhiteNoiseDefs.ContentType.GROUP) {
            String of = Localization.str("group_of", "Group of");
            _localizedDesc = String.format(Locale.US, "%1$s %2$s", of, localizedName());
        } else if(type == WhiteNoiseDefs.ContentType.PLAYLIST) {
            String of = Localization.str("playlist_of", "Playlist of");
            _localizedDesc = String.format(Locale.US, "%1$s %2$s", of, localizedName());
        }
        if(_localizedDesc.length() == 0) {
            _localizedDesc = Localization.description(this);
        }
        return _localizedDesc;
    }

    public String localizedLabel() {
        return Localization.label(this);
    }

    /**
     * For mix, group and playlist types, splits name on commas and looks up each piece under
     * "sound_" plus the piece trimmed, with spaces turned into underscores and lowercased. For
     * example, "Ocean Waves" looks up "sound_ocean_waves", and the untrimmed piece is the default.
     * The pieces are joined with ", ". An empty result, or any other type, falls back to
     * Localization.name(). The result is cached.
     */
    public String localizedName() {
        if(_localizedName.length() == 0) {
            if(type == WhiteNoiseDefs.ContentType.MIX || type == WhiteNoiseDefs.ContentType.GROUP || type == WhiteNoiseDefs.ContentType.PLAYLIST) {
                String[] names = name.split(",");
                StringBuilder builder = new StringBuilder();
                for (String value : names) {
                    String filtered = value.trim().replace(" ","_").toLowerCase(Locale.US);
                    value = Localization.str("sound_" + filtered, value);
                    if(builder.length() > 0) {
                        builder.append(", ");
                    }
                    builder.append(value);
                }
                _localizedName = builder.toString();
            }
            if(_localizedName.length() == 0) {
                _localizedName = Localization.name(this);
            }
        }
        return _localizedName;
    }

    public String localizedTitle() {
        return Localization.title(this);
    }

    /**
     * Requires matching uids. Each column is taken from model when DBUtils.acceptMerge accepts it,
     * and every acceptance is ORed into _changed. The return value is changed(), so it is also
     * true when the record was already marked before this call.
     */
    public boolean merge(WNSoundsData model) {
        if(model == null) {
            return false;
        }
        if(!uid.equals(model.uid)) {
            Log.e(TAG, "Illegal merge operation on invalid uid.");
            return false;
        }

        boolean accept = DBUtils.acceptMerge(type, model.type);
        _changed |= accept;
        if(accept) {
            type = model.type;
        }

        accept = DBUtils.acceptMerge(name, model.name);
        _changed |= accept;
        if(accept) {
            name = model.name;
        }

        accept = DBUtils.acceptMerge(description, model.description);
        _changed |= accept;
        if(accept) {
            description = model.description;
        }

        accept = DBUtils.acceptMerge(filename, model.filename);
        _changed |= accept;
        if(accept) {
            filename = model.filename;
        }

        accept = DBUtils.acceptMerge(slug, model.slug);
        _changed |= accept;
        if(accept) {
            slug = model.slug;
        }

        accept = DBUtils.acceptMerge(color, model.color);
        _changed |= accept;
        if(accept) {
            color = model.color;
        }

        accept = DBUtils.acceptMerge(created, model.created);
        _changed |= accept;
        if(accept) {
            created = model.created;
        }

        accept = DBUtils.acceptMerge(updated, model.updated);
        _changed |= accept;
        if(accept) {
            updated = model.updated;
        }

        // Both sides are reserialized first so that pending dictionary edits on either record are
        // compared. Note that this also overwrites model.data.
        data = serialize();
        model.data = model.serialize();
        accept = DBUtils.acceptMerge(data, model.data);
        _changed |= accept;
        if(accept) {
            data = model.data;
            // Reparses the accepted text so the cache matches the new data.
            reloadData();
        }
        // Flags are only unioned and never cleared by a merge.
        addFlag(model.flags);
        return changed();
    }

    /**
     * Drops the cache and parses at once, so a parse failure is logged here rather than at the
     * next read.
     */
    public void reloadData() {
        _dataDictionary= null;
        getData();
    }

    public void resetLocalization() {
        _localizedName = "";
        _localizedDesc = "";
    }

    /**
     * Null values are ignored, so this cannot remove a key. The value goes into the cached
     * dictionary, not into the data string.
     */
    public void setData(String key, Object objValue) {
        if(objValue == null)
            return;
        getDictionary().put(key, objValue);
    }

    /**
     * Falls back in order through the data entries "shareName", "label" and "title", then to name,
     * skipping any that are absent or empty.
     */
    public String shareName() {
        String shareName = getDataString("shareName", "");
        if(shareName == null || shareName.length() == 0) {
            shareName = getDataString("label", "");
        }
        if(shareName == null || shareName.length() == 0) {
            shareName = getDataString("title", "");
        }
        if(shareName == null || shareName.length() == 0) {
            shareName = name;
        }
        return shareName;
    }

    /**
     * Uses the data entry "title" and falls back to name when it is absent or empty.
     */
    public String title() {
        String title = getDataString("title", "");
        if(title == null || title.length() == 0) {
            title = name;
        }
        return title;
    }

    public boolean valid() {
        return (uid != null && uid.length() > 0);
    }

    /**
     * Writes every persisted column except plays and minutes. As a side effect it replaces the
     * data field with serialize() output, so the in-memory text matches what is stored, while the
     * parsed cache is kept.
     */
    public ContentValues values() {
        ContentValues values = new ContentValues();
        values.put("id", Utils.safeString(uid));
        values.put("type", type);
        values.put("name", Utils.safeString(name));
        values.put("description", Utils.safeString(description));
        values.put("filename", Utils.safeString(filename));
        values.put("slug", Utils.safeString(slug));
        values.put("color", color);
        values.put("flags", flags);
        values.put("created", Utils.safeString(created));
        values.put("updated", Utils.safeString(updated));
        data = serialize();
        values.put("data", DBUtils.escape(data));
        return values;
    }

}

/*
 * Holds one stored timer as plain fields plus a `data` string that holds an XML property list of
 * extra values. Rows move in through the ContentValues constructor and out through values(), with
 * `data` unescaped on the way in and escaped on the way out. The extras are parsed lazily into a
 * cached NSDictionary that all data accessors share; edits made through setData reach `data` only
 * when serialize() is called, directly or via values() or merge(). merge() folds a copy with the
 * same uid into this one and keeps a sticky change flag until clearChanged() runs.
 */
package com.zenvira.whitenoise.library.database.model.shared;

import android.content.ContentValues;

import com.zenvira.library.Log;
import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.common.DictionaryObject;
import com.zenvira.whitenoise.common.WhiteNoiseDefs;
import com.zenvira.whitenoise.library.database.DBUtils;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;

import java.util.HashMap;
import java.util.Locale;

public class WNTimerData {

    public static final String TAG = "WNTimerData";
    /**
     * Cache of the parsed `data` plist, built on first use by getDictionary; it is not copied by
     * the copy constructor, so a copy parses its own from `data`.
     */
    private transient NSDictionary _dataDictionary;

    public String uid;
    public String name;
    public long tag;
    public long countdown;
    public long hour;
    public long minute;
    public long preAlert;
    public long postAlert;
    public long repeat;
    public long flags;
    public String created;
    public String updated;
    public String data;

    /**
     * Set by merge() and kept across later merges until clearChanged() resets it.
     */
    private boolean _changed = false;

    /**
     * Copies every persisted field but not the parsed dictionary or the change flag; a null source
     * leaves the defaults from initCommon.
     */
    public WNTimerData(WNTimerData other) {
        initCommon();
        if (other == null) return;
        uid = other.uid;
        name = other.name;
        tag = other.tag;
        countdown = other.countdown;
        hour = other.hour;
        minute = other.minute;
        preAlert = other.preAlert;
        postAlert = other.postAlert;
        repeat = other.repeat;
        flags = other.flags;
        updated = other.updated;
        created = other.created;
        data = other.data;
    }

    /**
     * Every numeric column must be present, because getAsLong returns null for a missing key and
     * unboxing that into a long field throws.
     */
    public WNTimerData(ContentValues values) {
        initCommon();
        if (values == null) return;
        uid = Utils.safeString(values.getAsString("id"));
        name = Utils.safeString(values.getAsString("name"));
        tag = values.getAsLong("tag");
        countdown = values.getAsLong("countdown");
        hour = values.getAsLong("hour");
        minute = values.getAsLong("minute");
        preAlert = values.getAsLong("preAlert");
        postAlert = values.getAsLong("postAlert");
        repeat = values.getAsLong("repeat");
        flags = values.getAsLong("flags");
        created = Utils.safeString(values.getAsString("created"));
        updated = Utils.safeString(values.getAsString("updated"));
        data = Utils.safeString(values.getAsString("data"));
        // Reverses the DBUtils.escape applied in values(), so `data` holds the raw plist text
        // again.
        data = DBUtils.unescape(data);
    }

    public WNTimerData() {
        initCommon();
    }

    private void initCommon() {
        uid = "";
        name = "";
        tag = 0;
        countdown = 0;
        hour = 0;
        minute = 0;
        preAlert = 0;
        postAlert = 0;
        repeat = 0;
        flags = 0;
        updated = "";
        created = "";
        data = "";
    }

    /**
     * A parse failure, including a root that is not a dictionary and so fails the cast, is logged
     * and replaced by an empty dictionary, so callers never get null.
     */
    private NSDictionary getDictionary() {
        if (_dataDictionary == null) {
            try {
                _dataDictionary = (NSDictionary) PropertyListParser.parse(data.getBytes());
            }
            catch (Exception e) {
                Log.e(TAG, "Failed to parse property list data: " + e.getMessage());
            }
            if (_dataDictionary == null) {
                _dataDictionary = new NSDictionary();
            }
        }
        return _dataDictionary;
    }

    /**
     * A record counts as valid only if it has a non-empty uid; the constructors start uid as
     * empty, so a new object is invalid until one is set.
     */
    public boolean valid() {
        return uid != null && uid.length() > 0;
    }

    /**
     * Returns true only when the bits actually change; for example, with flags 0b0101, adding
     * 0b0100 returns false, while adding 0b0010 gives 0b0111 and returns true.
     */
    public boolean addFlag(long flag) {
        long old = flags;
        long newFlags = old | flag;
        if (newFlags != old) {
            flags = newFlags;
            return true;
        }
        return false;
    }

    /**
     * Clears the given bits and reports whether any were set; for example, 0b0111 with flag 0b0010
     * becomes 0b0101 and returns true.
     */
    public boolean delFlag(long flag) {
        long old = flags;
        long newFlags = old & (~flag);
        if (newFlags != old) {
            flags = newFlags;
            return true;
        }
        return false;
    }

    public boolean hasFlag(long flag) {
        return WhiteNoiseDefs.Flags.hasFlag(flags, flag);
    }

    /**
     * Builds the event form: `repeat` is exported under the key repeatSchedule, and addToScheduler
     * reflects the TIMER_ENABLED bit.
     */
    public NSDictionary exportEvent() {
        NSDictionary exp = new NSDictionary();
        exp.put("uid", uid);
        exp.put("name", name);
        exp.put("tag", tag);
        exp.put("countdown", countdown);
        exp.put("hour", hour);
        exp.put("minute", minute);
        exp.put("preAlert", preAlert);
        exp.put("postAlert", postAlert);
        exp.put("repeatSchedule", repeat);
        exp.put("addToScheduler", hasFlag(WhiteNoiseDefs.Flags.TIMER_ENABLED));

        // The extras come from the `dictionary` key, then `eventExtras`, then an empty map, so the
        // exported `dictionary` entry is always present.
        Object extras = getDataObject("dictionary");
        if (extras == null) {
            extras = getDataObject("eventExtras");
        }
        if (extras == null) {
            extras = new HashMap<String, Object>();
        }
        exp.put("dictionary", extras);
        return exp;
    }

    /**
     * Rewrites `data` from the current dictionary before storing it, so pending setData edits are
     * persisted; if `data` could not be parsed, it is stored as an empty dictionary's XML.
     */
    public ContentValues values() {
        ContentValues values = new ContentValues();
        values.put("id", Utils.safeString(uid));
        values.put("name", Utils.safeString(name));
        values.put("tag", tag);
        values.put("countdown", countdown);
        values.put("hour", hour);
        values.put("minute", minute);
        values.put("preAlert", preAlert);
        values.put("postAlert", postAlert);
        values.put("repeat", repeat);
        values.put("flags", flags);
        values.put("created", Utils.safeString(created));
        values.put("updated", Utils.safeString(updated));

        // Convert data to string and escape it
        data = serialize();
        values.put("data", DBUtils.escape(data));
        return values;
    }

    public boolean merge(WNTimerData other) {
        if (other == null) return false;
        // The uid is never merged; records with different uids are rejected unchanged.
        if (!uid.equals(other.uid)) {
            Log.e(TAG, String.format(Locale.US, "Illegal merge operation on mismatching uid: %s vs %s", uid, other.uid));
            return false;
        }
        boolean accept = DBUtils.acceptMerge(name, other.name);
        // OR keeps the flag set once any field is accepted, even from an earlier merge.
        _changed = _changed | accept;
        if (accept) {
            name = other.name;
        }
        accept = DBUtils.acceptMerge(tag, other.tag);
        _changed = _changed | accept;
        if (accept) {
            tag = other.tag;
        }
        accept = DBUtils.acceptMerge(countdown, other.countdown);
        _changed = _changed | accept;
        if (accept) {
            countdown = other.countdown;
        }
        accept = DBUtils.acceptMerge(hour, other.hour);
        _changed = _changed | accept;
        if (accept) {
            hour = other.hour;
        }
        accept = DBUtils.acceptMerge(minute, other.minute);
        _changed = _changed | accept;
        if (accept) {
            minute = other.minute;
        }
        accept = DBUtils.acceptMerge(preAlert, other.preAlert);
        _changed = _changed | accept;
        if (accept) {
            preAlert = other.preAlert;
        }
        accept = DBUtils.acceptMerge(postAlert, other.postAlert);
        _changed = _changed | accept;
        if (accept) {
            postAlert = other.postAlert;
        }
        accept = DBUtils.acceptMerge(repeat, other.repeat);
        _changed = _changed | accept;
        if (accept) {
            repeat = other.repeat;
        }
        accept = DBUtils.acceptMerge(created, other.created);
        _changed = _changed | accept;
        if (accept) {
            created = other.created;
        }
        accept = DBUtils.acceptMerge(updated, other.updated);
        _changed = _changed | accept;
        if (accept) {
            updated = other.updated;
        }

        // Existing data object will have changed so ensure we rebuild it
        data = serialize();
        // Both sides are re-serialized so that the two XML strings are compared in the same form;
        // this overwrites `other.data` as a side effect.
        other.data = other.serialize();

        accept = DBUtils.acceptMerge(data, other.data);
        _changed = _changed | accept;
        if (accept) {
            data = other.data;
            // Drops the old cache and re-parses the accepted `data` right away, so later reads see
            // the merged extras.
            _dataDictionary = null;
            getData();
        }

        accept = DBUtils.acceptMerge(flags, other.flags, 0L);
        _changed = _changed | accept;
        if (accept) {
            flags = other.flags;
        }

        // This may be true even when this call accepted nothing, because the flag is sticky until
        // clearChanged().
        return changed();
    }

    public boolean changed() {
        return _changed;
    }

    public void clearChanged() {
        _changed = false;
    }

    public String serialize() {
        // Serialize internal data dictionary to save data object string
        return getData().toXMLPropertyList();
    }

    public void setData(String key, Object value) {
        // Null values are ignored rather than stored, because NSDictionary holds no null entries;
        // the change reaches `data` only on the next serialize().
        if (value == null) return;
        getDictionary().put(key, value);
    }

    public NSDictionary getData() {
        return getDictionary();
    }

    /**
     * Each typed getter reads the shared parsed dictionary and returns the given default when the
     * key's value is not available.
     */
    public double getDataDouble(String key, double defaultValue) {
        return DictionaryObject.getDoubleForKey(getDictionary(), key, defaultValue);
    }

    public long getDataLong(String key, long defaultValue) {
        return DictionaryObject.getLongForKey(getDictionary(), key, defaultValue);
    }

    public int getDataInt(String key, int defaultValue) {
        return DictionaryObject.getIntForKey(getDictionary(), key, defaultValue);
    }

    public float getDataFloat(String key, float defaultValue) {
        return DictionaryObject.getFloatForKey(getDictionary(), key, defaultValue);
    }

    public boolean getDataBoolean(String key, boolean defaultValue) {
        return DictionaryObject.getBoolForKey(getDictionary(), key, defaultValue);
    }

    public String getDataString(String key, String defaultValue) {
        return DictionaryObject.getStringForKey(getDictionary(), key, defaultValue);
    }

    public boolean dataContains(String key) {
        // Null or empty keys return false without parsing `data`.
        if (key == null || key.length() == 0) {
            return false;
        }
        return getData().containsKey(key);
    }

    public Object getDataObject(String key) {
        // Converts the plist node to its plain Java form, for example a map or list, and returns
        // null when the key is absent.
        NSObject value = getDictionary().get(key);
        if (value != null) {
            return value.toJavaObject();
        }
        return null;
    }

    public String[] dataKeys() {
        return getData().allKeys();
    }

}

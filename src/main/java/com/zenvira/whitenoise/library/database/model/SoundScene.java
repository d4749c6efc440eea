/*
 * Represents a scene that is either a single sound or a mix of sounds. Its stored form is the
 * inherited property-list data, whose "soundArray" holds one entry per sound. Alongside it sits an
 * in-memory list of SoundInfo copies that stays empty until load is called. load copies sounds
 * into the list, and prepare then applies each mix entry's position and playback settings, or
 * resets the sound when the scene is not a mix. save writes the list back into "soundArray", and
 * export builds a separate XML property list from metadata and the loaded sounds. contains,
 * soundIds and remap read "soundArray", while get, getByUid, size and count read the loaded list.
 */
package com.zenvira.whitenoise.library.database.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.zenvira.library.Log;
import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.common.DictionaryObject;
import com.zenvira.whitenoise.common.WhiteNoiseDefs;
import com.zenvira.whitenoise.library.database.DBUtils;
import com.zenvira.whitenoise.library.database.model.shared.WNSoundsData;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;

import java.util.ArrayList;
import java.util.List;

/**
 * Ordering uses the name, while equality uses uid and groupId, so two scenes can compare as 0 and
 * still be unequal.
 */
public class SoundScene extends WNSoundsData implements Comparable<SoundScene> {

    public static final String TAG = "SoundScene";

    /**
     * Loaded copies in scene order; transient keeps the list out of Java serialization, and an
     * empty list means the scene counts as not loaded.
     */
    private final transient ArrayList<SoundInfo> _sounds = new ArrayList<SoundInfo>();

    public transient String groupId = "";
    /**
     * Set to 600 by the field initializer and the SoundInfo constructor; the copy constructor
     * carries the other scene's value over.
     */
    public transient int playDuration = 600;

    /**
     * fromCursor and fromValues start from these defaults and then overwrite them, so stored rows
     * never see the null strings a bare field would hold.
     */
    public SoundScene() {
        uid = "";
        type = WhiteNoiseDefs.ContentType.SOUND;
        name = "";
        description = "";
        filename = "";
        color = 0;
        flags = 0;
        created = DBUtils.getNowSqlDateString();
        updated = DBUtils.getNowSqlDateString();
        data = "";
        groupId = "";
    }

    public SoundScene(SoundScene other) {
        this.uid = other.uid;
        this.type = other.type;
        this.name = other.name;
        this.description = other.description;
        this.filename = other.filename;
        this.slug = other.slug;
        this.color = other.color;
        this.flags = other.flags;
        this.created = other.created;
        this.updated = other.updated;
        this.playDuration = other.playDuration;
        // Copies the other scene's dictionary as XML text rather than handing over the dictionary
        // object.
        this.data = other.serialize();
        this.groupId = other.groupId;

        // save runs before load because prepare matches the list to "soundArray" entries by index
        // and uid; writing the array from the same list first makes every position line up.
        if (other.isLoaded()) {
            ArrayList<SoundInfo> sounds = other.sounds();
            save(sounds);
            load(sounds);
        }
    }

    /**
     * With null info nothing is assigned, so uid stays null and valid() returns false.
     */
    public SoundScene(SoundInfo info) {
        if (info != null) {

            this.uid = info.uid;
            this.created = info.created;
            this.updated = info.updated;
            this.type = info.type;
            this.name = info.name;
            this.description = info.description;
            this.filename = info.filename;
            this.slug = info.slug;
            this.flags = info.flags;
            this.color = info.color;
            this.data = info.serialize();
            this.playDuration = 600;
            this.groupId = "";

            ArrayList<SoundInfo> sounds = new ArrayList<>(1);
            sounds.add(info);
            // The scene takes info's type, so unless that type is MIX, prepare resets the copied
            // sound.
            load(sounds);
        }
    }

    /**
     * Only the stored columns are filled; the sound list is empty until the caller passes
     * SoundInfo objects to load.
     */
    public static SoundScene fromCursor(Cursor cursor) {
        SoundScene scene = new SoundScene();
        WNSoundsData.setValues(scene, cursor);
        return scene;
    }

    public static SoundScene fromValues(ContentValues values) {
        SoundScene scene = new SoundScene();
        WNSoundsData.setValues(scene, values);
        return scene;
    }

    /**
     * Returns null when there is no array, the index is outside 0..count-1, or a cast fails, in
     * which case the exception is caught and logged. For example, index 3 on a three-entry array
     * gives null.
     */
    private NSDictionary getSoundData(int index) {
        try {

            NSDictionary data = getData();
            NSArray array = (NSArray) data.get("soundArray");
            if (array != null && index >= 0 && index < array.count()) {
                return (NSDictionary) array.objectAtIndex(index);
            }

        } catch (Exception e) {
            Log.e(TAG, "Failed to find soundArray in data: "+e.getMessage());
        }
        return null;
    }

    /**
     * Never returns null; when the key is absent, the new empty array is not stored back into the
     * data.
     */
    private NSArray getSoundDataArray() {
        NSDictionary data = getData();
        NSArray array = null;
        if (data.containsKey("soundArray")) {
            array = (NSArray) data.get("soundArray");
        }
        if (array == null) {
            array = new NSArray();
        }
        return array;
    }

    /**
     * Settings are matched by position, not searched by uid, so entry i applies only to sound i.
     */
    private void prepare(List<SoundInfo> sounds) {
        if (sounds != null) {

            for (int i = 0; i < sounds.size(); i++) {
                SoundInfo info = sounds.get(i);
                if (this.type == WhiteNoiseDefs.ContentType.MIX) {
                    NSDictionary entry = getSoundData(i);
                    if (entry == null) {
                        Log.w(TAG, "Sound data not found for sound: "+info.describe());
                    } else {
                        String suid = DictionaryObject.getStringForKey(entry, "uid", "");
                        // An entry applies only when its uid equals the sound at the same index.
                        // If the list is [A,B] and the array is [B,A], neither sound changes and
                        // both keep their current values.
                        if (suid.length() > 0 && suid.equals(info.uid)) {
                            info.x = DictionaryObject.getFloatForKey(entry, "x", 0.0f);
                            info.y = DictionaryObject.getFloatForKey(entry, "y", 0.0f);
                            info.z = DictionaryObject.getFloatForKey(entry, "z", 0.0f);
                            info.volume = DictionaryObject.getFloatForKey(entry, "volume", 1.0f);
                            info.pitch = DictionaryObject.getFloatForKey(entry, "pitch", 0.0f);
                            info.speed = DictionaryObject.getFloatForKey(entry, "speed", 0.5f);
                            info.radius = DictionaryObject.getFloatForKey(entry, "radius", 0.5f);
                            info.mode = DictionaryObject.getIntForKey(entry, "mode", 0);
                        }
                    }
                }
                else {
                    // For a non-mix scene the stored entries are ignored and the sound's own
                    // settings are reset.
                    info.reset();
                }
            }

        }
    }

    /**
     * The same uid in two different groups gives two unequal scenes.
     */
    @Override
    public boolean equals(Object other) {
        if (other == null) return false;
        if (!(other instanceof SoundScene)) return false;
        SoundScene that = (SoundScene) other;
        return this.uid.equals(that.uid) && this.groupId.equals(that.groupId);
    }

    /**
     * Checks the loaded list when there is one; otherwise it scans the stored entries, so it still
     * answers after release().
     */
    public boolean contains(String soundUid) {
        if (soundUid == null || soundUid.length() == 0) return false;

        if (isLoaded()) {
            for (SoundInfo info : _sounds) {
                if (info.uid.equals(soundUid)) {
                    return true;
                }
            }
        } else {
            NSArray array = getSoundDataArray();
            for (int i = 0; i < array.count(); i++) {
                String str = DictionaryObject.getStringForKey((NSDictionary)array.objectAtIndex(i), "uid", "");
                if (str.length() > 0 && str.equals(soundUid)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Gives the same result as size(), since the list is final and never null.
     */
    public int count() {
        return _sounds == null ? 0 : _sounds.size();
    }

    /**
     * Builds a fresh dictionary and leaves the stored data untouched. The version is the highest
     * of the scene's and each sound's "version", where a missing value counts as -1. For example,
     * a scene with no version and sounds at 1 and 3 exports 3; if every value is -1 or 0, it
     * exports 2.
     */
    @Override
    public String export() {
        if (!isLoaded()) {
            Log.w(TAG, "WARNING: Exporting SoundScene with unloaded sounds.");
        }

        NSDictionary map = new NSDictionary();

        int archiveVersion = getDataInt("version", -1);
        for (int i = 0; i < _sounds.size(); i++) {
            int objVersion = _sounds.get(i).getDataInt("version", -1);
            if (objVersion > archiveVersion) {
                archiveVersion = objVersion;
            }
        }

        if (archiveVersion <= 0) {
            archiveVersion = 2;
        }

        map.put("version", archiveVersion);
        map.put("uid", uid);
        map.put("contentType", type);
        map.put("tint", color);
        // The date falls back from updated to created to the current time, so the key is never
        // written empty.
        String modifyDate = updated;
        if (modifyDate.length() == 0) {
            modifyDate = created;
        }
        if (modifyDate.length() == 0) {
            modifyDate = DBUtils.getNowSqlDateString();
        }
        map.put("modifyDate", modifyDate);

        if (WhiteNoiseDefs.Flags.hasFlag(flags, WhiteNoiseDefs.Flags.SOUNDS_MARKET)) {
            map.put("market", Integer.valueOf(1));
        }

        if (WhiteNoiseDefs.Flags.hasFlag(flags, WhiteNoiseDefs.Flags.SOUNDS_STOCK)) {
            map.put("stock", Integer.valueOf(1));
        }

        // The array is sized to the valid count so that skipping invalid sounds leaves no empty
        // slots.
        int validCount = 0;
        for (SoundInfo info : _sounds) {
            if (info.valid()) validCount++;
        }
        NSArray array = new NSArray(validCount);
        // Only valid sounds are written, in scene order; an invalid sound is skipped.
        int next = 0;
        for (int i = 0; i < _sounds.size(); i++) {
            SoundInfo info = _sounds.get(i);
            if (info.valid()) {
                array.setValue(next++, info.exportDictionary());
            }
        }

        map.put("soundArray", array);

        return serialize(map);
    }

    /**
     * Returns null rather than throwing when the index is out of range.
     */
    public SoundInfo get(int index) {
        if (index >= 0 && index < _sounds.size()) {
            return _sounds.get(index);
        }
        return null;
    }

    public SoundInfo getByUid(String uid) {
        if (_sounds == null || uid == null || uid.length() == 0) return null;

        for (int i = 0; i < _sounds.size(); i++) {
            SoundInfo info = get(i);
            if (info != null && info.uid.equals(uid)) {
                return info;
            }
        }

        return null;
    }

    /**
     * Returns the instance held by the scene, matched with SoundInfo.equals, so the caller can
     * change the scene's own copy.
     */
    public SoundInfo getMatching(SoundInfo sound) {
        if (sound == null) return null;

        for (int i = 0; i < _sounds.size(); i++) {
            SoundInfo saved = _sounds.get(i);
            if (saved.equals(sound)) {
                return saved;
            }
        }
        return null;
    }

    /**
     * A scene loaded with an empty list also reports false here.
     */
    public boolean isLoaded() {
        return _sounds.size() > 0;
    }

    /**
     * A null list is ignored and keeps the current sounds; any other list replaces them
     * completely, including an empty one.
     */
    public void load(List<SoundInfo> sounds) {
        if (sounds == null) return;

        _sounds.clear();

        for (int i = 0; i < sounds.size(); i++) {
            SoundInfo info = sounds.get(i);
            SoundInfo copy = new SoundInfo(info);
            if (_sounds.contains(copy)) {
                // A duplicate gets a new mixId so both copies can stay in the scene.
                copy.mixId = Utils.genUUID();
            }

            _sounds.add(copy);
        }

        prepare(_sounds);
    }

    /**
     * Counts sounds whose filename is the literal "missing".
     */
    public int missingCount() {
        if (_sounds == null) return 0;

        int count = 0;

        for (SoundInfo info : _sounds) {
            if ("missing".equals(info.filename)) {
                count++;
            }
        }

        return count;
    }

    /**
     * Only the loaded list is cleared; "soundArray" remains, so soundIds, contains and a later
     * load still work.
     */
    public void release() {
        _sounds.clear();
    }

    /**
     * Rewrites matching uids in the stored entries in place; the loaded SoundInfo objects keep
     * their old uid. oldSoundUid must not be null.
     */
    public void remap(String oldSoundUid, String newSoundUid) {
        NSArray array = getSoundDataArray();
        for (int i = 0; i < array.count(); i++) {
            NSDictionary map = (NSDictionary) array.objectAtIndex(i);
            String uid = DictionaryObject.getStringForKey(map, "uid", "");
            if (oldSoundUid.equals(uid)) {
                map.put("uid", newSoundUid);
            }
        }
    }

    /**
     * Stores the given instance itself, not a copy as load does; an out-of-range index is ignored.
     */
    public void replace(int index, SoundInfo info) {
        if (index >= 0 && index < size()) {
            _sounds.set(index, info);
        }
    }

    /**
     * Emits the whole stored dictionary, not the export layout.
     */
    @Override
    public String serialize() {
        return getData().toXMLPropertyList();
    }

    @Override
    public String serialize(NSDictionary root) {
        // A null root yields the XML of an empty dictionary.
        if (root == null) root = new NSDictionary();
        return root.toXMLPropertyList();
    }

    /**
     * Only mix scenes are written. Entry i comes from sound i, which is the alignment prepare
     * depends on. A null list writes an empty array, and the array always replaces the previous
     * one.
     */
    public void save(List<SoundInfo> sounds) {
        if (type == WhiteNoiseDefs.ContentType.MIX) {
            if (sounds == null) sounds = new ArrayList<>();

            NSArray array = new NSArray(sounds.size());
            for (int i = 0; i < sounds.size(); i++) {
                SoundInfo info = sounds.get(i);
                NSDictionary entry = new NSDictionary();
                entry.put("uid", info.uid);
                entry.put("name", info.name);
                entry.put("shareName", info.shareName());
                entry.put("x", info.x);
                entry.put("y", info.y);
                entry.put("z", info.z);
                entry.put("volume", info.volume);
                entry.put("pitch", info.pitch);
                entry.put("speed", info.speed);
                entry.put("radius", info.radius);
                entry.put("mode", info.mode);
                array.setValue(i, entry);
            }
            setData("soundArray", array);
            resetLocalization();
        }
    }

    public int size() {
        return _sounds.size();
    }

    /**
     * Reads only the stored entries, skips empty uids and keeps duplicates in order.
     */
    public List<String> soundIds() {
        List<String> ids = new ArrayList<>();

        NSDictionary data = getData();
        NSArray array = (NSArray) data.get("soundArray");
        if (array != null) {
            for (int i = 0; i < array.count(); i++) {
                String id = DictionaryObject.getStringForKey((NSDictionary) array.objectAtIndex(i), "uid", "");
                if (id != null && id.length() > 0) {
                    ids.add(id);
                }
            }
        }

        return ids;
    }

    /**
     * The list is new, but the SoundInfo objects are the scene's own.
     */
    public ArrayList<SoundInfo> sounds() {
        return new ArrayList<>(_sounds);
    }

    /**
     * Keeps the first sound for each uid and preserves order; [A, B, A again] gives [A, B].
     */
    public List<SoundInfo> uniqueSounds() {
        List<SoundInfo> sounds = new ArrayList<SoundInfo>(size());
        for (int i = 0; i < _sounds.size(); i++) {
            SoundInfo info = _sounds.get(i);
            if (DBUtils.getSoundFrom(sounds, info.uid) == null) {
                sounds.add(info);
            }
        }
        return sounds;
    }

    /**
     * Each loaded sound equal to an input gets that input's settings, and a later match overwrites
     * an earlier one. Nothing is written to "soundArray" until save is called.
     */
    public void update(List<SoundInfo> with) {
        if (with == null) return;
        if (type != WhiteNoiseDefs.ContentType.MIX) return;

        for (int i = 0; i < with.size(); i++) {
            SoundInfo o = with.get(i);
            for (int j = 0; j < _sounds.size(); j++) {
                SoundInfo s = _sounds.get(j);
                if (s.equals(o)) {
                    s.x = o.x;
                    s.y = o.y;
                    s.z = o.z;
                    s.volume = o.volume;
                    s.pitch = o.pitch;
                    s.speed = o.speed;
                    s.radius = o.radius;
                    s.mode = o.mode;
                }
            }
        }
    }

    /**
     * A scene is valid only when it has a non-empty uid.
     */
    @Override
    public boolean valid() {
        return uid != null && uid.length() > 0;
    }

    @Override
    public int compareTo(SoundScene other) {
        // Uses String.compareTo, so the order is case-sensitive and follows character codes.
        return this.name.compareTo(other.name);
    }

}

/*
 * Describes one sound in a mix: the shared WNSoundsData fields plus transient playback controls
 * such as volume, pitch, speed, radius, mode and an x, y, z position. Two sounds are equal only
 * when both uid and mixId match, so one sound can appear in several mixes as distinct entries.
 * exportDictionary fills required keys missing from the data, adds the current controls, and
 * returns a copy. reset and setDefaultMix restore the controls, and setRandomX and setRandomY each
 * set one axis to r times the cosine or sine of a random angle, with r in [0.3, 0.8).
 */
package com.zenvira.whitenoise.library.database.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.zenvira.library.Log;
import com.zenvira.whitenoise.library.database.model.shared.WNSoundsData;

import com.dd.plist.NSDictionary;

import java.util.Random;

public class SoundInfo extends WNSoundsData implements Comparable<SoundInfo> {
    public static final String TAG = "SoundInfo";

    /**
     * Marked transient so Java serialization skips them; exportDictionary copies them into the
     * data.
     */
    public transient float volume = 1;
    public transient float pitch = 0;
    public transient float speed = 0;
    public transient float radius = 0;
    public transient int mode = 0;
    public transient float x = 0;
    public transient float y = 0;
    public transient float z = 0;
    public transient String mixId = "";
    public transient int streamIndex = -1;

    public SoundInfo() {
        super();
    }

    /**
     * Copies the fields and controls. data is set from other.serialize(), the XML form of the
     * other's current data dictionary.
     */
    public SoundInfo(final SoundInfo other) {
        super();

        if (other != null) {
            uid = other.uid;
            type = other.type;
            name = other.name;
            description = other.description;
            filename = other.filename;
            slug = other.slug;
            color = other.color;
            flags = other.flags;
            created = other.created;
            updated = other.updated;
            data = other.serialize();

            mixId = other.mixId;
            streamIndex = other.streamIndex;
            volume = other.volume;
            pitch = other.pitch;
            speed = other.speed;
            radius = other.radius;
            mode = other.mode;
            x = other.x;
            y = other.y;
            z = other.z;
        }
    }

    public static SoundInfo fromCursor(final Cursor cursor) {
        SoundInfo result = new SoundInfo();
        WNSoundsData.setValues(result, cursor);
        return result;
    }

    public static SoundInfo fromValues(final ContentValues contentValues) {
        SoundInfo result = new SoundInfo();
        WNSoundsData.setValues(result, contentValues);
        return result;
    }

    /**
     * For example, the same uid in two mixes gives two unequal entries.
     */
    @Override
    public boolean equals(Object o) {

        if (this == o) return true;
        if (!(o instanceof SoundInfo)) return false;

        SoundInfo that = (SoundInfo)o;
        return (this.uid.equals(that.uid) && this.mixId.equals(that.mixId));
    }

    @Override
    public String export() {
        return getData().toXMLPropertyList();
    }

    /**
     * Fills uid, filename, label, description and tint into the data from the object's fields when
     * absent, logging a warning for each except tint. It then writes the eight control values into
     * the getData dictionary and returns a new dictionary holding a copy of its entries.
     */
    public NSDictionary exportDictionary() {

        if(dataContains("uid") == false) {
            Log.w(TAG, "WARNING: Exported sound data missing required uid.");
            setData("uid", uid);
        }

        if(dataContains("filename") == false) {
            Log.w(TAG, "WARNING: Exported sound data missing required filename.");
            setData("filename", filename);
        }

        if(dataContains("label") == false) {
            Log.w(TAG, "WARNING: Exported sound data missing required label.");
            setData("label", name);
        }

        if(dataContains("description") == false) {
            Log.w(TAG, "WARNING: Exported sound data missing required description.");
            setData("description", description);
        }

        if(dataContains("tint") == false) {
            setData("tint", color);
        }


        final NSDictionary control = getData();
        control.put("x", x);
        control.put("y", y);
        control.put("z", z);
        control.put("volume", volume);
        control.put("pitch", pitch);
        control.put("speed", speed);
        control.put("radius", radius);
        control.put("mode", mode);

        NSDictionary soundMap = new NSDictionary();
        soundMap.putAll(control);
        return soundMap;
    }

    /**
     * Reads focusX from the data, 0.5 when absent.
     */
    public float focusX() {
        return getDataFloat("focusX", 0.5f);
    }

    public float focusY() {
        return getDataFloat("focusY", 0.5f);
    }

    public void reset() {
        volume = 1;
        radius = 0;
        speed = 0;
        pitch = 0;
        x = 0;
        y = 0;
        z = 0;
        mode = 0;
    }

    @Override
    public String serialize() {

        NSDictionary data = getData();

        // Build a json object containing all the data.
        return data.toXMLPropertyList();
    }

    /**
     * Unlike reset, sets radius and speed to 0.5; the other values match reset.
     */
    public void setDefaultMix() {

        reset();
        volume = 1;
        radius = 0.5f;
        speed = 0.5f;
        pitch = 0.0f;
        mode = 0;
        x = 0.0f;
        y = 0.0f;
        z = 0.0f;
    }

    /**
     * x and y take separate radius draws, so the point's distance from the origin is not tied to a
     * single r.
     */
    public void setRandomPos() {
        setRandomX();
        setRandomY();
    }

    public void setRandomX() {
        // Seeded with the current time and this object's identity, so setRandomX() and
        // setRandomY() on the same sound called in the same millisecond get the same angle.
        Random random = new Random(System.currentTimeMillis() ^ System.identityHashCode(this));
        // nextInt() covers the whole int range, so the cosine of this angle can land anywhere in
        // [-1, 1].
        float angle = (float) (random.nextInt() * (Math.PI * 0.5f));
        // r falls in [0.3, 0.8). For example, Math.random() 0.5 gives 0.55.
        float r = (float)(3 + (Math.random() * 5)) / 10.0f;
        x = (float) (r * Math.cos(angle));
    }

    /**
     * Uses the same seed rule as setRandomX; y is r times the sine of the drawn angle.
     */
    public void setRandomY() {
        Random random = new Random(System.currentTimeMillis() ^ System.identityHashCode(this));
        float angle = (float) (random.nextInt() * (Math.PI * 0.5f));
        float r = (float)(3 + (Math.random() * 5)) / 10.0f;
        y = (float) (r * Math.sin(angle));
    }

    /**
     * Reads packSoundIndex from the data, 0 when absent.
     */
    public int soundIndex() {
        return getDataInt("packSoundIndex", 0);
    }

    /**
     * Compares names only, so two sounds that compare as 0 can still be unequal under equals.
     */
    @Override
    public int compareTo(SoundInfo another) {
        return this.name.compareTo(another.name);
    }

    /**
     * Ignores this sound's own data and renders only the given dictionary, or an empty one for
     * null, as an XML plist.
     */
    @Override
    public String serialize(NSDictionary data) {

        NSDictionary outerData = data;
        if(outerData == null) {
            outerData = new NSDictionary();
        }

        // Build a json object containing all the data.
        return outerData.toXMLPropertyList();
    }
}

/*
 * Wraps a property-list dictionary describing one sound, reading and writing its settings through
 * keyed accessors. A mix id, a stream index and optional localized texts are kept beside the
 * dictionary rather than in it. Setters clamp each value into a fixed range before storing it.
 * Title, label and description prefer a non-empty localized text and otherwise fall back to the
 * dictionary. For parcels, the dictionary travels as an XML property-list string followed by the
 * extra fields, which the reading constructor must take in exactly the order writeToParcel writes
 * them.
 */
package com.zenvira.whitenoise.common.compat;

import android.os.Parcel;
import android.os.Parcelable;

import com.zenvira.library.Log;
import com.zenvira.whitenoise.common.DictionaryObject;

import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

import java.util.Random;

public class SoundInfoCompat extends DictionaryObject implements
		Comparable<SoundInfoCompat>, Parcelable {

	public static final String TAG = "SoundInfo";

	public static final int SOUND_TYPE_CAF = 0;
	public static final int SOUND_TYPE_WAV = 1;
	public static final int SOUND_TYPE_WND = 2;
	public static final int SOUND_TYPE_UNKNOWN = 3;

	// Parcelable Creator
	public static final Parcelable.Creator<SoundInfoCompat> CREATOR = new Parcelable.Creator<SoundInfoCompat>() {
		@Override
		public SoundInfoCompat createFromParcel(Parcel in) {
			return new SoundInfoCompat(in);
		}

		@Override
		public SoundInfoCompat[] newArray(int size) {
			return new SoundInfoCompat[size];
		}
	};

	/**
	 * Starts empty and setMixId maps null to empty, because equals and hashCode call methods on
	 * the value returned by getMixId.
	 */
	private String mMixId = "";
	/**
	 * Stays -1 until setStreamIndex, the copy constructor or a parcel supplies a value.
	 */
	private int mStreamIndex = -1;
	private String mLocalizedTitle;
	private String mLocalizedLabel;
	private String mLocalizedDescription;

	public SoundInfoCompat(NSDictionary dictionary) {
		super(dictionary);
	}

	/**
	 * The localized fields are filled from getTitle, getLabel and getDescription, which return
	 * resolved text rather than the raw fields. So a source with no localized title but a
	 * dictionary title "Rain" yields a copy whose localized title is "Rain".
	 */
	public SoundInfoCompat(SoundInfoCompat copy) {
		mDictionary.putAll(copy.getDictionary());
		mMixId = copy.getMixId();
		mStreamIndex = copy.getStreamIndex();
		mLocalizedTitle = copy.getTitle();
		mLocalizedLabel = copy.getLabel();
		mLocalizedDescription = copy.getDescription();
	}

	public SoundInfoCompat() {

	}

	/**
	 * Reads in the same order as writeToParcel. If parsing or any read throws, the error is logged
	 * and every field not yet assigned keeps its initial value.
	 */
	private SoundInfoCompat(Parcel src) {
		try {
			mDictionary = (NSDictionary) PropertyListParser.parse(src
					.readString().getBytes());
			mMixId = src.readString();
			mLocalizedTitle = src.readString();
			mLocalizedLabel = src.readString();
			mLocalizedDescription = src.readString();
			mStreamIndex = src.readInt();
		} catch (Exception e) {
			Log.e(TAG,
					"Failed to create dictionary from parcel: "
							+ e.getMessage());
		}
	}

	public void setLocalizedTitle(String title) {
		mLocalizedTitle = title;
	}

	public void setLocalizedLabel(String label) {
		mLocalizedLabel = label;
	}

	public void setLocalizedDescription(String description) {
		mLocalizedDescription = description;
	}

	public String getMixId() {
		return mMixId;
	}

	public void setMixId(String uuid) {
		mMixId = (uuid == null) ? "" : uuid;
	}

	public int getStreamIndex() {
		return mStreamIndex;
	}

	public void setStreamIndex(int streamIndex) {
		mStreamIndex = streamIndex;
	}

	public String getUUID() {
		return getStringForKey("uid", "");
	}

	public void setUUID(String uuid) {
		uuid = (uuid == null) ? "" : uuid;
		mDictionary.put("uid", uuid);
	}

	public String getFilename() {
		final String filename = getStringForKey("filename", "");
		// A missing or empty filename falls back to a dot plus the uid, so uid "abc" gives ".abc".
		if (filename == null || filename.length() == 0) {
			return "." + getUUID();
		}
		return filename;
	}

	public String getGeneratorColor() {
		return getStringForKey("generatorColor", "");
	}

	public float getFocusX() {
		return getFloatForKey("focusX", 0.5f);
	}

	public float getFocusY() {
		return getFloatForKey("focusY", 0.5f);
	}

	public int getGeneratorRawColor() {
		// Stored as a float and truncated toward zero by the cast, so 12.9 becomes 12; the two
		// filter getters below behave the same way.
		return (int) getFloatForKey("generatorRawColor", 0.0f);
	}

	public int getGeneratorLowPass() {
		return (int) getFloatForKey("generatorLowPass", 0.0f);
	}

	public int getGeneratorHighPass() {
		return (int) getFloatForKey("generatorHighPass", 0.0f);
	}

	public String getDescription() {
		if (mLocalizedDescription != null && mLocalizedDescription.length() > 0) {
			return mLocalizedDescription;
		}
		return getStringForKey("description", "");
	}

	/**
	 * Checks in order: the localized title, the localized label, the dictionary title, and finally
	 * getLabel, which rechecks the localized label before reading the dictionary label.
	 */
	public String getTitle() {
		if (mLocalizedTitle != null && mLocalizedTitle.length() > 0) {
			return mLocalizedTitle;
		}
		if (mLocalizedLabel != null && mLocalizedLabel.length() > 0) {
			return mLocalizedLabel;
		}
		String title = getStringForKey("title", "");
		if (title == null || title.length() == 0) {
			return getLabel();
		}
		return title;
	}

	public String getLabel() {
		if (mLocalizedLabel != null && mLocalizedLabel.length() > 0) {
			return mLocalizedLabel;
		}
		return getStringForKey("label", "");
	}

	public int getTintColor() {
		// Masks to the low 24 bits, dropping any alpha byte, so a stored 0xFF336699 reads back as
		// 0x336699; setTintColor applies the same mask before storing.
		return getIntForKey("tint") & 0xFFFFFF;
	}

	public void setTintColor(int color) {
		color &= 0xFFFFFF;
		mDictionary.put("tint", color);
	}

	public float getPitch() {
		return getFloatForKey("pitch", 0.f);
	}

	public float getSpeed() {
		return getFloatForKey("speed", 0.f);
	}

	public float getVolume() {
		return getFloatForKey("volume", 1.f);
	}

	public void setVolume(float volume) {
		// Volume is clamped to 0..1, so 1.4 is stored as 1.0 and -0.2 as 0.0.
		volume = volume > 1.0f ? 1.0f : volume < 0.0f ? 0.0f : volume;
		mDictionary.put("volume", volume);
	}

	public float getXPos() {
		return getFloatForKey("x", 0.f);
	}

	public void setXPos(float xPos) {
		// Positions on all three axes are clamped to -1..1, unlike volume, radius and speed, which
		// are clamped to 0..1.
		xPos = xPos > 1.0f ? 1.0f : xPos < -1.0f ? -1.0f : xPos;
		mDictionary.put("x", xPos);
	}

	public float getYPos() {
		return getFloatForKey("y", 0.f);
	}

	public void setYPos(float yPos) {
		yPos = yPos > 1.0f ? 1.0f : yPos < -1.0f ? -1.0f : yPos;
		mDictionary.put("y", yPos);
	}

	public float getZPos() {
		return getFloatForKey("z", 0.f);
	}

	public void setZPos(float zPos) {
		zPos = zPos > 1.0f ? 1.0f : zPos < -1.0f ? -1.0f : zPos;
		mDictionary.put("z", zPos);
	}

	public float getRadius() {
		return getFloatForKey("radius", 0.f);
	}

	public void setRadius(float radius) {
		radius = radius > 1.0f ? 1.0f : radius < 0.0f ? 0.0f : radius;
		mDictionary.put("radius", radius);
	}

	public int getMode() {
		return getIntForKey("mode", 0);
	}

	public void setMode(int mode) {
		// Only 0 or 1 can be stored, so 5 becomes 1 and -3 becomes 0.
		mode = mode > 1 ? 1 : mode < 0 ? 0 : mode;
		mDictionary.put("mode", mode);
	}

	public void setPitch(float pitch) {
		pitch = pitch > 1.0f ? 1.0f : pitch < -1.0f ? -1.0f : pitch;
		mDictionary.put("pitch", pitch);
	}

	public void setSpeed(float speed) {
		speed = speed > 1.0f ? 1.0f : speed < 0.0f ? 0.0f : speed;
		mDictionary.put("speed", speed);
	}

	public void setRandomX() {
		final Random r = new Random(System.currentTimeMillis());
		// The magnitude drawn next lies in 0.3..0.8, so the cosine times magnitude never reaches
		// the -1..1 clamp in setXPos. The generator is seeded from the clock, so calls within the
		// same millisecond get the same direction.
		float dir = (float) ((Math.PI / 2) * r.nextInt());
		float mag = (float) (Math.random() * 5.0d + 3.0d) / 10.0f;
		setXPos((float) (Math.cos(dir) * mag));
	}

	public void setRandomY() {
		final Random r = new Random(System.currentTimeMillis());
		float dir = (float) ((Math.PI / 2) * r.nextInt());
		float mag = (float) (Math.random() * 5.0d + 3.0d) / 10.0f;
		setYPos((float) (Math.sin(dir) * mag));
	}

	public void resetForMix() {
		// Pitch 0 and speed 0.5 are the midpoints of their clamped ranges, and position 0 is the
		// centre on every axis.
		setVolume(1.0f);
		setRadius(0.5f);
		setPitch(0.0f);
		setSpeed(0.5f);
		setXPos(0.0f);
		setYPos(0.0f);
		setZPos(0.0f);
		setMode(0);
	}

	public boolean isFavorite() {
		return getBoolForKey("favorite");
	}

	public int getSoundIndex() {
		return getIntForKey("packSoundIndex");
	}

	public void setSoundIndex(int idx) {
		// Negative indices are stored as 0.
		idx = idx < 0 ? 0 : idx;
		mDictionary.put("packSoundIndex", idx);
	}

	public String getSource() {
		return getStringForKey("source", "");
	}

	@Override
	public int compareTo(SoundInfoCompat another) {
		// Orders by the displayed label with case-sensitive String.compareTo, independent of the
		// uid and mix id that equals uses.
		return getLabel().compareTo(another.getLabel());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof SoundInfoCompat) {
			SoundInfoCompat sound = (SoundInfoCompat) o;
			// Both ids are compared without regard to case, which hashCode mirrors.
			return this.getUUID().equalsIgnoreCase(sound.getUUID())
					&& this.getMixId().equalsIgnoreCase(sound.getMixId());
		}
		return false;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The dictionary is written as XML text, and the parcel constructor parses that string's
		// bytes back into a dictionary.
		dest.writeString(mDictionary.toXMLPropertyList());
		dest.writeString(mMixId);
		dest.writeString(mLocalizedTitle);
		dest.writeString(mLocalizedLabel);
		dest.writeString(mLocalizedDescription);
		dest.writeInt(mStreamIndex);
	}

	@Override
	public int hashCode() {
		// Case-insensitive like equals(), so equal sounds give equal hashes.
		int h = 0;
		// The "/" separates the two ids. Folding each char through upper then lower case makes
		// pairs like 'A' and 'a' both contribute 'a', which keeps hashes equal for ids that
		// equalsIgnoreCase treats as equal.
		for (char c : (getUUID() + "/" + getMixId()).toCharArray()) {
			h = 31 * h + Character.toLowerCase(Character.toUpperCase(c));
		}
		return h;
	}
}

/*
 * Holds one sound's settings in a properties object, plus a separate name that lives only in this
 * instance. Typed getters fall back to a default when a key is missing or holds another type, and
 * setters clamp or mask values before storing them. Identity is the pair of uid and name compared
 * ignoring case, which SoundScene.addSound uses to tell copies of the same sound apart. Parceling
 * writes only the properties string, so the name does not travel through a Parcel.
 */
package com.zenvira.whitenoise.library;

import android.os.Parcel;
import android.os.Parcelable;

import com.zenvira.library.Log;

public class SoundInfo implements Parcelable, Comparable {
	public static final Parcelable.Creator CREATOR = new SoundInfoCreator();

	private com.c.a.h properties;
	/**
	 * Kept outside properties and defaulting to ""; it takes part in equals and hashCode.
	 */
	private String name = "";
	
	public SoundInfo() {
		properties = new com.c.a.h();
	}
	
	/**
	 * Keeps the caller's object itself, so later changes through either reference are seen by
	 * both.
	 */
	public SoundInfo(com.c.a.h props) {
		properties = props;
	}
	
	/**
	 * Gets its own properties object filled through putAll, rather than sharing the source's; the
	 * name is not copied and stays "".
	 */
	public SoundInfo(SoundInfo info) {
		properties = new com.c.a.h();
		properties.putAll(info.getProperties());
	}
	
	/**
	 * Reads the single string that writeToParcel writes. If decoding fails the error is only
	 * logged and properties stays null.
	 */
	private SoundInfo(Parcel in) {
		try {
			byte[] propsData = in.readString().getBytes();
			properties = (com.c.a.h) com.c.a.m.a(propsData);
		}
		catch (Exception e) {
			Log.e("SoundInfo", "Failed to create dictionary from parcel: "+e.getMessage());
		}
	}
	
	/**
	 * Accepts a stored Double or Float; Integer and any other type give the default. For example,
	 * a Double 0.25 returns 0.25f, while an Integer 1 returns defaultValue.
	 */
	public float getFloat(String key, float defaultValue) {
		float result = defaultValue;
		Object value = getValue(key);
		if (value != null) {
			if (value instanceof Double) {
				result = ((Double)value).floatValue();
			}
			else if (value instanceof Float) {
				result = (Float)value;
			}
		}
		
		return result;
	}
	
	public int compareLabel(SoundInfo info) {
		return getLabel().compareTo(info.getLabel());
	}
	
	public com.c.a.h getProperties() {
		return properties;
	}
	
	/**
	 * Clamped to 0..1 before storing; for example, 1.7 is stored as 1.0.
	 */
	public void setVolume(float volume) {
		if (volume > 1.0F) {
			volume = 1.0F;
		}
		else if (volume < 0.0F) {
			volume = 0.0F;
		}
		properties.a("volume", volume);
	}
	
	public void setPackSoundIndex(int packSoundIndex) {
		if (packSoundIndex < 0) {
			packSoundIndex = 0;
		}
		properties.a("packSoundIndex", packSoundIndex);
	}
	
	public void setName(String value) {
		// null becomes "", so equals and hashCode never see a null name.
		name = (value == null) ? "" : value;
	}
	
	/**
	 * Returns null when the key is absent.
	 */
	public Object getValue(String key) {
		Object value = null;
		
		com.c.a.j item = properties.a(key);
		if (item != null) {
			value = item.g();
		}		
		
		return value;
	}
	
	public String getName() {
		return name;
	}
	
	public void setPitch(float pitch) {
		if (pitch < -1.0F) {
			pitch = -1.0F;
		}
		else if (pitch > 1.0F) {
			pitch = 1.0F;
		}
		properties.a("pitch", pitch);
	}
	
	public void setTint(int tint) {
		// Keeps only the low 24 bits; for example, 0xFF336699 is stored as 0x336699.
		tint = tint & 0xFFFFFF;
		properties.a("tint", tint);
	}
	
	/**
	 * An empty or non-String title falls back to the label.
	 */
	public String getTitle() {
		String title = getString("title");
		if (title.length() == 0) {
			title = getLabel();
		}
		return title;
	}

	/**
	 * Returns "" when the key is missing or holds a value that is not a String.
	 */
	public String getString(String key) {
		String value = "";
		
		Object propVal = getValue(key);
		if (propVal == null) {
			value = "";
		}
		else if (propVal instanceof String) {
			value = (String) propVal;
		}
		
		return value;
	}

	public void setSpeed(float speed) {
		if (speed < 0.0F) {
			speed = 0.0F;
		}
		else if (speed > 1.0F) {
			speed = 1;
		}
		properties.a("speed", speed);
	}
	
	@Override
	public int compareTo(Object another) {
		// Throws ClassCastException for anything that is not a SoundInfo; ordering is by label
		// using case-sensitive String.compareTo.
		return compareLabel((SoundInfo)another);
	}
	
	public String getLabel() {
		return getString("label");
	}
	
	public void setRadius(float radius) {
		if (radius < 0.0F) {
			radius = 0.0F;
		}
		else if (radius > 1.0F) {
			radius = 1.0F;
		}
		properties.a("radius", radius);
	}
	
	public boolean getBoolean(String key) {
		boolean result = false;
		Object value = getValue(key);
		if (value == null) {
			result = false;
		}
		else if (value instanceof Boolean) {
			result = (Boolean) value;
		}	
		return result;
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
	/**
	 * Only Integer values are returned; missing keys and other types give 0.
	 */
	public int getInt(String key) {
		int i = 0;
		Object value = getValue(key);
		
		if (value == null) {
			i = 0;
		} 
		else if (value instanceof Integer) {
			i = (Integer) value;
		}
		
		return i;
	}
	
	public String getDescription() {
		return getString("description");
	}
	
	public void setX(float x) {
		if (x < -1.0F) {
			x = -1.0F;
		}
		else if (x > 1.0F) {
			x = 1.0F;
		}
		properties.a("x", x);
	}
	
	@Override
	public boolean equals(Object o) {
		boolean result = false;
		if (o instanceof SoundInfo) {
			SoundInfo info = (SoundInfo) o;
			// Two infos with the same uid are unequal when their names differ; this lets
			// SoundScene keep renamed copies side by side.
			if (getUid().equalsIgnoreCase(info.getUid()) && getName().equalsIgnoreCase(info.getName())) {
				result = true;
			}
		}
		return result;
	}
	
	public String getFilename() {
		return getString("filename");
	}
	
	public void setY(float y) {
		if (y < -1.0F) {
			y = -1.0F;
		}
		else if (y > 1.0F) {
			y = 1.0F;
		}
		properties.a("y", y);
	}
	
	/**
	 * Returns the float default 0.5 widened to double when focusX is unset.
	 */
	public double getFocusX() {
		return getFloat("focusX",0.5F);
	}
	
	public void setZ(float z) {
		if (z < -1.0F) {
			z = -1.0F;
		}
		else if (z > 1.0F) {
			z = 1.0F;
		}
		properties.a("z", z);
	}
	
	public double getFocusY() {
		return getFloat("focusY",0.5F);
	}
	
	@Override
	public int hashCode() {
		// Combines both hashes so that objects equal under equals get the same hash code.
		return 31 * caseInsensitiveHash(getUid()) + caseInsensitiveHash(getName());
	}

	private static int caseInsensitiveHash(String s) {
		int h = 0;
		for (int i = 0; i < s.length(); i++) {
			// Folding each char through toUpperCase and then toLowerCase matches how
			// equalsIgnoreCase compares chars, so "Ab" and "aB" hash alike.
			h = 31 * h + Character.toLowerCase(Character.toUpperCase(s.charAt(i)));
		}
		return h;
	}

	public int getPackSoundIndex() {
		return getInt("packSoundIndex");
	}

	public String getUid() {
		return getString("uid");
	}
	
	public float getVolume() {
		return getFloat("volume", 1.0F);
	}

	public float getPitch() {
		return getFloat("pitch", 0.0F);
	}

	public float getSpeed() {
		return getFloat("speed", 0.0F);
	}

	public float getRadius() {
		return getFloat("radius", 0.0F);
	}

	public float getX() {
		return getFloat("x", 0.0F);
	}

	public float getY() {
		return getFloat("y", 0.0F);
	}

	public float getZ() {
		return getFloat("z", 0.0F);
	}

	public int getTint() {
		int tint = getInt("tint");
		// The mask is applied on read as well, so a stored value wider than 24 bits still comes
		// back as 0..0xFFFFFF.
		return tint & 0xFFFFFF;
	}
	
	public void resetDefaults() {
		// Sets volume 1, radius 0.5, pitch 0, speed 0.5 and position 0,0,0 through the clamping
		// setters.
		setVolume(1.0F);
		setRadius(0.5F);
		setPitch(0.0F);
		setSpeed(0.5F);
		setX(0.0F);
		setY(0.0F);
		setZ(0.0F);
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The properties string is the only thing written; the Parcel constructor reads it back.
		dest.writeString(properties.f());
	}

}

/*
 * Groups an ordered list of SoundInfo objects with scene-level settings held in a properties
 * object. Title, description and filenames are not stored in properties; refreshFields rebuilds
 * them from the sounds after each constructor, addSound and removeSound. toDictionary writes the
 * property keys plus a "soundArray" of each sound's properties, the form the properties
 * constructor reads back. The Parcel form writes the properties string and the sound list as two
 * entries. Two scenes are equal when their uid strings match exactly.
 */
package com.zenvira.whitenoise.library;

import android.os.Parcel;
import android.os.Parcelable;

import com.zenvira.library.Log;
import com.zenvira.library.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SoundScene implements Parcelable, Comparable {
	public static final Parcelable.Creator CREATOR = new SoundSceneCreator();

	private com.c.a.h properties;
	/**
	 * Ordered and may hold several entries with the same uid; addSound renames copies so that they
	 * differ under SoundInfo.equals.
	 */
	private ArrayList sounds;
	/**
	 * title, description and filenames are caches derived from sounds and must be refreshed after
	 * any change to the list.
	 */
	private String title;
	private String description;
	private String filenames;
	
	public SoundScene() {
		title = "";
		description = "";
		filenames = "";
		sounds = new ArrayList<SoundInfo>();
		properties = new com.c.a.h();
		
		// A new scene gets a fresh UUID and defaults of version 2, a 600-second play duration,
		// content type 0 and not favorite.
		setUid(Utils.genUUID());
		setMissingCount(0);
		setVersion(2);
		setContentType(0);
		setPlayDuration(600);
		setFavorite(false);
		setModifyDate(Utils.getGMTDate());
		refreshFields();
	}	
	
	/**
	 * Keeps the caller's object, then casts each "soundArray" entry to the properties type and
	 * adds it through addSound, so duplicates are renamed.
	 */
	public SoundScene(com.c.a.h props) {
		properties = props;
		sounds = new ArrayList<SoundInfo>();
		
		com.c.a.j item = properties.a("soundArray");
		if (item != null && item instanceof com.c.a.e) {
			com.c.a.e array = (com.c.a.e) item;
			for (int i = 0; i < array.b(); i++) {
				com.c.a.j obj = array.a(i);
				com.c.a.h props2 = (com.c.a.h) obj;
				SoundInfo info = new SoundInfo(props2);
				addSound(info);
			}
		}
		
		refreshFields();
	}
	
	/**
	 * The scene takes the sound's uid and tint; contentType and favorite are never set, so they
	 * read as 0 and false.
	 */
	public SoundScene(SoundInfo info) {
		properties = new com.c.a.h();
		sounds = new ArrayList<SoundInfo>();
		sounds.add(info);
		setPlayDuration(600);
		setModifyDate(Utils.getGMTDate());
		setVersion(2);
		setTint(info.getTint());
		setUid(info.getUid());
		setMissingCount(0);		
		refreshFields();
	}

	public SoundScene(SoundScene scene) {
		// Uses the same properties reference as the source scene, so the setters below act on the
		// object the source also holds; for example, missingcount becomes 0 for both. The list is
		// new, but its SoundInfo objects are shared.
		properties = scene.getProperties();
		title = scene.getTitle();
		description = scene.getDescription();
		filenames = scene.getFilenames();
		sounds = new ArrayList<SoundInfo>();
		sounds.addAll(Arrays.asList(scene.getSounds()));
		setModifyDate(scene.getModifyDate());
		setVersion(scene.getVersion());
		setTint(scene.getTint());
		setMissingCount(0);				
		setUid(scene.getUid());	
		
		refreshFields();
	}
		
	/**
	 * Reads in the same order writeToParcel writes: the properties string first, then the sound
	 * list.
	 */
	public SoundScene(Parcel in) {
		try {
			byte[] propsData = in.readString().getBytes();
			properties = (com.c.a.h) com.c.a.m.a(propsData);
		}
		catch (Exception e) {
			Log.e("SoundScene", "Failed to create dictionary from parcel: "+e.getMessage());			
		}
		sounds = new ArrayList<SoundInfo>();
		in.readList(sounds, SoundInfo.class.getClassLoader());
		refreshFields();
	}
	
	/**
	 * Matches on uid alone, ignoring case, so renamed copies count as the same sound; null
	 * arguments give false.
	 */
	private boolean containsSound(List sounds, SoundInfo info) {
		boolean result = false;
		
		if (sounds == null || info == null) {
			return result;
		}
		
		for (int i = 0; i < sounds.size(); i++) {
			SoundInfo sound = (SoundInfo) sounds.get(i);
			if (sound.getUid().equalsIgnoreCase(info.getUid())) {
				result = true;
				break;
			}
		}		
		
		return result;
	}

	private Object getProperty(String key) {
		Object value = null;
		
		if (properties != null && properties.c(key)) {
			com.c.a.j item = properties.a(key);
			if (item != null){
				value = item.g();
			}
		}
		
		return value;
	}
	
	/**
	 * Builds the joined strings from the list. For sounds labelled "Rain" and "Wind" with
	 * filenames "rain" and "wind", the title is "Rain, Wind" and filenames is "rain.wind". A
	 * single sound uses getTitle, so its title can differ from its label.
	 */
	private void refreshFields() {
		title = "";
		description = "";
		filenames = "";	
		
 		for (int i = 0; i < sounds.size(); i++) {
 			SoundInfo info = (SoundInfo) sounds.get(i);
 			title += (sounds.size() > 1) ? info.getLabel() : info.getTitle();
 			description += info.getDescription();
 			filenames += info.getFilename();
 			if ((i+1) < sounds.size()) {
 				title += ", ";
 				description += ", ";
 				filenames += ".";
 			}
 		}
	}
	
	public int compareTitle(SoundScene scene) {
		return getTitle().compareTo(scene.getTitle());
	}
	
	public com.c.a.h getProperties() {
		return properties;
	}
	
	public String getString(String key) {
		String value = "";
		
		Object propVal = getProperty(key);
		if (propVal == null) {
			value = "";
		}
		else if (propVal instanceof String) {
			value = (String) propVal;
		}
		return value;
	}
	
	public void setContentType(int type) {
		properties.a("contentType", type);
	}
	
	public void addSound(SoundInfo info) {
		// A duplicate under SoundInfo.equals, with the same uid and name, is replaced by a copy
		// with a fresh UUID name, so both entries stay distinguishable.
		if (sounds.contains(info)) {
			// create a copy of the sound.
			info = new SoundInfo(info);
			info.setName(Utils.genUUID());
		}
		
		sounds.add(info);
		refreshFields();
	}
	
	public void setFavorite(boolean state) {
		properties.a("favorite", state);
	}
	
	public int getInt(String key) {
		int i = 0;
		Object value = getProperty(key);
		
		if (value == null) {
			i = 0;
		} 
		else if (value instanceof Integer) {
			i = (Integer) value;
		}
		
		return i;
	}
	
	/**
	 * Copies every property key into a new object and adds a "soundArray" built from the current
	 * list, in list order.
	 */
	public com.c.a.h toDictionary() {
		com.c.a.h props = new com.c.a.h();
		for (String key : properties.b()) {
			props.a(key, properties.a((Object) key));
		}
		
		com.c.a.e array = new com.c.a.e(sounds.size());
		for (int i = 0; i < sounds.size(); i++) {
			SoundInfo info = (SoundInfo) sounds.get(i);
			array.a(i, info.getProperties());
		}
		props.a("soundArray", array);
		
		return props;
	}
	
	/**
	 * Returns null for an index outside 0..size-1.
	 */
	public SoundInfo getSound(int index) {
		SoundInfo info = null;
		if (sounds != null) {
			if (index >= 0 && index < sounds.size()) {
				info = (SoundInfo) sounds.get(index);
			}
		}
		return info;
	}
	
	public void removeSound(SoundInfo info) {
		// ArrayList.remove drops only the first entry equal under SoundInfo.equals, so a renamed
		// copy is removed only when that exact copy is passed.
		sounds.remove(info);	
		refreshFields();
	}

	public String getUid() {
		return getString("uid");
	}
	
	public void setPlayDuration(int seconds) {
		// The valid range is 60..86400 seconds inclusive; for example, 30 or 86401 is stored as
		// 600.
		if (seconds < 60 || seconds > 86400) {
			seconds = 10 * 60;  // 10 min is a good default if the number of seconds is not valid.
		}
		properties.a("playDuration",seconds);
	}

	public boolean getBoolean(String key) {
		boolean result = false;
		Object value = getProperty(key);
		if (value == null) {
			result = false;
		}
		else if (value instanceof Boolean) {
			result = (Boolean) value;
		}	
		return result;
	}

	@Override
	public int compareTo(Object another) {
		return compareTitle((SoundScene)another);
	}

	public String getTitle() {
		return title;
	}

	public void setMissingCount(int mcount) {
		if (mcount < 0) mcount = 0;
		properties.a("missingcount",mcount);
	}

	public void setUid(String value) {
		if (value == null) {
			value = "";
		}
		
		properties.a("uid",value);
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
	public String getDescription() {
		return description;
	}
	
	@Override
	public boolean equals(Object o) {
		boolean result = false;
		if (o instanceof SoundScene) {
			SoundScene scene = (SoundScene) o;
			// Compares uids case-sensitively, unlike SoundInfo, and hashCode uses the same uid so
			// the two stay consistent.
			result = getUid().equals(scene.getUid());
		}
		return result;
	}

	@Override
	public int hashCode() {
		return getUid().hashCode();
	}

	public void setVersion(int value) {
		if (value < 0) {
			value = 0;
		}
		properties.a("version",value);
	}

	public void setModifyDate(String value) {
		properties.a("modifyDate", value);
	}

	public int getContentType() {
		return getInt("contentType");
	}

	public void setTint(int tint) {
		properties.a("tint",tint);
	}

	public boolean isFavorite() {
		return getBoolean("favorite");
	}

	public SoundInfo[] getSounds() {
		// Returns a new array on each call; changing the array leaves the list alone, but the
		// SoundInfo objects are shared.
		SoundInfo[] result = new SoundInfo[sounds.size()];
		result = (SoundInfo[]) sounds.toArray(result);
		return result;		
	}

	/**
	 * Keeps the first sound for each uid, ignoring case, in list order, so copies made by addSound
	 * collapse into one.
	 */
	public SoundInfo[] getUniqueSounds() {
		ArrayList ml = new ArrayList();
		
		for (int i = 0; i < sounds.size(); i++) {
			SoundInfo info = (SoundInfo) sounds.get(i);
			if (!containsSound(ml, info)) {
				ml.add(info);
			}
		}		
		
		SoundInfo[] result = new SoundInfo[ml.size()];
		result = (SoundInfo[]) ml.toArray(result);
		return result;
	}
	
	public int getSoundCount() {
		return (sounds == null) ? 0 : sounds.size();
	}

	public String getFilenames() {
		return filenames;
	}

	public int getPlayDuration() {
		int duration = getInt("playDuration");
		// The same range check runs on read, so a stored value outside 60..86400 reads as 600.
		if (duration < 60 || duration > 86400) {
			duration =  10 * 60;  // 10 min is a good default if the number of seconds is not valid.
		}
		return duration;
	}

	public int getMissingCount() {
		return getInt("missingcount");
	}

	public void resetMissingCount() {
		setMissingCount(0);
	}
	
	/**
	 * Reads the current count and stores it plus one; setMissingCount keeps the result at 0 or
	 * above.
	 */
	public void incrementMissingCount() {
		int count = getMissingCount();
		setMissingCount(count + 1);
	}

	public String getModifyDate() {
		return getString("modifyDate");
	}

	public int getVersion() {
		return getInt("version");
	}

	public int getTint() {
		return getInt("tint");
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match the Parcel constructor: the properties string first, then the
		// list.
		dest.writeString(properties.f());
		dest.writeList(sounds);
	}
}

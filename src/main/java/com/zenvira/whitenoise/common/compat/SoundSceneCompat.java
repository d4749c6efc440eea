package com.zenvira.whitenoise.common.compat;

import android.os.Parcel;
import android.os.Parcelable;

import com.zenvira.library.Log;
import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.common.DictionaryObject;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A scene is a list of sounds plus its settings in the inherited dictionary. Label, title,
 * description and legacy filename are not stored in the dictionary; they are rebuilt from the
 * sounds by regenerateTitles().
 */
public class SoundSceneCompat extends DictionaryObject implements Parcelable, Comparable<SoundSceneCompat>
{
	public final static String TAG = "SoundScene";
	public final static int TYPE_SOUND = 0;
	public final static int TYPE_MIX = 1;
	
	private String mLegacyFilename = "";
	private String mLabel = "";
	private String mTitle = "";
	private String mDescription ="";
	private ArrayList<SoundInfoCompat> mSounds = new ArrayList<SoundInfoCompat>();

	/**
	 * These formats are shared by every scene. Set them before scenes are built, because a scene
	 * only picks them up the next time its titles are regenerated.
	 */
	private static String mLocalizedDescriptionPrefixFormat = "";
	private static String mLocalizedDescriptionLastItemPrefixFormat = "";

	/**
	 * Sets the strings used to generate the Sound Scene description.  The first string is used to prepend the first item in the list, and
	 * the second string is used to prepend the last item in a list if there are more than one item present
	 * @param prefixFormatStr String used to prepend text to first sound
	 * @param itemPrefixFormatStr String used to prepend text to last sound
     */
	public static void setLocalizedDescriptionFormat(String prefixFormatStr, String itemPrefixFormatStr)
	{
		mLocalizedDescriptionPrefixFormat = prefixFormatStr;
		mLocalizedDescriptionLastItemPrefixFormat = itemPrefixFormatStr;
	}
	
	/**
	 * Constructor for creating an empty scene
	 */
	public SoundSceneCompat()
	{
		setUUID(Utils.genUUID());
		setMissingCount(0);
		setVersion(2);
		// The content type must be set before regenerateTitles(), because the description is built
		// differently for mixes and for single sounds.
		setContentType(TYPE_SOUND);
		setPlayLength(600);
		setFavorite(false);
		setModifyDate(Utils.getGMTDateString());
		regenerateTitles();
	}
	
	/**
	 * Constructor for creating a new scene with a single sound
	 * @param sound SoundInfoCompat object to be added to this scene / mix
	 */
	public SoundSceneCompat(SoundInfoCompat sound)
	{
		// The sound is copied, so later changes to the caller's object do not reach this scene.
		mSounds.add(new SoundInfoCompat(sound));
		setPlayLength(600);
		setModifyDate(Utils.getGMTDateString());
		setVersion(2);
		setTintColor(sound.getTintColor());
		// The scene takes the sound's UUID, so it equals any other scene built from the same
		// sound.
		setUUID(sound.getUUID());
		setMissingCount(0);
		
		regenerateTitles();
	}
	
	/**
	 * Constructor for using a copy of an existing scene object
	 * @param scene SoundSceneCompat object to use as the basis for the new object
	 */
	public SoundSceneCompat(SoundSceneCompat scene)
	{
		// Every dictionary entry is copied, and the missing count is then reset to 0 further down,
		// so a copy never inherits the source's count.
		mDictionary.putAll(scene.getDictionary());
		
		mLabel = scene.getLabel();
		mDescription = scene.getDescription();
		mTitle = scene.getTitle();
		mSounds = new ArrayList<SoundInfoCompat>();
		
		//Deep copy all the sounds
		for (SoundInfoCompat sound : scene.getAllSounds()) {
			// The copies are separate, so editing a sound in the new scene leaves the source scene
			// unchanged.
			mSounds.add(new SoundInfoCompat(sound));
		}
		
		setModifyDate(scene.getModifyDate());
		setVersion(scene.getVersion());
		setTintColor(scene.getTintColor());
		
		setMissingCount(0);
		setUUID(scene.getUUID());
		
		regenerateTitles();
	}
	
	/**
	 * Constructor for use with existing dictionary
	 * @param serializedData Property list data to use for the sound scene
	 */
	public SoundSceneCompat(NSDictionary serializedData)
	{
		super(serializedData);
		
		mLabel = "";
		mTitle = "";
		mDescription = "";
		mLegacyFilename = "";
		mSounds = new ArrayList<SoundInfoCompat>();
		
		//See if we have any sound array items
		NSObject arrayRaw = mDictionary.objectForKey("soundArray");
		if (arrayRaw != null && arrayRaw instanceof NSArray)
		{
			NSArray array = (NSArray)arrayRaw;
			final int len = array.count();
			
			//Extract each sound and add the sound to the object
			for (int i=0; i < len; i++)
			{
				// Every soundArray element must be a property map; any other element type throws a
				// ClassCastException here.
				NSDictionary entry = (NSDictionary) array.objectAtIndex(i);
				SoundInfoCompat sound = new SoundInfoCompat(entry);
				// Entries go through addSound(), so a sound that is already present gets a fresh
				// mix id instead of being stored twice unchanged.
				this.addSound(sound);
			}
		}
		
		regenerateTitles();
	}
	
	/**
	 * Constructs a scene using a blob of parcel data from Android
	 * @param in Intent parcel data
	 */
	public SoundSceneCompat(android.os.Parcel in)
	{
		mLabel = "";
		mTitle = "";
		mDescription = "";
		mLegacyFilename = "";
		
		try {
			// The read order must match writeToParcel(): dictionary string first, then the sound
			// list. If deserializing fails, the error is logged and mDictionary keeps the value it
			// had before this assignment.
			mDictionary = (NSDictionary)PropertyListParser.parse(in.readString().getBytes());
		} catch (Exception e) {
			Log.e(TAG, "Failed to create dictionary from parcel: " + e.getMessage());
		}
		
		mSounds = new ArrayList<SoundInfoCompat>();
		in.readList(mSounds, SoundInfoCompat.class.getClassLoader());
		
		regenerateTitles();
	}
	
    public static final Parcelable.Creator<SoundSceneCompat> CREATOR
        = new Parcelable.Creator<SoundSceneCompat>() {
    public SoundSceneCompat createFromParcel(Parcel in) {
        return new SoundSceneCompat(in);
    }

    public SoundSceneCompat[] newArray(int size) {
        return new SoundSceneCompat[size];
    }
	};
	
	/**
	 * Adds a list of sounds to the scene / mix
	 * @param sounds List of SoundInfoCompat objects to append to the mix
	 */
	public void addAllSounds(List<SoundInfoCompat> sounds)
	{
		// Unlike addSound(), this adds the given objects as they are, with no duplicate check and
		// no new mix ids.
		mSounds.addAll(sounds);
	
		regenerateTitles();
	}
	
	/**
	 * Adds a sound to the mix
	 * @param newSound SoundInfoCompat object to append to the mix
	 */
	public void addSound(SoundInfoCompat newSound)
	{
		SoundInfoCompat sound = newSound;
		
		//See if the sound already exists and make a copy
		if (mSounds.contains(sound))
		{
			sound = new SoundInfoCompat(sound);
			sound.setMixId(Utils.genUUID());
		}
		mSounds.add(sound);
		
		regenerateTitles();
	}
	
	//Parcelable implementation to support object transfer through Android Intents
	@Override
	public int describeContents() {
		return 0;
	}

	//Check if the two scenes are equal by their UUID (not individual elements of the scene)
	public boolean equals(Object objectToCompare)
	{
		//Compare a null object
		if (objectToCompare == null) return false;
		if ((objectToCompare instanceof SoundSceneCompat) == false) return false;
		SoundSceneCompat otherScene = (SoundSceneCompat)objectToCompare;
		
		//Check if UUIDs match
		return this.getUUID().equals(otherScene.getUUID());
	}

	public int hashCode()
	{
		return this.getUUID().hashCode();
	}
	
	/**
	 * Direct access to all the sounds in the mix
	 * @return an array list of the sounds present in this mix
	 */
	public List<SoundInfoCompat> getAllSounds()
	{
		// This returns the live list. Changing it directly does not regenerate the label, title or
		// description.
		return mSounds;
	}
	
	/**
	 * Returns the content type of this scene
	 * @return integer constant (0 is Sound, 1 is Mix), which is the type of object this is
	 */
	public int getContentType()
	{
		return getIntForKey("contentType");
	}
	
	/**
	 * Returns the content type as a string
	 * @return String for display
	 */
	public String getContentTypeName()
	{
		String typeName = "Unknown";
		final int type = getContentType();
		switch (type)
		{
		case SoundSceneCompat.TYPE_SOUND:
			typeName = "Sound";
			break;
		case SoundSceneCompat.TYPE_MIX:
			typeName = "Mix";
			break;
		default:
			// An unexpected type shows its number, for example 5 gives "Unknown (5)".
			typeName += " (" + type + ")";
			break;
		}
		return typeName;
	}
	
	/**
	 * Returns the full description which is a typical sentence which reads out each sound and title
	 * @return Full description string
	 */
	public String getDescription()
	{
		return mDescription;
	}

	/**
	 * Returns a filename for this mix built from the UUID
	 * @return filename string for the given mix, empty if there is no UUID
	 */
	public String getFilename()
	{
		String uuid = getUUID();
		if (uuid.length() == 0) {
			return "";
		}
		// The name is the UUID with a leading dot, for example "abc" gives ".abc".
		return "." + uuid;
	}
	
	/**
	 * Returns the key label string which is composed of the labels of each of the sounds in the mix
	 * @return String composed of combined labels
	 */
	public String getLabel()
	{
		return mLabel;
	}
	
	/**
	 * Returns the old filename which is a period delimited combination of each of the sound filenames
	 * @return String containing the filenames of each sound
	 */
	public String getLegacyFilename()
	{
		return mLegacyFilename;
	}
	
	/**
	 * Returns the number of times this scene was found to be missing internally
	 * @return missing count integer
	 */
	public int getMissingCount()
	{
		return getIntForKey("missingcount");
	}

	/**
	 * Gets the last modification date of this mix
	 * @return string representing ISO 8601 in GMT
	 */
	public String getModifyDate()
	{
		return getStringForKey("modifyDate", "");
	}

	/**
	 * Returns the desired number of seconds the mix should play.  If not set, the default length of time is 600 seconds or 10 minutes.
	 * This value can be ignored
	 * @return integer representing number of seconds to play
	 */
	public int getPlayLength()
	{
		int length = getIntForKey("playDuration");
		// A value out of range falls back to 600 rather than being clamped to the limit, so 30
		// gives 600 and 90000 gives 600. setPlayLength() applies the same rule.
		if (length < 60 || length > 86400)
		{
			length = 600;
		}
		return length;
	}
	
	/**
	 * Obtains a sound by its index in the mix
	 * @param index 0-based integer
	 * @return SoundInfoCompat object at the desired index. If an invalid index is specified, this method returns null
	 */
	public SoundInfoCompat getSound(int index)
	{
		//Ensure we have sounds
		if (mSounds == null) return null;
		
		//Ensure index is valid
		if (index < 0) return null;
		if (index >= mSounds.size()) return null;
		
		return mSounds.get(index);
	}
	
	/**
	 * Returns the number of sounds defined in this mix
	 * @return integer value representing the number of sounds in this mix
	 */
	public int getSoundCount()
	{
		return mSounds == null ? 0 : mSounds.size();
	}
	
	/**
	 * Returns a list of all the sounds present that are equal to the given one.  This can be
	 * used to remove all the sounds if performing a bulk update using another sound, or confirm the replacement was done
	 * @param sound SoundInfoCompat object to look for in the mix (if present)
	 * @return Array list of all sound entries that match this one in this mix
	 */
	public List<SoundInfoCompat> getSoundsEqualToSound(SoundInfoCompat sound)
	{
		List<SoundInfoCompat> soundsEqual = new ArrayList<SoundInfoCompat>();
		
		//Loop through and find any matches relative to this sound
		for (int ii=0; ii < mSounds.size(); ii++)
		{
			SoundInfoCompat aSound = mSounds.get(ii);
			if (aSound.equals(sound))
			{
				soundsEqual.add(aSound);
			}
		}
		
		return soundsEqual;
	}
	
	/**
	 * Returns the tint color associated with the scene
	 * @return color value for the mix
	 */
	public int getTintColor()
	{
		return getIntForKey("tint");
	}
	
	/**
	 * Returns the comma separated title consisting of each of the sound titles
	 * @return title string
	 */
	public String getTitle()
	{
		return mTitle;
	}
	
	/**
	 * Returns the UUID for this scene
	 * @return String representing UUID
	 */
	public String getUUID()
	{
		return getStringForKey("uid", "");
	}
	
	/**
	 * Returns the list of sounds with duplicates removed
	 * @return uniquified list of sounds
	 */
	public List<SoundInfoCompat> getUniqueSounds()
	{
		List<SoundInfoCompat> uniqueList = new ArrayList<SoundInfoCompat>();
		for (int ii=0; ii < mSounds.size(); ii++)
		{
			SoundInfoCompat sound = mSounds.get(ii);
			
			// Uniqueness is by case-insensitive UUID. The first occurrence is kept and the order
			// is preserved.
			if (containsUnique(uniqueList, sound) == false)
			{
				uniqueList.add(sound);
			}
		}
		return uniqueList;
	}
	
	/**
	 * Returns the version number associated with the scene.
	 * @return integer used to determine version 
	 */
	public int getVersion()
	{
		return getIntForKey("version");
	}
	
	/**
	 * Increments the missing count for this scene / mix
	 */
	public void incrementMissingCount()
	{
		// At Integer.MAX_VALUE the increment overflows to a negative number, which
		// setMissingCount() turns into 0.
		setMissingCount(getMissingCount() + 1);
	}
	
	/**
	 * Returns a boolean indicating if this mix is a favorite
	 * @return true if scene is favorite, false if scene is not a favorite
	 */
	public boolean isFavorite()
	{
		return getBoolForKey("favorite");
	}
	
	/**
	 * Returns if this scene is a mix
	 * @return true if mix
	 */
	public boolean isMix()
	{
		return getContentType() == TYPE_MIX;
	}
	
	/**
	 * Returns if this scene is a single sound
	 * @return true if single sound
	 */
	public boolean isSound()
	{
		return getContentType() == TYPE_SOUND;
	}

    /**
     * Create a copy of the scene as a dictionary object, which contains dictionary copies of sounds
     *
     * @return dictionary of the scene
     */
    public NSDictionary makeExportPListDictionary()
    {
    	NSDictionary dict = new NSDictionary();
    	
    	// Copy over all the holding data
        for (String key : mDictionary.allKeys()) {
        	dict.put(key, mDictionary.get(key));
		}

        // Copy over the array of sounds
        NSArray soundArray = new NSArray(mSounds.size());

        // Any soundArray already in the dictionary is overwritten, so mSounds is the only source
        // of the exported sounds.
        for (int i=0; i < mSounds.size(); i++)
        {
        	NSDictionary soundDict = mSounds.get(i).getDictionary();
        	soundArray.setValue(i, soundDict);
        }

        // Set the arrays into the master dictionary
        dict.put("soundArray", soundArray);

        return dict;    	
    }
	
    /**
     * Function clears all sounds from this sound scene
     */
    public void removeAllSounds()
    {
    	mSounds.clear();
    	regenerateTitles();
    }
    
    /**
     * Removes a sound by identity (if present)
     * @param sound SoundInfoCompat object to remove
     */
	public void removeSound(SoundInfoCompat sound)
	{
		mSounds.remove(sound);
		regenerateTitles();
	}
	
	/**
	 * Replaces a sound if present
	 * @param currSound SoundInfoCompat object to replace
	 * @param newSound SoundInfoCompat object to use as replacement
	 */
	public void replaceSound(SoundInfoCompat currSound, SoundInfoCompat newSound)
	{
		if (mSounds.contains(currSound))
		{
			//Obtain index and remove
			int idx = mSounds.indexOf(currSound);
			// The index is taken before removal so that the replacement goes back into the same
			// slot. remove() only takes out the first equal entry.
			mSounds.remove(currSound);

			//Create copy of given sound and keep position, etc of the replaced sound
			SoundInfoCompat copySound = new SoundInfoCompat(newSound);
			// The replacement keeps the placement and playback settings of the sound it replaces,
			// and takes only its identity and content from newSound.
			copySound.setXPos(currSound.getXPos());
			copySound.setYPos(currSound.getYPos());
			copySound.setZPos(currSound.getZPos());
			copySound.setVolume(currSound.getVolume());
			copySound.setPitch(currSound.getPitch());
			copySound.setSpeed(currSound.getSpeed());
			copySound.setRadius(currSound.getRadius());
			copySound.setMode(currSound.getMode());

			//Add at the current index
			mSounds.add(idx, copySound);
			regenerateTitles();
		}
	}
	
	/**
	 * Resets the missing count to zero
	 */
	public void resetMissingCount()
	{
		setMissingCount(0);
	}

	/**
	 * Dumps the dictionary to legacy property list string
	 * @return a null value returned when error occurs, otherwise string data returned
	 */
	public String serializeToPropertyList()
	{
		try
		{
			NSDictionary dict = new NSDictionary();
	    	
	    	// Copy over all the holding data
	        for (String key : mDictionary.allKeys()) {
	        	dict.put(key, mDictionary.get(key));
			}
	        
	        // Write the scene values under their keys
            dict.put("uid", getUUID());
            dict.put("version", getVersion());
            dict.put("contentType", getContentType());
            dict.put("favorite", isFavorite());
            // Unlike the dictionary itself, the property list stores the play length as a real
            // number.
            dict.put("playDuration", (double)getPlayLength());

	        // Copy over the array of sounds
            NSArray soundArray = extractSoundsToArray();
	        dict.put("soundArray", soundArray);
            
            String dateString = getModifyDate();
            if (dateString != null && dateString.length() > 0) {
            	
            	//Create formatter for ISO representation in Zulu time
            	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            	sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

            	//Parse the stored date string
            	Date modDate = sdf.parse(dateString);
            	
            	// The stored ISO string is written as a date object. If it does not match the
            	// pattern, the ParseException is caught below and the method returns null.
            	dict.put("modifyDate", modDate);

            }
            
            dict.put("tint", getTintColor());

	        //Generate the string data
	        return dict.toXMLPropertyList();
		}
		catch (Exception ee)
		{
			Log.e(TAG, "Failed to serialize to plist: " + ee.getMessage());
		}
		// Reached only when one of the steps above threw an exception.
		return null;
	}
	
	/**
	 * Sets the content type value
	 * @param type value to use for type (0=sound, 1=mix)
	 */
	public void setContentType(int type)
	{
		// Changing the type does not regenerate the description. It only changes after the next
		// add, remove or replace.
		mDictionary.put("contentType", type);
	}
	
	/**
	 * Set favorite value
	 * @param isFavorite boolean set to true for true, false for false
	 */
	public void setFavorite(boolean isFavorite)
	{
		mDictionary.put("favorite", isFavorite);
	}
	
	/**
	 * Sets the missing count for this scene
	 * @param missingcount total number the scene was found to be missing
	 */
	public void setMissingCount(int missingcount)
	{
		//Ensure value is positive
		if (missingcount < 0) missingcount = 0;

		//Store the value in the dictionary
		mDictionary.put("missingcount", missingcount);
	}

	/**
	 * Sets the modification date of this mix
	 * @param modifyDate string representing GMT date in ISO 8601 standard
     */
	public void setModifyDate(String modifyDate)
	{
		mDictionary.put("modifyDate", modifyDate);
	}
	
	/**
	 * Sets the total play length in seconds (which can be ignored)
	 * @param secondsLength total number of seconds the scene should be playing
	 */
	public void setPlayLength(int secondsLength)
	{
		//Ensure value is appropriate
		if (secondsLength < 60 || secondsLength > 86400) secondsLength = 600;
		
		//Store the value in the dictionary
		mDictionary.put("playDuration", secondsLength);
	}

	/**
	 * Sets the tint color
	 * @param tintColor value of color associated with the mix
	 */
	public void setTintColor(int tintColor)
	{
		mDictionary.put("tint", tintColor);
	}
	
	/**
	 * Sets the mix's UUID
	 * @param uuid String object to associate with sound scene
	 */
	public void setUUID(String uuid)
	{
		if (uuid == null) uuid = "";
		mDictionary.put("uid", uuid);
	}
	
	/**
	 * Sets the version for the mix (internal use)
	 * @param version integer representing the mix
	 */
	public void setVersion(int version)
	{
		//Negative versions are set to 0
		if (version < 0) version = 0;
		
		//Store the value in the dictionary
		mDictionary.put("version", version);	
	}
	
	//Parcelable implementation to support object transfer through Android Intents
	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The write order must match the Parcel constructor.
		out.writeString(mDictionary.toXMLPropertyList());
		out.writeList(mSounds);
	}

	//Comparable interface implemented for ability to sort
	@Override
	public int compareTo(SoundSceneCompat another) {
		// Ordering is by label, while equality is by UUID. Two different scenes with the same
		// sounds therefore compare as 0.
		return this.getLabel().compareTo(another.getLabel());
	}
	
	//Internal helper method used to determine if the sound already exists in the array
	private boolean containsUnique(List<SoundInfoCompat> array, SoundInfoCompat soundToAdd)
	{
		if (array == null) return false;
		if (soundToAdd == null) return false;
		
		for (int ii=0; ii < array.size(); ii++)
		{
			SoundInfoCompat entry = array.get(ii);
			if (entry.getUUID().equalsIgnoreCase(soundToAdd.getUUID())) {
				return true;
			}
		}
		return false;
	}
	
	//Extracts the list of sounds as an array of sound dictionaries
	private NSArray extractSoundsToArray()
	{
		NSArray result = new NSArray(mSounds.size());
		int counter = 0;
		for (SoundInfoCompat sound : mSounds) {
			NSDictionary soundDict = sound.getDictionary();
			result.setValue(counter, soundDict);
			counter++;
		}
		return result;
	}
	
	/**
	 * Internal method used to generate titles and texts based on the sound collection
	 */
	private void regenerateTitles()
	{
		//Construct the key string and sound names
		StringBuilder keyBuilder = new StringBuilder();
		StringBuilder titleBuilder = new StringBuilder();
		StringBuilder filenameBuilder = new StringBuilder();
		StringBuilder descriptionBuilder = new StringBuilder();
		
		// Titles are built from the unique sounds only, so a sound added twice appears once in the
		// label, title and filename.
		List<SoundInfoCompat> sounds = getUniqueSounds();
		for (int i=0; i < sounds.size(); i++)
		{
			SoundInfoCompat sound = sounds.get(i);
			String title = sound.getTitle();
			String label = sound.getLabel();
			String filename = sound.getFilename();
			String desc = sound.getDescription();
			
			if (i > 0)
			{
				titleBuilder.append(", ");
				keyBuilder.append(", ");
				filenameBuilder.append(".");
			}
			
			titleBuilder.append(title);
			keyBuilder.append(label);
			filenameBuilder.append(filename);

			//Mixes build the description from the sound titles, single sounds use their own description
			if (isMix() == true) {

				// With prefix "Mix of", last-item prefix "and" and sounds Rain, Wind, Fan, a mix
				// reads "Mix of Rain, Wind, and Fan". If a prefix is empty, that word is left out.
				if (i == 0)
				{
					//Check if we have a description format
					if (mLocalizedDescriptionPrefixFormat != null && mLocalizedDescriptionPrefixFormat.isEmpty() == false)
					{
						descriptionBuilder.append(mLocalizedDescriptionPrefixFormat);
						descriptionBuilder.append(" ");
					}
					descriptionBuilder.append(title);
				} else {
					//Check if we have a last item prefix to use and have at least two items
					if (i == sounds.size() - 1 && sounds.size() >= 2) {

						//Check if we have a description format
						if (mLocalizedDescriptionLastItemPrefixFormat != null && mLocalizedDescriptionLastItemPrefixFormat.isEmpty() == false)
						{
							String delim = ", ";
							// With exactly two sounds there is no comma before the last-item
							// prefix, giving "Mix of Rain and Wind".
							if (sounds.size() == 2) {
								delim = " ";
							}
							descriptionBuilder.append(delim + mLocalizedDescriptionLastItemPrefixFormat);
							descriptionBuilder.append(" ");
							descriptionBuilder.append(title);
							continue;
						}
					}
					descriptionBuilder.append(", ");
					descriptionBuilder.append(title);
				}
			} else {
				// For a non-mix, each sound's description is appended with no separator.
				descriptionBuilder.append(desc);
			}
		}
		
		mLabel = keyBuilder.toString();
		mTitle = titleBuilder.toString();
		mLegacyFilename = filenameBuilder.toString();
		mDescription = descriptionBuilder.toString();
	}
}

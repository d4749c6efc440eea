/*
 * Parses a property-list XML document through SAX callbacks into one SoundScene and the list of
 * SoundInfo entries it holds. Text from characters() collects in mWorkingData, and the collected
 * text is read when an element closes. The text of a key element becomes mCurrentKey, and the text
 * of the next value element is stored under that key. Inside the array that follows the soundArray
 * key, each dict builds a SoundInfo that is added to the list and the scene when the dict closes.
 * Values outside that array set scene-wide fields. Results are read through the getters after
 * parsing, and startDocument clears all state so one instance can parse again.
 */
package com.zenvira.whitenoisebase;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

import com.zenvira.library.Log;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class PropertyListHandler extends DefaultHandler {
	
	public static final String LOG_TAG = "PropertyListHandler";
	
	/**
	 * All tag and key names are compared case-insensitively, so "Dict" or "UUID" match these
	 * constants too.
	 */
	private static final String DICT_TAG = "dict";
	private static final String ARRAY_TAG = "array";
	private static final String KEY_TAG = "key";

	/**
	 * The uid and uuid keys both fill the same uuid field, on the scene or on the current sound
	 * depending on where they appear.
	 */
	private static final String KEY_UUID = "uuid";
	private static final String KEY_UID = "uid";
	private static final String KEY_DESCRIPTION = "description";
	private static final String KEY_FILENAME = "filename";
	private static final String KEY_LABEL = "label";
	
	private static final String KEY_PITCH = "pitch";
	private static final String KEY_RADIUS = "radius";
	private static final String KEY_VOLUME = "volume";
	private static final String KEY_SPEED = "speed";
	
	private static final String KEY_FOCUSX = "focusX";
	private static final String KEY_FOCUSY = "focusY";
	
	private static final String KEY_XPOS = "x";
	private static final String KEY_YPOS = "y";
	
	private static final String KEY_SOURCE = "source";
	
// Recording data
	private static final String KEY_RECORDINGVERSION = "recordingVersion";
	private static final String KEY_RECORDINGOSVERSION = "recorderOSVersion";
	private static final String KEY_RECORDINGDEVICE = "recordingDevice";
	/**
	 * Recording keys are copied into the sound's recording Bundle under new names: lat becomes
	 * recordingLat, long becomes recordingLng, and date, city and the others get a recording
	 * prefix. recordingVersion, recorderOSVersion and recordingDevice keep their own names.
	 */
	private static final String KEY_RECORDINGLAT = "lat";
	private static final String KEY_RECORDINGLONG = "long";
	private static final String KEY_RECORDINGDISTANCE = "gpsDistance";
	private static final String KEY_RECORDINGCITY = "city";
	private static final String KEY_RECORDINGSTATE = "state";
	private static final String KEY_RECORDINGCOUNTRY = "country";
	private static final String KEY_RECORDINGLOCATION = "location";
	private static final String KEY_RECORDINGDROP = "gpsDrop";
	private static final String KEY_DATE = "date";
	private static final String KEY_DESC_EDITED = "descriptionEdited";
	
	// Composition
	private static final String KEY_SOUNDARRAY = "soundArray";
	
	private static final String KEY_VERSION = "version";
	private static final String KEY_MODIFYDATE = "modifyDate";
	private static final String KEY_PLAYDURATION = "playDuration";
	private static final String KEY_GENERATORCOLOR = "generatorColor";
	private static final String KEY_GENERATORRAWCOLOR = "generatorRawColor";
	private static final String KEY_GENERATORLOWPASS = "generatorLowPass";
	private static final String KEY_GENERATORHIGHPASS = "generatorHighPass";
	
	private static final String KEY_CONTENTTYPE = "contentType";

	
	
	/**
	 * Text of the most recent non-empty key element. It stays set until the next key arrives, so
	 * it can still hold a key from an earlier dict when a later element opens.
	 */
	private String mCurrentKey;
	/**
	 * Name of the most recently opened element, not the one closing. It is nulled after a value is
	 * stored so that closing the enclosing dict or array does not store the same text again.
	 */
	private String mCurrentTag;
	
	
	/**
	 * True from the opening of the array under soundArray until any array element closes.
	 */
	private boolean mInSoundArray;
	/**
	 * Text gathered by characters() since the last reset, including whitespace between elements,
	 * which is trimmed before use.
	 */
	private String mWorkingData = "";
	
	private ArrayList<SoundInfo> mSoundsArray;
	/**
	 * Sound being filled from the current dict of the sound array; null between dicts.
	 */
	private SoundInfo mSoundInfo;
	
	private Resources mResources;
	private String mPackageName;
    private SoundScene mSoundScene;
    /**
     * Set only from a contentType value outside the sound array; stays 0 when none appears.
     */
    private int mContentType;
	
	/**
	 * Keeps the resources and package name so filename values can be resolved to drawable and raw
	 * resource ids.
	 */
	public PropertyListHandler(Context context) {
		mResources = context.getResources();
		mPackageName = context.getPackageName();
	}
	
	public ArrayList<SoundInfo> getSoundInfos() {
		return mSoundsArray;
	}

	public SoundScene getSoundScene() {
		return mSoundScene;
	}

    public int getContentType() { return mContentType; }

	@Override
	public void startDocument() {
		// A new list and scene are made for each parse, so objects returned by the getters after
		// an earlier parse are not refilled by the next one.
		mSoundsArray = new ArrayList<SoundInfo>();
		mSoundScene = new SoundScene();
		mContentType = 0;
		mCurrentKey = null;
		mCurrentTag = null;
		mInSoundArray = false;
		mWorkingData = "";
		mSoundInfo = null;
	}

	@Override
	public void startElement(String nsURI, String strLocalName, String strTagName, Attributes attributes) {

		// Recorded for every element, values included; endElement uses it to tell a closing key
		// from a closing value.
		mCurrentTag = strTagName;

		if (mCurrentKey != null && mCurrentTag != null) {
			// The array that opens right after the soundArray key starts sound mode, e.g.
			// <key>soundArray</key><array> sets mInSoundArray.
			if ( mCurrentKey.equalsIgnoreCase(KEY_SOUNDARRAY) &&
				 mCurrentTag.equalsIgnoreCase(ARRAY_TAG) ) {
				mInSoundArray = true;
			}
			// Each dict inside that array starts a new sound. The mCurrentKey check above holds
			// here, since soundArray was read before the array opened.
			if ( mInSoundArray &&
				 mCurrentTag.equalsIgnoreCase(DICT_TAG) ) {

	    		mSoundInfo = new SoundInfo();
			}
		}
	}

	@Override
	public void endElement(String nsURI, String strLocalName, String strTagName) {

		// The array check runs before the dict check, so a closing array leaves sound mode and is
		// never taken as the end of a sound.
		if (mInSoundArray &&
			strTagName.equalsIgnoreCase(ARRAY_TAG) ) {
			mInSoundArray = false;
		}
		if (mInSoundArray &&
				strTagName.equalsIgnoreCase(DICT_TAG) ) {
			// The same SoundInfo object goes into both the list and the scene.
			mSoundsArray.add(mSoundInfo);
			mSoundScene.addSound(mSoundInfo);
			mSoundInfo = null;
		}

		// mCurrentTag is null right after a value has been stored, so the closing of the enclosing
		// dict or array skips this block.
		if (mCurrentTag != null) {
            mWorkingData = mWorkingData.trim();
            // A key element with non-empty trimmed text replaces the current key, e.g. <key>
            // volume </key> gives mCurrentKey "volume".
            if (mCurrentTag.equalsIgnoreCase(KEY_TAG) && mWorkingData.length() > 0) {
                mCurrentKey = mWorkingData;
                mWorkingData = "";
            } else if (mCurrentKey != null) {
                // Outside the sound array, values go to the scene; keys not matched here are
                // ignored.
                if ( !mInSoundArray ) {
                    if ( mCurrentKey.equalsIgnoreCase(KEY_CONTENTTYPE) ) {
                        // A non-numeric value throws NumberFormatException out of the handler, as
                        // version does below, while playDuration failures are only logged.
                        mContentType = Integer.valueOf(mWorkingData);
                    } else if ( mCurrentKey.equalsIgnoreCase(KEY_UID) ||
                                mCurrentKey.equalsIgnoreCase(KEY_UUID)) {
                        mSoundScene.setUUID(mWorkingData);
                    } else if (mCurrentKey.equalsIgnoreCase(KEY_MODIFYDATE)) {
                        mSoundScene.setModifyDate(mWorkingData);
                    } else if (mCurrentKey.equalsIgnoreCase(KEY_PLAYDURATION) ) {
                        try {
                            // Fractional seconds are truncated, so 12.7 gives a play length of 12.
                            double time = Double.parseDouble(mWorkingData);
                            mSoundScene.setPlayLength((int)time);
                        } catch (Exception e) {
                            Log.e(LOG_TAG, "Failed to read playDuration: " + e.getMessage());
                        }
                    } else if (mCurrentKey.equalsIgnoreCase(KEY_VERSION)) {
                        mSoundScene.setVersion(Integer.parseInt(mWorkingData));
                    }
                } else {
                    // A value inside the array but outside any dict has no sound to fill.
                    // Returning here also skips the reset at the end of this block.
                    if (mSoundInfo == null) {
                        return;
                    }
                    // Focus, pitch, radius, volume, speed and position values below are parsed
                    // without a try, so bad numbers propagate. The three generator values are
                    // wrapped and only logged.
                    if (mCurrentKey.equalsIgnoreCase(KEY_DESCRIPTION))
                        mSoundInfo.description = mWorkingData;
                    else if (mCurrentKey.equalsIgnoreCase(KEY_FILENAME)) {
                        // Resolves the filename to three resource ids. For example, rain gives
                        // drawable rain as picture, drawable rain_thumb as icon and raw rain as
                        // sound; getIdentifier returns 0 for a name with no resource.
                        mSoundInfo.filename = mWorkingData;
                        if (mResources != null) {
                            mSoundInfo.picture = mResources.getIdentifier(mSoundInfo.filename, "drawable",
                                    mPackageName);
                            mSoundInfo.icon = mResources
                                    .getIdentifier(mSoundInfo.filename + "_thumb", "drawable", mPackageName);
                            mSoundInfo.sound = mResources.getIdentifier(mSoundInfo.filename, "raw", mPackageName);
                        }
                    }
                    else if (mCurrentKey.equalsIgnoreCase(KEY_LABEL))
                        mSoundInfo.label = mWorkingData;
                    else if (mCurrentKey.equalsIgnoreCase(KEY_UID))
                        mSoundInfo.uuid = mWorkingData;
                    else if (mCurrentKey.equalsIgnoreCase(KEY_UUID))
                        mSoundInfo.uuid = mWorkingData;

                    else if (mCurrentKey.equalsIgnoreCase(KEY_FOCUSX))
                        mSoundInfo.focusX = Double.valueOf(mWorkingData);
                    else if (mCurrentKey.equalsIgnoreCase(KEY_FOCUSY))
                        mSoundInfo.focusY = Double.valueOf(mWorkingData);
                    else if (mCurrentKey.equalsIgnoreCase(KEY_PITCH))
                        mSoundInfo.setPitch(Float.valueOf(mWorkingData));
                    else if (mCurrentKey.equalsIgnoreCase(KEY_RADIUS))
                        mSoundInfo.setRadius(Float.valueOf(mWorkingData));
                    else if (mCurrentKey.equalsIgnoreCase(KEY_VOLUME))
                        mSoundInfo.setVolume(Float.valueOf(mWorkingData));
                    else if (mCurrentKey.equalsIgnoreCase(KEY_SPEED))
                        mSoundInfo.setSpeed(Float.valueOf(mWorkingData));

                    else if (mCurrentKey.equalsIgnoreCase(KEY_XPOS))
                        mSoundInfo.setXPos(Float.valueOf(mWorkingData));
                    else if (mCurrentKey.equalsIgnoreCase(KEY_YPOS))
                        mSoundInfo.setYPos(Float.valueOf(mWorkingData));

                    else if (mCurrentKey.equalsIgnoreCase(KEY_SOURCE))
                        mSoundInfo.setSource(mWorkingData);
                    else if (mCurrentKey.equalsIgnoreCase(KEY_GENERATORCOLOR))
                        mSoundInfo.setGeneratorColor(mWorkingData);

                    else if (mCurrentKey.equalsIgnoreCase(KEY_GENERATORRAWCOLOR)) {
                        // On a parse failure the field keeps its previous value and parsing
                        // continues.
                        try {
                            float rawColor = Float.parseFloat(mWorkingData);
                            mSoundInfo.setGeneratorRawColor(rawColor);
                        } catch (Exception e) {
                            Log.e(LOG_TAG, "Failed to read float value: " + e.getMessage());
                        }
                    } else if (mCurrentKey.equalsIgnoreCase(KEY_GENERATORLOWPASS)) {
                        try {
                            float lowPass = Float.parseFloat(mWorkingData);
                            mSoundInfo.setGeneratorLowPass(lowPass);
                        } catch (Exception e) {
                            Log.e(LOG_TAG, "Failed to read float value: " + e.getMessage());
                        }
                    } else if (mCurrentKey.equalsIgnoreCase(KEY_GENERATORHIGHPASS)) {
                        try {
                            float highPass = Float.parseFloat(mWorkingData);
                            mSoundInfo.setGeneratorHighPass(highPass);
                        } catch (Exception e) {
                            Log.e(LOG_TAG, "Failed to read float value: " + e.getMessage());
                        }
                    }

                    else if (mCurrentKey.equalsIgnoreCase(KEY_RECORDINGVERSION)) {
                        // Recording fields are dropped when the sound has no recording Bundle.
                        Bundle data = mSoundInfo.getRecordingData();
                        if (data != null) {
                            data.putString("recordingVersion", mWorkingData);
                        }
                    } else if (mCurrentKey.equalsIgnoreCase(KEY_RECORDINGOSVERSION)) {
                        Bundle data = mSoundInfo.getRecordingData();
                        if (data != null) {
                            data.putString("recorderOSVersion", mWorkingData);
                        }
                    } else if (mCurrentKey.equalsIgnoreCase(KEY_RECORDINGDEVICE)) {
                        Bundle data = mSoundInfo.getRecordingData();
                        if (data != null) {
                            data.putString("recordingDevice", mWorkingData);
                        }
                    } else if (mCurrentKey.equalsIgnoreCase(KEY_RECORDINGLAT)) {
                        Bundle data = mSoundInfo.getRecordingData();
                        if (data != null) {
                            data.putString("recordingLat", mWorkingData);
                        }
                    } else if (mCurrentKey.equalsIgnoreCase(KEY_RECORDINGLONG)) {
                        Bundle data = mSoundInfo.getRecordingData();
                        if (data != null) {
                            data.putString("recordingLng", mWorkingData);
                        }
                    } else if (mCurrentKey.equalsIgnoreCase(KEY_RECORDINGDISTANCE)) {
                        Bundle data = mSoundInfo.getRecordingData();
                        if (data != null) {
                            data.putString("recordingGpsDistance", mWorkingData);
                        }
                    } else if (mCurrentKey.equalsIgnoreCase(KEY_RECORDINGCITY)) {
                        Bundle data = mSoundInfo.getRecordingData();
                        if (data != null) {
                            data.putString("recordingCity", mWorkingData);
                        }
                    } else if (mCurrentKey.equalsIgnoreCase(KEY_RECORDINGSTATE)) {
                        Bundle data = mSoundInfo.getRecordingData();
                        if (data != null) {
                            data.putString("recordingState", mWorkingData);
                        }
                    } else if (mCurrentKey.equalsIgnoreCase(KEY_RECORDINGCOUNTRY)) {
                        Bundle data = mSoundInfo.getRecordingData();
                        if (data != null) {
                            data.putString("recordingCountry", mWorkingData);
                        }
                    } else if (mCurrentKey.equalsIgnoreCase(KEY_RECORDINGLOCATION)) {
                        Bundle data = mSoundInfo.getRecordingData();
                        if (data != null) {
                            data.putString("recordingLocation", mWorkingData);
                        }
                    } else if (mCurrentKey.equalsIgnoreCase(KEY_RECORDINGDROP)) {
                        Bundle data = mSoundInfo.getRecordingData();
                        if (data != null) {
                            data.putString("recordingGpsDrop", mWorkingData);
                        }
                    } else if (mCurrentKey.equalsIgnoreCase(KEY_DATE)) {
                        Bundle data = mSoundInfo.getRecordingData();
                        if (data != null) {
                            data.putString("recordingDate", mWorkingData);
                        }
                    } else if (mCurrentKey.equalsIgnoreCase(KEY_DESC_EDITED)) {
                        Bundle data = mSoundInfo.getRecordingData();
                        if (data != null) {
                            data.putString("recordingDescriptionEdited", mWorkingData);
                        }
                    }
                }

                // Cleared after every value, whether or not its key matched. A further value
                // element under the same key, with no new key between, is stored under that key
                // again, because opening it sets mCurrentTag anew.
                mCurrentTag = null;
                mWorkingData = "";
            }
		}
	}

	/**
	 * No final work is done here; each sound is already stored when its dict closes.
	 */
	public void endDocument() {
		
	}
	
	public void characters(char[] ch, int start, int length) {
		// SAX may split one text node across several calls, so the text is appended rather than
		// replaced.
		String inChars = new String(ch, start, length);
		// Surrounding whitespace, such as indentation between elements, is trimmed when the text is used.
		if (inChars.length() > 0) {
			mWorkingData += inChars;
		}
	}
}

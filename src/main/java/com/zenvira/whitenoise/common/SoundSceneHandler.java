/*
 * Parses sound-scene XML through SAX callbacks into a list of SoundSceneCompat objects.
 * startElement opens a scene, the soundArray mode or a sound entry; characters collects element
 * text; endElement first closes finished containers and then sends the trimmed text, keyed by the
 * last opened tag, either to a scene setter or to the current sound's setters and NSDictionary.
 * The callbacks share the current tag, the text buffer, the current scene, the current sound and
 * the array flag, so they rely on the parser calling them in document order. The caller reads
 * getSoundScenes once parsing has finished.
 */
package com.zenvira.whitenoise.common;

import android.content.Context;

import com.dd.plist.NSDictionary;
import com.zenvira.library.Log;
import com.zenvira.whitenoise.common.compat.SoundInfoCompat;
import com.zenvira.whitenoise.common.compat.SoundSceneCompat;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that builds SoundSceneCompat objects from XML. Leaf elements outside a soundArray set
 * fields on the current scene. Leaf elements inside one set fields on the current SoundInfoCompat, which
 * is added to its scene when its soundinfo element closes.
 */
public class SoundSceneHandler extends DefaultHandler
{
    /**
     * Log tag used for the error and debug messages written during parsing.
     */
    public static final String TAG = "SoundSceneHandler";

    /**
     * Name of the most recently started element. endElement sets it to null after dispatching, so
     * an enclosing end tag that follows finds null and dispatches nothing.
     */
    private String mCurrentTag = "";
    /**
     * Text gathered since the last reset. startElement does not clear it, so whitespace between
     * elements is added ahead of the next leaf's text, and the trim in endElement removes it.
     */
    private String mWorkingData = "";

    /**
     * Completed scenes, appended in document order each time a soundScene element closes.
     */
    private ArrayList<SoundSceneCompat> mSoundScenes = new ArrayList<>();
    /**
     * Non-null from a soundScene start tag to its end tag. While it is null, scene-level leaf
     * values are dropped.
     */
    private SoundSceneCompat mCurrentSoundScene;
    /**
     * Sound being filled; created only at a soundinfo start tag while mInSoundArray is true, and
     * handed to the scene when that soundinfo closes.
     */
    private SoundInfoCompat mCurrentSoundInfo;

    /**
     * True between soundArray start and end tags; it decides whether leaf text goes to the scene
     * or to the current sound.
     */
    private boolean mInSoundArray;

    /**
     * Stored by the constructor; no method shown here reads it.
     */
    private Context mContext;

    public SoundSceneHandler(Context context)
    {
        mContext = context;
    }

    /**
     * Returns the canonical spelling of a known tag name, matched without regard to case, so
     * "FOCUSX" becomes "focusX"; a name with no match, such as "Mood", is returned unchanged. Used
     * only to build the key for custom metadata in endElement.
     */
    private String adjustCase(String originalName)
    {
        if (originalName.equalsIgnoreCase("label"))
            return "label";
        if (originalName.equalsIgnoreCase("icon"))
            return "icon";
        if (originalName.equalsIgnoreCase("picture"))
            return "picture";
        if (originalName.equalsIgnoreCase("file"))
            return "file";
        if (originalName.equalsIgnoreCase("filename"))
            return "filename";
        if (originalName.equalsIgnoreCase("description"))
            return "description";
        if (originalName.equalsIgnoreCase("uid"))
            return "uid";
        if (originalName.equalsIgnoreCase("soundinfo"))
            return "soundinfo";
        if (originalName.equalsIgnoreCase("activesound"))
            return "activesound";
        if (originalName.equalsIgnoreCase("favorite"))
            return "favorite";
        if (originalName.equalsIgnoreCase("focusX"))
            return "focusX";
        if (originalName.equalsIgnoreCase("focusY"))
            return "focusY";
        if (originalName.equalsIgnoreCase("x"))
            return "x";
        if (originalName.equalsIgnoreCase("y"))
            return "y";
        if (originalName.equalsIgnoreCase("z"))
            return "z";
        if (originalName.equalsIgnoreCase("volume"))
            return "volume";
        if (originalName.equalsIgnoreCase("pitch"))
            return "pitch";
        if (originalName.equalsIgnoreCase("speed"))
            return "speed";
        if (originalName.equalsIgnoreCase("radius"))
            return "radius";
        if (originalName.equalsIgnoreCase("packSoundIndex"))
            return "packSoundIndex";
        if (originalName.equalsIgnoreCase("version"))
            return "version";
        if (originalName.equalsIgnoreCase("source"))
            return "source";
        if (originalName.equalsIgnoreCase("generatorRawColor"))
            return "generatorRawColor";
        if (originalName.equalsIgnoreCase("generatorColor"))
            return "generatorColor";
        if (originalName.equalsIgnoreCase("generatorLowPass"))
            return "generatorLowPass";
        if (originalName.equalsIgnoreCase("generatorHighPass"))
            return "generatorHighPass";
        if (originalName.equalsIgnoreCase("generatorHighPass"))
            return "generatorHighPass";
        if (originalName.equalsIgnoreCase("tint"))
            return "tint";
        if (originalName.equalsIgnoreCase("market"))
            return "market";
        if (originalName.equalsIgnoreCase("upgrade"))
            return "upgrade";
        if (originalName.equalsIgnoreCase("stock"))
            return "stock";
        if (originalName.equalsIgnoreCase("tags"))
            return "tags";
        return originalName;
    }

    @Override
    public void characters(char[] ch, int start, int length) {

        // SAX may deliver one text node in several chunks, so chunks are joined untrimmed, and
        // whitespace at a split between chunks is kept. The joined text is trimmed when its tag
        // is dispatched in endElement.
        String value = new String( ch, start, length);
        // A zero-length chunk adds nothing to the buffer.
        if (value.length() <= 0)
            return;

        mWorkingData += value;
    }


    /**
     * Nothing to finish here: each scene is added to the list when its own end tag arrives.
     */
    @Override
    public void endDocument()
    {

    }

    /**
     * Example: for <soundScene><uid> ab
     * </uid><soundArray><soundinfo><volume>0.5</volume></soundinfo></soundArray></soundScene>,
     * closing uid sets the scene UUID to "ab". Closing volume calls setVolume(0.5f). Closing
     * soundinfo adds the sound to the scene, and closing soundScene appends the scene to the list.
     * For the container end tags mCurrentTag is already null, so they dispatch nothing.
     */
    @Override
    public void endElement(String uri,
                           String localName,
                           String name) {


        // Appends the scene and clears it, so leaf text that arrives before the next soundScene
        // start is thrown away by the null check below.
        if (name.equalsIgnoreCase("soundScene"))
        {
            getSoundScenes().add(mCurrentSoundScene);
            mCurrentSoundScene = null;
        }
        // A soundinfo end tag outside a soundArray never reaches this branch, matching
        // startElement, which only creates a sound inside an array.
        if (mInSoundArray && name.equalsIgnoreCase("soundinfo"))
        {
            mCurrentSoundScene.addSound(mCurrentSoundInfo);
            mCurrentSoundInfo = null;
        }
        // Clearing the flag here sends any text still pending to the scene branch below rather
        // than the sound branch.
        if (name.equalsIgnoreCase("soundArray"))
        {
            mInSoundArray = false;
        }

        // Null here means the text of this element's last child has already been dispatched and
        // the state reset.
        if (mCurrentTag == null)
            return;

        // Removes the whitespace collected around and between elements, so " 42\n" parses as 42.
        mWorkingData = mWorkingData.trim();

        if (!mInSoundArray)
        {
            // Returning here resets the state first. Returning at the SoundInfoCompat check below
            // skips the reset at the end of this method. mCurrentTag then holds until the next
            // startElement, and mWorkingData keeps its text and gains any that follows.
            if (mCurrentSoundScene == null)
            {
                mCurrentTag = null;
                mWorkingData = "";
                return;
            }

            // Integer.valueOf throws NumberFormatException on non-numeric text; nothing in this
            // branch catches it, so it propagates out of the callback.
            if (mCurrentTag.equalsIgnoreCase("contentType"))
            {
                mCurrentSoundScene.setContentType(Integer.valueOf(mWorkingData));
            }
            else if (mCurrentTag.equalsIgnoreCase("uid"))
            {
                mCurrentSoundScene.setUUID(mWorkingData);
            }
            else if (mCurrentTag.equalsIgnoreCase("favorite"))
            {
                mCurrentSoundScene.setFavorite(Boolean.valueOf(mWorkingData));
            }
            else if (mCurrentTag.equalsIgnoreCase("playDuration"))
            {
                // playDuration and playlength both feed setPlayLength, so whichever appears later
                // in the scene wins.
                mCurrentSoundScene.setPlayLength(Integer.valueOf(mWorkingData));
            }
            else if (mCurrentTag.equalsIgnoreCase("playlength"))
            {
                mCurrentSoundScene.setPlayLength(Integer.valueOf(mWorkingData));
            }
            else if (mCurrentTag.equalsIgnoreCase("picture") || mCurrentTag.equalsIgnoreCase("icon"))
            {
                // Ignored for scenes
            }
            else if (mCurrentTag.equalsIgnoreCase("missingcount"))
            {
                mCurrentSoundScene.setMissingCount(Integer.valueOf(mWorkingData));
            }
            else if (mCurrentTag.equalsIgnoreCase("modifyDate"))
            {
                mCurrentSoundScene.setModifyDate(mWorkingData);
            }
            else if (mCurrentTag.equalsIgnoreCase("version"))
            {
                mCurrentSoundScene.setVersion(Integer.parseInt(mWorkingData));
            }
            else if (mCurrentTag.equalsIgnoreCase("tint"))
            {
                mCurrentSoundScene.setTintColor(Integer.parseInt(mWorkingData));
            }
        }
        else
        {

            // Reached for leaf text inside a soundArray but outside any soundinfo. Returning here
            // skips the reset at the end of the method.
            if (mCurrentSoundInfo == null)
                return;

            // Same dictionary that getDictionary returns; the branches below use either form.
            NSDictionary dict = mCurrentSoundInfo.getDictionary();

            if (mCurrentTag.equalsIgnoreCase("description"))
            {
                mCurrentSoundInfo.getDictionary().put("description", mWorkingData);
            }
            else if (mCurrentTag.equalsIgnoreCase("title"))
            {
                mCurrentSoundInfo.getDictionary().put("title", mWorkingData);
            }
            else if (mCurrentTag.equalsIgnoreCase("filename"))
            {
                mCurrentSoundInfo.getDictionary().put("filename", mWorkingData);
            }
            else if (mCurrentTag.equalsIgnoreCase("packSoundIndex"))
            {
                mCurrentSoundInfo.setSoundIndex(Integer.valueOf(mWorkingData));
            }
            else if (mCurrentTag.equalsIgnoreCase("label"))
            {
                mCurrentSoundInfo.getDictionary().put("label", mWorkingData);
            }
            else if (mCurrentTag.equalsIgnoreCase("uid"))
            {
                mCurrentSoundInfo.getDictionary().put("uid", mWorkingData);
            }
            else if (mCurrentTag.equalsIgnoreCase("focusX"))
            {
                // Focus coordinates go into the dictionary as Double, while x, y, z and the other
                // playback values below go through typed setters as Float.
                mCurrentSoundInfo.getDictionary().put("focusX", Double.valueOf(mWorkingData));
            }
            else if (mCurrentTag.equalsIgnoreCase("focusY"))
            {
                mCurrentSoundInfo.getDictionary().put("focusY", Double.valueOf(mWorkingData));
            }
            else if (mCurrentTag.equalsIgnoreCase("favorite"))
            {
                mCurrentSoundInfo.getDictionary().put("favorite", Boolean.valueOf(mWorkingData));
            }
            else if (mCurrentTag.equalsIgnoreCase("x"))
            {
                mCurrentSoundInfo.setXPos(Float.valueOf(mWorkingData));
            }
            else if (mCurrentTag.equalsIgnoreCase("y"))
            {
                mCurrentSoundInfo.setYPos(Float.valueOf(mWorkingData));
            }
            else if (mCurrentTag.equalsIgnoreCase("z"))
            {
                mCurrentSoundInfo.setZPos(Float.valueOf(mWorkingData));
            }
            else if (mCurrentTag.equalsIgnoreCase("volume"))
            {
                mCurrentSoundInfo.setVolume(Float.valueOf(mWorkingData));
            }
            else if (mCurrentTag.equalsIgnoreCase("pitch"))
            {
                mCurrentSoundInfo.setPitch(Float.valueOf(mWorkingData));
            }
            else if (mCurrentTag.equalsIgnoreCase("radius"))
            {
                mCurrentSoundInfo.setRadius(Float.valueOf(mWorkingData));
            }
            else if (mCurrentTag.equalsIgnoreCase("speed"))
            {
                mCurrentSoundInfo.setSpeed(Float.valueOf(mWorkingData));
            }
            else if (mCurrentTag.equalsIgnoreCase("picture"))
            {
                // Ignored for sounds
            }
            else if (mCurrentTag.equalsIgnoreCase("icon"))
            {
                // Ignored for sounds
            }
            else if (mCurrentTag.equalsIgnoreCase("file"))
            {
                // Ignored for sounds
            }
            else if (mCurrentTag.equalsIgnoreCase("source"))
            {
                mCurrentSoundInfo.getDictionary().put("source", mWorkingData);
            }
            else if (mCurrentTag.equalsIgnoreCase("generatorColor"))
            {
                mCurrentSoundInfo.getDictionary().put("generatorColor", mWorkingData);
            }
            else if (mCurrentTag.equalsIgnoreCase("generatorRawColor"))
            {
                // The three generator values are the only numeric tags parsed inside a try block.
                // On bad text the error is logged, the key is left unset and parsing continues.
                try
                {
                    float fval = Float.parseFloat(mWorkingData);
                    mCurrentSoundInfo.getDictionary().put("generatorRawColor", Float.valueOf(fval));
                }
                catch (Exception ex)
                {
                    Log.e(SoundSceneHandler.TAG, "Failed to read float value: " + ex.getMessage());
                }
            }
            else if (mCurrentTag.equalsIgnoreCase("generatorLowPass"))
            {
                try
                {
                    float fval = Float.parseFloat(mWorkingData);
                    mCurrentSoundInfo.getDictionary().put("generatorLowPass", Float.valueOf(fval));
                }
                catch (Exception ex)
                {
                    Log.e(SoundSceneHandler.TAG, "Failed to read float value: " + ex.getMessage());
                }
            }
            else if (mCurrentTag.equalsIgnoreCase("generatorHighPass"))
            {
                try
                {
                    float fval = Float.parseFloat(mWorkingData);
                    mCurrentSoundInfo.getDictionary().put("generatorHighPass", Float.valueOf(fval));
                }
                catch (Exception ex)
                {
                    Log.e(SoundSceneHandler.TAG, "Failed to read float value: " + ex.getMessage());
                }
            }
            else if (mCurrentTag.equalsIgnoreCase("tags"))
            {
                mCurrentSoundInfo.getDictionary().put("tags", mWorkingData);
            }
            else if (mCurrentTag.equalsIgnoreCase("market"))
            {
                // parseBoolean gives true only for "true" in any letter case; any other text,
                // including an empty string, stores false.
                Boolean val = Boolean.parseBoolean(mWorkingData);
                mCurrentSoundInfo.getDictionary().put("market", val);
            }
            else if (mCurrentTag.equalsIgnoreCase("stock"))
            {
                Boolean val = Boolean.parseBoolean(mWorkingData);
                mCurrentSoundInfo.getDictionary().put("stock", val);
            }
            else if (mCurrentTag.equalsIgnoreCase("upgrade"))
            {
                mCurrentSoundInfo.getDictionary().put("upgrade", mWorkingData);
            }
            else if (mCurrentTag.equalsIgnoreCase("recordingVersion"))
            {
                dict.put("recordingVersion", mWorkingData);
            }
            else if (mCurrentTag.equalsIgnoreCase("recordingDevice"))
            {
                dict.put("recordingDevice", mWorkingData);
            }
            else if (mCurrentTag.equalsIgnoreCase("recorderOSVersion"))
            {
                dict.put("recorderOSVersion", mWorkingData);
            }
            else if (mCurrentTag.equalsIgnoreCase("recordingLat"))
            {
                // Recording tags are stored under shorter keys, so recordingLat becomes "lat" and
                // recordingLng becomes "long".
                dict.put("lat", Double.valueOf(mWorkingData));
            }
            else if (mCurrentTag.equalsIgnoreCase("recordingLng"))
            {
                dict.put("long", Double.valueOf(mWorkingData));
            }
            else if (mCurrentTag.equalsIgnoreCase("recordingGpsDistance"))
            {
                dict.put("gpsDistance", Double.valueOf(mWorkingData));
            }
            else if (mCurrentTag.equalsIgnoreCase("recordingCity"))
            {
                dict.put("city", mWorkingData);
            }
            else if (mCurrentTag.equalsIgnoreCase("recordingState"))
            {
                dict.put("state", mWorkingData);
            }
            else if (mCurrentTag.equalsIgnoreCase("recordingCountry"))
            {
                dict.put("country", mWorkingData);
            }
            else if (mCurrentTag.equalsIgnoreCase("recordingLocation"))
            {
                dict.put("location", mWorkingData);
            }
            else if (mCurrentTag.equalsIgnoreCase("recordingGpsDrop"))
            {
                dict.put("gpsDrop", Boolean.valueOf(mWorkingData));
            }
            else if (mCurrentTag.equalsIgnoreCase("tint"))
            {
                dict.put("tint", Integer.valueOf(mWorkingData));
            }
            else if (mCurrentTag.equalsIgnoreCase("recordingDate"))
            {
                dict.put("date", mWorkingData);
            }
            else if (mCurrentTag.equalsIgnoreCase("recordingDescriptionEdited"))
            {
                dict.put("descriptionEdited", Boolean.valueOf(mWorkingData));
            }
            else // Other custom properties
            {
                Log.d(SoundSceneHandler.TAG, "Adding custom meta data to info dictionary: " + mCurrentTag + " = " + mWorkingData);
                dict.put(adjustCase(mCurrentTag), mWorkingData);
            }
        }

        // Resets the state so the next element starts with an empty buffer and an enclosing end
        // tag skips dispatch.
        mCurrentTag = null;
        mWorkingData = "";
    }

    /**
     * Returns the live list rather than a copy; it is complete only after endDocument.
     */
    public ArrayList<SoundSceneCompat> getSoundScenes()
    {
        return mSoundScenes;
    }

    /**
     * No reset happens here, so a handler reused for a second document keeps adding to the scenes
     * from the first.
     */
    @Override
    public void startDocument(){

    }

    /**
     * Uses the qualified name argument for every check; localName is ignored.
     */
    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes) {

        mCurrentTag = name;
        if (mCurrentTag == null)
            return;

        // A nested or repeated soundScene start tag replaces any scene still open, and that
        // unfinished scene is never added to the list.
        if (mCurrentTag.equalsIgnoreCase("soundScene"))
        {
            mCurrentSoundScene = new SoundSceneCompat();
        }

        if (mCurrentTag.equalsIgnoreCase("soundArray"))
        {
            mInSoundArray = true;
        }

        if (mInSoundArray && mCurrentTag.equalsIgnoreCase("soundinfo"))
        {
            // SoundInfoCompat objects are only created inside a soundArray.
            mCurrentSoundInfo = new SoundInfoCompat();
        }
    }
}

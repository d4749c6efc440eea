/*
 * Builds a list of SoundScene objects from XML through SAX callbacks. A soundScene element opens a
 * new scene, a soundArray element switches to sound mode in which each soundinfo element builds a
 * SoundInfo that is added to the scene when it closes, and a closed scene is appended to the
 * result list. Text collected by characters is applied in endElement according to the most
 * recently opened tag, to the current sound inside a soundArray or to the current scene outside
 * it. Resource names become resource IDs through the Context passed to the constructor.
 */
package com.zenvira.whitenoisebase;

import android.content.Context;
import android.os.Bundle;

import com.zenvira.library.Log;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class SoundSceneHandler extends DefaultHandler {
    public static final String TAG = "SoundSceneHandler";

    /**
     * Text of the element being read; chunks accumulate here until a value is consumed in
     * endElement.
     */
    private String mWorkingData = "";
    /**
     * Last opened tag. endElement sets it to null after consuming a value, so the closing tag of
     * the enclosing element skips value handling.
     */
    private String mCurrentTag = "";
    /**
     * Selects whether value tags such as uid, favorite, picture and icon go to the current sound
     * or to the current scene.
     */
    private boolean mInSoundArray;

    private Context mContext;
    private ArrayList<SoundScene> mSoundScenes;
    private SoundScene mCurrentSoundScene;
    private SoundInfo mCurrentSoundInfo;

    public SoundSceneHandler(Context ctx) {
        mSoundScenes = new ArrayList<SoundScene>();
        mContext = ctx;
    }

    /**
     * Returns the handler's own list, which is complete only after parsing has finished.
     */
    public ArrayList<SoundScene> getSoundScenes() {
        return mSoundScenes;
    }


    @Override
    public void startDocument() {

    }

    /**
     * Tags are matched by qName ignoring case; a soundinfo element is recognised only inside a
     * soundArray.
     */
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        mCurrentTag = qName;

        if (mCurrentTag == null)
            return;

        if (mCurrentTag.equalsIgnoreCase("soundScene")) {
            // The new scene gets its own UUID and date, which uid and modifyDate children later
            // overwrite when present.
            mCurrentSoundScene = new SoundScene();
        }

        if (mCurrentTag.equalsIgnoreCase("soundArray")) {
            mInSoundArray = true;
        }

        if (mInSoundArray) {
            if (mCurrentTag.equalsIgnoreCase("soundinfo")) {
                mCurrentSoundInfo = new SoundInfo();
            }
        }
    }

    /**
     * Container closes are handled before value closes; when the value of the last child has been
     * consumed, mCurrentTag is already null and the method stops at the null check.
     */
    @Override
    public void endElement(String uri, String localName, String qName) {
        if (qName.equalsIgnoreCase("soundScene")) {
            mSoundScenes.add(mCurrentSoundScene);
            mCurrentSoundScene = null;
        }

        if (mInSoundArray) {
            if (qName.equalsIgnoreCase("soundinfo")) {
                // addSound rebuilds the scene titles and switches the scene to TYPE_MIX at its
                // second sound, which overrides a contentType value read earlier in the same
                // scene.
                mCurrentSoundScene.addSound(mCurrentSoundInfo);
                mCurrentSoundInfo = null;
            }
        }

        if (qName.equalsIgnoreCase("soundArray")) {
            mInSoundArray = false;
        }

        // Reached when the preceding endElement already consumed the tag, as when a parent element
        // closes right after its last child.
        if (mCurrentTag == null)
            return;

        // Trimming also removes whitespace collected between elements, because startElement does
        // not clear mWorkingData.
        mWorkingData = mWorkingData.trim();

        if (mInSoundArray) {
            // Text for tags inside a soundArray but outside any soundinfo is not applied.
            if (mCurrentSoundInfo == null)
                return;

            if (mCurrentTag.equalsIgnoreCase("description")) {
                mCurrentSoundInfo.description = mWorkingData;
            } else if (mCurrentTag.equalsIgnoreCase("filename")) {
                mCurrentSoundInfo.filename = mWorkingData;
            } else if (mCurrentTag.equalsIgnoreCase("packSoundIndex")) {
                // Integer.valueOf and the Float and Double parses below throw
                // NumberFormatException on non-numeric text, which ends the parse; only the three
                // generator values further down catch and log it.
                mCurrentSoundInfo.setSoundIndex(Integer.valueOf(mWorkingData));
            } else if (mCurrentTag.equalsIgnoreCase("label")) {
                mCurrentSoundInfo.label = mWorkingData;
            } else if (mCurrentTag.equalsIgnoreCase("uid")) {
                mCurrentSoundInfo.uuid = mWorkingData;
            } else if (mCurrentTag.equalsIgnoreCase("focusX")) {
                mCurrentSoundInfo.focusX = Double.valueOf(mWorkingData);
            } else if (mCurrentTag.equalsIgnoreCase("focusY")) {
                mCurrentSoundInfo.focusY = Double.valueOf(mWorkingData);
            } else if (mCurrentTag.equalsIgnoreCase("favorite")) {
                // Boolean.valueOf gives true only for "true" in any case; any other text gives
                // false.
                mCurrentSoundInfo.favorite = Boolean.valueOf(mWorkingData);
            } else if (mCurrentTag.equalsIgnoreCase("x")) {
                mCurrentSoundInfo.setXPos(Float.valueOf(mWorkingData));
            } else if (mCurrentTag.equalsIgnoreCase("y")) {
                mCurrentSoundInfo.setYPos(Float.valueOf(mWorkingData));
            } else if (mCurrentTag.equalsIgnoreCase("z")) {
                mCurrentSoundInfo.setZPos(Float.valueOf(mWorkingData));
            } else if (mCurrentTag.equalsIgnoreCase("volume")) {
                mCurrentSoundInfo.setVolume(Float.valueOf(mWorkingData));
            } else if (mCurrentTag.equalsIgnoreCase("pitch")) {
                mCurrentSoundInfo.setPitch(Float.valueOf(mWorkingData));
            } else if (mCurrentTag.equalsIgnoreCase("radius")) {
                mCurrentSoundInfo.setRadius(Float.valueOf(mWorkingData));
            } else if (mCurrentTag.equalsIgnoreCase("speed")) {
                mCurrentSoundInfo.setSpeed(Float.valueOf(mWorkingData));
            } else if (mCurrentTag.equalsIgnoreCase("picture")) {
                // getIdentifier returns 0 when no drawable has that name, so a bad name leaves the
                // picture ID at 0.
                int pictureResource = mContext.getResources().getIdentifier(mWorkingData, "drawable", mContext.getPackageName());
                mCurrentSoundInfo.picture = pictureResource;
            } else if (mCurrentTag.equalsIgnoreCase("icon")) {
                int iconResource = mContext.getResources().getIdentifier(mWorkingData, "drawable", mContext.getPackageName());
                mCurrentSoundInfo.icon = iconResource;
            } else if (mCurrentTag.equalsIgnoreCase("file")) {
                // Sound files are looked up among raw resources rather than drawables.
                int fileResource = mContext.getResources().getIdentifier(mWorkingData, "raw", mContext.getPackageName());
                mCurrentSoundInfo.sound = fileResource;
            } else if (mCurrentTag.equalsIgnoreCase("source")) {
                mCurrentSoundInfo.setSource(mWorkingData);
            } else if (mCurrentTag.equalsIgnoreCase("generatorColor")) {
                mCurrentSoundInfo.setGeneratorColor(mWorkingData);
            } else if (mCurrentTag.equalsIgnoreCase("generatorRawColor")) {
                try {
                    float value = Float.parseFloat(mWorkingData);
                    mCurrentSoundInfo.setGeneratorRawColor(value);
                } catch (Exception e) {
                    Log.e(TAG, "Failed to read float value: " + e.getMessage());
                }
            } else if (mCurrentTag.equalsIgnoreCase("generatorLowPass")) {
                try {
                    float value = Float.parseFloat(mWorkingData);
                    mCurrentSoundInfo.setGeneratorLowPass(value);
                } catch (Exception e) {
                    Log.e(TAG, "Failed to read float value: " + e.getMessage());
                }
            } else if (mCurrentTag.equalsIgnoreCase("generatorHighPass")) {
                try {
                    float value = Float.parseFloat(mWorkingData);
                    mCurrentSoundInfo.setGeneratorHighPass(value);
                } catch (Exception e) {
                    Log.e(TAG, "Failed to read float value: " + e.getMessage());
                }
            } else {
                // Any other tag whose name contains "recording" or "recorder" is kept as a string
                // in the sound's recording bundle, keyed by the tag as written. This test is
                // case-sensitive, unlike the other matches.
                if (mCurrentTag.contains("recording") || mCurrentTag.contains("recorder")) {
                    Bundle recorderData = mCurrentSoundInfo.getRecordingData();
                    recorderData.putString(mCurrentTag, mWorkingData);
                }
            }
        } else {
            // Text outside any scene is discarded and the state reset.
            if (mCurrentSoundScene == null) {
                mCurrentTag = null;
                mWorkingData = "";
                return;
            }

            // The same uid, favorite, picture and icon tags that fill a sound inside a soundArray
            // set scene fields here.
            if (mCurrentTag.equalsIgnoreCase("contentType")) {
                mCurrentSoundScene.setContentType(Integer.valueOf(mWorkingData));
            } else if (mCurrentTag.equalsIgnoreCase("uid")) {
                mCurrentSoundScene.setUUID(mWorkingData);
            } else if (mCurrentTag.equalsIgnoreCase("favorite")) {
                mCurrentSoundScene.setFavorite(Boolean.valueOf(mWorkingData));
            } else if (mCurrentTag.equalsIgnoreCase("playlength")) {
                // setPlayLength replaces a value outside 60 to 86400 with 600.
                mCurrentSoundScene.setPlayLength(Integer.valueOf(mWorkingData));
            } else if (mCurrentTag.equalsIgnoreCase("picture")) {
                int pictureResource = mContext.getResources().getIdentifier(mWorkingData, "drawable", mContext.getPackageName());
                mCurrentSoundScene.setDefaultImage(pictureResource);
            } else if (mCurrentTag.equalsIgnoreCase("icon")) {
                int iconResource = mContext.getResources().getIdentifier(mWorkingData, "drawable", mContext.getPackageName());
                mCurrentSoundScene.setDefaultThumbnail(iconResource);
            } else if (mCurrentTag.equalsIgnoreCase("missingcount")) {
                int missingCount = Integer.valueOf(mWorkingData);
                mCurrentSoundScene.setMissingCount(missingCount);
            } else if (mCurrentTag.equalsIgnoreCase("modifyDate")) {
                mCurrentSoundScene.setModifyDate(mWorkingData);
            } else if (mCurrentTag.equalsIgnoreCase("version")) {
                // Integer.parseInt throws on non-numeric text in the same way as valueOf.
                mCurrentSoundScene.setVersion(Integer.parseInt(mWorkingData));
            }
        }
        mCurrentTag = null;
        mWorkingData = "";
    }

    @Override
    public void endDocument() {

    }

    @Override
    public void characters(char[] ch, int start, int length) {
        // A parser may deliver one text node in several chunks. Chunks are joined untrimmed and
        // the joined text is trimmed in endElement.
        mWorkingData += new String(ch, start, length);
    }
}

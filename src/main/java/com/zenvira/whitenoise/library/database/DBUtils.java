/*
 * Static helpers that turn imported scene, sound and timer records into database models, and that
 * read and write the database's date strings. Date text from SQL columns or plist keys goes
 * through one shared GMT "yyyy-MM-dd HH:mm:ss" formatter, so stored dates stay comparable.
 * convertScene is the main path: it calls convertSound for each child, then picks dates with
 * getBestUpdateDate and getBestCreateDate, which try several date formats through parseDate. The
 * loaders read plist data from a file or from bundled assets and return compat objects ready for
 * convertScene.
 */
package com.zenvira.whitenoise.library.database;

import android.content.Context;
import android.database.DatabaseUtils;

import com.zenvira.library.CoreApp;
import com.zenvira.library.Log;
import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.common.WhiteNoiseDefs;
import com.zenvira.whitenoise.common.compat.SoundInfoCompat;
import com.zenvira.whitenoise.common.compat.SoundParser;
import com.zenvira.whitenoise.common.compat.SoundSceneCompat;
import com.zenvira.whitenoise.library.SoundInfoUtils;
import com.zenvira.whitenoise.library.database.model.SceneGroup;
import com.zenvira.whitenoise.library.database.model.SoundInfo;
import com.zenvira.whitenoise.library.database.model.SoundScene;
import com.zenvira.whitenoise.library.database.model.shared.WNTimerData;
import com.zenvira.whitenoise.library.events.Event;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;

import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class DBUtils {

    @SuppressWarnings("unused")
    public static final String TAG = "DBUtils";

    /**
     * Returns -1 when the key is missing, because unboxing the null from map.get throws and the
     * catch leaves the default in place.
     */
    public static <T> long getLongValueFrom(HashMap<T, Long> map, T key) {
        long value = -1;

        try {
            value = map.get(key);
        } catch (Exception ex) {
            // Value could be null
        }

        return value;
    }

    /**
     * Uses a minimum of 1, so zero and negative incoming values are rejected.
     */
    public static boolean acceptMerge(long currentValue, long newValue) {
        return acceptMerge(currentValue, newValue, 1L);
    }

    /**
     * A merge is accepted only when the value changes and the new value is at least min. For
     * example, current 5 with new 5 is rejected, new 0 with min 1 is rejected, and new 7 is
     * accepted.
     */
    public static boolean acceptMerge(long currentValue, long newValue, long min) {
        boolean result = true;

        if (currentValue == newValue || newValue < min) {
            result = false;
        }

        return result;
    }

    public static boolean acceptMerge(String currentValue, String newValue) {
        return acceptMerge(currentValue, newValue, 1);
    }

    /**
     * Rejects a null new value, one shorter than minLength, or one equal to the current value. A
     * null current value with a non-empty new value is accepted.
     */
    public static boolean acceptMerge(String currentValue, String newValue, int minLength) {
        boolean result = true;

        if (newValue == null || newValue.length() < minLength || newValue.equals(currentValue)) {
            result = false;
        }

        return result;
    }

    /**
     * Linear search that returns the first group whose uid matches. A null list or a null or empty
     * uid returns null without searching.
     */
    public static SceneGroup getGroupFrom(List<SceneGroup> groupList, String uid) {
        SceneGroup result = null;
        if (groupList != null) {
            if (uid != null && uid.length() != 0) {
                for (SceneGroup group : groupList) {
                    if (group.uid.equals(uid)) {
                        result = group;
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Same first-match rule as getGroupFrom, applied to scenes.
     */
    public static SoundScene getSceneFrom(List<SoundScene> sceneList, String uid) {
        SoundScene result = null;
        if (sceneList != null) {
            if (uid != null && uid.length() != 0) {
                for (SoundScene scene : sceneList) {
                    if (scene.uid.equals(uid)) {
                        result = scene;
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Same first-match rule as getGroupFrom, applied to sounds.
     */
    public static SoundInfo getSoundFrom(List<SoundInfo> soundList, String uid) {
        SoundInfo result = null;
        if (soundList != null) {
            if (uid != null && uid.length() != 0) {
                for (SoundInfo sound : soundList) {
                    if (sound.uid.equals(uid)) {
                        result = sound;
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * sqlEscapeString wraps the text in single quotes and doubles any quote inside, so it's
     * becomes 'it''s'. Null or empty input gives an empty string, not a quoted empty literal.
     */
    public static String escape(String original) {
        String result = "";
        if (original != null && original.length() != 0) {
            result = DatabaseUtils.sqlEscapeString(original);
        }
        return result;
    }

    /**
     * Removes the outer quotes only when the first and the last characters are both single quotes.
     * 'abc' becomes abc, while abc' and a lone ' come back unchanged.
     */
    public static String unescape(String escapedStr) {
        if (escapedStr == null || escapedStr.length() == 0) {
            return "";
        }
        int start = escapedStr.indexOf("'");
        int end = escapedStr.lastIndexOf("'");
        if (start == 0 && end > start && end == (escapedStr.length() - 1)) {
            escapedStr = escapedStr.substring(++start, end);
        }
        return escapedStr;
    }

    /**
     * Parses with the shared SQL formatter set to GMT. A null or badly formed string is logged and
     * gives null.
     */
    public static Date getDateFromSqlDate(String sqlDate) {
        Date result = null;
        try {
            DateFormat formatter = getSqlDateFormatter();
            if (formatter == null) {
                formatter = DateFormat.getDateTimeInstance();
            }
            formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
            result = formatter.parse(sqlDate);
        } catch (Exception ex) {
            Log.e(TAG, "Failed to parse date string: " + ex.getMessage());
        }
        return result;
    }

    /**
     * The inverse of getDateFromSqlDate. A null date gives an empty string, and a formatting
     * failure is logged and also gives an empty string.
     */
    public static String getSqlDateFromDate(Date date) {
        String result = "";
        if (date == null) {
            return result;
        }
        try {
            DateFormat formatter = getSqlDateFormatter();
            if (formatter == null) {
                formatter = DateFormat.getDateTimeInstance();
            }
            formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
            result = formatter.format(date);
        } catch (Exception ex) {
            Log.e(TAG, "Failed to format SQL date: " + ex.getMessage());
        }
        return result;
    }

    public static String getNowSqlDateString() {
        return getSqlDateFromDate(Utils.getGMTDate());
    }

    /**
     * Created on first use and shared by every caller. Each use sets it to GMT before parsing or
     * formatting.
     */
    private static SimpleDateFormat _sqlDateFormatter = null;
    public static SimpleDateFormat getSqlDateFormatter() {
        if (_sqlDateFormatter == null) {
            _sqlDateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        }
        return _sqlDateFormatter;
    }

    /**
     * Formats are tried in list order by parseDate: a long weekday-and-month form in the default
     * time zone, ISO with a literal Z read as GMT, and last the SQL format.
     */
    private static ArrayList<SimpleDateFormat> _formats = null;
    private static List<SimpleDateFormat> getDateFormats() {
        if (_formats == null) {
            _formats = new ArrayList<SimpleDateFormat>();
            _formats.add(new SimpleDateFormat("EEEE',' MMMM dd',' yyyy", Locale.US));
            SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            isoFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            _formats.add(isoFormat);
            _formats.add(getSqlDateFormatter());
        }
        return _formats;
    }

    /**
     * Returns the date rewritten as a GMT SQL string, or an empty string when the input is empty
     * or no format matches. The loop stops at the first format that parses.
     */
    private static String parseDate(String dateString) {
        String result = "";
        if (dateString != null && dateString.length() != 0) {
            List<SimpleDateFormat> formats = getDateFormats();
            Date date = null;
            for (int i = 0 ; i < formats.size(); i++) {
                try {
                    SimpleDateFormat format = _formats.get(i);
                    String str = dateString;
                    // Only the last entry, the SQL format, gets the trim. The pattern is exactly
                    // 19 characters wide, so fractional seconds or a zone suffix after it are
                    // dropped before parsing.
                    if (i == formats.size() - 1) {
                        // For the SQL format, cut off anything past the seconds
                        if (str.length() > 19) {
                            str = str.substring(0, 19);
                        }
                    }
                    date = format.parse(str);
                    if (date != null) {
                        break;
                    }
                } catch (Exception ex) {
                    // Try the next format
                }
            }
            if (date == null) {
                return result;
            }
            result = getSqlDateFromDate(date);
        }
        return result;
    }

    /**
     * Tries the keys date, recordDate and recordingDate in that order and uses the first that is
     * present. A String value is normalized through parseDate and a Date value is formatted
     * directly. Any other type gives an empty string.
     */
    public static String getBestCreateDate(SoundSceneCompat compat) {
        String result = "";
        if (compat != null) {
            Object obj = null;
            obj = compat.getObjectForKey("date");
            if (obj == null) {
                obj = compat.getObjectForKey("recordDate");
            }
            if (obj == null) {
                obj = compat.getObjectForKey("recordingDate");
            }

            if (obj instanceof String) {
                result = parseDate((String)obj);
            } else if (obj instanceof Date) {
                result = getSqlDateFromDate((Date)obj);
            }
        }
        return result;
    }

    /**
     * Reads only modifyDate, using the same String or Date handling as getBestCreateDate.
     */
    public static String getBestUpdateDate(SoundSceneCompat compat) {
        String result = "";
        if (compat != null) {
            Object obj = null;
            obj = compat.getObjectForKey("modifyDate");
            if (obj instanceof String) {
                result = parseDate((String)obj);
            } else if (obj instanceof Date) {
                result = getSqlDateFromDate((Date)obj);
            }
        }
        return result;
    }

    /**
     * Same key order and type handling as the compat overload, but reads the scene's own data
     * objects.
     */
    public static String getBestCreateDate(SoundScene scene) {
        String result = "";
        if (scene != null) {
            Object obj = null;
            obj = scene.getDataObject("date");
            if (obj == null) {
                obj = scene.getDataObject("recordDate");
            }
            if (obj == null) {
                obj = scene.getDataObject("recordingDate");
            }

            if (obj instanceof String) {
                result = parseDate((String)obj);
            } else if (obj instanceof Date) {
                result = getSqlDateFromDate((Date)obj);
            }
        }
        return result;
    }

    /**
     * Copies the position, volume, pitch, speed, radius and mode values into a new SOUND model.
     * The stock and market keys default to false, so a missing key adds no flag. The whole source
     * dictionary is serialized into data.
     */
    public static SoundInfo convertSound(SoundInfoCompat sound) {
        SoundInfo theSound = new SoundInfo();

        theSound.uid = sound.getUUID();
        theSound.type = WhiteNoiseDefs.ContentType.SOUND;
        theSound.name = sound.getTitle();
        theSound.description = sound.getDescription();
        theSound.filename = sound.getFilename();
        theSound.color = sound.getTintColor();

        theSound.x = sound.getXPos();
        theSound.y = sound.getYPos();
        theSound.z = sound.getZPos();
        theSound.volume = sound.getVolume();
        theSound.pitch = sound.getPitch();
        theSound.speed = sound.getSpeed();
        theSound.radius = sound.getRadius();
        theSound.mode = sound.getMode();

        if (sound.getBoolForKey("stock", false)) {
            theSound.addFlag(WhiteNoiseDefs.Flags.SOUNDS_STOCK);
        }
        if (sound.getBoolForKey("market", false)) {
            theSound.addFlag(WhiteNoiseDefs.Flags.SOUNDS_MARKET);
        }

        theSound.data = theSound.serialize(sound.getDictionary());

        return theSound;
    }

    /**
     * Builds a SoundScene whose name comes from the label for mixes and from the title otherwise.
     * The type-specific branch then decides where scene.data comes from, and the dates are filled
     * in last.
     */
    public static SoundScene convertScene(SoundSceneCompat compat) {
        SoundScene scene = new SoundScene();

        scene.uid = compat.getUUID();
        scene.type = compat.getContentType();
        scene.name = compat.isMix() ? compat.getLabel() : compat.getTitle();
        scene.description = compat.getDescription();
        scene.filename = compat.getFilename();
        scene.color = compat.getTintColor();
        scene.playDuration = compat.getPlayLength();

        // Children are converted before either branch runs, because the SOUND branch takes its
        // data from the first child and the MIX branch passes the whole list to save and load.
        List<SoundInfo> childSounds = new ArrayList<SoundInfo>();
        for (int i = 0; i < compat.getSoundCount(); i++) {
            SoundInfoCompat sound = compat.getSound(i);
            SoundInfo childSound = convertSound(sound);
            childSounds.add(childSound);
        }

        // The slug is computed from the scene as filled so far, before the SOUND branch replaces
        // filename with the first sound's filename.
        scene.slug = SoundInfoUtils.createSlug(scene);

        if (compat.getContentType() == WhiteNoiseDefs.ContentType.SOUND) {
            SoundInfoCompat sound = compat.getSound(0);
            if (sound != null) {
                scene.filename = sound.getFilename();
                if (sound.getBoolForKey("stock")) {
                    scene.addFlag(WhiteNoiseDefs.Flags.SOUNDS_STOCK);
                }
                if (sound.getBoolForKey("market")) {
                    scene.addFlag(WhiteNoiseDefs.Flags.SOUNDS_MARKET);
                }
            }
            // An empty child list leaves scene.data as load set it. Otherwise the first child's
            // serialized data replaces it, and reloadData runs after that replacement.
            SoundInfo sound_info = childSounds.isEmpty() ? null : childSounds.get(0);
            scene.load(childSounds);
            if (sound_info != null) {
                scene.data = sound_info.data;
            }
            scene.reloadData();
        } else if (compat.getContentType() == WhiteNoiseDefs.ContentType.MIX) {
            if (compat.getBoolForKey("market", false)) {
                scene.addFlag(WhiteNoiseDefs.Flags.SOUNDS_MARKET);
            }
            // For mixes the data is the exported plist dictionary. It is serialized and reloaded
            // before the children are passed to save and then load.
            NSDictionary dict = compat.makeExportPListDictionary();
            scene.data = scene.serialize(dict);
            scene.reloadData();
            scene.save(childSounds);
            scene.load(childSounds);
        }

        // Copy other attributes
        scene.setData("version", compat.getVersion());
        // Set after the type branch, which is where scene.data is replaced. A missing shareName
        // key is stored as an empty string.
        scene.setData("shareName", compat.getStringForKey("shareName",""));

        if (compat.isFavorite()) {
            scene.addFlag(WhiteNoiseDefs.Flags.SOUNDS_FAVORITE);
        }

        // The update date falls back to the current GMT time when modifyDate is missing or cannot
        // be parsed.
        scene.updated = getBestUpdateDate(compat);
        if (scene.updated.length() == 0) {
            scene.updated = getNowSqlDateString();
        }
        // The scene's own data is checked first, then the compat keys, and last the update date.
        // If both lookups fail, created equals updated.
        scene.created = getBestCreateDate(scene);
        if (scene.created.length() == 0) {
            scene.created = getBestCreateDate(compat);
        }

        if (scene.created.length() == 0) {
            scene.created = scene.updated;
        }

        return scene;
    }

    /**
     * A null event gives an empty WNTimerData with no fields or flags set. Both timestamps are the
     * current time, read by two separate calls.
     */
    public static WNTimerData convertTimer(Event event) {
        WNTimerData timerData = new WNTimerData();
        if (event != null) {
            timerData.uid = event.getUid();
            timerData.name = event.getName();
            timerData.tag = event.getTag();
            timerData.countdown = event.getCountdown();
            timerData.hour = event.getHour();
            timerData.minute = event.getMinute();
            timerData.preAlert = event.getPreAlert();
            timerData.postAlert = event.getPostAlert();
            timerData.repeat = event.getRepeatSchedule();
            timerData.created = getNowSqlDateString();
            timerData.updated = getNowSqlDateString();

            NSDictionary dictionary = event.getDictionary();
            // Copies every dictionary entry as a plain Java object and skips null values. This
            // runs after the named fields are set.
            for (String key : dictionary.allKeys()) {
                NSObject value = dictionary.get(key);
                if (value != null) {
                    timerData.setData(key, value.toJavaObject());
                }
            }

            // The enabled flag is set or cleared explicitly, so the result follows
            // shouldAddToScheduler whatever the flag was before.
            if (event.shouldAddToScheduler()) {
                timerData.addFlag(WhiteNoiseDefs.Flags.TIMER_ENABLED);
            } else {
                timerData.delFlag(WhiteNoiseDefs.Flags.TIMER_ENABLED);
            }
        }
        return timerData;
    }

    /**
     * Tries the plist parser first and uses the XML parser only when the plist attempt yields no
     * scenes. The result is returned in a new list.
     */
    public static ArrayList<SoundSceneCompat> loadScenesFromFile(String filename) {
        Log.d(TAG, "Attempting to load " + filename);
        CoreApp app = CoreApp.getApp();
        ArrayList<SoundSceneCompat> results = SoundParser.parseSoundSceneCompatsPList(app, filename);
        if (results.size() == 0) {
            // Resort to old file format
            Log.i(TAG, "Load plist " + filename + " failed.  Fallback to xml format.");
            results = SoundParser.parseSoundSceneCompats(app, filename);
        }
        return new ArrayList<SoundSceneCompat>(results);
    }

    /**
     * Each parsed sound is wrapped as its own single-sound scene. If an exception is thrown, it is
     * logged and the scenes added before it are still returned, so an empty list can mean a
     * failure.
     */
    public static ArrayList<SoundSceneCompat> loadStockSounds() {
        ArrayList<SoundSceneCompat> results = new ArrayList<SoundSceneCompat>();
        Context context = CoreApp.getApp();
        InputStream rawStream = null;
        try {
            rawStream = context.getAssets().open("sounds/" + "sounds.plist");
            ArrayList<SoundInfoCompat> soundCompats = SoundParser.parseScenePropertyList(rawStream);
            for (SoundInfoCompat sound : soundCompats) {
                results.add(new SoundSceneCompat(sound));
            }
        } catch (Exception ex) {
            Log.e(TAG, "Failed to open sounds.plist from assets: " + ex.getMessage());
        } finally {
            closeStream(rawStream);
        }
        return results;
    }

    /**
     * Same loading and failure handling as loadStockSounds, applied to the music plist.
     */
    public static ArrayList<SoundSceneCompat> loadStockMusic() {
        ArrayList<SoundSceneCompat> results = new ArrayList<SoundSceneCompat>();
        Context context = CoreApp.getApp();
        InputStream rawStream = null;
        try {
            rawStream = context.getAssets().open("sounds/" + "music.plist");
            ArrayList<SoundInfoCompat> soundCompats = SoundParser.parseScenePropertyList(rawStream);
            for (SoundInfoCompat sound : soundCompats) {
                results.add(new SoundSceneCompat(sound));
            }
        } catch (Exception ex) {
            Log.e(TAG, "Failed to open music.plist from assets: " + ex.getMessage());
        } finally {
            closeStream(rawStream);
        }
        return results;
    }

    /**
     * This plist already holds whole scenes, so they are added as parsed, with the same failure
     * handling as the other loaders.
     */
    public static ArrayList<SoundSceneCompat> loadStockMixes() {
        ArrayList<SoundSceneCompat> results = new ArrayList<SoundSceneCompat>();
        Context context = CoreApp.getApp();
        InputStream rawStream = null;
        try {
            rawStream = context.getAssets().open("sounds/" + "mixes.plist");
            ArrayList<SoundSceneCompat> mixCompats = SoundParser.parseSceneArrayPropertyList(rawStream);
            results.addAll(mixCompats);
        } catch (Exception ex) {
            Log.e(TAG, "Failed to open mixes.plist from assets: " + ex.getMessage());
        } finally {
            closeStream(rawStream);
        }
        return results;
    }

    /**
     * Accepts a null stream, since the loaders reach their finally block before the stream is
     * opened when the open itself fails. Close errors are ignored.
     */
    private static void closeStream(InputStream stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (Exception ex) {
                // Ignore close errors
            }
        }
    }

}

/*
 * Converts sound scenes and sound entries between in-memory SoundScene and SoundInfo objects and
 * two storage forms: an XML layout read and written with SAX and XmlSerializer, and property lists
 * read and written through com.dd.plist. Readers open a raw resource or an app-private file, parse
 * it, and hand the result back as a list; most failures are logged and end in an empty list, with
 * a few plist paths returning null. Writers build the whole output string first, then write it
 * under a per-name lock from getFileLock, the same lock family the file readers take. The static
 * workerInfo carries one entry between SAX callbacks, so the XML entry parser depends on its
 * class-level synchronization.
 */
package com.zenvira.whitenoise.common;

import a.g.g.a_2;

import android.content.Context;
import android.graphics.Color;
import android.sax.Element;
import android.sax.ElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Xml;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;
import com.zenvira.library.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xmlpull.v1.XmlSerializer;

/**
 * All members are static, and several are synchronized on the class, so those calls run one at a
 * time across threads.
 */
public class SoundParser {

	private static final String LOG_TAG = "SoundParser";

	// tags
	public static final String TAG_SOUNDS = "soundArray";
	public static final String TAG_SOUNDINFO = "soundinfo";

	public static final String TAG_LABEL = "label";
	public static final String TAG_TITLE = "title";
	public static final String TAG_ICON = "icon";
	public static final String TAG_PHOTO = "picture";

	public static final String TAG_SOUND = "file";
	public static final String TAG_ACTIVESOUND = "activesound";

	public static final String TAG_FILENAME = "filename";
	public static final String TAG_DESCRIPTION = "description";
	public static final String TAG_UID = "uid";

	public static final String TAG_FAVORITE = "favorite";
	public static final String TAG_FOCUSX = "focusX";
	public static final String TAG_FOCUSY = "focusY";
	public static final String TAG_XPOS = "x";
	public static final String TAG_YPOS = "y";
	public static final String TAG_ZPOS = "z";
	public static final String TAG_VOLUME = "volume";
	public static final String TAG_PITCH = "pitch";
	public static final String TAG_SPEED = "speed";

	public static final String TAG_RADIUS = "radius";
	public static final String TAG_PLAYLENGTH = "playlength";
	public static final String TAG_PLAYDURATION = "playDuration";
	public static final String TAG_MISSINGCOUNT = "missingcount";
	public static final String TAG_SCENE = "soundScene";
	public static final String TAG_CONTENT_TYPE = "contentType";
	public static final String TAG_UPGRADE = "upgrade";

	public static final String TAG_SOUNDINDEX = "packSoundIndex";

	public static final String TAG_VERSION = "version";
	public static final String TAG_SOURCE = "source";
	private static final String TAG_RECORDINGVERSION = "recordingVersion";
	private static final String TAG_RECORDINGOSVERSION = "recorderOSVersion";
	private static final String TAG_RECORDINGDEVICE = "recordingDevice";
	private static final String TAG_RECORDINGLAT = "lat";
	private static final String TAG_RECORDINGLONG = "long";
	private static final String TAG_RECORDINGDISTANCE = "gpsDistance";
	private static final String TAG_RECORDINGLOCATION = "location";
	private static final String TAG_RECORDINGCITY = "city";
	private static final String TAG_RECORDINGSTATE = "state";
	private static final String TAG_RECORDINGCOUNTRY = "country";
	private static final String TAG_RECORDINGDROP = "gpsDrop";
	public static final String TAG_MARKET = "market";

	public static final String TAG_GENERATORCOLOR = "generatorColor";
	public static final String TAG_GENERATORRAWCOLOR = "generatorRawColor";
	public static final String TAG_GENERATORLOWPASS = "generatorLowPass";
	public static final String TAG_GENERATORHIGHPASS = "generatorHighPass";

	public static final String TAG_TINT = "tint";

	public static final String TAG_STOCK = "stock";

	public static final String TAG_MODIFYDATE = "modifyDate";

	public static final String TAG_TAGS = "tags";

	/**
	 * Lists every key this class names; the serializer treats any dictionary key outside this list
	 * as extra metadata and writes it out as well.
	 */
	public static final String[] TAG_ALL_KEYS_ARRAY = new String[] {
			TAG_LABEL, TAG_TITLE, TAG_ICON, TAG_PHOTO, TAG_SOUND, TAG_FILENAME, TAG_DESCRIPTION, TAG_UID,
			TAG_SOUNDINFO, TAG_ACTIVESOUND, TAG_FAVORITE, TAG_FOCUSX, TAG_FOCUSY, TAG_XPOS, TAG_YPOS,
			TAG_ZPOS, TAG_VOLUME, TAG_PITCH, TAG_SPEED, TAG_RADIUS, TAG_SOUNDINDEX, TAG_VERSION, TAG_SOURCE,
			TAG_RECORDINGVERSION, TAG_RECORDINGOSVERSION, TAG_RECORDINGDEVICE, TAG_RECORDINGLAT, TAG_RECORDINGLONG,
			TAG_RECORDINGDISTANCE, TAG_RECORDINGCITY, TAG_RECORDINGSTATE, TAG_RECORDINGCOUNTRY, TAG_RECORDINGLOCATION,
			TAG_RECORDINGDROP,
			TAG_GENERATORRAWCOLOR, TAG_GENERATORCOLOR, TAG_GENERATORLOWPASS,TAG_GENERATORHIGHPASS,
			TAG_SCENE, TAG_CONTENT_TYPE, TAG_SOUNDS, TAG_PLAYLENGTH, TAG_PLAYDURATION, TAG_MISSINGCOUNT, TAG_MODIFYDATE,
			TAG_TINT, TAG_MARKET, TAG_UPGRADE, TAG_STOCK, TAG_TAGS
	};

	/**
	 * Set form of the key list, giving fast membership checks for each dictionary key during
	 * serialization.
	 */
	public static final Set<String> TAG_ALL_KEYS_SET = new HashSet<String>(Arrays.asList(TAG_ALL_KEYS_ARRAY));

	// Temp variable to store info for parsing
	private static SoundInfo workerInfo;

	// Object for locking access to each file for parsing and writing
	private static Map<String, Object> _fileLocks = new HashMap<String, Object>();
	/**
	 * Returns the single monitor object for a name, creating it on first request; the method is
	 * synchronized so two threads asking for a new name still get the same object. Entries are
	 * never removed, so the map holds one object for each distinct name ever used.
	 */
	private static synchronized Object getFileLock(String filename) {
		// Null and empty names all share one lock under the key "default".
		if (filename == null || filename.length() == 0) filename = "default";

		Object lock = _fileLocks.get(filename);
		if (lock == null) {
			lock = new Object();
			_fileLocks.put(filename, lock);
		}
		return lock;
	}

	/**
	 * Reads sound entries from a raw resource whose root element must be named "sounds".
	 */
	public synchronized static ArrayList<SoundInfo> parse(final Context context, final int resourceId) {
		InputStream resource = context.getResources().openRawResource(resourceId);
		return parseInputStream(context, resource, "sounds");
	}

	/**
	 * Builds an android.sax element tree rooted at rootTag, with soundinfo children and one
	 * listener per known child tag, then runs the parse. The start and end listeners on soundinfo
	 * bracket each entry: start creates workerInfo, child listeners fill it, end adds it to the
	 * list. Because workerInfo is a static field, this method is synchronized on the class, so a
	 * second parse cannot replace the entry another thread is filling.
	 */
	public synchronized static ArrayList<SoundInfo> parseInputStream(final Context context, final InputStream stream, final String rootTag) {

		context.getResources();
		context.getPackageName();

		RootElement root = new RootElement(rootTag);
		// Only soundinfo elements that are direct children of the root are matched; deeper or
		// differently named elements get no listener and are ignored.
		Element info = root.getChild(TAG_SOUNDINFO);

		// Declared final so the anonymous listeners can add to it.
		final ArrayList<SoundInfo> list = new ArrayList<SoundInfo>();

		info.setElementListener(new ElementListener() {

			@Override
			public void start(Attributes attributes) {
				// A fresh entry per soundinfo element, so fields never carry over from one sound
				// to the next.
				workerInfo = new SoundInfo();
			}

			@Override
			public void end() {
				// Clearing the field after adding means a child listener firing outside any
				// soundinfo would find no entry.
				if (workerInfo != null)
					list.add(workerInfo);
				workerInfo = null;
			}

		});

		// Each child element must be requested here, before parsing starts, or its text will not
		// reach a listener.
		Element label = info.getChild(TAG_LABEL);
		Element icon = info.getChild(TAG_ICON);
		Element picture = info.getChild(TAG_PHOTO);
		Element file = info.getChild(TAG_SOUND);
		Element filename = info.getChild(TAG_FILENAME);
		Element description = info.getChild(TAG_DESCRIPTION);
		Element uid = info.getChild(TAG_UID);
		Element focusX = info.getChild(TAG_FOCUSX);
		Element focusY = info.getChild(TAG_FOCUSY);

		Element x = info.getChild(TAG_XPOS);
		Element y = info.getChild(TAG_YPOS);
		Element z = info.getChild(TAG_ZPOS);

		Element speed = info.getChild(TAG_SPEED);
		Element radius = info.getChild(TAG_RADIUS);
		Element volume = info.getChild(TAG_VOLUME);
		Element pitch = info.getChild(TAG_PITCH);
		Element soundIndex = info.getChild(TAG_SOUNDINDEX);

		// The label text is stored as a string in the entry's dictionary under the label key.
		label.setEndTextElementListener(new EndTextElementListener() {

			@Override
			public void end(String body) {
				workerInfo.getDictionary().put(TAG_LABEL, body);
			}

		});

		// Icon and picture bodies are received but not stored.
		icon.setEndTextElementListener(new EndTextElementListener() {

			@Override
			public void end(String body) {
			}
		});

		picture.setEndTextElementListener(new EndTextElementListener() {

			@Override
			public void end(String body) {
			}

		});

		// Both file and filename elements write to the filename key, so whichever comes later in
		// the entry wins.
		file.setEndTextElementListener(new EndTextElementListener() {

			@Override
			public void end(String body) {
				if (body != null)
					workerInfo.getDictionary().put(TAG_FILENAME, body);
			}
		});

		filename.setEndTextElementListener(new EndTextElementListener() {

			@Override
			public void end(String body) {
				if (body != null)
					workerInfo.getDictionary().put(TAG_FILENAME, body);
			}
		});

		description.setEndTextElementListener(new EndTextElementListener() {

			@Override
			public void end(String body) {
				if (body != null)
					workerInfo.getDictionary().put(TAG_DESCRIPTION, body);
			}
		});

		uid.setEndTextElementListener(new EndTextElementListener() {

			@Override
			public void end(String body) {
				if (body != null)
					workerInfo.getDictionary().put(TAG_UID, body);
			}
		});

		// Numeric listeners convert the text directly; an empty or non-numeric body throws, which
		// stops the parse and makes the catch below return an empty list, discarding every entry
		// read so far.
		focusX.setEndTextElementListener(new EndTextElementListener() {

			@Override
			public void end(String body) {
				if (body != null && body.length() > 0)
					;
				workerInfo.getDictionary().put(TAG_FOCUSX, Double.valueOf(body));
			}

		});

		focusY.setEndTextElementListener(new EndTextElementListener() {

			@Override
			public void end(String body) {
				if (body != null && body.length() > 0)
					;
				workerInfo.getDictionary().put(TAG_FOCUSY, Double.valueOf(body));
			}

		});

		// Position, volume, radius, pitch and speed go through SoundInfo setters as floats rather
		// than into the dictionary as raw strings.
		x.setEndTextElementListener(new EndTextElementListener() {

			@Override
			public void end(String body) {
				if (body != null && body.length() > 0)
					;
				workerInfo.setXPos(Float.valueOf(body));
			}

		});

		y.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				if (body != null && body.length() > 0)
					;
				workerInfo.setYPos(Float.valueOf(body));
			}
		});

		z.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				if (body != null && body.length() > 0)
					;
				workerInfo.setZPos(Float.valueOf(body));
			}
		});

		volume.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				if (body != null && body.length() > 0)
					;
				workerInfo.setVolume(Float.valueOf(body));
			}
		});

		radius.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				if (body != null && body.length() > 0)
					;
				workerInfo.setRadius(Float.valueOf(body));
			}
		});

		pitch.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				if (body != null && body.length() > 0)
					;
				workerInfo.setPitch(Float.valueOf(body));
			}
		});

		speed.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				if (body != null && body.length() > 0)
					;
				workerInfo.setSpeed(Float.valueOf(body));
			}
		});

		// The sound index is parsed as an integer, so text such as "3.0" throws and ends the
		// parse.
		soundIndex.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				if (body != null && body.length() > 0)
					;
				workerInfo.setSoundIndex(Integer.valueOf(body));
			}
		});

		try {
			// Input is decoded as UTF-8 no matter what the XML declaration says; the stream is
			// closed only when parsing succeeds.
			Xml.parse(stream, Xml.Encoding.UTF_8, root.getContentHandler());
			stream.close();
		}
		catch (Exception e) {
			// On any failure a new empty list is returned instead of the partially filled one.
			Log.e(LOG_TAG, "Exception parsing soundinfo: " + e.getMessage());
			return new ArrayList<SoundInfo>();
		}

		return list;

	}

	/**
	 * Reads one scene from a plist file whose root must be a dictionary; a null file, a
	 * non-dictionary root or any exception gives null.
	 */
	public static SoundScene parsePropertyList(final File f) {

		if (f == null) {
			Log.e(LOG_TAG, "Failed to parse property list: invalid file.");
			return null;
		}

		try {
			NSObject pListObj = null;
			// The lock is keyed by the bare file name without its directory, so files with the
			// same name in different folders share a lock.
			synchronized(getFileLock(f.getName())) {
				pListObj = PropertyListParser.parse(f);
			}
			if (!(pListObj instanceof NSDictionary))
				return null;

			NSDictionary dict = (NSDictionary)pListObj;

			return new SoundScene(dict);

		} catch (Exception e) {
			Log.e(LOG_TAG, "Exception while parsing property list: " + e.getMessage());
		}
		return null;
	}

	/**
	 * Reads a plist whose root is an array of scene dictionaries. A null stream gives an empty
	 * list, a null or non-array root gives null, and an exception keeps whatever scenes were built
	 * before it; callers must therefore check for null.
	 */
	private synchronized static ArrayList<SoundScene> parsePropertyListArray(final InputStream stream) {

		ArrayList<SoundScene> result = new ArrayList<SoundScene>();

		if (stream == null) {
			Log.e(LOG_TAG, "Failed to parse property list array: invalid stream.");
			return result;
		}

		try {
			NSObject pListObj = PropertyListParser.parse(stream);
			if (pListObj == null)
				return null;

			if (!(pListObj instanceof NSArray))
				return null;

			NSArray sceneArray = (NSArray)pListObj;
			// Array items that are not dictionaries are skipped, so for example an array of three
			// dictionaries and one string yields three scenes.
			for (NSObject obj : sceneArray.getArray()) {
				if (obj instanceof NSDictionary) {
					NSDictionary dict = (NSDictionary)obj;
					result.add(new SoundScene(dict));
				}
			}

		} catch (Exception e) {
			Log.e(LOG_TAG, "Exception while parsing property list: " + e.getMessage());
		}
		return result;
	}

	/**
	 * Expects a dictionary root holding an array under the "sceneArray" key; any other shape, or
	 * an exception, yields an empty list or the scenes built so far, never null.
	 */
	public synchronized static ArrayList<SoundScene> parseSceneArrayPropertyList(final InputStream stream) {

		ArrayList<SoundScene> result = new ArrayList<SoundScene>();

		try {

			NSObject pListObj = PropertyListParser.parse(stream);
			if (pListObj == null)
				return result;

			if (!(pListObj instanceof NSDictionary))
				return result;

			NSObject sceneArrayObj = ((NSDictionary)pListObj).objectForKey("sceneArray");
			if (sceneArrayObj == null)
				return result;

			if (!(sceneArrayObj instanceof NSArray))
				return result;

			NSArray sceneArray = (NSArray)sceneArrayObj;
			for (NSObject obj : sceneArray.getArray()) {
				if (obj instanceof NSDictionary) {
					NSDictionary dict = (NSDictionary)obj;
					result.add(new SoundScene(dict));
				}
			}

		} catch (Exception e) {
			Log.e(LOG_TAG, "Failed to parse sound scenes: " + e.getMessage());
		}

		return result;
	}

	/**
	 * Reads a plist whose root is an array of sound dictionaries and turns each into a SoundInfo,
	 * normalizing any stored tint.
	 */
	public synchronized static ArrayList<SoundInfo> parseScenePropertyList(final InputStream stream) {

		final ArrayList<SoundInfo> result = new ArrayList<SoundInfo>();

		try {

			NSObject pListObj = PropertyListParser.parse(stream);
			if (pListObj == null)
				return result;

			if (!(pListObj instanceof NSArray))
				return result;

			NSArray sceneArray = (NSArray)pListObj;
			for (NSObject obj : sceneArray.getArray()) {
				if (obj instanceof NSDictionary) {
					NSDictionary d = (NSDictionary)obj;
					SoundInfo info = new SoundInfo(d);
					int tint = info.getIntForKey(TAG_TINT);
					// Only positive tints are rebuilt. Any int whose top bit is set, such as a
					// fully opaque color, is negative and kept as is; zero means no tint.
					if (tint > 0) {
						int r = Color.red(tint);
						int g = Color.green(tint);
						int b = Color.blue(tint);
						// Forces full opacity while keeping the RGB channels: a stored tint of
						// 0x00FF8000 gives r=255, g=128, b=0 and becomes 0xFFFF8000.
						tint = Color.argb(255, r, g, b);
						info.setTintColor(tint);
					}
					result.add(info);
				}
			}

		} catch (Exception e) {
			Log.e(LOG_TAG, "Failed to parse property list: " + e.getMessage());
		}

		return result;
	}

	/**
	 * Parses scenes from a raw XML resource through the private stream parser and always returns a
	 * list, empty on failure.
	 */
	public synchronized static ArrayList<SoundScene> parseSoundScenes(final Context context, final int resourceId) {

		ArrayList<SoundScene> result = new ArrayList<SoundScene>();

		try {
			ArrayList<SoundScene> parsedScenes;
			// The lock is keyed by the resource id as text, for example id 2131689472 locks on
			// "2131689472", so it never shares a lock with a named file.
			synchronized(getFileLock(resourceId + "")) {
				InputStream stream = context.getResources().openRawResource(resourceId);
				parsedScenes = parseSoundScenes(context, stream);
			}
			if (parsedScenes != null && parsedScenes.size() > 0) {
				result.addAll(parsedScenes);
			}
			Log.d(LOG_TAG, "Parsed " + result.size() + " sound scenes from resource file " + resourceId);
		}
		catch (Exception e) {
			Log.e(LOG_TAG, "Exception parsing sound scenes: " + e.getMessage());
		}

		return result;

	}

	/**
	 * Reads key + ".plist" from app-private storage under the lock for key; invalid arguments or
	 * any failure give an empty list.
	 */
	public static ArrayList<SoundScene> parseSoundScenesPList(final Context context, final String key) {

		ArrayList<SoundScene> result = new ArrayList<SoundScene>();

		if (context == null || key == null || key.length() == 0) {
			Log.e(LOG_TAG, "Failed to parse sound scenes: invalid params.");
			return result;
		}

		synchronized(getFileLock(key)) {
			// try-with-resources closes the file stream even when parsing throws.
			try (FileInputStream stream = context.openFileInput(key + ".plist")) {
				Log.d(LOG_TAG, "Parsing plist " + key);
				// parsePropertyListArray can return null for a non-array root, hence the null
				// check before adding.
				ArrayList<SoundScene> parsedScenes = parsePropertyListArray(stream);
				if (parsedScenes != null) {
					// This path is built only for the log line; the stream above was already
					// opened through openFileInput.
					File destFile = new File(context.getFilesDir().getAbsolutePath() + File.separatorChar + key + ".plist");
					result.addAll(parsedScenes);
					Log.d(LOG_TAG, "Parsed " + parsedScenes.size() + " sound scenes from plist file " + destFile.getAbsolutePath());
				}
			}
			catch (Exception e) {
				Log.e(LOG_TAG, "Exception parsing sound scenes: " + e.getMessage());
			}
		}

		return result;
	}

	/**
	 * Writes one simple element holding text; a null or empty key or value writes nothing at all,
	 * so optional fields can be passed without checks.
	 */
	private static void serializeKeyAndValue(final XmlSerializer serializer, final String key, final String value) throws Exception {

		if (key == null || key.length() == 0) return;

		if (value == null || value.length() == 0) return;

		serializer.startTag("", key);
		serializer.text(value);
		serializer.endTag("", key);
	}

	/**
	 * Produces an XML document shaped as rootTag, then one soundScene per scene holding scene
	 * fields and a soundArray of soundinfo entries. Returns the text, or an empty string when
	 * scenes is null or serialization throws.
	 */
	private static String serializeSoundScenes(final Context context, final ArrayList<SoundScene> scenes, final String rootTag) {

		StringWriter stringWriter = new StringWriter();
		// The buffer sits between the serializer and the StringWriter; endDocument flushes it, so
		// reading stringWriter before that call would miss buffered text.
		BufferedWriter buffer = new BufferedWriter(stringWriter, 8 * 1024);

		XmlSerializer serializer = Xml.newSerializer();
		// Indented output makes the file readable; readers are not expected to depend on
		// whitespace.
		serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);

		context.getResources();

		try {
			serializer.setOutput(buffer);
			serializer.startDocument("UTF-8", true);
			serializer.startTag("", rootTag);

			// The root start tag has already been written, but this early return discards it and
			// yields an empty string.
			if (scenes == null) return "";

			for (SoundScene scene : scenes) {

				// String.valueOf never yields an empty string, so version, missing count, content
				// type, favorite and play length are always written, even when zero or false.
				serializer.startTag("", TAG_SCENE);

				serializeKeyAndValue(serializer, TAG_UID, scene.getUUID());
				serializeKeyAndValue(serializer, TAG_VERSION, String.valueOf(scene.getVersion()));
				serializeKeyAndValue(serializer, TAG_MODIFYDATE, scene.getModifyDate());
				serializeKeyAndValue(serializer, TAG_MISSINGCOUNT, String.valueOf(scene.getMissingCount()));
				serializeKeyAndValue(serializer, TAG_CONTENT_TYPE, String.valueOf(scene.getContentType()));
				serializeKeyAndValue(serializer, TAG_FAVORITE, String.valueOf(scene.isFavorite()));
				// The scene's play length is written under the playDuration key, not the
				// playlength key.
				serializeKeyAndValue(serializer, TAG_PLAYDURATION, String.valueOf(scene.getPlayLength()));

				// Scene tint is written only when positive, while the per-sound tint below is
				// written for every sound, including zero.
				int tint = scene.getTintColor();
				if (tint > 0) {
					serializeKeyAndValue(serializer, TAG_TINT, String.valueOf(tint));
				}

				serializer.startTag("", TAG_SOUNDS);

				for (SoundInfo info : scene.getAllSounds()) {

					serializer.startTag("", TAG_SOUNDINFO);

					serializeKeyAndValue(serializer, TAG_UID, info.getUUID());
					serializeKeyAndValue(serializer, TAG_TITLE, info.getTitle());
					serializeKeyAndValue(serializer, TAG_LABEL, info.getLabel());
					serializeKeyAndValue(serializer, TAG_TINT, String.valueOf(info.getTintColor()));
					serializeKeyAndValue(serializer, TAG_FILENAME, info.getFilename());
					serializeKeyAndValue(serializer, TAG_DESCRIPTION, info.getDescription());
					// Per-sound favorite and sound index are written only when set, so a reader
					// must treat their absence as false and zero.
					if (info.isFavorite()) serializeKeyAndValue(serializer, TAG_FAVORITE, String.valueOf(info.isFavorite()));
					if (info.getSoundIndex() > 0) serializeKeyAndValue(serializer, TAG_SOUNDINDEX, String.valueOf(info.getSoundIndex()));
					serializeKeyAndValue(serializer, TAG_FOCUSX, String.valueOf(info.getFocusX()));
					serializeKeyAndValue(serializer, TAG_FOCUSY, String.valueOf(info.getFocusY()));
					serializeKeyAndValue(serializer, TAG_XPOS, String.valueOf(info.getXPos()));
					serializeKeyAndValue(serializer, TAG_YPOS, String.valueOf(info.getYPos()));
					serializeKeyAndValue(serializer, TAG_ZPOS, String.valueOf(info.getZPos()));
					serializeKeyAndValue(serializer, TAG_VOLUME, String.valueOf(info.getVolume()));
					serializeKeyAndValue(serializer, TAG_PITCH, String.valueOf(info.getPitch()));
					serializeKeyAndValue(serializer, TAG_SPEED, String.valueOf(info.getSpeed()));
					serializeKeyAndValue(serializer, TAG_RADIUS, String.valueOf(info.getRadius()));

					// The source value picks the extra fields: recorder entries add recording
					// metadata, generator entries add generator settings, and other sources add
					// neither.
					String source = info.getSource();
					serializeKeyAndValue(serializer, TAG_SOURCE, source);
					if ("recorder".equalsIgnoreCase(source)) {
						serializeKeyAndValue(serializer, TAG_RECORDINGVERSION, info.getStringForKey(TAG_RECORDINGVERSION));
						serializeKeyAndValue(serializer, TAG_RECORDINGOSVERSION, info.getStringForKey(TAG_RECORDINGOSVERSION));
						serializeKeyAndValue(serializer, TAG_RECORDINGDEVICE, info.getStringForKey(TAG_RECORDINGDEVICE));
						// Missing coordinates and distance fall back to 0 and are still written,
						// as the string "0.0".
						serializeKeyAndValue(serializer, TAG_RECORDINGLAT, String.valueOf(info.getFloatForKey(TAG_RECORDINGLAT, 0f)));
						serializeKeyAndValue(serializer, TAG_RECORDINGLONG, String.valueOf(info.getFloatForKey(TAG_RECORDINGLONG, 0f)));
						serializeKeyAndValue(serializer, TAG_RECORDINGDISTANCE, String.valueOf(info.getFloatForKey(TAG_RECORDINGDISTANCE, 0f)));
						serializeKeyAndValue(serializer, TAG_RECORDINGSTATE, info.getStringForKey(TAG_RECORDINGSTATE));
						serializeKeyAndValue(serializer, TAG_RECORDINGCOUNTRY, info.getStringForKey(TAG_RECORDINGCOUNTRY));
						serializeKeyAndValue(serializer, TAG_RECORDINGLOCATION, info.getStringForKey(TAG_RECORDINGLOCATION));
						serializeKeyAndValue(serializer, TAG_RECORDINGDROP, String.valueOf(info.getBoolForKey(TAG_RECORDINGDROP)));
						serializeKeyAndValue(serializer, TAG_RECORDINGCOUNTRY, info.getStringForKey(TAG_RECORDINGCOUNTRY));
					}

					if ("generator".equalsIgnoreCase(source)) {
						serializeKeyAndValue(serializer, TAG_GENERATORCOLOR, info.getGeneratorColor());
						serializeKeyAndValue(serializer, TAG_GENERATORRAWCOLOR, String.valueOf(info.getGeneratorRawColor()));
						serializeKeyAndValue(serializer, TAG_GENERATORLOWPASS, String.valueOf(info.getGeneratorLowPass()));
						serializeKeyAndValue(serializer, TAG_GENERATORHIGHPASS, String.valueOf(info.getGeneratorHighPass()));
					}

					serializeKeyAndValue(serializer, TAG_TAGS, info.getStringForKey(TAG_TAGS));
					serializeKeyAndValue(serializer, TAG_UPGRADE, info.getStringForKey(TAG_UPGRADE));

					// Market and stock are written only when the dictionary call on that key
					// returns true, keeping absent flags absent rather than writing false.
					if (info.getDictionary().a(TAG_MARKET)) {
						serializeKeyAndValue(serializer, TAG_MARKET, String.valueOf(info.getBoolForKey(TAG_MARKET)));
					}

					if (info.getDictionary().a(TAG_STOCK)) {
						serializeKeyAndValue(serializer, TAG_STOCK, String.valueOf(info.getBoolForKey(TAG_STOCK)));
					}

					// Any dictionary key outside TAG_ALL_KEYS_SET is written as its own element
					// using the value's String.valueOf text, so unknown metadata survives a save;
					// the key must be a valid XML element name or the serializer throws and the
					// whole result becomes an empty string.
					for (String k : info.getDictionary().allKeys()) {
						if (!(TAG_ALL_KEYS_SET.contains(k))) {
							Log.d("SoundParser", "Adding New Sound Info Meta " + k);
							String v = String.valueOf(info.getDictionary().get(k));
							serializeKeyAndValue(serializer, k, v);
						}
					}

					serializer.endTag("", TAG_SOUNDINFO);
				}

				serializer.endTag("", TAG_SOUNDS);
				serializer.endTag("", TAG_SCENE);
			}

			serializer.endTag("", rootTag);
			// Closes any open tags and flushes the output so the text below is complete.
			serializer.endDocument();

			String result = stringWriter.toString();
			return result;

		}
		catch (Exception e) {
			Log.e(LOG_TAG, "Exception serializing sound scene: " + e.getMessage());
		}

		return "";

	}

	/**
	 * Writes scenes as XML under filename in app-private storage. Serialization runs before the
	 * lock is taken, so only the write itself holds the per-name lock; invalid arguments are
	 * logged and nothing is written.
	 */
	public static void writeSoundScenes(Context context, final String filename, final ArrayList<SoundScene> scenes) {

		if (context == null || scenes == null || filename == null || filename.length() == 0) {
			Log.e(LOG_TAG, "Failed to save scenes: invalid params");
			return;
		}

		File concreteFile = context.getFileStreamPath(filename);

		a_2 writer = new a_2(concreteFile);

		FileOutputStream stream = null;

		// The root tag is the file name without ".xml", for example "scenes.xml" gives the root
		// element "scenes".
		String fn = filename.replace(".xml", "");
		String s = serializeSoundScenes(context, scenes, fn);
		byte[] buffer = s.getBytes();

		synchronized(getFileLock(filename)) {
			try {
				stream = writer.a();
				// An empty string, which serializeSoundScenes returns on failure or null input,
				// takes the error branch instead of the write.
				if (buffer.length > 0) {
					stream.write(s.getBytes());
					writer.b(stream);
					Log.d(LOG_TAG, "Saved " + scenes.size() + " scenes to " + concreteFile.getAbsolutePath() + " bytes= " + buffer.length);
				}
				else {
					Log.e(LOG_TAG, "Failed to save scenes for " + filename + ". Invalid byte size.");
					writer.a(stream);
				}

			}
			catch (Exception e) {
				Log.e(LOG_TAG, "Exception saving soundlist: " + e.getMessage());
				writer.a(stream);
			}
		}
	}

	/**
	 * Writes scenes in plist form: each scene builds its export dictionary, the dictionaries fill
	 * an array in scene order, and the resulting text is written under the per-name lock as in
	 * writeSoundScenes.
	 */
	public static void writeSoundScenesPList(Context context, final String filename, final ArrayList<SoundScene> scenes) {
		if (context == null || scenes == null || filename == null || filename.length() == 0) {
			Log.e(LOG_TAG, "Failed to save scenes: invalid params");
			return;
		}

		File concreteFile = context.getFileStreamPath(filename);

		a_2 writer = new a_2(concreteFile);

		FileOutputStream stream = null;

		// Get plist array from scenes and serialize, then write to disk
		NSArray plist = new NSArray(scenes.size());
		// The array is created with exactly scenes.size() slots, and i fills them from 0 to size-1
		// in iteration order.
		int i = 0;
		for (SoundScene scene : scenes) {
			NSDictionary sceneDict = scene.makeExportPListDictionary();
			plist.setValue(i, sceneDict);
			i++;
		}

		// Conversion to text happens outside the lock, as in the XML writer.
		String s = plist.b();
		byte[] buffer = s.getBytes();

		synchronized(getFileLock(filename)) {
			try {
				stream = writer.a();
				if (buffer.length > 0) {
					stream.write(s.getBytes());
					writer.b(stream);
					Log.d(LOG_TAG, "Saved " + scenes.size() + " scenes to " + concreteFile.getAbsolutePath() + " bytes= " + buffer.length);
				}
				else {
					Log.e(LOG_TAG, "Failed to save scenes for " + filename + ". Invalid byte size.");
					writer.a(stream);
				}

			}
			catch (Exception e) {
				Log.e(LOG_TAG, "Exception saving soundlist: " + e.getMessage());
				writer.a(stream);
			}
		}
	}

	/**
	 * Reads key + ".xml" from app-private storage under the lock for key and returns the parsed
	 * scenes, or an empty list on bad arguments or failure.
	 */
	public static ArrayList<SoundScene> parseSoundScenes(final Context context, final String key) {

		ArrayList<SoundScene> result = new ArrayList<SoundScene>();

		if (context == null || key == null || key.length() == 0) {
			Log.e(LOG_TAG, "Failed to parse sound scenes: invalid params.");
			return result;
		}

		synchronized(getFileLock(key)) {
			try {
				FileInputStream stream = context.openFileInput(key + ".xml");
				Log.d(LOG_TAG, "Parsing " + key);
				ArrayList<SoundScene> parsedScenes = parseSoundScenes(context, stream);

				// Only a non-empty result is copied, so an empty or failed parse leaves the list
				// empty rather than null.
				if (parsedScenes != null && parsedScenes.size() > 0) {
					result.addAll(parsedScenes);
				}

				// Built only to log the full path of the file that was read.
				File destFile = new File(context.getFilesDir().getAbsolutePath() + File.separatorChar + key + ".xml");

				Log.d(LOG_TAG, "Parsed " + result.size() + " sound scenes from file " + destFile.getAbsolutePath());

			}
			catch (Exception e) {
				Log.e(LOG_TAG, "Exception parsing sound scenes: " + e.getMessage());
			}

		}
		return result;
	}

	/**
	 * Parses scene XML with a SAX reader whose SoundSceneHandler collects the scenes; a null
	 * context or stream, or any exception, gives an empty list, and scenes the handler holds when
	 * a failure happens are not copied.
	 */
	private static ArrayList<SoundScene> parseSoundScenes(final Context context, final InputStream stream) {

		ArrayList<SoundScene> result = new ArrayList<SoundScene>();

		if (context == null || stream == null) {
			Log.e(LOG_TAG, "Failed to parse sound scenes: invalid params.");
			return result;
		}

		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			// Namespace processing is off and prefixes are reported, so element names reach the
			// handler as written in the file.
			spf.setFeature("http://xml.org/sax/features/namespaces", false);
			spf.setFeature("http://xml.org/sax/features/namespace-prefixes", true);

			SAXParser parser = spf.newSAXParser();

			XMLReader reader = parser.getXMLReader();
			// A new handler per call keeps scenes from different parses apart.
			SoundSceneHandler sceneHandler = new SoundSceneHandler(context);
			reader.setContentHandler(sceneHandler);
			reader.parse(new InputSource(stream));

			ArrayList<SoundScene> parsedScenes = sceneHandler.getSoundScenes();
			if (parsedScenes != null) {
				result.addAll(parsedScenes);
			}
		}
		catch (Exception e) {
			Log.e(LOG_TAG, "Exception while parsing sound scenes: " + e.getMessage());
		}

		return result;
	}

}

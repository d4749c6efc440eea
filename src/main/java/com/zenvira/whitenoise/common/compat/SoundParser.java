/*
 * Reads and writes sound and scene data in three forms. A flat XML list of sound entries is parsed
 * with android.sax listeners that fill one shared static worker object. Property lists are read
 * and written with the dd-plist library. Scene XML is parsed through a SAX handler and written
 * with XmlSerializer. Both writers save through AtomicFile, and reads and writes of a file are
 * guarded by a lock object looked up by file name in a shared map, while many entry points are
 * also synchronized on the class. Most failures are logged and turned into empty lists or null
 * rather than thrown.
 */
package com.zenvira.whitenoise.common.compat;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.sax.Element;
import android.sax.ElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Xml;

import com.zenvira.library.Log;

import androidx.core.util.AtomicFile;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;
import com.zenvira.whitenoise.common.SoundSceneHandler;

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

public class SoundParser {
	private static final String LOG_TAG = "SoundParser";
	/**
	 * Element and dictionary key names shared by the XML reader, the XML writer and the plist
	 * dictionaries; changing a value changes the stored format and stops older files from
	 * matching.
	 */
	public static final String TAG_SOURCE = "source";

    public static final String TAG_VERSION = "version";

    public static final String TAG_SOUNDS = "soundArray";

	public static final String TAG_MODIFYDATE = "modifyDate";

    public static final String TAG_MODE = "mode";

    public static final String TAG_MISSINGCOUNT = "missingcount";

    // 3D position attributes
	public static final String TAG_XPOS = "x";
	public static final String TAG_YPOS = "y";
	public static final String TAG_ZPOS = "z";
	
	public static final String TAG_FOCUSX = "focusX";
	public static final String TAG_FOCUSY = "focusY";
	
	public static final String TAG_PITCH = "pitch";
	public static final String TAG_SPEED = "speed";
	public static final String TAG_VOLUME = "volume";
	public static final String TAG_RADIUS = "radius";
	public static final String TAG_SOUNDINDEX = "packSoundIndex";
	
	// Sound Scene
	public static final String TAG_SCENE = "soundScene";

    public static final String TAG_SOUNDINFO = "soundinfo";
	
	public static final String TAG_LABEL = "label";
	public static final String TAG_FILENAME = "filename";
	public static final String TAG_TITLE = "title";
	public static final String TAG_MARKET = "market";
	public static final String TAG_UPGRADE = "upgrade";
	public static final String TAG_STOCK = "stock";

    public static final String TAG_ICON = "icon";
	public static final String TAG_PHOTO = "picture";
	/**
	 * The XML reader stores the text of this element under TAG_FILENAME, the same key the
	 * "filename" element uses.
	 */
	public static final String TAG_SOUND = "file";
	public static final String TAG_DESCRIPTION = "description";
	
	/* These tags are all the keys for the dictionary objects */
	public static final String[] TAG_ALL_KEYS_ARRAY = {"label","title","icon","picture","file",
			"filename","description","uid","soundinfo","activesound","favorite","focusX","focusY",
			"x","y","z","volume","pitch","speed","radius","packSoundIndex","version","source",
			"recordingVersion","recorderOSVersion","recordingDevice","lat","long","gpsDistance",
			"city","state","country","location","gpsDrop","generatorRawColor","generatorColor",
			"generatorLowPass","generatorHighPass","soundScene","contentType","soundArray",
			"playlength","playDuration","missingcount","modifyDate","tint","market","upgrade","classic",
			"stock","tags"
	};
	
	/**
	 * Lookup set used by the XML writer to find dictionary keys it does not know; any key listed
	 * here is saved only if one of the writer's explicit calls writes it, so adding a key here
	 * without such a call drops it from saved XML.
	 */
	public static final Set<String> TAG_ALL_KEYS_SET = new HashSet<>(Arrays.asList(TAG_ALL_KEYS_ARRAY));

	public static final String TAG_UID = "uid";

	public static final String TAG_ACTIVESOUND = "activesound";
	public static final String TAG_CLASSIC = "classic";
	public static final String TAG_FAVORITE = "favorite";

	public static final String TAG_CONTENT_TYPE = "contentType";

	public static final String TAG_PLAYLENGTH = "playlength";
	public static final String TAG_PLAYDURATION = "playDuration";

	public static final String TAG_TAGS = "tags";
	public static final String TAG_TINT = "tint";

	/**
	 * Recording keys, written only for sounds whose source is "recorder".
	 */
	private static final String TAG_RECORDINGVERSION = "recordingVersion";
	private static final String TAG_RECORDINGLAT = "lat";
	private static final String TAG_RECORDINGLONG = "long";
	private static final String TAG_RECORDINGDISTANCE = "gpsDistance";
	private static final String TAG_RECORDINGCITY = "city";
	private static final String TAG_RECORDINGSTATE = "state";
	private static final String TAG_RECORDINGCOUNTRY = "country";
	private static final String TAG_RECORDINGLOCATION = "location";
	private static final String TAG_RECORDINGDROP = "gpsDrop";
	private static final String TAG_RECORDINGDEVICE = "recordingDevice";
	private static final String TAG_RECORDINGOSVERSION = "recorderOSVersion";
	/**
	 * Generator keys, written only for sounds whose source is "generator".
	 */
	public static final String TAG_GENERATORLOWPASS = "generatorLowPass";
	public static final String TAG_GENERATORHIGHPASS = "generatorHighPass";
	public static final String TAG_GENERATORCOLOR = "generatorColor";
	public static final String TAG_GENERATORRAWCOLOR = "generatorRawColor";

	/**
	 * Sound entry being built while parseInputStream runs: set at each soundinfo start, filled by
	 * the child listeners, then appended and cleared at its end. It is static and so shared by
	 * every caller; parse and parseInputStream are synchronized on the class, which keeps two of
	 * those parses from interleaving on it.
	 */
	private static SoundInfoCompat workerInfo;

	static SoundInfoCompat getWorkerInfo() {
		return workerInfo;
	}

	static void setWorkerInfo(SoundInfoCompat workerInfo) {
		SoundParser.workerInfo = workerInfo;
	}

	/**
	 * One monitor object per file name; entries are added on first use and never removed.
	 */
	private static Map<String, Object> _fileLocks = new HashMap<String, Object>();
	
	/**
	 * Null or empty names fall back to the "default" key and so share one lock. The map is guarded
	 * by its own monitor because HashMap is not thread-safe, and equal names always get the same
	 * object, so a read and a write of one file exclude each other. The key is the name exactly as
	 * passed; the read methods below append an extension after taking the lock.
	 */
	private static Object getFileLock(String fileName) {
		if (fileName == null || fileName.length() == 0) {
			fileName = "default";
		}
		synchronized (_fileLocks) {
			Object fileLock = _fileLocks.get(fileName);
			if (fileLock == null) {
				fileLock = new Object();
				_fileLocks.put(fileName, fileLock);
			}
			
			return fileLock;
		}
	}
	
	// Parse sound info from an xml raw resource
	public synchronized static ArrayList<SoundInfoCompat> parse(Context context, int resource) {
		// The raw resource stream is handed on with "sounds" as the expected root element;
		// parseInputStream closes it only after a completed parse.
		Resources resources = context.getResources();
		InputStream is = resources.openRawResource(resource);
		return parseInputStream(context, is,"sounds");
	}
	
	/**
	 * Registers listeners for root, soundinfo and the known children of soundinfo, then runs one
	 * parse. Only direct children of a soundinfo element are matched; other elements are passed
	 * over. Numeric texts go through Double.valueOf, Float.valueOf or Integer.valueOf, and text
	 * that does not parse throws NumberFormatException out of Xml.parse, so one bad number returns
	 * an empty list and drops every entry read before it.
	 */
	public synchronized static ArrayList<SoundInfoCompat> parseInputStream(Context context, InputStream is, String rootElement) {
		final Resources resources = context.getResources();
		final String packageName = context.getPackageName();
		
		RootElement root = new RootElement(rootElement);
		Element soundInfo = root.getChild(TAG_SOUNDINFO);
		
		final ArrayList<SoundInfoCompat> soundInfos = new ArrayList<SoundInfoCompat>();
		
		// Start creates a fresh entry and end appends it, so each soundinfo element yields exactly
		// one list item.
		soundInfo.setElementListener(new ElementListener()
	    {
	      public void end()
	      {
	    	  if (getWorkerInfo() != null) {
				  soundInfos.add(getWorkerInfo());
			  }
			  // Clearing after the append stops the finished entry from staying reachable through
			  // the static field once parsing ends.
			  setWorkerInfo(null);
	      }
	      
	      public void start(Attributes attributes)
	      {
			  setWorkerInfo(new SoundInfoCompat());
	      }
	    });
		
		Element labelElem = soundInfo.getChild(TAG_LABEL);
		
		Element iconElem = soundInfo.getChild(TAG_ICON);
		Element photoElem = soundInfo.getChild(TAG_PHOTO);
		Element soundElem = soundInfo.getChild(TAG_SOUND);
		
		Element filenameElem = soundInfo.getChild(TAG_FILENAME);
		Element descElem = soundInfo.getChild(TAG_DESCRIPTION);
		Element uidElem = soundInfo.getChild(TAG_UID);
		
		Element focusXElem = soundInfo.getChild(TAG_FOCUSX);
		Element focusYElem = soundInfo.getChild(TAG_FOCUSY);
		Element xElem = soundInfo.getChild(TAG_XPOS);
		Element yElem = soundInfo.getChild(TAG_YPOS);
		Element zElem = soundInfo.getChild(TAG_ZPOS);
		Element speedElem = soundInfo.getChild(TAG_SPEED);
		Element radiusElem = soundInfo.getChild(TAG_RADIUS);
		Element volumeElem = soundInfo.getChild(TAG_VOLUME);
		Element pitchElem = soundInfo.getChild(TAG_PITCH);
		Element soundIndexElem = soundInfo.getChild(TAG_SOUNDINDEX);
		
		// Label
		labelElem.setEndTextElementListener(new EndTextElementListener()
	    {
	      public void end(String body)
	      {
	    	  // Repeated label elements overwrite each other; the last one in the entry wins.
	    	  getWorkerInfo().getDictionary().put(TAG_LABEL, body);
	      }
	    });
		
		// Icon is ignored
		iconElem.setEndTextElementListener(new EndTextElementListener()
	    {
	      public void end(String body)
	      {
	      }
	    });

		// Photo is ignored
		photoElem.setEndTextElementListener(new EndTextElementListener()
	    {
	      public void end(String body)
	      {
	      }
	    });
		
		// Sound
		soundElem.setEndTextElementListener(new EndTextElementListener()
	    {
	      // Both this element and "filename" write the same key, so when an entry has both,
	      // whichever closes later in the document wins.
	      public void end(String body)
	      {
	    	  if (body != null) {
				  getWorkerInfo().getDictionary().put(TAG_FILENAME, body);
			  }
	      }
	    });
		
		// Filename
		filenameElem.setEndTextElementListener(new EndTextElementListener()
	    {
	      public void end(String body)
	      {
	    	  if (body != null) {
				  getWorkerInfo().getDictionary().put(TAG_FILENAME, body);
			  }
	      }
	    });
		
		// Description
		descElem.setEndTextElementListener(new EndTextElementListener()
	    {
	      public void end(String body)
	      {
	    	  if (body != null) {
				  getWorkerInfo().getDictionary().put(TAG_DESCRIPTION, body);
			  }
	      }
	    });
		
		// Sound UID
		uidElem.setEndTextElementListener(new EndTextElementListener()
	    {
	      public void end(String body)
	      {
              if (body != null) {
				  getWorkerInfo().getDictionary().put(TAG_UID, body);
			  }
	      }
	    });
		
		// Focus X
		focusXElem.setEndTextElementListener(new EndTextElementListener()
	    {
	      public void end(String body)
	      {
	    	  // Focus values are stored as Double in the dictionary, while position, volume,
	    	  // radius, pitch and speed go through setters as Float.
	    	  getWorkerInfo().getDictionary().put(TAG_FOCUSX, Double.valueOf(body));
	      }
	    });
		
		// Focus Y
		focusYElem.setEndTextElementListener(new EndTextElementListener()
	    {
	      public void end(String body)
	      {
	    	  getWorkerInfo().getDictionary().put(TAG_FOCUSY, Double.valueOf(body));
	      }
	    });
		
		// XPOS
		xElem.setEndTextElementListener(new EndTextElementListener()
	    {
	      public void end(String body)
	      {
	    	  // Float.valueOf turns "1.5" into 1.5f; empty or non-numeric text throws and aborts
	    	  // the whole parse.
	    	  getWorkerInfo().setXPos(Float.valueOf(body));
	      }
	    });
		
		// YPOS
		yElem.setEndTextElementListener(new EndTextElementListener()
	    {
	      public void end(String body)
	      {
	    	  getWorkerInfo().setYPos(Float.valueOf(body));
	      }
	    });
		
		// ZPOS
		zElem.setEndTextElementListener(new EndTextElementListener()
	    {
	      public void end(String body)
	      {
	    	  getWorkerInfo().setZPos(Float.valueOf(body));
	      }
	    });
		
		// VOLUME
		volumeElem.setEndTextElementListener(new EndTextElementListener()
	    {
	      public void end(String body)
	      {
	    	  getWorkerInfo().setVolume(Float.valueOf(body));
	      }
	    });
				
		// RADIUS
		radiusElem.setEndTextElementListener(new EndTextElementListener()
	    {
	      public void end(String body)
	      {
	    	  getWorkerInfo().setRadius(Float.valueOf(body));
	      }
	    });
		
		// PITCH
		pitchElem.setEndTextElementListener(new EndTextElementListener()
	    {
	      public void end(String body)
	      {
	    	  getWorkerInfo().setPitch(Float.valueOf(body));
	      }
	    });
		
		// SPEED
		speedElem.setEndTextElementListener(new EndTextElementListener()
	    {
	      public void end(String body)
	      {
	    	  getWorkerInfo().setSpeed(Float.valueOf(body));
	      }
	    });
		
		// SOUND INDEX
		soundIndexElem.setEndTextElementListener(new EndTextElementListener()
	    {
	      public void end(String body)
	      {
	    	  // Integer.valueOf accepts only integer text: "2" gives 2, while "2.0" throws and
	    	  // aborts the parse.
	    	  getWorkerInfo().setSoundIndex(Integer.valueOf(body));
	      }
	    });
		
		try {
			// The stream is decoded as UTF-8, and listeners fire while this call runs.
			Xml.parse(is, Xml.Encoding.UTF_8, root.getContentHandler());
			
			is.close();
			is = null;
		} catch (Exception e) {
			Log.e(LOG_TAG, "Exception parsing soundinfo: " + e.getMessage());
			// A new empty list is returned, not the partly filled one.
			return new ArrayList<>();
		}

		return soundInfos;
	}
	
	/**
	 * Parses one plist file into a single scene; the root object must be a dictionary. The lock
	 * key is the file's name without its directory, so files with the same name in different
	 * folders share a lock. The scene is built outside the lock. It returns null for a null file,
	 * a non-dictionary root, or any exception, including one thrown by the SoundSceneCompat
	 * constructor.
	 */
	public static SoundSceneCompat parsePropertyList(File file) {
		SoundSceneCompat tempScene;
		if (file == null) {
			Log.e(LOG_TAG, "Failed to parse property list: invalid file.");
			return null;
		}
		
		try {
			NSObject listResult = null;
			
			synchronized (getFileLock(file.getName())) {
				listResult = PropertyListParser.parse(file);
			}
			
			NSDictionary dictionary = null;
			
			if (listResult instanceof NSDictionary) {
				dictionary = (NSDictionary) listResult;
				tempScene = new SoundSceneCompat(dictionary);

			} else {
				return null;
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "Exception while parsing property list: " + e.getMessage());
			return null;
		}
		
		return tempScene;
	}
	
	/**
	 * Expects an array at the root and builds a scene from each dictionary in it, skipping any
	 * other element type. It returns an empty list for a null stream, null for a null or non-array
	 * root, and whatever was collected before an exception, so callers must handle null.
	 */
	static private synchronized ArrayList<SoundSceneCompat> parsePropertyListArray(InputStream stream) {
		ArrayList<SoundSceneCompat> tempArray = new ArrayList<>();
		
		if (stream == null) {
			Log.e(LOG_TAG, "Failed to parse property list array: invalid stream.");
			return tempArray;
		}
		
		try {
			NSObject listResult = PropertyListParser.parse(stream);

			if (listResult == null) {
				return null;
			}
			
			NSArray array;
			NSDictionary dictionary = null;
			
			if (listResult instanceof NSArray) {
				array = (NSArray) listResult;
				
				for (Object obj : array.getArray()) {
					if (obj instanceof NSDictionary) {
						dictionary = (NSDictionary) obj;
						SoundSceneCompat tempScene = new SoundSceneCompat(dictionary);
						
						tempArray.add(tempScene);
					}
				}
			} else {
				return null;
			}
			
		} catch (Exception e) {
			Log.e(LOG_TAG, "Exception while parsing property list: " + e.getMessage());
		}
		
		return tempArray;
	}

	/**
	 * Expects a root dictionary whose "sceneArray" key holds an array. For example, an array of a
	 * dictionary, a string and a dictionary gives two scenes. Every unexpected shape returns an
	 * empty list rather than null, and after an exception the scenes built so far are returned.
	 * The stream is left for the caller to close.
	 */
	public synchronized static ArrayList<SoundSceneCompat> parseSceneArrayPropertyList(InputStream stream) {
		ArrayList<SoundSceneCompat> tempArray = new ArrayList<>();

		try {
			NSObject listResult = PropertyListParser.parse(stream);
			if (listResult == null) {
				return tempArray;
			}

			if (listResult instanceof NSDictionary == false) {
				return tempArray;
			}

			// Extract info needed to create a sound scene
			NSDictionary dictionary = (NSDictionary) listResult;
			NSObject valueObj = dictionary.objectForKey("sceneArray");
			if (valueObj == null) {
				return tempArray;
			}

			if (valueObj instanceof NSArray == false) {
				return tempArray;
			}

			NSArray array = (NSArray) valueObj;
			for (Object obj : array.getArray()) {
				if (obj instanceof NSDictionary) {
					dictionary = (NSDictionary) obj;
					SoundSceneCompat tempScene = new SoundSceneCompat(dictionary);
					tempArray.add(tempScene);
				}
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "Failed to parse sound scenes: " + e.getMessage());
		}

		return tempArray;
	}

	/**
	 * Builds sound entries rather than scenes from a root array of dictionaries. It never returns
	 * null: a missing or non-array root gives an empty list, and an exception keeps the entries
	 * added before it.
	 */
	public synchronized static ArrayList<SoundInfoCompat> parseScenePropertyList(InputStream stream) {
		ArrayList<SoundInfoCompat> tempArray = new ArrayList<>();
		
		try {
			NSObject listResult = PropertyListParser.parse(stream);
			
			if (listResult == null) {
				return tempArray;
			}
			
			NSArray array;
			NSDictionary dictionary = null;
			
			if (listResult instanceof NSArray) {
				array = (NSArray) listResult;
				
				for (Object obj : array.getArray()) {
					if (obj instanceof NSDictionary) {
						dictionary = (NSDictionary) obj;
						SoundInfoCompat tempInfo = new SoundInfoCompat(dictionary);

						//Parse the Tint
						int tintColor = tempInfo.getIntForKey(SoundParser.TAG_TINT);
						// Only positive values are applied, so 0 and any int with the top bit set,
						// which is negative, are skipped. The red, green and blue bytes are kept
						// and alpha is forced to 255: a stored 3368601 (0x336699) becomes
						// 0xFF336699.
						if (tintColor > 0)
						{
							tempInfo.setTintColor(Color.argb(255, Color.red(tintColor), Color.green(tintColor), Color.blue(tintColor)));
						}

						tempArray.add(tempInfo);
					}
				}
			} else {
				return tempArray;
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "Failed to parse property list: " + e.getMessage());
		}
		
		return tempArray;
	}

	/**
	 * The lock key is the resource id turned into a string. The call below resolves to the private
	 * InputStream overload, not the file-name overload.
	 */
	public synchronized static ArrayList<SoundSceneCompat> parseSoundSceneCompats(Context context, int resource) {
		ArrayList<SoundSceneCompat> tempArray = new ArrayList<>();
		
		try {
			synchronized (getFileLock("" + resource)) {
				Resources resources = context.getResources();
				InputStream is = resources.openRawResource(resource);
				
				ArrayList<SoundSceneCompat> fileArray = parseSoundSceneCompats(context, is);
				if (fileArray != null) {
					tempArray.addAll(fileArray);
				}
			}
			
			// An exception from opening or parsing is caught below, so this still returns the
			// list, which is empty in that case.
			Log.d(LOG_TAG, "Parsed " + tempArray.size() + " sound scenes from resource file " + resource);
			
		} catch (Exception e) {
			Log.e(LOG_TAG, "Exception parsing sound scenes: " + e.getMessage());
		}
		
		return tempArray;
	}
	
	/**
	 * Opens filename plus ".plist" from the app's private files directory, while the lock key is
	 * the name without the extension. A null result from parsePropertyListArray, which happens for
	 * a non-array root, leaves the list empty. The finally block closes the stream on every path.
	 * While the file lock is held, parsePropertyListArray also takes the class monitor.
	 */
	public static ArrayList<SoundSceneCompat> parseSoundSceneCompatsPList(Context context, String filename) {
		ArrayList<SoundSceneCompat> tempArray = new ArrayList<>();
		
		if (context == null || filename == null || filename.length() == 0) {
			Log.e(LOG_TAG, "Failed to parse sound scenes: invalid params.");
			return tempArray;
		}
		
		synchronized (getFileLock(filename)) {
			FileInputStream fis = null;
			try {
				fis = context.openFileInput(filename + ".plist");
				
				Log.d(LOG_TAG, "Parsing plist " + filename);
				
				ArrayList<SoundSceneCompat> fileArray = parsePropertyListArray(fis);
				if (fileArray != null) {
					// The absolute path is built only for the log line.
					String absolutePath = context.getFilesDir().getAbsolutePath() + File.separatorChar + filename + ".plist";
					tempArray.addAll(fileArray);
					
					Log.d(LOG_TAG, "Parsed " + fileArray.size() + " sound scenes from plist file " + absolutePath);
				}
			} catch (Exception e) {
				Log.e(LOG_TAG, "Exception parsing sound scenes: " + e.getMessage());
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (Exception e) {
						Log.e(LOG_TAG, "Exception closing plist " + filename + ": " + e.getMessage());
					}
				}
			}
		}
		
		return tempArray;
	}
	
	/**
	 * Skips the element entirely when the key or value is null or empty, so no empty element is
	 * ever written and the reader sees the field as absent. For example, a null description
	 * produces no description element.
	 */
	private static void serializeKeyAndValue(XmlSerializer serializer, String key, String value) throws Exception {
		if (key == null || key.length() == 0) {
			return;
		}
		
		if (value == null || value.length() == 0) {
			return;
		}
		
		serializer.startTag("", key);
		serializer.text(value);
		serializer.endTag("", key);
	}
	
	/**
	 * Builds the whole document in memory: rootTag, then one soundScene per scene holding scene
	 * fields and a soundArray of soundinfo elements. It returns an empty string for a null list or
	 * any exception, which writeSoundSceneCompats treats as a failed save.
	 */
	private static String serializeSoundSceneCompat(Context context, ArrayList<SoundSceneCompat> array, String rootTag) {
		StringWriter writer = new StringWriter();
        // The 8 KB buffer sits between the serializer and the StringWriter, so the text only
        // reaches the StringWriter when the serializer flushes.
        BufferedWriter output = new BufferedWriter(writer, 8 * 1024);
        XmlSerializer serializer = Xml.newSerializer();
        // Turns on indented output, which makes the saved XML readable and adds whitespace between
        // elements.
        serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);

        Resources resources = context.getResources();

		try {
            serializer.setOutput(output);
            serializer.startDocument("UTF-8", Boolean.valueOf(true));
            serializer.startTag("", rootTag);
            
            if (array == null) {
            	// The partly started document is dropped and an empty string is returned.
            	return "";
            }
            
            	for (SoundSceneCompat scene : array) {
            		
            		serializer.startTag("", TAG_SCENE);
            		
		            	// String.valueOf never yields an empty string, so version, missing count,
		            	// content type, favorite and play length are always written, even when
		            	// they are zero or false.
		            	serializeKeyAndValue(serializer, SoundParser.TAG_UID, scene.getUUID());
		            	serializeKeyAndValue(serializer, SoundParser.TAG_VERSION, String.valueOf(scene.getVersion()));
		            	serializeKeyAndValue(serializer, SoundParser.TAG_MODIFYDATE, scene.getModifyDate());
		            	serializeKeyAndValue(serializer, SoundParser.TAG_MISSINGCOUNT, String.valueOf(scene.getMissingCount()));
		            	serializeKeyAndValue(serializer, SoundParser.TAG_CONTENT_TYPE, String.valueOf(scene.getContentType()));
		            	serializeKeyAndValue(serializer, SoundParser.TAG_FAVORITE, String.valueOf(scene.isFavorite()));
		            	serializeKeyAndValue(serializer, SoundParser.TAG_PLAYDURATION, String.valueOf(scene.getPlayLength()));
						// Scene tint is written only when positive; the sound-level tint below is
						// written for every value, including 0 and negatives.
						if (scene.getTintColor() > 0) {
							serializeKeyAndValue(serializer, SoundParser.TAG_TINT, String.valueOf(scene.getTintColor()));
						}

		            	serializer.startTag("", SoundParser.TAG_SOUNDS);
		            	
		            	for (SoundInfoCompat info : scene.getAllSounds()) {
		            	
			            	serializer.startTag("", TAG_SOUNDINFO);
			            	
			            	serializeKeyAndValue(serializer, TAG_UID, info.getUUID());
			            	
			            	serializeKeyAndValue(serializer, TAG_TITLE, info.getTitle());
			            	
			            	serializeKeyAndValue(serializer, TAG_LABEL, info.getLabel());
							serializeKeyAndValue(serializer, TAG_TINT, String.valueOf(info.getTintColor()));
			            	serializeKeyAndValue(serializer, TAG_FILENAME, info.getFilename());
			            	serializeKeyAndValue(serializer, TAG_DESCRIPTION, info.getDescription());

			            	// Favorite is written only when true, and the sound index only when
			            	// above zero, so index 0 and false are left out of the file.
			            	if (info.isFavorite()) {
			            		serializeKeyAndValue(serializer, TAG_FAVORITE, String.valueOf(info.isFavorite()));	
			            	}
			            	
			            	if (info.getSoundIndex() > 0) {
			            		serializeKeyAndValue(serializer, TAG_SOUNDINDEX, String.valueOf(info.getSoundIndex()));	
			            	}
			            	
			            	serializeKeyAndValue(serializer, TAG_FOCUSX, String.valueOf(info.getFocusX()));
			            	serializeKeyAndValue(serializer, TAG_FOCUSY, String.valueOf(info.getFocusY()));
			            	
			            	serializeKeyAndValue(serializer, TAG_XPOS, String.valueOf(info.getXPos()));
			            	serializeKeyAndValue(serializer, TAG_YPOS, String.valueOf(info.getYPos()));
			            	serializeKeyAndValue(serializer, TAG_ZPOS, String.valueOf(info.getZPos()));
			            	serializeKeyAndValue(serializer, TAG_VOLUME, String.valueOf(info.getVolume()));
			            	serializeKeyAndValue(serializer, TAG_PITCH, String.valueOf(info.getPitch()));
			            	serializeKeyAndValue(serializer, TAG_SPEED, String.valueOf(info.getSpeed()));
			            	serializeKeyAndValue(serializer, TAG_RADIUS, String.valueOf(info.getRadius()));
			            	
			            	
			            	String source = info.getSource();
			            	serializeKeyAndValue(serializer, TAG_SOURCE, source);
			            	
			            	// equalsIgnoreCase returns false for a null source, so a sound without
			            	// a source gets neither the recording group nor the generator group.
			            	if ("recorder".equalsIgnoreCase(source)) {
                                serializeKeyAndValue(serializer, TAG_RECORDINGVERSION, info.getStringForKey(TAG_RECORDINGVERSION));
				    			serializeKeyAndValue(serializer, TAG_RECORDINGOSVERSION, info.getStringForKey(TAG_RECORDINGOSVERSION));
				    			serializeKeyAndValue(serializer, TAG_RECORDINGDEVICE, info.getStringForKey(TAG_RECORDINGDEVICE));
				    			// Missing coordinates read as the 0.0 default, so they are saved
				    			// as "0.0" rather than left out.
				    			serializeKeyAndValue(serializer, TAG_RECORDINGLAT, String.valueOf((info.getFloatForKey(TAG_RECORDINGLAT, 0.0f))));
				    			serializeKeyAndValue(serializer, TAG_RECORDINGLONG, String.valueOf((info.getFloatForKey(TAG_RECORDINGLONG, 0.0f))));
				    			serializeKeyAndValue(serializer, TAG_RECORDINGDISTANCE, String.valueOf((info.getFloatForKey(TAG_RECORDINGDISTANCE, 0.0f))));
				    			serializeKeyAndValue(serializer, TAG_RECORDINGSTATE, info.getStringForKey(TAG_RECORDINGSTATE));
				    			serializeKeyAndValue(serializer, TAG_RECORDINGCOUNTRY, info.getStringForKey(TAG_RECORDINGCOUNTRY));
				    			serializeKeyAndValue(serializer, TAG_RECORDINGLOCATION, info.getStringForKey(TAG_RECORDINGLOCATION));
				    			serializeKeyAndValue(serializer, TAG_RECORDINGDROP, String.valueOf(info.getBoolForKey(TAG_RECORDINGDROP)));
				    			serializeKeyAndValue(serializer, TAG_RECORDINGCITY, info.getStringForKey(TAG_RECORDINGCITY));
			            	}


			            	if ("generator".equalsIgnoreCase(source)) {
								serializeKeyAndValue(serializer, TAG_GENERATORCOLOR, info.getGeneratorColor());
								serializeKeyAndValue(serializer, TAG_GENERATORRAWCOLOR, String.valueOf(info.getGeneratorRawColor()));
								serializeKeyAndValue(serializer, TAG_GENERATORLOWPASS, String.valueOf(info.getGeneratorLowPass()));
								serializeKeyAndValue(serializer, TAG_GENERATORHIGHPASS, String.valueOf(info.getGeneratorHighPass()));

			            	}

                            serializeKeyAndValue(serializer, TAG_TAGS, info.getStringForKey(TAG_TAGS));
                            serializeKeyAndValue(serializer, TAG_UPGRADE, info.getStringForKey(TAG_UPGRADE));

					    	// Market and stock are written only when their keys exist, so an
					    	// absent key stays absent instead of being saved as "false".
					    	if (info.getDictionary().containsKey(SoundParser.TAG_MARKET)) {
						    	serializeKeyAndValue(serializer, SoundParser.TAG_MARKET, String.valueOf(info.getBoolForKey(SoundParser.TAG_MARKET)));
							}

						    if (info.getDictionary().containsKey(SoundParser.TAG_STOCK))
						    {
							    serializeKeyAndValue(serializer, SoundParser.TAG_STOCK, String.valueOf(info.getBoolForKey(SoundParser.TAG_STOCK)));
						    }

			            	// Store any keys that are not known tags
			            	String[] allKeys = info.getDictionary().allKeys();
			            	// Keys outside the known set are copied as the String.valueOf of their
			            	// raw dictionary value, so a null value is written as the text "null"
			            	// and other objects as their toString text.
			            	for (int i = 0; i < allKeys.length; i++) {
			            		String key = allKeys[i];
			            		if (TAG_ALL_KEYS_SET.contains( key ) == false) {
			            			Log.d(LOG_TAG, "Adding New Sound Info Meta " + key);
			            			serializeKeyAndValue(serializer, key, String.valueOf(info.getDictionary().get(key)));
			            		}
			            	}
			            	
		            	serializer.endTag("", TAG_SOUNDINFO);
		            }
		            
		            serializer.endTag("", SoundParser.TAG_SOUNDS);
            		
            		serializer.endTag("", TAG_SCENE);
            	}
            
            serializer.endTag("", rootTag);
            // Ending the document closes any open tags and flushes the serializer, which pushes
            // the buffered text into the StringWriter before it is read.
            serializer.endDocument();
            
            return writer.toString();
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Exception serializing sound scene: " + ex.getMessage());
        }
		
		return "";
	}

	
	/**
	 * The target is the name as given in the app's files directory, and the root tag is that name
	 * with every ".xml" removed: "scenes.xml" gives root "scenes". The matching reader opens name
	 * plus ".xml", so passing "scenes.xml" here pairs with reading "scenes". Serialization runs
	 * before the lock is taken.
	 */
	public static void writeSoundSceneCompats(Context context, String filename, ArrayList<SoundSceneCompat> array) {
		if (context == null || array == null || filename == null || filename.length() == 0) {
			Log.e(LOG_TAG, "Failed to save scenes: invalid params");
			return;
		}
		
		File file = context.getFileStreamPath(filename);
		AtomicFile atom = new AtomicFile(file);
		
		String xml = serializeSoundSceneCompat(context, array, filename.replace(".xml", ""));
		// getBytes uses the platform default charset, while the XML declaration written above says
		// UTF-8.
		byte[] dataBuffer = xml.getBytes();
		
		synchronized (getFileLock(filename)) {
			
			FileOutputStream fos = null;
			try {
				// AtomicFile writes to a new file; finishWrite replaces the target only when the
				// write completes, and failWrite discards the new data, so on any failure the
				// previous file stays as it was.
				fos = atom.startWrite();
				
				// An empty serialization means failure, so the write is abandoned instead of
				// replacing the file with zero bytes.
				if (dataBuffer.length > 0) {
					fos.write(xml.getBytes());
					atom.finishWrite(fos);
					
					Log.d(LOG_TAG, "Saved " + array.size() + " scenes to " + file.getAbsolutePath() + " bytes= " + dataBuffer.length);
				}
				else {
					Log.e(LOG_TAG, "Failed to save scenes for " + filename + ". Invalid byte size.");
					atom.failWrite(fos);
				}
			} catch (Exception ex) {
				Log.e(LOG_TAG, "Exception saving soundlist: " + ex.getMessage());
				atom.failWrite(fos);
			}
		}
	}
	
	/**
	 * Same save path as the XML writer, but each scene's export dictionary goes into an NSArray in
	 * list order, and the result is saved as an XML property list. The name is used as given,
	 * while the plist reader appends ".plist", so saving to "scenes.plist" pairs with reading
	 * "scenes".
	 */
	public static void writeSoundSceneCompatsPList(Context context, String filename, ArrayList<SoundSceneCompat> array) {
		if (context == null || array == null || filename == null || filename.length() == 0) {
			Log.e(LOG_TAG, "Failed to save scenes: invalid params");
			return;
		}
		
		File file = context.getFileStreamPath(filename);
		AtomicFile atom = new AtomicFile(file);
		
		NSArray rootArray = new NSArray(array.size());
		int index = 0;
		
		for (SoundSceneCompat compat : array) {
			rootArray.setValue(index, compat.makeExportPListDictionary());
			index = index + 1;
		}
		
		String xml = rootArray.toXMLPropertyList();
		byte[] dataBuffer = xml.getBytes();
		
		synchronized (getFileLock(filename)) {
			
			FileOutputStream fos = null;
			try {
				fos = atom.startWrite();
				
				if (dataBuffer.length > 0) {
					fos.write(xml.getBytes());
					atom.finishWrite(fos);
					
					Log.d(LOG_TAG, "Saved " + array.size() + " scenes to " + file.getAbsolutePath() + " bytes= " + dataBuffer.length);
				}
				else {
					Log.e(LOG_TAG, "Failed to save scenes for " + filename + ". Invalid byte size.");
					atom.failWrite(fos);
				}
			} catch (Exception ex) {
				Log.e(LOG_TAG, "Exception saving soundlist: " + ex.getMessage());
				atom.failWrite(fos);
			}
		}
	}

	/**
	 * Opens name plus ".xml" from the app's files directory; try-with-resources closes the stream
	 * on every path. A missing file raises FileNotFoundException, which is logged and leaves the
	 * list empty. The lock key is the name without the extension.
	 */
	public static ArrayList<SoundSceneCompat> parseSoundSceneCompats(Context context, String filename) {
		ArrayList<SoundSceneCompat> tempArray = new ArrayList<>();
		
		if (context == null || filename == null || filename.length() == 0) {
			Log.e(LOG_TAG, "Failed to parse sound scenes: invalid params.");
			return tempArray;
		}
		
		synchronized (getFileLock(filename)) {
			try (FileInputStream fis = context.openFileInput(filename + ".xml")) {
				
				Log.d(LOG_TAG, "Parsing " + filename);
				
				ArrayList<SoundSceneCompat> fileArray = parseSoundSceneCompats(context, fis);
				if (fileArray != null) {
					tempArray.addAll(fileArray);
				}
				
				String absolutePath = context.getFilesDir().getAbsolutePath() + File.separatorChar + filename + ".xml";
				Log.d(LOG_TAG, "Parsed " + tempArray.size() + " sound scenes from file " + absolutePath);
			} catch (Exception e) {
				Log.e(LOG_TAG, "Exception parsing sound scenes: " + e.getMessage());
			}
		}
		
		return tempArray;
	}
	
	/**
	 * Sends the stream through a SAX reader into a SoundSceneHandler, which collects the scenes.
	 * Any exception skips the copy from the handler, so a failed parse returns an empty list,
	 * never a partial one. The stream is not closed here.
	 */
	private static ArrayList<SoundSceneCompat> parseSoundSceneCompats(Context context, InputStream stream) {
		ArrayList<SoundSceneCompat> tempArray = new ArrayList<>();
		
		if (context == null || stream == null) {
			Log.e(LOG_TAG, "Failed to parse sound scenes: invalid params.");
			return tempArray;
		}
		
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// With namespace processing off and prefixes reported, the handler receives element
			// names exactly as written in the file, such as "soundScene", as their qualified
			// names.
			factory.setFeature("http://xml.org/sax/features/namespaces", false);
			factory.setFeature("http://xml.org/sax/features/namespace-prefixes", true);
			
			SAXParser parser = factory.newSAXParser();
			XMLReader reader = parser.getXMLReader();
			SoundSceneHandler handler = new SoundSceneHandler(context);
			reader.setContentHandler(handler);
			InputSource is = new InputSource(stream);
			reader.parse(is);
			
			ArrayList<SoundSceneCompat> fileArray = handler.getSoundScenes();
			if (fileArray != null) {
				tempArray.addAll(fileArray);
			}
			
		} catch (Exception e) {
			Log.e(LOG_TAG, "Exception while parsing sound scenes: " + e.getMessage());
		}	
		
		return tempArray;
	}
}

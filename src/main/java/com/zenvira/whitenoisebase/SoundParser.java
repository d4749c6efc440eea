/*
 * Reads sound definitions and saved scenes from XML and writes scenes back out as XML.
 * parseInputStream builds SoundInfo objects with android.sax element listeners. The scene readers
 * pass a SAX stream to SoundSceneHandler or PropertyListHandler. writeSoundScenes first renders
 * the scenes to a string with serializeSoundScenes, then stores it through AtomicFile. Every
 * public method is static synchronized, so they all hold the class lock, and that lock also guards
 * the static workerInfo that the listeners fill one sound at a time. Resource ids are written as
 * entry names and read back to ids with getIdentifier.
 */
package com.zenvira.whitenoisebase;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.sax.Element;
import android.sax.ElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.support.v4.util.AtomicFile;
import android.util.Xml;

import com.zenvira.library.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xmlpull.v1.XmlSerializer;

public class SoundParser
{
	private static final String LOG_TAG = "SoundParser";

	/**
	 * Element names shared by the reader and the writer, so renaming one changes both the files
	 * written and the files that can be read back.
	 */
	public static final String TAG_SOUNDS = "soundArray";
	public static final String TAG_SOUNDINFO = "soundinfo";
	public static final String TAG_LABEL = "label";
	public static final String TAG_ICON = "icon";
	public static final String TAG_PHOTO = "picture";
	public static final String TAG_SOUND = "file";
	public static final String TAG_ACTIVESOUND = "activesound";

	public static final String TAG_VERSION = "version";
	public static final String TAG_CONTENT_TYPE = "contentType";
	public static final String TAG_FAVORITE = "favorite";
	public static final String TAG_MISSINGCOUNT = "missingcount";
	public static final String TAG_PLAYLENGTH = "playlength";
	public static final String TAG_FILENAME = "filename";
	public static final String TAG_UID = "uid";
	public static final String TAG_SCENE = "soundScene";
	public static final String TAG_MODIFYDATE = "modifyDate";
	public static final String TAG_DESCRIPTION = "description";
	public static final String TAG_FOCUSX = "focusX";
	public static final String TAG_FOCUSY = "focusY";
	public static final String TAG_SOUNDINDEX = "packSoundIndex";
	public static final String TAG_GENERATORCOLOR = "generatorColor";
	public static final String TAG_GENERATORRAWCOLOR = "generatorRawColor";
	public static final String TAG_GENERATORLOWPASS = "generatorLowPass";
	public static final String TAG_GENERATORHIGHPASS = "generatorHighPass";

	public static final String TAG_XPOS = "x";
	public static final String TAG_YPOS = "y";
	public static final String TAG_ZPOS = "z";
	public static final String TAG_VOLUME = "volume";
	public static final String TAG_PITCH = "pitch";
	public static final String TAG_SPEED = "speed";
	public static final String TAG_RADIUS = "radius";
	public static final String TAG_SOURCE = "source";

	/**
	 * The SoundInfo currently being filled, shared by all listeners of one parseInputStream run;
	 * it is non-null only between a soundinfo start and its end.
	 */
	private static SoundInfo workerInfo = null;

	/**
	 * Reads a raw resource whose root element must be named "sounds", returning the same list or
	 * empty list as parseInputStream.
	 */
	public synchronized static ArrayList<SoundInfo> parse(Context c, int resourceID)
	{
		// Get the input stream and parse it
		InputStream input = c.getResources().openRawResource(resourceID);
		return parseInputStream(c, input, "sounds");
	}

	/**
	 * Returns one SoundInfo per soundinfo element found directly under rootTag, in document order.
	 * A soundinfo nested deeper, or under a root of another name, is not matched. Any exception
	 * during parsing discards the sounds read so far and returns an empty list.
	 */
	public synchronized static ArrayList<SoundInfo> parseInputStream(Context c, InputStream input, String rootTag)
	{
		// Make cached variables locally scoped
		final Resources res = c.getResources();
		final String pkgname = c.getPackageName();

		// android.sax matches by path, so listeners fire only for soundinfo children of this root
		// and for the fields of those children.
		RootElement root = new RootElement(rootTag);
		Element sound = root.getChild(TAG_SOUNDINFO);
		final ArrayList<SoundInfo> list = new ArrayList<SoundInfo>();

		// start creates a fresh SoundInfo and end adds it to the list, so the child listeners
		// below always write into the sound being read.
		sound.setElementListener(new ElementListener(){

			@Override
			public void start(Attributes attributes)
			{
				workerInfo = new SoundInfo();
			}

			@Override
			public void end()
			{
				if (workerInfo != null)
				{
					list.add(workerInfo);
				}

				// Cleared so that a stray field outside a soundinfo cannot write into the previous
				// sound.
				workerInfo = null;
			}
		});

		// Each field element is resolved relative to soundinfo; an element whose name is not
		// fetched here is ignored by the parser.
		Element label = sound.getChild(TAG_LABEL);
		Element thumb = sound.getChild(TAG_ICON);
		Element photo = sound.getChild(TAG_PHOTO);
		Element file = sound.getChild(TAG_SOUND);
		Element filename = sound.getChild(TAG_FILENAME);
		Element description = sound.getChild(TAG_DESCRIPTION);
		Element uid = sound.getChild(TAG_UID);
		Element focusX = sound.getChild(TAG_FOCUSX);
		Element focusY = sound.getChild(TAG_FOCUSY);
		Element xpos = sound.getChild(TAG_XPOS);
		Element ypos = sound.getChild(TAG_YPOS);
		Element zpos = sound.getChild(TAG_ZPOS);
		Element speed = sound.getChild(TAG_SPEED);
		Element radius = sound.getChild(TAG_RADIUS);
		Element volume = sound.getChild(TAG_VOLUME);
		Element pitch = sound.getChild(TAG_PITCH);
		Element soundIndex = sound.getChild(TAG_SOUNDINDEX);

		label.setEndTextElementListener(new EndTextElementListener() {

			@Override
			public void end(String body)
			{
				// Stored as given, with no null check, unlike the other text fields.
				workerInfo.label = body;
			}
		});

		thumb.setEndTextElementListener(new EndTextElementListener(){

			@Override
			public void end(String body)
			{
				if (body != null)
				{
					// The text is a drawable entry name from this package. getIdentifier returns 0
					// when no such drawable exists, and the writer then leaves the icon tag empty.
					int resid = res.getIdentifier(body,"drawable",pkgname);
					workerInfo.icon = resid;

				}
			}
		});

		photo.setEndTextElementListener(new EndTextElementListener(){

			@Override
			public void end(String body)
			{
				if (body != null)
				{
					int resid = res.getIdentifier(body, "drawable",pkgname);
					workerInfo.picture = resid;

				}
			}
		});

		file.setEndTextElementListener(new EndTextElementListener() {

			@Override
			public void end(String body)
			{
				if (body != null)
				{
					// Resolves a raw resource id and also records the name as filename. A later
					// filename element in the same soundinfo overwrites that name, because
					// listeners run in document order.
					int resid = res.getIdentifier(body, "raw", pkgname);
					workerInfo.sound = resid;
					workerInfo.filename = body;
				}
			}
		});

		filename.setEndTextElementListener(new EndTextElementListener() {

			@Override
			public void end(String body)
			{
				if (body != null)
				{
					workerInfo.filename = body;
				}
			}
		});

		description.setEndTextElementListener(new EndTextElementListener() {

			@Override
			public void end(String body) {

				if (body != null)
				{
					workerInfo.description = body;
				}

			}
		});

		uid.setEndTextElementListener(new EndTextElementListener() {

			@Override
			public void end(String body)
			{
				if (body != null)
				{
					workerInfo.uuid = body;
				}
			}
		});

		focusX.setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				if (body != null && body.length() > 0)
				{
				}

				// Double.valueOf throws on empty or non-numeric text. The exception leaves the
				// listener, aborts Xml.parse, and the catch below returns an empty list.
				workerInfo.focusX = Double.valueOf(body);
			}
		});

		focusY.setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				if (body != null && body.length() > 0)
				{
				}

				workerInfo.focusY = Double.valueOf(body);
			}
		});

		xpos.setEndTextElementListener(new EndTextElementListener() {

			@Override
			public void end(String body)
			{
				if (body != null && body.length() > 0)
				{
				}

				// The numeric fields below behave like focusX: text is converted with valueOf and
				// stored through the setter, and bad text aborts the whole parse.
				workerInfo.setXPos(Float.valueOf(body));
			}
		});

		ypos.setEndTextElementListener(new EndTextElementListener() {

			@Override
			public void end(String body)
			{
				if (body != null && body.length() > 0)
				{
				}

				workerInfo.setYPos(Float.valueOf(body));
			}
		});

		zpos.setEndTextElementListener(new EndTextElementListener() {

			@Override
			public void end(String body)
			{
				if (body != null && body.length() > 0)
				{
				}

				workerInfo.setZPos(Float.valueOf(body));
			}
		});

		volume.setEndTextElementListener(new EndTextElementListener() {

			@Override
			public void end(String body)
			{
				if (body != null && body.length() > 0)
				{
				}

				workerInfo.setVolume(Float.valueOf(body));
			}
		});

		radius.setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				if (body != null && body.length() > 0)
				{
				}

				workerInfo.setRadius(Float.valueOf(body));
			}
		});

		pitch.setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				if (body != null && body.length() > 0)
				{
				}

				workerInfo.setPitch(Float.valueOf(body));
			}
		});

		speed.setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				if (body != null && body.length() > 0)
				{
				}

				workerInfo.setSpeed(Float.valueOf(body));
			}
		});

		soundIndex.setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				if (body != null && body.length() > 0)
				{
				}

				// Integer.valueOf accepts only whole numbers, so a value written as "2.0" fails
				// the parse.
				workerInfo.setSoundIndex(Integer.valueOf(body));
			}
		});

		try
		{
			// Listeners run synchronously inside this call, so list is complete when it returns.
			// The input is decoded as UTF-8.
			Xml.parse(input,Xml.Encoding.UTF_8,root.getContentHandler());
			// Close the stream
			input.close();

		}
		catch (Exception e)
		{
			Log.e(LOG_TAG, "Exception parsing soundinfo: " + e.getMessage());
			// A new empty list rather than list, so callers never receive a partial result.
			return new ArrayList<SoundInfo>();
		}

		// Return result of parsing
		return list;
	}

	/**
	 * Writes the scenes to a file of this name in the app's private files directory. A failure is
	 * only logged and is never thrown to the caller.
	 */
	public synchronized static void writeSoundScenes(Context c, final String fileName, ArrayList<SoundScene> scenes)
	{
		// A null list is written as an empty document that has only the root element.
		if (scenes == null)
		{
			Log.e(LOG_TAG, "Warning: Provided list is null.");
			scenes = new ArrayList<SoundScene>();
		}

		final File soundFile = c.getFileStreamPath(fileName);
		// AtomicFile keeps a backup of the old file during the write. finishWrite commits the new
		// contents and failWrite restores the backup, so a failed save leaves the previous file in
		// place.
		AtomicFile af = new AtomicFile(soundFile);

		FileOutputStream fos = null;

		try
		{
			// The root tag is the file name without ".xml", for example "scenes.xml" gives root
			// "scenes". parseSoundScenes(Context, String) adds ".xml" back to the same reference.
			final String tagRef = fileName.replace(".xml","");
			String serialized = serializeSoundScenes(c, scenes, tagRef);
			fos = af.startWrite();

			// getBytes uses the platform default charset, although the XML declaration says UTF-8.
			byte[] buffer = serialized.getBytes();

			// serializeSoundScenes returns "" on any error, so a zero length here means
			// serialization failed and the old file is kept.
			if (buffer.length > 0)
			{

				fos.write(serialized.getBytes());

				af.finishWrite(fos);

				Log.d(LOG_TAG, "Saved " + scenes.size() + " scenes to " + soundFile.getAbsolutePath() + " bytes= " + buffer.length) ;

			}
			else
			{
				Log.e(LOG_TAG,"Failed to save scenes for " + fileName + ". Invalid byte size.");

				af.failWrite(fos);
			}

		}
		catch (Exception e)
		{
			Log.e(LOG_TAG, "Exception saving soundlist: " + e.getMessage());

			// Also reached when startWrite or the write itself throws; failWrite then rolls back
			// to the backup.
			af.failWrite(fos);
		}

	}

	/**
	 * Builds the whole document in memory and returns it as a string, or "" if the serializer
	 * throws at any point, for example on an element name that is not valid XML.
	 */
	private static String serializeSoundScenes(Context c, final ArrayList<SoundScene> scenes, final String tag)
	{
		StringWriter sw = new StringWriter();
		BufferedWriter bw = new BufferedWriter(sw, 8192);
		XmlSerializer serializer = Xml.newSerializer();
		// Turns on the indent-output feature so the saved file is readable; the parsers do not
		// depend on it.
		serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output",true);
		Resources res = c.getResources();

		try
		{
			serializer.setOutput(bw);
			serializer.startDocument("UTF-8", true);
			serializer.startTag("", tag);

			// Checked after the root tag has been started, and the "" it returns is treated as a
			// failure by writeSoundScenes.
			if (scenes == null)
			{
				return "";
			}

			for (SoundScene scene : scenes)
			{
				// Each scene becomes a soundScene element holding its own fields and then a
				// soundArray of soundinfo elements.
				serializer.startTag("", TAG_SCENE);

				serializer.startTag("",TAG_UID);
				serializer.text(scene.getUUID());
				serializer.endTag("",TAG_UID);

				serializer.startTag("",TAG_VERSION);
				serializer.text(String.valueOf(scene.getVersion()));
				serializer.endTag("",TAG_VERSION);

				serializer.startTag("",TAG_MODIFYDATE);
				serializer.text(scene.getModifyDate());
				serializer.endTag("",TAG_MODIFYDATE);

                serializer.startTag("", TAG_MISSINGCOUNT);
                serializer.text(String.valueOf(scene.getMissingCount()));
                serializer.endTag("", TAG_MISSINGCOUNT);

				serializer.startTag("", TAG_CONTENT_TYPE);
				serializer.text(String.valueOf(scene.getContentType()));
				serializer.endTag("", TAG_CONTENT_TYPE);

				serializer.startTag("", TAG_FAVORITE);
				serializer.text(String.valueOf(scene.isFavorite()));
				serializer.endTag("", TAG_FAVORITE);

                serializer.startTag("", TAG_PLAYLENGTH);
                serializer.text(String.valueOf(scene.getPlayLength()));
                serializer.endTag("", TAG_PLAYLENGTH);

				serializer.startTag("", TAG_ICON);

				// A resource id is stored as its entry name, and only when positive. For example,
				// a drawable whose entry name is "rain" is written as "rain", and getIdentifier on
				// read maps it back to the id in the current build. An id of 0 leaves the tag
				// empty.
				if (scene.getDefaultThumbnail() > 0)
				{
					String name = res.getResourceEntryName(scene.getDefaultThumbnail());
					serializer.text(name);
				}

				serializer.endTag("", TAG_ICON);

				serializer.startTag("", TAG_PHOTO);

				if (scene.getDefaultImage() > 0)
				{
					String name = res.getResourceEntryName(scene.getDefaultImage());
					serializer.text(name);
				}

				serializer.endTag("", TAG_PHOTO);

				serializer.startTag("", TAG_SOUNDS);

				// The field tags written here mirror the names that parseInputStream listens for,
				// plus fields such as favorite and the generator values, which it does not read.
				for (SoundInfo info : scene.getAllSounds())
				{
					serializer.startTag("",TAG_SOUNDINFO);

					serializer.startTag("", TAG_UID);
					// A null uuid gives an empty uid element instead of a missing one.
					if (info.uuid != null)
						serializer.text(info.uuid);
					serializer.endTag("", TAG_UID);

					serializer.startTag("",TAG_LABEL);
					serializer.text(info.label);
					serializer.endTag("",TAG_LABEL);

					serializer.startTag("",TAG_ICON);
					if (info.icon > 0)
					{
						String name = res.getResourceEntryName(info.icon);
						serializer.text(name);
					}
					serializer.endTag("",TAG_ICON);

					serializer.startTag("",TAG_PHOTO);
					if (info.picture > 0)
					{
						String name = res.getResourceEntryName(info.picture);
						serializer.text(name);
					}
					serializer.endTag("",TAG_PHOTO);

					serializer.startTag("", TAG_SOUND);
					if (info.sound > 0)
					{
						String name = res.getResourceEntryName(info.sound);
						serializer.text(name);
					}
					serializer.endTag("",TAG_SOUND);

					serializer.startTag("",TAG_FAVORITE);
					serializer.text(String.valueOf(info.favorite));
					serializer.endTag("",TAG_FAVORITE);

					serializer.startTag("", TAG_FILENAME);
					if (info.filename != null)
					{
						serializer.text(info.filename);
					}
					serializer.endTag("", TAG_FILENAME);

					serializer.startTag("", TAG_SOUNDINDEX);
					serializer.text(String.valueOf(info.getSoundIndex()));
					serializer.endTag("", TAG_SOUNDINDEX);

					serializer.startTag("", TAG_DESCRIPTION);
					if (info.description != null)
					{
						serializer.text(info.description);
					}
					serializer.endTag("", TAG_DESCRIPTION);

					serializer.startTag("", TAG_FOCUSX);
					serializer.text(String.valueOf(info.focusX));
					serializer.endTag("", TAG_FOCUSX);

					serializer.startTag("", TAG_FOCUSY);
					serializer.text(String.valueOf(info.focusY));
					serializer.endTag("", TAG_FOCUSY);

					serializer.startTag("", TAG_XPOS);
					serializer.text(String.valueOf(info.getXPos()));
					serializer.endTag("", TAG_XPOS);

					serializer.startTag("", TAG_YPOS);
					serializer.text(String.valueOf(info.getYPos()));
					serializer.endTag("", TAG_YPOS);

					serializer.startTag("", TAG_ZPOS);
					serializer.text(String.valueOf(info.getZPos()));
					serializer.endTag("", TAG_ZPOS);

					serializer.startTag("", TAG_VOLUME);
					serializer.text(String.valueOf(info.getVolume()));
					serializer.endTag("", TAG_VOLUME);

					serializer.startTag("", TAG_PITCH);
					serializer.text(String.valueOf(info.getPitch()));
					serializer.endTag("", TAG_PITCH);

					serializer.startTag("", TAG_SPEED);
					serializer.text(String.valueOf(info.getSpeed()));
					serializer.endTag("", TAG_SPEED);

					serializer.startTag("", TAG_RADIUS);
					serializer.text(String.valueOf(info.getRadius()));
					serializer.endTag("", TAG_RADIUS);

					// Each recording-data entry becomes its own element named by the Bundle key,
					// with String.valueOf of the value as text. A key that is not a valid XML name
					// makes the serializer throw, and the whole result becomes "".
					Bundle recordData = info.getRecordingData();
					if (recordData != null)
					{
						Set<String> keys = recordData.keySet();
						Iterator<String> kIt = keys.iterator();

						while (kIt.hasNext())
						{
							String key = kIt.next();
							String value = String.valueOf( recordData.get(key) );
							serializer.startTag("", key);
							serializer.text(value);
							serializer.endTag("", key);

						}
					}

					serializer.startTag("", TAG_SOURCE);
					serializer.text(info.getSource());
					serializer.endTag("", TAG_SOURCE);

					serializer.startTag("", TAG_GENERATORCOLOR);
					serializer.text(info.getGeneratorColor());
					serializer.endTag("", TAG_GENERATORCOLOR);

					serializer.startTag("", TAG_GENERATORRAWCOLOR);
					serializer.text(String.valueOf(info.getGeneratorRawColor()));
					serializer.endTag("", TAG_GENERATORRAWCOLOR);

					serializer.startTag("", TAG_GENERATORLOWPASS);
					serializer.text(String.valueOf(info.getGeneratorLowPass()));
					serializer.endTag("", TAG_GENERATORLOWPASS);

					serializer.startTag("", TAG_GENERATORHIGHPASS);
					serializer.text(String.valueOf(info.getGeneratorHighPass()));
					serializer.endTag("", TAG_GENERATORHIGHPASS);

					serializer.endTag("",TAG_SOUNDINFO);

				}

				serializer.endTag("", TAG_SOUNDS);
				serializer.endTag("", TAG_SCENE);

			}

			// endDocument closes the root and flushes the serializer's output through the
			// BufferedWriter into sw, so sw is read only after this point.
			serializer.endTag("", tag);
			serializer.endDocument();

		}
		catch (Exception e)
		{
			Log.e(LOG_TAG, "Exception serializing sound scene: " + e.getMessage());
			return "";
		}

		return sw.toString();
	}

	/**
	 * Parses scenes packaged as a raw resource. Any failure, including a missing resource, is
	 * logged and gives an empty list.
	 */
	public synchronized static ArrayList<SoundScene> parseSoundScenes(Context c, int resourceID)
	{
		ArrayList<SoundScene> scenes = null;
		try
		{
			// Get the input stream and parse it
			InputStream is = c.getResources().openRawResource(resourceID);
			scenes = parseSoundScenes(c, is);

			Log.d(LOG_TAG,"Parsed " + scenes.size() + " sound scenes from resource file " + resourceID);

		}
		catch (Exception e)
		{
			Log.e(LOG_TAG, "Exception parsing sound scenes: " + e.getMessage());
			scenes = new ArrayList<SoundScene>();
		}

		return scenes;
	}

	/**
	 * fileRef has no extension, so "scenes" opens "scenes.xml" in the private files directory. A
	 * missing file throws FileNotFoundException, and this method returns an empty list.
	 */
	public synchronized static ArrayList<SoundScene> parseSoundScenes(Context c, String fileRef)
	{
		ArrayList<SoundScene> scenes = null;
		try
		{
			FileInputStream in = c.openFileInput(fileRef + ".xml");
			scenes  = parseSoundScenes(c, in);

			String fileName = c.getFilesDir().getAbsolutePath() + File.separatorChar + fileRef + ".xml";
			Log.d(LOG_TAG,"Parsed " + scenes.size() + " sound scenes from file " + fileName);

		}
		catch (Exception e)
		{
			Log.e(LOG_TAG, "Exception parsing sound scenes: " + e.getMessage());
			scenes = new ArrayList<SoundScene>();

		}

		return scenes;
	}

	/**
	 * Shared reader for the two overloads above. SoundSceneHandler does the element handling, and
	 * its scene list is returned once the parse completes.
	 */
	public synchronized static ArrayList<SoundScene> parseSoundScenes(Context c, InputStream stream)
	{
		ArrayList<SoundScene> scenes = null;
		try
		{
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// Namespace processing is off and prefixes are reported, so the handler sees element
			// names exactly as they appear in the file.
			factory.setFeature("http://xml.org/sax/features/namespaces", false);
			factory.setFeature("http://xml.org/sax/features/namespace-prefixes", true);

			SAXParser sparseSoundScenes = factory.newSAXParser();

			XMLReader xr = sparseSoundScenes.getXMLReader();
			SoundSceneHandler handler = new SoundSceneHandler(c);
			xr.setContentHandler(handler);

			xr.parse(new InputSource(stream));

			scenes = handler.getSoundScenes();

		}
		catch (Exception e)
		{
			Log.e(LOG_TAG, "Exception while parsing sound scenes: " + e.getMessage());
			scenes = new ArrayList<SoundScene>();
		}


		return scenes;
	}

	/**
	 * Reads a single scene from a property-list file with PropertyListHandler. Unlike the
	 * scene-list readers, it returns null on any failure instead of an empty value.
	 */
	public synchronized static SoundScene parsePropertyList(Context c, File file)
	{
		SoundScene scene = null;
		try
		{
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/namespaces", false);
			factory.setFeature("http://xml.org/sax/features/namespace-prefixes", true);

			SAXParser sparseSoundScenes = factory.newSAXParser();

			XMLReader xr = sparseSoundScenes.getXMLReader();
			PropertyListHandler handler = new PropertyListHandler(c);
			xr.setContentHandler(handler);

			// The stream is opened here from the File, so a missing or unreadable file lands in
			// the catch below and yields null.
			FileInputStream is = new FileInputStream(file);
			xr.parse(new InputSource(is));

			scene = handler.getSoundScene();

		}
		catch (Exception e)
		{
			Log.e(LOG_TAG, "Exception while parsing property list: " + e.getMessage());

		}

		return scene;
	}
}

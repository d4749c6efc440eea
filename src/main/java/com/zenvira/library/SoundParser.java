/*
 * Reads and writes the app's sound lists and sound scenes as XML. The two parse methods register
 * android.sax listeners on the children of each soundinfo element. Those listeners fill a
 * SoundInfo held in a static field, which is added to the result list when its soundinfo element
 * closes; one parse reads a bundled raw resource and the other a private file named after its root
 * tag. writeXML and writeSoundScenes turn lists back into XML through serialize and
 * serializeSoundScenes, storing resource ids as resource entry names so the readers can resolve
 * them again with getIdentifier. parseSoundScenes and parsePropertyList hand the work to SAX
 * handler classes and return their results, falling back to an empty list or null when anything
 * throws.
 */
package com.zenvira.library;

import android.content.Context;
import android.content.res.Resources;
import android.sax.Element;
import android.sax.ElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Log;
import android.util.Xml;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xmlpull.v1.XmlSerializer;

public class SoundParser {
	
	private final static String LOG_TAG = "SoundParser";
	
	/**
	 * The SoundInfo being built during a parse, shared by both parse methods, so parses must run
	 * one at a time. It is set when a soundinfo element opens and cleared when it closes, and
	 * every child listener writes into it.
	 */
	private static SoundInfo workerInfo;
	
	/**
	 * Element names shared by the readers and the writers below. Renaming one changes the file
	 * format, and files already written with the old name would no longer be matched by the parse
	 * listeners.
	 */
	public final static String TAG_SOUNDS		= "soundArray";
	public final static String TAG_SOUNDINFO 	= "soundinfo";
	public final static String TAG_LABEL 		= "label";
	public final static String TAG_ICON			= "icon";
	public final static String TAG_PHOTO		= "picture";
	public final static String TAG_SOUND		= "file";
	public final static String TAG_FAVORITE		= "favorite";
	public final static String TAG_FILENAME		= "filename";
	public final static String TAG_DESCRIPTION	= "description";
	public final static String TAG_UID			= "uid";
	public final static String TAG_FOCUSX		= "focusX";
	public final static String TAG_FOCUSY		= "focusY";
	public final static String TAG_XPOS			= "x";
	public final static String TAG_YPOS			= "y";
	public final static String TAG_ZPOS			= "z";
	public final static String TAG_VOLUME		= "volume";
	public final static String TAG_PITCH		= "pitch";
	public final static String TAG_SPEED		= "speed";
	public final static String TAG_RADIUS		= "radius";
	
	/**
	 * Names used only for sound scenes: serializeSoundScenes wraps each scene in TAG_SCENE, its
	 * sounds in TAG_SOUNDS, and writes its content type under TAG_CONTENT_TYPE.
	 */
	public final static String TAG_SCENE		= "soundScene";
	public final static String TAG_ACTIVESOUND	= "activesound";
	public final static String TAG_CONTENT_TYPE = "contentType";
	
	/**
	 * Reads a bundled raw XML resource whose root element must be named sounds, returning one
	 * SoundInfo per soundinfo child in document order. Only IOException and SAXException are
	 * caught and logged; in that case the list holds the entries whose closing tag had already
	 * been reached.
	 */
	public static ArrayList<SoundInfo> parse(final Context c, int ResourceID)
	{
		final Resources res = c.getResources();
		final String pkgname = c.getPackageName();
		// android.sax matches elements by path, so the child listeners fire only for elements
		// directly inside a soundinfo that sits directly inside this root.
		final RootElement root = new RootElement("sounds");
		final Element sound = root.getChild(TAG_SOUNDINFO);
		final ArrayList<SoundInfo> list = new ArrayList<SoundInfo>();
		
		// start creates a fresh SoundInfo before any child listener of that element runs; end adds
		// the finished object to the list and clears the field.
		sound.setElementListener(new ElementListener() {
			public void start(Attributes attr) {
				workerInfo = new SoundInfo();
			}
		
			public void end() {
				if(workerInfo != null) {
					list.add(workerInfo);
				}
				workerInfo = null;
			}
		});
		
		final Element label 	= sound.getChild(TAG_LABEL);
		final Element thumb 	= sound.getChild(TAG_ICON);
		final Element photo 	= sound.getChild(TAG_PHOTO);
		final Element file  	= sound.getChild(TAG_SOUND);
		final Element filename	= sound.getChild(TAG_FILENAME);
		final Element description = sound.getChild(TAG_DESCRIPTION);
		final Element uid 		= sound.getChild(TAG_UID);
		final Element focusX	= sound.getChild(TAG_FOCUSX);
		final Element focusY	= sound.getChild(TAG_FOCUSY);
		
		final Element xpos		= sound.getChild(TAG_XPOS);
		final Element ypos		= sound.getChild(TAG_YPOS);
		final Element zpos		= sound.getChild(TAG_ZPOS);
		final Element speed		= sound.getChild(TAG_SPEED);
		final Element radius		= sound.getChild(TAG_RADIUS);
		final Element volume		= sound.getChild(TAG_VOLUME);
		final Element pitch		= sound.getChild(TAG_PITCH);
		
		// Each child listener copies its element's text into the current workerInfo. When two
		// listeners set the same field, the one whose element closes later wins.
		label.setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
				workerInfo.label = body;
			}
		});
		
		thumb.setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
				
				if(body != null){
					// getIdentifier looks the text up as a drawable name in this package and
					// returns 0 when no such resource exists. For example, bird_icon gives its
					// R.drawable id and a misspelt name gives 0; serialize writes a name back only
					// for ids above 0.
					int resid = res.getIdentifier(body, "drawable", pkgname);
					workerInfo.icon = resid;
				}
			}
		});
		
		photo.setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
				
				if(body != null){
					int resid = res.getIdentifier(body, "drawable", pkgname);
					workerInfo.picture = resid;
				}
				
			}
		});
		
		// The file element sets two fields: the raw resource id resolved from the name, and
		// filename set to that same name. A later filename element overwrites filename, because
		// serialize writes filename after file, so its listener runs second.
		file.setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
				if(body != null)
				{
					// Sound names are looked up among raw resources, not drawables.
					int resid = res.getIdentifier(body, "raw", pkgname);
					workerInfo.sound = resid;
					workerInfo.filename = body;
				}
			}
		});
		
		filename.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				if(body != null) {
					workerInfo.filename = body;
				}
				
			}			
		});
		
		description.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				if(body != null) {
					workerInfo.description = body;
				}
				
			}
		});
		
		uid.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				if(body != null) {
					workerInfo.uuid = body;
				}
			}			
		});
		
		focusX.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				if(body != null && body.length() > 0)
				{
				}
				// The text is parsed as a double, e.g. 0.25 gives 0.25.
				workerInfo.focusX = Double.valueOf(body);
			}
		});

		focusY.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				if(body != null && body.length() > 0)
				{
				}
				workerInfo.focusY = Double.valueOf(body);
			}
		});
		
		// Position, volume, radius, pitch and speed go through SoundInfo setters rather than
		// direct field writes, each parsed with Float.valueOf, e.g. 1.5 passes 1.5f.
		xpos.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				if(body != null && body.length() > 0)
				{
				}
				workerInfo.setXPos(Float.valueOf(body));
			}
		});
		
		ypos.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				if(body != null && body.length() > 0)
				{
				}
				workerInfo.setYPos(Float.valueOf(body));
			}
		});
		
		zpos.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				if(body != null && body.length() > 0)
				{
				}
				workerInfo.setZPos(Float.valueOf(body));
			}
		});
		
		volume.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				if(body != null && body.length() > 0)
				{
				}
				workerInfo.setVolume(Float.valueOf(body));
			}
		});
		
		radius.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				if(body != null && body.length() > 0)
				{
				}
				workerInfo.setRadius(Float.valueOf(body));
			}
		});
		
		pitch.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				if(body != null && body.length() > 0)
				{
				}
				workerInfo.setPitch(Float.valueOf(body));
			}
		});
		
		speed.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				if(body != null && body.length() > 0)
				{
				}
				workerInfo.setSpeed(Float.valueOf(body));
			}
		});
		
		InputStream is;
		
		try {
			is = res.openRawResource(ResourceID);
			// Parsing runs synchronously, so every listener above has fired by the time Xml.parse
			// returns and list is complete on success.
			Xml.parse(is, Xml.Encoding.UTF_8, root.getContentHandler());
			
		} catch (IOException e) {
			Log.d(LOG_TAG, "IOException parsing xml file: " + e.getMessage());
		} catch (SAXException e) {
			Log.d(LOG_TAG, "SAXException parsing xml file: " + e.getMessage());
		}
		
		return list;
		
	}
	
	/**
	 * Reads the private app file fileName plus .xml, whose root element must be named fileName
	 * itself. writeXML derives its root tag from the file name in the same way. Unlike the
	 * resource version, it reads favorite but no position, volume, pitch, speed or radius
	 * elements, so those fields keep whatever a new SoundInfo starts with.
	 */
	public static ArrayList<SoundInfo> parse(final Context c, String fileName)
	{
		final Resources res = c.getResources();
		final String pkgname = c.getPackageName();
		final RootElement root = new RootElement(fileName);
		final Element sound = root.getChild(TAG_SOUNDINFO);
		final ArrayList<SoundInfo> list = new ArrayList<SoundInfo>();
		
		sound.setElementListener(new ElementListener() {
			public void start(Attributes attr) {
				workerInfo = new SoundInfo();
			}
		
			public void end() {
				if(workerInfo != null) {
					list.add(workerInfo);
				}
				workerInfo = null;
			}
		});
		
		final Element label 	= sound.getChild(TAG_LABEL);
		final Element thumb 	= sound.getChild(TAG_ICON);
		final Element photo 	= sound.getChild(TAG_PHOTO);
		final Element file  	= sound.getChild(TAG_SOUND);	
		final Element favorite	= sound.getChild(TAG_FAVORITE);
		final Element filename	= sound.getChild(TAG_FILENAME);
		final Element description = sound.getChild(TAG_DESCRIPTION);
		final Element uid 		= sound.getChild(TAG_UID);
		final Element focusX	= sound.getChild(TAG_FOCUSX);
		final Element focusY	= sound.getChild(TAG_FOCUSY);
		
		label.setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
				workerInfo.label = body;
			}
		});
		
		// Here the text goes straight to getIdentifier without a null check; an unknown name
		// yields id 0.
		thumb.setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
				int resid = res.getIdentifier(body, "drawable", pkgname);
				workerInfo.icon = resid;
			}
		});
		
		photo.setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
				int resid = res.getIdentifier(body, "drawable", pkgname);
				workerInfo.picture = resid;
			}
		});
		
		file.setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
				int resid = res.getIdentifier(body, "raw", pkgname);
				workerInfo.sound = resid;
				workerInfo.filename = body;
			}
		});
		
		favorite.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				// parseBoolean gives true only for the text true in any letter case; any other
				// text, including empty, gives false.
				boolean favorite = Boolean.parseBoolean(body);
				workerInfo.favorite = favorite;
			}			
		});
		
		filename.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				if(body != null) {
					workerInfo.filename = body;
				}
			}			
		});
		
		description.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				if(body != null) {
					workerInfo.description = body;
				}
			}
		});
		
		uid.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				if(body != null) {
					workerInfo.uuid = body;
				}
				
			}			
		});
		
		focusX.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				if(body != null && body.length() > 0)
				{
				}
				workerInfo.focusX = Double.valueOf(body);
			}
		});
		
		focusY.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				if(body != null && body.length() > 0)
				{
				}
				workerInfo.focusY = Double.valueOf(body);
			}
		});
		
		try {
			FileInputStream fis = c.openFileInput(fileName + ".xml");
			Xml.parse(fis, Xml.Encoding.UTF_8, root.getContentHandler());
		} catch (FileNotFoundException e) {
			Log.w(LOG_TAG, "File not found.");
			writeXML(c, fileName + ".xml", null);
		} catch (IOException e) {
			Log.w(LOG_TAG, "Error reading xml file. " + e.getMessage());
		} catch (SAXException e) {
			Log.w(LOG_TAG, "Error reading xml file. " + e.getMessage());
		}
		
		return list;
	}
	
	/**
	 * Writes the list to the private file filename, replacing any earlier content, with a root tag
	 * made from filename without .xml. A null list is written as an empty one. Errors are logged
	 * and not thrown, so callers get no sign of failure.
	 */
	public static void writeXML(Context c, String filename, ArrayList<SoundInfo> list) {
		try {
			if(list == null) {
				list = new ArrayList<SoundInfo>();
			}
			
			// Sorts the caller's list in place by SoundInfo's natural ordering, so entries are
			// stored sorted and the caller sees the reordering too.
			Collections.sort(list);
			
			FileOutputStream fos = c.openFileOutput(filename, Context.MODE_PRIVATE);
			// replace removes every .xml in the name, e.g. favorites.xml gives the tag favorites,
			// which is the root name parse(Context, String) expects when called with favorites.
			String tagName = filename.replace(".xml", "");
			String serialized = serialize(c, list, tagName);
			// getBytes uses the platform default charset, which is UTF-8 on Android and matches
			// the encoding declared in the XML header.
			fos.write(serialized.getBytes());
			fos.close();
		} catch (FileNotFoundException e) {
			Log.e(LOG_TAG, "Unable to save file. " + e.getMessage());
		} catch (IOException e) {
			Log.e(LOG_TAG, "Unable to read file. " + e.getMessage());
		} catch (NullPointerException e){
			Log.e(LOG_TAG, "Unable to read or write file." + e.getMessage());
		}
	}
	
	/**
	 * Same steps as writeXML for scenes, except the list is not sorted, so scenes keep the
	 * caller's order.
	 */
	public static void writeSoundScenes(Context c, String filename, ArrayList<SoundScene> list) {
		
		try {
			if(list == null) {
				list = new ArrayList<SoundScene>();
			}
			
			FileOutputStream fos = c.openFileOutput(filename, Context.MODE_PRIVATE);
			String tagName = filename.replace(".xml", "");
			String serialized = serializeSoundScenes(c, list, tagName);
			fos.write(serialized.getBytes());
			fos.close();
			
		} catch (FileNotFoundException e) {
			Log.e(LOG_TAG, "Unable to save file. " + e.getMessage());
		} catch (IOException e) {
			Log.e(LOG_TAG, "Unable to read file. " + e.getMessage());
		} catch (NullPointerException e){
			Log.e(LOG_TAG, "Unable to read or write file." + e.getMessage());
		}
	}
	
	/**
	 * Builds the XML text in memory. The XmlSerializer and the explicit bw.newLine calls both
	 * write into the same BufferedWriter; the newlines fall between tags, never inside element
	 * text, so they only lay out the file.
	 */
	private static String serialize(Context c, ArrayList<SoundInfo> list, String tagName)
	{

		StringWriter sw = new StringWriter();
		BufferedWriter bw = new BufferedWriter(sw);
		XmlSerializer serializer = Xml.newSerializer();
		Resources res = c.getResources();
		try {
			serializer.setOutput(bw);
			// Passing true for standalone adds standalone='yes' to the XML declaration.
			serializer.startDocument("UTF-8", true);
			bw.newLine();
			serializer.startTag("", tagName);
			bw.newLine();
			if(list != null)
			{
				for(SoundInfo info : list)
				{
					serializer.startTag("", SoundParser.TAG_SOUNDINFO);
					bw.newLine();          
					serializer.startTag("", SoundParser.TAG_UID);
					// Missing strings become empty elements rather than absent ones, so every
					// entry carries the same set of tags.
					if(info.uuid != null)
						serializer.text(info.uuid);
					serializer.endTag("", SoundParser.TAG_UID);
					bw.newLine();
					serializer.startTag("", SoundParser.TAG_LABEL);
					serializer.text(info.label);
					serializer.endTag("", SoundParser.TAG_LABEL);
					bw.newLine();
					serializer.startTag("", SoundParser.TAG_ICON);
					// Resource ids are stored as entry names, so the value stays valid when ids
					// change between builds. For example, the id of R.drawable.bird_icon is
					// written as bird_icon, and parse turns that name back into an id. An id of 0
					// leaves the element empty.
					if(info.icon > 0) {
						String name = res.getResourceEntryName(info.icon);
						serializer.text(name);
					}
					serializer.endTag("", SoundParser.TAG_ICON);
					bw.newLine();
					serializer.startTag("", SoundParser.TAG_PHOTO);
					if(info.picture > 0) {
						String name = res.getResourceEntryName(info.picture);
						serializer.text(name);
					}
					serializer.endTag("", SoundParser.TAG_PHOTO);
					bw.newLine();
					serializer.startTag("", SoundParser.TAG_SOUND);
					if(info.sound > 0){
						String name = res.getResourceEntryName(info.sound);
						serializer.text(name);
					}
					serializer.endTag("", SoundParser.TAG_SOUND);
					bw.newLine();
					serializer.startTag("", SoundParser.TAG_FAVORITE);
					// Booleans and numbers are written with String.valueOf, giving forms such as
					// true, 0.5 or 1.0, which parseBoolean, Double.valueOf and Float.valueOf read
					// back.
					serializer.text(String.valueOf(info.favorite));
					serializer.endTag("", SoundParser.TAG_FAVORITE);
					bw.newLine();
					serializer.startTag("", SoundParser.TAG_FILENAME);
					if(info.filename != null)
						serializer.text(info.filename);
					serializer.endTag("", SoundParser.TAG_FILENAME);
					bw.newLine();
					serializer.startTag("", SoundParser.TAG_DESCRIPTION);
					if(info.description != null)
						serializer.text(info.description);
					serializer.endTag("", SoundParser.TAG_DESCRIPTION);
					bw.newLine();
					serializer.startTag("", SoundParser.TAG_FOCUSX);
					serializer.text(String.valueOf(info.focusX));
					serializer.endTag("", SoundParser.TAG_FOCUSX);
					bw.newLine();
					serializer.startTag("", SoundParser.TAG_FOCUSY);
					serializer.text(String.valueOf(info.focusY));
					serializer.endTag("", SoundParser.TAG_FOCUSY);
					bw.newLine();
					
					//Write the properties
					serializer.startTag("", SoundParser.TAG_XPOS);
					// These values are read through getters, matching the setters the resource
					// reader calls; parse(Context, String) does not read them back.
					serializer.text(String.valueOf(info.getXPos()));
					serializer.endTag("", SoundParser.TAG_XPOS);
					bw.newLine();
					
					serializer.startTag("", SoundParser.TAG_YPOS);
					serializer.text(String.valueOf(info.getYPos()));
					serializer.endTag("", SoundParser.TAG_YPOS);
					bw.newLine();
					
					serializer.startTag("", SoundParser.TAG_ZPOS);
					serializer.text(String.valueOf(info.getZPos()));
					serializer.endTag("", SoundParser.TAG_ZPOS);
					bw.newLine();
					
					serializer.startTag("", SoundParser.TAG_VOLUME);
					serializer.text(String.valueOf(info.getVolume()));
					serializer.endTag("", SoundParser.TAG_VOLUME);
					bw.newLine();
					
					serializer.startTag("", SoundParser.TAG_PITCH);
					serializer.text(String.valueOf(info.getPitch()));
					serializer.endTag("", SoundParser.TAG_PITCH);
					bw.newLine();
					
					serializer.startTag("", SoundParser.TAG_SPEED);
					serializer.text(String.valueOf(info.getSpeed()));
					serializer.endTag("", SoundParser.TAG_SPEED);
					bw.newLine();
					
					serializer.startTag("", SoundParser.TAG_RADIUS);
					serializer.text(String.valueOf(info.getRadius()));
					serializer.endTag("", SoundParser.TAG_RADIUS);
					bw.newLine();

					
					serializer.endTag("", SoundParser.TAG_SOUNDINFO);
					bw.newLine();
					bw.newLine();
				}
			}
			// endDocument closes every tag still open, including the root tag opened above, and
			// flushes output through bw into sw. If an exception is logged before this point, the
			// returned string may hold only part of the document.
			serializer.endDocument();

		}
		catch (IllegalArgumentException e) {
			Log.e(LOG_TAG, "Error serializing sound info.(IllegalArgument) " + e.getMessage());
		}
		catch (IllegalStateException e) 
		{
			Log.e(LOG_TAG, "Error serializing sound info. (StateException) " + e.getMessage());
		}
		catch (IOException e)
		{
			Log.e(LOG_TAG, "Error serializing sound info. (IO) " + e.getMessage());
		}
		catch (NullPointerException e) 
		{
			Log.e(LOG_TAG, "Error serializing sound info. (NullPointer) " + e.getMessage());
		}
		
		
		// The string is returned even after a logged error, so writeXML stores whatever was
		// produced.
		return sw.toString();
		
	}
	
	/**
	 * Same layout as serialize with one more level. Each scene becomes a soundScene holding uid,
	 * contentType, favorite, icon, picture and a soundArray of soundinfo entries with the same
	 * children serialize writes.
	 */
	private static String serializeSoundScenes(Context c, ArrayList<SoundScene> list, String tagName) 
	{
		StringWriter sw = new StringWriter();
		BufferedWriter bw = new BufferedWriter(sw);
		XmlSerializer serializer = Xml.newSerializer();
		Resources res = c.getResources();
		
		try {
			serializer.setOutput(bw);
			serializer.startDocument("UTF-8", true);
			bw.newLine();
			serializer.startTag("", tagName);
			bw.newLine();
			bw.newLine();
			if (list != null) {
				for (SoundScene scene : list) {
					serializer.startTag("", TAG_SCENE);
					bw.newLine();
					serializer.startTag("", TAG_UID);
					serializer.text(scene.getUUID());
					serializer.endTag("", TAG_UID);
					bw.newLine();
					serializer.startTag("", TAG_CONTENT_TYPE);
					serializer.text(String.valueOf(scene.getContentType()));
					serializer.endTag("", TAG_CONTENT_TYPE);
					bw.newLine();
					serializer.startTag("", TAG_FAVORITE);
					serializer.text(String.valueOf(scene.isFavorite()));
					serializer.endTag("", TAG_FAVORITE);
					bw.newLine();
					
					serializer.startTag("", TAG_ICON);
					// As in serialize, thumbnail and image ids are stored as resource entry names,
					// and an id of 0 leaves the element empty.
					if(scene.getDefaultThumbnail() > 0) {
						String name = res.getResourceEntryName(scene.getDefaultThumbnail());
						serializer.text(name);
					}
					serializer.endTag("", TAG_ICON);
					bw.newLine();
					
					serializer.startTag("", TAG_PHOTO);
					if(scene.getDefaultImage() > 0) {
						String name = res.getResourceEntryName(scene.getDefaultImage());
						serializer.text(name);
					}
					serializer.endTag("", TAG_PHOTO);
					bw.newLine();
					
					serializer.startTag("", TAG_SOUNDS);
					bw.newLine();
					
					// Sounds are written in the order getAllSounds returns them; unlike writeXML,
					// nothing sorts them here.
					for (SoundInfo info : scene.getAllSounds()) {
						serializer.startTag("", SoundParser.TAG_SOUNDINFO);
						bw.newLine();
				
						serializer.startTag("", SoundParser.TAG_UID);
						if (info.uuid != null)
							serializer.text(info.uuid);
						serializer.endTag("", SoundParser.TAG_UID);
						bw.newLine();
						
						serializer.startTag("", SoundParser.TAG_LABEL);
						serializer.text(info.label);
						serializer.endTag("", SoundParser.TAG_LABEL);
						bw.newLine();
						
						serializer.startTag("", SoundParser.TAG_ICON);
						if (info.icon > 0) {
							String name = res.getResourceEntryName(info.icon);
							serializer.text(name);
						}
						serializer.endTag("", SoundParser.TAG_ICON);
						bw.newLine();
						serializer.startTag("", SoundParser.TAG_PHOTO);
						if (info.picture > 0) {
							String name = res.getResourceEntryName(info.picture);
							serializer.text(name);
						}
						serializer.endTag("", SoundParser.TAG_PHOTO);
						bw.newLine();
						serializer.startTag("", SoundParser.TAG_SOUND);
						if (info.sound > 0) {
							String name = res.getResourceEntryName(info.sound);
							serializer.text(name);
						}
						serializer.endTag("", SoundParser.TAG_SOUND);
						bw.newLine();
						serializer.startTag("", SoundParser.TAG_FAVORITE);
						serializer.text(String.valueOf(info.favorite));
						serializer.endTag("", SoundParser.TAG_FAVORITE);
						bw.newLine();
						serializer.startTag("", SoundParser.TAG_FILENAME);
						if (info.filename != null)
							serializer.text(info.filename);
						serializer.endTag("", SoundParser.TAG_FILENAME);
						bw.newLine();
						serializer.startTag("", SoundParser.TAG_DESCRIPTION);
						if (info.description != null)
							serializer.text(info.description);
						serializer.endTag("", SoundParser.TAG_DESCRIPTION);
						bw.newLine();
						serializer.startTag("", SoundParser.TAG_FOCUSX);
						serializer.text(String.valueOf(info.focusX));
						serializer.endTag("", SoundParser.TAG_FOCUSX);
						bw.newLine();
						serializer.startTag("", SoundParser.TAG_FOCUSY);
						serializer.text(String.valueOf(info.focusY));
						serializer.endTag("", SoundParser.TAG_FOCUSY);
						bw.newLine();

						// Write the properties
						serializer.startTag("", SoundParser.TAG_XPOS);
						serializer.text(String.valueOf(info.getXPos()));
						serializer.endTag("", SoundParser.TAG_XPOS);
						bw.newLine();

						serializer.startTag("", SoundParser.TAG_YPOS);
						serializer.text(String.valueOf(info.getYPos()));
						serializer.endTag("", SoundParser.TAG_YPOS);
						bw.newLine();

						serializer.startTag("", SoundParser.TAG_ZPOS);
						serializer.text(String.valueOf(info.getZPos()));
						serializer.endTag("", SoundParser.TAG_ZPOS);
						bw.newLine();

						serializer.startTag("", SoundParser.TAG_VOLUME);
						serializer.text(String.valueOf(info.getVolume()));
						serializer.endTag("", SoundParser.TAG_VOLUME);
						bw.newLine();

						serializer.startTag("", SoundParser.TAG_PITCH);
						serializer.text(String.valueOf(info.getPitch()));
						serializer.endTag("", SoundParser.TAG_PITCH);
						bw.newLine();

						serializer.startTag("", SoundParser.TAG_SPEED);
						serializer.text(String.valueOf(info.getSpeed()));
						serializer.endTag("", SoundParser.TAG_SPEED);
						bw.newLine();

						serializer.startTag("", SoundParser.TAG_RADIUS);
						serializer.text(String.valueOf(info.getRadius()));
						serializer.endTag("", SoundParser.TAG_RADIUS);
						bw.newLine();

						serializer.endTag("", SoundParser.TAG_SOUNDINFO);
						bw.newLine();
					}
					
					serializer.endTag("", TAG_SOUNDS);
					bw.newLine();
					serializer.endTag("", TAG_SCENE);
					bw.newLine();
					bw.newLine();
				}
				
				bw.newLine();
				// The root tag is closed explicitly here; endDocument then flushes the output into
				// sw.
				serializer.endTag("", tagName);
				serializer.endDocument();
			}
			
		} catch (IllegalArgumentException e) {
			Log.e(LOG_TAG, "Error serializing sound info.(IllegalArgument) " + e.getMessage());
		} catch (IllegalStateException e) {
			Log.e(LOG_TAG, "Error serializing sound info. (StateException) " + e.getMessage());
		} catch (IOException e) {
			Log.e(LOG_TAG, "Error serializing sound info. (IO) " + e.getMessage());
		} catch (NullPointerException e) {
			Log.e(LOG_TAG, "Error serializing sound info. (NullPointer) " + e.getMessage());
		}
		
		return sw.toString();
	}
	
	
	/**
	 * Reads scenes from a raw resource through SoundSceneHandler, which receives the SAX events
	 * and collects the scenes. Any exception is logged, and the method returns a new empty list
	 * instead of the handler's result.
	 */
	public static ArrayList<SoundScene> parseSoundScenes(Context context, int rawResource) {

		ArrayList<SoundScene> scenes = null;
		
		try {
	  		
	  		SAXParserFactory factory = SAXParserFactory.newInstance();
	  		// With namespace processing off and namespace-prefixes on, the reader reports each
	  		// element by its qualified name as written in the file, prefix included.
	  		factory.setFeature("http://xml.org/sax/features/namespaces", false);
	  		factory.setFeature("http://xml.org/sax/features/namespace-prefixes", true);
	  		
			SAXParser parser = factory.newSAXParser();
	  		XMLReader reader = parser.getXMLReader();
	  		
	  		SoundSceneHandler handler = new SoundSceneHandler(context);
	  		reader.setContentHandler(handler);
	  		
	  		Resources res = context.getResources();
	  		InputStream is = res.openRawResource(rawResource);
	  		InputSource source = new InputSource(is);
	  		reader.parse(source);
	  		
	  		scenes = handler.getSoundScenes();
	  		
	  	} catch (Exception e) {
	  		Log.w(LOG_TAG, "Exception while parsing property list: " + e.getMessage());
	  		scenes = new ArrayList<SoundScene>();
	  	}
		
		return scenes;
	}
	
	/**
	 * Same as the resource version but reads the private file fileName plus .xml. A missing file
	 * throws FileNotFoundException, which is caught and yields an empty list; unlike
	 * parse(Context, String), no file is created.
	 */
	public static ArrayList<SoundScene> parseSoundScenes(Context context, String fileName) {
		
		ArrayList<SoundScene> scenes = null;
		
		try {
	  		
	  		SAXParserFactory factory = SAXParserFactory.newInstance();
	  		factory.setFeature("http://xml.org/sax/features/namespaces", false);
	  		factory.setFeature("http://xml.org/sax/features/namespace-prefixes", true);
	  		
			SAXParser parser = factory.newSAXParser();
	  		XMLReader reader = parser.getXMLReader();
	  		
	  		SoundSceneHandler handler = new SoundSceneHandler(context);
	  		reader.setContentHandler(handler);
	  		
	  		FileInputStream is = context.openFileInput(fileName + ".xml");
	  		InputSource source = new InputSource(is);
	  		reader.parse(source);
	  		
	  		scenes = handler.getSoundScenes();
	  		
	  	} catch (Exception e) {
	  		Log.w(LOG_TAG, "Exception while parsing sound scenes list: " + e.getMessage());
	  		scenes = new ArrayList<SoundScene>();
	  	}
		
		return scenes;
	}
	
	/**
	 * Parses one scene from the file at the given path with PropertyListHandler. On any exception
	 * it logs and returns null, so callers must check the result.
	 */
	public static SoundScene parsePropertyList(Context context, File fileName) {
		
		SoundScene scene = null;
		
		try {
	  		
	  		SAXParserFactory factory = SAXParserFactory.newInstance();
	  		factory.setFeature("http://xml.org/sax/features/namespaces", false);
	  		factory.setFeature("http://xml.org/sax/features/namespace-prefixes", true);
	  		
			SAXParser parser = factory.newSAXParser();
	  		XMLReader reader = parser.getXMLReader();
	  		
	  		PropertyListHandler handler = new PropertyListHandler(context);
	  		reader.setContentHandler(handler);
	  		
	  		FileInputStream is = new FileInputStream(fileName);
	  		InputSource source = new InputSource(is);
	  		reader.parse(source);
	  		
	  		scene = handler.getSoundScene();
	  		
	  	} catch (Exception e) {
	  		Log.w(LOG_TAG, "Exception while parsing property list: " + e.getMessage());
	  		scene = null;
	  	}
		
		return scene;
	}
	
}

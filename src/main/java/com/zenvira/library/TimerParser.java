/*
 * Saves a list of Event objects to a private app file as XML and reads such a file back into a
 * list. writeXML sorts the list and has serialize build the whole document in memory, then writes
 * its bytes in one go. parseTimerList streams a file through a SAX reader, and a TimerEventHandler
 * collects the events from it. Each event becomes an element with one child per field, plus an
 * extras element with one child per Bundle key. Both public methods log failures instead of
 * throwing them.
 */
package com.zenvira.library;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.util.Xml;

import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xmlpull.v1.XmlSerializer;

public class TimerParser {
	public static final String LOG_TAG = "TimerParser";
	
	/**
	 * Element names that serialize writes for each event's fields.
	 */
	public static final String TAG_UUID = "uid";
	public static final String TAG_NAME = "name";
	public static final String TAG_TAG = "tag";
	public static final String TAG_COUNTDOWN = "countdown";
	public static final String TAG_PREALERT = "preAlert";
	public static final String TAG_POSTALERT = "postAlert";
	public static final String TAG_DESCRIPTIONOVERRIDE = "descriptionOverride";
	public static final String TAG_ADDTOSCHEDULER = "addToScheduler";
	public static final String TAG_SNOOZE = "snoozeEvent";
	public static final String TAG_REPEATSCHEDULE = "repeatSchedule";
	public static final String TAG_EXTRAS = "extras";
	public static final String TAG_EVENT = "event";
	public static final String TAG_HOUR = "hour";
	public static final String TAG_MINUTE = "minute";
	
	/**
	 * Errors are only logged, so a caller cannot tell whether the file was written.
	 */
	public static void writeXML(Context context, String filename, ArrayList<Event> events) {
		try {
			// A null list still produces a file, holding only an empty root element.
			if (events == null) {
				events = new ArrayList<Event>();
			}
			
			// Sorts the caller's own list in place by Event's natural order, so the file holds
			// events in sorted order and the caller's list is reordered too.
			Collections.sort(events);
			
			// MODE_PRIVATE replaces any existing file of this name. For example, filename "alarms"
			// opens "alarms.xml".
			FileOutputStream fos  = context.openFileOutput(filename+".xml", Context.MODE_PRIVATE);
			
			// The root element is named after the filename without ".xml", so "alarms" gives a
			// root of <alarms>.
			String tag = filename.replace(".xml", "");
			String xmlString = serialize(context, events, tag);
			
			try {
				fos.write(xmlString.getBytes());
			} finally {
				fos.close();
			}
		} catch (FileNotFoundException e) {
			Log.e(LOG_TAG, "Unable to save file. "+e.getMessage());
		} catch (IOException e) {
			Log.e(LOG_TAG, "Unable to read file. "+e.getMessage());
		} catch(NullPointerException e) {
			Log.e(LOG_TAG, "Unable to read or write file."+e.getMessage());
		}
	}
	
	/**
	 * Builds the document in a StringWriter. The newLine calls go to the same BufferedWriter the
	 * serializer writes to, which puts line breaks between elements.
	 */
	private static String serialize(Context context, ArrayList<Event> events, String tag) {
		StringWriter writer = new StringWriter();
		BufferedWriter bufWriter = new BufferedWriter(writer);
		XmlSerializer xml = Xml.newSerializer();
		
		try {
			xml.setOutput(bufWriter);
			xml.startDocument("UTF-8", true);
			bufWriter.newLine();
			
			xml.startTag("", tag);
			bufWriter.newLine();
			
			if (events != null) {
				for (Event event : events) {
					xml.startTag("", TAG_EVENT);
					bufWriter.newLine();
					
					xml.startTag("", TAG_UUID);
					xml.text(event.getUUID());
					xml.endTag("", TAG_UUID);
					bufWriter.newLine();
					
					xml.startTag("", TAG_NAME);
					xml.text(event.getName());
					xml.endTag("", TAG_NAME);
					bufWriter.newLine();
					
					xml.startTag("", TAG_TAG);
					xml.text(String.valueOf(event.getTag()));
					xml.endTag("", TAG_TAG);
					bufWriter.newLine();
					
					xml.startTag("", TAG_HOUR);
					xml.text(String.valueOf(event.getHour()));
					xml.endTag("", TAG_HOUR);
					bufWriter.newLine();
		
					xml.startTag("", TAG_MINUTE);
					xml.text(String.valueOf(event.getMinute()));
					xml.endTag("", TAG_MINUTE);
					bufWriter.newLine();
					
					xml.startTag("", TAG_COUNTDOWN);
					xml.text(String.valueOf(event.getCountdown()));
					xml.endTag("", TAG_COUNTDOWN);
					bufWriter.newLine();
					
					xml.startTag("", TAG_POSTALERT);
					xml.text(String.valueOf(event.getPostAlert()));
					xml.endTag("", TAG_POSTALERT);
					bufWriter.newLine();
					
					xml.startTag("", TAG_PREALERT);
					xml.text(String.valueOf(event.getPreAlert()));
					xml.endTag("", TAG_PREALERT);
					bufWriter.newLine();
					
					xml.startTag("", TAG_DESCRIPTIONOVERRIDE);
					String desc = event.getDescriptionOverride();
					// A null description is written as an empty element.
					xml.text(desc == null ? "" : desc);
					xml.endTag("", TAG_DESCRIPTIONOVERRIDE);
					bufWriter.newLine();
					
					xml.startTag("", TAG_ADDTOSCHEDULER);
					// Boolean fields are written as "true" or "false".
					xml.text(String.valueOf(event.shouldAddToScheduler()));
					xml.endTag("", TAG_ADDTOSCHEDULER);
					bufWriter.newLine();
					
					xml.startTag("", TAG_SNOOZE);
					xml.text(String.valueOf(event.isSnoozeEvent()));
					xml.endTag("", TAG_SNOOZE);
					bufWriter.newLine();
					
					xml.startTag("", TAG_REPEATSCHEDULE);
					xml.text(String.valueOf(event.getRepeatSchedule()));
					xml.endTag("", TAG_REPEATSCHEDULE);
					bufWriter.newLine();
			
					xml.startTag("", TAG_EXTRAS);
					
					// Each Bundle key is used directly as an element name inside extras.
					Bundle bun = event.getBundle();
					Set<String> keys = bun.keySet();
					for (String key : keys) {
						bufWriter.newLine();
						xml.startTag("", key);
						// Only the string form of each value is kept, so its type is lost. A null
						// value is written as the text "null".
						xml.text(String.valueOf(bun.get(key)));
						xml.endTag("", key);
					}
					
					bufWriter.newLine();
					xml.endTag("", TAG_EXTRAS);
					bufWriter.newLine();
					
					xml.endTag("", TAG_EVENT);
					bufWriter.newLine();
					// The second line break leaves a blank line between events.
					bufWriter.newLine();
				}
			}
			
			// endDocument closes any open tags and flushes the serializer through bufWriter into
			// the StringWriter. Without it, buffered text may never reach writer.
			xml.endDocument();		
		} catch(IllegalArgumentException e) {
			Log.e(LOG_TAG, "Error serializing Event info ."+"(IllegalArgument) "+e.getMessage());
		} catch(IllegalStateException e) {
			Log.e(LOG_TAG, "Error serializing Event info. "+"(StateException) "+e.getMessage());
		} catch(IOException e) {
			Log.e(LOG_TAG, "Error serializing Event info. "+"(IO) "+e.getMessage());
		} catch(NullPointerException e) {
			Log.e(LOG_TAG, "Error serializing Event info. "+"(NullPointer) "+e.getMessage());
		}
		
		return writer.toString();
	}

	/**
	 * Opens filename exactly as given, unlike writeXML, which appends ".xml". A list saved as
	 * "alarms" must therefore be read as "alarms.xml". Returns null rather than an empty list when
	 * the file is missing or any parse step throws.
	 */
	public static ArrayList<Event> parseTimerList(Context context, String filename) {
		ArrayList<Event> events = null;
		
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			// With namespace processing off and prefixes reported, the handler gets each element
			// name as it is written in the file, such as "countdown".
			spf.setFeature("http://xml.org/sax/features/namespaces", false);
			spf.setFeature("http://xml.org/sax/features/namespace-prefixes", true);
			SAXParser sp = spf.newSAXParser();
			
			XMLReader xr = sp.getXMLReader();
			TimerEventHandler eventHandler = new TimerEventHandler();
			xr.setContentHandler(eventHandler);
			
			FileInputStream fis = context.openFileInput(filename);
			try {
				xr.parse(new InputSource(fis));
			} finally {
				fis.close();
			}
			// Reached only after a full parse that did not throw.
			events = eventHandler.getTimerEvents();
		} catch(Exception e) {
			Log.w(LOG_TAG, "Exception while parsing timer list: " + e.getMessage()); 
		}
		
		return events;
	}
}

/*
 * Reads and writes timer events in app-private files. loadPropertyList and savePropertyList use
 * property-list files through the plist library, converting each Event to and from an NSDictionary
 * inside a root NSArray. The deprecated parseTimerList reads an XML layout through
 * TimerEventHandler and SAX. All file access happens while holding one static lock. Failures are
 * logged rather than thrown, so loaders return an empty or partial list and the saver leaves the
 * old file in place.
 */
package com.zenvira.whitenoise.library;

import android.content.Context;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;
import com.zenvira.library.Log;
import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.library.events.Event;
import com.zenvira.whitenoise.library.events.TimerEventHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import androidx.core.util.AtomicFile;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class TimerParser {
	
	public static final String LOG_TAG = "TimerParser";

    /**
     * Static, so every load and save in the process is serialized and a reader never sees a file
     * mid-write.
     */
    private static final Object TIMER_LOCK = new Object();

    /**
     * Loads a list of events from a property list file.
     * @param context
     * @param filename
     * @return
     */
    public static ArrayList<Event> loadPropertyList(Context context, String filename) {
        ArrayList<Event> list = new ArrayList<Event>();
        if (context == null || filename == null || filename.length() == 0) {
            Log.e(LOG_TAG, "Failed to load property list for timers. Invalid params.");
            return list;
        }

        // "timers" becomes "timers.plist", while "timers.plist" is left unchanged.
        if (!filename.endsWith(".plist")) {
            filename += ".plist";
        }

        try {
            Log.d(LOG_TAG, "Parsing plist file: " + filename);
            NSObject root;
            synchronized (TIMER_LOCK) {
                FileInputStream stream = context.openFileInput(filename);
                try {
                    // PropertyListParser works out the plist format from the stream's contents.
                    root = PropertyListParser.parse(stream);
                } finally {
                    Utils.tryCloseHandle(stream);
                }
            }

            // Any other root type yields an empty list.
            if (root instanceof NSArray) {
                NSArray array = (NSArray)root;
                for (int i=0;i<array.count();i++) {
                    NSObject indexed = array.objectAtIndex(i);
                    // Entries that are not dictionaries are skipped rather than failing the load.
                    if (indexed instanceof NSDictionary) {
                        NSDictionary dict = (NSDictionary)indexed;
                        Event event = new Event(dict);
                        list.add(event);
                    }
                }
            }
        } catch (Exception e) {
            // Events added before the failure stay in the returned list; a missing file throws
            // here and gives an empty list.
            Log.e(LOG_TAG, "Exception parsing timers: " + e.getMessage());
        }

        return list;
    }

    @Deprecated
	public static ArrayList<Event> parseTimerList(Context context, String fileName) {
		ArrayList<Event> events = new ArrayList<Event>();
        if (context == null || fileName == null || fileName.length() == 0) {
            Log.e(LOG_TAG, "Failed to load property list for timers. Invalid params.");
            return events;
        }
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			// With namespace processing off, the handler gets the full tag name in qName, which is
			// what it matches on.
			spf.setFeature("http://xml.org/sax/features/namespaces", false);
			spf.setFeature("http://xml.org/sax/features/namespace-prefixes", true);
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			TimerEventHandler handler = new TimerEventHandler();
			xr.setContentHandler(handler);
			
			// Parse the XML file
			InputStream stream = null;
            synchronized (TIMER_LOCK) {
                stream = context.openFileInput(fileName);
                try {
                    xr.parse(new InputSource(stream));
                } finally {
                    Utils.tryCloseHandle(stream);
                }
            }

            // Null only if the handler's startDocument never ran.
            ArrayList<Event> list = handler.getTimerEvents();
			if (list != null) {
				events.addAll(list);
			}

            // The full path is built only for the log message below.
            String path = context.getFilesDir().getAbsolutePath();
            path += File.separatorChar;
            path += fileName;
            Log.d(LOG_TAG, "Parsed " + events.size() + " timer events from " + path);
		} catch (Exception e) {
			// Events are copied only after a complete parse, so any exception during parsing
			// returns an empty list.
			Log.e(LOG_TAG, "Exception while parsing timer list: " + e.getMessage());
		}
		return events;
	}

    /**
     * Saves events to file using PropertyList.
     * @param context
     * @param filename
     * @param events
     */
    public static void savePropertyList(Context context, String filename, List<Event> events) {
        if (context == null || filename == null || filename.length() == 0 || events == null) {
            Log.e(LOG_TAG, "Invalid params. Unable to save property list for timers.");
            return;
        }

        if (!filename.endsWith(".plist")) {
            filename += ".plist";
        }

        // getFileStreamPath resolves to the directory that openFileInput reads from, so saving and
        // then loading with the same name round-trips.
        File file = context.getFileStreamPath(filename);
        // AtomicFile writes to a separate file and swaps it in on finishWrite; failWrite discards
        // that file and keeps the previous contents.
        AtomicFile writer = new AtomicFile(file);
        FileOutputStream file_stream = null;

        // The array is built outside the lock because it reads only the events list, not the file.
        NSArray array = new NSArray(events.size());
        for (int i=0;i<events.size();i++) {
            Event event = events.get(i);
            NSDictionary dict = event.getDictionary();
            array.setValue(i, dict);
        }

        synchronized (TIMER_LOCK) {
            try {
                file_stream = writer.startWrite();
                String xml = array.toXMLPropertyList();
                // getBytes uses the default charset, which is UTF-8 on Android.
                byte[] xmlBytes = xml.getBytes();
                // An empty XML string is treated as a failure, so an existing file is not replaced
                // by an empty one.
                if (xmlBytes.length > 0) {
                    file_stream.write(xmlBytes);
                    writer.finishWrite(file_stream);
                    Log.d(LOG_TAG, "Saved " + events.size() + " timers to " + file.getAbsolutePath() + " bytes= " + xmlBytes.length);
                } else {
                    Log.e(LOG_TAG, "Failed to save timers for " + filename + ". Invalid byte size.");
                    writer.failWrite(file_stream);
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "Exception saving timers: " + e.getMessage());
                writer.failWrite(file_stream);
            }
        }
    }
	
}

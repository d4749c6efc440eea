/*
 * Saves a list of Event objects to an XML file in the app's private file area, and reads such a
 * file back into Events. writeXML sorts the list and turns it into one XML string through
 * serialize. It then commits the bytes through an AtomicFile, so a failed write leaves the
 * previously saved file in place. parseTimerList runs the stored file through a SAX reader into a
 * TimerEventHandler and returns what that handler collected. Both public methods are static
 * synchronized on the class, so a save and a load never run at the same time within the process.
 */
package com.zenvira.whitenoisebase;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.util.AtomicFile;
import android.util.Xml;

import com.zenvira.library.Event;
import com.zenvira.library.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xmlpull.v1.XmlSerializer;

public class TimerParser
{

    public final static String LOG_TAG = "TimerParser";

    /**
     * Element names used per event by serialize; every event gets one child element for each of
     * these except TAG_EVENT, which is the wrapper itself.
     */
    public final static String TAG_EVENT = "event";
    public final static String TAG_UUID = "uid";
    public final static String TAG_NAME = "name";
    public final static String TAG_TAG = "tag";
    public final static String TAG_HOUR = "hour";
    public final static String TAG_MINUTE = "minute";
    public final static String TAG_COUNTDOWN = "countdown";
    public final static String TAG_POSTALERT = "postAlert";
    public final static String TAG_PREALERT = "preAlert";
    public final static String TAG_DESCRIPTIONOVERRIDE = "descriptionOverride";
    public final static String TAG_REPEATSCHEDULE = "repeatSchedule";
    public final static String TAG_EXTRAS = "extras";
    public final static String TAG_SNOOZE = "snoozeEvent";
    public final static String TAG_ADDTOSCHEDULER = "addToScheduler";

    /**
     * Static synchronized, so concurrent saves are applied one after another on the class lock
     * rather than interleaving writes to the same AtomicFile.
     */
    static synchronized public void writeXML(Context context, String filename, ArrayList<Event> events)
    {
        // A null list is saved as an empty one, so the file still gets a root element with no
        // events and replaces any older contents.
        if (events == null) events = new ArrayList<>();
        // The stored file is the given name plus ".xml" inside the app's files directory, e.g.
        // "timers" becomes files/timers.xml.
        File outFile = context.getFileStreamPath(filename + ".xml");
        AtomicFile atomicFile = new AtomicFile(outFile);

        FileOutputStream fos = null;

        try
        {
            // Sorts the caller's list in place, so the caller sees the new order after the save;
            // Event's natural ordering decides the order of elements in the file.
            Collections.sort(events);

            // The root element takes the file name with any ".xml" removed, so saving "timers"
            // writes a <timers> root.
            String tag = filename.replace(".xml", "");
            String result = serialize(context,events,tag);

            // Bytes go to AtomicFile's pending stream and replace the real file only when
            // finishWrite is reached.
            fos = atomicFile.startWrite();
            byte[] buffer = result.getBytes();
            // serialize returns an empty string only when it failed, because even an empty list
            // yields the XML declaration and root tag; a zero length therefore means nothing valid
            // to commit.
            if (buffer.length > 0)
            {
                fos.write(buffer);
                atomicFile.finishWrite(fos);
                Log.d(LOG_TAG,"Saved "  + events.size() + " timer events to " + outFile.getAbsolutePath() + " bytes= " + buffer.length);
            }
            else
            {
                Log.e(LOG_TAG,"Failed to save timers. Invalid byte size.");
                // failWrite abandons the pending write, leaving whatever file was last committed
                // untouched.
                atomicFile.failWrite(fos);
            }

        }
        catch (Exception e)
        {
            Log.e(LOG_TAG,"Exception saving timers: " + e.getMessage());
            // Any exception from sorting, serializing or writing lands here, so a save never
            // throws to the caller; failure shows only in the log.
            atomicFile.failWrite(fos);
        }
    }


    /**
     * Builds the whole document in memory in a StringWriter and returns it as a string, or "" if
     * serialization throws. The newlines are written straight to the underlying writer between
     * serializer calls, only to space the output out.
     */
    private static String serialize(Context context, ArrayList<Event> events, String tag)
    {
        StringWriter fw = new StringWriter();
        BufferedWriter writer = new BufferedWriter(fw, 8192);

        XmlSerializer serializer = Xml.newSerializer();
        try
        {
            serializer.setOutput(writer);

            // Write Root tag
            serializer.startDocument("UTF-8", true);
            writer.newLine();
            serializer.startTag("", tag);
            writer.newLine();

            // Not reached from writeXML, which replaces a null list with an empty one before
            // calling.
            if (events == null) return "";

            // Write all events inside
            for (Event event : events)
            {
                // Write a tag for the event
                serializer.startTag("", TAG_EVENT);
                writer.newLine();

                // Write the uuid
                serializer.startTag("", TAG_UUID);
                serializer.text(event.getUUID());
                serializer.endTag("", TAG_UUID);
                writer.newLine();

                // Write the name
                serializer.startTag("", TAG_NAME);
                serializer.text(event.getName());
                serializer.endTag("", TAG_NAME);
                writer.newLine();

                // Write the raw tag
                serializer.startTag("", TAG_TAG);
                serializer.text(String.valueOf(event.getTag()));
                serializer.endTag("", TAG_TAG);
                writer.newLine();

                // Write the hour
                serializer.startTag("", TAG_HOUR);
                serializer.text(String.valueOf(event.getHour()));
                serializer.endTag("", TAG_HOUR);
                writer.newLine();

                // Write the minutes
                serializer.startTag("", TAG_MINUTE);
                serializer.text(String.valueOf(event.getMinute()));
                serializer.endTag("", TAG_MINUTE);
                writer.newLine();

                // Write the count down
                serializer.startTag("", TAG_COUNTDOWN);
                serializer.text(String.valueOf(event.getCountdown()));
                serializer.endTag("", TAG_COUNTDOWN);
                writer.newLine();

                // Write the post alert
                serializer.startTag("", TAG_POSTALERT);
                serializer.text(String.valueOf(event.getPostAlert()));
                serializer.endTag("", TAG_POSTALERT);
                writer.newLine();

                // Write the pre alert
                serializer.startTag("", TAG_PREALERT);
                serializer.text(String.valueOf(event.getPreAlert()));
                serializer.endTag("", TAG_PREALERT);
                writer.newLine();

                // Write the description override string
                serializer.startTag("", TAG_DESCRIPTIONOVERRIDE);
                // A null override is written as empty text, so the element is present for every
                // event.
                String desc = event.getDescriptionOverride();
                if (desc == null) desc = "";
                serializer.text(desc);
                serializer.endTag("", TAG_DESCRIPTIONOVERRIDE);
                writer.newLine();

                // Write the add to scheduler flag
                serializer.startTag("", TAG_ADDTOSCHEDULER);
                serializer.text(String.valueOf(event.shouldAddToScheduler()));
                serializer.endTag("", TAG_ADDTOSCHEDULER);
                writer.newLine();

                // Write the is snooze event flag
                serializer.startTag("", TAG_SNOOZE);
                serializer.text(String.valueOf(event.isSnoozeEvent()));
                serializer.endTag("", TAG_SNOOZE);
                writer.newLine();

                // Write the repeat schedule value
                serializer.startTag("", TAG_REPEATSCHEDULE);
                serializer.text(String.valueOf(event.getRepeatSchedule()));
                serializer.endTag("", TAG_REPEATSCHEDULE);
                writer.newLine();

                // Write the extra bundle
                serializer.startTag("", TAG_EXTRAS);
                // Each Bundle key becomes its own child element named after the key, holding
                // String.valueOf of the value. The key must therefore be a legal XML element name,
                // and a null value is written as the text "null".
                Bundle extras = event.getBundle();
                Set<String> keys = extras.keySet();
                for (String key : keys)
                {
                    writer.newLine();
                    serializer.startTag("", key);
                    serializer.text(String.valueOf(extras.get(key)));
                    serializer.endTag("", key);
                }
                writer.newLine();
                serializer.endTag("", TAG_EXTRAS);
                writer.newLine();

                // End the event tag
                serializer.endTag("", TAG_EVENT);
                writer.newLine();
                writer.newLine();
            }

            // End the document, closing the root tag
            serializer.endDocument();
            // Only the StringWriter's text is returned; the BufferedWriter is not closed.
            String output = fw.toString();
            return output;
        }
        catch (Exception e)
        {
            Log.e(LOG_TAG,"Error serializing Event info: " + e.getMessage());
        }
        // Reached only after an exception; writeXML treats this empty result as a failed save.
        return "";
    }

    /**
     * Returns the events parsed from the named file, or null if opening or parsing throws. Shares
     * the class lock with writeXML, so it never reads a file that a save is midway through.
     */
    static synchronized public ArrayList<Event> parseTimerList(Context context, String filename)
    {
        ArrayList<Event> events = null;
        try
        {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            // With namespace handling off and prefixes reported, the handler receives element
            // names exactly as written, matching the prefix-free names serialize emits.
            spf.setFeature("http://xml.org/sax/features/namespaces", false);
            spf.setFeature("http://xml.org/sax/features/namespace-prefixes", true);
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            File filesDir = context.getFilesDir();
            // Used only in the log message below.
            String location = filesDir.getAbsolutePath() + File.separatorChar + filename;
            TimerEventHandler handler = new TimerEventHandler();
            xr.setContentHandler(handler);
            // Opens exactly the given name, with no ".xml" appended, so the caller passes the full
            // stored file name.
            FileInputStream fis = context.openFileInput(filename);
            try
            {
                xr.parse(new InputSource(fis));
            }
            finally
            {
                // Closed in finally so the file handle is released even when parsing throws.
                fis.close();
            }
            events = handler.getTimerEvents();
            Log.d(LOG_TAG,"Parsed " + events.size() + " timer events from " + location);
        }
        catch (Exception e)
        {
            Log.e(LOG_TAG,"Exception while parsing timer list: " + e.getMessage());
        }
        // Still null here if any step above threw, because the assignment from the handler happens
        // only after a successful parse.
        return events;
    }


}

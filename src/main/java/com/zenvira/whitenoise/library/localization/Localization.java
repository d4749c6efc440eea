/*
 * Turns sound, event and free-form keys into Android string resources, falling back to the item's
 * own text when no usable resource exists. Resource names are built from a prefix plus the item's
 * label, title, filename or event name, usually lowercased with spaces turned into underscores.
 * Every public method funnels into getLocalizedString, which resolves the name to an id through
 * the application context.
 */
package com.zenvira.whitenoise.library.localization;

import android.content.Context;

import com.zenvira.library.Log;
import com.zenvira.library.helpers.AppContext;
import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.common.WhiteNoiseDefs;
import com.zenvira.whitenoise.library.database.model.shared.WNSoundsData;
import com.zenvira.whitenoise.library.events.Event;

import java.util.Locale;

public class Localization
{
    public static final String TAG = "Localization";

    /**
     * A null or empty key skips the lookup and returns the fallback. Otherwise it returns the
     * resource named by key, or the fallback.
     */
    public static String str(String key, String fallback)
    {
        if (key == null || key.length() == 0)
            return fallback;

        return getLocalizedString(key, fallback);
    }

    /**
     * Alarms use the "alarm_title_" prefix and other sounds use "sound_"; for example, a non-alarm
     * label "Ocean Waves" gives "sound_ocean_waves". Only the non-alarm key is trimmed, so leading
     * spaces in an alarm label become underscores.
     */
    public static String label(WNSoundsData sound)
    {
        if (sound == null)
            return "";

        String name = sound.name;
        String result;
        // Type 4 sounds are alarms
        if (sound.type == WhiteNoiseDefs.ContentType.ALARM)
            result = getLocalizedString("alarm_title_" + sound.label().replace(" ", "_").toLowerCase(Locale.US), name);
        else
            result = getLocalizedString("sound_" +  sound.label().trim().replace(" ", "_").toLowerCase(Locale.US), name);

        return result;
    }

    /**
     * Alarms reuse label(); other sounds build the key from title() instead of label(), still
     * falling back to sound.name.
     */
    public static String title(WNSoundsData sound)
    {
        if (sound == null)
            return "";

        String result;
        if (sound.type == WhiteNoiseDefs.ContentType.ALARM)
            result = label(sound);
        else
            result = getLocalizedString("sound_" +  sound.title().trim().replace(" ", "_").toLowerCase(Locale.US), sound.name);
        return result;
    }

    public static String description(WNSoundsData sound)
    {
        if (sound == null)
            return "";

        // The filename is appended as is, without lowercasing or replacing spaces.
        return getLocalizedString("sound_description_" + sound.filename, sound.description);
    }

    public static String name(Event event)
    {
        if (event == null)
            return "";

        String name = event.getName();
        return getLocalizedString("event_" + name.trim().replace(" ", "_").toLowerCase(Locale.US), name);
    }

    /**
     * Gives the same result as title(), because title() also sends alarms to label().
     */
    public static String name(WNSoundsData sound)
    {
        if (sound == null)
            return "";

        String result;
        if (sound.type == WhiteNoiseDefs.ContentType.ALARM)
            result = label(sound);
        else
            result = title(sound);
        return result;
    }

    /**
     * Returns the fallback, which may be null, when there is no application context, when no
     * resource has that name (id 0), or when the resource is an empty string.
     */
    private static String getLocalizedString(String key, String fallback)
    {
        String result = null;

        Context ctx = AppContext.getApp();
        if(ctx == null) {
            Log.e(TAG, "Localization: AppContext cannot be null!");
            return fallback;
        }

        int id = Utils.getResourceIdentifier(ctx, key, "string");
        if (id != 0) {
            result = ctx.getString(id);
        }

        // If the result is empty for whatever reason then use the fallback value
        if (result == null || result.length() == 0)
            result = fallback;

        return result;
    }
}

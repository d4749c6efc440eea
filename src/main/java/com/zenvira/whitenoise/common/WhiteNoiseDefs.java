/*
 * Groups shared constants into nested holder classes. These cover event actions, states and
 * dictionary keys, photo sizes and extensions, sound types, content types, bit flags with test
 * helpers, category names, broadcast names, and the keys of stored data entries. Nearly all are
 * compile-time constants. The exceptions are Sound.SAMPLE_RATE and Sound.FILTER, which are mutable
 * statics shared by every reader.
 */
package com.zenvira.whitenoise.common;

public class WhiteNoiseDefs {
    
    /**
     * ACTION_, STATE_ and TAG_ values are separate numbering schemes that overlap: 1 is
     * ACTION_STOP, STATE_TRIGGERED and TAG_TIMER. The meaning therefore depends on the field being
     * read.
     */
    public static class Event {

        // Actions
        public static final int ACTION_STOP = 1;
        public static final int ACTION_EXIT = 2;
        public static final int ACTION_ALARM = 3;
        public static final int ACTION_SOUND = 4;
        public static final int ACTION_MIX = 5;
        public static final int ACTION_PLAYLIST = 6;

        // States
        public static final int STATE_PRE_FIRE = 0;
        public static final int STATE_TRIGGERED = 1;
        public static final int STATE_POST_FIRE = 2;
        public static final int STATE_REMOVED = 3;
        public static final int STATE_SCHEDULED = 4;

        // Tags
        public static final int TAG_TIMER = 1;
        public static final int TAG_PLAYLIST = 2;

        /**
         * String keys for event entries, paired with the integer constants below where they exist.
         * For example, KEY_ALARM_TYPE holds one of the ALARM_TYPE_ values.
         */
        public static final String KEY_ACTION = "eventAction";
        public static final String KEY_CATEGORY = "eventCategoryOverride";
        public static final String KEY_FADE = "eventFade";
        public static final String KEY_ALARM_TYPE = "eventAlarmType";
        public static final String KEY_ALARM_INDEX = "eventAlarmIndex";
        public static final String KEY_SOUND_ID = "eventSoundId";
        public static final String KEY_SOUND_TITLE = "eventMusicTitle";
        /**
         * Kept as an opaque identifier and paired with ALARM_DEFAULT_TITLE.
         */
        public static final String ALARM_DEFAULT = "182fe2e0d4477d8cbcdacd14d3cdf758";
        public static final String ALARM_DEFAULT_TITLE = "Digital Alarm";
        public static final int ALARM_TYPE_ALARM = 0;
        public static final int ALARM_TYPE_SOUND = 1;
        public static final int ALARM_TYPE_MUSIC = 2;
    }

    /**
     * Pixel sizes given as width/height pairs per quality level. THUMBNAIL_SIZE is a single value.
     */
    public static class Photo {
        public static final int THUMBNAIL_SIZE = 80;
        public static final int MED_WIDTH = 320;
        public static final int MED_HEIGHT = 480;
        public static final int LOW_WIDTH = 160;
        public static final int LOW_HEIGHT = 240;
        public static final int HIGH_WIDTH = 640;
        public static final int HIGH_HEIGHT = 960;
        public static final int XHIGH_WIDTH = 576;
        public static final int XHIGH_HEIGHT = 1024;
        /**
         * Derived from XHIGH, so they become 1152 by 2048 and follow any change to XHIGH.
         */
        public static final int XXHIGH_WIDTH = XHIGH_WIDTH * 2;
        public static final int XXHIGH_HEIGHT = XHIGH_HEIGHT * 2;
        /**
         * Written as literals equal to XHIGH, not derived from it, so changing XHIGH leaves the
         * defaults at 576 by 1024.
         */
        public static final int DEFAULT_WIDTH = 576;
        public static final int DEFAULT_HEIGHT = 1024;
        /**
         * TYPE_JPG, TYPE_JPEG and TYPE_PNG equal the indexes of their extensions in TYPES.
         * TYPE_UNKNOWN is 3, which is TYPES.length and one past the last entry.
         */
        public static final int TYPE_JPG = 0;
        public static final int TYPE_JPEG = 1;
        public static final int TYPE_PNG = 2;
        public static final int TYPE_UNKNOWN = 3;
        /**
         * Extensions include the leading dot, so they can be compared directly against the end of
         * a file name.
         */
        public static final String[] TYPES = {".jpg", ".jpeg", ".png"};
    }

    public static class Sound {
        public static final int TYPE_CAF = 0;
        public static final int TYPE_WAV = 1;
        public static final int TYPE_WND = 2;
        public static final int TYPE_UNKNOWN = 3;
        /**
         * Three extensions for the three known types. TYPE_UNKNOWN is 3, equal to the array
         * length.
         */
        public static final String[] TYPES = {
                ".wnd",
                ".caf",
                ".wav"
        };
        /**
         * Neither field is final, so any code can reassign them at runtime, and the change is seen
         * everywhere.
         */
        public static int SAMPLE_RATE = 22050;
        public static String FILTER = "";
    }

    public static class Playlist {
        public static final int FADE_TIME = 10;
    }

    /**
     * Values 0 to 4 are consecutive. MISSING stands apart at 9.
     */
    public static class ContentType {
        public static final int SOUND = 0;
        public static final int MIX = 1;
        public static final int GROUP = 2;
        public static final int PLAYLIST = 3;
        public static final int ALARM = 4;
        public static final int MISSING = 9;
    }

    /**
     * Single-bit masks meant to be combined with |. The SOUNDS_, STATS_ and TIMER_ groups reuse
     * the same low bits, so a mask has meaning only for the field it is tested against.
     */
    public static class Flags {
        public static final int NONE = 0x00000000;
        public static final int SOUNDS_STOCK = 0x00000001;
        public static final int SOUNDS_MARKET = 0x00000002;
        public static final int SOUNDS_FAVORITE = 0x00000004;
        public static final int SOUNDS_HIDDEN = 0x00000008;
        
        public static final int STATS_MARKET = 0x00000001;
        public static final int STATS_UPLOADED = 0x00000002;
        public static final int STATS_DEMO = 0x00000004;
        
        public static final int TIMER_ENABLED = 0x00000001;
        /**
         * 0x200 is bit 9, clear of the low SOUNDS_ bits 0x1 to 0x8.
         */
        public static final int SOUNDS_DELETED = 0x200;

        /**
         * Both this and hasAnyFlags are true when any bit of flag is set in flags. For flags 0x5
         * and flag 0x6, the AND is 0x4, giving true. A flag of 0 always gives false.
         */
        public static boolean hasFlag(long flags, long flag) {
            return ((flags & flag) > 0);
        }

        public static boolean hasAnyFlags(long flags, long flag) {
            return ((flags & flag) > 0);
        }

        /**
         * True only when every bit of flag is set. For flags 0x5 and flag 0x6, the AND is 0x4, not
         * 0x6, giving false. A flag of 0 always gives true.
         */
        public static boolean hasAllFlags(long flags, long flag) {
            return (flags & flag) == flag;
        }
    }

    /**
     * Lower-case category strings, matched by their exact text.
     */
    public static class Category {
        public static final String favorites = "favorites";
        public static final String SOUNDS = "sounds";
        public static final String MIXES = "mixes";
        public static final String PLAYLIST = "playlist";
        public static final String MUSIC = "music";
    }

    /**
     * Each broadcast name's value is the same text as its constant.
     */
    public static class Broadcast {

        // Callback names
        public static final String STATS_UPDATED = "STATS_UPDATED";
        public static final String INIT_COMPLETE = "INIT_COMPLETE";
        public static final String INIT_UPDATE = "INIT_UPDATE";
        /**
         * Unlike the names around it, this is a key for data attached to INIT_UPDATE-style
         * messages, not a broadcast name.
         */
        public static final String EXTRA_INIT_MESSAGE = "init_message";
        public static final String EVENT_SCHEDULER_UPDATE = "EVENT_SCHEDULER_UPDATE";
        public static final String ALARM_START = "ALARM_START";
        public static final String ALARM_STOP = "ALARM_STOP";
        public static final String CATEGORY_CHANGE = "CATEGORY_CHANGE";
        public static final String ALARM_NOTIFICATION_SNOOZE = "ALARM_NOTIFICATION_SNOOZE";
        public static final String ALARM_NOTIFICATION_DISMISS = "ALARM_NOTIFICATION_DISMISS";
        public static final String EXIT_APP = "EXIT_APP";
        public static final String SCENE_ADDED = "SCENE_ADDED";
        public static final String SCENE_REMOVED = "SCENE_REMOVED";
        public static final String REFRESH_VIEWS = "REFRESH_VIEWS";

        public static final String ERROR_AUDIO_FAIL = "ERROR_AUDIO_FAIL";
        public static final String ERROR_AUDIO_SUPPRESSED = "ERROR_AUDIO_SUPPRESSED";
        public static final String ERROR_MISSING_SOUNDS = "ERROR_MISSING_SOUNDS";
        public static final String BEGIN_AUDIO_INTERRUPTION = "BEGIN_AUDIO_INTERRUPTION";
        public static final String END_AUDIO_INTERRUPTION = "END_AUDIO_INTERRUPTION";
    }


    /**
     * Keys for stored data entries. The key text often differs from the constant name, so lookups
     * must use the constant rather than its name.
     */
    public static class Data {

        // Data Info
        public static final String DATE = "date";
        public static final String PLAY_URL = "playUrl";
        public static final String APPLE_URL = "itunesUrl";
        public static final String AMAZON_URL = "amazonUrl";
        public static final String YOUTUBE_URL = "youtubeUrl";
        public static final String SPOTIFY_URL = "spotifyUrl";
        public static final String MARKET_URL = "marketUrl";
        public static final String DESCRIPTION = "description";
        public static final String DESC_EDITED = "descriptionEdited";
        public static final String VERSION = "version";
        public static final String UUID = "uuid";
        public static final String UID = "uid";
        public static final String DEVICE_ID = "deviceid";
        public static final String FILENAME = "filename";
        public static final String CONTENTTYPE = "contentType";
        public static final String MODIFYDATE = "modifyDate";
        public static final String LANGUAGE = "language";
        public static final String MARKET = "market";
        public static final String SOURCE = "source";
        public static final String SOURCE_RECORDER = "recorder";
        public static final String SOURCE_GENERATOR = "generator";
        /**
         * LOCATION and RECORDINGLOCATION below share the value "location", so both read and write
         * the same entry in a dictionary.
         */
        public static final String LOCATION = "location";
        public static final String FAVORITE = "favorite";
        public static final String PLAYDURATION = "playDuration";
        public static final String LABEL = "label";
        public static final String XPOS = "x";
        public static final String YPOS = "y";
        public static final String TAGS = "tags";
        public static final String PITCH = "pitch";
        public static final String TINT = "tint";
        public static final String RADIUS = "radius";
        public static final String SPEED = "speed";
        public static final String FOCUSX = "focusX";
        public static final String FOCUSY = "focusY";
        public static final String VOLUME = "volume";
        public static final String GENERATORCOLOR = "generatorColor";
        public static final String GENERATORRAWCOLOR = "generatorRawColor";
        public static final String GENERATORLOWPASS = "generatorLowPass";
        public static final String GENERATORHIGHPASS = "generatorHighPass";

        // Recording Extras
        public static final String RECORDINGVERSION = "recordingVersion";
        public static final String RECORDINGDEVICE = "recordingDevice";
        public static final String RECORDINGOSVERSION = "recorderOSVersion";
        public static final String RECORDINGDATE = "recordingDate";
        /**
         * RECORDINGLAT and RECORDINGLONG are stored under the short keys "lat" and "long".
         */
        public static final String RECORDINGLAT = "lat";
        public static final String RECORDINGLONG = "long";
        public static final String RECORDINGLOCATION = "location";
        public static final String RECORDINGCOUNTRY = "country";
        public static final String RECORDINGSTATE = "state";
        public static final String RECORDINGCITY = "city";
        public static final String RECORDINGDROP = "gpsDrop";
        public static final String RECORDINGDISTANCE = "gpsDistance";
        public static final String SOUNDARRAY = "soundArray";
    }
}

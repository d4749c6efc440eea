package app.res;

import com.zenvira.whitenoise.lite.R;

/** Ids of R.id. */
public final class ClockIds {
    public static final int context_button = R.id.context_button;
    public static final int drag_handle = R.id.drag_handle;
    public static final int duration_text = R.id.duration_text;
    public static final int favorite_check = R.id.favorite_check;
    public static final int menu_add = R.id.menu_add;
    public static final int menu_search = R.id.menu_search;
    public static final int playing_indicator = R.id.playing_indicator;
    public static final int subtitle_text = R.id.subtitle_text;
    public static final int thumbnail = R.id.thumbnail;
    public static final int title_text = R.id.title_text;
}

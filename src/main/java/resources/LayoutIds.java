package resources;

import com.zenvira.whitenoise.lite.R;

/** Ids of R.layout. */
public final class LayoutIds {
    public static final int ACTIVITY_MAIN = R.layout.activity_main;
    public static final int activityHelp = R.layout.activity_help;
    public static final int helpPage = R.layout.help_page;
    public static final int list_fragment = R.layout.list_fragment;
    public static final int scene_list_item = R.layout.scene_list_item;
}

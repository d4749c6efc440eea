package resources;

import com.zenvira.whitenoise.lite.R;

/** Ids of R.id. */
public final class ClockIds {
    public static final int DRAWER_LAYOUT = R.id.drawer_layout;
    public static final int TOOLBAR = R.id.toolbar;
    public static final int NAV_HOST = R.id.nav_host_fragment;
    public static final int HOME_DESTINATION = R.id.nav_home;
    public static final int MAIN_CONTENT = R.id.main_content;
    public static final int BANNER_CONTAINER = R.id.banner_container;
    public static final int toolbar = R.id.toolbar;
    public static final int helpBottomLayout = R.id.help_bottom_layout;
    public static final int helpDoneButton = R.id.help_done_button;
    public static final int helpIndicator = R.id.help_indicator;
    public static final int helpPageButton = R.id.help_page_button;
    public static final int helpPageDescription = R.id.help_page_description;
    public static final int helpPageImage = R.id.help_page_image;
    public static final int helpPageTitle = R.id.help_page_title;
    public static final int helpPager = R.id.help_pager;
    public static final int checkbox = R.id.checkbox;
    public static final int drag_handle = R.id.drag_handle;
    public static final int duration = R.id.duration;
    public static final int menu_button = R.id.menu_button;
    public static final int menu_open_playlist = R.id.menu_open_playlist;
    public static final int menu_shuffle = R.id.menu_shuffle;
    public static final int play_indicator = R.id.play_indicator;
    public static final int subtitle = R.id.subtitle;
    public static final int thumbnail = R.id.thumbnail;
    public static final int title = R.id.title;
}

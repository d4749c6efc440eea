package res;

import com.zenvira.whitenoise.lite.R;

/** Ids of R.layout. */
public final class LayoutIds {
    public static final int drawer_item = R.layout.drawer_item;
    public static final int dialog_add = R.layout.dialog_add;
    public static final int home_scene_page = R.layout.home_scene_page;
    public static final int eventRow = R.layout.event_row;
    public static final int home = R.layout.home;
    public static final int homeCompact = R.layout.home_compact;
    public static final int wnToolbar = R.layout.wn_toolbar;
    public static final int importFragment = R.layout.import_fragment;
    public static final int importRow = R.layout.import_row;
    public static final int activity_sleep = R.layout.activity_sleep;
    public static final int beldeTor = R.layout.belde_tor;
    public static final int beldeTorAmazon = R.layout.belde_tor_amazon;
    public static final int logoButton = R.layout.logo_button_action;
    public static final int stats_marker = R.layout.stats_marker;
    public static final int fragment_stats = R.layout.fragment_stats;
    public static final int fragment_sleep_log = R.layout.fragment_sleep_log;
    public static final int statsHeaderItem = R.layout.stats_header_item;
    public static final int statsItem = R.layout.stats_item;
    public static final int activity_sound_details = R.layout.activity_sound_details;
    public static final int activityCustomAd = R.layout.activity_custom_ad;
    public static final int a = R.layout.sound_mix_dialog;
    public static final int m = R.layout.mix_pad_fragment;
    public static final int mixCreate = R.layout.mix_create;
    public static final int soundMixDialog = R.layout.sound_mix_dialog;
    public static final int catalogTabTop = R.layout.catalog_tab_top;
    public static final int catalogTabBottom = R.layout.catalog_tab_bottom;
    public static final int playlistCreate = R.layout.playlist_create;
    public static final int timerListFragment = R.layout.timer_list_fragment;
    public static final int timerListItem = R.layout.timer_list_item;
    public static final int K = R.layout.timer_edit_fragment;
    public static final int L = R.layout.timer_option_row;
    public static final int catalogFragment = R.layout.catalog_fragment;
}

package res;

import com.zenvira.whitenoise.lite.R;

/** Ids of R.menu. */
public final class AppMenus {
    public static final int home = R.menu.home;
    public static final int importOptions = R.menu.import_options;
    public static final int importContext = R.menu.import_context;
    public static final int menu_stats = R.menu.menu_stats;
    public static final int menu_sleep_log = R.menu.menu_sleep_log;
    public static final int e = R.menu.mix_pad;
    public static final int mixCreate = R.menu.mix_create;
    public static final int playlistCreate = R.menu.playlist_create;
    public static final int timerList = R.menu.timer_list;
    public static final int k = R.menu.timer_edit;
}

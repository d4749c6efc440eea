package resources;

import com.zenvira.whitenoise.lite.R;

/** Ids of R.menu. */
public final class AppMenus {
    public static final int playlist_edit = R.menu.playlist_edit;
}

package app.res;

import com.zenvira.whitenoise.lite.R;

/** Ids of R.menu. */
public final class AppMenus {
    public static final int catalog_list = R.menu.catalog_list;
}

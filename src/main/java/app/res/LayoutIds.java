package app.res;

import com.zenvira.whitenoise.lite.R;

/** Ids of R.layout. */
public final class LayoutIds {
    public static final int catalog_list = R.layout.catalog_list;
    public static final int catalog_row = R.layout.catalog_row;
}

package app.res;

import com.zenvira.whitenoise.lite.R;

/** Ids of R.dimen. */
public final class AppDimens {
    public static final int catalog_row_height = R.dimen.catalog_row_height;
}

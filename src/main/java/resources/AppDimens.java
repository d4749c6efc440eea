package resources;

import com.zenvira.whitenoise.lite.R;

/** Ids of R.dimen. */
public final class AppDimens {
    public static final int list_item_height = R.dimen.list_item_height;
}

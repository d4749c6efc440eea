package res;

import com.zenvira.whitenoise.lite.R;

/** Ids of R.dimen. */
public final class AppDimens {
    public static final int detailsWidthRatio = R.dimen.details_width_ratio;
    public static final int detailsHeightRatio = R.dimen.details_height_ratio;
}

package res;

import com.zenvira.whitenoise.lite.R;

/** Ids of R.color. */
public final class ColorIds {
    public static final int footerVisited = R.color.footer_visited;
    public static final int toolbarBackground = R.color.toolbar_background;
}

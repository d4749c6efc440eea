package res;

import com.zenvira.whitenoise.lite.R;

/** Ids of R.style. */
public final class StyleIds {
    public static final int dialog_theme = R.style.dialog_theme;
    public static final int detailsDialog = R.style.details_dialog;
    public static final int dialogStyle = R.style.dialog_style;
}

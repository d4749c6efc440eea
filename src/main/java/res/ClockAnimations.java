package res;

import com.zenvira.whitenoise.lite.R;

/** Ids of R.anim. */
public final class ClockAnimations {
    public static final int wn_dialog_fade_show = R.anim.wn_dialog_fade_show;
    public static final int wn_dialog_fade_hide = R.anim.wn_dialog_fade_hide;
    public static final int a = R.anim.fade_in;
    public static final int c = R.anim.fade_out;
}

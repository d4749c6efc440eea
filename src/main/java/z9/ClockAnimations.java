package z9;

import com.zenvira.whitenoise.lite.R;

/** Ids of R.anim. */
public final class ClockAnimations {
    public static final int enterNext = R.anim.enter_next;
    public static final int enterPrevious = R.anim.enter_previous;
    public static final int exitNext = R.anim.exit_next;
    public static final int exitPrevious = R.anim.exit_previous;
    public static final int fadeIn = R.anim.fade_in;
    public static final int fadeOut = R.anim.fade_out;
}

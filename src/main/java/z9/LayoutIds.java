package z9;

import com.zenvira.whitenoise.lite.R;

/** Ids of R.layout. */
public final class LayoutIds {
    public static final int sleepFragment = R.layout.sleep_fragment;
    public static final int clockStatic = R.layout.clock_static;
    public static final int clockBurnPrevention = R.layout.clock_burn_prevention;
}

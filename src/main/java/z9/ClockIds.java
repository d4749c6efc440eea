package z9;

import com.zenvira.whitenoise.lite.R;

/** Ids of R.id. */
public final class ClockIds {
    public static final int clockContainer = R.id.clock_container;
    public static final int clockContent = R.id.clock_content;
    public static final int clockRoot = R.id.clock_root;
    public static final int dateLabel = R.id.date_label;
    public static final int dimOverlay = R.id.dim_overlay;
    public static final int socialButton = R.id.social_button;
    public static final int timeLabel = R.id.time_label;
    public static final int timerIcon = R.id.timer_icon;
    public static final int timerLabel = R.id.timer_label;
    public static final int timerWrapper = R.id.timer_wrapper;
}

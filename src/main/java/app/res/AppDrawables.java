package app.res;

import com.zenvira.whitenoise.lite.R;

/** Ids of R.drawable. */
public final class AppDrawables {
    public static final int context_duration = R.drawable.context_duration;
    public static final int context_info = R.drawable.context_info;
    public static final int indicator_paused = R.drawable.indicator_paused;
    public static final int indicator_playing = R.drawable.indicator_playing;
}

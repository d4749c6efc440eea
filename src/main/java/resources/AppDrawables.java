package resources;

import com.zenvira.whitenoise.lite.R;

/** Ids of R.drawable. */
public final class AppDrawables {
    public static final int activeDrawable = R.drawable.mix_pad_active;
    public static final int glowDrawable = R.drawable.mix_pad_glow;
    public static final int backgroundDrawable = R.drawable.mix_pad_background;
    public static final int cursorDrawable = R.drawable.mix_pad_cursor;
    public static final int ic_menu = R.drawable.ic_menu;
    public static final int ic_playing = R.drawable.ic_playing;
    public static final int ic_paused = R.drawable.ic_paused;
}

package res;

import com.zenvira.whitenoise.lite.R;

/** Ids of R.drawable. */
public final class AppDrawables {
    public static final int generator_ad_image = R.drawable.generator_ad_image;
    public static final int favoriteOffIcon = R.drawable.favorite_off_icon;
    public static final int favoriteOnIcon = R.drawable.favorite_on_icon;
    public static final int pauseIcon = R.drawable.pause_icon;
    public static final int playIcon = R.drawable.play_icon;
    public static final int importRowIcon = R.drawable.import_row_icon;
    public static final int amazonLogo = R.drawable.amazon_logo;
    public static final int googlePlayLogo = R.drawable.google_play_logo;
    public static final int shareLogo = R.drawable.share_logo;
    public static final int spotifyLogo = R.drawable.spotify_logo;
    public static final int youtubeLogo = R.drawable.youtube_logo;
    public static final int map_pin = R.drawable.map_pin;
    public static final int c = R.drawable.timer_option_icon;
}

package app.res;

import com.zenvira.whitenoise.lite.R;

/** Ids of R.string. */
public final class StringIds {
    public static final int list_empty = R.string.list_empty;
    public static final int loading = R.string.loading;
    public static final int mixes_empty = R.string.mixes_empty;
    public static final int play_singular = R.string.play_singular;
    public static final int play_stats_format = R.string.play_stats_format;
    public static final int playlist_empty = R.string.playlist_empty;
    public static final int plays_plural = R.string.plays_plural;
    public static final int search_mixes_results = R.string.search_mixes_results;
    public static final int search_no_results = R.string.search_no_results;
    public static final int search_sounds_results = R.string.search_sounds_results;
}

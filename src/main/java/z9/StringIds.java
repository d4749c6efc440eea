package z9;

import com.zenvira.whitenoise.lite.R;

/** Ids of R.string. */
public final class StringIds {
    public static final int offlineError = R.string.offline_error;
}

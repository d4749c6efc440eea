package z9;

import com.zenvira.whitenoise.lite.R;

/** Ids of R.drawable. */
public final class AppDrawables {
    public static final int shareButton = R.drawable.share_button;
}

package res;

import com.zenvira.whitenoise.lite.R;

/** Ids of R.id. */
public final class ViewIds {
    public static final int ACTIONS_ROW = R.id.actions_row;
    public static final int CLASSIC = R.id.classic;
    public static final int CONTENT = R.id.content;
    public static final int COPY = R.id.copy;
    public static final int DELETE = R.id.delete;
    public static final int DESCRIPTION = R.id.description;
    public static final int DOWNLOAD = R.id.download;
    public static final int EDIT = R.id.edit;
    public static final int IMAGE = R.id.image;
    public static final int LOCATION = R.id.location;
    public static final int MAP_CONTAINER = R.id.map_container;
    public static final int MAP_VIEW = R.id.map_view;
    public static final int MARKET = R.id.market;
    public static final int MISSING = R.id.missing;
    public static final int NAME = R.id.name;
    public static final int PROGRESS = R.id.progress;
    public static final int SHARE_ACTIONS = R.id.share_actions;
    public static final int STATS = R.id.stats;
    public static final int STORE_ACTIONS = R.id.store_actions;
    public static final int STORE_CONTAINER = R.id.store_container;
}

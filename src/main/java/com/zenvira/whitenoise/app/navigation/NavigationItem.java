package com.zenvira.whitenoise.app.navigation;

/**
 * One entry of the navigation drawer list.
 */
public class NavigationItem {

    /** Key that HomeActivityBase.onItemSelected dispatches on (e.g. "SOUNDS", "TIMERS"). */
    public String identifier;
    /** Text shown in the drawer. */
    public String title;
    /** Link opened by the item, if any. */
    public String url;
    /** Shown emphasised until the user opens it. */
    public boolean highlighted;

    public NavigationItem(String identifier, String title) {
        this.identifier = identifier;
        this.title = title;
    }
}

/*
 * Shows a strip of five tappable items in a LinearLayout, each with an icon and a label, and
 * reports taps as String tags to a single listener. The constructor inflates the layout into this
 * view and looks up its children once through ToolbarViews. It then picks dp heights, icon sizes
 * and font sizes from whether Utils.isTablet reports a tablet, and applies the height for the
 * current orientation. On each orientation change the strip gets a shorter height with labels
 * removed in landscape, and the taller height with labels shown otherwise. Tint and badge setters
 * change the cached views directly.
 */
package com.zenvira.whitenoise.app;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zenvira.library.Log;
import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.lite.R;

/**
 * Must be created from XML or with an AttributeSet, since the only constructor takes one; all
 * setup happens in init.
 */
public class WNToolbar extends LinearLayout implements View.OnClickListener {

    public interface ItemClickListener {
        void onItemClick(String tag);
    }

    /**
     * Finds each child view once when built. The arrays are built on first request and then
     * reused, so reassigning a field later would not reach an array that already exists.
     */
    private static final class ToolbarViews {
        ViewGroup firstGroup, secondGroup, thirdGroup, fourthGroup,  fifthGroup;
        ImageView firstIcon, secondIcon, thirdIcon, fourthIcon, fifthIcon;
        TextView firstLabel, secondLabel, thirdLabel, fourthLabel, fifthLabel;
        TextView secondBadge, thirdBadge;
        private ImageView[] icons;
        private ViewGroup[] groups;
        private TextView[] labels;

        /**
         * The inflated layout must contain every one of these ids; a missing one leaves a null
         * field, and the loops over the arrays dereference each entry.
         */
        public ToolbarViews(View root) {
            firstGroup = root.findViewById(R.id.toolbar_first_group);
            firstIcon = root.findViewById(R.id.toolbar_first_icon);
            firstLabel = root.findViewById(R.id.toolbar_first_label);
            secondGroup = root.findViewById(R.id.toolbar_second_group);
            secondIcon = root.findViewById(R.id.toolbar_second_icon);
            secondLabel = root.findViewById(R.id.toolbar_second_label);
            secondBadge = root.findViewById(R.id.toolbar_second_badge);
            thirdGroup = root.findViewById(R.id.toolbar_third_group);
            thirdIcon = root.findViewById(R.id.toolbar_third_icon);
            thirdLabel = root.findViewById(R.id.toolbar_third_label);
            thirdBadge = root.findViewById(R.id.toolbar_third_badge);

            fifthGroup = root.findViewById(R.id.toolbar_fifth_group);
            fifthIcon = root.findViewById(R.id.toolbar_fifth_icon);
            fifthLabel = root.findViewById(R.id.toolbar_fifth_label);
            fourthGroup = root.findViewById(R.id.toolbar_fourth_group);
            fourthIcon = root.findViewById(R.id.toolbar_fourth_icon);
            fourthLabel = root.findViewById(R.id.toolbar_fourth_label);
        }

        /**
         * The icon order puts fifth before fourth, unlike groups and labels; every caller loops
         * over all entries, so the order changes nothing today.
         */
        ImageView[] getIcons() {
            if (icons == null) {
                icons = new ImageView[]{
                        firstIcon, secondIcon, thirdIcon, fifthIcon, fourthIcon
                };
            }

            return icons;
        }

        ViewGroup[] getGroups() {
            if (groups == null) {
                groups = new ViewGroup[] {
                        firstGroup, secondGroup, thirdGroup, fourthGroup, fifthGroup
                };
            }

            return groups;
        }

        TextView[] getLabels () {
            if (labels == null) {
                labels = new TextView[] {
                        firstLabel, secondLabel, thirdLabel, fourthLabel, fifthLabel
                };
            }

            return labels;
        }
    }

    private ToolbarViews views;
    private ItemClickListener itemClickListener;
    /**
     * Values are in dp, chosen in init and read by applyOrientation on every orientation change.
     */
    private int portraitHeight, landscapeHeight;

    public WNToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Sets each icon square, with width and height both set to the dp size converted by
     * Utils.getPixelsForDensity and rounded to whole pixels, so a converted 39.6 becomes 40.
     */
    private void setIconSize(int dpSize) {
        if (views != null) {
            ImageView[] icons = views.getIcons();
            View icon;
            int size = icons.length;
            ViewGroup.LayoutParams params;
            for (int i = 0; i < size; i++) {
                icon = icons[i];
                params = icon.getLayoutParams();
                params.width = Math.round(Utils.getPixelsForDensity(getContext(), dpSize));
                params.height = Math.round(Utils.getPixelsForDensity(getContext(), dpSize));
                icon.setLayoutParams(params);
            }
        }
    }

    /**
     * SP units scale with the user's font size setting, so labels may grow beyond the nominal 11
     * or 13.
     */
    private void setLabelTextSize(int size) {
        if (views != null) {
            TextView[] labels = views.getLabels();
            for (TextView label : labels) {
                label.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
            }
        }
    }

    /**
     * Inflating with this as the parent attaches the layout's children here, and it must happen
     * before ToolbarViews looks them up.
     */
    private void init(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.wn_toolbar, this);
        views = new ToolbarViews(this);
        setBackgroundColor(ContextCompat.getColor(context, R.color.toolbar_background));

        ViewGroup[] groups = views.getGroups();
        for (ViewGroup group : groups) {
            group.setOnClickListener(this);
        }

        // Phones get 65/45 dp heights, 20 dp icons and 11 sp labels; tablets get 95/65 dp, 24 dp
        // and 13 sp.
        final int iconSize;
        final int fontSize;
        if (Utils.isTablet(context)) {
            portraitHeight = 95;
            landscapeHeight = 65;
            iconSize = 24;
            fontSize = 13;
        } else {
            portraitHeight = 65;
            landscapeHeight = 45;
            iconSize = 20;
            fontSize = 11;
        }

        setIconSize(iconSize);
        setLabelTextSize(fontSize);

        // Runs last because it reads the heights chosen above. During construction the view
        // normally has no layout params yet, so only the minimum height takes effect here.
        Resources res = context.getResources();
        applyOrientation(res.getConfiguration());
    }

    /**
     * Only landscape gets the short, label-free strip; portrait and any other orientation value
     * get the tall strip with labels.
     */
    private void applyOrientation(Configuration config) {
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setHeight(landscapeHeight);
            setLabelsHidden(true);
        } else {
            setHeight(portraitHeight);
            setLabelsHidden(false);
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the badge's space, so the icon and label do not shift when
     * it toggles.
     */
    public void setThirdBadgeVisible(boolean isVisible) {
        if (views == null) {
            return;
        }
        views.thirdBadge.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
    }

    public void setSecondBadgeVisible(boolean isVisible) {
        if (views == null) {
            return;
        }
        views.secondBadge.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onClick(View v) {
        // Each item group needs a String tag. Any other tag, including none, is logged and the tap
        // is dropped.
        Object tag = v.getTag();
        if (!(tag instanceof String)) {
            Log.w("WNToolbar", "WNToolbar has a view with an incorrect tag: " + v);
            return;
        }

        String item = (String)tag;
        // With no listener set, taps are silently ignored.
        if (itemClickListener != null) {
            itemClickListener.onItemClick(item);
        }
    }

    /**
     * Called only when the hosting activity handles configuration changes itself; otherwise the
     * view is rebuilt and init applies the orientation again.
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        applyOrientation(newConfig);
    }

    /**
     * The minimum height covers the case with no layout params yet. When params exist, their
     * height is also replaced so the parent lays the view out at exactly this size.
     */
    public void setHeight(int dpHeight) {
        int pixels = Math.round(Utils.getPixelsForDensity(getContext(), dpHeight));

        setMinimumHeight(pixels);

        ViewGroup.LayoutParams params = getLayoutParams();
        if (params != null) {
            params.height = pixels;
            setLayoutParams(params);
        }
    }

    public void setLabelsHidden(boolean hidden) {
        // GONE removes the labels from layout, so each icon takes back the space its label used.
        int visiblity = hidden ? View.GONE : View.VISIBLE;
        TextView[] labels = views.getLabels();
        for (TextView label : labels) {
            label.setVisibility(visiblity);
        }
    }

    public void setOnItemClickListener(ItemClickListener listener) {
        itemClickListener = listener;
    }

    public void setTintColor(int color) {
        if (views == null) {
            return;
        }

        // MULTIPLY scales each icon pixel's color channels by the tint, so white areas take the
        // tint color exactly and transparent areas stay transparent.
        PorterDuff.Mode mode = PorterDuff.Mode.MULTIPLY;
        ImageView[] icons = views.getIcons();
        for (ImageView icon : icons) {
            icon.setColorFilter(color, mode);
        }

        TextView[] labels = views.getLabels();
        for (TextView label : labels) {
            label.setTextColor(color);
        }
    }

}

/*
 * Lets the user pick which app handles a share intent, skipping the picker when it isn't needed.
 * Callers use showChooserForIntent, which packs the intent and an optional list of excluded
 * package names into extras. onCreate asks PackageManager for matching activities, plus a second
 * query with an alternate data URI when the share intent carries one, drops duplicates and
 * excluded packages, then finishes at once, opens the only match, or shows a list. Tapping a row
 * starts that component with the share intent, or with the alternate intent if the component does
 * not resolve the share intent. A static flag set between onStart and onStop stops a second
 * chooser from being launched.
 */
package com.zenvira.library.views;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvira.library.Log;
import com.zenvira.library.R;
import com.zenvira.library.utils.EdgeUtils;
import com.zenvira.library.views.adapters.BaseRecyclerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers itself as the adapter's click listener, so row taps arrive in onItemClicked with an
 * index into mAppList.
 */
public class AppChooserActivity extends AppCompatActivity implements BaseRecyclerAdapter.OnItemClickListener {
    public static final String TAG = "AppChooserActivity";

    // The intent to be shared with the chosen app
    private Intent mShareIntent;

    /**
     * Package names to exclude from the list; null means no package is excluded.
     */
    private List<String> mAppFilter;

    // Activities extracted from the intent parameters
    private ArrayList<ResolveInfo> mAppList;

    public static final String EXTRA_SHARE_INTENT = "share_intent";
    public static final String EXTRA_APP_FILTER = "app_filter";
    public static final String EXTRA_ALT_DATA = "alt_data";

    /**
     * Copy of mShareIntent whose data is the EXTRA_ALT_DATA URI; it stays null when that extra is
     * absent and is then never used as a fallback.
     */
    private Intent mAltIntent;

    /**
     * Shared by all instances; it is true from onStart until onStop, and showChooserForIntent does
     * nothing while it is true.
     */
    private static boolean gIsShowing = false;

    /**
     * Copies the given items at construction, so later changes to mAppList do not reach the rows,
     * although click positions still index mAppList.
     */
    private class AppChooserAdapter extends BaseRecyclerAdapter {
        private final List<ResolveInfo> mItems = new ArrayList<>();

        AppChooserAdapter(Context context, List<ResolveInfo> items) {
            super(context);

            if (items != null) {
                mItems.addAll(items);
            }
        }

        @Override
        public Object getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);
            ImageView discIcon = holder.mRootView.findViewById(R.id.icon);
            TextView discTitle = holder.mRootView.findViewById(R.id.label);

            final ResolveInfo info = (ResolveInfo) getItem(position);

            final PackageManager pm = getPackageManager();

            // Icon and label are loaded from PackageManager on each bind, not cached.
            final Drawable iconObj = info.loadIcon(pm);
            final CharSequence labelObj = info.loadLabel(pm);

            if (iconObj != null) {
                discIcon.setImageDrawable(iconObj);
            }

            if (labelObj != null) {
                discTitle.setText(labelObj);
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View v = LayoutInflater.from(mContext).inflate(R.layout.app_chooser_item, viewGroup, false);
            return new ViewHolder(v);
        }
    }

    /**
     * Appends each activity that resolves the intent to outList unless its package is filtered or
     * its package and class are already there. When called twice, the second pass adds only new
     * components. For example, if the share intent matches A and B and the alt intent matches B
     * and C, the list becomes A, B, C. A null intent or list adds nothing.
     */
    private void buildAppListForIntent(ArrayList<ResolveInfo> outList, Intent intent) {
        if (intent != null && outList != null) {
            final PackageManager pm = getPackageManager();
            List<ResolveInfo> resInfoList = pm.queryIntentActivities(intent, 0);

            for (int i = 0; i < resInfoList.size(); i++) {
                ResolveInfo info = resInfoList.get(i);

                final ComponentName itemComp = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);

                if (isFiltered(info)) {
                    // Skip ones that are in our filtered list
                    continue;
                }

                if (containsInfo(outList, itemComp)) {
                    // Already have this one, skip it.
                    continue;
                }

                outList.add(info);
            }
        }
    }

    /**
     * Reports whether the intent's explicit component resolves the intent's action, data and type.
     * The copy drops the component and limits the query to its package, so the result is the set
     * of matching activities in that package. A null component returns false.
     */
    private boolean canOpenIntent(Intent intent) {
        final ComponentName componentName = intent.getComponent();
        if (componentName == null) {
            return false;
        }

        final PackageManager pm = getPackageManager();
        final Intent query = new Intent(intent);
        query.setComponent(null);
        query.setPackage(componentName.getPackageName());
        final List<ResolveInfo> result = pm.queryIntentActivities(query, 0);
        return containsInfo(result, componentName);
    }

    /**
     * Matches on both class name and package name, ignoring case; a null list or component gives
     * false.
     */
    private boolean containsInfo(List<ResolveInfo> list, ComponentName comp) {
        if (list != null && comp != null) {
            for (int i = 0; i < list.size(); i++) {
                ResolveInfo chkInfo = list.get(i);

                final String className = chkInfo.activityInfo.name;
                final String packageName = chkInfo.activityInfo.packageName;

                if (className.equalsIgnoreCase(comp.getClassName()) && packageName.equalsIgnoreCase(comp.getPackageName())) {
                    return true;
                }
            }
        }

        return false;
    }

    private Intent createAppIntent(Intent baseIntent, ComponentName componentName) {
        // Works on a copy, so the flags and component set here do not alter mShareIntent or
        // mAltIntent.
        Intent intent = new Intent(baseIntent);

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.setComponent(componentName);

        return intent;
    }

    /**
     * Tries the share intent on the chosen component first. If that component does not resolve it,
     * for instance because it was listed only through the alt intent, the alt intent is started
     * without a further check. With no alt intent nothing is started.
     */
    private void handleOpenInfo(ResolveInfo info) {
        if (info != null) {
            final ComponentName componentName = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);

            Intent itemIntent = createAppIntent(mShareIntent, componentName);

            if (canOpenIntent(itemIntent)) {
                startActivity(itemIntent);
                return;
            }

            if (mAltIntent != null) {
                // Try our alternative intent if it is set
                Intent altIntent = createAppIntent(mAltIntent, componentName);
                startActivity(altIntent);
            }
        }
    }

    private boolean isFiltered(ResolveInfo info) {
        if (mAppFilter != null) {
            return mAppFilter.contains(info.activityInfo.packageName);
        }
        return false;
    }

    /**
     * Does nothing if the context or intent is null or a chooser is showing. The filter is sent
     * only when it is non-null.
     */
    public static void showChooserForIntent(Context context, Intent intent, ArrayList<String> optionalFilter) {
        if (context != null && intent != null && !gIsShowing) {
            Bundle bundle = new Bundle();
            bundle.putParcelable(EXTRA_SHARE_INTENT, intent);

            if (optionalFilter != null) {
                bundle.putStringArrayList(EXTRA_APP_FILTER, optionalFilter);
            }

            Intent myIntent = new Intent(context, AppChooserActivity.class);
            myIntent.putExtras(bundle);
            myIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            context.startActivity(myIntent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Window window = getWindow();
        // Dims the activity behind this window so the chooser reads as an overlay.
        window.setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        // Set the dim behind amount to 50%
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.alpha = 1f;
        lp.dimAmount = 0.5f;
        window.setAttributes(lp);

        setContentView(R.layout.app_chooser);
        setTitle("");

        Intent intent = getIntent();

        // The filter is read before the list is built, because buildAppListForIntent consults
        // isFiltered.
        if (intent.hasExtra(EXTRA_APP_FILTER)) {
            // A list of app package names to exclude
            mAppFilter = intent.getStringArrayListExtra(EXTRA_APP_FILTER);
        }

        if (intent.hasExtra(EXTRA_SHARE_INTENT)) {
            // Get the intent first
            mShareIntent = intent.getParcelableExtra(EXTRA_SHARE_INTENT);
        }

        // Build the app list
        mAppList = new ArrayList<>();
        if (mShareIntent != null) {
            buildAppListForIntent(mAppList, mShareIntent);

            // Check if the intent contains a URI parameter
            if (mShareIntent.hasExtra(EXTRA_ALT_DATA)) {
                // Build an alternate intent using the alt data URI
                mAltIntent = new Intent(mShareIntent);
                // The alternate URI comes from the share intent's own extras. The MIME type is
                // copied from the share intent, because setDataAndType replaces both data and
                // type.
                Uri uri = mShareIntent.getParcelableExtra(EXTRA_ALT_DATA);
                mAltIntent.setDataAndType(uri, mShareIntent.getType());

                buildAppListForIntent(mAppList, mAltIntent);
            }
        }

        // Also covers a missing or null share intent, since mAppList is then still empty.
        if (mAppList.size() == 0) {
            // Could not find any applications for the intent
            Log.e(TAG, "Failed to locate any activities to resolve intent: " + mShareIntent);

            finish();
            return;
        }

        // With one match no UI is shown; the activity finishes straight after starting that app.
        if (mAppList.size() == 1) {
            // Only one app, just open that directly
            handleOpenInfo(mAppList.get(0));

            // Choice handled, just finish
            finish();
            return;
        }

        // Since this code path only hits when there are two or more apps that accept the intent
        // We create the UI and display it
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        BaseRecyclerAdapter adapter = new AppChooserAdapter(this, mAppList);
        adapter.setOnItemClickListener(this);

        recyclerView.setAdapter(adapter);

        View rootView = findViewById(R.id.root);
        if (rootView != null) {
            // Tapping outside the list dismisses the chooser without opening anything.
            rootView.setOnClickListener(view -> {
                finish();
            });
        }

        View animationContainer = findViewById(R.id.animationContainer);
        if (animationContainer != null) {
            // Insets are applied to the left, right and bottom, leaving the top unpadded.
            EdgeUtils.setSafePadding(animationContainer, EdgeUtils.Sides.ALL_BUT_TOP);
        }
    }

    @Override
    public void onItemClicked(View view, int position) {
        // The activity finishes after a tap even if handleOpenInfo started nothing.
        if (mAppList != null && mShareIntent != null) {

            // Get the resolve info associated with the item
            ResolveInfo info = mAppList.get(position);
            handleOpenInfo(info);

            finish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Set here rather than in onCreate, so the zero and one match paths, which finish inside
        // onCreate, never block a later launch.
        gIsShowing = true;
    }

    @Override
    protected void onStop() {
        super.onStop();

        gIsShowing = false;
    }
}

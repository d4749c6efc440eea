/*
 * Supplies the home carousel pages, one per SoundScene. setScenes stores the group uid and a copy
 * of the list; it does not notify the adapter itself. Binding defers the image load until the page
 * has a size.
 */
package com.zenvira.whitenoise.app.home;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zenvira.library.views.adapters.BaseRecyclerAdapter;
import com.zenvira.whitenoise.library.SoundInfoUtils;
import com.zenvira.whitenoise.library.database.model.SoundScene;
import com.zenvira.whitenoise.lite.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages of the home carousel: one image per scene of the playing group.
 */
public class SceneAdapter extends BaseRecyclerAdapter {

    /**
     * Starts as an empty string and setScenes maps null to empty, so getGroupUid never returns
     * null.
     */
    private String groupUid = "";
    private List<SoundScene> scenes = new ArrayList<>();

    public SceneAdapter(Context context) {
        super(context);
    }

    public String getGroupUid() {
        return groupUid;
    }

    public void setScenes(String groupUid, List<SoundScene> scenes) {
        this.groupUid = groupUid != null ? groupUid : "";
        // Copying keeps later changes to the caller's list from changing the item count behind the
        // RecyclerView.
        this.scenes = scenes != null ? new ArrayList<>(scenes) : new ArrayList<>();
    }

    @Override
    public Object getItem(int position) {
        return scenes.get(position);
    }

    @Override
    public int getItemCount() {
        return scenes.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.home_scene_page, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, final int i) {
        super.onBindViewHolder(viewHolder, i);
        final SoundScene scene = scenes.get(i);
        // The cast needs the page layout's root to be an ImageView. If the page has no size yet,
        // the loader gets 1 instead of 0 for each side.
        final ImageView imageView = (ImageView) viewHolder.mRootView;
        // The image is sized to the page, which is known once the page is laid out.
        imageView.post(() -> SoundInfoUtils.loadBitmapForSceneIntoImageViewOfSize(mContext, scene,
                Math.max(1, imageView.getWidth()), Math.max(1, imageView.getHeight()), imageView));
    }
}

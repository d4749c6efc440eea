/*
 * Shows file paths as import rows, reusing the catalog row layout with only the file name and a
 * download icon visible. A null array gives an empty list.
 */
package com.zenvira.whitenoisebase.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvira.whitenoisebase.R;

public class ImportAdapter extends BaseAdapter {

    /**
     * The inflater belongs to this adapter and uses the context it was created with.
     */
    private LayoutInflater mInflater;
    private String[] mCurrentFiles;

    public ImportAdapter(Context ctx,String[] files) {
        mCurrentFiles = files;
        mInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // A null array counts as empty, so the list shows no rows.
        return mCurrentFiles == null ? 0 : mCurrentFiles.length;
    }

    @Override
    public Object getItem(int position) {
        return mCurrentFiles == null ? null : mCurrentFiles[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null){
            convertView = mInflater.inflate(R.layout.catalog_list_row, null);
        }

        String filePath = mCurrentFiles[position];
        // Keeps the text after the last slash: "music/rain.mp3" gives "rain.mp3", and a path with
        // no slash is shown whole because lastIndexOf returns -1.
        String fileName = filePath.substring(filePath.lastIndexOf("/")+1);
        TextView tv = (TextView) convertView.findViewById(R.id.Catalog_List_SoundLabel);
        tv.setText(fileName);
        tv.setVisibility(View.VISIBLE);

        ImageView thumb = (ImageView)convertView.findViewById(R.id.Catalog_List_Thumb);
        thumb.setVisibility(View.VISIBLE);
        thumb.setImageResource(R.drawable.ic_action_download);

        TextView dTv = (TextView) convertView.findViewById(R.id.Catalog_List_DescLabel);
        // The description text is filled in but stays hidden.
        dTv.setVisibility(View.GONE);
        dTv.setText("Tap to Import");

        CheckBox box = (CheckBox)convertView.findViewById(R.id.Catalog_List_FavoriteBox);
        // INVISIBLE keeps the checkbox's space, so names line up with the catalog rows.
        box.setVisibility(View.INVISIBLE);

        ImageView playIcon = (ImageView)convertView.findViewById(R.id.Catalog_List_PlayIcon);
        playIcon.setVisibility(View.GONE);

        return convertView;
    }
}

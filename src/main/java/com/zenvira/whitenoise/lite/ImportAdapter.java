package com.zenvira.whitenoise.lite;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Lists importable file names in catalog rows, reusing the catalog row layout with the favorite
 * box hidden.
 */
public class ImportAdapter extends BaseAdapter {
	
	private LayoutInflater mInflater;
	private String [] mCurrentFiles;

	/**
	 * Adapter for the list of importable files
	 * 
	 * @param context A Context to load resources from
	 * @param importfiles The file names to list
	 */
	public ImportAdapter(Context context, String[] importfiles) {

		mCurrentFiles = importfiles;

		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Get the number of list items
	 * 
	 * @return The number of files
	 */
	public int getCount() {
		// A null array shows as an empty list.
		return mCurrentFiles == null?0:mCurrentFiles.length;
	}

	/**
	 * Get the file name at specified index
	 * 
	 * @param i Position to lookup
	 * @return A string object containing the file name
	 */
	public Object getItem(int i) {
		return mCurrentFiles == null?null:mCurrentFiles[i];
	}

	/**
	 * Get the id of the item at specified index
	 * 
	 * @param i Position to lookup
	 * @return The position itself
	 */
	public long getItemId(int i) {
		// Ids are positions, so they do not stay with a file when a new array is set.
		return i;
	}

	/**
	 * Build view to display an importable file
	 * 
	 */
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null)
			convertView = mInflater.inflate(R.layout.catalog_list_row, null);

		// Only reached for positions below getCount, so a null array is never indexed here.
		String fileName = mCurrentFiles[position];
		
		// Every field is set on each call, so a recycled row shows nothing left over from its
		// previous file.
		TextView tv = (TextView)convertView.findViewById(R.id.Catalog_List_SoundLabel);
		tv.setText(fileName);
		tv.setVisibility(View.VISIBLE);

		ImageView iv = (ImageView)convertView.findViewById(R.id.Catalog_List_Thumb);
		iv.setVisibility(View.VISIBLE);
		iv.setImageResource(R.drawable.ic_action_download);
		
		TextView dTv = (TextView)convertView.findViewById(R.id.Catalog_List_DescLabel);
		dTv.setVisibility(View.VISIBLE);
		dTv.setText("Tap to Import");
		
		CheckBox box = (CheckBox)convertView.findViewById(R.id.Catalog_List_FavoriteBox);
		// INVISIBLE rather than GONE keeps the row laid out like a catalog row.
		box.setVisibility(View.INVISIBLE);

		return convertView;
	}

}

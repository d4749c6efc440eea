/*
 * Lists files ending in wna or WNA from the Download folder on external storage, scanning on a
 * background thread and posting the result to a handler on the UI thread. Tapping a row passes the
 * name and full path to ImportFragmentActivity.askImport, but only if the file still exists. A
 * long press opens a Remove menu that deletes the file and scans again. mRootView is set in
 * onCreateView and cleared in onDestroyView, and both refreshList and its handler do nothing while
 * it is null.
 */
package com.zenvira.whitenoise.lite;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FilenameFilter;

public class ImportFragment extends ListFragment {

	public static final String TAG = "ImportFragment";
	private static final int CONTEXT_REMOVE = 0;
	
	private RelativeLayout mRootView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		
		// The layout supplies the list, the android.R.id.empty text and the progress bar that
		// refreshList toggles between.
		mRootView = (RelativeLayout)inflater.inflate(R.layout.importview, container, false);
		
		return mRootView;
	}
	
	@Override
	public void onListItemClick(ListView lv, View v, int position, long id) {
		ImportAdapter adapter = (ImportAdapter)lv.getAdapter();
		String item = (String)adapter.getItem(position);
		
		String downloadPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separatorChar + "Download";
		String fullPath = downloadPath + File.separatorChar + item;
		File importFile = new File(fullPath);
		// Checked again because the file may have gone since the last scan; a missing file makes
		// the tap do nothing.
		if (importFile.exists())
		{
			// The host must be an ImportFragmentActivity or this cast fails.
			ImportFragmentActivity activity = (ImportFragmentActivity)getActivity();
			activity.askImport(item, fullPath);
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.add(0, CONTEXT_REMOVE, 0, "Remove");
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo();
		
		ImportAdapter adapter = (ImportAdapter)getListView().getAdapter();
		String item = (String)adapter.getItem(info.position);
		
		String downloadPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separatorChar + "Download";
		String fullPath = downloadPath + File.separatorChar + item;
		File importFile = new File(fullPath);
		
		boolean result = false;
		switch (menuItem.getItemId()) {
		case CONTEXT_REMOVE:
			if (importFile.exists()) 
			{
				// The delete result is ignored; the rescan shows whatever is actually left.
				importFile.delete();
			}
			refreshList();
			result = true;
			break;
		}
		return result;
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		// Rescans on every start, so files added while away appear.
		refreshList();
	}
	
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// Cleared so a scan result that arrives after the view is gone is dropped by the handler.
		mRootView = null;
	}
	
	/* Refresh the ListView by scanning the Download folder for .wna files on a background thread. */
	@SuppressLint("HandlerLeak")
	public void refreshList()
	{
		if (mRootView != null)
		{
			ListView lv = getListView();
			// Hides the list and the empty text and shows the progress bar until the handler
			// reports back.
			lv.setVisibility(View.GONE);

			TextView tv = (TextView)mRootView.findViewById(android.R.id.empty);
			tv.setVisibility(View.GONE);

			ProgressBar pb = (ProgressBar)mRootView.findViewById(R.id.ImportView_StatusProgress);
			pb.setVisibility(View.VISIBLE);

			// The application context lets the adapter outlive the activity without holding it.
			final Context context = getActivity().getApplicationContext();

			// Created on the calling UI thread, so handleMessage runs there and may touch views.
			final Handler refreshHandler = new Handler() {
				@Override
				public void handleMessage(Message m) {
					if (mRootView == null)
					{
						return;
					}
					ProgressBar pb = (ProgressBar)mRootView.findViewById(R.id.ImportView_StatusProgress);
					pb.setVisibility(View.GONE);

					ListView lv = getListView();
					lv.setVisibility(View.VISIBLE);

					TextView tv = (TextView)mRootView.findViewById(android.R.id.empty);
					tv.setVisibility(View.VISIBLE);
					// The "no items" text is the default; only the storage error (what of -1)
					// replaces it.
					tv.setText(R.string.import_error_noitems);

					if (m.what == 0)
					{
						String[] files = (String[])m.obj;

						// File.list returns null if the folder is missing or unreadable; then no
						// adapter is set and the empty text remains.
						if (files != null)
						{
							ImportAdapter adapter = new ImportAdapter(context, files);
							getListView().setAdapter(adapter);
							getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
								@Override
								public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
									// Returning false leaves the long press unconsumed, so the
									// registered context menu still opens.
									return false;
								}
								
							});
							registerForContextMenu(getListView());
						}
					}
					else {
						tv.setText(R.string.import_error_nomedia);
					}
				}
			};

			Runnable refreshRunnable = new Runnable () {
				@Override
				public void run() {
					// Ensure External Storage is available
					if(!Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED))
					{
						Message m = refreshHandler.obtainMessage();
						m.what = -1; // External Storage Not Available
						refreshHandler.sendMessage(m);
					}
					else {
						String downloadPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separatorChar + "Download";
						File downloadFile = new File(downloadPath);

						FilenameFilter filter = new FilenameFilter() {

							@Override
							public boolean accept(File dir, String filename) {
								// A plain suffix test with only the all-lower and all-upper
								// spellings; mixed case such as "Wna" is skipped.
								return (filename.endsWith("wna") || filename.endsWith("WNA"));
							}

						};
						String[] filesInDirectory = downloadFile.list(filter);
						
						Message m = refreshHandler.obtainMessage();
						m.what = 0;
						m.obj = filesInDirectory;
						refreshHandler.sendMessage(m);
					}
				}
			};

			try {
				Thread refreshThread = new Thread(refreshRunnable);
				refreshThread.start();
				// Waits at most 100 ms; the result arrives through the handler whether or not the
				// scan finished in time.
				refreshThread.join(100);
			}
			catch(Exception e) {
				Log.e(TAG, "Error joining refresh thread.");
			}
		}
	}
}

/*
 * Hosts ImportFragment and turns the import callbacks of its base class into UI: a result dialog
 * when an import run ends, and either a list refresh or a return to the main screen after each
 * file. Back and the action-bar home button both leave through returnToMain, and handleIntent runs
 * on every start.
 */
package com.zenvira.whitenoisebase.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MenuItem;

import com.zenvira.whitenoise.R;
import com.zenvira.whitenoise.library.ImportUtils;

import java.util.Locale;

public class ImportFragmentActivity extends com.zenvira.whitenoise.library.BaseImportActivity {

	ImportFragment importFragment;
	
	/**
	 * Sets result code 2, finishes, and starts the package's MainActivity with CLEAR_TOP so it
	 * comes forward in the existing task.
	 */
	final void returnToMain() {
		setResult(2);
		finish();

		Intent i = new Intent();
		i.setClassName(getPackageName(), getPackageName() + ".MainActivity");
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);			
	}
	
	@Override
	public void onImportFinished(int successCount, int currentProgress, int total) {
		super.onImportFinished(successCount, currentProgress, total);
	
		// With 3 of 5 imported the message reads "3 of 5 sounds(s) successfully imported."; when
		// total is 0 and nothing succeeded, successCount equals total and the success text is
		// shown.
		String msg = "Failed to import any of the sounds.";
		if (successCount == total)
			msg = "Import successfully completed.";
		else if (successCount > 0 && successCount < total)
			msg = String.format(Locale.US, "%d of %d sounds(s) successfully imported.", successCount, total);
		
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("Result");
        dialog.setMessage(msg);
        dialog.setNeutralButton(android.R.string.ok, new ImportResultClickListener(this, successCount, total));
        dialog.create().show();		
	}

	@Override
	public void onImportResult(String filename, Uri contentUri, Message msg) {
		super.onImportResult(filename, contentUri, msg);
		
		// Check result here.
		if (msg.arg1 == 0) {
            if (!ImportUtils.hasImportFiles(this))
                returnToMain();
            else {
                if (importFragment != null)
                    importFragment.refreshList();
            }
        }
	}
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getSupportActionBar().a("Import Sounds");
		getSupportActionBar().a(true);
		
		setContentView(R.layout.import_root);
		
		// Must follow setContentView, since the fragment comes from the inflated import_root
		// layout.
		importFragment = (ImportFragment)getSupportFragmentManager().findFragmentById(R.id.ImportFragment);
	}
	
	public void onDestroy() {
		super.onDestroy();
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean rc = false;

		switch (keyCode) {
		// Back is consumed and leaves through returnToMain; other keys go to the default handling.
		case KeyEvent.KEYCODE_BACK:
			rc = true;
			returnToMain();
			break;
		}

		if (!rc)
			rc = super.onKeyDown(keyCode, event);

		return rc;
	}
	
	/**
	 * Only home is handled; other items return false without calling the superclass.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean rc = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			rc = true;
			returnToMain();
			break;
		}
		return rc;
	}
	
	public void onPause() {
		super.onPause();
	}
	
	public void onResume() {
		super.onResume();
	}
	
	public void onStart() {
		super.onStart();
		
		// The launching intent is handled on every start, not only the first.
		handleIntent(getIntent());
	}
	
	public void onStop() {
		super.onStop();
	}	
}

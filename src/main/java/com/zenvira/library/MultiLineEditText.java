/*
 * EditText that, when the keyboard connection is created, lets the IME show the field's editor
 * action on the enter key even for multi-line input.
 */
package com.zenvira.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

public class MultiLineEditText extends EditText {

	public MultiLineEditText(Context context) {
		super(context);
	}

	public MultiLineEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
	    InputConnection connection = super.onCreateInputConnection(outAttrs);
	    int imeActions = outAttrs.imeOptions &
	    EditorInfo.IME_MASK_ACTION;
	    if (imeActions == EditorInfo.IME_ACTION_DONE) {
	        // clear the existing action
	        outAttrs.imeOptions ^= imeActions;
	        // set the DONE action
	        outAttrs.imeOptions |= EditorInfo.IME_ACTION_DONE;
	    }
	    // Multi-line fields get IME_FLAG_NO_ENTER_ACTION, which makes enter insert a newline.
	    // Clearing it makes enter fire the action, for example Done, instead.
	    if ((outAttrs.imeOptions &
	        EditorInfo.IME_FLAG_NO_ENTER_ACTION) != 0) {
	        outAttrs.imeOptions &=
	        ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;
	    }
	    return connection;
	}
}

/*
 * An EditText that watches deletions coming from the soft keyboard and tells a cancel-reply
 * listener when backspace is pressed twice on a field that is already empty. It also reports the
 * back key, with the current text, before the keyboard handles it. Each delete request or key
 * press goes through the wrapped input connection. That wrapper updates the shared backspace
 * counter and then passes the call on unchanged.
 */
package com.zenvira.library.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;

import androidx.appcompat.widget.AppCompatEditText;

public class TMEditText extends AppCompatEditText {
    public interface OnEditTextImeBackListener {
        void onImeBack(TMEditText ctrl, String text);
    }

    public interface OnCancelReplyListener {
        void onCancelReply(TMEditText ctrl);
    }

    /**
     * Number of backspaces seen while the field was empty. It goes back to 0 when text is present,
     * when other input arrives, or right after the cancel-reply listener fires.
     */
    private int mBackspaceCount = 0;
    private OnCancelReplyListener mCancelReplyListener;
    /**
     * Held per instance, so setting it on one TMEditText does not affect the others.
     */
    private OnEditTextImeBackListener mBackListener;

    public static final String TAG = "TMEditText";

    public void setOnEditTextImeBackListener(OnEditTextImeBackListener listener) {
        mBackListener = listener;
    }

    public TMEditText(Context context) {
        super(context);
    }

    public TMEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TMEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection ic = super.onCreateInputConnection(outAttrs);

        // Every input call still reaches the original connection through super. The wrapper only
        // updates mBackspaceCount first.
        return new InputConnectionWrapper(ic, true) {
            // The length is read before super deletes anything. So the backspace that removes the
            // last character sees length 1 and resets the count. Example with text "a": the first
            // backspace resets to 0 and deletes "a". The second counts 1. The third counts 2,
            // fires onCancelReply and resets.
            private void handleBackspace() {
                if (TMEditText.this.length() == 0) {
                    mBackspaceCount++;
                    if (mBackspaceCount >= 2 && mCancelReplyListener != null) {
                        mCancelReplyListener.onCancelReply(TMEditText.this);
                        mBackspaceCount = 0;
                    }
                } else {
                    mBackspaceCount = 0;
                }
            }

            @Override
            public boolean deleteSurroundingText(int beforeLength, int afterLength) {
                // Deleting only before the cursor is treated as a backspace. Any other deletion
                // breaks the run.
                if (beforeLength > 0 && afterLength == 0) {
                    handleBackspace();
                } else {
                    mBackspaceCount = 0;
                }
                return super.deleteSurroundingText(beforeLength, afterLength);
            }

            @Override
            public boolean deleteSurroundingTextInCodePoints(int beforeLength, int afterLength) {
                if (beforeLength > 0 && afterLength == 0) {
                    handleBackspace();
                } else {
                    mBackspaceCount = 0;
                }
                return super.deleteSurroundingTextInCodePoints(beforeLength, afterLength);
            }

            @Override
            public boolean sendKeyEvent(KeyEvent event) {
                // Only ACTION_DOWN is counted, so one key press is not counted twice. Other keys
                // reset the run, while key-up events leave it alone.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
                        handleBackspace();
                    } else {
                        mBackspaceCount = 0;
                    }
                }
                return super.sendKeyEvent(event);
            }
        };
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Fires once per back press, on key up, and never consumes the event. It sends an empty
        // string when getText returns null.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            if (mBackListener != null) {
                mBackListener.onImeBack(this, getText() != null ? getText().toString() : "");
            }
        }

        return super.onKeyPreIme(keyCode, event);
    }

    public void setOnCancelReplyListener(OnCancelReplyListener listener) {
        mCancelReplyListener = listener;
    }
}

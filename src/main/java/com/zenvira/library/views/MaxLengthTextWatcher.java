/*
 * Caps an EditText's text at a number of Unicode code points and shows the count in an optional
 * counter view. After each edit, afterTextChanged counts code points, deletes trailing ones until
 * the text fits, writes the result back and moves the cursor to the end. The _editing flag stops
 * that write-back from starting another trim.
 */
package com.zenvira.library.views;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;

import java.util.Locale;

public class MaxLengthTextWatcher implements TextWatcher {

    protected final int _maxLength;
    protected final EditText _watching;
    protected final TextView _counter;
    /**
     * Set while the watcher rewrites the field, because setText calls afterTextChanged again.
     */
    protected boolean _editing = false;

    public MaxLengthTextWatcher(int maxLength, EditText editText, TextView counterSink) {
        _maxLength = maxLength;
        _watching = editText;
        _counter = counterSink;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Counts code points rather than chars, so a surrogate pair such as an emoji counts as one,
     * and null counts as zero.
     */
    protected int length(@Nullable CharSequence text) {
        if (text == null)
            return 0;
        return Character.codePointCount(text, 0, text.length());
    }

    @Override
    public void afterTextChanged(Editable s) {

        if (_watching != null && !_editing) {
            int length = length(s);

            if (length > _maxLength) {
                _editing = true;

                // Remove trailing code points until the text fits the limit
                while (length > _maxLength) {
                    // With a limit of 3 and text "abcd", length 4 gives the char offset of code
                    // point 3, which is 3, so delete(3, 4) leaves "abc".
                    int offset = Character.offsetByCodePoints(s, 0, length - 1);
                    if (offset >= s.length())
                        break;
                    int count = Character.charCount(Character.codePointAt(s, offset));
                    s = s.delete(offset, offset + count);
                    length = length(s);
                }

                _watching.setText(s);
                _watching.setSelection(s.length());
                _editing = false;
            }

            // The counter is refreshed only when a field is set and no rewrite is running.
            if (_counter != null) {
                final String lengthText = String.format(Locale.US, "%d / %d", length, _maxLength);
                _counter.setText(lengthText);
            }
        }
    }
}

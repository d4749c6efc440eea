/*
 * Builds an AlertDialog around an inflated text-entry layout through a fluent Builder. The setters
 * only store values, resolving resource ids to strings at once. create applies them to a new
 * EditText, wires the positive button to hand the entered text to the InputCallback, and returns
 * the Dialog without showing it. The outer abstract class has no members of its own and only
 * groups the callback interface and the builder.
 */
package com.zenvira.library.views;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.zenvira.library.R;

public abstract class InputDialog {

    // Interfaces

    public interface InputCallback {
        /**
         * Called with the field's text, which may be empty, when the positive button is pressed.
         */
        void onTextReceived(String input);
    }

    public static class Builder {

        /**
         * Required: used to inflate the layout, build the AlertDialog and resolve string
         * resources.
         */
        private final Context _context;
        private InputCallback _callback;
        private DialogInterface.OnDismissListener _dismissCallback;

        private String _title = "";
        private String _message = "";
        private String _okButton = "";

        private String _hintText = "";
        private String _defaultText = "";

        private boolean _numericOnly = false;
        private boolean _singleLine = false;
        /**
         * 0 or less means no length limit is applied.
         */
        private int _maxLength = 0;

        public Builder(Context context) {
            if (context == null) {
                throw new IllegalArgumentException("Context must not be null.");
            }
            _context = context;
        }

        /**
         * Each call inflates new views, so one Builder can create several separate dialogs with
         * the same settings.
         */
        public Dialog create() {
            // Inflate the view.
            final View inflatedView = View.inflate(_context, R.layout.input_dialog, null);

            // Locate the views in the layout.
            final EditText editText = inflatedView.findViewById(R.id.inputText);
            editText.setSingleLine(_singleLine);
            if (_maxLength > 0) {
                // setFilters replaces any filters the layout put on the field.
                editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(_maxLength)});
            }

            // Setup the EditText
            if (_hintText != null && _hintText.length() > 0) {
                editText.setHint(_hintText);
            }
            if (_defaultText != null && _defaultText.length() > 0) {
                editText.setText(_defaultText);
                // Posted so it runs after the text is laid out, placing the cursor after the
                // prefilled text.
                editText.post(() -> editText.setSelection(editText.getText().length()));
            }

            // Setup numeric entry
            if (_numericOnly) {
                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
            }

            // Request focus once the view is laid out
            editText.post(() -> {
                editText.setFocusable(true);
                editText.requestFocus();
            });

            // Build the AlertDialog
            final AlertDialog.Builder builder = new AlertDialog.Builder(_context);
            builder.setTitle(_title);
            builder.setMessage(_message);
            // Cancel has no listener; AlertDialog buttons dismiss the dialog by default, which
            // also calls the dismiss listener.
            builder.setNegativeButton(R.string.cancel, null);
            // The text is read when the button is pressed, not when the dialog is built; with no
            // callback set, pressing it only dismisses.
            builder.setPositiveButton(_okButton, (dialog, button) -> {
                if (_callback != null) {
                    String result = editText.getText().toString();
                    _callback.onTextReceived(result);
                }
            });
            builder.setOnDismissListener(_dismissCallback);
            builder.setView(inflatedView);
            return builder.create();
        }

        // Callbacks

        public Builder setInputCallback(InputCallback callback) {
            _callback = callback;
            return this;
        }

        public Builder setDismissCallback(DialogInterface.OnDismissListener listener) {
            _dismissCallback = listener;
            return this;
        }

        // Properties

        public Builder setDefaultText(int resId) {
            // Resource ids are resolved now with the builder's context, not when create runs.
            _defaultText = _context.getString(resId);
            return this;
        }

        public Builder setDefaultText(String defaultText) {
            _defaultText = defaultText;
            return this;
        }

        public Builder setHintText(int resId) {
            _hintText = _context.getString(resId);
            return this;
        }

        public Builder setHintText(String hintText) {
            _hintText = hintText;
            return this;
        }

        public Builder setMessage(int resId) {
            _message = _context.getString(resId);
            return this;
        }

        public Builder setMessage(String message) {
            _message = message;
            return this;
        }

        public Builder setOkButton(int resId) {
            _okButton = _context.getString(resId);
            return this;
        }

        public Builder setOkButton(String okButton) {
            _okButton = okButton;
            return this;
        }

        public Builder setTitle(int resId) {
            _title = _context.getString(resId);
            return this;
        }

        public Builder setTitle(String title) {
            _title = title;
            return this;
        }

        public Builder setNumeric(boolean numeric) {
            _numericOnly = numeric;
            return this;
        }

        public Builder setSingleLine(boolean singleLine) {
            _singleLine = singleLine;
            return this;
        }

        public Builder setMaxLength(int maxLength) {
            _maxLength = maxLength;
            return this;
        }
    }
}

/*
 * Asks the user to rate one recorded play stat and saves the answer to the database. setPlayStat
 * supplies the stat, and refreshView shows its name once the view exists, so the two can be called
 * in either order. Moving the rating bar writes the star value into the same stat object. The rate
 * button then saves it and dismisses. The cancel button, or any other cancel of the dialog, stores
 * -1 as the rating and saves it instead.
 */
package com.zenvira.whitenoise.library.stats;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.zenvira.library.Log;
import com.zenvira.whitenoise.library.R;
import com.zenvira.whitenoise.library.database.WhiteNoiseDB;
import com.zenvira.whitenoise.library.database.model.shared.WNStatsData;

public class StatRatingDialog extends DialogFragment implements RatingBar.OnRatingBarChangeListener, View.OnClickListener {
    public static final String TAG = "StatRatingDialog";


    /**
     * Holds the views found once in onCreateView. The cancel button is not kept because it only
     * needs a click listener.
     */
    static class ViewHolder {
        View root;
        TextView messageLabel;
        RatingBar ratingBar;
        Button rateButton;

        ViewHolder(View root) {
            this.root = root;

            messageLabel = root.findViewById(R.id.messageLabel);
            ratingBar = root.findViewById(R.id.ratingBar);
            rateButton = root.findViewById(R.id.rateButton);
        }
    }

    /**
     * Non-null only between onCreateView and onDestroyView, so every method that touches views
     * checks it first.
     */
    private ViewHolder _viewHolder;

    /**
     * The stat being rated, changed in place: onRatingChanged writes its rating, and both save
     * paths put this same object.
     */
    private WNStatsData _stat;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(STYLE_NO_TITLE, R.style.ModalDialog_Base_Dark);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_stats_rating, container, false);

        _viewHolder = new ViewHolder(root);
        // The fragment handles clicks from both buttons and tells them apart by view id in
        // onClick.
        _viewHolder.rateButton.setOnClickListener(this);
        root.findViewById(R.id.cancelButton).setOnClickListener(this);
        _viewHolder.ratingBar.setOnRatingBarChangeListener(this);

        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Covers the case where setPlayStat ran before the view existed, when its own refreshView
        // call returned early.
        refreshView();
    }

    @Override
    public void onDestroyView() {
        // Dropped so that a later setPlayStat does not write into views that are gone.
        _viewHolder = null;
        super.onDestroyView();
    }

    private void refreshView() {
        if (_viewHolder == null || _stat == null) {
            return;
        }

        // The stat's name fills the format argument of the localized message.
        String message = String.format(getString(R.string.rate_stats_message), _stat.name);
        _viewHolder.messageLabel.setText(message);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // A back press or an outside touch counts as a decline, saved before the dialog goes away.
        setDeclinedToRate();
        super.onCancel(dialog);
    }

    @Override
    public void onClick(View v) {
        if (_viewHolder == null || _stat == null) {
            return;
        }

        // Saves whatever rating onRatingChanged last wrote; if the bar was never touched, the stat
        // keeps the rating it came with.
        if (v.getId() == R.id.rateButton) {
            Log.i(TAG, "Saving stat rating to database: " + _stat.describe());
            WhiteNoiseDB.sharedInstance().putStat(_stat);
            dismiss();
        } else if (v.getId() == R.id.cancelButton) {
            setDeclinedToRate();
            dismiss();
        }
    }

    @Override
    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        if (_stat != null) {
            // The cast truncates, so 3.5 stars is stored as 3.
            _stat.rating = (int) rating;
        }
    }

    private void setDeclinedToRate() {
        if (_stat == null) {
            return;
        }

        // -1 keeps the stat out of the "rating = 0" query used by
        // StatsEngine.showStatRatingDialog, so a declined stat is not offered again.
        _stat.rating = -1;
        Log.i(TAG, "User declined to rate. Saving stat rating to database: " + _stat.describe());
        WhiteNoiseDB.sharedInstance().putStat(_stat);
    }

    public void setPlayStat(WNStatsData stat) {
        _stat = stat;
        refreshView();
    }
}

/*
 * Presents a card built entirely from intent extras and reports the user's choice back through the
 * activity result. Static isShowing and sActive track the started instance, so other code can test
 * for a card or close it without holding a reference.
 */
package com.zenvira.library.views;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zenvira.library.Log;
import com.zenvira.library.R;

/**
 * Shows a post card from the intent extras (post.image, post.text, post.action, post.subaction).
 * The action returns RESULT_OK with post.url and post.news; closing returns RESULT_CANCELED.
 */
public class PostCardActivity extends AppCompatActivity {

    public static final String TAG = "PostCardActivity";

    /**
     * True between onStart and onStop of the showing card.
     */
    public static boolean isShowing = false;

    /**
     * Set in onStart and cleared in onStop only by that same instance. A newer card that started
     * before an older one stopped therefore keeps its entry.
     */
    private static PostCardActivity sActive = null;

    /**
     * Does nothing when no card is started.
     */
    public static void finishIfActive() {
        if (sActive != null) {
            sActive.finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.post_card_activity);

        // An empty Bundle replaces missing extras, so the lookups below fall back to their
        // defaults or null instead of failing.
        final Bundle extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();

        ImageView imageView = findViewById(R.id.postCardImage);
        String imagePath = extras.getString("post.image");
        if (imagePath != null) {
            // decodeFile gives null for an unreadable path, which leaves the image view visible
            // but empty.
            imageView.setImageBitmap(BitmapFactory.decodeFile(imagePath));
        } else {
            imageView.setVisibility(View.GONE);
        }

        TextView textView = findViewById(R.id.postCardText);
        textView.setText(extras.getString("post.text", ""));

        TextView subActionView = findViewById(R.id.postCardSubAction);
        subActionView.setText(extras.getString("post.subaction", ""));

        Button actionButton = findViewById(R.id.postCardAction);
        actionButton.setText(extras.getString("post.action", ""));
        actionButton.setOnClickListener(v -> {
            Log.d(TAG, "Post card action: " + extras.getString("post.url"));
            Intent result = new Intent();
            result.putExtra("post.url", extras.getString("post.url"));
            // post.url may be null here, and post.news is false when the extra is absent.
            result.putExtra("post.news", extras.getBoolean("post.news", false));
            setResult(RESULT_OK, result);
            finish();
        });

        Button closeButton = findViewById(R.id.postCardClose);
        closeButton.setOnClickListener(v -> finish());
    }

    @Override
    protected void onStart() {
        super.onStart();
        isShowing = true;
        sActive = this;
    }

    @Override
    protected void onStop() {
        super.onStop();
        isShowing = false;
        if (sActive == this) {
            sActive = null;
        }
    }
}

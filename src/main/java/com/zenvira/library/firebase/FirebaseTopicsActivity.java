/*
 * Shows the topic names passed in through EXTRA_TOPICS as a checkable list and lets the user
 * subscribe or unsubscribe by tapping. Check marks start from FirebaseUtils.isSubscribedTopic,
 * which reads the locally stored topic set. Each tap flips that stored state through
 * FirebaseUtils. The list's own check state is kept by the ListView.
 */
package com.zenvira.library.firebase;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.zenvira.library.R;

public class FirebaseTopicsActivity extends AppCompatActivity {

	public static final String TAG = "FirebaseTopicActivity";
	public static final String EXTRA_TOPICS = "firebase_extra_topics";

	private String[] _topics = null;
	private TextView _emptyView = null;
	private ListView _listView = null;
	private ArrayAdapter<String> _listAdapter = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_firebase_topics);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		setTitle(R.string.firebase_topics);

		Intent intent = getIntent();
		// A missing or null extra becomes an empty array, which makes the list show the empty
		// view.
		if (intent.hasExtra(EXTRA_TOPICS)) {
			_topics = intent.getStringArrayExtra(EXTRA_TOPICS);
		}

		if (_topics == null) {
			_topics = new String[0];
		}

		_emptyView = findViewById(R.id.emptyView);
		_listView = findViewById(R.id.listView);
		_listView.setEmptyView(_emptyView);
		// Multiple-choice mode makes the ListView flip a row's check mark on tap by itself; the
		// click listener only has to update the subscription.
		_listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		_listAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_checked, _topics);
		_listView.setAdapter(_listAdapter);

		// Positions match array indices because the adapter is built on the same array.
		for (int i = 0; i < _topics.length; i++) {
			boolean subscribed = FirebaseUtils.isSubscribedTopic(this, _topics[i]);
			_listView.setItemChecked(i, subscribed);
		}

		_listView.setOnItemClickListener((parent, v, position, id) -> {
			if (position >= 0 && position < _topics.length) {
				String topic = _topics[position];
				// The toggle follows the stored subscription state, not the row's check mark, so
				// the two can only differ if the store changes elsewhere.
				boolean subscribed = FirebaseUtils.isSubscribedTopic(this, topic);
				if (subscribed) {
					FirebaseUtils.unsubscribeTopic(this, topic);
				} else {
					FirebaseUtils.subscribeTopic(this, topic);
				}
			}
		});

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toolbar's up arrow closes this screen; other menu items are left unhandled.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return false;
	}

}

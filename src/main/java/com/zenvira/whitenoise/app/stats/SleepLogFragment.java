/*
 * Shows a scrolling list of logged events, with a text view that takes the list's place while the
 * query runs or when it returns nothing. The binding is built in onCreateView and cleared in
 * onDestroyView, so every helper and the async callback check it before touching views.
 * onViewCreated attaches the help menu and starts one load. The loading flag keeps a second
 * request from starting while one is outstanding.
 */
package com.zenvira.whitenoise.app.stats;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.view.MenuProvider;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.tracking.AppUtils;

import com.zenvira.library.utils.EdgeUtils;
import com.zenvira.whitenoise.app.home.BaseWhiteNoiseFragment;
import com.zenvira.whitenoise.library.AppSettings;
import com.zenvira.whitenoise.library.CoreActivity;
import com.zenvira.whitenoise.library.database.WhiteNoiseDBAsync;
import com.zenvira.whitenoise.lite.R;

import java.util.List;

public class SleepLogFragment extends BaseWhiteNoiseFragment {
    /**
     * Non-null only between onCreateView and onDestroyView; the database callback can arrive after
     * the view is gone, which is why every use is guarded.
     */
    private SleepLogBinding binding;
    /**
     * True for the span of one getEventsByWhere request; updateEmptyText reads it to choose the
     * loading message over the empty-state message.
     */
    private boolean loading = false;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sleep_log, container, false);
        binding = new SleepLogBinding(view);
        EdgeUtils.setSafePadding(binding.recyclerView, 13);
        return binding.root;
    }

    @Override
    public void onDestroyView() {
        // Dropped before super so a callback that arrives late sees null and returns without
        // touching destroyed views.
        binding = null;
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        AppUtils.showHomeMessage(getActivity(), "catalog");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        CoreActivity activity = (CoreActivity) getActivity();
        if (activity != null) {
            // Tied to the view lifecycle with RESUMED, so the help menu appears only while the
            // fragment is resumed and is removed when the view is destroyed.
            activity.addMenuProvider(binding.menuProvider, getViewLifecycleOwner(), Lifecycle.State.RESUMED);
        }

        loadEvents();
    }

    /**
     * Reverses updateEmptyText: clears and hides the message and shows the list; called only once
     * a non-empty result has arrived.
     */
    private void hideEmptyText() {
        if (binding == null) {
            return;
        }
        binding.emptyText.setText("");
        binding.emptyText.setVisibility(View.GONE);
        binding.recyclerView.setVisibility(View.VISIBLE);
    }

    private void loadEvents() {
        if (binding == null || loading) {
            return;
        }

        // Raising the flag before updateEmptyText makes the message read as loading and hides the
        // list until the callback runs.
        loading = true;
        updateEmptyText();

        WhiteNoiseDBAsync.sharedInstance().getEventsByWhere("", 0, new WhiteNoiseDBAsync.DatabaseResultsCallback() {
            @Override
            public void onCompleted(List items) {
                // Cleared first so a later loadEvents can run, and so updateEmptyText below picks
                // an empty-state message instead of the loading one.
                loading = false;
                if (binding == null) {
                    return;
                }
                // An empty result keeps the list hidden and leaves the adapter untouched.
                if (items.size() == 0) {
                    updateEmptyText();
                    return;
                }
                hideEmptyText();
                binding.adapter.setItems(items);
            }
        });
    }

    private void updateEmptyText() {
        if (binding == null) {
            return;
        }

        if (loading) {
            binding.emptyText.setText(R.string.loading);
        } else {
            // The boolean setting stats_detailed, default false, selects between two empty-state
            // strings.
            boolean detail = AppSettings.sharedInstance(getActivity()).getBooleanForKey("stats_detailed", false);
            binding.emptyText.setText(
                detail ? R.string.sleep_log_empty_detailed
                        : R.string.sleep_log_empty
            );
        }
        binding.emptyText.setVisibility(View.VISIBLE);
        binding.recyclerView.setVisibility(View.GONE);
    }


    /**
     * Holds the views looked up from fragment_sleep_log plus the menu provider; constructing it
     * wires the vertical layout manager and the adapter, so it must be given a freshly inflated
     * view.
     */
    public class SleepLogBinding {
        MenuProvider menuProvider;

        View root;
        StatsAdapter adapter;
        RecyclerView recyclerView;
        TextView emptyText;

        SleepLogBinding(View root) {
            this.root = root;

            recyclerView = root.findViewById(R.id.sleep_log_list);
            recyclerView.setLayoutManager(new LinearLayoutManager(root.getContext(), RecyclerView.VERTICAL, false));

            emptyText = root.findViewById(R.id.sleep_log_empty);

            adapter = new StatsAdapter(root.getContext());
            // RecyclerView only accepts setHasStableIds before the adapter has observers, so it
            // has to come before setAdapter.
            adapter.setHasStableIds(true);
            recyclerView.setAdapter(adapter);

            menuProvider = new MenuProvider() {
                @Override
                public void onCreateMenu(Menu menu, MenuInflater menuInflater) {
                    menuInflater.inflate(R.menu.menu_sleep_log, menu);
                }

                @Override
                public boolean onMenuItemSelected(MenuItem menuItem) {
                    // Only the help item is handled here; returning false leaves any other item to
                    // other menu providers.
                    if (menuItem.getItemId() == R.id.action_help) {
                        AppUtils.openHelp(getActivity());
                        return true;
                    }
                    return false;
                }
            };
        }
    }
}

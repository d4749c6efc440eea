/*
 * Receives the result of the background group save made after a reorder and tells the shared
 * engine that scenes changed, using the fragment's activity as context.
 */
package app.catalog;

import com.zenvira.whitenoise.library.WhiteNoiseEngine;
import com.zenvira.whitenoise.library.database.WhiteNoiseDBAsync;

class PutGroupCallback extends WhiteNoiseDBAsync.DatabaseResultCallback<Long> {

    final CatalogListFragment fragment;

    PutGroupCallback(CatalogListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCompleted(Long resp) {
        // mark changes
        WhiteNoiseEngine.sharedInstance(fragment.getActivity()).markScenesChanged();
    }

}

/*
 * Relays lists of added or removed sounds to a single listener held in a ViewModel, so callers
 * sharing a ViewModelStoreOwner reach the same instance through getInstance. Notifications are
 * dropped when no listener is set.
 */
package com.zenvira.whitenoise.app.mixes;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStoreOwner;

import com.zenvira.whitenoise.library.database.model.SoundInfo;

import java.util.List;

public class MixPadViewModel extends ViewModel {
    /**
     * Not retained across calls; each call builds a provider from the given owner, so the
     * instance comes from that owner's store.
     */
    private static ViewModelProvider provider;
    private MixListener listener;

    public interface MixListener {
        void onSoundsAdded(List<SoundInfo> soundReferences);
        void onSoundsRemoved(List<SoundInfo> soundReferences);
    }

    /**
     * Returns null for a null owner; otherwise that owner's instance, created on the first request
     * and reused from its store afterwards.
     */
    public static MixPadViewModel getInstance(ViewModelStoreOwner owner) {
        if(owner == null) {
            return null;
        }

        ViewModelProvider ownerProvider = new ViewModelProvider(owner);

        return ownerProvider.get(MixPadViewModel.class);
    }

    public void notifySoundsAdded(List soundReferences) {
        if(listener != null) {
            listener.onSoundsAdded(soundReferences);
        }
    }

    public void notifySoundsRemoved(List soundReferences) {
        if(listener != null) {
            listener.onSoundsRemoved(soundReferences);
        }
    }

    /**
     * Only one listener is kept: setting another replaces it, and null stops delivery.
     */
    public void setListener(MixListener listener) {
        this.listener = listener;
    }
}

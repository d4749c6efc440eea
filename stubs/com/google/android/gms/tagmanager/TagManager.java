/*
 * Stand-in for Google Tag Manager (com.google.android.gms.tagmanager, play-services-tagmanager), which
 * Maven Central does not serve. Written from this app's callers only.
 * There is no Tag Manager service here: every container load ends with a network error and no container.
 */
package com.google.android.gms.tagmanager;

import android.content.Context;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import java.util.concurrent.TimeUnit;

/** Loads Tag Manager containers. */
public class TagManager {
    private static TagManager instance;
    private boolean verboseLogging;

    private TagManager() {
    }

    public static synchronized TagManager getInstance(Context context) {
        if (instance == null) {
            instance = new TagManager();
        }
        return instance;
    }

    public void setVerboseLoggingEnabled(boolean enabled) {
        verboseLogging = enabled;
    }

    /** The load fails at once: no container can be fetched, so the holder has none. */
    public PendingResult<ContainerHolder> loadContainerPreferNonDefault(String containerId, int defaultContainerResourceId) {
        final Status status = new Status(CommonStatusCodes.NETWORK_ERROR, "Tag Manager is not available");
        return new Loaded(new ContainerHolder() {
            @Override
            public Container getContainer() {
                return null;
            }

            @Override
            public Status getStatus() {
                return status;
            }
        });
    }

    /** A pending result that is already complete. */
    private static class Loaded extends PendingResult<ContainerHolder> {
        private final ContainerHolder result;
        private boolean canceled;

        Loaded(ContainerHolder result) {
            this.result = result;
        }

        @Override
        public ContainerHolder await() {
            return result;
        }

        @Override
        public ContainerHolder await(long time, TimeUnit unit) {
            return result;
        }

        @Override
        public void cancel() {
            canceled = true;
        }

        @Override
        public boolean isCanceled() {
            return canceled;
        }

        @Override
        public void setResultCallback(ResultCallback<? super ContainerHolder> callback) {
            if (!canceled) {
                callback.onResult(result);
            }
        }

        @Override
        public void setResultCallback(ResultCallback<? super ContainerHolder> callback, long time, TimeUnit unit) {
            setResultCallback(callback);
        }
    }
}

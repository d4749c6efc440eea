/*
 * Thin pass-through around one platform RemoteControlClient, built from a PendingIntent in the
 * constructor. Playback state, transport flags and metadata edits are forwarded to that client
 * unchanged. MetadataEditorCompat put calls return the editor itself, so they can be chained
 * before apply().
 */
package com.zenvira.library.helpers;

import android.app.PendingIntent;
import android.graphics.Bitmap;
import android.media.RemoteControlClient;

/**
 * Wraps the platform RemoteControlClient used for lock screen and media button controls when no
 * media session is used.
 */
public class RemoteControlClientCompat {

    /**
     * Package-private so RemoteControlHelper can hand the wrapped platform client to the
     * AudioManager.
     */
    final RemoteControlClient mRemoteControlClient;

    public RemoteControlClientCompat(PendingIntent pendingIntent) {
        mRemoteControlClient = new RemoteControlClient(pendingIntent);
    }

    /**
     * startEmpty is passed straight to the platform editor, and the edits take effect only when
     * apply() is called on the returned editor.
     */
    public MetadataEditorCompat editMetadata(boolean startEmpty) {
        return new MetadataEditorCompat(mRemoteControlClient.editMetadata(startEmpty));
    }

    public void setPlaybackState(int state) {
        mRemoteControlClient.setPlaybackState(state);
    }

    public void setTransportControlFlags(int transportControlFlags) {
        mRemoteControlClient.setTransportControlFlags(transportControlFlags);
    }

    public static class MetadataEditorCompat {

        private final RemoteControlClient.MetadataEditor mEditor;

        MetadataEditorCompat(RemoteControlClient.MetadataEditor editor) {
            mEditor = editor;
        }

        public MetadataEditorCompat putString(int key, String value) {
            mEditor.putString(key, value);
            return this;
        }

        public MetadataEditorCompat putBitmap(int key, Bitmap bitmap) {
            mEditor.putBitmap(key, bitmap);
            return this;
        }

        public void apply() {
            mEditor.apply();
        }
    }
}

/*
 * Unwraps each compat object and passes its platform client to AudioManager, so registration and
 * unregistration act on the same underlying client.
 */
package com.zenvira.library.helpers;

import android.media.AudioManager;

/**
 * Registers and unregisters a RemoteControlClientCompat with the audio manager.
 */
public class RemoteControlHelper {

    public static void registerRemoteControlClient(AudioManager audioManager, RemoteControlClientCompat remoteControlClient) {
        audioManager.registerRemoteControlClient(remoteControlClient.mRemoteControlClient);
    }

    public static void unregisterRemoteControlClient(AudioManager audioManager, RemoteControlClientCompat remoteControlClient) {
        audioManager.unregisterRemoteControlClient(remoteControlClient.mRemoteControlClient);
    }
}

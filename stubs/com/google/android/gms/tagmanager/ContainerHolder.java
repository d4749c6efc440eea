/*
 * Stand-in for Google Tag Manager (com.google.android.gms.tagmanager, play-services-tagmanager), which
 * Maven Central does not serve. Written from this app's callers only.
 */
package com.google.android.gms.tagmanager;

import com.google.android.gms.common.api.Result;

/** Result of a container load: its status and, when it succeeded, the container. */
public interface ContainerHolder extends Result {
    Container getContainer();
}

/*
 * Stand-in for the Amazon Mobile Ads SDK (com.amazon.device.ads), which no Maven repository serves.
 * Only a type: the app names it in IAdBridge and calls none of its members.
 */
package com.amazon.device.ads;

/** Listener of ad events. */
public interface AdListener {
}

/*
 * Static factory that builds a NotificationManager.Policy from its four int arguments, passed
 * straight to the Policy constructor in the same order: categories, call senders, message senders,
 * then suppressed visual effects.
 */
package com.zenvira.whitenoise.library;

import android.app.NotificationManager;

public abstract class NotificationPolicies
{
    public static NotificationManager.Policy createPolicy(int priorityCategories,
                                                          int priorityCallSenders,
                                                          int priorityMessageSenders,
                                                          int suppressedVisualEffects)
    {
        return new NotificationManager.Policy(priorityCategories,
                priorityCallSenders, priorityMessageSenders, suppressedVisualEffects);
    }
}

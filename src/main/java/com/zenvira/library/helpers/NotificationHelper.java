/*
 * Builds Android notifications through one BuilderInterface, backed by either a platform
 * Notification.Builder with a MediaStyle or an AndroidX NotificationCompat.Builder. The
 * constructor picks the backing builder once. Callers get the builder with getBuilder, call its
 * setters in any order, and finish with build; each implementation passes the setters to its own
 * wrapped builder. Both implementations ignore a null large icon and a zero small icon, so any
 * earlier value stays. Only the media-style variant can hold a media-session token and
 * compact-view actions; the compat variant drops both.
 */
package com.zenvira.library.helpers;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.session.MediaSession;
import android.os.Bundle;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.core.app.NotificationCompat;

public class NotificationHelper {
    /**
     * Set once in the constructor and never replaced, so every getBuilder call returns the same
     * builder and settings build up on it across calls.
     */
    private BuilderInterface mBuilder;

    /**
     * With useMediaStyle true the media-style variant is created, otherwise the compat one; the
     * choice cannot change later.
     */
    public NotificationHelper(Context context, boolean useMediaStyle) {
        if (useMediaStyle) {
            this.mBuilder = new MediaStyleBuilder(context);
            return;
        }
        this.mBuilder = new CompatBuilder(context);
    }

    /**
     * Returns the shared builder, not a fresh one. A second notification built from it keeps every
     * field set for the first unless that field is set again.
     */
    public BuilderInterface getBuilder() {
        return this.mBuilder;
    }

    /**
     * Common setter surface for both variants, so callers never need to know which one they hold.
     * The setters return void, so calls cannot be chained.
     */
    public static interface BuilderInterface {
        void addAction(int icon, String title, PendingIntent pendingIntent);

        void addExtras(Bundle bundle);

        Notification build();

        void setCategory(String category);

        void setContentInfo(String info);

        void setContentIntent(PendingIntent pendingIntent);

        void setContentText(String text);

        void setContentTitle(String title);

        void setDeleteIntent(PendingIntent pendingIntent);

        void setLargeIcon(Bitmap icon);

        void setOngoing(boolean on);

        void setPriority(int priority);

        void setSessionToken(MediaSessionCompat.Token token);

        void setShowActionsInCompactView(int... actions);

        void setSmallIcon(int icon);

        void setSubText(String text);

        void setVisibility(int visibility);

        void setWhen(long when);
    }

    @TargetApi(value=21)
    private class MediaStyleBuilder
    implements BuilderInterface {
        private Notification.Builder mBuilder;
        private Notification.MediaStyle mMediaStyle;

        public MediaStyleBuilder(Context context) {
            this.mBuilder = new Notification.Builder(context);
            this.mMediaStyle = new Notification.MediaStyle();
            // The style is attached at once and kept in mMediaStyle, so later setSessionToken and
            // setShowActionsInCompactView calls change the style the builder already holds without
            // another setStyle call.
            this.mBuilder.setStyle(this.mMediaStyle);
        }

        @Override
        public void addAction(int icon, String title, PendingIntent pendingIntent) {
            this.mBuilder.addAction(icon, title, pendingIntent);
        }

        @Override
        public void addExtras(Bundle bundle) {
            this.mBuilder.addExtras(bundle);
        }

        @Override
        public Notification build() {
            return this.mBuilder.build();
        }

        @Override
        public void setCategory(String category) {
            this.mBuilder.setCategory(category);
        }

        @Override
        public void setContentInfo(String info) {
            this.mBuilder.setContentInfo(info);
        }

        @Override
        public void setContentIntent(PendingIntent pendingIntent) {
            this.mBuilder.setContentIntent(pendingIntent);
        }

        @Override
        public void setContentText(String text) {
            this.mBuilder.setContentText(text);
        }

        @Override
        public void setContentTitle(String title) {
            this.mBuilder.setContentTitle(title);
        }

        @Override
        public void setDeleteIntent(PendingIntent pendingIntent) {
            this.mBuilder.setDeleteIntent(pendingIntent);
        }

        @Override
        public void setLargeIcon(Bitmap icon) {
            // A null bitmap is not passed on, so a large icon set earlier survives.
            if (icon != null) {
                this.mBuilder.setLargeIcon(icon);
            }
        }

        @Override
        public void setOngoing(boolean on) {
            this.mBuilder.setOngoing(on);
        }

        @Override
        public void setPriority(int priority) {
            this.mBuilder.setPriority(priority);
        }

        @Override
        public void setSessionToken(MediaSessionCompat.Token token) {
            // A null token leaves the style without a media session, or with the one set earlier.
            if (token == null) {
                return;
            }
            // The compat token wraps the framework MediaSession.Token, which getToken returns as
            // an Object; the cast unwraps it for the platform MediaStyle.
            MediaSession.Token sessionToken = (MediaSession.Token)token.getToken();
            this.mMediaStyle.setMediaSession(sessionToken);
        }

        @Override
        public void setShowActionsInCompactView(int ... actions) {
            // The values are indexes into the actions added with addAction, in the order they were
            // added. For example, passing 0 and 2 shows the first and third actions in the
            // collapsed view.
            this.mMediaStyle.setShowActionsInCompactView(actions);
        }

        @Override
        public void setSmallIcon(int icon) {
            // Zero is treated as no icon and skipped, keeping any icon set before.
            if (icon != 0) {
                this.mBuilder.setSmallIcon(icon);
            }
        }

        @Override
        public void setSubText(String text) {
            this.mBuilder.setSubText(text);
        }

        @Override
        public void setVisibility(int visibility) {
            this.mBuilder.setVisibility(visibility);
        }

        @Override
        public void setWhen(long when) {
            this.mBuilder.setWhen(when);
        }
    }

    /**
     * Wraps the AndroidX NotificationCompat.Builder and has no media style, so the two media-only
     * setters below do nothing.
     */
    private class CompatBuilder
    implements BuilderInterface {
        private NotificationCompat.Builder mBuilder;

        public CompatBuilder(Context context) {
            // Uses the context-only constructor, so no notification channel id is supplied here.
            this.mBuilder = new NotificationCompat.Builder(context);
        }

        @Override
        public void addAction(int icon, String title, PendingIntent pendingIntent) {
            this.mBuilder.addAction(icon, title, pendingIntent);
        }

        @Override
        public void addExtras(Bundle bundle) {
            this.mBuilder.addExtras(bundle);
        }

        @Override
        public Notification build() {
            return this.mBuilder.build();
        }

        @Override
        public void setCategory(String category) {
            this.mBuilder.setCategory(category);
        }

        @Override
        public void setContentInfo(String info) {
            this.mBuilder.setContentInfo(info);
        }

        @Override
        public void setContentIntent(PendingIntent pendingIntent) {
            this.mBuilder.setContentIntent(pendingIntent);
        }

        @Override
        public void setContentText(String text) {
            this.mBuilder.setContentText(text);
        }

        @Override
        public void setContentTitle(String title) {
            this.mBuilder.setContentTitle(title);
        }

        @Override
        public void setDeleteIntent(PendingIntent pendingIntent) {
            this.mBuilder.setDeleteIntent(pendingIntent);
        }

        @Override
        public void setLargeIcon(Bitmap icon) {
            // A null bitmap is skipped here too, as in the media-style variant.
            if (icon != null) {
                this.mBuilder.setLargeIcon(icon);
            }
        }

        @Override
        public void setOngoing(boolean on) {
            this.mBuilder.setOngoing(on);
        }

        @Override
        public void setPriority(int priority) {
            this.mBuilder.setPriority(priority);
        }

        /**
         * Does nothing: with no media style there is nowhere to attach the token, so the call is
         * dropped.
         */
        @Override
        public void setSessionToken(MediaSessionCompat.Token token) {
        }

        /**
         * Also ignored; the chosen indexes are not stored anywhere.
         */
        @Override
        public void setShowActionsInCompactView(int ... actions) {
        }

        @Override
        public void setSmallIcon(int icon) {
            // Zero is skipped here too, keeping any earlier small icon.
            if (icon != 0) {
                this.mBuilder.setSmallIcon(icon);
            }
        }

        @Override
        public void setSubText(String text) {
            this.mBuilder.setSubText(text);
        }

        @Override
        public void setVisibility(int visibility) {
            this.mBuilder.setVisibility(visibility);
        }

        @Override
        public void setWhen(long when) {
            this.mBuilder.setWhen(when);
        }
    }
}

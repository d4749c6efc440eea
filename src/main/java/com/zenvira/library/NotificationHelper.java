/*
 * Builds notifications through one interface, choosing at construction between two implementations
 * by API level: the framework Notification.Builder with a MediaStyle on API 21 and up, or the
 * support NotificationCompat.Builder below that. Callers get the chosen builder from getBuilder,
 * call its setters, then call build. Each setter forwards its argument to the wrapped builder, so
 * values pile up on that one builder. Because the helper holds a single builder, later build calls
 * reuse every setting made so far.
 */
package com.zenvira.library;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.session.MediaSession;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.media.session.MediaSessionCompat;

public class NotificationHelper {

    /**
     * Fixed in the constructor and never replaced, so every getBuilder call returns the same
     * object and its settings.
     */
    private BuilderInterface mBuilder;

    public NotificationHelper (Context ctx) {
        // API 21 is the lowest level that has Notification.MediaStyle and MediaSession.Token,
        // which the MediaStyleBuilder branch needs.
        if (Build.VERSION.SDK_INT >= 21) {
            mBuilder = new MediaStyleBuilder(ctx);
        } else {
            mBuilder = new CompatBuilder(ctx);
        }
    }

    public BuilderInterface getBuilder() {
        return mBuilder;
    }


    /**
     * Setter calls may come in any order before build. The last value set for a field wins, while
     * addAction and addExtras add to what is already there.
     */
    public interface BuilderInterface {
        void setContentTitle(String title);
        void setContentText(String text);
        void setContentInfo(String info);
        void setSubText(String text);
        void setContentIntent(PendingIntent pIntent);
        void setDeleteIntent(PendingIntent pIntent);
        void setWhen(long when);
        void setSmallIcon(int icon);
        void setLargeIcon(Bitmap bm);
        void setPriority(int priority);
        void setOngoing(boolean onGoing);
        void addAction(int icon, String title, PendingIntent intent);
        void addExtras(Bundle extras);
        void setCategory(String category);
        void setVisibility(int visibility);
        /**
         * The values are indices into the actions added with addAction, in the order they were
         * added. For example, 0 and 2 pick the first and third actions.
         */
        void setShowActionsInCompactView(int... actions);
        void setSessionToken(MediaSessionCompat.Token token);

        Notification build();
    }


    /**
     * Only built on API 21 and up, because the constructor above creates it only on that branch.
     */
    @TargetApi(21)
    private class MediaStyleBuilder implements BuilderInterface
    {
        private Notification.Builder mBuilder;
        /**
         * Kept after setStyle so that later compact-view and session calls can change the same
         * style object that the builder already references.
         */
        private Notification.MediaStyle mMediaStyle;

        public MediaStyleBuilder(Context ctx)
        {
            mBuilder = new Notification.Builder(ctx);
            mMediaStyle = new Notification.MediaStyle();
            // The style is attached before any setter runs, so setShowActionsInCompactView and
            // setSessionToken calls made later still reach the built notification.
            mBuilder.setStyle(mMediaStyle);
        }

        @Override
        public void setContentTitle(String title) {
            mBuilder.setContentTitle(title);
        }

        @Override
        public void setContentText(String text) {
            mBuilder.setContentText(text);
        }

        @Override
        public void setSubText(String text) {
            mBuilder.setSubText(text);
        }

        @Override
        public void setContentInfo(String info) {
            mBuilder.setContentInfo(info);
        }

        @Override
        public void setContentIntent(PendingIntent intent) {
            mBuilder.setContentIntent(intent);
        }

        @Override
        public void setDeleteIntent(PendingIntent intent) {
            mBuilder.setDeleteIntent(intent);
        }

        @Override
        public void setWhen(long when) {
            mBuilder.setWhen(when);
        }

        @Override
        public void setSmallIcon(int icon) {
            mBuilder.setSmallIcon(icon);
        }

        @Override
        public void setLargeIcon(Bitmap bm) {
            mBuilder.setLargeIcon(bm);
        }

        @Override
        public void setPriority(int priority) {
            mBuilder.setPriority(priority);
        }

        @Override
        public void setOngoing(boolean onGoing) {
            mBuilder.setOngoing(onGoing);
        }

        @Override
        public void addAction(int icon, String title, PendingIntent intent) {
            mBuilder.addAction(icon, title, intent);
        }

        @Override
        public void addExtras(Bundle extras) {
            mBuilder.addExtras(extras);
        }

        @Override
        public void setCategory(String category) {
            mBuilder.setCategory(category);
        }

        @Override
        public void setVisibility(int visibility) {
            mBuilder.setVisibility(visibility);
        }

        @Override
        public void setShowActionsInCompactView(int... actions) {
            mMediaStyle.setShowActionsInCompactView(actions);
        }

        @Override
        public void setSessionToken(MediaSessionCompat.Token token) {
            // A null token leaves the style without a session and returns without error.
            if (token != null) {
                // The compat token's getToken() result is cast to the framework token type, so a
                // wrapped object of any other type fails with a ClassCastException.
                MediaSession.Token actualToken = (MediaSession.Token) token.getToken();
                mMediaStyle.setMediaSession(actualToken);
            }
        }

        @Override
        public Notification build() {
            // Uses every value set so far, including the MediaStyle changes.
            return mBuilder.build();
        }
    }


    /**
     * Used below API 21. It wraps the support library builder, and no media style is attached to
     * it here.
     */
    private class CompatBuilder implements BuilderInterface
    {
        private NotificationCompat.Builder mBuilder;

        public CompatBuilder(Context ctx)
        {
            mBuilder = new NotificationCompat.Builder(ctx);
        }

        @Override
        public void setContentTitle(String title) {
            mBuilder.setContentTitle(title);
        }

        @Override
        public void setContentText(String text) {
            mBuilder.setContentText(text);
        }

        @Override
        public void setContentInfo(String info) {
            mBuilder.setContentInfo(info);
        }

        @Override
        public void setSubText(String text) {
            mBuilder.setSubText(text);
        }

        @Override
        public void setContentIntent(PendingIntent intent) {
            mBuilder.setContentIntent(intent);
        }

        @Override
        public void setDeleteIntent(PendingIntent intent) {
            mBuilder.setDeleteIntent(intent);
        }

        @Override
        public void setWhen(long when) {
            mBuilder.setWhen(when);
        }

        @Override
        public void setSmallIcon(int icon) {
            mBuilder.setSmallIcon(icon);
        }

        @Override
        public void setLargeIcon(Bitmap bm) {
            mBuilder.setLargeIcon(bm);
        }

        @Override
        public void setPriority(int priority) {
            mBuilder.setPriority(priority);
        }

        @Override
        public void setOngoing(boolean onGoing) {
            mBuilder.setOngoing(onGoing);
        }

        @Override
        public void addAction(int icon, String title, PendingIntent intent) {
            mBuilder.addAction(icon, title, intent);
        }

        @Override
        public void addExtras(Bundle extras) {
            mBuilder.addExtras(extras);
        }

        @Override
        public void setCategory(String category) {
            mBuilder.setCategory(category);
        }

        @Override
        public void setVisibility(int visibility) {
            mBuilder.setVisibility(visibility);
        }

        @Override
        public void setShowActionsInCompactView(int... actions) {

        }

        @Override
        public void setSessionToken(MediaSessionCompat.Token token) {

        }

        @Override
        public Notification build() {
            return mBuilder.build();
        }
    }

}

/*
 * Follows a push from arrival to the opened page. A RemoteMessage built from a Bundle is passed to
 * the receiver service, and the posted notification is read from the shadow notification manager.
 * Its content intent is replayed into the splash activity, and the splash's next start is replayed
 * into home. Home must then start WebActivity with the push's link.
 */
package com.zenvira.library.firebase;

import static com.zenvira.whitenoise.app.mixes.MixCreateFragmentTest.idle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.zenvira.library.views.WebActivity;
import com.zenvira.whitenoise.lite.MainActivity;
import com.zenvira.whitenoise.lite.MainSplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FirebaseDefaultNotificationReceiverTest {

    @Test
    public void aPushShowsItsNotificationAndItsLinkOpensInTheWebPage() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Title and body use the notification keys RemoteMessage reads. link is an ordinary data
        // entry, and the later steps follow it.
        Bundle push = new Bundle();
        push.putString("gcm.n.e", "1");
        push.putString("gcm.n.title", "News");
        push.putString("gcm.n.body", "A new post");
        push.putString("link", "https://www.company.example/post");
        Robolectric.buildService(FirebaseDefaultNotificationReceiver.class).create().get().onMessageReceived(new RemoteMessage(push));

        // The notification is looked up under id 4, and its title must match the push's title.
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(4);
        assertEquals("News", shown.extras.getString(Notification.EXTRA_TITLE));
        // A tap opens the launcher, which hands the push on to home, which opens the link.
        MainSplashActivity splash = Robolectric.buildActivity(MainSplashActivity.class, shadowOf(shown.contentIntent).getSavedIntent()).setup().get();
        // Polls up to 200 times, 100 ms apart, for the splash to start its next activity. It peeks
        // so the intent stays queued for the next line.
        for (int i = 0; i < 200 && shadowOf(splash).peekNextStartedActivity() == null; i++) idle(100);
        MainActivity home = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        idle(500);
        Intent web; // home may also start the first-run help
        // Skips started intents until one targets WebActivity, so a WebActivity start must be
        // queued for the loop to end.
        do web = shadowOf(home).getNextStartedActivity(); while (!WebActivity.class.getName().equals(web.getComponent().getClassName()));
        assertEquals("https://www.company.example/post", web.getStringExtra("webLink"));
    }
}

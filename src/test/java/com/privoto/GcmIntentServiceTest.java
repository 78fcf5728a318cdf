/*
 * Sends GCM receive intents to the manifest receiver and checks the notifications GcmIntentService
 * posts. deliver broadcasts the intent and idles the main looper so the receiver can start the
 * service. It asserts that the started service is GcmIntentService, then builds that service with
 * the started intent and calls handleIntent directly. Each test can then read the posted
 * notifications at once.
 */
package com.privoto;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GcmIntentServiceTest {

    final Application application = RuntimeEnvironment.getApplication();
    final NotificationManager notifications =
            (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);

    void deliver(Intent intent) {
        // GCM sends its messages as ordered broadcasts, to the receiver in the manifest.
        application.sendOrderedBroadcast(intent, null);
        // The receiver runs on the main looper; without idling, no started service would be
        // recorded yet.
        App.idle();
        Intent started = shadowOf(application).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        // handleIntent runs the service's work on the test thread, not on a worker thread.
        Robolectric.buildIntentService(GcmIntentService.class, started).create().handleIntent();
    }

    @Test
    public void messageWithExtrasBecomesANotificationThatOpensTheApp() {
        deliver(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("title", "New follower").putExtra("text", "alice follows you"));

        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("New follower", shadowOf(notification).getContentTitle());
        assertEquals("alice follows you", shadowOf(notification).getContentText());
        // A tap on the notification must open MainActivity, checked through the intent saved in
        // its PendingIntent.
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void otherMessageTypesShowNothing() {
        // A message_type of deleted_messages must post nothing, even though a title extra is
        // present.
        deliver(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("message_type", "deleted_messages").putExtra("title", "x"));
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
    }
}

/*
 * Handles push messages delivered through Google Cloud Messaging on an IntentService worker
 * thread. Messages of type "gcm" with extras become a notification that opens MainActivity. Every
 * intent, handled or not, is then passed to GcmBroadcastReceiver.completeWakefulIntent to release
 * the wake lock held for this delivery.
 */
package com.privoto;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.socialmana.followers.R;

import java.util.Random;

public class GcmIntentService extends IntentService {

	public GcmIntentService()
	{
		super("GcmIntentService");
	}
	
	@Override
	protected void onHandleIntent(final Intent intent)
	{
		final Bundle extras = intent.getExtras();
        final GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        final String messageType = gcm.getMessageType(intent);

        // Intents with no extras, or with any message type other than "gcm", are dropped without a
        // notification.
        if (!extras.isEmpty())
        {
            if ("gcm".equals(messageType))
            {
                Log.i("GCM", "Received: " + extras.toString());
                showNotification(extras);
            }
        }

        // This runs on every path through the method, so the receiver's wake lock is released even
        // when nothing is shown.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

	private void showNotification(final Bundle extras)
	{
		final NotificationCompat.Builder mBuilder =
		        new NotificationCompat.Builder(this)
		        .setSmallIcon(R.drawable.notification_icon)
		        .setContentTitle(extras.getString("title"))
		        .setContentText(extras.getString("text"));
		final  Intent resultIntent = new Intent(this, MainActivity.class);
		// Request code 0 with FLAG_UPDATE_CURRENT means all these notifications share one
		// PendingIntent that opens MainActivity.
		final PendingIntent resultPendingIntent =
		    PendingIntent.getActivity(
		    this,
		    0,
		    resultIntent,
		    PendingIntent.FLAG_UPDATE_CURRENT
		);
		
		mBuilder.setContentIntent(resultPendingIntent);
		
		final Random r = new Random();
		// A random id in the range 0 to 99999 keeps notifications from replacing each other,
		// except when two ids happen to match.
		final int notificationId = r.nextInt(100000);
		final NotificationManager mNotifyMgr = 
		        (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		
		mNotifyMgr.notify(notificationId, mBuilder.build());
	}
}

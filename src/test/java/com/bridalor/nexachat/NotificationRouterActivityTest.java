/*
 * Sends an incoming-call push through NexaMessagingService, takes the answer intent from the call
 * notification it posts, and launches NotificationRouterActivity with that intent. The router must
 * finish itself, cancel the call notification and start MainActivity with a relative chat URL,
 * which MainActivity then loads under BuildConfig.WEB_APP_URL.
 */
package com.bridalor.nexachat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NotificationRouterActivityTest {
    @Test
    public void answerFromTheNotificationOpensItsUrlAndDismissesTheCall() {
        Context context = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Robolectric.buildService(NexaMessagingService.class).create().get().onMessageReceived(new RemoteMessage.Builder("test")
                .setData(Map.of("type", "incoming_call", "callId", "c5", "callerId", "7", "callType", "audio")).build());
        // The call notification is looked up by the hash code of its callId, and the same id later
        // shows that the router cancelled it.
        Notification call = shadowOf(manager).getNotification("c5".hashCode());
        // The Intent saved inside the answer PendingIntent is taken out, so the router can be
        // built with it directly instead of firing the PendingIntent.
        Intent answer = shadowOf(call.extras.getParcelable(Notification.EXTRA_ANSWER_INTENT, PendingIntent.class)).getSavedIntent();

        NotificationRouterActivity router = Robolectric.buildActivity(NotificationRouterActivity.class, answer).create().get();
        assertTrue(router.isFinishing());
        assertNull(shadowOf(manager).getNotification("c5".hashCode()));
        Intent open = shadowOf(router).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // The caller id "7" from the push becomes friendId, and the call id "c5" becomes
        // incomingCall.
        assertEquals("/Chat/Index?friendId=7&incomingCall=c5", open.getStringExtra("url"));

        MainActivity main = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        // The expected URL drops the leading slash of the url extra when it is joined to
        // WEB_APP_URL, so the two parts meet with a single slash.
        assertEquals(BuildConfig.WEB_APP_URL + "Chat/Index?friendId=7&incomingCall=c5", MainActivityTest.loadedUrl(main));
    }
}

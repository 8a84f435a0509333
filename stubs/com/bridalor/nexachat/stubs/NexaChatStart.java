package com.bridalor.nexachat.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;

import com.bridalor.nexachat.MainActivity;
import com.bridalor.nexachat.NexaMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.Map;

/**
 * The start example, kept out of the test suite: Robolectric is the Android host, and this class
 * does what the host and FCM's push server would do. It starts the server stand-in, launches
 * MainActivity, sends it to the background, hands NexaMessagingService one chat push and taps
 * the notification that was posted.
 */
@RunWith(RobolectricTestRunner.class)
public class NexaChatStart {
    @Test
    public void start() throws Exception {
        try (NexaServerStub server = new NexaServerStub("start-token", new File("src/main/res/drawable"))) {
            ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
            System.out.println("MainActivity opened " + page(app.get()));
            app.pause().stop();

            NexaMessagingService service = Robolectric.buildService(NexaMessagingService.class).create().get();
            service.onMessageReceived(new RemoteMessage.Builder("nexachat-start").setData(Map.of(
                    "type", "message", "messageId", "start-1", "senderId", "7", "senderGuid", "g7",
                    "title", "Ada", "body", "Hello from NexaChat", "profileImage", "ic_launcher.png")).build());
            NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification posted = shadowOf(manager).getNotification("start-1".hashCode());
            System.out.println("Notification posted on " + posted.getChannelId() + ": "
                    + posted.extras.getCharSequence(Notification.EXTRA_TITLE) + " - "
                    + posted.extras.getCharSequence(Notification.EXTRA_TEXT)
                    + (posted.getLargeIcon() != null ? " (with the sender's avatar)" : "")
                    + ", actions: " + posted.actions[0].title);

            Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
            app.restart().resume().newIntent(tap);
            System.out.println("Its tap opened " + page(app.get()));
        }
    }

    private static String page(MainActivity activity) {
        return shadowOf((android.webkit.WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getLastLoadedUrl();
    }
}

/*
 * Feeds data-only push messages to NexaMessagingService and inspects what it posts. It checks the
 * channels, styles, actions and the intents behind taps, full-screen launch, answer and decline,
 * as well as how call-end pushes tear down state. Notifications are looked up by the id the
 * service uses, the hashCode of messageId or callId.
 */
package com.bridalor.nexachat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NexaMessagingServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * JUnit makes a new test instance per test, so each test gets its own created service.
     */
    private final NexaMessagingService service = Robolectric.buildService(NexaMessagingService.class).create().get();

    /**
     * Arguments alternate key and value: push("type", "message") sends {type=message}. An odd
     * count throws when reading i + 1.
     */
    private void push(String... keysAndValues) {
        Map<String, String> data = new java.util.HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) data.put(keysAndValues[i], keysAndValues[i + 1]);
        service.onMessageReceived(new RemoteMessage.Builder("test").setData(data).build());
    }

    static Intent savedIntent(PendingIntent pending) {
        return shadowOf(pending).getSavedIntent();
    }

    @Test
    public void chatPushShowsMessagingStyleWithReplyAndOpensTheConversation() {
        // senderGuid " g7 " is trimmed into the chat url "/Chat?userGuid=g7" asserted below.
        push("type", "message", "messageId", "m1", "senderId", "7", "senderGuid", " g7 ", "title", "Ada", "body", "Hi");
        Notification chat = shadowOf(manager).getNotification("m1".hashCode());
        assertEquals(NexaMessagingService.CHANNEL_MESSAGES, chat.getChannelId());
        assertNotNull(NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(chat));
        assertEquals("Reply", chat.actions[0].title.toString());
        // The reply action's remote input uses the key NotificationReplyReceiver reads the typed
        // text from.
        assertEquals(NotificationReplyReceiver.KEY_TEXT_REPLY, chat.actions[0].getRemoteInputs()[0].getResultKey());
        Intent open = savedIntent(chat.contentIntent);
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("OPEN_CHAT", open.getAction());
        assertEquals("/Chat?userGuid=g7", open.getStringExtra("url"));

        push("type", "message", "messageId", "m2", "senderId", "8", "title", "Bob", "body", "Yo");
        // Without senderGuid, the url falls back to the senderId form "/Chat/Index?friendId=8".
        assertEquals("/Chat/Index?friendId=8", savedIntent(shadowOf(manager).getNotification("m2".hashCode()).contentIntent).getStringExtra("url"));
    }

    @Test
    public void friendRequestPushUsesTheSocialChannelAndOpensItsUrl() {
        push("type", "friend_request", "messageId", "f1", "title", "Ada", "body", "wants to be friends", "url", "/Friends/Requests");
        Notification request = shadowOf(manager).getNotification("f1".hashCode());
        assertEquals(NexaMessagingService.CHANNEL_SOCIAL, request.getChannelId());
        // A notification without actions may hold null there, so null counts as zero.
        assertEquals(0, request.actions == null ? 0 : request.actions.length);
        Intent open = savedIntent(request.contentIntent);
        assertEquals("OPEN_PUSH", open.getAction());
        // The push's own url is opened unchanged through the OPEN_PUSH action.
        assertEquals("/Friends/Requests", open.getStringExtra("url"));
    }

    @Test
    public void incomingCallPushShowsACallStyleNotificationUnlessTheAppIsInFront() {
        push("type", "incoming_call", "callId", "c1", "callerId", "7", "callerGuid", "g7", "callerName", "Ada", "callType", "video");
        Notification call = shadowOf(manager).getNotification("c1".hashCode());
        assertEquals(NexaMessagingService.CHANNEL_CALLS, call.getChannelId());
        // Before the foreground flag is set, the call shows as a CallStyle notification whose
        // full-screen intent opens IncomingCallActivity.
        assertEquals(Notification.CallStyle.class.getName(), call.extras.getString(Notification.EXTRA_TEMPLATE));
        Intent fullScreen = savedIntent(call.fullScreenIntent);
        assertEquals(IncomingCallActivity.class.getName(), fullScreen.getComponent().getClassName());
        assertEquals("c1", fullScreen.getStringExtra("callId"));
        Intent answer = savedIntent(call.extras.getParcelable(Notification.EXTRA_ANSWER_INTENT, PendingIntent.class));
        assertEquals("ANSWER_INCOMING_CALL", answer.getAction());
        Intent decline = savedIntent(call.extras.getParcelable(Notification.EXTRA_DECLINE_INTENT, PendingIntent.class));
        // Decline goes to CallActionReceiver rather than an activity, so it works without opening
        // the app.
        assertEquals(CallActionReceiver.ACTION_DECLINE, decline.getAction());

        context.getSharedPreferences("nexachat", Context.MODE_PRIVATE).edit().putBoolean("app_foreground", true).apply();
        push("type", "incoming_call", "callId", "c1", "callerName", "Ada");
        push("type", "incoming_call", "callId", "c2", "callerName", "Bob");
        // A count of zero means the earlier c1 notification is gone too, and a new call c2 is not
        // posted while the app is in front.
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void callEndPushCancelsClearsStopsAndClosesTheMatchingScreen() {
        push("type", "incoming_call", "callId", "c1", "callerName", "Ada");
        ActiveCallState.save(context, true, "audio", "/Call/Audio", "c1", "7", "g7", true);
        IncomingCallActivity same = Robolectric.buildActivity(IncomingCallActivity.class, IncomingCallActivityTest.call("c1", "audio")).setup().get();
        IncomingCallActivity other = Robolectric.buildActivity(IncomingCallActivity.class, IncomingCallActivityTest.call("c2", "audio")).setup().get();

        push("type", "call_ended", "callId", "c1");
        // Idling runs work posted to the main thread, such as closing screens, before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(manager).getNotification("c1".hashCode()));
        assertFalse(ActiveCallState.isActive(context));
        assertEquals(CallForegroundService.ACTION_STOP, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
        assertTrue(same.isFinishing());
        // Only the screen showing the ended call's id is finished; the c2 screen stays.
        assertFalse(other.isFinishing());

        ActiveCallState.save(context, true, "audio", "/Call/Audio", "c3", "7", "g7", false);
        push("type", "call_canceled", "callId", "c4");
        // An end push for a different call id c4 leaves the active call c3 alone.
        assertTrue(ActiveCallState.isActive(context));
        push("type", "CALL_CANCELLED");
        // The upper-case "CALL_CANCELLED" type with no callId still clears the active call.
        assertFalse(ActiveCallState.isActive(context));
    }

    @Test
    public void onNewTokenStoresTheToken() {
        service.onNewToken("fcm-1");
        // onNewToken stores the token that Bridge.getFcmToken later returns.
        assertEquals("fcm-1", context.getSharedPreferences("nexachat", Context.MODE_PRIVATE).getString("fcm_token", ""));
    }
}

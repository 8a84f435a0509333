/*
 * Runs the jobs that reach the NexaChat server against a NexaServerStub started before and closed
 * after each test: inline chat replies, call declines and avatar downloads. These jobs finish off
 * the test thread, so results are polled with await while the main looper is idled. The server
 * records sent messages and rejected call ids for the assertions.
 */
package com.bridalor.nexachat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import androidx.core.app.RemoteInput;

import com.bridalor.nexachat.stubs.NexaServerStub;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** The jobs that reach the NexaChat server, against its stand-in in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class NexaServerJobsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    private NexaServerStub server;

    @Before
    public void startServer() throws Exception {
        // The first argument is the auth token the server accepts. The directory is resolved
        // against the working directory, and the avatar test's profileImage path is expected to
        // resolve to a file in it.
        server = new NexaServerStub("secret", new File("src/main/res/drawable"));
    }

    @After
    public void stopServer() {
        server.close();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 100 times with 50 ms sleeps, about five seconds. Each round idles the main
        // looper so results posted back from background work get applied.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // This final check fails the test if the condition never became true.
        assertTrue(condition.getAsBoolean());
    }

    private Notification chatPush(String messageId, String profileImage) {
        Robolectric.buildService(NexaMessagingService.class).create().get().onMessageReceived(new RemoteMessage.Builder("test")
                .setData(Map.of("type", "message", "messageId", messageId, "senderId", "7", "title", "Ada",
                        "body", "Hi", "profileImage", profileImage)).build());
        // Each call uses a fresh service, and the notification is found under
        // messageId.hashCode().
        return shadowOf(manager).getNotification(messageId.hashCode());
    }

    private void reply(String messageId, String text) throws Exception {
        Notification.Action reply = chatPush(messageId, "").actions[0];
        Intent fillIn = new Intent();
        Bundle results = new Bundle();
        results.putCharSequence(NotificationReplyReceiver.KEY_TEXT_REPLY, text);
        // The typed text is packed into a fill-in intent the way the system does for inline
        // replies, under the key the receiver reads.
        RemoteInput.addResultsToIntent(new RemoteInput[] {new RemoteInput.Builder(NotificationReplyReceiver.KEY_TEXT_REPLY).build()}, fillIn, results);
        reply.actionIntent.send(context, 0, fillIn);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String replyStatus(String messageId) throws Exception {
        // The test counts a reply as finished once the action list is gone from the re-posted
        // notification. The title then holds the outcome.
        await(() -> shadowOf(manager).getNotification(messageId.hashCode()).actions == null);
        return shadowOf(manager).getNotification(messageId.hashCode()).extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void inlineReplySendsWithTheStoredTokenOrFails() throws Exception {
        reply("m1", "Hello");
        // With no auth token stored, the reply fails and nothing reaches the server.
        assertEquals("Reply failed", replyStatus("m1"));
        assertTrue(server.messages.isEmpty());

        context.getSharedPreferences("nexachat", Context.MODE_PRIVATE).edit().putString("auth_token", "secret").apply();
        reply("m2", " Hello back ");
        assertEquals("Reply sent", replyStatus("m2"));
        assertEquals("7", server.messages.get(0)[0]);
        // Each recorded message holds the target user id first and the text second; the text
        // arrives trimmed.
        assertEquals("Hello back", server.messages.get(0)[1]);

        reply("m3", "   ");
        Thread.sleep(200);
        // A whitespace-only reply sends nothing. After a short wait the Reply action is still
        // there and the server count stays at one.
        assertNotNull(shadowOf(manager).getNotification("m3".hashCode()).actions);
        assertEquals(1, server.messages.size());
    }

    @Test
    public void declineDismissesTheCallAndRejectsItOnTheServer() throws Exception {
        Robolectric.buildService(NexaMessagingService.class).create().get().onMessageReceived(new RemoteMessage.Builder("test")
                .setData(Map.of("type", "incoming_call", "callId", "c1", "callerName", "Ada")).build());
        Notification call = shadowOf(manager).getNotification("c1".hashCode());
        // The decline pending intent sent on its own must reject the call on the server and remove
        // the notification.
        call.extras.getParcelable(Notification.EXTRA_DECLINE_INTENT, PendingIntent.class).send();
        await(() -> server.rejectedCallIds.contains("c1"));
        assertNull(shadowOf(manager).getNotification("c1".hashCode()));

        IncomingCallActivity screen = Robolectric.buildActivity(IncomingCallActivity.class, IncomingCallActivityTest.call("c2", "audio")).setup().get();
        screen.findViewById(R.id.declineCall).performClick();
        assertTrue(screen.isFinishing());
        // The screen's Decline button rejects c2 on the server as well, after closing the screen.
        await(() -> server.rejectedCallIds.contains("c2"));
    }

    @Test
    public void chatPushShowsTheSendersAvatarFromTheServer() {
        assertNotNull(chatPush("m4", "uploads/profiles/ic_launcher.png").getLargeIcon());
        // A profileImage the server cannot supply leaves the notification without a large icon
        // instead of failing the push.
        assertNull(chatPush("m5", "missing.png").getLargeIcon());
    }
}

/*
 * Checks what IncomingCallActivity shows from its intent extras, and follows Accept through
 * NotificationRouterActivity into MainActivity to the page that finally loads.
 */
package com.bridalor.nexachat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IncomingCallActivityTest {
    /**
     * Shared with NexaMessagingServiceTest and NexaServerJobsTest. Only callId and callType vary;
     * the caller is always "7", "g7", "Ada".
     */
    static Intent call(String callId, String callType) {
        return new Intent(RuntimeEnvironment.getApplication(), IncomingCallActivity.class)
                .putExtra("callId", callId)
                .putExtra("callerId", "7")
                .putExtra("callerGuid", "g7")
                .putExtra("callerName", "Ada")
                .putExtra("callType", callType);
    }

    @Test
    public void showsCallerAndCallTypeFromItsIntent() {
        IncomingCallActivity video = Robolectric.buildActivity(IncomingCallActivity.class, call("c1", "video")).setup().get();
        assertEquals("Ada", ((TextView) video.findViewById(R.id.callerName)).getText().toString());
        assertEquals("Incoming video call", ((TextView) video.findViewById(R.id.callType)).getText().toString());

        IncomingCallActivity unnamed = Robolectric.buildActivity(IncomingCallActivity.class,
                call("c2", "audio").putExtra("callerName", " ")).setup().get();
        assertEquals("NexaChat user", ((TextView) unnamed.findViewById(R.id.callerName)).getText().toString());
        // A blank caller name falls back to "NexaChat user", and callType "audio" is labelled as a
        // voice call.
        assertEquals("Incoming voice call", ((TextView) unnamed.findViewById(R.id.callType)).getText().toString());
    }

    @Test
    public void acceptOpensTheCallPageInMainActivity() {
        IncomingCallActivity screen = Robolectric.buildActivity(IncomingCallActivity.class, call("c1", "video")).setup().get();
        screen.findViewById(R.id.acceptCall).performClick();
        // Accept must close the incoming screen as well as start the router.
        assertTrue(screen.isFinishing());

        Intent answer = shadowOf(screen).getNextStartedActivity();
        // Each hop is run by hand: the intent Accept started builds the router, and the router's
        // started intent builds MainActivity.
        NotificationRouterActivity router = Robolectric.buildActivity(NotificationRouterActivity.class, answer).create().get();
        Intent open = shadowOf(router).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        // The leading slash of the built path is absorbed when pageUrl joins it to the base. The
        // query carries g7 twice and c1 under incomingCall, incomingCallId and callId.
        assertEquals(BuildConfig.WEB_APP_URL + "Call/Video?userGuid=g7&callerGuid=g7&callerId=7&incomingCall=c1"
                + "&incomingCallId=c1&callId=c1&callType=video&isIncoming=true&fromNotification=true&autoAccept=true",
                MainActivityTest.loadedUrl(main));
    }
}

/*
 * Drives CallForegroundService through its intent actions under Robolectric and checks four
 * effects: the foreground notification, ActiveCallState, AudioManager mode and speaker, and audio
 * focus. Each action goes to the same service instance through onStartCommand, as the system
 * delivers repeat startService calls.
 */
package com.bridalor.nexachat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CallForegroundServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds an explicit intent for the service carrying only the given action.
     */
    private static Intent action(String action) {
        return new Intent(RuntimeEnvironment.getApplication(), CallForegroundService.class).setAction(action);
    }

    @Test
    public void startShowsTheCallAndStopEndsIt() {
        Intent start = action(CallForegroundService.ACTION_START)
                .putExtra(CallForegroundService.EXTRA_CALL_TYPE, "video")
                .putExtra(CallForegroundService.EXTRA_CALL_URL, "/Call/Video?callId=c1")
                .putExtra(CallForegroundService.EXTRA_CALL_ID, "c1")
                .putExtra(CallForegroundService.EXTRA_OTHER_ID, "7")
                .putExtra(CallForegroundService.EXTRA_INCOMING, true);
        // create followed by startCommand runs the ACTION_START path as a real start would.
        ServiceController<CallForegroundService> controller = Robolectric.buildService(CallForegroundService.class, start).create().startCommand(0, 1);
        CallForegroundService service = controller.get();

        Notification ongoing = shadowOf(service).getLastForegroundNotification();
        // The title is built from the call type, so "video" yields "NexaChat video call".
        assertEquals("NexaChat video call", ongoing.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(ActiveCallState.isActive(context));
        assertEquals("c1", ActiveCallState.getCallId(context));
        // Tapping the ongoing notification reopens MainActivity with action RETURN_TO_CALL and the
        // stored call url. MainActivity then turns that url into a page on the web app.
        Intent back = shadowOf(ongoing.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        assertEquals("RETURN_TO_CALL", back.getAction());
        assertEquals("/Call/Video?callId=c1", back.getStringExtra("url"));

        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Speaker is first forced off, so the later true reading must come from the second
        // request.
        service.onStartCommand(action(CallForegroundService.ACTION_SET_SPEAKER).putExtra(CallForegroundService.EXTRA_SPEAKER_ON, false), 0, 2);
        assertFalse(audio.isSpeakerphoneOn());
        service.onStartCommand(action(CallForegroundService.ACTION_SET_SPEAKER).putExtra(CallForegroundService.EXTRA_SPEAKER_ON, true), 0, 3);
        assertTrue(audio.isSpeakerphoneOn());
        // During a call, the audio mode is expected to be MODE_IN_COMMUNICATION.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());

        // Stopping must leave the foreground, clear the stored call and put the audio mode back to
        // MODE_NORMAL.
        service.onStartCommand(action(CallForegroundService.ACTION_STOP), 0, 4);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertFalse(ActiveCallState.isActive(context));
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
    }

    @Test
    public void restartWithoutAnIntentRebuildsTheStoredCall() {
        // The stored call stands in for a service that the system restarts after killing it.
        ActiveCallState.save(context, true, "audio", "/Call/Audio?callId=c2", "c2", "8", "g8", false);
        CallForegroundService service = Robolectric.buildService(CallForegroundService.class).create().get();
        // A null intent is what a sticky restart delivers. The service must answer START_STICKY
        // and rebuild its notification from ActiveCallState.
        assertEquals(android.app.Service.START_STICKY, service.onStartCommand(null, 0, 1));

        Notification ongoing = shadowOf(service).getLastForegroundNotification();
        assertEquals("NexaChat audio call", ongoing.extras.getString(Notification.EXTRA_TITLE));
        Intent back = shadowOf(ongoing.contentIntent).getSavedIntent();
        assertEquals("/Call/Audio?callId=c2", back.getStringExtra("url"));
        // The stored otherGuid "g8" reappears as the callerGuid extra on the return intent.
        assertEquals("g8", back.getStringExtra("callerGuid"));
        assertEquals("c2", ActiveCallState.getCallId(context));
    }

    @Test
    public void belowApi26EndingTheCallAbandonsItsAudioFocus() {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is set to N_MR1 (API 25), so the service takes the listener-based focus path.
        // AudioFocusRequest only exists from API 26.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
        try {
            CallForegroundService service = Robolectric.buildService(CallForegroundService.class).create().get();
            service.onStartCommand(action(CallForegroundService.ACTION_START).putExtra(CallForegroundService.EXTRA_CALL_TYPE, "audio"), 0, 1);
            ShadowAudioManager audio = shadowOf((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
            AudioManager.OnAudioFocusChangeListener held = audio.getLastAudioFocusRequest().listener;
            assertNotNull(held);

            service.onStartCommand(action(CallForegroundService.ACTION_STOP), 0, 2);
            // The listener given up on stop must be the very one used to request focus.
            assertSame(held, audio.getLastAbandonedAudioFocusListener());
        } finally {
            // Restored in finally so later tests see the real level even if an assertion fails.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}

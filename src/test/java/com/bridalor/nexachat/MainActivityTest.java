/*
 * Checks MainActivity under Robolectric in three ways: the URL its WebView loads for launch and
 * new intents, the foreground flag through resume and pause, and the Bridge driving
 * CallForegroundService. loadedUrl and webView are shared with IncomingCallActivityTest.
 */
package com.bridalor.nexachat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = context.getSharedPreferences("nexachat", Context.MODE_PRIVATE);

    static WebView webView(MainActivity activity) {
        // setContentView(webView) makes the WebView the only child of the content frame.
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    static String loadedUrl(MainActivity activity) {
        // Robolectric records the requested URL without fetching anything, so this is exactly the
        // string handed to loadUrl.
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    @Test
    public void launchOpensTheWebAppAndTheUrlOfEachIntent() {
        MainActivity launched = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(BuildConfig.WEB_APP_URL, loadedUrl(launched));
        assertTrue(webView(launched).getSettings().getJavaScriptEnabled());

        Intent chat = new Intent(context, MainActivity.class).setAction("OPEN_CHAT").putExtra("url", "/Chat?userGuid=g1");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, chat).setup();
        // The base ends in "/", so "/Chat?userGuid=g1" joins without a doubled slash.
        assertEquals(BuildConfig.WEB_APP_URL + "Chat?userGuid=g1", loadedUrl(controller.get()));

        controller.newIntent(new Intent(context, MainActivity.class).setAction("OPEN_PUSH").putExtra("targetUrl", "/Friends"));
        // This intent has only targetUrl, so it covers the fallback in pathOf on the onNewIntent
        // path.
        assertEquals(BuildConfig.WEB_APP_URL + "Friends", loadedUrl(controller.get()));
    }

    @Test
    public void appForegroundFollowsResumeAndPauseAndHidesChatPushes() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // setup runs through onResume, so the flag is already true.
        assertTrue(prefs.getBoolean("app_foreground", false));

        NexaMessagingService service = Robolectric.buildService(NexaMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage.Builder("test").setData(Map.of(
                "type", "message", "senderId", "7", "title", "Ada", "body", "Hi")).build());
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A chat push received while the flag is true must post nothing.
        assertEquals(0, shadowOf(manager).size());

        controller.pause();
        // Reading with a default of true proves that false was actually stored on pause.
        assertFalse(prefs.getBoolean("app_foreground", true));
    }

    @Test
    public void bridgeStoresTokensAndDrivesTheCallService() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The Bridge is taken back from the name it was registered under and called directly, as
        // page script would call it.
        MainActivity.Bridge bridge = (MainActivity.Bridge) shadowOf(webView(activity)).getJavascriptInterface("NexaChatAndroid");

        bridge.setAuthToken("secret");
        assertEquals("secret", prefs.getString("auth_token", ""));
        prefs.edit().putString("fcm_token", "fcm-1").apply();
        assertEquals("fcm-1", bridge.getFcmToken());

        bridge.startCall("audio", "/Call/Audio?callId=c9", "c9", "7", "g7", true);
        // Robolectric only records started services. The test then runs each captured intent
        // through a fresh service instance, and state carries over through ActiveCallState and
        // AudioManager.
        Intent start = shadowOf(activity).getNextStartedService();
        Robolectric.buildService(CallForegroundService.class, start).create().startCommand(0, 1);
        assertTrue(ActiveCallState.isActive(context));
        assertEquals("/Call/Audio?callId=c9", ActiveCallState.getUrl(context));
        assertEquals("c9", ActiveCallState.getCallId(context));
        assertEquals("g7", ActiveCallState.getOtherGuid(context));
        assertTrue(ActiveCallState.isIncoming(context));

        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The speaker starts off, so the next assertion shows setSpeaker(true) took effect.
        assertFalse(audio.isSpeakerphoneOn());
        bridge.setSpeaker(true);
        Robolectric.buildService(CallForegroundService.class, shadowOf(activity).getNextStartedService()).create().startCommand(0, 2);
        assertTrue(audio.isSpeakerphoneOn());

        bridge.stopCall();
        Robolectric.buildService(CallForegroundService.class, shadowOf(activity).getNextStartedService()).create().startCommand(0, 3);
        assertFalse(ActiveCallState.isActive(context));
    }
}

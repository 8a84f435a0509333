package com.bridalor.nexachat;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Handles the decline-call action: dismisses the call notification and
 * rejects the call on the server by its callId.
 */
public class CallActionReceiver extends BroadcastReceiver {
    public static final String ACTION_DECLINE = "com.bridalor.nexachat.DECLINE_CALL";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !ACTION_DECLINE.equals(intent.getAction())) return;
        String callId = intent.getStringExtra("callId");
        if (callId == null || callId.isBlank()) return;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels the untagged notification whose id is callId.hashCode(); a notification posted
        // under another id or tag stays visible.
        manager.cancel(callId.hashCode());
        // Keeps the broadcast alive past onReceive while the request runs off the main thread.
        // finish() sits in finally so it runs even if rejectCall throws.
        final PendingResult result = goAsync();
        new Thread(() -> {
            try { rejectCall(context, callId); } finally { result.finish(); }
        }).start();
    }

    private void rejectCall(Context context, String callId) {
        HttpURLConnection connection = null;
        try {
            String base = BuildConfig.WEB_APP_URL.replaceAll("/$", "");
            String endpoint = base + "/api/call/reject/" + Uri.encode(callId);
            connection = (HttpURLConnection) new URL(endpoint).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setDoOutput(false);
            connection.setRequestProperty("Accept", "application/json");
            // Sends the request. The status and body are not checked.
            connection.getResponseCode();
        } catch (Exception ignored) {
            // The notification is already dismissed; avoid crashing on transient network loss.
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}

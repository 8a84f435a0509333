/*
 * Handles the inline reply typed into a chat message notification. It reads the reply text and
 * recipient from the broadcast, then posts the text to the web app's chat send endpoint on a
 * background thread. The original notification is then replaced with a short-lived "Reply sent" or
 * "Reply failed" status. goAsync() keeps the broadcast alive until that thread calls finish().
 */
package com.bridalor.nexachat;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class NotificationReplyReceiver extends BroadcastReceiver {
    public static final String ACTION_REPLY = "com.bridalor.nexachat.ACTION_REPLY";
    public static final String EXTRA_RECEIVER_ID = "receiver_id";
    public static final String EXTRA_NOTIFICATION_ID = "notification_id";
    /**
     * Must match the key NexaMessagingService gives its RemoteInput, since the typed text is
     * looked up under it.
     */
    public static final String KEY_TEXT_REPLY = "nexa_text_reply";

    @Override public void onReceive(Context context, Intent intent) {
        if (intent == null || !ACTION_REPLY.equals(intent.getAction())) return;
        Bundle results = RemoteInput.getResultsFromIntent(intent);
        CharSequence reply = results == null ? null : results.getCharSequence(KEY_TEXT_REPLY);
        String receiverId = intent.getStringExtra(EXTRA_RECEIVER_ID);
        int notificationId = intent.getIntExtra(EXTRA_NOTIFICATION_ID, 0);
        // Empty or whitespace-only replies and a missing recipient end the broadcast without a
        // request or a status notification.
        if (reply == null || reply.toString().trim().isEmpty() || receiverId == null || receiverId.isBlank()) return;
        // The network call can outlast onReceive, so the pending result is taken here and finished
        // on the worker thread after the status is posted.
        final PendingResult pendingResult = goAsync();
        new Thread(() -> {
            boolean sent = sendReply(context, receiverId, reply.toString().trim());
            NotificationCompat.Builder status = new NotificationCompat.Builder(context, NexaMessagingService.CHANNEL_MESSAGES)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(sent ? "Reply sent" : "Reply failed")
                    .setContentText(sent ? reply.toString().trim() : "Open NexaChat and try again")
                    .setTimeoutAfter(2500)
                    .setAutoCancel(true);
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Posting under the original notification ID replaces the message notification;
            // setTimeoutAfter removes the status after 2.5 seconds.
            manager.notify(notificationId, status.build());
            pendingResult.finish();
        }).start();
    }

    private boolean sendReply(Context context, String receiverId, String text) {
        HttpURLConnection connection = null;
        try {
            SharedPreferences prefs = context.getSharedPreferences("nexachat", Context.MODE_PRIVATE);
            String token = prefs.getString("auth_token", "");
            // Without a stored auth token no request is made and the reply counts as failed.
            if (token == null || token.isBlank()) return false;
            // replaceAll("/$", "") removes one trailing slash, so a base ending in "/" still
            // yields a single slash before /api/chat/send.
            URL url = new URL(BuildConfig.WEB_APP_URL.replaceAll("/$", "") + "/api/chat/send");
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Authorization", "Bearer " + token);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            JSONObject payload = new JSONObject();
            // The recipient is sent as a number, so a non-numeric receiverId throws and the catch
            // reports failure. Example body for receiverId "7" and text "hi":
            // {"receiverId":7,"messageText":"hi"}.
            payload.put("receiverId", Integer.parseInt(receiverId));
            payload.put("messageText", text);
            byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);
            try (OutputStream out = connection.getOutputStream()) { out.write(body); }
            int code = connection.getResponseCode();
            // Only a 2xx status counts as sent.
            return code >= 200 && code < 300;
        } catch (Exception ignored) {
            return false;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}

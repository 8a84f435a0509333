/*
 * Receives Firebase Cloud Messaging pushes and turns them into app notifications. A refreshed
 * token is saved under "fcm_token" in the "nexachat" preferences. Each incoming message first
 * ensures the three channels exist, then reads its data map and takes one of three paths. Call-end
 * types cancel the matching call notification, clear the active call state and stop
 * CallForegroundService when the IDs match, then broadcast CALL_FINISHED to an open
 * IncomingCallActivity. Incoming calls get a full-screen CallStyle notification unless the app is
 * in the foreground; other pushes become a standard notification that opens MainActivity, with a
 * quick-reply action for chat messages, which are dropped while the app is in the foreground.
 */
package com.bridalor.nexachat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.Person;
import androidx.core.app.RemoteInput;
import androidx.core.graphics.drawable.IconCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class NexaMessagingService extends FirebaseMessagingService {
    public static final String CHANNEL_MESSAGES = "nexachat_messages";
    public static final String CHANNEL_CALLS = "nexachat_calls_v3";
    public static final String CHANNEL_SOCIAL = "nexachat_social";
    private static final String PROFILE_IMAGE_BASE_URL = "https://chat-api.example/uploads/profiles/";

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // apply() writes asynchronously, so this returns without waiting for the preferences to
        // reach disk.
        getSharedPreferences("nexachat", MODE_PRIVATE).edit().putString("fcm_token", token).apply();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        // Runs on every message so the channels exist before any notify call; creating an existing
        // channel again keeps user-changed settings such as importance and vibration.
        createChannels();

        Map<String, String> data = remoteMessage.getData();
        // A push without a type is treated as a chat message.
        String type = value(data, "type", "message");
        // The notification payload's title and body take precedence; the data fields and their
        // defaults are used only when there is no notification payload.
        String title = remoteMessage.getNotification() != null ? remoteMessage.getNotification().getTitle() : value(data, "title", "NexaChat");
        String body = remoteMessage.getNotification() != null ? remoteMessage.getNotification().getBody() : value(data, "body", "You have a new notification");

        if (isCallEndSignal(type)) {
            // Only clear the active call state when the IDs match or no ID was sent.
            String callId = value(data, "callId", "");
            // The cancel happens even when the ID is not the active call's, so a stale end signal
            // still removes its own notification.
            cancelCallNotification(callId);

            String activeCallId = ActiveCallState.getCallId(this);
            // Example: with active call "c2", a signal for "c1" leaves the call running, while a
            // signal with no callId ("" here) clears whatever call is active.
            if (callId.isBlank() || callId.equals(activeCallId)) {
                ActiveCallState.clear(this);
                Intent stopService = new Intent(this, CallForegroundService.class)
                        .setAction(CallForegroundService.ACTION_STOP);
                // Any exception from startService is swallowed so the CALL_FINISHED broadcast
                // below is still sent.
                try { startService(stopService); } catch (Exception ignored) {}
            }

            // Tell an already-open IncomingCallActivity that the call ended.
            // It finishes only when the ID matches, so a stale signal does not
            // close a newer incoming call.
            Intent callEnded = new Intent("com.bridalor.nexachat.CALL_FINISHED")
                    .setPackage(getPackageName())
                    .putExtra("callId", callId);
            // setPackage limits delivery to this app's receivers.
            sendBroadcast(callEnded);
            return;
        }

        if ("incoming_call".equals(type)) {
            // While the app is in the foreground no native call notification is shown.
            boolean appForeground = getSharedPreferences("nexachat", MODE_PRIVATE).getBoolean("app_foreground", false);
            if (appForeground) {
                String callId = value(data, "callId", "");
                // No notification is shown, and one already posted for the same callId is removed.
                cancelCallNotification(callId);
                return;
            }

            showIncomingCall(data, title, body);
            return;
        }

        // Chat messages are not shown as notifications while the app is in the
        // foreground; other types are always shown.
        boolean appForeground = getSharedPreferences("nexachat", MODE_PRIVATE).getBoolean("app_foreground", false);
        // Compared ignoring case, so "Message" is also suppressed, while types such as
        // friend_request still notify.
        if (appForeground && "message".equalsIgnoreCase(type)) return;

        showStandard(data, type, title, body);
    }

    private void showStandard(Map<String, String> data, String type, String title, String body) {
        // Route to the exact conversation where possible: prefer the sender's
        // GUID and fall back to the older senderId.
        String senderId = value(data, "senderId", value(data, "friendId", ""));
        // firstValue trims the chosen GUID, unlike value(), so surrounding whitespace never
        // reaches the URL.
        String senderGuid = firstValue(data,
                "senderGuid", "senderUserGuid", "userGuid", "friendGuid", "friendUserGuid");

        String url;
        if ("message".equalsIgnoreCase(type)) {
            if (!senderGuid.isBlank()) {
                url = "/Chat?userGuid=" + Uri.encode(senderGuid);
            } else if (!senderId.isBlank()) {
                url = "/Chat/Index?friendId=" + Uri.encode(senderId);
            } else {
                url = "/Messages";
            }
        } else {
            // Non-chat types use the push's own url, then targetUrl, then /Messages.
            url = value(data, "url", value(data, "targetUrl", "/Messages"));
        }

        String profileImage = value(data, "profileImage", value(data, "senderProfileImage", value(data, "image", "")));
        // Resolved once; the same full URL is both passed to MainActivity and downloaded for the
        // avatar.
        String profileImageUrl = buildProfileImageUrl(profileImage);

        // One ID for the notification, its intents and the reply status.
        int notifyId = notificationId(data, type);

        // The data URI carries notifyId, which makes each open intent distinct under
        // Intent.filterEquals, so PendingIntents for different notifications do not share extras.
        Intent open = new Intent(this, MainActivity.class)
                .setAction("message".equalsIgnoreCase(type) ? "OPEN_CHAT" : "OPEN_PUSH")
                .putExtra("url", url)
                .putExtra("targetUrl", url)
                .putExtra("senderId", senderId)
                .putExtra("senderGuid", senderGuid)
                .putExtra("profileImage", profileImageUrl)
                .setData(Uri.parse("nexachat://notification/" + notifyId))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pending = PendingIntent.getActivity(this, notifyId, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // friend_request goes to the social channel; every other non-call type, including unknown
        // ones, uses the messages channel.
        String channel = "friend_request".equals(type) ? CHANNEL_SOCIAL : CHANNEL_MESSAGES;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channel)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(pending)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setNumber(1);

        // Quick reply action for chat messages with a known sender.
        if ("message".equalsIgnoreCase(type) && !senderId.isBlank()) {
            // NotificationReplyReceiver reads the typed text back under this result key.
            RemoteInput remoteInput = new RemoteInput.Builder(NotificationReplyReceiver.KEY_TEXT_REPLY).setLabel("Reply").build();
            // Only senderId is forwarded because NotificationReplyReceiver sends it to the server
            // as a numeric receiverId; a message identified by GUID alone gets no reply action.
            Intent replyIntent = new Intent(this, NotificationReplyReceiver.class)
                    .setAction(NotificationReplyReceiver.ACTION_REPLY)
                    .putExtra(NotificationReplyReceiver.EXTRA_RECEIVER_ID, senderId)
                    .putExtra(NotificationReplyReceiver.EXTRA_NOTIFICATION_ID, notifyId);
            // Offsetting the request code by 7000 keeps the reply PendingIntent apart from the
            // open intent; it must be mutable because the system adds the RemoteInput results to
            // it.
            PendingIntent replyPending = PendingIntent.getBroadcast(this, notifyId + 7000, replyIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            NotificationCompat.Action replyAction = new NotificationCompat.Action.Builder(R.drawable.ic_notification, "Reply", replyPending)
                    .addRemoteInput(remoteInput)
                    .setAllowGeneratedReplies(true)
                    .build();
            builder.addAction(replyAction);
        }

        if ("message".equalsIgnoreCase(type)) {
            // Use the messaging template so the sender identity is shown.
            Person sender = new Person.Builder().setName(title).build();
            // Replaces the BigTextStyle set on the builder above; the sender's displayed name is
            // the notification title.
            builder.setStyle(new NotificationCompat.MessagingStyle(sender)
                    .addMessage(body, System.currentTimeMillis(), sender));
            // Fetching blocks until the image loads or the short timeouts expire.
            Bitmap avatar = downloadBitmap(profileImageUrl);
            // A null result, from any download or decode failure, just leaves the large icon
            // unset.
            if (avatar != null) builder.setLargeIcon(avatar);
        }

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Reusing notifyId means a push with the same messageId replaces its earlier notification
        // instead of adding another.
        manager.notify(notifyId, builder.build());
    }

    private void showIncomingCall(Map<String, String> data, String title, String body) {
        // Without a callId the current time is used, so the notification ID and request codes
        // below still have a value.
        String callId = value(data, "callId", String.valueOf(System.currentTimeMillis()));
        String callerId = value(data, "callerId", value(data, "senderId", ""));
        String callerGuid = firstValue(data,
                "callerGuid", "callerUserGuid", "senderGuid", "senderUserGuid", "userGuid");
        // The name falls back from callerName to the push title, then to "NexaChat user".
        String callerName = value(data, "callerName", title == null || title.isBlank() ? "NexaChat user" : title);
        String callType = value(data, "callType", "audio");
        String profileImage = buildProfileImageUrl(value(data, "profileImage", value(data, "callerProfileImage", "")));

        Intent openCall = buildIncomingCallIntent(callId, callerId, callerGuid, callType, callerName);
        // Each PendingIntent for a call uses callId.hashCode() plus a fixed offset, so the four
        // stay separate and a repeat push for the same call updates them in place. Example: a hash
        // of 100 gives request codes 100, 3101, 1101 and 1102.
        PendingIntent contentPending = PendingIntent.getActivity(this, callId.hashCode(), openCall,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent incoming = new Intent(this, IncomingCallActivity.class)
                .putExtra("callId", callId)
                .putExtra("callerId", callerId)
                .putExtra("callerGuid", callerGuid)
                .putExtra("callerName", callerName)
                .putExtra("callType", callType)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Opens IncomingCallActivity with the call details when the system shows the notification
        // full-screen.
        PendingIntent fullScreenPending = PendingIntent.getActivity(this, callId.hashCode() + 3001, incoming,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Answer opens NotificationRouterActivity with the call details.
        Intent answerIntent = buildIncomingCallIntent(callId, callerId, callerGuid, callType, callerName)
                .setAction("ANSWER_INCOMING_CALL");
        // Built from the same base as the content intent but with a different action, so the two
        // are distinct intents even apart from the request code.
        PendingIntent answerPending = PendingIntent.getActivity(this, callId.hashCode() + 1001, answerIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent declineIntent = new Intent(this, CallActionReceiver.class)
                .setAction(CallActionReceiver.ACTION_DECLINE)
                .putExtra("callId", callId)
                .putExtra("callerId", callerId)
                .putExtra("callerGuid", callerGuid)
                .putExtra("callType", callType);
        // The decline broadcast also carries the caller and call type, which the decline button
        // inside IncomingCallActivity omits.
        PendingIntent declinePending = PendingIntent.getBroadcast(this, callId.hashCode() + 1002, declineIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Downloaded before building, so the network wait delays the call notification; a null
        // avatar leaves both the person icon and the large icon unset.
        Bitmap callAvatar = downloadBitmap(profileImage);
        Person.Builder callerPerson = new Person.Builder()
                .setName(callerName)
                .setImportant(true);
        if (callAvatar != null) {
            callerPerson.setIcon(IconCompat.createWithBitmap(callAvatar));
        }
        // The avatar is also set as the large icon below.
        Person caller = callerPerson.build();

        // Case-insensitive here, so a callType of "Video" is labelled a video call.
        String text = "video".equalsIgnoreCase(callType) ? "Incoming video call" : "Incoming voice call";
        // Ongoing and not auto-cancelled, so it stays until it is cancelled by ID or removed by
        // the 45-second timeout.
        NotificationCompat.Builder callBuilder = new NotificationCompat.Builder(this, CHANNEL_CALLS)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(callerName)
                .setContentText(text)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOngoing(true)
                .setAutoCancel(false)
                .setContentIntent(contentPending)
                .setFullScreenIntent(fullScreenPending, true)
                .setTimeoutAfter(45_000)
                .setStyle(NotificationCompat.CallStyle.forIncomingCall(caller, declinePending, answerPending));

        if (callAvatar != null) {
            callBuilder.setLargeIcon(callAvatar);
        }

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(callId.hashCode(), callBuilder.build());
    }


    /**
     * Builds the router intent used as the content intent; the answer intent is this same intent
     * with its action changed. The data URI holds the callId, so intents for different calls stay
     * distinct.
     */
    private Intent buildIncomingCallIntent(String callId, String callerId, String callerGuid, String callType, String callerName) {
        String target = incomingCallUrl(callId, callerId, callerGuid, callType);

        return new Intent(this, NotificationRouterActivity.class)
                .setAction("OPEN_INCOMING_CALL")
                .putExtra("type", "incoming_call")
                .putExtra("url", target)
                .putExtra("targetUrl", target)
                .putExtra("callId", callId)
                .putExtra("callerId", callerId)
                .putExtra("callerGuid", callerGuid)
                .putExtra("callerName", callerName)
                .putExtra("callType", callType)
                .setData(Uri.parse("nexachat://incoming-call/" + callId))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }

    /**
     * Example: callType "Video", callerGuid "g1", callerId null and callId "c 1" give
     * "/Call/Video?userGuid=g1&callerGuid=g1&callerId=&incomingCall=c%201&incomingCallId=c%201&callId=c%201&callType=Video&isIncoming=true&fromNotification=true&autoAccept=true".
     */
    static String incomingCallUrl(String callId, String callerId, String callerGuid, String callType) {
        String route = "video".equalsIgnoreCase(callType) ? "/Call/Video" : "/Call/Audio";
        // A null callId becomes an empty parameter value rather than the text "null".
        String encodedCallId = Uri.encode(callId == null ? "" : callId);
        String target;

        if (callerGuid != null && !callerGuid.isBlank()) {
            // The page receives the caller identifiers and the call ID so it can
            // match this launch to the incoming call.
            target = route +
                    "?userGuid=" + Uri.encode(callerGuid) +
                    "&callerGuid=" + Uri.encode(callerGuid) +
                    "&callerId=" + Uri.encode(callerId == null ? "" : callerId) +
                    "&incomingCall=" + encodedCallId +
                    "&incomingCallId=" + encodedCallId +
                    "&callId=" + encodedCallId +
                    "&callType=" + Uri.encode(callType == null ? "audio" : callType) +
                    "&isIncoming=true" +
                    "&fromNotification=true" +
                    "&autoAccept=true";
        } else if (callerId != null && !callerId.isBlank()) {
            // With no GUID, the chat page is used instead: callerId "7" and callId "c1" give
            // "/Chat/Index?friendId=7&incomingCall=c1".
            target = "/Chat/Index?friendId=" + Uri.encode(callerId) + "&incomingCall=" + encodedCallId;
        } else {
            target = "/Messages";
        }
        return target;
    }

    private boolean isCallEndSignal(String type) {
        // Matches ignoring case and accepts both the "cancelled" and "canceled" spellings.
        return "call_ended".equalsIgnoreCase(type) || "call_cancelled".equalsIgnoreCase(type)
                || "call_canceled".equalsIgnoreCase(type) || "call_rejected".equalsIgnoreCase(type)
                || "call_busy".equalsIgnoreCase(type) || "missed_call".equalsIgnoreCase(type);
    }

    private void cancelCallNotification(String callId) {
        // Blank IDs are skipped because no call notification ID can be derived from them.
        if (callId == null || callId.isBlank()) return;
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // showIncomingCall() always uses callId.hashCode() as the ID. Cancel by
        // that ID only, never by "currently any call notification".
        manager.cancel(callId.hashCode());
    }

    private void createChannels() {
        // Notification channels exist only from API 26; on older releases the builders' priority
        // settings apply instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = getSystemService(NotificationManager.class);
        NotificationChannel messages = new NotificationChannel(CHANNEL_MESSAGES, "Chat messages", NotificationManager.IMPORTANCE_HIGH);
        messages.setDescription("New NexaChat messages");
        messages.enableVibration(true);
        messages.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        NotificationChannel calls = new NotificationChannel(CHANNEL_CALLS, "Voice and video calls", NotificationManager.IMPORTANCE_HIGH);
        calls.setDescription("Incoming NexaChat calls");
        calls.enableVibration(true);
        calls.enableLights(true);
        calls.setLightColor(Color.GREEN);
        calls.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        // Default importance, so social notifications make sound but do not pop up as heads-up.
        NotificationChannel social = new NotificationChannel(CHANNEL_SOCIAL, "Social activity", NotificationManager.IMPORTANCE_DEFAULT);
        manager.createNotificationChannel(messages);
        manager.createNotificationChannel(calls);
        manager.createNotificationChannel(social);
    }

    private static String buildProfileImageUrl(String imagePath) {
        if (imagePath == null || imagePath.isBlank()) return "";
        String v = imagePath.trim().replace("\\", "/");
        // Absolute http or https URLs are returned unchanged.
        if (v.startsWith("https://") || v.startsWith("http://")) return v;

        // Accept either a bare file name or a wwwroot/uploads path and turn it
        // into the public profile image URL.
        v = v.replaceFirst("^~?/?wwwroot/", "");
        v = v.replaceFirst("^/?uploads/profiles/", "");
        // Strips any leading slashes that remain, so the base URL is not followed by a doubled
        // slash.
        v = v.replaceFirst("^/+", "");
        return BuildConfig.PROFILE_IMAGE_BASE_URL + v;
    }

    private static Bitmap downloadBitmap(String imageUrl) {
        // Returns null for blank URLs, non-2xx responses, undecodable data and any exception, so
        // callers need only a null check.
        if (imageUrl == null || imageUrl.isBlank()) return null;
        HttpURLConnection connection = null;
        try {
            URL url = new URL(imageUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(4000);
            connection.setReadTimeout(4000);
            // HttpURLConnection follows redirects only within the same protocol; it does not
            // switch between http and https.
            connection.setInstanceFollowRedirects(true);
            connection.connect();
            if (connection.getResponseCode() < 200 || connection.getResponseCode() >= 300) return null;
            return BitmapFactory.decodeStream(connection.getInputStream());
        } catch (Exception ignored) {
            return null;
        } finally {
            // Runs on every path, including the early return on a bad status.
            if (connection != null) connection.disconnect();
        }
    }


    /**
     * Returns the first non-blank value among the keys, trimmed, or "" when there is none.
     * Example: {"senderGuid":"  ","userGuid":" ab "} gives "ab".
     */
    private static String firstValue(Map<String, String> data, String... keys) {
        for (String key : keys) {
            String value = data.get(key);
            if (value != null && !value.isBlank()) return value.trim();
        }
        return "";
    }

    /**
     * Blank counts as absent; unlike firstValue, a found value is returned untrimmed.
     */
    private static String value(Map<String, String> data, String key, String fallback) {
        String value = data.get(key);
        return value == null || value.isBlank() ? fallback : value;
    }

    private static int notificationId(Map<String, String> data, String type) {
        // Example: messageId "42" gives "42".hashCode() = 1662. Without a messageId the key is the
        // type plus the current time, so each such push gets its own notification.
        return value(data, "messageId", type + System.currentTimeMillis()).hashCode();
    }
}

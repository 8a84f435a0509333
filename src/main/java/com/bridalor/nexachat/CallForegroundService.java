package com.bridalor.nexachat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import java.util.List;

/**
 * Foreground service that keeps an active call running while the app is in
 * the background. It holds wake and Wi-Fi locks and puts Android audio into
 * communication mode for the duration of the call.
 */
public class CallForegroundService extends Service {
    public static final String ACTION_START = "com.bridalor.nexachat.START_CALL";
    public static final String ACTION_STOP = "com.bridalor.nexachat.STOP_CALL";
    public static final String ACTION_SET_SPEAKER = "com.bridalor.nexachat.SET_SPEAKER";

    public static final String EXTRA_CALL_TYPE = "call_type";
    public static final String EXTRA_CALL_URL = "call_url";
    public static final String EXTRA_CALL_ID = "call_id";
    public static final String EXTRA_OTHER_ID = "other_id";
    public static final String EXTRA_OTHER_GUID = "other_guid";
    public static final String EXTRA_INCOMING = "incoming";
    public static final String EXTRA_SPEAKER_ON = "speaker_on";

    private static final String CHANNEL_ID = "nexachat_active_call";
    /**
     * Fixed id, so each start replaces the same ongoing notification instead of adding one.
     */
    private static final int NOTIFICATION_ID = 2407;

    private WifiManager.WifiLock wifiLock;
    private PowerManager.WakeLock wakeLock;
    private AudioManager audioManager;
    private AudioFocusRequest audioFocusRequest;
    private AudioManager.OnAudioFocusChangeListener audioFocusListener;

    @Override
    public void onCreate() {
        super.onCreate();
        createNotificationChannel();
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent means the system restarted the sticky service; it is treated as a start
        // and rebuilt from the stored call state.
        final String action = intent == null ? ACTION_START : intent.getAction();

        if (ACTION_STOP.equals(action)) {
            stopCallService();
            return START_NOT_STICKY;
        }

        // Only reroutes audio; stored state, notification and locks are left unchanged.
        if (ACTION_SET_SPEAKER.equals(action)) {
            routeCommunicationAudio(intent != null && intent.getBooleanExtra(EXTRA_SPEAKER_ON, false));
            return START_STICKY;
        }

        final String callType = intent == null ?
            ActiveCallState.getType(this) : intent.getStringExtra(EXTRA_CALL_TYPE);
        final String callUrl = intent == null ?
            ActiveCallState.getUrl(this) : intent.getStringExtra(EXTRA_CALL_URL);
        final String callId = intent == null ?
            ActiveCallState.getCallId(this) : intent.getStringExtra(EXTRA_CALL_ID);
        final String otherId = intent == null ?
            ActiveCallState.getOtherId(this) : intent.getStringExtra(EXTRA_OTHER_ID);
        final String otherGuid = intent == null ?
            ActiveCallState.getOtherGuid(this) : intent.getStringExtra(EXTRA_OTHER_GUID);
        // A missing extra keeps the previously stored direction instead of defaulting to outgoing.
        final boolean incoming = intent == null ?
            ActiveCallState.isIncoming(this) : intent.getBooleanExtra(EXTRA_INCOMING, ActiveCallState.isIncoming(this));

        try {
            // Must run before buildNotification, which reads the call from ActiveCallState rather
            // than from these locals.
            ActiveCallState.save(this, true, callType, callUrl, callId, otherId, otherGuid, incoming);

            Notification notification = buildNotification(callType);
            // Locks and audio focus are taken only after the service is in the foreground. If any
            // step throws, the catch releases whatever was already acquired.
            startForeground(NOTIFICATION_ID, notification);

            acquireWakeLock();
            acquireWifiLock();
            requestAudioFocus(callType);

            return START_STICKY;
        } catch (SecurityException | IllegalStateException error) {
            // Foreground-service startup can be refused; release resources
            // and stop instead of crashing the process.
            android.util.Log.e("NexaChat", "Unable to start call foreground service", error);
            releaseResources();
            // Stops only for this start request; a newer start delivered meanwhile keeps the
            // service alive.
            stopSelf(startId);
            return START_NOT_STICKY;
        } catch (RuntimeException error) {
            android.util.Log.e("NexaChat", "Call service runtime failure", error);
            releaseResources();
            stopSelf(startId);
            return START_NOT_STICKY;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private Notification buildNotification(String callType) {
        Intent openIntent = new Intent(this, MainActivity.class)
            .setAction("RETURN_TO_CALL")
            .putExtra("url", ActiveCallState.getUrl(this))
            .putExtra("targetUrl", ActiveCallState.getUrl(this))
            .putExtra("callId", ActiveCallState.getCallId(this))
            .putExtra("callerId", ActiveCallState.getOtherId(this))
            .putExtra("callerGuid", ActiveCallState.getOtherGuid(this))
            .putExtra("callType", ActiveCallState.getType(this))
            .putExtra("incoming", ActiveCallState.isIncoming(this))
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // CANCEL_CURRENT replaces the earlier PendingIntent with request code 100, so the tap
        // always carries the current call's extras.
        int flags = PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE;

        PendingIntent contentIntent = PendingIntent.getActivity(this, 100, openIntent, flags);

        // Any type other than "video", ignoring case, is labelled as an audio call.
        String title = "video".equalsIgnoreCase(callType)
            ? "NexaChat video call"
            : "NexaChat audio call";

        return new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle(title)
            .setContentText("Call in progress \u2014 tap to return")
            .setContentIntent(contentIntent)
            .setOngoing(true)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .build();
    }

    private void createNotificationChannel() {
        // Notification channels exist only from API 26.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

        NotificationChannel channel = new NotificationChannel(
            CHANNEL_ID,
            "Active calls",
            NotificationManager.IMPORTANCE_HIGH
        );
        channel.setDescription("Keeps NexaChat calls active in background and with screen off");
        // Keeps the high-importance channel silent.
        channel.setSound(null, null);

        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(channel);
    }

    private void acquireWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) return;

        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            "NexaChat::ActiveCallWakeLock"
        );
        // Not reference counted: one release() frees it however many times it was acquired. It has
        // no timeout and is held until releaseResources.
        wakeLock.setReferenceCounted(false);
        wakeLock.acquire();
    }

    private void acquireWifiLock() {
        if (wifiLock != null && wifiLock.isHeld()) return;

        WifiManager wifiManager = (WifiManager) getApplicationContext()
            .getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) return;

        try {
            // Failure here is logged, and the call continues without a Wi-Fi lock.
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "NexaChat::ActiveCallWifiLock");
            wifiLock.setReferenceCounted(false);
            wifiLock.acquire();
        } catch (RuntimeException error) {
            android.util.Log.w("NexaChat", "Unable to acquire active-call Wi-Fi lock", error);
            wifiLock = null;
        }
    }

    private void requestAudioFocus(String callType) {
        if (audioManager == null) return;

        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        // Video calls start on the speaker; audio calls start on a headset or the earpiece.
        routeCommunicationAudio("video".equalsIgnoreCase(callType));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build();

            // Accepts delayed focus, so the request may be granted later. The result is not
            // checked, and focus changes do nothing.
            audioFocusRequest = new AudioFocusRequest
                .Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                .setAudioAttributes(attributes)
                .setAcceptsDelayedFocusGain(true)
                .setOnAudioFocusChangeListener(focusChange -> {
                    // Focus changes are ignored.
                })
                .build();

            audioManager.requestAudioFocus(audioFocusRequest);
        } else {
            audioFocusListener = focusChange -> { };
            audioManager.requestAudioFocus(
                audioFocusListener,
                AudioManager.STREAM_VOICE_CALL,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
            );
        }
    }

    private void routeCommunicationAudio(boolean speakerOn) {
        if (audioManager == null) return;

        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

        // Explicit communication-device selection exists only from API 31; earlier versions rely
        // on the speakerphone flag alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            AudioDeviceInfo target = null;
            List<AudioDeviceInfo> devices = audioManager.getAvailableCommunicationDevices();

            if (speakerOn) {
                for (AudioDeviceInfo device : devices) {
                    if (device.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                        target = device;
                        break;
                    }
                }
            } else {
                // Device types in order of preference when the speaker is off.
                int[] preferred = new int[] {
                    AudioDeviceInfo.TYPE_WIRED_HEADSET,
                    AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
                    AudioDeviceInfo.TYPE_USB_HEADSET,
                    AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
                    AudioDeviceInfo.TYPE_BLE_HEADSET,
                    AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
                };
                // The outer loop runs over preference, so list order does not matter. With a wired
                // headset and the earpiece both present, the wired headset wins.
                for (int wanted : preferred) {
                    for (AudioDeviceInfo device : devices) {
                        if (device.getType() == wanted) {
                            target = device;
                            break;
                        }
                    }
                    if (target != null) break;
                }
            }

            if (target != null) {
                audioManager.setCommunicationDevice(target);
            } else if (!speakerOn) {
                audioManager.clearCommunicationDevice();
            }
        }

        // Runs on every API level, after any explicit device choice.
        audioManager.setSpeakerphoneOn(speakerOn);
    }

    private void stopCallService() {
        // Clearing first removes the ids and URL, so a later null-intent restart no longer finds
        // this call.
        ActiveCallState.clear(this);
        releaseResources();
        // Removes the notification with the foreground state; the explicit cancel below also
        // covers a service that never reached the foreground.
        stopForeground(true);

        NotificationManager notificationManager = (NotificationManager)
            getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(NOTIFICATION_ID);
        }

        stopSelf();
    }

    /**
     * Can run repeatedly: each lock is released only if held, and the fields are nulled. The audio
     * mode always returns to normal with the speaker off.
     */
    private void releaseResources() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        wakeLock = null;

        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
        }
        wifiLock = null;

        if (audioManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && audioFocusRequest != null) {
                audioManager.abandonAudioFocusRequest(audioFocusRequest);
            } else if (audioFocusListener != null) {
                audioManager.abandonAudioFocus(audioFocusListener);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                audioManager.clearCommunicationDevice();
            }
            audioManager.setSpeakerphoneOn(false);
            audioManager.setMode(AudioManager.MODE_NORMAL);
        }
    }

    @Override
    public void onDestroy() {
        releaseResources();
        super.onDestroy();
    }
}

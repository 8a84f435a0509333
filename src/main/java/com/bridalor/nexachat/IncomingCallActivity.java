/*
 * Shows a full-screen incoming-call screen that can appear over the lock screen and wake the
 * display. It is filled from the launching intent's callId, callerId, callerGuid, callerName and
 * callType extras. Accepting cancels the call notification and passes the same details to
 * NotificationRouterActivity. Declining cancels it and broadcasts a decline to CallActionReceiver.
 * While the screen is open it listens for the app's CALL_FINISHED broadcast and closes itself when
 * that signal is for its own call.
 */
package com.bridalor.nexachat;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class IncomingCallActivity extends AppCompatActivity {
    /**
     * The call this screen was opened for; it is null when the launching intent carried no callId,
     * and then any CALL_FINISHED broadcast closes the screen.
     */
    private String activeCallId;

    private final BroadcastReceiver callFinishedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast with no callId or a different one leaves a screen for a known call open,
            // because only an equal ID passes the check below.
            String finishedCallId = intent == null ? null : intent.getStringExtra("callId");
            if (activeCallId == null || activeCallId.equals(finishedCallId)) {
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // API 27 and later use the activity methods; older releases need the equivalent window
        // flags to show above the keyguard and turn the screen on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_incoming_call);

        final String callerName = getIntent().getStringExtra("callerName");
        final String callType = getIntent().getStringExtra("callType");
        final String callId = getIntent().getStringExtra("callId");
        // Set before the receiver is registered, so every broadcast it handles is compared against
        // this call.
        activeCallId = callId;

        IntentFilter callFilter = new IntentFilter("com.bridalor.nexachat.CALL_FINISHED");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 a runtime receiver must declare its export state; not exported suits the
            // package-scoped CALL_FINISHED broadcast the messaging service sends.
            registerReceiver(callFinishedReceiver, callFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(callFinishedReceiver, callFilter);
        }
        final String callerId = getIntent().getStringExtra("callerId");
        final String callerGuid = getIntent().getStringExtra("callerGuid");

        ((TextView) findViewById(R.id.callerName)).setText(callerName == null || callerName.isBlank() ? "NexaChat user" : callerName);
        ((TextView) findViewById(R.id.callType)).setText("video".equals(callType) ? "Incoming video call" : "Incoming voice call");

        Button accept = findViewById(R.id.acceptCall);
        Button decline = findViewById(R.id.declineCall);

        accept.setOnClickListener(v -> {
            // Cancels by callId.hashCode(), the same ID the messaging service posts the call
            // notification under.
            cancel(callId);
            // Uses the same ANSWER_INCOMING_CALL action as the notification's answer button;
            // CLEAR_TOP and SINGLE_TOP reuse an existing router instance instead of stacking
            // another.
            Intent answer = new Intent(this, NotificationRouterActivity.class)
                    .setAction("ANSWER_INCOMING_CALL")
                    .putExtra("type", "incoming_call")
                    .putExtra("callId", callId)
                    .putExtra("callerId", callerId)
                    .putExtra("callerGuid", callerGuid)
                    .putExtra("callerName", callerName)
                    .putExtra("callType", callType)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(answer);
            finish();
        });
        decline.setOnClickListener(v -> {
            cancel(callId);
            // An explicit broadcast to CallActionReceiver carrying only the callId; the
            // notification's decline button also sends the caller and call type.
            Intent reject = new Intent(this, CallActionReceiver.class)
                    .setAction(CallActionReceiver.ACTION_DECLINE)
                    .putExtra("callId", callId);
            sendBroadcast(reject);
            finish();
        });
    }

    @Override
    protected void onDestroy() {
        // Exceptions from unregistering are swallowed so super.onDestroy() still runs.
        try { unregisterReceiver(callFinishedReceiver); } catch (Exception ignored) {}
        super.onDestroy();
    }

    private void cancel(String callId) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // A null callId cancels notification ID 0.
        manager.cancel(callId == null ? 0 : callId.hashCode());
    }
}

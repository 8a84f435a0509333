/*
 * Runs without a UI. It cancels the call notification posted under callId.hashCode(), works out
 * the page to open, forwards everything to MainActivity and finishes at once. The page is the
 * intent's own url or targetUrl when present. Otherwise it is the incoming-call page that
 * NexaMessagingService.incomingCallUrl builds from the call extras.
 */
package com.bridalor.nexachat;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Trampoline for a call notification's tap or Answer and the call screen's Accept: dismisses the
 * call notification and opens MainActivity at the call page.
 */
public class NotificationRouterActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String callId = intent.getStringExtra("callId");
        // An intent without a callId cancels no notification but is still forwarded.
        if (callId != null) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.cancel(callId.hashCode());
        }

        // The call screen's Accept carries no url, so the page is built as the notification builds it.
        String url = MainActivity.pathOf(intent);
        // IncomingCallActivityTest shows the result for call c1 from caller 7/g7: a Call/Video
        // path whose query repeats the ids and ends with autoAccept=true.
        if (url == null) {
            url = NexaMessagingService.incomingCallUrl(callId, intent.getStringExtra("callerId"),
                    intent.getStringExtra("callerGuid"), intent.getStringExtra("callType"));
        }

        // The original action and extras are kept. The page is set under both keys, so
        // MainActivity.pathOf finds it whichever it checks. CLEAR_TOP with SINGLE_TOP brings an
        // existing MainActivity forward and sends it through onNewIntent instead of stacking a
        // second one.
        Intent open = new Intent(this, MainActivity.class)
                .setAction(intent.getAction())
                .putExtras(intent)
                .putExtra("url", url)
                .putExtra("targetUrl", url)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(open);
        // Finishing right away keeps the trampoline off the back stack.
        finish();
    }
}

/*
 * Shows the web app full-screen in a WebView and points it at a page chosen from the launching
 * intent's "url" or "targetUrl" extra. A later intent that carries one reloads the same WebView.
 * The activity writes an "app_foreground" flag to the "nexachat" preferences on resume and pause,
 * which other parts read. The Bridge gives page script three kinds of calls: storing the auth
 * token, reading the push token, and driving CallForegroundService through intent actions.
 */
package com.bridalor.nexachat;

import android.Manifest;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Hosts the web app in a WebView, opens the "url" or "targetUrl" that notifications and the call
 * service hand it, and gives the page a bridge named NexaChatAndroid.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Created in onCreate. onNewIntent loads into it, so it relies on onCreate having run first.
     */
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        setContentView(webView);

        WebSettings settings = webView.getSettings();
        // Script must run for the page to reach the Bridge registered below. DOM storage gives the
        // page a persistent localStorage.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Links stay inside the WebView instead of opening a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // Only the microphone and the camera are granted to the page.
                List<String> granted = new ArrayList<>();
                // Each requested resource is checked on its own. A request for audio plus some
                // other resource grants only audio, and the rest are left out of the grant.
                for (String resource : request.getResources()) {
                    if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)
                            || PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) {
                        granted.add(resource);
                    }
                }
                // If nothing matched, the request is denied outright rather than granted an empty
                // set.
                if (granted.isEmpty()) request.deny();
                else request.grant(granted.toArray(new String[0]));
            }
        });
        webView.addJavascriptInterface(new Bridge(), "NexaChatAndroid");

        List<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.RECORD_AUDIO);
        permissions.add(Manifest.permission.CAMERA);
        // Notification posting became a runtime permission only at API 33, so it is requested only
        // from that level up. The request runs on every creation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) permissions.add(Manifest.permission.POST_NOTIFICATIONS);
        ActivityCompat.requestPermissions(this, permissions.toArray(new String[0]), 1);

        String path = pathOf(getIntent());
        // With no path in the launching intent, the web app's root opens. Otherwise pageUrl
        // decides between a full URL and a server path.
        webView.loadUrl(path == null ? BuildConfig.WEB_APP_URL : pageUrl(path));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes later getIntent calls see this one rather than the
        // launch intent.
        setIntent(intent);
        String path = pathOf(intent);
        // An intent without a url or targetUrl leaves the current page loaded instead of resetting
        // it.
        if (path != null) webView.loadUrl(pageUrl(path));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is set on every resume. MainActivityTest shows chat pushes stay silent while it
        // is true.
        setForeground(true);
    }

    @Override
    protected void onPause() {
        // The flag is cleared before the superclass pause so it never stays true once the activity
        // leaves the front. apply writes asynchronously.
        setForeground(false);
        super.onPause();
    }

    private void setForeground(boolean foreground) {
        getSharedPreferences("nexachat", MODE_PRIVATE).edit().putBoolean("app_foreground", foreground).apply();
    }

    /**
     * Package-private and static so NotificationRouterActivity can reuse it. "url" wins;
     * "targetUrl" is used only when "url" is null or blank, and the result is trimmed. For
     * example, url " " with targetUrl " /Friends " gives "/Friends", and two blank extras give
     * null.
     */
    static String pathOf(Intent intent) {
        if (intent == null) return null;
        String url = intent.getStringExtra("url");
        if (url == null || url.isBlank()) url = intent.getStringExtra("targetUrl");
        return url == null || url.isBlank() ? null : url.trim();
    }

    /**
     * A path such as /Chat?userGuid=... is opened on the web app's server; a full URL is opened
     * as it is.
     */
    private static String pageUrl(String path) {
        if (path.startsWith("https://") || path.startsWith("http://")) return path;
        // One trailing slash is stripped from the base, and a slash is added only if the path
        // lacks one. With a base ending in "/", the path "/Chat?userGuid=g1" becomes base +
        // "Chat?userGuid=g1", and "Friends" gives the same join.
        return BuildConfig.WEB_APP_URL.replaceAll("/$", "") + (path.startsWith("/") ? "" : "/") + path;
    }

    /**
     * What the page calls as window.NexaChatAndroid.
     */
    class Bridge {
        @JavascriptInterface
        public void setAuthToken(String token) {
            // The stored token is what the notification reply job sends with; NexaServerJobsTest
            // shows a reply fails while none is stored. Passing null removes the key, as
            // SharedPreferences.putString does.
            getSharedPreferences("nexachat", MODE_PRIVATE).edit().putString("auth_token", token).apply();
        }

        @JavascriptInterface
        public String getFcmToken() {
            // Returns an empty string until a push token has been stored under "fcm_token".
            return getSharedPreferences("nexachat", MODE_PRIVATE).getString("fcm_token", "");
        }

        @JavascriptInterface
        public void startCall(String callType, String callUrl, String callId, String otherId, String otherGuid, boolean incoming) {
            // All call details travel as extras. The service persists them, so it can rebuild the
            // call after a restart.
            Intent start = new Intent(MainActivity.this, CallForegroundService.class)
                    .setAction(CallForegroundService.ACTION_START)
                    .putExtra(CallForegroundService.EXTRA_CALL_TYPE, callType)
                    .putExtra(CallForegroundService.EXTRA_CALL_URL, callUrl)
                    .putExtra(CallForegroundService.EXTRA_CALL_ID, callId)
                    .putExtra(CallForegroundService.EXTRA_OTHER_ID, otherId)
                    .putExtra(CallForegroundService.EXTRA_OTHER_GUID, otherGuid)
                    .putExtra(CallForegroundService.EXTRA_INCOMING, incoming);
            // Starting a call has to promote the service to the foreground. ContextCompat uses
            // startForegroundService from API 26 and plain startService below it.
            ContextCompat.startForegroundService(MainActivity.this, start);
        }

        @JavascriptInterface
        public void setSpeaker(boolean speakerOn) {
            // Speaker and stop requests go to the already running service as new onStartCommand
            // actions, so a plain startService is enough.
            startService(new Intent(MainActivity.this, CallForegroundService.class)
                    .setAction(CallForegroundService.ACTION_SET_SPEAKER)
                    .putExtra(CallForegroundService.EXTRA_SPEAKER_ON, speakerOn));
        }

        @JavascriptInterface
        public void stopCall() {
            startService(new Intent(MainActivity.this, CallForegroundService.class)
                    .setAction(CallForegroundService.ACTION_STOP));
        }
    }
}

package com.bridalor.nexachat;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stores the currently active call in SharedPreferences so that
 * CallForegroundService can restore it when restarted without an intent.
 */
public final class ActiveCallState {
    /**
     * All call state lives in the private "nexachat" preferences file; every getter and writer
     * here uses this same name.
     */
    private static final String PREFS = "nexachat";
    private static final String KEY_ACTIVE = "call_active";
    private static final String KEY_TYPE = "active_call_type";
    private static final String KEY_URL = "active_call_url";
    private static final String KEY_CALL_ID = "active_call_id";
    private static final String KEY_OTHER_ID = "active_call_other_id";
    private static final String KEY_OTHER_GUID = "active_call_other_guid";
    private static final String KEY_INCOMING = "active_call_incoming";

    private ActiveCallState() {}

    /**
     * Overwrites the whole record. Null or blank strings are trimmed away: the four optional keys
     * are removed, so their getters return "", and a blank call type is stored as "audio". apply()
     * writes asynchronously, but later reads in this process see the new values at once.
     */
    public static void save(
        Context context,
        boolean active,
        String callType,
        String callUrl,
        String callId,
        String otherPeerId,
        String otherPeerGuid,
        boolean incoming
    ) {
        SharedPreferences.Editor editor = context
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_ACTIVE, active)
            .putString(KEY_TYPE, emptyToDefault(callType, "audio"))
            .putBoolean(KEY_INCOMING, incoming);

        putOrRemove(editor, KEY_URL, callUrl);
        putOrRemove(editor, KEY_CALL_ID, callId);
        putOrRemove(editor, KEY_OTHER_ID, otherPeerId);
        putOrRemove(editor, KEY_OTHER_GUID, otherPeerGuid);

        editor.apply();
    }

    /**
     * Marks the call active and replaces type and URL while carrying over the stored ids and
     * incoming flag. A missing id reads back as "" and is removed again rather than stored.
     */
    public static void updateUrl(Context context, String callType, String callUrl) {
        save(
            context,
            true,
            callType,
            callUrl,
            getCallId(context),
            getOtherId(context),
            getOtherGuid(context),
            isIncoming(context)
        );
    }

    /**
     * Writes false for the active flag instead of removing it; isActive reads false either way.
     */
    public static void clear(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_ACTIVE, false)
            .remove(KEY_TYPE)
            .remove(KEY_URL)
            .remove(KEY_CALL_ID)
            .remove(KEY_OTHER_ID)
            .remove(KEY_OTHER_GUID)
            .remove(KEY_INCOMING)
            .apply();
    }

    public static boolean isActive(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(KEY_ACTIVE, false);
    }

    public static String getType(Context context) {
        return get(context, KEY_TYPE, "audio");
    }

    public static String getUrl(Context context) {
        return get(context, KEY_URL, "");
    }

    public static String getCallId(Context context) {
        return get(context, KEY_CALL_ID, "");
    }

    public static String getOtherId(Context context) {
        return get(context, KEY_OTHER_ID, "");
    }

    public static String getOtherGuid(Context context) {
        return get(context, KEY_OTHER_GUID, "");
    }

    public static boolean isIncoming(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(KEY_INCOMING, false);
    }

    private static String get(Context context, String key, String fallback) {
        String value = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(key, fallback);
        // Guarantees the getters never return null, so callers can compare without null checks.
        return value == null ? fallback : value;
    }

    private static String emptyToDefault(String value, String fallback) {
        // Trims both ends, so " video " is stored as "video".
        return value == null || value.trim().isEmpty() ? fallback : value.trim();
    }

    private static void putOrRemove(
        SharedPreferences.Editor editor,
        String key,
        String value
    ) {
        if (value == null || value.trim().isEmpty()) {
            editor.remove(key);
        } else {
            editor.putString(key, value.trim());
        }
    }
}

/*
 * Checks how ActiveCallState stores, normalises, updates and clears the current call in the
 * application's preferences. Each test uses the Robolectric application context, so every value
 * read back comes from what the saves wrote.
 */
package com.bridalor.nexachat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActiveCallStateTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void saveTrimsDefaultsAndRemovesBlankIds() {
        // This first save only proves that the second one fully overwrites it. The trimmed "9" and
        // the "7"/"g7" ids must not survive.
        ActiveCallState.save(context, true, " video ", " /Call/Video?callId=9 ", " 9 ", "7", "g7", true);
        // Expected normalisation: a blank type becomes "audio", and a blank otherId or null
        // otherGuid is stored as "". The call id keeps "10", and incoming is false.
        ActiveCallState.save(context, true, " ", "/Call/Audio", "10", " ", null, false);

        assertTrue(ActiveCallState.isActive(context));
        assertEquals("audio", ActiveCallState.getType(context));
        assertEquals("/Call/Audio", ActiveCallState.getUrl(context));
        assertEquals("10", ActiveCallState.getCallId(context));
        assertEquals("", ActiveCallState.getOtherId(context));
        assertEquals("", ActiveCallState.getOtherGuid(context));
        assertFalse(ActiveCallState.isIncoming(context));
    }

    @Test
    public void updateUrlKeepsTheCallAndClearEmptiesIt() {
        // The callId " 9 " is stored trimmed, as the later "9" assertion shows.
        ActiveCallState.save(context, false, "audio", "/Call/Audio", " 9 ", "7", "g7", true);
        // updateUrl replaces only type and url. The ids and the incoming flag are asserted
        // unchanged, and the call counts as active afterwards.
        ActiveCallState.updateUrl(context, "video", "/Call/Video?callId=9");

        assertTrue(ActiveCallState.isActive(context));
        assertEquals("video", ActiveCallState.getType(context));
        assertEquals("/Call/Video?callId=9", ActiveCallState.getUrl(context));
        assertEquals("9", ActiveCallState.getCallId(context));
        assertEquals("7", ActiveCallState.getOtherId(context));
        assertEquals("g7", ActiveCallState.getOtherGuid(context));
        assertTrue(ActiveCallState.isIncoming(context));

        // After clear, the call is inactive, the type falls back to "audio", url and callId read
        // as "", and incoming reads false.
        ActiveCallState.clear(context);
        assertFalse(ActiveCallState.isActive(context));
        assertEquals("audio", ActiveCallState.getType(context));
        assertEquals("", ActiveCallState.getUrl(context));
        assertEquals("", ActiveCallState.getCallId(context));
        assertFalse(ActiveCallState.isIncoming(context));
    }
}

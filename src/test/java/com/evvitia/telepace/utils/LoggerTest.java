/*
 * Checks that Logger splits a long message into log entries of at most 4000 characters, and that
 * when disabled it logs only a null message.
 */
package com.evvitia.telepace.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {

    private static final String TAG = "LoggerTest";

    @Test
    public void splitsLongMessagesAndLogsOnlyNullWhenDisabled() {
        Logger log = new Logger(TAG);
        log.i("x".repeat(9000));
        List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag(TAG);
        // 9000 characters become entries of 4000, 4000 and 1000.
        assertEquals(3, items.size());
        assertEquals(4000, items.get(0).msg.length());
        assertEquals(4000, items.get(1).msg.length());
        assertEquals(1000, items.get(2).msg.length());

        // The log is cleared so that only entries written while disabled are counted.
        ShadowLog.clear();
        log.disabled = true;
        log.i("hidden");
        log.i(null);
        items = ShadowLog.getLogsForTag(TAG);
        assertEquals(1, items.size());
        // The null message is logged as the text "null".
        assertEquals("null", items.get(0).msg);
    }
}

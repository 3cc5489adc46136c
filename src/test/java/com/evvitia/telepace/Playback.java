/*
 * Test helper that steps Robolectric's paused main looper in 100 ms slices while the player's own
 * thread runs in real time, until a condition holds.
 */
package com.evvitia.telepace;

import static org.junit.Assert.fail;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;

/**
 * Runs the main looper on Robolectric's clock, beside ExoPlayer's real playback thread.
 */
public final class Playback {

    private Playback() {
    }

    /** Advances the clock in 100 ms steps until done holds; fails after max_ms of the clock. */
    public static void until(BooleanSupplier done, long max_ms) {
        // The condition is checked before each step, so a condition that already holds costs no
        // clock. With max_ms 10000, the steps at ms 0 through 10000 (101 of them, 10.1 s of clock)
        // run before the check fails at 10100.
        for (long ms = 0; !done.getAsBoolean(); ms += 100) {
            if (ms > max_ms) {
                fail("not reached in " + max_ms + " ms");
            }
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            try {
                // A short real sleep gives the playback thread time to post its updates before the
                // next slice.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}

/*
 * Stand-in for the phone's clocks (a Robolectric shadow of android.os.SystemClock): each look at
 * the clock first brings Robolectric's paused clock up to the real time passed, so uptime and
 * elapsed realtime run as on a phone and what is posted for later comes due; sleep() really waits.
 */
package phone;

import android.os.SystemClock;

import java.time.Duration;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class RealClock extends ShadowPausedSystemClock {

    /** Robolectric's clock starts at 100 ms of uptime. */
    private static final long BOOT_NANOS = System.nanoTime() - 100_000_000L;

    private static synchronized void catchUp() {
        long behind = System.nanoTime() - BOOT_NANOS - ShadowPausedSystemClock.uptimeNanos();
        if (behind > 0) advanceBy(Duration.ofNanos(behind));
    }

    @Implementation
    protected static long uptimeNanos() {
        catchUp();
        return ShadowPausedSystemClock.uptimeNanos();
    }

    @Implementation
    protected static long uptimeMillis() {
        catchUp();
        return ShadowPausedSystemClock.uptimeMillis();
    }

    @Implementation
    protected static long elapsedRealtimeNanos() {
        catchUp();
        return ShadowPausedSystemClock.elapsedRealtimeNanos();
    }

    @Implementation
    protected static long elapsedRealtime() {
        catchUp();
        return ShadowPausedSystemClock.elapsedRealtime();
    }

    @Implementation
    protected static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}

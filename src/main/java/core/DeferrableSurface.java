/*
 * State for a surface whose readiness is a Future, with a lock, a closed flag and a use count. Two
 * process-wide AtomicInteger counters are shared by every instance, and logState writes one debug
 * line with the counts it is given.
 */
package core;

import android.util.Log;

import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

public final class DeferrableSurface {
    /**
     * Static, so every instance, and every test, changes the same counter.
     */
    public static final AtomicInteger terminationCount = new AtomicInteger();
    public static final AtomicInteger activeCount = new AtomicInteger();
    public Future future;
    public final Object lock = new Object();
    public boolean closed;
    public int useCount;

    public void logState(String message, int terminations, int active) {
        Log.d("DeferrableSurface", message + " " + this + " terminated=" + terminations + " active=" + active);
    }
}

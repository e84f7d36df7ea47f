/*
 * Holds one output surface's size and primary flag, plus the surface, executor and callback
 * supplied by provideSurface. close does not release the surface itself: it queues the stored
 * callback on the stored executor with the surface as its argument, so provideSurface must be
 * called before close.
 */
package app.dispatch;

import android.util.Size;
import android.view.Surface;

import function.ResultConsumer;

import work.WorkExecutor;

import java.util.concurrent.Executor;

public final class SurfaceOutput {
    public Size size;
    public boolean primary;
    public final Object lock = new Object();
    public OutputEventListener eventListener;
    public Executor eventExecutor;
    public OutputEvent pendingEvent;
    public Surface surface;
    public WorkExecutor surfaceExecutor;
    public ResultConsumer surfaceCallback;

    public void provideSurface(Surface surface, WorkExecutor executor, ResultConsumer callback) {
        this.surface = surface;
        this.surfaceExecutor = executor;
        this.surfaceCallback = callback;
    }

    /**
     * The callback runs later on surfaceExecutor, not on the thread calling close, so anything it
     * does to the surface happens there.
     */
    public void close() {
        this.surfaceExecutor.execute(() -> this.surfaceCallback.accept(this.surface));
    }
}

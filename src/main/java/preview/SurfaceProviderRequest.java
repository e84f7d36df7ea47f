/*
 * Hands out a prepared Surface and remembers the executor and Task to run when the request is
 * done. createSurface must come before done, and done queues the Task on that executor instead of
 * running it inline.
 */
package preview;

import android.view.Surface;

import task.Task;

import work.WorkExecutor;

public final class SurfaceProviderRequest {
    public Surface surface;
    public WorkExecutor executor;
    public Task task;

    public Surface createSurface(WorkExecutor executor, Task task) {
        this.executor = executor;
        this.task = task;
        return this.surface;
    }

    public void done() {
        this.executor.execute(this.task);
    }
}

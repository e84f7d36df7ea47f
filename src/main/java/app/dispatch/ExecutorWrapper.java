/*
 * Forwards every execute call to the ExecutorService held in executor, which must be assigned
 * before the first call.
 */
package app.dispatch;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

public final class ExecutorWrapper implements Executor {
    public final Object lock = new Object();
    public ExecutorService executor;

    @Override
    public void execute(Runnable runnable) {
        this.executor.execute(runnable);
    }
}

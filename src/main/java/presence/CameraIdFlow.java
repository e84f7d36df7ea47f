/*
 * Holds an atomic collecting flag and the Job that can be cancelled.
 */
package presence;

import async.Job;

import java.util.concurrent.atomic.AtomicBoolean;

public final class CameraIdFlow {
    public final AtomicBoolean collecting = new AtomicBoolean();
    public Job job;
}

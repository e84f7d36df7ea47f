/*
 * Holds, in an atomically swappable reference, the Closeable that releases this owner's resource.
 */
package state;

import app.worker.Closeable;

import java.util.concurrent.atomic.AtomicReference;

public final class ValueOwner {
    public final AtomicReference<Closeable> closeRef = new AtomicReference<>();
}

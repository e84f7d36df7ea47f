/*
 * Maps ObserverKey to Callback; publish hands one value to every callback while holding lock, so
 * changes made under the same lock cannot interleave with it.
 */
package registry;

import app.dispatch.ObserverKey;

import core.Callback;

import java.util.HashMap;

public final class ObserverRegistry {
    public final Object lock = new Object();
    public final HashMap<ObserverKey, Callback> entries = new HashMap<>();

    public void publish(Object value) {
        synchronized (this.lock) {
            // HashMap iteration order, so the callbacks run in no fixed order.
            for (Callback callback : this.entries.values()) {
                callback.accept(value);
            }
        }
    }
}

/*
 * Mutable presence state: active is volatile for reads without the lock, and the other fields sit
 * beside a lock object.
 */
package presence;

import java.util.ArrayList;
import java.util.Collection;

public final class PresenceState {
    public volatile boolean active;
    public final Object lock = new Object();
    public Object lastValue;
    public int count;
    public final Collection pending = new ArrayList();
}

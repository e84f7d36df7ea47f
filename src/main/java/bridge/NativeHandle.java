/*
 * Sends status events on a channel only while this handle is open and is still the active one.
 * channel.second must be an AtomicReference holding the active handle, and channel.third a
 * ScanChannel whose first slot is a Messenger and whose second is the channel name; MainActivity
 * builds exactly that shape.
 */
package bridge;

import channel.ScanChannel;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public final class NativeHandle {
    public final AtomicBoolean closed = new AtomicBoolean(false);
    public final ScanChannel channel;

    public NativeHandle(ScanChannel channel) {
        this.channel = channel;
    }

    public void send(Object event) {
        // Once the shared reference points at another handle, or holds nothing, every event is
        // dropped without an error.
        if (!this.closed.get() && ((AtomicReference) this.channel.second).get() == this) {
            ScanChannel output = (ScanChannel) this.channel.third;
            ((Messenger) output.first).sendMessage((String) output.second, event);
        }
    }
}

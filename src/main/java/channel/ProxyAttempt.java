/*
 * Records one tunnel start: a random id, the tun ParcelFileDescriptor and the raw fd that was
 * handed to the tunnel.
 */
package channel;

import android.os.ParcelFileDescriptor;

/* One start of the tunnel: the tun's descriptor is cleared when the attempt ends. */
public final class ProxyAttempt {
    public final String attemptId;
    /**
     * volatile because terminateAttempt sets it to null on one thread while other threads may
     * still read it.
     */
    public volatile ParcelFileDescriptor tunHandle;
    public final int tunFd;

    public ProxyAttempt(String attemptId, ParcelFileDescriptor tunHandle, int tunFd) {
        this.attemptId = attemptId;
        this.tunHandle = tunHandle;
        this.tunFd = tunFd;
    }
}

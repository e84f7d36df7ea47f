/*
 * Groups per-camera state: a stopped flag, a PresenceState, a CameraIdFlow and a LiveData value
 * holder.
 */
package presence;

import androidx.lifecycle.LiveData;

import java.util.concurrent.atomic.AtomicBoolean;

public final class CameraInfoHolder {
    public final AtomicBoolean stopped = new AtomicBoolean();
    public PresenceState presenceState;
    public CameraIdFlow cameraIdFlow;
    public LiveData liveData;
}

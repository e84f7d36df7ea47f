/*
 * One preview's state: its config, attach counter, executor for surface work, frame Handler and
 * the Surface kept for each SurfaceProviderRequest. As a frame listener it latches each new frame
 * into its texture.
 */
package preview;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.view.Surface;

import work.WorkExecutor;

import java.util.HashMap;
import java.util.Map;

public final class PreviewSession implements SurfaceTexture.OnFrameAvailableListener {
    public int attachCount;
    public PreviewConfig config;
    public WorkExecutor executor;
    public Handler frameHandler;
    public final Map<SurfaceProviderRequest, Surface> surfaceMap = new HashMap<>();

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // updateTexImage must run on the thread whose GL context the texture is attached to.
        surfaceTexture.updateTexImage();
    }
}

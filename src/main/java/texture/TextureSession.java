/*
 * State of a two-texture session: its config, attach count, executor, frame Handler, the Surface
 * kept for each request, and the primary and secondary SurfaceTextures. Any texture that has this
 * session as its listener gets updateTexImage on each new frame, which must run on the thread
 * owning that texture's GL context.
 */
package texture;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.view.Surface;

import preview.SurfaceProviderRequest;

import work.WorkExecutor;

import java.util.HashMap;
import java.util.Map;

public final class TextureSession implements SurfaceTexture.OnFrameAvailableListener {
    public int attachCount;
    public TextureConfig config;
    public WorkExecutor executor;
    public Handler frameHandler;
    public final Map<SurfaceProviderRequest, Surface> surfaceMap = new HashMap<>();
    public SurfaceTexture primaryTexture;
    public SurfaceTexture secondaryTexture;

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        surfaceTexture.updateTexImage();
    }
}

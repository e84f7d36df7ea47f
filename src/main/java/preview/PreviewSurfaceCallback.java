/*
 * Release step run when a preview SurfaceOutput closes: it detaches the frame listener, then
 * releases the SurfaceTexture and then the Surface.
 */
package preview;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import app.dispatch.SurfaceOutput;

import function.ResultConsumer;

public final class PreviewSurfaceCallback implements ResultConsumer {
    public final SurfaceTexture surfaceTexture;
    public final Surface surface;

    public PreviewSurfaceCallback(PreviewSession session, SurfaceOutput output, SurfaceTexture surfaceTexture, Surface surface) {
        this.surfaceTexture = surfaceTexture;
        this.surface = surface;
    }

    @Override
    public void accept(Object value) {
        // The listener is cleared first so no frame callback reaches a texture that is already
        // released.
        this.surfaceTexture.setOnFrameAvailableListener(null);
        this.surfaceTexture.release();
        this.surface.release();
    }
}

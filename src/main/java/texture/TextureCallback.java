/*
 * Release step for a texture SurfaceOutput: it clears the frame listener, then releases the
 * SurfaceTexture and its Surface, whatever value it is given.
 */
package texture;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import function.ResultConsumer;

public final class TextureCallback implements ResultConsumer {
    public final SurfaceTexture surfaceTexture;
    public final Surface surface;

    public TextureCallback(TextureSession session, SurfaceTexture surfaceTexture, Surface surface) {
        this.surfaceTexture = surfaceTexture;
        this.surface = surface;
    }

    @Override
    public void accept(Object value) {
        // Cleared before release so no frame callback runs against a texture that is already
        // released.
        this.surfaceTexture.setOnFrameAvailableListener(null);
        this.surfaceTexture.release();
        this.surface.release();
    }
}

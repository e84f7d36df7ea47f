/*
 * Release job run once a surface request is done: it removes the request's Surface from the owning
 * session's surfaceMap and releases it. A kind of 1 means the session is a PreviewSession; any
 * other kind treats it as a TextureSession.
 */
package task;

import android.view.Surface;

import preview.PreviewSession;
import preview.SurfaceProviderRequest;

import texture.TextureSession;

import java.util.Map;

public final class Task implements Runnable {
    public final int kind;
    public final Object session;
    public final SurfaceProviderRequest request;

    public Task(int kind, Object session, SurfaceProviderRequest request) {
        this.kind = kind;
        this.session = session;
        this.request = request;
    }

    @Override
    public void run() {
        Map<SurfaceProviderRequest, Surface> surfaceMap = this.kind == 1 ? ((PreviewSession) this.session).surfaceMap : ((TextureSession) this.session).surfaceMap;
        // Remove first, then release: a second run finds no entry, so the surface is never
        // released twice.
        Surface surface = surfaceMap.remove(this.request);
        if (surface != null) {
            surface.release();
        }
    }
}

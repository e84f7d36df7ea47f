/*
 * Immutable event carrying the SurfaceProviderRequest it concerns.
 */
package app.dispatch;

import preview.SurfaceProviderRequest;

public final class SurfaceEvent {
    public final SurfaceProviderRequest request;

    public SurfaceEvent(SurfaceProviderRequest request) {
        this.request = request;
    }
}

/*
 * Contract for handing one SurfaceOutput to whatever dispatches it.
 */
package app.dispatch;

public interface OutputDispatcher {
    void dispatch(SurfaceOutput output);
}

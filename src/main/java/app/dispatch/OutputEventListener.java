/*
 * Closes its SurfaceOutput whenever any event arrives, so onEvent amounts to SurfaceOutput.close,
 * which queues the surface callback on that output's executor.
 */
package app.dispatch;

import preview.PreviewSession;

public final class OutputEventListener {
    public final SurfaceOutput output;

    public OutputEventListener(int kind, PreviewSession session, SurfaceOutput output) {
        this.output = output;
    }

    public void onEvent(OutputEvent event) {
        this.output.close();
    }
}

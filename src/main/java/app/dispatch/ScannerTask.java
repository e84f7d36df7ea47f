/*
 * Plain state bag tying camera info to the HandlerThread and the Executor it runs with.
 */
package app.dispatch;

import android.os.HandlerThread;

import presence.CameraInfoHolder;

import java.util.concurrent.Executor;

public final class ScannerTask {
    public CameraInfoHolder second;
    public HandlerThread handlerThread;
    public Executor executor;
}

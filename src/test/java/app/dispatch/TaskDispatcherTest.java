/*
 * Drives TaskDispatcher through the static run helper, one test per action kind, and checks the
 * effects through the shared got list that every fake appends to. The sink, callback and messenger
 * fakes record what reaches them, either as objects or as formatted strings, so each test compares
 * got with the exact sequence it expects. The handle helper builds a NativeHandle over nested
 * ScanChannels and makes it the value of active. Several send kinds deliver only through the
 * active handle, so tests call handle before or after a send to choose whether it gets through.
 */
package app.dispatch;

import static org.junit.Assert.*;

import app.worker.BlockingTask;
import async.EventSink;
import bridge.BinaryMessenger;
import bridge.Messenger;
import bridge.NativeHandle;
import channel.ScanChannel;
import core.Callback;
import core.ItemHolder;
import core.ObserverOwner;
import core.ScannerHolder;
import core.SharedResource;
import io.sentry.EventHandleHolder;
import model.CameraState;
import payload.Payload;
import plugin.ResultCallback;
import plugin.ScanBarcode;
import registry.ObserverRegistry;
import registry.RegistryHolder;
import result.ResultSet;
import scanner.AlreadyStartedException;
import scanner.CameraException;
import scanner.NoCameraException;
import scanner.Scanner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

public class TaskDispatcherTest {
    /**
     * JUnit builds a new instance for each test method, so this list starts empty in every test
     * and holds entries in the order the fakes were called.
     */
    final List<Object> got = new ArrayList<>();
    /**
     * Every ScanChannel built by handle shares this reference, and each call to handle overwrites
     * it, so the last handle built is the active one.
     */
    final AtomicReference<NativeHandle> active = new AtomicReference<>();
    final EventSink sink = new EventSink() {
        public void emit(Payload payload) {
            got.add(payload);
        }

        public void close(Throwable cause) {
            // A close without a cause records "closed null", which is what lastObserverClosesSink
            // expects.
            got.add("closed " + cause);
        }
    };
    final ResultCallback callback = new ResultCallback() {
        public void success(Object result) {
            got.add(result);
        }

        public void error(String code, String message, Object details) {
            // An error records only its code and message; the details are dropped.
            got.add(code + ": " + message);
        }
    };

    /**
     * Each call builds a new dispatcher, so nothing carries over between calls except the state
     * held by the arguments.
     */
    static void run(int kind, Object first, Object second) {
        new TaskDispatcher(kind, first, second).run();
    }

    /* A handle made the active one of its channel, whose messenger records "name message". */
    NativeHandle handle() {
        Messenger messenger = (name, message) -> got.add(name + " " + message);
        // Formats an error as "code: message", which is the form that reaches the messenger in
        // sendsErrorThroughActiveHandle.
        BinaryMessenger codec = (code, message, details) -> code + ": " + message;
        // The outer channel is named events and holds active. The inner channel carries the
        // messenger and is named scan, which is the prefix of every recorded message.
        NativeHandle handle = new NativeHandle(new ScanChannel("events", active, new ScanChannel(messenger, "scan", codec)));
        active.set(handle);
        return handle;
    }

    @Test
    public void listenerReachesCallbackNullThrows() {
        Listener listener = new Listener() {};
        StateListener stateListener = new StateListener() {};
        // Kinds 0 and 3 hand the first argument to the callback unchanged.
        run(0, listener, (Callback) got::add);
        run(3, stateListener, (Callback) got::add);
        // A null listener throws instead of being skipped, and it adds nothing to got.
        assertThrows(NullPointerException.class, () -> run(0, null, (Callback) got::add));
        assertThrows(NullPointerException.class, () -> run(3, null, (Callback) got::add));
        assertEquals(List.of(listener, stateListener), got);
    }

    @Test
    public void cancelsBothHandles() {
        run(2, (CancelHandle) () -> got.add(1), (CancelHandle) () -> got.add(2));
        // A null second handle is skipped without an exception, so only 3 is added.
        run(2, (CancelHandle) () -> got.add(3), null);
        assertEquals(List.of(1, 2, 3), got);
    }

    @Test
    public void dispatchesOutput() {
        SurfaceOutput output = new SurfaceOutput();
        run(4, (OutputDispatcher) got::add, output);
        assertEquals(List.of(output), got);
    }

    @Test
    public void itemsNeedRegistry() {
        ItemHolder holder = new ItemHolder();
        holder.items = List.of();
        // An empty item list never touches the registry, so a null registry passes here.
        run(8, holder, null);
        holder.items = List.of(1);
        run(8, holder, new ObserverRegistry());
        // Once there is one item, the null registry is dereferenced and the call throws.
        assertThrows(NullPointerException.class, () -> run(8, holder, null));
    }

    @Test
    public void holderNeedsTarget() {
        Holder holder = new Holder();
        holder.target = new HolderTarget() {};
        ResultSet resultSet = new ResultSet();
        resultSet.items = List.of(1);
        run(22, resultSet, holder);
        // A null result set is accepted, as long as the holder has a target.
        run(22, null, holder);
        holder.target = null;
        assertThrows(NullPointerException.class, () -> run(22, resultSet, holder));
    }

    @Test
    public void lastObserverClosesSink() {
        SharedResource resource = new SharedResource();
        resource.closeable = sink;
        resource.releaseHandle = 1;
        ObserverOwner first = () -> null, last = () -> null;
        resource.observers.addAll(List.of(first, last));
        // Removing an observer that is not the last one leaves the sink open.
        run(9, resource, first);
        assertEquals(List.of(), got);
        run(9, resource, last);
        assertEquals(List.of("closed null"), got);
        // After the last observer is removed, both the closeable and the release handle are
        // cleared to null.
        assertNull(resource.closeable);
        assertNull(resource.releaseHandle);
    }

    @Test
    public void latchCountsDownAlways() {
        CountDownLatch latch = new CountDownLatch(2);
        // The latch starts at 2 so that the success and the failure each show one countdown: 2
        // goes to 1, then 1 goes to 0.
        run(11, (BlockingTask) () -> {}, latch);
        assertEquals(1, latch.getCount());
        RuntimeException failure = new RuntimeException();
        // The task's own exception is rethrown as the same object, not wrapped, and the latch
        // still counts down.
        assertSame(failure, assertThrows(RuntimeException.class, () -> run(11, (BlockingTask) () -> { throw failure; }, latch)));
        assertEquals(0, latch.getCount());
    }

    @Test
    public void publishesToEntries() {
        RegistryHolder holder = new RegistryHolder();
        holder.registry = new ObserverRegistry();
        holder.registry.entries.put(new ObserverKey(), got::add);
        holder.registry.entries.put(new ObserverKey(), got::add);
        // Each registry entry receives the value once, so two entries give two records.
        run(18, holder, "value");
        assertEquals(List.of("value", "value"), got);
    }

    @Test
    public void emitsPayload() {
        Payload payload = new Payload();
        run(23, sink, payload);
        assertEquals(List.of(payload), got);
    }

    @Test
    public void sendsEventsAndBarcodes() {
        EventHandleHolder holder = new EventHandleHolder();
        ScannerHolder scanner = new ScannerHolder();
        ScanBarcode barcode = new ScanBarcode();
        barcode.rawValue = "42";
        barcode.format = 32;
        // While no handle is set, both sends are dropped without an error.
        run(24, holder, "dropped");
        run(26, scanner, barcode);
        // Both holders share one handle, and handle has also made it the active one.
        holder.handle = scanner.handle = handle();
        run(24, holder, "event");
        run(26, scanner, barcode);
        // A barcode is sent as a map of rawValue and format.
        assertEquals(List.of("scan event", "scan {rawValue=42, format=32}"), got);
    }

    @Test
    public void sendsErrorThroughActiveHandle() {
        EventHandleHolder holder = new EventHandleHolder();
        // With no handle, the error is dropped.
        run(25, holder, "no handle");
        NativeHandle handle = handle();
        holder.handle = handle;
        run(25, holder, "failed");
        // Building another handle makes the new one active, so the holder's handle no longer
        // matches and "replaced" is dropped.
        handle();
        run(25, holder, "replaced");
        active.set(handle);
        // The handle is active again but closed, so "closed" is dropped too, and only the first
        // sent error remains.
        handle.closed.set(true);
        run(25, holder, "closed");
        assertEquals(List.of("scan MOBILE_SCANNER_BARCODE_ERROR: failed"), got);
    }

    @Test
    public void reportsScannerErrorOnce() {
        Scanner scanner = new Scanner();
        scanner.resultCallback = callback;
        run(27, scanner, "bad");
        // The callback is cleared after the first error, so the second error has nowhere to go.
        run(27, scanner, "again");
        assertEquals(List.of("MOBILE_SCANNER_BARCODE_ERROR: bad"), got);
        assertNull(scanner.resultCallback);
    }

    @Test
    public void repliesCameraState() {
        CameraState state = new CameraState();
        state.textureId = 7;
        state.width = 1280;
        state.height = 720;
        state.naturalDeviceOrientation = 3;
        state.handlesCropAndRotation = true;
        state.sensorOrientation = 90;
        state.currentTorchState = 1;
        state.numberOfCameras = 2;
        // Width and height come out as doubles inside a size map. cameraDirection was never set,
        // so it shows its default of 0.
        run(28, callback, state);
        assertEquals("[{textureId=7, size={width=1280.0, height=720.0}, naturalDeviceOrientation=3, handlesCropAndRotation=true, sensorOrientation=90, currentTorchState=1, numberOfCameras=2, cameraDirection=0}]", got.toString());
    }

    @Test
    public void mapsExceptionsToCodes() {
        // Each exception class maps to its own code and message, and any other exception falls
        // back to the generic one.
        for (Exception error : List.of(new AlreadyStartedException(), new CameraException(), new NoCameraException(), new RuntimeException())) {
            run(29, error, callback);
        }
        assertEquals(List.of("MOBILE_SCANNER_ALREADY_STARTED_ERROR: The scanner was already started.", "MOBILE_SCANNER_CAMERA_ERROR: An error occurred when opening the camera.", "MOBILE_SCANNER_NO_CAMERA_ERROR: No cameras available.", "MOBILE_SCANNER_GENERIC_ERROR: An unknown error occurred."), got);
    }
}

/*
 * Robolectric tests that call TaskDispatcherTest.run with a kind number and two arguments, then
 * check its effects on the app types: scanner stop, registry removal, LiveData observer add and
 * remove, profile install posting, surface termination, and surface attach and release. Effects
 * are recorded in got, and executors meant to run later put their work in jobs, so each test
 * decides when queued work runs. Robolectric's main looper and Surface shadows let the tests check
 * handlers and surface validity without a device.
 */
package app.dispatch;

import static app.dispatch.TaskDispatcherTest.run;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Size;
import android.view.Surface;
import androidx.lifecycle.LiveData;
import androidx.profileinstaller.ProfileInstallerInitializer;
import core.DeferrableSurface;
import core.LifecycleHolder;
import core.LifecycleObserver;
import core.ListenerRegistry;
import core.ObserverOwner;
import function.ResultConsumer;
import future.Completer;
import linked.LinkedEntry;
import linked.LinkedObserverMap;
import presence.CameraIdFlow;
import presence.CameraInfoHolder;
import presence.PresenceState;
import preview.PreviewConfig;
import preview.PreviewSession;
import preview.SurfaceProviderRequest;
import registry.ObserverRegistry;
import state.LiveDataValue;
import state.ValueOwner;
import texture.TextureConfig;
import texture.TextureSession;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AndroidTasksTest {
    /**
     * Shared sink that callbacks, observers and closers add to, so its order records the order of
     * effects.
     */
    final List<Object> got = new ArrayList<>();
    /* The caller's work executor: its jobs run when the test says. */
    final List<Runnable> jobs = new ArrayList<>();

    /**
     * Builds a ScannerTask whose LiveData holds a LiveDataValue; the owner's Closeable records
     * "closed", and released decides whether run(1, ...) should throw.
     */
    ScannerTask scannerTask(boolean released) {
        LiveDataValue value = new LiveDataValue();
        value.released = released;
        value.owner = new ValueOwner();
        value.owner.closeRef.set(() -> got.add("closed"));
        ScannerTask task = new ScannerTask();
        task.second = new CameraInfoHolder();
        task.second.presenceState = new PresenceState();
        task.second.cameraIdFlow = new CameraIdFlow();
        task.second.liveData = new LiveData();
        task.second.liveData.setValue(value);
        return task;
    }

    /**
     * A new key on every call: ObserverKey compares by identity, so key("a") twice makes two
     * distinct map entries.
     */
    static ObserverKey key(String id) {
        ObserverKey key = new ObserverKey();
        key.id = id;
        return key;
    }

    /**
     * A 1280x720 output; per opensTextureSurfaces, primary decides whether a TextureSession backs
     * it with primaryTexture or secondaryTexture.
     */
    static SurfaceOutput output(boolean primary) {
        SurfaceOutput output = new SurfaceOutput();
        output.size = new Size(1280, 720);
        output.primary = primary;
        return output;
    }

    /**
     * Reads the SurfaceTexture's private handler field by reflection; it is non-null once a
     * frame-available listener was registered with a handler.
     */
    static Object frameHandler(Surface surface) {
        return ReflectionHelpers.getField(shadowOf(surface).getSurfaceTexture(), "mOnFrameAvailableHandler");
    }

    @Test
    public void stopsScannerOnce() throws Exception {
        // Fills every piece of state the stop is expected to clear, so each assertion below checks
        // one reset.
        ScannerTask task = scannerTask(false);
        PresenceState presence = task.second.presenceState;
        presence.active = true;
        presence.lastValue = 1;
        presence.count = 1;
        presence.pending.add(1);
        task.second.cameraIdFlow.collecting.set(true);
        // Records "cancelled", so the stop's cancel call shows up in got.
        task.second.cameraIdFlow.job = cause -> got.add("cancelled");
        ExecutorWrapper wrapper = new ExecutorWrapper();
        // A real single-thread executor, so the test can check afterwards that it was shut down.
        wrapper.executor = Executors.newSingleThreadExecutor();
        task.executor = wrapper;
        task.handlerThread = new HandlerThread("scanner");
        task.handlerThread.start();
        // run(1, ...) is expected to cancel the id flow, close the value's owner, quit the handler
        // thread, shut down the executor and complete the Completer with null.
        run(1, task, (Completer) got::add);
        // Waits at most 5000 ms; a thread still alive after that fails the next assertion.
        task.handlerThread.join(5000);
        assertFalse(presence.active || task.handlerThread.isAlive());
        assertNull(presence.lastValue);
        assertEquals(0, presence.count + presence.pending.size());
        assertNull(task.second.cameraIdFlow.job);
        assertTrue(wrapper.executor.isShutdown());
        // Set after the first stop; if it is still 3 after the second run, the second stop left
        // the state alone.
        presence.count = 3;
        run(1, task, (Completer) got::add);
        assertEquals(3, presence.count);
        // Cancel, then close, then one null completion from each run: the second run still
        // completes but neither cancels nor closes again.
        assertEquals(Arrays.asList("cancelled", "closed", null, null), got);
    }

    @Test
    public void releasedValueThrows() {
        // A released LiveDataValue makes run(1, ...) throw IllegalStateException before any
        // cancel, close or completion, so got stays empty.
        assertThrows(IllegalStateException.class, () -> run(1, scannerTask(true), (Completer) got::add));
        assertEquals(List.of(), got);
    }

    @Test
    public void removesEntriesById() {
        ListenerRegistry registry = new ListenerRegistry();
        registry.registry = new ObserverRegistry();
        ObserverKey kept = key("b");
        // Two distinct keys with id "a" plus kept with id "b"; removal by a new key("a") must
        // still drop both, so entries are matched by id, not by key identity.
        for (ObserverKey key : List.of(key("a"), key("a"), kept)) {
            registry.registry.entries.put(key, got::add);
        }
        run(5, registry, Set.of(key("a")));
        assertEquals(Set.of(kept), registry.registry.entries.keySet());
        // Run on a pool thread, the removal fails with an IllegalStateException wrapped in
        // ExecutionException, so it works only on the main thread.
        ExecutionException offMain = assertThrows(ExecutionException.class, () -> CompletableFuture.runAsync(() -> run(5, registry, Set.of(kept))).get());
        assertTrue(offMain.getCause() instanceof IllegalStateException);
    }

    @Test
    public void removesObserver() {
        LiveData liveData = new LiveData();
        LifecycleHolder holder = () -> liveData;
        LifecycleObserver observer = got::add;
        // run(7) adds the observer and run(6) removes it through the ObserverOwner's LiveData, so
        // the setValue afterwards reaches nobody.
        run(7, holder, observer);
        run(6, (ObserverOwner) () -> holder, observer);
        liveData.setValue(1);
        assertNull(liveData.mObservers.head);
        assertEquals(List.of(), got);
    }

    @Test
    public void observesForever() {
        LiveData liveData = new LiveData();
        // The value is set before observing, so each new observer gets it once when registered:
        // first records 1 and second records 2.
        liveData.setValue(1);
        LifecycleHolder holder = () -> liveData;
        LifecycleObserver first = got::add, second = value -> got.add(2);
        run(7, holder, first);
        run(7, holder, second);
        LinkedObserverMap observers = liveData.mObservers;
        // The wrapper made for second's first registration, compared below to show that the repeat
        // reuses it.
        Object wrapper = observers.tail.value;
        // Registering the same observer again adds no entry, no new wrapper and no extra delivery,
        // so size stays 2.
        run(7, holder, second);
        assertSame(first, observers.tail.prev.key);
        assertSame(second, observers.tail.key);
        assertSame(wrapper, observers.get(second).value);
        assertEquals(2, observers.size);
        assertEquals(List.of(1, 2), got);
    }

    @Test
    public void boundObserverThrows() {
        LiveData liveData = new LiveData();
        LifecycleObserver observer = got::add;
        // Seeds the map with a lifecycle-bound wrapper for the observer, so adding it as a forever
        // observer must fail with IllegalArgumentException.
        liveData.mObservers.head = liveData.mObservers.tail = new LinkedEntry(observer, new LiveData.LifecycleBoundObserver(liveData, observer));
        assertThrows(IllegalArgumentException.class, () -> run(7, (LifecycleHolder) () -> liveData, observer));
    }

    @Test
    public void postsProfileInstall() {
        // The two idle steps pin the posted delay above 4999 ms and at most 5999 ms: no log after
        // the first step, one after the second.
        run(12, new ProfileInstallerInitializer(), RuntimeEnvironment.getApplication());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4999));
        assertEquals(List.of(), ShadowLog.getLogsForTag("ProfileInstaller"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(1, ShadowLog.getLogsForTag("ProfileInstaller").size());
    }

    @Test
    public void awaitsSurfaceTermination() {
        DeferrableSurface surface = new DeferrableSurface();
        surface.future = CompletableFuture.completedFuture(null);
        // Starts at 1; a completed future must bring the counter down to 0.
        DeferrableSurface.terminationCount.set(1);
        run(10, surface, "trace");
        assertEquals(0, DeferrableSurface.terminationCount.get());
        surface.future = CompletableFuture.failedFuture(new RuntimeException());
        surface.closed = true;
        surface.useCount = 2;
        // A failed future makes run(10) throw IllegalArgumentException whose message includes the
        // closed flag and the use count, here true and 2.
        assertTrue(assertThrows(IllegalArgumentException.class, () -> run(10, surface, "trace")).getMessage().contains("[closed: true, use_count: 2]"));
    }

    @Test
    public void attachesRequestSurfaces() {
        PreviewSession preview = new PreviewSession();
        preview.config = new PreviewConfig();
        TextureSession texture = new TextureSession();
        texture.config = new TextureConfig();
        // Both sessions queue release work in jobs instead of running it, so the test controls
        // when it runs.
        preview.executor = texture.executor = jobs::add;
        SurfaceProviderRequest forPreview = new SurfaceProviderRequest(), forTexture = new SurfaceProviderRequest();
        forPreview.surface = new Surface(new SurfaceTexture(1));
        forTexture.surface = new Surface(new SurfaceTexture(2));
        // run(13) attaches to a PreviewSession and run(17) to a TextureSession; each adds the
        // request's surface to config.targets and keys it in surfaceMap.
        run(13, preview, forPreview);
        run(17, texture, forTexture);
        assertEquals(List.of(forPreview.surface), preview.config.targets);
        assertEquals(List.of(forTexture.surface), texture.config.targets);
        assertEquals(Map.of(forPreview, forPreview.surface), preview.surfaceMap);
        assertEquals(Map.of(forTexture, forTexture.surface), texture.surfaceMap);
        // done only queues the Task; the surfaces are released when jobs run, after which both
        // maps are empty and both surfaces invalid.
        forPreview.done();
        forTexture.done();
        jobs.forEach(Runnable::run);
        assertTrue(preview.surfaceMap.isEmpty() && texture.surfaceMap.isEmpty());
        assertFalse(forPreview.surface.isValid() || forTexture.surface.isValid());
    }

    @Test
    public void opensPreviewSurface() {
        PreviewSession session = new PreviewSession();
        session.config = new PreviewConfig();
        session.executor = jobs::add;
        session.frameHandler = new Handler(Looper.getMainLooper());
        SurfaceOutput output = output(true);
        output.pendingEvent = new OutputEvent();
        // run(14) creates the output's surface, counts one attach, registers a frame handler and
        // queues exactly one job.
        run(14, session, output);
        assertEquals(1, session.attachCount);
        assertTrue(output.surface.isValid());
        assertNotNull(frameHandler(output.surface));
        assertEquals(1, jobs.size());
        // Running the one queued job queues a second; only after both have run does the surface
        // become invalid.
        jobs.remove(0).run();
        jobs.remove(0).run();
        assertFalse(output.surface.isValid());
    }

    @Test
    public void opensTextureSurfaces() {
        TextureSession session = new TextureSession();
        session.config = new TextureConfig();
        session.executor = jobs::add;
        session.frameHandler = new Handler(Looper.getMainLooper());
        SurfaceOutput primary = output(true), secondary = output(false);
        // Primary and secondary outputs must land on the session's matching SurfaceTexture, and
        // only the secondary gets a frame handler.
        run(16, session, primary);
        run(16, session, secondary);
        assertSame(session.primaryTexture, shadowOf(primary.surface).getSurfaceTexture());
        assertSame(session.secondaryTexture, shadowOf(secondary.surface).getSurfaceTexture());
        assertNull(frameHandler(primary.surface));
        assertNotNull(frameHandler(secondary.surface));
        // close queues the release callback in jobs, and running that job invalidates the surface.
        primary.close();
        jobs.remove(0).run();
        assertFalse(primary.surface.isValid());
    }

    @Test
    public void passesSurfaceEvent() {
        SurfaceProviderRequest request = new SurfaceProviderRequest();
        // run(15) is expected to wrap the request in a SurfaceEvent and pass it to the consumer
        // held in the AtomicReference.
        run(15, request, new AtomicReference<ResultConsumer>(got::add));
        assertSame(request, ((SurfaceEvent) got.get(0)).request);
    }
}

/*
 * Packages up to 29 small deferred actions as Runnables, so a caller can post work to an executor
 * or handler without writing a separate class for each action. The integer kind picks the branch
 * in run, and the two stored objects are cast to whatever types that branch expects. The branches
 * cover several areas: camera-presence shutdown, observer and LiveData bookkeeping, GL preview and
 * texture surfaces, profile-install scheduling, TLS handshakes, VPN status and health reporting,
 * and barcode-scanner results and errors. Nothing is shared between instances. Each run touches
 * only the objects it was given, plus the statics those objects expose.
 */
package app.dispatch;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.profileinstaller.ProfileInstallerInitializer;

import async.EventSink;
import async.Job;

import bridge.BinaryMessenger;
import bridge.Messenger;
import bridge.NativeHandle;

import channel.ScanChannel;

import checks.ObjectChecks;

import collections.CollectionUtils;
import collections.MapUtils;

import com.nublime.vpn.XrayVpnService;

import core.Callback;
import core.DeferrableSurface;
import core.ItemHolder;
import core.LifecycleHolder;
import core.LifecycleObserver;
import core.ListenerRegistry;
import core.ObserverOwner;
import core.ScannerHolder;
import core.SharedResource;

import function.ResultConsumer;

import future.Completer;

import gl.GlUtils;

import hev.htproxy.TProxyService;

import io.sentry.EventHandleHolder;

import linked.LinkedEntry;
import linked.LinkedObserverMap;

import model.CameraState;

import payload.Payload;

import plugin.ResultCallback;
import plugin.ScanBarcode;

import presence.CameraIdFlow;
import presence.CameraInfoHolder;
import presence.PresenceState;

import preview.PreviewConfig;
import preview.PreviewSession;
import preview.PreviewSurfaceCallback;
import preview.SurfaceProviderRequest;

import profile.AsyncHandlers;
import profile.ProfileInstallTask;

import registry.ObserverRegistry;
import registry.RegistryHolder;

import result.ResultSet;

import scanner.AlreadyStartedException;
import scanner.CameraException;
import scanner.NoCameraException;
import scanner.Scanner;

import search.StringMatch;

import state.LiveDataValue;

import strings.StringUtils;

import task.Task;

import text.Strings;

import texture.TextureCallback;
import texture.TextureConfig;
import texture.TextureSession;

import tuple.MapEntry;

import util.AppLogger;
import util.BarcodeMapper;
import util.ThreadChecks;

import channel.ProxyAttempt;
import channel.StatusEvent;

import work.WorkExecutor;

import app.worker.BlockingTask;

import java.io.File;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.SSLSocket;

/* Runs one of several small tasks, selected by kind, on the two stored arguments. */
public final class TaskDispatcher implements Runnable {

    /**
     * Selects the branch of run. Any value outside 0 through 28 falls to the default branch, which
     * treats first as an exception and second as a result callback.
     */
    public final int kind;
    /**
     * Meaning depends on kind. A branch casts it unchecked, so a mismatched type fails with
     * ClassCastException only when run executes, not at construction.
     */
    public final Object first;
    /**
     * Second argument, also cast per kind. Some branches accept null here (kind 2), and others
     * ignore it apart from a null check.
     */
    public final Object second;

    /**
     * Stores the arguments without any validation, so the kind and type errors described above
     * surface only later, on whatever thread calls run.
     */
    public TaskDispatcher(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    /* Binds a new preview SurfaceTexture to the output and replays any pending output event. */
    private void openPreviewSurface() {
        PreviewSession previewSession = (PreviewSession) this.first;
        SurfaceOutput surfaceOutput = (SurfaceOutput) this.second;
        // The attach count goes up before any GL work, so it counts the attempt even if
        // setupTexture or checkGlError throws afterwards.
        previewSession.attachCount++;
        PreviewConfig previewConfig = previewSession.config;
        GlUtils.setupTexture(previewConfig.glResource, true);
        GlUtils.checkGlError(previewConfig.glContext);
        // The texture id comes from the preview config, which GlUtils.setupTexture was just called
        // with, so the GL state must be ready on the current thread first.
        SurfaceTexture surfaceTexture = new SurfaceTexture(previewConfig.textureId);
        // Sizes the buffer to the output's requested width and height, so frames produced into the
        // Surface match the output size.
        surfaceTexture.setDefaultBufferSize(surfaceOutput.size.getWidth(), surfaceOutput.size.getHeight());
        Surface surface = new Surface(surfaceTexture);
        WorkExecutor workExecutor = previewSession.executor;
        OutputEventListener eventListener = new OutputEventListener(5, previewSession, surfaceOutput);
        OutputEvent pendingEvent;
        // The listener and executor are installed and the pending event is read under the same
        // lock. An event posted concurrently is then either seen here as pending, or delivered by
        // the output itself to the newly installed listener, so it is never missed.
        synchronized (surfaceOutput.lock) {
            surfaceOutput.eventListener = eventListener;
            surfaceOutput.eventExecutor = workExecutor;
            pendingEvent = surfaceOutput.pendingEvent;
        }
        // Replays an event that arrived before a listener existed, on the session executor rather
        // than inline, so it runs on the same executor as later deliveries.
        if (pendingEvent != null) {
            workExecutor.execute(new EventDelivery(eventListener, pendingEvent, 0));
        }
        // Hands the Surface to the output together with a callback that owns the SurfaceTexture
        // and Surface. Releasing them is left to that callback.
        surfaceOutput.provideSurface(surface, previewSession.executor, new PreviewSurfaceCallback(previewSession, surfaceOutput, surfaceTexture, surface));
        // The frame listener is attached only after the surface is provided, so frame callbacks go
        // to the session's frame handler once the output holds the surface.
        surfaceTexture.setOnFrameAvailableListener(previewSession, previewSession.frameHandler);
    }

    @Override
    public final void run() {
        // Each case returns on its own. Unknown kinds reach the default branch, which maps an
        // exception to a scanner error code.
        switch (this.kind) {
            case 0:
                Listener listener = (Listener) this.first;
                // getClass only forces a NullPointerException if first is null, before the
                // callback receives it.
                listener.getClass();
                ((Callback) this.second).accept(listener);
                return;
            case 1:
                ScannerTask scannerTask = (ScannerTask) this.first;
                Completer completer = (Completer) this.second;
                CameraInfoHolder cameraInfoHolder = scannerTask.second;
                // getAndSet makes the presence teardown run at most once per holder. A second stop
                // skips straight to releasing the thread and completing the completer.
                if (!cameraInfoHolder.stopped.getAndSet(true)) {
                    PresenceState presenceState = cameraInfoHolder.presenceState;
                    presenceState.getClass();
                    // Marked inactive before the lock is taken. The cached value, the count and
                    // the pending items are then cleared together under the presence lock.
                    presenceState.active = false;
                    synchronized (presenceState.lock) {
                        presenceState.lastValue = null;
                        presenceState.count = 0;
                        presenceState.pending.clear();
                    }
                    CameraIdFlow cameraIdFlow = cameraInfoHolder.cameraIdFlow;
                    cameraIdFlow.getClass();
                    Log.i("PipePresenceSrc", "Stopping camera ID flow collection.");
                    // compareAndSet stops collection only if it is currently running, so the job
                    // is cancelled and cleared once even if stop is called repeatedly.
                    if (cameraIdFlow.collecting.compareAndSet(true, false)) {
                        Job job = cameraIdFlow.job;
                        if (job != null) {
                            job.cancel(null);
                        }
                        cameraIdFlow.job = null;
                    }
                    if (cameraInfoHolder.liveData.hasValue()) {
                        LiveDataValue liveDataValue = (LiveDataValue) cameraInfoHolder.liveData.getValue();
                        synchronized (liveDataValue.lock) {
                            // A LiveData value can be released only once. Releasing it again
                            // throws rather than closing the owner's reference a second time.
                            if (liveDataValue.released) {
                                throw new IllegalStateException("Check failed.");
                            }
                            liveDataValue.owner.closeRef.get().close();
                            liveDataValue.released = true;
                        }
                    }
                }
                // Thread cleanup happens only when a handler thread exists. The executor is shut
                // down only if it is the wrapper type, and under its lock, so two stops cannot
                // race on isShutdown.
                if (scannerTask.handlerThread != null) {
                    Executor executor = scannerTask.executor;
                    if (executor instanceof ExecutorWrapper) {
                        ExecutorWrapper executorWrapper = (ExecutorWrapper) executor;
                        synchronized (executorWrapper.lock) {
                            if (!executorWrapper.executor.isShutdown()) {
                                executorWrapper.executor.shutdown();
                            }
                        }
                    }
                    scannerTask.handlerThread.quit();
                }
                // The completer is always completed with null, whether or not this call did the
                // teardown, so awaiting callers are released either way.
                completer.complete(null);
                return;
            case 2:
                ((CancelHandle) this.first).cancel();
                CancelHandle cancelHandle = (CancelHandle) this.second;
                if (cancelHandle != null) {
                    cancelHandle.cancel();
                    return;
                }
                return;
            case 3:
                StateListener stateListener = (StateListener) this.first;
                stateListener.getClass();
                ((Callback) this.second).accept(stateListener);
                return;
            case 4:
                ((OutputDispatcher) this.first).dispatch((SurfaceOutput) this.second);
                return;
            case 5:
                ListenerRegistry listenerRegistry = (ListenerRegistry) this.first;
                Set set = (Set) this.second;
                ObserverRegistry observerRegistry = listenerRegistry.registry;
                observerRegistry.getClass();
                // Removal requires the main thread. The check throws before the registry lock is
                // taken if it is called from elsewhere.
                ThreadChecks.checkMainThread();
                synchronized (observerRegistry.lock) {
                    for (ObserverKey removedKey : (Set<ObserverKey>) set) {
                        HashMap<ObserverKey, Callback> hashMap = observerRegistry.entries;
                        // Matching keys are collected first and removed afterwards, because
                        // removing from the HashMap while iterating its keySet would throw
                        // ConcurrentModificationException. Keys match by id only, so every entry
                        // sharing a removed key's id goes.
                        ArrayList<ObserverKey> matchingKeys = new ArrayList<>();
                        for (ObserverKey key : hashMap.keySet()) {
                            if (key.id.equals(removedKey.id)) {
                                matchingKeys.add(key);
                            }
                        }
                        Iterator<ObserverKey> it = matchingKeys.iterator();
                        while (it.hasNext()) {
                            hashMap.remove(it.next());
                        }
                    }
                }
                return;
            case 6:
                ((ObserverOwner) this.first).getLifecycleHolder().getLiveData().removeObserver((Observer) this.second);
                return;
            case 7:
                LiveData liveData = ((LifecycleHolder) this.first).getLiveData();
                final LifecycleObserver lifecycleObserver = (LifecycleObserver) this.second;
                liveData.getClass();
                // Adds the observer as always active, like observeForever, after asserting the
                // main thread. The wrapper is built even when the observer is already present, in
                // which case it is simply unused.
                LiveData.assertMainThread("observeForever");
                final LiveData.ObserverWrapper wrapper = new LiveData.AlwaysActiveObserver(liveData, lifecycleObserver);
                LinkedObserverMap observers = liveData.mObservers;
                // This is a put-if-absent into the observer map. A new entry is appended at the
                // tail, and the size is counted; an existing entry is kept and its wrapper becomes
                // previous.
                LinkedEntry existing = observers.get(lifecycleObserver);
                Object previous = null;
                if (existing != null) {
                    previous = existing.value;
                } else {
                    LinkedEntry added = new LinkedEntry(lifecycleObserver, wrapper);
                    observers.size++;
                    LinkedEntry tail = observers.tail;
                    // An empty map has no tail, so the new entry becomes both head and tail.
                    // Otherwise it is linked after the old tail, which keeps insertion order for
                    // dispatch.
                    if (tail == null) {
                        observers.head = added;
                        observers.tail = added;
                    } else {
                        tail.next = added;
                        added.prev = tail;
                        observers.tail = added;
                    }
                }
                // Registering an observer that already has a lifecycle-bound wrapper fails instead of
                // silently keeping the older registration.
                if (previous instanceof LiveData.LifecycleBoundObserver) {
                    throw new IllegalArgumentException("Cannot add the same observer with different lifecycles");
                }
                // Only a newly added wrapper is activated, which makes it receive the current
                // value. Adding an observer that is already always active is a no-op.
                if (previous == null) {
                    wrapper.activeStateChanged(true);
                    return;
                }
                return;
            case 8:
                ItemHolder itemHolder = (ItemHolder) this.first;
                ObserverRegistry targetRegistry = (ObserverRegistry) this.second;
                if (!CollectionUtils.toList(itemHolder.items).isEmpty()) {
                    targetRegistry.getClass();
                    return;
                }
                return;
            case 9:
                SharedResource sharedResource = (SharedResource) this.first;
                ObserverOwner observerOwner = (ObserverOwner) this.second;
                synchronized (sharedResource.lock) {
                    // Drops this owner's interest. When the last owner leaves, the shared
                    // closeable is closed and both it and the release handle are nulled, so the
                    // next user must create them again.
                    sharedResource.observers.remove(observerOwner);
                    if (sharedResource.observers.isEmpty()) {
                        // getClass throws if the closeable is already null, for example when the
                        // set was emptied once before and this owner was not in it.
                        sharedResource.closeable.getClass();
                        sharedResource.closeable.close(null);
                        sharedResource.closeable = null;
                        sharedResource.releaseHandle = null;
                    }
                }
                return;
            case 10:
                DeferrableSurface deferrableSurface = (DeferrableSurface) this.first;
                String stackTrace = (String) this.second;
                try {
                    // Blocks until the surface's termination future finishes. A normal result logs
                    // the decremented termination count alongside the active count.
                    deferrableSurface.future.get();
                    deferrableSurface.logState("Surface terminated", DeferrableSurface.terminationCount.decrementAndGet(), DeferrableSurface.activeCount.get());
                    return;
                } catch (Exception terminationError) {
                    // On a failed termination, the creation stack trace passed in as second is
                    // logged before the exception is raised.
                    AppLogger.error("DeferrableSurface", "Unexpected surface termination for " + deferrableSurface + "\nStack Trace:\n" + stackTrace);
                    // The closed flag and the use count are read under the surface lock, so the
                    // exception message reports a consistent pair.
                    synchronized (deferrableSurface.lock) {
                        throw new IllegalArgumentException(String.format("DeferrableSurface %s [closed: %b, use_count: %s] terminated with unexpected exception.", deferrableSurface, deferrableSurface.closed, Integer.valueOf(deferrableSurface.useCount)), terminationError);
                    }
                }
            case 11:
                BlockingTask blockingTask = (BlockingTask) this.first;
                CountDownLatch countDownLatch = (CountDownLatch) this.second;
                // The latch is counted down on both success and failure, so a thread awaiting it
                // is never left blocked. The failure is still rethrown to this runner's caller.
                try {
                    blockingTask.run();
                    countDownLatch.countDown();
                    return;
                } catch (Throwable failure) {
                    countDownLatch.countDown();
                    throw failure;
                }
            case 12:
                ((ProfileInstallerInitializer) this.first).getClass();
                // On API 28 and later, an asynchronous main-thread handler is used, which is not
                // held behind sync barriers. Older versions use a plain main-looper handler.
                Handler handler = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? AsyncHandlers.createAsync(Looper.getMainLooper()) : new Handler(Looper.getMainLooper());
                final Context context = (Context) this.second;
                // The profile install task is delayed by 5000 plus a random 0 to 999 ms.
                // nextInt(1000) gives at most 999, so the delay falls between 5000 and 5999 ms.
                handler.postDelayed(new ProfileInstallTask(context, 0), new Random().nextInt(1000) + 5000);
                return;
            case 13:
                PreviewSession previewSession = (PreviewSession) this.first;
                WorkExecutor workExecutor = previewSession.executor;
                SurfaceProviderRequest surfaceProviderRequest = (SurfaceProviderRequest) this.second;
                // Creates the preview surface on the session executor, with a Task of kind 1 as
                // its callback. The surface is attached to the GL config and recorded under its
                // request, so it can be found again by request later.
                Surface previewSurface = surfaceProviderRequest.createSurface(workExecutor, new Task(1, previewSession, surfaceProviderRequest));
                previewSession.config.attachSurface(previewSurface);
                previewSession.surfaceMap.put(surfaceProviderRequest, previewSurface);
                return;
            case 14:
                openPreviewSurface();
                return;
            case 15:
                // The consumer is read from the AtomicReference when this runs, not when this
                // object was built, so the event goes to whichever consumer is current.
                SurfaceProviderRequest surfaceRequest = (SurfaceProviderRequest) this.first;
                surfaceRequest.getClass();
                ((ResultConsumer) ((AtomicReference) this.second).get()).accept(new SurfaceEvent(surfaceRequest));
                return;
            case 16:
                TextureSession textureSession = (TextureSession) this.first;
                textureSession.attachCount++;
                SurfaceOutput surfaceOutput = (SurfaceOutput) this.second;
                TextureConfig textureConfig = textureSession.config;
                GlUtils.setupTexture(textureConfig.glResource, true);
                GlUtils.checkGlError(textureConfig.glContext);
                boolean isPrimary = surfaceOutput.primary;
                // Primary outputs render into the primary texture id and all others into the
                // secondary, so each output gets its own SurfaceTexture.
                int textureId = isPrimary ? textureConfig.primaryTextureId : textureConfig.secondaryTextureId;
                SurfaceTexture surfaceTexture = new SurfaceTexture(textureId);
                surfaceTexture.setDefaultBufferSize(surfaceOutput.size.getWidth(), surfaceOutput.size.getHeight());
                Surface surface = new Surface(surfaceTexture);
                TextureCallback textureCallback = new TextureCallback(textureSession, surfaceTexture, surface);
                surfaceOutput.provideSurface(surface, textureSession.executor, textureCallback);
                // Only the secondary texture gets a frame-available listener. The primary texture
                // is just stored on the session, so frame callbacks are driven from the secondary
                // stream.
                if (isPrimary) {
                    textureSession.primaryTexture = surfaceTexture;
                    return;
                } else {
                    textureSession.secondaryTexture = surfaceTexture;
                    surfaceTexture.setOnFrameAvailableListener(textureSession, textureSession.frameHandler);
                    return;
                }
            case 17:
                TextureSession outputSession = (TextureSession) this.first;
                WorkExecutor sessionExecutor = outputSession.executor;
                SurfaceProviderRequest outputRequest = (SurfaceProviderRequest) this.second;
                // Same sequence as kind 13, but for a texture session and with a Task of kind 2,
                // so surface events are routed back to the texture session.
                Surface outputSurface = outputRequest.createSurface(sessionExecutor, new Task(2, outputSession, outputRequest));
                outputSession.config.attachSurface(outputSurface);
                outputSession.surfaceMap.put(outputRequest, outputSurface);
                return;
            case 18:
                ((RegistryHolder) this.first).registry.publish(this.second);
                return;
            case 19:
                SSLSocket sslSocket = (SSLSocket) this.first;
                try {
                    // Any handshake failure, including an Error, is stored in the reference
                    // instead of being thrown. The caller must check the reference after this runs
                    // to find out the outcome.
                    sslSocket.startHandshake();
                    return;
                } catch (Throwable handshakeError) {
                    ((AtomicReference) this.second).set(handshakeError);
                    return;
                }
            case 20:
                StatusEvent statusEvent = (StatusEvent) this.first;
                XrayVpnService xrayVpnService = (XrayVpnService) this.second;
                try {
                    // The handle is read from a static field. If none is set, the status is
                    // silently dropped. Alert and message are always sent as null.
                    NativeHandle nativeHandle = XrayVpnService.hevHandle;
                    if (nativeHandle != null) {
                        nativeHandle.send(MapUtils.mapOf(new MapEntry("status", statusEvent.status), new MapEntry("alert", null), new MapEntry("message", null), new MapEntry("errorCode", statusEvent.errorCode), new MapEntry("sessionId", statusEvent.sessionId), new MapEntry("seq", statusEvent.seq)));
                        return;
                    }
                    return;
                } catch (Exception postError) {
                    xrayVpnService.appendLog("emitStatus post error: " + postError);
                    return;
                }
            case 21:
                XrayVpnService monitoredService = (XrayVpnService) this.first;
                ProxyAttempt proxyAttempt = (ProxyAttempt) this.second;
                // Checks the attempt every 10 s for as long as it stays live. Interruption ends
                // the loop quietly, and liveness is checked again after each sleep, so an attempt
                // ended during the wait is not probed.
                while (monitoredService.isAttemptLive(proxyAttempt)) {
                    try {
                        Thread.sleep(10000L);
                    } catch (InterruptedException interrupted) {
                        return;
                    }
                    if (!monitoredService.isAttemptLive(proxyAttempt)) {
                        return;
                    }
                    MapEntry health;
                    // Checks run cheapest first: a released handle, then a negative fd, then the
                    // fd path. The first failure becomes the reason, and later checks are skipped.
                    if (proxyAttempt.tunHandle == null) {
                        health = new MapEntry(Boolean.FALSE, "tun handle released");
                    } else if (proxyAttempt.tunFd < 0) {
                        health = new MapEntry(Boolean.FALSE, "tun fd invalid");
                    } else if (!new File(StringUtils.concat(proxyAttempt.tunFd, "/proc/self/fd/")).exists()) {
                        health = new MapEntry(Boolean.FALSE, "tun handle closed");
                    } else {
                        // First interface whose name starts with "tun" or "ppp"
                        NetworkInterface tunInterface = null;
                        try {
                            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
                            for (NetworkInterface candidate : Collections.list(networkInterfaces)) {
                                String name = candidate.getName();
                                if (StringMatch.startsWith(name, "tun", false) || StringMatch.startsWith(name, "ppp", false)) {
                                    tunInterface = candidate;
                                    break;
                                }
                            }
                        } catch (Throwable ignored) {
                        }
                        if (tunInterface == null) {
                            health = new MapEntry(Boolean.FALSE, "no tun interface present");
                        } else {
                            boolean up = false;
                            try {
                                up = tunInterface.isUp();
                            } catch (Throwable ignored) {
                            }
                            if (!up) {
                                health = new MapEntry(Boolean.FALSE, Strings.concat("tun interface ", tunInterface.getName(), " down"));
                            } else {
                                health = new MapEntry(Boolean.TRUE, Strings.concat("tun ", tunInterface.getName(), " up"));
                            }
                        }
                    }
                    // Any failed interface check ends the attempt with reason code HEALTH_LOST and
                    // stops monitoring. The map entry's key holds the verdict and its value holds
                    // the text.
                    if (!((Boolean) health.key).booleanValue()) {
                        monitoredService.appendLog("health lost (" + health.value + ") for attempt " + proxyAttempt.attemptId);
                        monitoredService.terminateAttempt(proxyAttempt, "healthLost", (String) health.value, "HEALTH_LOST");
                        return;
                    }
                    Object hevRunning = null;
                    try {
                        hevRunning = TProxyService.Companion.TProxyIsRunning();
                    } catch (Throwable ignored) {
                    }
                    // Only an explicit false stops the attempt. If the query threw, the result
                    // stays null, is logged as unavailable, and does not count as a failure.
                    if (ObjectChecks.areEqual(hevRunning, Boolean.FALSE)) {
                        monitoredService.appendLog("health lost (hev worker not running) for attempt " + proxyAttempt.attemptId);
                        monitoredService.terminateAttempt(proxyAttempt, "healthLost", "hev worker stopped", "HEALTH_LOST");
                        return;
                    }
                    // The data path probe runs only after the tunnel and worker checks pass. A
                    // false result ends the attempt with HEALTH_LOST, just as those checks do.
                    if (!monitoredService.probeDataPath(proxyAttempt)) {
                        monitoredService.appendLog("health lost (data path) for attempt " + proxyAttempt.attemptId);
                        monitoredService.terminateAttempt(proxyAttempt, "healthLost", "data path lost", "HEALTH_LOST");
                        return;
                    }
                    long[] hevStats = null;
                    try {
                        hevStats = TProxyService.Companion.TProxyGetStats();
                    } catch (Throwable ignored) {
                    }
                    if (hevRunning == null) {
                        hevRunning = "unavailable";
                    }
                    String statsSummary;
                    if (hevStats != null) {
                        StringBuilder builder = new StringBuilder();
                        // The stats are joined with commas, for example a stats array of 3 and 7
                        // gives "3,7". A null result, including a failed query, is logged as n/a.
                        for (int index = 0; index < hevStats.length; index++) {
                            if (index > 0) {
                                builder.append(",");
                            }
                            builder.append(String.valueOf(hevStats[index]));
                        }
                        statsSummary = builder.toString();
                    } else {
                        statsSummary = "n/a";
                    }
                    // A fully healthy pass logs one line and loops back to sleep again.
                    monitoredService.appendLog("health ok attempt=" + proxyAttempt.attemptId + " (chain=" + health.value + ", hevWorker=" + hevRunning + ", stats=" + statsSummary + ")");
                }
                return;
            case 22:
                Set collected = new HashSet();
                ResultSet resultSet = (ResultSet) this.first;
                if (resultSet != null) {
                    collected.addAll(resultSet.items);
                }
                ((HolderTarget) ((Holder) this.second).target).getClass();
                return;
            case 23:
                EventSink eventSink = (EventSink) this.first;
                // Emits the payload to the sink on whatever thread runs this.
                eventSink.emit((Payload) this.second);
                return;
            case 24:
                EventHandleHolder handleHolder = (EventHandleHolder) this.first;
                Object event = this.second;
                NativeHandle eventHandle = (NativeHandle) handleHolder.handle;
                // When the holder has no handle, the event is dropped rather than queued.
                if (eventHandle != null) {
                    eventHandle.send(event);
                    return;
                }
                return;
            case 25:
                EventHandleHolder errorHolder = (EventHandleHolder) this.first;
                Object errorMessage = this.second;
                NativeHandle errorHandle = (NativeHandle) errorHolder.handle;
                // Reports only through a handle that is still open and is still the current one in
                // the channel's reference. Errors from a replaced or closed handle are dropped.
                if (errorHandle != null && !errorHandle.closed.get()) {
                    ScanChannel channelState = errorHandle.channel;
                    if (((AtomicReference) channelState.second).get() == errorHandle) {
                        ScanChannel errorChannel = (ScanChannel) channelState.third;
                        ((Messenger) errorChannel.first).sendMessage((String) errorChannel.second, ((BinaryMessenger) errorChannel.third).encodeMessage("MOBILE_SCANNER_BARCODE_ERROR", (String) errorMessage, null));
                        return;
                    }
                    return;
                }
                return;
            case 26:
                ScannerHolder scannerHolder = (ScannerHolder) this.first;
                ScanBarcode scanBarcode = (ScanBarcode) this.second;
                NativeHandle scanHandle = (NativeHandle) scannerHolder.handle;
                if (scanHandle != null) {
                    // The barcode is encoded before sending. If there is no handle, the result is
                    // dropped.
                    scanHandle.send(BarcodeMapper.encode(scanBarcode));
                    return;
                }
                return;
            case 27:
                Scanner scanner = (Scanner) this.first;
                ResultCallback resultCallback = scanner.resultCallback;
                if (resultCallback != null) {
                    resultCallback.error("MOBILE_SCANNER_BARCODE_ERROR", (String) this.second, null);
                }
                // The callback is cleared even when it was already null, so any one pending
                // request receives at most one error reply.
                scanner.resultCallback = null;
                return;
            case 28:
                CameraState cameraState = (CameraState) this.second;
                ((ResultCallback) this.first).success(MapUtils.mapOf(new MapEntry("textureId", cameraState.textureId), new MapEntry("size", MapUtils.mapOf(new MapEntry("width", cameraState.width), new MapEntry("height", cameraState.height))), new MapEntry("naturalDeviceOrientation", cameraState.naturalDeviceOrientation), new MapEntry("handlesCropAndRotation", cameraState.handlesCropAndRotation), new MapEntry("sensorOrientation", cameraState.sensorOrientation), new MapEntry("currentTorchState", cameraState.currentTorchState), new MapEntry("numberOfCameras", cameraState.numberOfCameras), new MapEntry("cameraDirection", cameraState.cameraDirection)));
                return;
            default:
                Exception exc = (Exception) this.first;
                // The exception types are checked in order and the first match picks the error
                // code. Anything unrecognised is reported as the generic error.
                if (exc instanceof AlreadyStartedException) {
                    ((ResultCallback) this.second).error("MOBILE_SCANNER_ALREADY_STARTED_ERROR", "The scanner was already started.", null);
                    return;
                } else if (exc instanceof CameraException) {
                    ((ResultCallback) this.second).error("MOBILE_SCANNER_CAMERA_ERROR", "An error occurred when opening the camera.", null);
                    return;
                } else if (exc instanceof NoCameraException) {
                    ((ResultCallback) this.second).error("MOBILE_SCANNER_NO_CAMERA_ERROR", "No cameras available.", null);
                    return;
                } else {
                    ((ResultCallback) this.second).error("MOBILE_SCANNER_GENERIC_ERROR", "An unknown error occurred.", null);
                    return;
                }
        }
    }
}

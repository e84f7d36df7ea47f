/* Stand-in for the lifecycle library's LiveData, whose served version has no such members. */
package androidx.lifecycle;

import linked.LinkedEntry;
import linked.LinkedObserverMap;

import util.ThreadChecks;

public class LiveData {
    private static final Object NOT_SET = new Object();
    public final LinkedObserverMap mObservers = new LinkedObserverMap();
    private volatile Object mData = NOT_SET;

    /**
     * The name is unused here, while LiveData puts it in the message of the exception it throws
     * off the main thread.
     */
    public static void assertMainThread(String methodName) {
        ThreadChecks.checkMainThread();
    }

    public Object getValue() {
        return this.mData == NOT_SET ? null : this.mData;
    }

    public boolean hasValue() {
        return this.mData != NOT_SET;
    }

    public void setValue(Object value) {
        assertMainThread("setValue");
        this.mData = value;
        for (LinkedEntry entry = this.mObservers.head; entry != null; entry = entry.next) {
            ObserverWrapper wrapper = (ObserverWrapper) entry.value;
            if (wrapper.active) {
                wrapper.observer.onChanged(value);
            }
        }
    }

    public void removeObserver(Observer observer) {
        assertMainThread("removeObserver");
        LinkedEntry removed = this.mObservers.remove(observer);
        if (removed != null) {
            ((ObserverWrapper) removed.value).activeStateChanged(false);
        }
    }

    /* The wrapper of one observer: becoming active hands it the current value, if any. */
    public abstract static class ObserverWrapper {
        public final LiveData liveData;
        public final Observer observer;
        public boolean active;

        public ObserverWrapper(LiveData liveData, Observer observer) {
            this.liveData = liveData;
            this.observer = observer;
        }

        public void activeStateChanged(boolean active) {
            if (active == this.active) {
                return;
            }
            this.active = active;
            // LiveData tracks versions, so a reactivated observer is not handed a value it already
            // saw; here every reactivation hands the current value again.
            if (active && this.liveData.hasValue()) {
                this.observer.onChanged(this.liveData.getValue());
            }
        }
    }

    /* The wrapper that observeForever adds: always active. */
    public static final class AlwaysActiveObserver extends ObserverWrapper {
        public AlwaysActiveObserver(LiveData liveData, Observer observer) {
            super(liveData, observer);
        }
    }

    /* The wrapper of an observer bound to a lifecycle. */
    public static final class LifecycleBoundObserver extends ObserverWrapper {
        public LifecycleBoundObserver(LiveData liveData, Observer observer) {
            super(liveData, observer);
        }
    }
}

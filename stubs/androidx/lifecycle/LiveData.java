/* Stand-in for the lifecycle library's LiveData, whose served version has no such members. */
package androidx.lifecycle;

import linked.LinkedEntry;
import linked.LinkedObserverMap;

import util.ThreadChecks;

public class LiveData {
    private static final Object NOT_SET = new Object();
    public final LinkedObserverMap mObservers = new LinkedObserverMap();
    private volatile Object mData = NOT_SET;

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
            x_2 wrapper = (x_2) entry.value;
            if (wrapper.active) {
                wrapper.observer.onChanged(value);
            }
        }
    }

    public void removeObserver(Observer observer) {
        assertMainThread("removeObserver");
        LinkedEntry removed = this.mObservers.remove(observer);
        if (removed != null) {
            ((x_2) removed.value).a(false);
        }
    }
}

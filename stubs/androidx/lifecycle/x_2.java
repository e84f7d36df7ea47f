/* Stand-in for the lifecycle library's observer wrapper (LiveData's ObserverWrapper). */
package androidx.lifecycle;

public abstract class x_2 {
    public final LiveData liveData;
    public final Observer observer;
    public boolean active;

    public x_2(LiveData liveData, Observer observer) {
        this.liveData = liveData;
        this.observer = observer;
    }

    public void a(boolean active) {
        if (active == this.active) {
            return;
        }
        this.active = active;
        if (active && this.liveData.hasValue()) {
            this.observer.onChanged(this.liveData.getValue());
        }
    }
}

/* Stand-in for the lifecycle library's always-active observer wrapper (observeForever). */
package androidx.lifecycle;

public final class v_2 extends x_2 {
    public v_2(LiveData liveData, Observer observer) {
        super(liveData, observer);
    }
}

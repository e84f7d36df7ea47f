/* Stand-in for the lifecycle library's lifecycle-bound observer wrapper. */
package androidx.lifecycle;

public final class w_2 extends x_2 {
    public w_2(LiveData liveData, Observer observer) {
        super(liveData, observer);
    }
}

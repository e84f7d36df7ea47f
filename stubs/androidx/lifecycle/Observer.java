/* Stand-in for the lifecycle library's Observer, matching the members that the served library lacks. */
package androidx.lifecycle;

/**
 * Not generic, unlike Observer<T>.
 */
public interface Observer {
    void onChanged(Object value);
}

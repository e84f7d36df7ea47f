/*
 * Value held in LiveData: a released flag and the ValueOwner to close, beside a lock.
 */
package state;

public final class LiveDataValue {
    public final Object lock = new Object();
    public boolean released;
    public ValueOwner owner;
}

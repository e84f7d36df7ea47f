/*
 * Gives access to a LifecycleHolder and, through it, to its LiveData.
 */
package core;

public interface ObserverOwner {
    LifecycleHolder getLifecycleHolder();
}

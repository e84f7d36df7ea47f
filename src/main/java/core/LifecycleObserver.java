/*
 * Gives the androidx Observer a type of its own without adding methods.
 */
package core;

import androidx.lifecycle.Observer;

public interface LifecycleObserver extends Observer {
}

/*
 * Supplies the LiveData that observers are added to or removed from.
 */
package core;

import androidx.lifecycle.LiveData;

public interface LifecycleHolder {
    LiveData getLiveData();
}

/*
 * Mutable holder pointing at one ObserverRegistry.
 */
package core;

import registry.ObserverRegistry;

public final class ListenerRegistry {
    public ObserverRegistry registry;
}

/*
 * Mutable holder for one ObserverRegistry.
 */
package registry;

public final class RegistryHolder {
    public ObserverRegistry registry;
}

/* Stand-in for the profile installer library's initializer. */
package androidx.profileinstaller;

/**
 * Has none of the library's Initializer methods.
 */
public final class ProfileInstallerInitializer {
}

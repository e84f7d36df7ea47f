/*
 * Checked exception type that carries nothing beyond its class.
 */
package scanner;

public final class CameraException extends Exception {
}

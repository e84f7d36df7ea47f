/*
 * Completes something with one untyped value.
 */
package future;

public interface Completer {
    void complete(Object value);
}

/*
 * One-method release contract; unlike java.io.Closeable, its close declares no checked exception.
 */
package app.worker;

public interface Closeable {
    void close();
}

/*
 * One-method consumer of an untyped result, the type surface callbacks implement.
 */
package function;

public interface ResultConsumer {
    void accept(Object value);
}

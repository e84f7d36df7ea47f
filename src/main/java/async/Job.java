/*
 * Contract for cancelling a running job, passing the Throwable that caused it.
 */
package async;

public interface Job {
    void cancel(Throwable cause);
}

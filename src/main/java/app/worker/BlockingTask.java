/*
 * One-method contract for work that takes no arguments and returns nothing.
 */
package app.worker;

public interface BlockingTask {
    void run();
}

/*
 * Empty marker interface with no methods; implementing it adds nothing.
 */
package app.dispatch;

public interface Listener {
}

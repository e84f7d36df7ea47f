/*
 * Empty marker interface that declares no methods.
 */
package app.dispatch;

public interface StateListener {
}

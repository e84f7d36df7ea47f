/*
 * Empty marker interface; it declares no methods of its own.
 */
package app.dispatch;

public interface HolderTarget {
}

/*
 * Empty event type that carries no data beyond its own identity.
 */
package app.dispatch;

public final class OutputEvent {
}

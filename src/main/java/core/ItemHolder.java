/*
 * Mutable holder for one Iterable of items.
 */
package core;

public final class ItemHolder {
    public Iterable items;
}

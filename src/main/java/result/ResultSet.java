/*
 * Mutable holder for a Collection of result items.
 */
package result;

import java.util.Collection;

public final class ResultSet {
    public Collection items;
}

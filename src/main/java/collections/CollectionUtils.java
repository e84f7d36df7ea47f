/*
 * Copies any Iterable into a new ArrayList in iteration order; an empty Iterable gives an empty
 * list.
 */
package collections;

import java.util.ArrayList;
import java.util.List;

public final class CollectionUtils {
    public static List toList(Iterable items) {
        List list = new ArrayList();
        for (Object item : items) {
            list.add(item);
        }
        return list;
    }
}

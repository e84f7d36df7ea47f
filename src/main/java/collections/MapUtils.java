/*
 * Builds a LinkedHashMap from the entries in argument order; a repeated key keeps its first
 * position but takes the last value.
 */
package collections;

import tuple.MapEntry;

import java.util.LinkedHashMap;
import java.util.Map;

public final class MapUtils {
    public static Map mapOf(MapEntry... entries) {
        Map map = new LinkedHashMap();
        for (MapEntry entry : entries) {
            map.put(entry.key, entry.value);
        }
        return map;
    }
}

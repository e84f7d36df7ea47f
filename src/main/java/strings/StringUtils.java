/*
 * Appends an int to a prefix; for example, concat(7, "id") gives "id7".
 */
package strings;

public final class StringUtils {
    public static String concat(int value, String prefix) {
        return prefix + value;
    }
}

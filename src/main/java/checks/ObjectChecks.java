/*
 * Null-safe equality: null equals only null; otherwise a.equals(b) decides.
 */
package checks;

public final class ObjectChecks {
    public static boolean areEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}

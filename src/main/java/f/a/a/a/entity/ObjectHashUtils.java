/*
 * Null-tolerant equality and hash-building helpers for writing equals and hashCode. Start from a
 * seed value and fold in each field in turn with the append methods.
 */
package f.a.a.a.entity;

public final class ObjectHashUtils {
    public static boolean equal(final Object obj1, final Object obj2) {
        return obj1 == null ? obj2 == null : obj1.equals(obj2);
    }
    public static boolean arrayEquals(final Object[] obj1, final Object[] obj2) {
        if (obj1 == null) {
            return obj2 == null;
        } else {
            // Arrays of different lengths fail at once. Otherwise elements are compared pairwise
            // with equal, so two null entries count as equal.
            if (obj2 == null || obj1.length != obj2.length) {
                return false;
            }
            for (int i = 0; i < obj1.length; i++) {
                if (!equal(obj1[i], obj2[i])) {
                    return false;
                }
            }
            return true;
        }
    }
    
    /**
     * Example: result 17 and c 5 give 37*17+5 = 634. Larger values wrap around under Java int
     * arithmetic.
     */
    public static int combineHash(final int result, final int c) {
        return 37 * result + c;
    }
    /**
     * A null object contributes 0, the same as an object whose hashCode is 0.
     */
    public static int appendObjectHash(int result, final Object obj) {
        result = combineHash(result, obj != null ? obj.hashCode() : 0);
        return result;
    }
    /**
     * true folds in 1 and false folds in 0.
     */
    public static int appendBooleanHash(int result, final boolean b) {
        result = combineHash(result, b ? 1 : 0);
        return result;
    }
}

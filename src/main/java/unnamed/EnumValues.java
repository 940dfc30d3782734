/*
 * Reads a number or numeric text as an Integer. For example, 3.9 becomes 3 and " 12 " becomes 12,
 * while anything else gives null.
 */
package unnamed;

public final class EnumValues {

    public static Integer toInteger(Object value) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value instanceof String) {
            try {
                return Integer.valueOf(((String) value).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }
}

/*
 * Joins a string and any value with +, so a null on either side shows up as "null".
 */
package unnamed;

public final class Texts {

    public static String concat(String a, Object b) {
        return a + b;
    }
}

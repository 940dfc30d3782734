/*
 * Character-level string helpers; isBlank is built on trim.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public final class StringFunctions {
    public static boolean startsWith(String s, String prefix, boolean ignoreCase) {
        // A prefix longer than s gives false rather than an exception.
        return s.regionMatches(ignoreCase, 0, prefix, 0, prefix.length());
    }

    // Empty pieces are kept: "/a//b" gives ["", "a", "", "b"].
    public static List<String> split(String s, char[] delimiters) {
        List<String> pieces = new ArrayList<>();
        // Each char in the array is a separate delimiter: with ",;" the text "a,b;" splits into
        // ["a", "b", ""], and an empty string gives [""].
        String delimiterText = String.valueOf(delimiters);
        int start = 0;
        for (int i = 0; i < s.length(); i++) {
            if (delimiterText.indexOf(s.charAt(i)) >= 0) {
                pieces.add(s.substring(start, i));
                start = i + 1;
            }
        }
        pieces.add(s.substring(start));
        return pieces;
    }

    /**
     * Strips characters by Character.isWhitespace rather than by String.trim's rule of everything
     * up to U+0020.
     */
    public static CharSequence trim(CharSequence s) {
        int start = 0;
        int end = s.length();
        while (start < end && Character.isWhitespace(s.charAt(start))) start++;
        while (end > start && Character.isWhitespace(s.charAt(end - 1))) end--;
        return s.subSequence(start, end);
    }

    public static boolean isBlank(String s) {
        return trim(s).length() == 0;
    }
}

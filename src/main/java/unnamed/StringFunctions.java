package unnamed;

import java.util.ArrayList;
import java.util.List;

// Kotlin's string functions as the app's files call them.
public final class StringFunctions {
    public static boolean startsWith(String s, String prefix, boolean ignoreCase) {
        return s.regionMatches(ignoreCase, 0, prefix, 0, prefix.length());
    }

    // Every piece between delimiters is kept, empty ones too: "/a//b" gives ["", "a", "", "b"].
    public static List<String> split(String s, char[] delimiters) {
        List<String> pieces = new ArrayList<>();
        int start = 0;
        for (int i = 0; i < s.length(); i++) {
            for (char d : delimiters) {
                if (s.charAt(i) == d) {
                    pieces.add(s.substring(start, i));
                    start = i + 1;
                    break;
                }
            }
        }
        pieces.add(s.substring(start));
        return pieces;
    }

    public static CharSequence trim(CharSequence s) {
        int start = 0;
        int end = s.length();
        while (start < end && Character.isWhitespace(s.charAt(start))) start++;
        while (end > start && Character.isWhitespace(s.charAt(end - 1))) end--;
        return s.subSequence(start, end);
    }

    // True when empty or whitespace only.
    public static boolean isBlank(String s) {
        return trim(s).length() == 0;
    }
}

/*
 * Compiles a regex once; a bad pattern throws PatternSyntaxException at construction.
 */
package unnamed;

import java.util.regex.Pattern;

public final class CompiledRegex {
    public final Pattern pattern;

    public CompiledRegex(String regex) {
        pattern = Pattern.compile(regex);
    }
}

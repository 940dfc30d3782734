package unnamed;

import java.util.regex.Pattern;

// A compiled regular expression.
public final class CompiledRegex {
    public final Pattern pattern;

    public CompiledRegex(String regex) {
        pattern = Pattern.compile(regex);
    }
}

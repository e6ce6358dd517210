package prisato.oss.ant;

import prisato.oss.ant.regexp.Jdk14RegexpMatcher;
import prisato.oss.ant.regexp.RegexpMatcher;

import java.util.Vector;

/**
 * Maps file names with a regular expression: the to pattern is the new name, in which \0 stands
 * for the whole match and \1 to \9 for the groups. Names the expression doesn't match map to
 * null.
 */
public class RegexpPatternMapper implements FileNameMapper {

    /**
     * This matcher needs the expression to match the whole name, not a part of it.
     */
    private final RegexpMatcher matcher = new Jdk14RegexpMatcher();
    private String to;

    public void setFrom(String from) {
        matcher.setPattern(from);
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String mapFileName(String fileName) {
        // A missing to or from pattern maps every name to null.
        if (to == null || matcher.getPattern() == null || !matcher.matches(fileName)) {
            return null;
        }
        final Vector groups = matcher.getGroups(fileName);
        final StringBuffer result = new StringBuffer();
        for (int i = 0; i < to.length(); i++) {
            final char c = to.charAt(i);
            // A backslash that is the last character has nothing to escape and is copied as is.
            if (c == '\\' && i + 1 < to.length()) {
                final char next = to.charAt(++i);
                final int group = Character.digit(next, 10);
                // A group number past the group count, or a group that took no part in the match,
                // adds nothing. With "(a)|(b)" on "b", \1 is empty.
                if (group >= 0) {
                    if (group < groups.size() && groups.elementAt(group) != null) {
                        result.append((String) groups.elementAt(group));
                    }
                } else {
                    // A backslash before a non-digit gives that character, so a doubled backslash
                    // gives one.
                    result.append(next);
                }
            } else {
                result.append(c);
            }
        }
        return result.toString();
    }
}

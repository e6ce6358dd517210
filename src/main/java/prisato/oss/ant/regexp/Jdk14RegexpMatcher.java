package prisato.oss.ant.regexp;

import prisato.oss.ant.BuildException;

import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * RegexpMatcher on java.util.regex: a pattern matches an input when it matches the whole input.
 */
public class Jdk14RegexpMatcher implements RegexpMatcher {

    private String pattern;

    /**
     * The pattern isn't checked here. A syntax error shows up on the next matches or getGroups
     * call as a BuildException.
     */
    public void setPattern(final String pattern) throws BuildException {
        this.pattern = pattern;
    }

    public String getPattern() {
        return pattern;
    }

    private final Pattern compile() throws BuildException {
        try {
            // Compiled anew on every call, so a later setPattern takes effect at once.
            return Pattern.compile(pattern);
        } catch (PatternSyntaxException e) {
            throw new BuildException(e.getMessage(), e);
        }
    }

    public boolean matches(final String input) {
        // Matcher.matches needs the whole input, unlike find.
        return compile().matcher(input).matches();
    }

    /**
     * @return the whole match followed by each group, or null if the pattern doesn't match
     */
    public Vector getGroups(final String input) {
        final Matcher matcher = compile().matcher(input);
        if (!matcher.matches()) {
            return null;
        }
        final Vector groups = new Vector();
        // The bound is <= because group 0, the whole match, isn't counted in groupCount. Groups
        // that took no part are added as null, so the indices stay in place.
        for (int i = 0; i <= matcher.groupCount(); i++) {
            groups.addElement(matcher.group(i));
        }
        return groups;
    }
}

package prisato.oss.ant.regexp;

import prisato.oss.ant.BuildException;

import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Implementation of RegexpMatcher on the java.util.regex package of the JDK. The input matches
 * when the whole string matches the pattern.
 */
public class Jdk14RegexpMatcher implements RegexpMatcher {

    private String pattern;

    public void setPattern(final String pattern) throws BuildException {
        this.pattern = pattern;
    }

    public String getPattern() {
        return pattern;
    }

    protected Pattern getCompiledPattern() throws BuildException {
        try {
            return Pattern.compile(pattern);
        } catch (PatternSyntaxException e) {
            throw new BuildException(e.getMessage(), e);
        }
    }

    public boolean matches(final String input) {
        return getCompiledPattern().matcher(input).matches();
    }

    public Vector getGroups(final String input) {
        Matcher matcher = getCompiledPattern().matcher(input);
        if (!matcher.matches()) {
            return null;
        }
        Vector groups = new Vector();
        for (int i = 0; i <= matcher.groupCount(); i++) {
            groups.addElement(matcher.group(i));
        }
        return groups;
    }
}

package prisato.oss.ant.regexp;

import prisato.oss.ant.BuildException;

import java.util.Vector;

/**
 * Matches a string against a stored regexp pattern and returns its captured groups. The pattern
 * must be set before matches or getGroups is called.
 */
public interface RegexpMatcher {

    /**
     * Set the regexp pattern that this matcher uses.
     * @param pattern a <code>String</code> containing the pattern
     * that this matcher should recognise.
     * @exception BuildException if the pattern is not a valid
     * regexp pattern.
     */
    void setPattern(final String pattern) throws BuildException;

    /**
     * Get the regexp pattern that this matcher currently uses.
     * @return a <code>String</code> containing the pattern.
     */
    String getPattern();

    /**
     * Matches the input against the previously set pattern.
     * @param input a <code>String</code> to match agains. 
     * @return <code>true</code> if the String matches the pattern, 
     * otherwise <code>false</code>.
     */
    boolean matches(final String input);

    /**
     * Get the regular expression groups in after matching operation.
     * This method should be called only after a successfull 
     * call to the match method.
     * @param input a <code>String</code> to match agains.
     * @return a <code>Vector</code> of <code>String</code>s, indexed
     * from 0, representing the captured regular expression groups, from 
     * the input. If the input does not match against the current pattern, 
     * null is returned.
     */
    Vector getGroups(final String input);
}

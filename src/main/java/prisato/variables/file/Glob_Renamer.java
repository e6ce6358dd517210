/*
 * Renames a file name by glob pattern: map builds a fresh GlobPatternMapper from the from and to
 * patterns on each call and returns its mapping of the input. The patterns are public fields with
 * matching accessors, and clone returns a shallow field copy.
 */
package prisato.variables.file;

import flux.file.FileActionException;
import flux.file.Renamer;

import prisato.oss.ant.FileNameMapper;
import prisato.oss.ant.GlobPatternMapper;

import java.io.Serializable;

public class Glob_Renamer implements Renamer, Serializable, Cloneable
{
    public String from_pattern;

    public String to_pattern;

    public String getFromPattern()
    {
        return from_pattern;
    }

    public String getToPattern()
    {
        return to_pattern;
    }

    public String map(String input) throws FileActionException
    {
        FileNameMapper mapper = new GlobPatternMapper();
        mapper.setFrom(from_pattern);
        mapper.setTo(to_pattern);
        return mapper.mapFileName(input);
    }

    public void setFromPattern(String fromPattern)
    {
        from_pattern = fromPattern;
    }

    public void setToPattern(String toPattern)
    {
        to_pattern = toPattern;
    }

    public Object clone() throws CloneNotSupportedException
    {
        return super.clone();
    }

}

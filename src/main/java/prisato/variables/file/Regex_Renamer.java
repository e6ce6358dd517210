/*
 * Renames file names with a regular-expression from/to pair, delegating each mapping to a
 * RegexpPatternMapper configured with the two stored patterns.
 */
package prisato.variables.file;

import flux.file.Renamer;

import prisato.oss.ant.FileNameMapper;
import prisato.oss.ant.RegexpPatternMapper;

import java.io.Serializable;

public class Regex_Renamer implements Renamer, Serializable, Cloneable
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

    public String map( String input )
    {
        // A new mapper is built on every call, so pattern changes made through the setters apply
        // to the next map call without any reset.
        FileNameMapper mapper = new RegexpPatternMapper();
        mapper.setFrom( from_pattern );
        mapper.setTo( to_pattern );
        return mapper.mapFileName( input );
    }

    public void setFromPattern( String fromPattern )
    {
        from_pattern = fromPattern;
    }

    public void setToPattern( String toPattern )
    {
        to_pattern = toPattern;
    }

    public Object clone() throws CloneNotSupportedException
    {
        return super.clone();
    }
}

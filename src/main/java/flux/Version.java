package flux;

import java.util.Date;

/**
    Describes the version of the engine.
*/
public interface Version extends java.io.Serializable
{
    /**
        Returns the copyright.
    */
    public String getCopyright();

    /**
        Returns the major version number.
    */
    public int getMajorVersionNumber();

    /**
        Returns the minor version number.
    */
    public int getMinorVersionNumber();

    /**
        Returns the maintenance version number.
    */
    public int getMaintenanceVersionNumber();

    /**
        Returns the release date.
    */
    public Date getReleaseDate();

    /**
        Returns the release date as string.
    */
    public String getReleaseDateAsString();

    /**
        Returns the version number.
    */
    public String getVersionNumber();

    /**
        Returns the footer.
    */
    public String getFooter();

    /**
        Returns the header.
    */
    public String getHeader();

}

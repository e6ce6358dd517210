/*
 * Describes file criteria whose files live inside a zip archive. The archive name is kept by an
 * owned Zip_File_Sys, which also serves as the criteria's file system, while the host, base
 * directory and the include, exclude and regex filter sets come from the shared criteria base.
 * Cloning copies all of these into fresh objects, so a clone can be changed without touching the
 * original.
 */
package prisato.variables.file;

import flux.file.Host;
import flux.file.ZipFileCriteria;

import prisato.dev.file.FileSystemDev;
import prisato.dev.file.HostDev;

import java.util.HashSet;
import java.util.Iterator;

public class Zip_File_Crit extends AbstractFileCriteria implements ZipFileCriteria
{
    public HostDev host;
    public Zip_File_Sys zip_system = new Zip_File_Sys();

    /**
     * Separate from the zip name held by zip_system; the zip accessors never touch it, but equals
     * and hashCode include it.
     */
    public String filename;

    public String getZipFilename()
    {
        return zip_system.getZipFile();
    }

    public void setZipFilename( String filename )
    {
        zip_system.setZipFile( filename ) ;
    }

    public Object clone() throws CloneNotSupportedException
    {
        Zip_File_Crit theClone = (Zip_File_Crit) super.clone();
        // Each of these is replaced with a fresh copy, so the clone shares no zip system, host or
        // filter set with the original.
        theClone.zip_system = (Zip_File_Sys) zip_system.clone();
        if( host != null )
        {
            theClone.setHost( (HostDev) host.clone() );
        }
        theClone.setBaseDirectory( base_dir );

        // Includes are rebuilt through include with each File_Pattern's pattern and minimum count,
        // while excludes and regex filters hold strings and are re-added one by one.
        theClone.includes = new HashSet();
        Iterator includeIterator = includes.iterator();
        while( includeIterator.hasNext() )
        {
            File_Pattern include = (File_Pattern) includeIterator.next();
            theClone.include( include.getPattern(), include.getMinimumCount() );
        }

        theClone.excludes = new HashSet();
        Iterator excludeIterator = excludes.iterator();
        while( excludeIterator.hasNext() )
        {
            String exclude = (String) excludeIterator.next();
            theClone.exclude( exclude );
        }

        theClone.regexFilters = new HashSet();
        Iterator filterIterator = regexFilters.iterator();
        while( filterIterator.hasNext() )
        {
            String filter = (String) filterIterator.next();
            theClone.addRegexFilter( filter );
        }
        return theClone;
    }

    public FileSystemDev getFileSystem()
    {
        return zip_system;
    }

    public Host getHost()
    {
        return host;
    }

    public void setHost( Host host )
    {
        // Any host passed in must implement HostDev or the cast throws ClassCastException.
        this.host = (HostDev) host;
    }

    public boolean equals( Object o )
    {
        if( this == o )
        {
            return true;
        }
        if( !( o instanceof Zip_File_Crit ) )
        {
            return false;
        }
        if( !super.equals( o ) )
        {
            return false;
        }

        final Zip_File_Crit zip_file_crit = (Zip_File_Crit) o;

        if( ( filename != null ? !filename.equals( zip_file_crit.filename ) : zip_file_crit.filename != null ) )
        {
            return false;
        }
        if( ( host != null ? !host.equals( zip_file_crit.host ) : zip_file_crit.host != null ) )
        {
            return false;
        }
        if( ( zip_system != null ? !zip_system.equals( zip_file_crit.zip_system ) : zip_file_crit.zip_system != null ) )
        {
            return false;
        }

        return true;
    }

    public int hashCode()
    {
        int result;
        result = super.hashCode();
        // Combines the parent hash with the host, zip system and filename using multiplier 29,
        // counting null as 0, matching the fields equals compares.
        result = 29 * result + ( host != null ? host.hashCode() : 0 );
        result = 29 * result + ( zip_system != null ? zip_system.hashCode() : 0 );
        result = 29 * result + ( filename != null ? filename.hashCode() : 0 );
        return result;
    }

    public Zip_File_Crit()
    {
        // New criteria start at the root directory.
        setBaseDirectory( "/" );
    }
}

/*
 * Static helpers for FileActionResult. They clone a result and rebuild its derived url_objects and
 * filenames maps from its url_strings map, whose keys and values are URL strings. makeClone
 * deep-copies url_strings and then calls the clone's createdVariable, which rebuilds the URL and
 * file name maps from the copied strings. Both rebuild steps keep null keys and handle null
 * values.
 */
package prisato.file;

import flux.file.FileActionResult;

import prisato.util.ObjectCloner;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FileActionUtil {

    
    /**
     * Deep-copies url_strings by reflection so the clone does not share that map with the
     * original. Any failure while rebuilding the derived maps becomes a CloneNotSupportedException
     * that keeps only the message.
     */
    public static Object makeClone( final FileActionResult fileActionRestult)
    throws CloneNotSupportedException
    {
        final FileActionResult cloned =
            (FileActionResult)fileActionRestult.clone();
        
        cloned.url_strings = (Map)ObjectCloner.cloneByReflection(fileActionRestult.url_strings);
        try
        {
            cloned.createdVariable();
        }
        catch( final Exception exception )
        {
            throw
                new CloneNotSupportedException( exception.getMessage() );
        }
        
        return
        cloned;
    }

    /**
     * Replaces both derived maps with new HashMaps and refills them from url_strings. A malformed
     * string throws MalformedURLException and leaves url_objects partly filled and filenames
     * empty.
     */
    public static void createdVariable(FileActionResult fileActionRestult) 
            throws Exception
        {
            
            fileActionRestult.filenames =
                new HashMap();
            fileActionRestult.url_objects =
                new HashMap();
            
            fileActionRestult.url_objects.clear();
            
            FileActionUtil.iterateAndPopulateStringsToUrls(
                                                   fileActionRestult.url_strings,
                                                   fileActionRestult.url_objects );
            fileActionRestult.filenames.clear();
            
            FileActionUtil.makeFilenNames(
                                  fileActionRestult.url_strings,
                                  fileActionRestult.filenames );
            

        }
        
        public static void persistingVariable(FileActionResult fileActionRestult)
        {
        }
        /**
         * Parses each key and value into a URL. A null key or value is stored as null rather than
         * parsed.
         */
        private static final void iterateAndPopulateStringsToUrls(
                                                            final Map stringResults,
                                                            final Map urlObjectResults )
            throws
            MalformedURLException
        {
            final Iterator setIter =
                stringResults.entrySet().iterator();
            
            while( setIter.hasNext() )
            {
                final Map.Entry entry =
                    (Map.Entry)setIter.next();
                
                if( entry.getKey() != null )
                {
                    urlObjectResults.put(
                                         new URL( (String)entry.getKey() ),
                                         entry.getValue() != null ? new URL( (String)entry.getValue() ) : null );
                }
                else
                {
                    urlObjectResults.put(
                                         null,
                                         entry.getValue() != null ? new URL( (String)entry.getValue() ) : null );
                }
            }
        }

        
        /**
         * Maps the file name of each key to the file name of its value. A null key stays null, and
         * a null value becomes an empty string through parseFileName.
         */
        private static final void makeFilenNames( final Map fileNames,
                                         final Map toAddTo )
    {
        final Iterator setIter =
            fileNames.entrySet().iterator();
        
        while( setIter.hasNext() )
        {
            final Map.Entry entry =
                (Map.Entry)setIter.next();
            
            if( entry.getKey() != null )
            {
                toAddTo.put(
                            parseFileName( (String)entry.getKey() ),
                            parseFileName( (String)entry.getValue() ) );
            }
            else
            {
                toAddTo.put(
                            null, parseFileName( (String)entry.getValue() ) );
            }
        }
    }
    
        private static final String parseFileName( String filename )
            {
            	if(filename!=null){
	                if( filename.endsWith( "/" ) )
	                {
	                    filename = filename.substring( 0, filename.length() - 1 );
	                }
	
	                if( filename.indexOf( "/" ) > -1 )
	                {
	                    filename = filename.substring( filename.lastIndexOf( "/" ) + 1, filename.length() );
	                }
	                
	                return filename;
            	} else return "";
            }

}

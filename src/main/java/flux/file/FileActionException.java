package flux.file;

import flux.EngineException;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * This exception allows the extraction of some stuff associated with a failed
 * action. e.g. if you do 100 file action, and 5 of those fail, you can call
 * getSuccessfulFilenames to get the files that were successful.
 *
 */
public class FileActionException extends EngineException {
    /**
     * The two string maps are assigned in initializeMaps, which every constructor calls, so they
     * are never null afterwards. The other four maps start empty and are filled from them.
     */
    private Map successful_url_strings;
    private Map unsuccessful_url_strings;
    private Map successful_url_objects = new HashMap();
    private Map unsuccessful_url_objects = new HashMap();
    private Map successful_filenames = new HashMap();
    private Map unsuccessful_filenames = new HashMap();
    
    /**
     * A null map becomes a new empty HashMap. A non-null map is kept by reference, not copied, so
     * the caller's later changes show through the getters.
     */
    private final void initializeMaps(Map successfulFiles, Map unsuccessfulFiles) {
        if ( successfulFiles == null ) {
            successful_url_strings = new HashMap();
        } else {
            successful_url_strings = successfulFiles;
        }
                
        if ( unsuccessfulFiles == null ) {
            unsuccessful_url_strings = new HashMap();
        } else {
            unsuccessful_url_strings = unsuccessfulFiles;
        }
        
        // The derived maps are built only after both string maps are settled, because they are
        // read from them.
        generateUrlStringsToObjects( successful_url_strings, successful_url_objects );
        generateUrlStringsToObjects( unsuccessful_url_strings, unsuccessful_url_objects );
        generateUrlStringsToFilenames( successful_url_strings, successful_filenames );
        generateUrlStringsToFilenames( unsuccessful_url_strings, unsuccessful_filenames );
    }
    
    /**
     * Keys and values are cast to String, so these maps may hold only strings or null. A pair
     * enters the URL map only when both parse. A null key stays null and only its value is parsed.
     */
    private final void generateUrlStringsToObjects( Map urlStringResults, Map urlObjectResults ) {
        Iterator setIter = urlStringResults.entrySet().iterator();
        while ( setIter.hasNext() ) {
            Map.Entry entry = (Map.Entry) setIter.next();
            if ( entry.getKey() != null ) {
                try {
                    urlObjectResults.put( new URL( (String) entry.getKey() ), new URL( (String) entry.getValue() ) );
                } catch ( MalformedURLException e ) {
                    // failure value won't be a "file:" url.
                    urlStringResults.put( entry.getKey(), entry.getValue() );
                }
            } else {
               try {
                   urlObjectResults.put( null, new URL( (String) entry.getValue() ) );
               } catch ( MalformedURLException e ) {
                   urlStringResults.put( entry.getKey(), entry.getValue() );
               }
            }
        }
    }
    
    /**
     * No entry is dropped here. A null key stays null, and parseFileName turns a null value into
     * an empty string.
     */
    private final void generateUrlStringsToFilenames( Map fileNames, Map toAddTo ) {
        Iterator setIter = fileNames.entrySet().iterator();
        while ( setIter.hasNext() ) {
            Map.Entry entry = (Map.Entry) setIter.next();
            if ( entry.getKey() != null ) {
                toAddTo.put( parseFileName( (String) entry.getKey() ), parseFileName( (String) entry.getValue() ) );
            } else {
                toAddTo.put( null, parseFileName( (String) entry.getValue() ) );
            }
        }
    }
    
    private final String parseFileName( String filename ) {
        String separator = File.separator;
        if ( filename != null ) {
            if ( filename.startsWith( "file:" ) ) {
                if ( separator.equals( "/" ) ) {
                    // unix, linux don't need to mess with the string.
                    filename = filename.substring( "file:".length() );
                } else {
                    // for windows, have to take out the initial "file:///" and
                    // replace all "/"s with "\"s.
                    String retVal = "";
                    
                    // Only "file:" is cut, so any number of leading slashes is accepted.
                    // StringTokenizer skips empty tokens, so "a//b" becomes "a\b".
                    filename = filename.substring( "file:".length() );
                    StringTokenizer tok = new StringTokenizer( filename, "/" );
                    while ( tok.hasMoreElements() ) {
                        retVal = retVal + tok.nextElement() + "\\";
                    }
                    // get rid of trailing delimiter.
                    retVal = retVal.substring( 0, retVal.length() - 1 );
                    filename = retVal;
                }
                return filename;
            } else {
                // not a file name.
                return filename;
            }
        } else {
            // a null filename maps to an empty string.
            return "";
        }
    }
    
    /**
     * @return Map of successfully handled filenames, keyed by source filenames. 
     * Source and target filenames are presented as absolute filepaths.
     */
    public Map getSuccessfulFilenames() {
        // The getters return the live maps, not copies.
        return successful_filenames;
    }
    
    /**
     * @return Map of successfully handled url objects, mapping source to target 
     */    
    public Map getSuccessfulUrlOjects() {
        return successful_url_objects;
    }
    
    /**
     * @return Map of successfully handled filenames, keyed by source filenames. 
     * The values may not be URL strings, however, so the values in the result may 
     * not be URLs.
     */
    public Map getSuccessfulUrlStrings() {
        return successful_url_strings;
    }
    
    /**
     * @return Map of unsuccessful filenames, keyed by their source 
     * filenames. Source and target filenames are presented as absolute filepaths.
     */
    public Map getUnsuccessfulFilenames() {
        return unsuccessful_filenames;
    }
    
    /**
     * @return Map of unsuccessful url objects, mapping source to target
     */
    public Map getUnsuccessfulUrlObjects() {
        return unsuccessful_url_objects;
    }
    
    /**
     * @return Map of unsuccessful filenames, keyed by their source 
     * filenames. The values may not be URL strings, however, so the values in 
     * the result may not be URLs.
     */
    public Map getUnsuccessfulUrlStrings() {
        return unsuccessful_url_strings;
    }
    
    /**
     * Either map may be null. All three constructors run initializeMaps after the super call.
     */
    public FileActionException( String message, Map  successfulUrlStrings, Map unsuccessfulUrlStrings) {
        super( message);
        initializeMaps( successfulUrlStrings, unsuccessfulUrlStrings);
    }
    
    public FileActionException( Throwable cause , Map  successfulUrlStrings, Map unsuccessfulUrlStrings) {
        super( cause );
        initializeMaps( successfulUrlStrings, unsuccessfulUrlStrings);    
    }
    
    public FileActionException( String message, Throwable cause, Map  successfulUrlStrings, Map unsuccessfulUrlStrings) {
        super( message, cause );
        initializeMaps( successfulUrlStrings, unsuccessfulUrlStrings );    
    }
}

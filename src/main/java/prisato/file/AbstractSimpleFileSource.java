/*
 * Keeps the simple file source URLs as a set of strings in the action's variable manager, parses
 * them back into URL objects on read, and turns each URL into file criteria with a host, a base
 * directory and an include pattern. Every read goes through getSimpleFileSet, which parses each
 * stored string. Every write goes through setSimpleFileSet, which turns URLs back into strings and
 * replaces the whole stored set. makeFileCriteriaFromSimple picks a local, FTP-family or SMB host
 * from the URL protocol. verify walks the runtime data maps of incoming flows and of this action,
 * and sets hasSimpleSourceMapping when it finds an action property target with the source display
 * name.
 */
package prisato.file;

import flux.EngineException;
import flux.Factory;
import flux.Flow;
import flux.FlowContext;
import flux.file.FtpHost;
import flux.file.Host;
import flux.file.SimpleFileSource;
import flux.file.UncHost;
import flux.runtimedatamap.AbstractRuntimeDataMap;
import flux.runtimedatamap.ActionPropertyTarget;

import prisato.ActionError;
import prisato.ActionImpl;
import prisato.FlowChartImpl;
import prisato.dev.file.FileCriteriaDev;
import prisato.dev.file.HostDev;
import prisato.sftp.Handler;
import prisato.variables.file.Ftp_Host;
import prisato.variables.file.Ftps_Host;
import prisato.variables.file.Local_Host;
import prisato.variables.file.Sftp_Host;
import prisato.variables.file.Unc_Host;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public abstract class AbstractSimpleFileSource 
    extends ActionImpl
    implements SimpleFileSource
{

    /**
     * The same-directory segment that removeDotSlash collapses to a single slash.
     */
    private static final String SAME_DIRECTORY_PATTERN = "/./";

    /**
     * Key under which the source URL strings are stored in the variable manager;
     * getHiddenVariableNames also reports it.
     */
    protected static final String SIMPLE_FILE_SOURCES =
        "SIMPLE_FILE_SOURCES";

    /**
     * Name that checkTarget compares against ActionPropertyTarget names to detect a mapping onto
     * the source property.
     */
    protected static final String SIMPLE_FILE_SOURCES_DISPLAY_NAME =
        "Simple File Source";
    
    /**
     * Only checkTarget sets this, and only to true; nothing here resets it, so once a verify pass
     * finds the mapping it stays set on this instance.
     */
    protected boolean hasSimpleSourceMapping = false;
    
    
    public Set getSimpleFileSource()
        throws EngineException
    {
        return getSimpleFileSet( SIMPLE_FILE_SOURCES );
    }

    /**
     * Builds a new HashSet of URLs from the stored strings, so changing the returned set has no
     * effect until it is passed back through setSimpleFileSet. Strings equal as URLs collapse into
     * one entry.
     */
    protected Set getSimpleFileSet( final String type )
        throws EngineException
    {
        final Set sources = getVariableSet( type );
        
        final Set result =
            new HashSet();
        
        String url =
            "";
        
        for( final Iterator iterator = sources.iterator(); 
             iterator.hasNext();
             )
        {
            url = (String)iterator.next();
            
            try
            {
                // First try the JVM's built-in protocol handlers; a scheme with no handler, such
                // as sftp, throws MalformedURLException here.
                result.add( new URL( url ) );
            }
            catch( final MalformedURLException exception )
            {
                try
                {
                    // Retry with the project's own stream handler so that such schemes still
                    // parse. If this also fails, the EngineException carries the first exception
                    // as its cause, not the second.
                    result.add( new URL( (URL)null, url, new Handler() ) );
                }
                catch( final MalformedURLException cause )
                {
                    throw new EngineException(
                                              ActionError.makeMalformedUrlError( url ),
                                              exception );
                }
            }
        }
        
        return
            result;
    }
    
    public void setSimpleFileSource( final Set simpleFileSource )
        throws EngineException
    {
        setSimpleFileSet(
                         simpleFileSource,
                         SIMPLE_FILE_SOURCES );
    }

    /**
     * Null URLs are dropped. The stored set is replaced, not merged, so any string not in
     * simpleFileSource is lost.
     */
    protected void setSimpleFileSet( final Set simpleFileSource,
                                     final String type )
        throws EngineException
    {
        final Set sources =
            new HashSet();
        
        for( final Iterator iterator = simpleFileSource.iterator(); 
             iterator.hasNext();
             )
        {
            final URL url = (URL)iterator.next();
            
            if( url != null )
            {
                sources.add( url.toString() );
            }
        }
        
        setVariableSet( type, sources );
    }
    
    /**
     * Produces one FileCriteriaDev per stored URL. The protocol picks the branch: file,
     * ftp/sftp/ftps or smb. A URL with any other protocol adds nothing to the result, and no error
     * is raised.
     */
    protected Set makeFileCriteriaFromSimple( final String type )
        throws
        EngineException
    {
        final Set result =
            new HashSet();
        
        final Set simpleFiles =
            getSimpleFileSet( type );
        
        for( final Iterator iterator = simpleFiles.iterator(); 
             iterator.hasNext();
             )
        {
            final URL url =
                (URL)iterator.next();
            
            // getFile is the path plus any query. Collapsing "/./" first keeps the base directory
            // and pattern split below free of same-directory segments.
            final String file =
                removeDotSlash(url.getFile());
            
            // A fresh flow chart named "A" is built for every URL only to reach its file factory;
            // each criteria object is separate.
            final FileCriteriaDev fc =
                (FileCriteriaDev)Factory.makeInstance().makeEngineHelper().
                makeFlowChart("A").makeFileFactory().makeFileCriteria();
            
            final String protocol =
                url.getProtocol();
            
            if( protocol.equalsIgnoreCase( "file" ) )
            {
                final HostDev host =
                    new Local_Host();
                fc.setHost( host );
                
                // The path is rewritten with the local host's separator character, and a leading
                // slash is stripped, before being split.
                String newFile = 
                    FileCriteriaHelper.removeBeginningSlash(
                        FileCriteriaHelper.replaceHostSlashes(
                        file,
                        host.getSeparatorChar() ) );
                
                // With no host, the base directory is the local separator and the whole rewritten
                // path becomes the include pattern.
                if( url.getHost().equals( "" ) )
                {
                    fc.setBaseDirectory( host.getSeparator() );
                }
                else
                {
                    // A host in a file URL is mapped to a UNC path
                    String baseDir = 
                        new StringBuffer().append( "\\\\" ).append( url.getHost() )
                            .append( "\\" ).toString();
                    // Splits at the last backslash. For example, for host server and newFile
                    // share\dir\a.txt, the base directory becomes \\server\share\dir and the
                    // pattern a.txt.
                    int indexOfLastSlash = 
                        newFile.lastIndexOf( "\\" );
                    if( indexOfLastSlash >= 0 )
                    {
                        baseDir = 
                            new StringBuffer().append( baseDir ).append( 
                            newFile.substring( 0, indexOfLastSlash ) ).toString();
                    }
                    
                                        fc.setBaseDirectory( 
                    baseDir );
                    // Moves past the backslash so the pattern excludes it. With no backslash, -1
                    // becomes 0 and the whole name is kept as the pattern.
                    if( newFile.length() > ( indexOfLastSlash + 1 ) )
                    {
                        indexOfLastSlash++;
                    }
                    
                                        newFile = 
                    newFile.substring( indexOfLastSlash );
                }
                
                fc.include(
                           newFile );
                
                result.add( fc );
            } else if( protocol.equalsIgnoreCase( "ftp" )
                       || protocol.equalsIgnoreCase( "sftp" )
                       || protocol.equalsIgnoreCase( "ftps" ) )
            {
                // All three FTP-family protocols share the same name, port and credential handling
                // and differ only in the host class.
                FtpHost ftpHost;
                if( protocol.equalsIgnoreCase( "sftp" ) )
                {
                    ftpHost = new Sftp_Host();
                }
                else if( protocol.equalsIgnoreCase( "ftp" ) )
                {
                    ftpHost = new Ftp_Host();
                }
                else
                {
                    ftpHost = new Ftps_Host();
                }
                
                ftpHost.setName(
                                url.getHost() );
                
                // URL.getPort returns -1 when the URL names no port, and that value is passed on
                // unchanged.
                ftpHost.setPort(
                                url.getPort() );
                
                // User info, when present, must contain ':'; a missing colon gives an empty username.
                // A URL with no credentials leaves the username and password unset.
                final String userInfo =
                    url.getUserInfo();
                
                if( userInfo != null )
                {
                    ftpHost.setUsername(
                                        userInfo.substring( 0, userInfo.indexOf( ":" ) ) );
                    
                    ftpHost.setPassword(
                                        userInfo.substring( userInfo.indexOf( ":" ) + 1 ) );
                }
                                    
                                    // From here on, FTP-family and SMB URLs are handled in the
                                    // same way.
                                    ftpOrUncFileDecodeAndSet( fc, ftpHost, file, result );
                
            } else if( protocol.equalsIgnoreCase( "smb" ) )
            {
                // SMB URLs map to a UNC host, with domain, username and password taken from the
                // user info.
                final UncHost uncHost =
                    new Unc_Host();
                uncHost.setName(
                                url.getHost() );
                
                uncHost.setPort(
                                url.getPort() );
                                
                                // The smb form is [domain;]username[:password]. Without ':' the
                                // password is left empty.
                                String userInfo =
                    url.getUserInfo();
                
                // No user info gives an empty domain, an empty username and an empty password.
                if( userInfo == null )
                {
                    userInfo = "";
                }
                
                // User info has the form [domain;]username[:password]
                if( userInfo.indexOf( ';' ) >= 0 )
                {
                    uncHost.setDomain(
                                      userInfo.substring( 0, userInfo.indexOf( ';' ) ) );
                }
                else
                {
                    uncHost.setDomain(
                                      "" );
                }
                
                // For example, corp;bob:pw gives domain corp, username bob and password pw, and
                // bob alone gives an empty domain, username bob and an empty password.
                if( userInfo.indexOf( ':' ) >= 0 )
                {
                    uncHost.setUsername(
                                        userInfo.substring(
                                                           ( userInfo.indexOf( ';' ) >= 0 ) ? userInfo.indexOf( ';' ) + 1 : 0,
                                                           userInfo.indexOf( ':' ) ) );
                    
                    uncHost.setPassword(
                                        userInfo.substring( userInfo.indexOf( ':' ) + 1 ) );
                }
                else
                {
                    uncHost.setUsername(
                                        userInfo.substring(
                                                           ( userInfo.indexOf( ';' ) >= 0 ) ? userInfo.indexOf( ';' ) + 1 : 0 ) );
                    
                    uncHost.setPassword(
                                        "" );
                }
                ftpOrUncFileDecodeAndSet( fc, uncHost, file, result );
            }
        }
        
        return
            result;
    }
    
    private final void ftpOrUncFileDecodeAndSet(final FileCriteriaDev fc,
                                                final Host ftpHost,
                                                String file,
                                                final Set result)
    {
        fc.setHost( ftpHost );
        file =
                    decodeIfNeeded( file );
                
                // A lone root slash is kept as is by decodeIfNeeded and included as the pattern,
                // with no base directory set.
                if( file.equals( "/" ) )
                {
                    fc.include(
                               file );
                }
                else
                {
                    final int index =
                        file.lastIndexOf(
                                         "/" );
                    
                    // A slash at index 0 (as in /x, left after //x is decoded) or no slash at all
                    // means no base directory is set and the whole path becomes the pattern.
                    if( index > 0 )
                    {
                        fc.setBaseDirectory(
                                            file.substring( 0, index + 1 ) );
                        
                        final String filePattern =
                            file.substring(
                                           index + 1 );
                        
                        // A path ending in a slash, such as dir/, sets only the base directory and
                        // adds no include pattern.
                        if( !filePattern.trim().equals( "" ) )
                        {
                            fc.include( filePattern );
                        }
                    }
                    else
                    {
                        
                        fc.include( file );
                    }
                }
                result.add( fc );
    }
    
    /**
     * Strips one leading slash, unless the path is only "/", so FTP paths become relative. Then it
     * turns the first %2F, matched case-sensitively, into a slash. For example, /%2Fhome/u/f
     * becomes %2Fhome/u/f and then /home/u/f, an absolute path.
     */
    private final String decodeIfNeeded(String file)
    {
        if( file.startsWith( "/" ) && file.length() > 1 )
        {
            file =
                file.substring( 1 );
        }
        
        file =
            file.replaceFirst("\\%2F","/");
        return
            file;
    }
    
    /**
     * Searches again from the start after each replacement, so overlapping runs collapse fully.
     * For example, a/././b becomes a/./b and then a/b. A leading ./ or a trailing /. has no slash
     * on both sides and is left as is.
     */
    public static String removeDotSlash(String file) {
        
        int i = file.indexOf( SAME_DIRECTORY_PATTERN );
        
        while( i != -1 ) {

            String start = file.substring( 0, i );
            String end = file.substring( i + SAME_DIRECTORY_PATTERN.length() );
            file = new StringBuffer().append( start ).append( "/" )
                .append( end ).toString();
            
            i = file.indexOf( SAME_DIRECTORY_PATTERN );
        }
        
        return file;
    }
    
    /**
     * On first access, stores an empty HashSet under the name. It returns the stored instance
     * itself, so a change to it changes the stored value.
     */
    protected Set getVariableSet( final String varName )
    {
        if( !getVariableManager().contains( varName ) )
        {
            getVariableManager().put(
                                     varName,
                                     new HashSet() );
        }

        return( Set )getVariableManager().get(
                                              varName );
    }
    
    protected void setVariableSet( final String varName,
                                   final Set set )
    {
        getVariableManager().put(
                                 varName,
                                 set );
    }

    /**
     * Indexes into the unordered set; see getSimpleFileSetURL.
     */
    public URL getSimpleFileSourceURL( final int index )
        throws EngineException
    {
        return( getSimpleFileSetURL(
                                    index, SIMPLE_FILE_SOURCES ) );
    }
    
    /**
     * The index is not used; the URL is added to the stored set.
     */
    public void setSimpleFileSourceURL( final int index, final URL url )
        throws EngineException
    {
        setSimpleFileSetURL(
                            url, SIMPLE_FILE_SOURCES );
    }

    public URL[] getSimpleFileSourceURL()
        throws EngineException
    {
        return( getSimpleFileSetURL(
                                    SIMPLE_FILE_SOURCES ) );
    }
    
    public void setSimpleFileSourceURL( final URL[] urls )
        throws EngineException
    {
        setSimpleFileSetURL(
                            urls, SIMPLE_FILE_SOURCES );
    }
    
    /**
     * Converts the array to a set and stores it, replacing every existing entry. Null elements are
     * dropped by setSimpleFileSet.
     */
    protected void setSimpleFileSetURL( final URL[] urls, final String type )
        throws EngineException
    {
        final Set sources =
            new HashSet();
        
        for( int i = 0; i < urls.length; ++i )
        {
            final URL url =
                urls[ i ];
            
            sources.add( url );
        }
        
        setSimpleFileSet( sources, type );
    }
    
    /**
     * A null URL leaves the stored set unchanged. Otherwise it reads, adds the URL and writes
     * back; the write-back is required because getSimpleFileSet returns a new set.
     */
    protected void setSimpleFileSetURL( final URL url, final String type )
        throws EngineException
    {
        if( url == null )
        {
            return;
        }
        
        final Set sources =
            getSimpleFileSet( type );
        
        sources.add( url );
        
        setSimpleFileSet(
                         sources, type );
    }

    /**
     * Array order follows HashSet iteration, not the order in which the URLs were stored.
     */
    protected URL[] getSimpleFileSetURL( final String type )
        throws EngineException
    {
        final Set sources = getSimpleFileSet( type );
        
        return( URL[] )sources.toArray( new URL[0] );
    }
    
    
    /**
     * An empty set gives null. Otherwise the index selects from the set's iteration order, and an
     * index outside the set's size throws ArrayIndexOutOfBoundsException.
     */
    protected URL getSimpleFileSetURL(final int index, final String type )
        throws EngineException
    {
        final Set sources = getSimpleFileSet( type );
        
        final Object[] urls =
            ( sources.toArray() );
        
        if (urls.length>0)
            return( URL )urls[ index ]; 
        return null;
    }

    
    
    public abstract Object execute( FlowContext context )
        throws Exception;

    public AbstractSimpleFileSource()
    {
        super();
    }

    public AbstractSimpleFileSource( final FlowChartImpl fc,
                                     final String name )
    {
        super( fc, name );
    }
    
    /**
     * Marks the source mapping if any incoming flow or this action's own runtime data map targets
     * the source property. Subclasses that track more mappings replace this whole method, because
     * checkTarget is private.
     */
    public void verify()
        throws EngineException
    {
           
        final Set inFlows =
            getInFlows();

        for( final Iterator iterator = inFlows.iterator(); 
             iterator.hasNext();
             )
        {
            final Flow flow =
                (Flow)iterator.next();

            final Map dataMap =
                flow.getRuntimeDataMap();

            for( final Iterator iter = dataMap.values().iterator();
                 iter.hasNext();
                 )
            {
                final AbstractRuntimeDataMap target =
                    ( AbstractRuntimeDataMap )iter.next();
                
                checkTarget( target );

            }
        }

        for( final Iterator iter = getRuntimeDataMap().values().iterator();
        iter.hasNext();
        )
        {
            final AbstractRuntimeDataMap target =
                ( AbstractRuntimeDataMap )iter.next();

            checkTarget( target );

        }    
 
    }
    
    /**
     * Builds a fresh set on each call, so a subclass can add its own names to the result.
     */
    public Set getHiddenVariableNames()
    {
        final Set set =
            new HashSet();

        set.add(
                SIMPLE_FILE_SOURCES );

        return
            set;
    }
    
    /**
     * Only an ActionPropertyTarget whose name equals the source display name counts; any other
     * target leaves the flag unchanged.
     */
    private final void checkTarget( final AbstractRuntimeDataMap target )
    {
        if( target instanceof ActionPropertyTarget )
        {
            if( target.getName().equals( SIMPLE_FILE_SOURCES_DISPLAY_NAME ) )
            {
                hasSimpleSourceMapping = true;
            }
        }
    }

}

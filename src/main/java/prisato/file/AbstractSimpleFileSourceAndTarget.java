/*
 * Adds a second URL set, stored under SIMPLE_FILE_TARGETS, that reuses the parent's read, write
 * and criteria helpers with a different variable key. makeSimpleFileCriteriaPairList turns both
 * sets into file criteria and pairs every source with every target. verify rescans the data maps
 * with a checkTarget that records both source and target mappings. It then rejects an action where
 * one side is mapped, the other side is neither mapped nor stored, and the mapped side's
 * counterpart is empty. getHiddenVariableNames extends the parent's list with the target key.
 */
package prisato.file;

import flux.EngineException;
import flux.Flow;
import flux.FlowContext;
import flux.file.DoubleFileParameter;
import flux.file.FileCriteria;
import flux.file.Renamer;
import flux.runtimedatamap.AbstractRuntimeDataMap;
import flux.runtimedatamap.ActionPropertyTarget;

import prisato.ActionError;
import prisato.FlowChartImpl;
import prisato.variables.file.File_Crit_Pr;
import prisato.variables.file.Null_Renamer;

import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class AbstractSimpleFileSourceAndTarget
    extends AbstractSimpleFileSource
    implements DoubleFileParameter
{
    

    /**
     * Key for the target URL strings, kept apart from the source key so the two sets never mix.
     */
    protected static final String SIMPLE_FILE_TARGETS =
        "SIMPLE_FILE_TARGETS";

    /**
     * Name matched by checkTarget to detect a mapping onto the target property.
     */
    protected static final String SIMPLE_FILE_TARGETS_DISPLAY_NAME =
        "Simple File Target";
    
    /**
     * Set only by checkTarget during verify and never reset here.
     */
    protected boolean hasSimpleTargetMapping = false;

    public Set getSimpleFileTarget()
        throws EngineException
    {
        return getSimpleFileSet( SIMPLE_FILE_TARGETS );
    }
    
    public void setSimpleFileTarget( final Set simpleFileTarget )
        throws EngineException
    {
        setSimpleFileSet(
                         simpleFileTarget, SIMPLE_FILE_TARGETS );
    }
    
    public URL getSimpleFileTargetURL( final int index )
        throws EngineException
    {
        return( getSimpleFileSetURL(
                                    index, SIMPLE_FILE_TARGETS ) );
    }
    
    /**
     * The index is not used; the URL is added to the stored target set.
     */
    public void setSimpleFileTargetURL( final int index, final URL url )
        throws EngineException
    {
        setSimpleFileSetURL(
                            url, SIMPLE_FILE_TARGETS );
    }
    
    public URL[] getSimpleFileTargetURL()
        throws EngineException
    {
        return( getSimpleFileSetURL(
                                    SIMPLE_FILE_TARGETS ) );
    }
    
    public void setSimpleFileTargetURL( final URL[] urls )
        throws EngineException
    {
        setSimpleFileSetURL(
                            urls, SIMPLE_FILE_TARGETS );
    }

    public abstract void add( FileCriteria source, FileCriteria target );
    
    public abstract void add(
                             FileCriteria source,
                             FileCriteria target,
                             boolean preserveDirectoryStructure )
        throws
        EngineException;

    public abstract void add(
                             FileCriteria source,
                             FileCriteria target,
                             boolean preserveDirectoryStructure,
                             Renamer renamer )
        throws EngineException;

    public abstract List get();
    
    /**
     * Returns the cross product of source and target criteria. For example, two sources and three
     * targets give six pairs, each with a Null_Renamer and with directory structure not preserved.
     * No sources, or no targets, give an empty list. Each source criteria object is shared by all
     * of its pairs.
     */
    protected List makeSimpleFileCriteriaPairList()
        throws EngineException
    {
        final List filePairList =
            new ArrayList();

        // Only the source set is checked; an empty target set still yields an empty list through
        // the inner loop.
        if( getSimpleFileSource().size() > 0 )
        {
            final Set simpleSourceFileCriterias =
                makeFileCriteriaFromSimple( SIMPLE_FILE_SOURCES );

            final Set simpleTargetFileCriterias =
                makeFileCriteriaFromSimple( SIMPLE_FILE_TARGETS );

            // Pair every source criteria with every target criteria
            for( final Iterator iterator = simpleSourceFileCriterias.iterator(); 
                 iterator.hasNext();
                 )
            {
                final FileCriteria sourceCriteria =
                    (FileCriteria)iterator.next();
                
                for( final Iterator iter = simpleTargetFileCriterias.iterator();
                     iter.hasNext();
                     )
                {
                    final FileCriteria targetCriteria =
                        (FileCriteria)iter.next();
                    
                    final File_Crit_Pr pair =
                        new File_Crit_Pr();
                    pair.setSource(
                                   sourceCriteria );
                    pair.setTarget(
                                   targetCriteria );
                    pair.setRenamer(
                                    new Null_Renamer() );
                    pair.setPreserveDirectoryStructure(
                                                       false );
                    
                    filePairList.add(
                                     pair );
                    
                }
            }
            return
                filePairList;
        }
        else
        {
            return
                filePairList;
        }
    }
    
    /**
     * Repeats the parent's scan instead of calling super.verify, because the parent's checkTarget
     * is private and would not record target mappings.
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
        
        // A source mapping with no target mapping and no stored targets is rejected, and the
        // reverse case is rejected in the same way. Both or neither being mapped passes.
        if(hasSimpleSourceMapping && !hasSimpleTargetMapping && getSimpleFileTarget().size()==0)
            throw new EngineException(ActionError.makeSimpleSourceOrTargetMissingError(this.getName()) );
        else
        if(!hasSimpleSourceMapping && hasSimpleTargetMapping && getSimpleFileSource().size()==0)
            throw new EngineException(ActionError.makeSimpleSourceOrTargetMissingError(this.getName()) );
        
 
    }
    
    /**
     * Reuses the parent's fresh set, so the result lists both the source and the target keys.
     */
    public Set getHiddenVariableNames()
    {
        final Set set =
            super.getHiddenVariableNames();

        set.add(
                SIMPLE_FILE_TARGETS );

        return
            set;
    }
    
    /**
     * Tests the target display name first, so each data map entry sets at most one of the two
     * flags.
     */
    private final void checkTarget( final AbstractRuntimeDataMap target )
    {
        if( target instanceof ActionPropertyTarget )
        {
            if( target.getName().equals( SIMPLE_FILE_TARGETS_DISPLAY_NAME ) )
            {
                hasSimpleTargetMapping = true;

            }
            else
            {
                if( target.getName().equals( SIMPLE_FILE_SOURCES_DISPLAY_NAME ) )
                {
                    hasSimpleSourceMapping = true;
                }
            }
        }
    }
    
    public abstract Object execute( FlowContext context )
        throws Exception;

    public AbstractSimpleFileSourceAndTarget()
    {
        super();
    }

    public AbstractSimpleFileSourceAndTarget( final FlowChartImpl fc,
                                              final String name )
    {
        super( fc, name );
    }
    
}

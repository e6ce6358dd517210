package prisato.file;

import flux.EngineException;
import flux.FlowContext;
import flux.file.FileActionException;
import flux.file.FileCriteria;
import flux.file.SingleFileParameter;

import prisato.ActionError;
import prisato.ErrorMessages;
import prisato.FlowChartImpl;
import prisato.variables.file.AbstractFileCriteria;

import java.util.Iterator;
import java.util.Set;

/**
 * Abstract class that simplifies implementation of file-related actions.
 */
public abstract class SingleFileParameterImpl extends AbstractSimpleFileSource implements SingleFileParameter
{

    /**
     * This is the "internal" name of the single file criterias parameter,
     * passed in by the subclass constructor.
     */
    private final String variableName;

    /**
     * Add FileCriteria to the set of SourceDir set, Resource set, or list of SimpleFileSource.
     *
     * @param sources  FileCriteria to add.
     * @throws IllegalArgumentException If sources parameter is null.
     */
    public void add(final FileCriteria sources)
    {
	if (null == sources)
	    {
	        throw new IllegalArgumentException(
	            ErrorMessages.makeFileCriteriaNullError(
	                "files",
	                this.getName()));
	    }
        // The set is read, changed and written back so the stored variable is updated even when
        // getVariableSet hands back a copy rather than the live set.
        final Set set = this.getVariableSet(variableName);
	set.add(sources);
        this.setVariableSet(variableName, set);   
    }

    /**
     * Get list of SingleFileParameter - SourceDir, Resource, or SimpleFileSource.
     *
     * @return List of SingleFileParameter.
     */
    public Set get()
    {
        return this.getVariableSet(variableName);
    }
 
    /**
     * Clear all SouceDirs, Resources, and SimpleFileSources.
     */
    public void clear() throws EngineException
    {
        // Same read, change, write-back order as add, so an empty set is stored under the variable
        // name.
        final Set set = this.getVariableSet(variableName);
        set.clear();
        this.setVariableSet(variableName, set);
    }

    public FileCriteria getFileCriteria(final int index) throws EngineException
    {
        return getFileCriteria(index, this);
    }

    public FileCriteria[] getFileCriteria() throws EngineException
    {
        return getFileCriteria(this);
    }

    public void setFileCriteria(final int index, final FileCriteria source) throws EngineException, FileActionException
    {
        setFileCriteria(index, source, this);
    }

    public void setFileCriteria(final FileCriteria[] source) throws EngineException, FileActionException
    {
        // Replacing the whole array first empties the set, so the result holds only the given
        // criteria; a null array leaves it empty.
        clear();

        setFileCriteria(source, this);
    }

    /**
     * Verify that basedir are ok.
     */
    public void verify() throws EngineException
    {
        super.verify();

        // The size is taken before the base directory checks; each criterion must be an
        // AbstractFileCriteria or the cast throws ClassCastException.
        final int size = get().size();

	final Iterator itr = get().iterator();
	while (itr.hasNext())
	    {
		final AbstractFileCriteria fc = (AbstractFileCriteria)itr.next();
		fc.checkCriteriaBaseDirectoryForPeriods();
	    }

        // Simple file sources and file criteria are exclusive: with simple sources any criteria is
        // an error, without them at least one criterion is required.
        if (hasSimpleSourceMapping || isUsingSimpleFileSources())
        {
            if (size > 0)
            {
                throw new EngineException(ActionError.makeFileCriteriaNotNeededError(this.getName()));
            }
        }
        else
        {
            if (size == 0)
            {
                throw new EngineException(ActionError.makeFileSetError());
            }
        }
    }

    private final boolean isUsingSimpleFileSources()
    {
        // A missing SIMPLE_FILE_SOURCES variable counts as not using simple file sources, the same
        // as an empty set.
        final Object obj = this.getVariableManager().get("SIMPLE_FILE_SOURCES");

        if (null == obj) return false;
        return !((Set)obj).isEmpty();
    }

    /**
     * Return the hidden variables for this action
     * @return A Set
     */
    public Set getHiddenVariableNames()
    {
        // The criteria variable is hidden because it is edited through add, clear and
        // setFileCriteria rather than directly.
        final Set set = super.getHiddenVariableNames();
	set.add(variableName);
        return set;
    }

    /**
     * Index is the position in the set's iteration order; a negative index or one at or past the
     * size ends in ArrayIndexOutOfBoundsException.
     */
    static FileCriteria getFileCriteria(final int index, final SingleFileParameter single) throws EngineException
    {
        int i = 0;
	final Iterator itr = single.get().iterator();
	while (itr.hasNext())
	    {
		final FileCriteria fileCriteria = (FileCriteria)itr.next();
		if (i == index)
		    return fileCriteria;
		i++;
	    }
        throw new ArrayIndexOutOfBoundsException("There are only " + single.get().size() + " file criterias.");
    }

    static FileCriteria[] getFileCriteria(final SingleFileParameter single) throws EngineException
    {
        final Set fileSet = single.get();
        final FileCriteria[] retval = new FileCriteria[fileSet.size()];
	final Iterator itr = fileSet.iterator();

        int i = 0;
	while (itr.hasNext())
	    {
		final FileCriteria fileCriteria = (FileCriteria)itr.next();
		retval[i++] = fileCriteria;
	    }
        return retval;
    }

    /**
     * The index is ignored: the criteria is added to the set, not placed at that position, and a
     * null criteria is skipped.
     */
    static void setFileCriteria(final int index, final FileCriteria source, final SingleFileParameter singleFileParameter) throws FileActionException
    {
        if (source == null) return;
        singleFileParameter.add(source);
    }

    static void setFileCriteria(final FileCriteria[] source, final SingleFileParameter singleFileParameter) throws FileActionException
    {
        if (source == null) return;
        for (int i = 0;  i < source.length; i++)
        {
            // A null element in the array reaches add and raises IllegalArgumentException, leaving
            // the elements before it already added.
            singleFileParameter.add(source[i]);
        }
    }

    /**
     * The subclass needs to implement this method.
     */
    abstract public Object execute(FlowContext context) throws Exception;

    /** No-argument constructor; leaves the variable name unset. */
    public SingleFileParameterImpl()
    {
        // With a null variable name every get, add and clear works on the variable stored under a
        // null name.
        this.variableName = null;
    }

    /**
     * Creates the action in the given flow chart.
     * @param fc  The flow chart this action belongs to.
     * @param actionName  The name of this action.
     * @param variableName  Internal name of the file criteria variable.
     */
    public SingleFileParameterImpl(final FlowChartImpl fc, final String actionName, final String variableName)
    {
        super(fc, actionName);
	this.variableName = variableName;
    }
}

/*
 * Keeps an ordered list of source/target file criteria pairs inside a value that subclasses supply
 * through getVariable and store back through setVariable, so each change reads that value, edits
 * its pairs list and writes it back. The add overloads fill in defaults and append one pair, and
 * the index and array setters are both built on add. verify checks the base directories of every
 * pair, then requires that pairs and the simple source/target mapping from the superclass are not
 * both in use and that some form of mapping is configured.
 */
package prisato.file;

import flux.EngineException;
import flux.FlowContext;
import flux.file.DoubleFileParameter;
import flux.file.FileCriteria;
import flux.file.FileCriteriaPair;
import flux.file.Renamer;

import prisato.ActionError;
import prisato.ErrorMessages;
import prisato.FlowChartImpl;
import prisato.variables.file.AbstractFileCriteria;
import prisato.variables.file.AbstractFilePair;
import prisato.variables.file.File_Crit_Pr;
import prisato.variables.file.Null_Renamer;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

abstract public class AbstractDoubleFileCriteria
		extends AbstractSimpleFileSourceAndTarget
		implements DoubleFileParameter
{

	public AbstractDoubleFileCriteria() 
	{
		
	}
	
	public AbstractDoubleFileCriteria(FlowChartImpl fc, String name)
	{
		super(fc,name);
	}

	public void add(FileCriteria sources, FileCriteria targets)
	{
		// Defaults to no preserved directory structure and a Null_Renamer.
		add(sources, targets, false, new Null_Renamer());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see flux.file.DoubleFileParameter#add(flux.file.FileCriteria,
	 * flux.file.FileCriteria, boolean)
	 */
	public void add(FileCriteria sources, FileCriteria targets, boolean preserveDirectoryStructure)
		throws EngineException
	{
		add(sources, targets, preserveDirectoryStructure, new Null_Renamer());

	}
	
	/**
	 * Only sources is checked for null; a null targets is stored as is, and verify accepts pairs
	 * without a target.
	 */
	public void add(FileCriteria sources, FileCriteria targets, boolean preserveDirectoryStructure, Renamer renamer)
	{
//	  null check
		if (sources == null)
			throw new IllegalArgumentException(ErrorMessages
							.makeFileCriteriaNullError("Sources", getName()));
		AbstractFilePair filePair = getVariable();
		List pList = filePair.pairs;
		// A null renamer is swapped for a Null_Renamer, so every pair stored here carries a
		// renamer.
		if(renamer == null)
		{
			renamer = new Null_Renamer();
		}
		pList.add(new File_Crit_Pr(sources, targets, preserveDirectoryStructure, renamer));
		// The edited value is handed back to setVariable after the list change, so the subclass's
		// storage receives the new pair.
		setVariable(filePair);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see flux.file.DoubleFileParameter#getFileCriteriaPair(int)
	 */
	public FileCriteriaPair getFileCriteriaPair(int i)
	{
		AbstractFilePair filePair = getVariable();
		List persistantPairList = filePair.pairs;
		return (FileCriteriaPair) persistantPairList.get(i);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see flux.file.DoubleFileParameter#setFileCriteriaPair(int,
	 * flux.file.FileCriteriaPair)
	 */
	public void setFileCriteriaPair(int i, FileCriteriaPair pair) throws EngineException
	{
		// A null pair is skipped; the pair is appended through add, and then moved to replace the
		// pair at the index when that index already holds one.
		if(pair == null) return;
		add(pair.getSource(), pair.getTarget(), pair.getPreserveDirectoryStructure(), pair.getRenamer());
		AbstractFilePair filePair = getVariable();
		List pList = filePair.pairs;
		// After add the new pair sits at size - 1 and is moved only when i names an earlier slot.
		// Example: with three pairs, add makes four; i = 1 removes the fourth and sets it at index
		// 1, leaving three pairs with the old second one replaced. An i of 3, a larger i or a
		// negative i leaves the pair appended at the end.
		if (i >= 0 && i < pList.size() - 1)
		{
			pList.set(i, pList.remove(pList.size() - 1));
			setVariable(filePair);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see flux.file.DoubleFileParameter#getFileCriteriaPair()
	 */
	public FileCriteriaPair[] getFileCriteriaPair()
	{
		AbstractFilePair filePair = getVariable();
		List persistantPairList = filePair.pairs;
		return (FileCriteriaPair[]) persistantPairList.toArray(new FileCriteriaPair[persistantPairList
						.size()]);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see flux.file.DoubleFileParameter#setFileCriteriaPair(flux.file.FileCriteriaPair[])
	 */
	public void setFileCriteriaPair(FileCriteriaPair[] pair) throws EngineException
	{
		// removing all existing criteria pairs
		AbstractFilePair filePair = getVariable();
		filePair.pairs.clear();
		setVariable(filePair);
		// The list is empty here, so each call only appends: j is never below the new last index
		// and no move happens. A null entry is skipped, so later pairs land one slot earlier than
		// their array index.
		for (int j = 0; j < pair.length; j++)
		{
			FileCriteriaPair fileCriteriaPair = pair[j];
			setFileCriteriaPair(j, fileCriteriaPair);
		}

	}

	/**
	 * @see flux.file.DoubleFileParameter#get()
	 */
	public List get()
	{
		AbstractFilePair filePair = getVariable();
		return filePair.pairs;
	}

	protected abstract AbstractFilePair getVariable();

	protected abstract void setVariable(AbstractFilePair pair);

	public void verify() throws EngineException
	{
		super.verify();
//	time to check the criteria objects
		AbstractFilePair filePair = getVariable();
		List pList = filePair.pairs;
		if (pList.size() > 0)
		{
			Iterator iterator = pList.iterator();
			while (iterator.hasNext())
			{
				// Every element is cast to File_Crit_Pr and its source to AbstractFileCriteria, so
				// the list is expected to hold only pairs of the kind add creates; a target is
				// checked only when present.
				File_Crit_Pr pair = (File_Crit_Pr) iterator.next();
				((AbstractFileCriteria)pair.getSourceAsDev()).checkCriteriaBaseDirectoryForPeriods();
				if(pair.getTargetAsDev() != null)
				{
					((AbstractFileCriteria)pair.getTargetAsDev()).checkCriteriaBaseDirectoryForPeriods();	
				}
			}
		}
		// Simple mapping and pairs exclude each other: with either simple flag set, any pair is an
		// error.
		if (hasSimpleSourceMapping || hasSimpleTargetMapping)
		{
			if (pList.size() > 0)
				throw new EngineException(ActionError.makeFileCriteriaNotNeededError(getName()));
		}
		else
		{
			// Without simple mapping, empty simple source and target lists require at least one
			// pair, and only one of the two being set is an error; both set passes whatever the
			// pairs.
			int sourceSize = getSimpleFileSource().size();
			int targetSize = getSimpleFileTarget().size();
			if (sourceSize == 0 && targetSize == 0)
			{
				if (pList.size() == 0)
				{
					throw new EngineException(ActionError.makeFilesPairSetError(getName()));
				}
			}
			else if (sourceSize == 0 || targetSize == 0)
			{
				throw new EngineException(ActionError
								.makeSimpleSourceOrTargetMissingError(getName()));
			}
		}
	}

	public Set getHiddenVariableNames()
	{
		return super.getHiddenVariableNames();
	}

	abstract public Object execute(FlowContext context) throws Exception;
}

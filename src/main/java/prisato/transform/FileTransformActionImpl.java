/*
 * Runs a transform over every file matched by each source criteria, writing to targets generated
 * from the paired target criteria, or back over the source itself when a pair has no target.
 * execute builds and sorts the pair list, creates the parent directories for each target, calls
 * the transformer's copy and records each outcome in success or failure maps keyed by URL strings.
 * The transform and the stored pairs live in a variable under the key "TRANSFORM", read through
 * getVariable and written through setVariable. The counters and maps are reset at the start of
 * execute and summarised in the returned result.
 */
package prisato.transform;

import flux.EngineException;
import flux.FlowContext;
import flux.file.FileCriteria;
import flux.logging.Level;
import flux.logging.Logger;
import flux.transform.FileTransformAction;
import flux.transform.Transform;

import prisato.ActionError;
import prisato.FlowChartImpl;
import prisato.StringUtil;
import prisato.dev.file.FileCriteriaDev;
import prisato.dev.file.FileSystemDev;
import prisato.dev.transform.TransformDev;
import prisato.file.AbstractDoubleFileCriteria;
import prisato.file.FileCriteriaHelper;
import prisato.logging.AbstractLogger;
import prisato.logging.messages.action.FileTransformMessages;
import prisato.util.FileCriteriaSortingUtility;
import prisato.variables.file.AbstractFilePair;
import prisato.variables.file.File_Crit_Pr;
import prisato.variables.file.Null_Renamer;
import prisato.variables.file.Zip_File_Crit;
import prisato.variables.transform.Transform_A;

import java.io.File;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Applies a transform to each matched source file.
 *
 */
public class FileTransformActionImpl extends AbstractDoubleFileCriteria implements FileTransformAction {

    /**
     * Source URL mapped to target URL; a later entry for the same source replaces the earlier one.
     * Only successfulFiles is passed into the result, while unsuccessfulFiles is filled alongside
     * it.
     */
    private Map successfulFiles = new HashMap();
    private Map unsuccessfulFiles = new HashMap();

    /**
     * The number of successful transforms.
     */
    private long successes;

    /**
     * The number of unsuccessful transforms.
     */
    private long failures;

    /**
     * Registers sources with null target criteria, the flag true and a renamer that does not
     * rename.
     */
    public void add(FileCriteria inPlaceSources) throws EngineException {

        add(inPlaceSources, null, true, new Null_Renamer());
    }

    public Object execute(FlowContext flowContext) throws Exception {

        Transform_A transformVariable = (Transform_A) getVariable();
        TransformDev transformer = (TransformDev) transformVariable.transform;
        // Pairs built from the action's own criteria take precedence; the variable's stored pairs
        // are used only when that list is empty.
        List filePairList = makeSimpleFileCriteriaPairList();
        if (filePairList.size() == 0) {
            filePairList = transformVariable.pairs;
        }
        FileCriteriaSortingUtility.sortMatchingCriteriaPairsSourceFirst(filePairList);
        FileCriteriaDev sources = null;
        FileCriteriaDev targets = null;
        // Counters and the success and failure maps reset on each execute.
        successes = 0;
        failures = 0;
        successfulFiles = new HashMap();
        unsuccessfulFiles = new HashMap();
        // Created lazily on the first in-place source and deleted after all pairs are processed.
        String tempFile = null;
        Logger log = flowContext.getLogger();
        log.finer(FileTransformMessages.transformer(transformer));
        Iterator pairIterator = filePairList.iterator();
        while (pairIterator.hasNext()) {
            File_Crit_Pr pair = (File_Crit_Pr) pairIterator.next();
            sources = pair.getSourceAsDev();
            targets = pair.getTargetAsDev();
            // Each existing source name can yield several target names, and every one of them is
            // transformed separately.
            Set sourcefiles = sources.searchExistingFiles();
            Iterator it = sourcefiles.iterator();
            while (it.hasNext()) {
                String sourceName = (String) it.next();
                Set targetFiles = new TreeSet();
                if (targets == null) {
                    // In-place transform: write to a temporary file, then copy it back over the source
                    if (tempFile == null) {
                        // The full path is kept, so later use resolves it in the temp directory;
                        // one temp file is reused for every in-place source.
                        tempFile = File.createTempFile("fluxtemp", null).getAbsolutePath();
                    }
                    // An in-place source has exactly one target, the shared temporary path.
                    targetFiles = new HashSet();
                    targetFiles.add(tempFile);
                } else {
                    // Target names are derived from the source name with no renaming and the flag
                    // false.
                    targetFiles = targets.generateTargetFiles(sourceName, sources, targets, false,
                            new Null_Renamer());
                }
                Iterator targetIterator = targetFiles.iterator();
                while (targetIterator.hasNext()) {
                    String tf = (String) targetIterator.next();
                    File f = new File(tf);
                    // An existing directory target is ensured with mkdirs. Otherwise its parent
                    // directories are created so the copy can write; getParentFile is null for a
                    // bare relative name.
                    if (f.isDirectory()) {
                        f.mkdirs();
                    } else {
                        File t = f.getParentFile();
                        if (t != null) {
                            t.mkdirs();
                        }
                    }
                    try {
                        log.fine(FileTransformMessages.transform(sourceName, tf));
                        // The transform writes to tf first. For an in-place source the temporary
                        // file is then copied back over the source, and a failure in that
                        // copy-back counts as a failure even though the transform ran.
                        transformer.copy(flowContext, sourceName, tf);
                        if (targets == null) {
                            FileCriteriaHelper.copyLocalFile(tf, sourceName, flowContext);
                        }
                        // Counts are kept per target, not per source: one source generating two
                        // targets adds two.
                        ++successes;
                        addSuccessfulFiles(sourceName, sources, tf, targets);
                    } catch (Exception e) {
                        ((AbstractLogger) log).log(Level.WARNING, e, flowContext.getFlowChart().getName(), null);
                        ++failures;
                        addUnsuccessfulFiles(sourceName, sources, tf, targets);
                    }
                }
            }
        }
        // This point is reached only after both loops finish. An exception thrown outside the
        // per-target try, for example while creating the temp file or searching for sources,
        // leaves execute before the temp file is deleted.
        if (tempFile != null) {
            (new File(tempFile)).delete();
        }
        FileTransformActionResult result = getResult(successfulFiles);
        log.fine(FileTransformMessages.result(result));
        return result;
    }

    /**
     * Return the summary results of the transform
     */
    private final FileTransformActionResult getResult(Map successfulFiles) {

        // The counters are copied, and the map reference itself becomes url_strings.
        FileTransformActionResult result = new FileTransformActionResult();
        result.successes = successes;
        result.failures = failures;
        result.url_strings = successfulFiles;
        return result;
    }

    public Transform getTransform() {

        // Returns null when no variable has been stored, because getVariable then supplies a fresh
        // Transform_A.
        return ((Transform_A) getVariable()).transform;

    }

    public void setTransform(Transform transform) {

        // getVariable may return a new, unstored Transform_A, so setVariable is what makes the
        // change persist.
        Transform_A variable = ((Transform_A) getVariable());
        variable.transform = transform;
        setVariable(variable);

    }

    /**
     * @see flux.transform.FileTransformAction#verify()
     */
    public void verify() throws EngineException {

        // The inherited checks run first; a missing transform then fails with an EngineException
        // naming this action.
        super.verify();
        Transform_A variable = (Transform_A) getVariable();
        if (variable.transform == null) {

            throw new EngineException(ActionError.makeMissingTransformError(getName()));
        }
    }

    public Set getHiddenVariableNames() {

        Set set = super.getHiddenVariableNames();
        // Adds the key under which this action stores its transform variable.
        set.add("TRANSFORM");
        return set;

    }

    protected AbstractFilePair getVariable() {

        // Until setVariable is called, each call returns a new empty Transform_A that is not
        // registered.
        AbstractFilePair variable = (AbstractFilePair) getVariableManager().get("TRANSFORM");
        if (variable == null) {
            return new Transform_A();
        }
        return variable;
    }

    protected void setVariable(AbstractFilePair variable) {

        getVariableManager().put("TRANSFORM", variable);
    }

    /**
     * Zip criteria build the URL through their zip_system. Other criteria build it through their
     * host when the name is non-empty, and an empty name is kept as is. A MalformedURLException
     * falls back to the raw name, and null criteria leave the URL null, so an in-place success
     * maps the source URL to null.
     */
    protected void addSuccessfulFiles(String sourceFileName, FileCriteriaDev source, String targetFileName, FileCriteriaDev target) {

        String sourceUrl = null;
        String targetUrl = null;
        if (source != null) {
            if (source instanceof Zip_File_Crit) {
                try {
                    sourceUrl = ((Zip_File_Crit) source).zip_system.makeUrl(sourceFileName);
                } catch (MalformedURLException e) {
                    sourceUrl = sourceFileName;
                }
            } else if (!StringUtil.isNullOrEmpty(sourceFileName)) {
                try {
                    sourceUrl = ((FileSystemDev) source.getHost()).makeUrl(sourceFileName);
                } catch (MalformedURLException e) {
                    sourceUrl = sourceFileName;
                }
            } else {
                sourceUrl = sourceFileName;
            }
        }
        if (target != null) {
            if (target instanceof Zip_File_Crit) {
                try {
                    targetUrl = ((Zip_File_Crit) target).zip_system.makeUrl(targetFileName);
                } catch (MalformedURLException e) {
                    targetUrl = targetFileName;
                }
            } else if (!StringUtil.isNullOrEmpty(targetFileName)) {
                try {
                    targetUrl = ((FileSystemDev) target.getHost()).makeUrl(targetFileName);
                } catch (MalformedURLException e) {
                    targetUrl = targetFileName;
                }
            } else {
                targetUrl = targetFileName;
            }
        }
        successfulFiles.put(sourceUrl, targetUrl);
    }

    /**
     * Uses the same URL derivation as addSuccessfulFiles, but records into unsuccessfulFiles.
     */
    protected void addUnsuccessfulFiles(String sourceFileName, FileCriteriaDev source, String targetFileName, FileCriteriaDev target) {

        String sourceUrl = null;
        String targetUrl = null;
        if (source != null) {
            if (source instanceof Zip_File_Crit) {
                try {
                    sourceUrl = ((Zip_File_Crit) source).zip_system.makeUrl(sourceFileName);
                } catch (MalformedURLException e) {
                    sourceUrl = sourceFileName;
                }
            } else if (!StringUtil.isNullOrEmpty(sourceFileName)) {
                try {
                    sourceUrl = ((FileSystemDev) source.getHost()).makeUrl(sourceFileName);
                } catch (MalformedURLException e) {
                    sourceUrl = sourceFileName;
                }
            } else {
                sourceUrl = sourceFileName;
            }
        }
        if (target != null) {
            if (target instanceof Zip_File_Crit) {
                try {
                    targetUrl = ((Zip_File_Crit) target).zip_system.makeUrl(targetFileName);
                } catch (MalformedURLException e) {
                    targetUrl = targetFileName;
                }
            } else if (!StringUtil.isNullOrEmpty(targetFileName)) {
                try {
                    targetUrl = ((FileSystemDev) target.getHost()).makeUrl(targetFileName);
                } catch (MalformedURLException e) {
                    targetUrl = targetFileName;
                }
            } else {
                targetUrl = targetFileName;
            }
        }
        unsuccessfulFiles.put(sourceUrl, targetUrl);
    }
    /**
     * Static cache filled on the first getResultInfo call and then shared by all instances.
     */
    private static Class fileTransformActionResultClass;

    public Class getResultInfo() {

        return (fileTransformActionResultClass != null)
                ? fileTransformActionResultClass
                : (fileTransformActionResultClass = classForName("flux.transform.FileTransformAction$FileTransformActionResult"));
    }

    /**
     * The checked ClassNotFoundException is rethrown as NoClassDefFoundError, so a missing class
     * surfaces as an Error.
     */
    static Class classForName(String className) {

        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    public FileTransformActionImpl() {

        // Uses a new flow chart and the fixed name "File Transform Action".
        super(new FlowChartImpl(), "File Transform Action");
    }

    public FileTransformActionImpl(FlowChartImpl fc, String name) {

        super(fc, name);
    }
}

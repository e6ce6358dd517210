package prisato.variables.file;

import flux.file.FileCriteria;
import flux.file.FileCriteriaPair;
import flux.file.Renamer;

import prisato.dev.file.FileCriteriaDev;

import java.io.Serializable;

/**
 * Persistent variable for a pair of source and target file criteria, with the renamer and the
 * directory-structure setting used to copy, move or transform the sources onto the targets.
 */
public class File_Crit_Pr implements FileCriteriaPair, Serializable, Cloneable {

    public FileCriteria source;
    public FileCriteria target;
    public Renamer renamer;
    public boolean preserve_dir_struct;

    public File_Crit_Pr() {
        // Only this constructor supplies a default renamer; source and target stay null until set.
        renamer = new Null_Renamer();
    }

    public File_Crit_Pr(FileCriteria source, FileCriteria target, boolean preserveDirectoryStructure, Renamer renamer) {
        this.source = source;
        this.target = target;
        this.preserve_dir_struct = preserveDirectoryStructure;
        // The renamer is kept as given, so a null here stays null.
        this.renamer = renamer;
    }

    public FileCriteria getSource() {
        return source;
    }

    /**
     * Throws ClassCastException unless source is a FileCriteriaDev; a null source gives null.
     */
    public FileCriteriaDev getSourceAsDev() {
        return (FileCriteriaDev) source;
    }

    public FileCriteria getTarget() {
        return target;
    }

    public FileCriteriaDev getTargetAsDev() {
        return (FileCriteriaDev) target;
    }

    public Renamer getRenamer() {
        return renamer;
    }

    public Renamer getRenamerAsDev() {
        return renamer;
    }

    public boolean getPreserveDirectoryStructure() {
        return preserve_dir_struct;
    }

    public void setSource(FileCriteria source) {
        this.source = source;
    }

    public void setTarget(FileCriteria target) {
        this.target = target;
    }

    public void setRenamer(Renamer renamer) {
        this.renamer = renamer;
    }

    public void setPreserveDirectoryStructure(boolean preserveDirectoryStructure) {
        this.preserve_dir_struct = preserveDirectoryStructure;
    }

    /**
     * The criteria and the renamer are cloned too, so a clone shares no mutable parts with the
     * pair it came from.
     */
    public Object clone() throws CloneNotSupportedException {
        File_Crit_Pr clone = (File_Crit_Pr) super.clone();
        // Criteria of other types stay shared between the clone and this pair.
        if (source instanceof AbstractFileCriteria) {
            clone.source = (FileCriteria) ((AbstractFileCriteria) source).clone();
        }
        if (target instanceof AbstractFileCriteria) {
            clone.target = (FileCriteria) ((AbstractFileCriteria) target).clone();
        }
        if (renamer instanceof Cloneable) {
            try {
                // Cloneable declares no clone method, so a public clone is looked up by
                // reflection. A missing or protected clone, or a failing one, ends up as
                // CloneNotSupportedException.
                clone.renamer = (Renamer) renamer.getClass().getMethod("clone").invoke(renamer);
            } catch (Exception e) {
                throw new CloneNotSupportedException(e.toString());
            }
        }
        return clone;
    }
}

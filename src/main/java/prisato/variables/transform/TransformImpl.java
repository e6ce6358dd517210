package prisato.variables.transform;

import flux.FlowContext;

import prisato.dev.transform.TransformDev;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Abstract class that implements commonality between transforms. Includes
 * maintaining lists of files successfully or unsuccessfully transformed.
 */
public abstract class TransformImpl implements TransformDev, Cloneable, Serializable {

    /**
     * Both lists are raw and start empty; subclasses fill them with the outcome of each file.
     */
    protected List successfulFiles = new ArrayList();
    protected List unsuccessfulFiList = new ArrayList();

    public List getSuccessfulFiles() {
        return successfulFiles;
    }

    public List getUnsuccessfulFiList() {
        return unsuccessfulFiList;
    }

    public Object clone()
        throws CloneNotSupportedException // it should never happen!!!
    {
        // Shallow copy: a clone shares both file lists with the instance it came from, so adding
        // to one list changes the other.
        return super.clone();
    }

    /**
     * Subclasses write target from src; a failure is passed on to the caller as an exception.
     */
    public abstract void copy(FlowContext context, final String src,
        final String target) throws Exception;
}

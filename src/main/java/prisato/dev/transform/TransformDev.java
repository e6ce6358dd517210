package prisato.dev.transform;

import flux.FlowContext;
import flux.transform.Transform;

/**
 * A transform as the engine runs it: copies a source file to a target file, transforming it on the
 * way.
 */
public interface TransformDev extends Transform {

    /**
     * Writes the target file from the source file, transforming it on the way.
     */
    public void copy(FlowContext context, String src, String target) throws Exception;
}

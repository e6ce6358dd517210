package prisato.dev.transform;

import flux.transform.Transform;

/**
 * A transform as the engine runs it: copies a source file to a target file, transforming it on the
 * way.
 */
public interface TransformDev extends Transform {
}

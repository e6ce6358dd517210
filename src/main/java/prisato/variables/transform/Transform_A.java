package prisato.variables.transform;

import flux.transform.Transform;

import prisato.util.ObjectCloner;
import prisato.variables.file.AbstractFilePair;

/**
 * Flux variable to define transforms for folder and file pairs.
 */
public class Transform_A extends AbstractFilePair {

    public Transform transform;

    /**
     * The transform is copied by reflection so a clone never shares its Transform object with the
     * instance it came from.
     */
    public Object clone() throws CloneNotSupportedException {
        Transform_A o = (Transform_A) super.clone();
        o.transform = (Transform) ObjectCloner.cloneByReflection(transform);
        return o;
    }
}

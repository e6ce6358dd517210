package flux.transform;

/**   <p>
 * 	Factory used to create {@link Transform} steps.
 * </p>
 *
 *
 *  @see DosToUnixTransform
 *  @see UnixToDosTransform
 */

public interface TransformFactory
{

    /**
     * Each call hands back a transform picked by type; the type alone sets the conversion
     * direction.
     */
    public abstract DosToUnixTransform makeDosToUnixTransform();

    public abstract UnixToDosTransform makeUnixToDosTransform();

    /**
     * The name given here becomes the name of the new action step.
     */
    public abstract FileTransformAction makeFileTransformAction( String actionName );
}

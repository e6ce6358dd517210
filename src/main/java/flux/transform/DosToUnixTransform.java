package flux.transform;

/**
 *  Used to convert a DOS text file to UNIX.  This could be appended
 *  to a file transfer step with the primary purpose of transferring
 *  files from Windows systems to UNIX.
 *
 *
 *  @see Transform
 *  @see TransformFactory#makeUnixToDosTransform()
 *  @see TransformFactory#makeDosToUnixTransform()
 */
public interface DosToUnixTransform extends Transform {
}

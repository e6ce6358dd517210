package flux.transform;

/**
 *  Used to convert a UNIX text file to Windows.  This could be appended
 *  to a file transfer step with the primary purpose of transferring
 *  files from UNIX systems to Windows.
 *
 *
 *  @see Transform
 *  @see TransformFactory#makeUnixToDosTransform()
 *  @see TransformFactory#makeDosToUnixTransform()
*/
public interface UnixToDosTransform extends Transform {
}

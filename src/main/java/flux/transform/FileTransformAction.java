package flux.transform;

import flux.Action;
import flux.EngineException;
import flux.file.DoubleFileParameter;
import flux.file.FileActionResult;
import flux.file.FileCriteria;

/**
 * 	<p>
 *  Used to transform the contents of files from one format to
 *  another.  Currently only DOS to UNIX and UNIX to DOS is supported.
 *  </p>
 *
 *
 *  @see DosToUnixTransform
 *  @see UnixToDosTransform
 *  @see TransformFactory
 */
public interface FileTransformAction extends DoubleFileParameter, Action {
	/**    <p>
  *     The result of execution of the {@link FileTransformAction} step will
  *     be an object of this type.
  * </p>
  *
  */
	public static class FileTransformActionResult extends Transform_Res {
	}
	/**    <p>
 *     Use this method for sequential transformations.  Keep in mind that when
 *     you do this you are effectively adding a subdirectory as the source
 *     and destination will not be the same directory.  This action will not
 *     delete the source files and you will be responsible for cleaning
 *     up the directory.  I suggest putting a file delete step after or during this action's execution.
 * </p>
 * <pre>
 *    <code>
 *    FileTransformAction fta = factory.makeFileTransformAction("Transform 1");
 *    fta.setTransform(factory.makeDosToUnixTransform());
 *    fta.setSource("host", "user", "password", "source/directory");
 *    fta.add(FileCriteria.fileName().matches(".*\\.txt"));
 *    fta.setDestination("host", "user", "password", "dest/directory/ascii");
 *
 *    FileTransformAction fta2 = factory.makeFileTransformAction("Transform 2");
 *    fta2.setTransform(factory.makeUnixToDosTransform());
 *    fta2.setSource("host", "user", "password", "dest/directory/ascii");
 *    fta2.add(FileCriteria.fileName().matches(".*\\.txt"));
 *    fta2.setDestination("host", "user", "password", "dest/directory/back_to_binary");
 *    </code>
 * </pre>
 * <p>
 *  In this example, I am successively invoking two {@link flux.transform.FileTransformAction} steps.  The first step will get all files matching
 *  a *.txt pattern and convert them from DOS to UNIX.  The action then places the files in the "dest/directory/ascii" directory.
 *  The next step searches for the text files and converts them back to their original DOS
 *  format and stores them in a different location for sake of example.
 * </p>
 *
 * @param c The criteria to match files against.
 * @throws EngineException
 */
	public void add(FileCriteria c) throws EngineException;
	/**
	 * Returns the transform chosen by setTransform, which picks the direction of the conversion.
	 */
	public Transform getTransform();
	/**
	 * Result type behind FileTransformActionResult; clone is made public so callers can copy a
	 * result.
	 */
	class Transform_Res extends flux.file.FileActionResult implements Cloneable {
		/**
		 * Number of files that successfully transformed.
		 */
		public long successes;
		/**
		 * Number of files that could not be transformed.
		 */
		public long failures;
		/**
		 * Field-by-field copy from Object.clone, so successes and failures are carried over.
		 */
		public Object clone() throws CloneNotSupportedException {
			return super.clone();
		}
	}

	/**
	 * Used to set the {@link Transform} object to either {@link UnixToDosTransform} of
	 * {@link DosToUnixTransform}.  Setting this object may be interpreted as a boolean if you will.
	 * If you set the transform to {@link DosToUnixTransform} and you run this the {@link Action},
	 * it will convert the source files to UNIX format and place the files in the destination direction specified.
	 * If you set the transform to {@link UnixToDosTransform} and you run this the {@link Action},
	 * it will convert the source files to DOS format and place the files in the destination direction specified.
	 * <pre>
	 * &lt;code&gt;
	 * &lt;p&gt;
	 * public void example(String host, String username, String password) throws FluxException {
	 *    FileTransformAction a = factory.makeFileTransformAction("my file transform action");
	 *    a.setTransform(factory.makeDosToUnixTransform());
	 *    a.add(factory.fileName().matches(".*"));
	 *    a.setSource(host, username, password, "ascii_files");
	 *    a.setDestination(host, username, password, "binary_files");
	 * }
	 * &lt;/p&gt;
	 * &lt;/code&gt;
	 * </pre>
	 * In this example I have created a {@link FileTransformAction} step named
	 * "my file transform action".  This {@link Action} step has
	 * it's transform set to the {@link DosToUnixTransform}.  This means that when the
	 * {@link Action} runs, it will convert any files starting with the string
	 * pattern ".*" to unix and place the files in a local directory named "binary_files".
	 *
	 * @param t The transform to apply.
	 */
	public void setTransform(Transform t);

}

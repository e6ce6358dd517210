package prisato.database;

/**
 * No call may be made to the database unless a
 * <code>Connection</code> is requested. When finished the
 * <code>Connection</code> should be released.
 */
public interface ConnectionGovernor
{
  /**
   * Invoke this before trying to use the <code>Connection</code> to
   * make database calls.
   */
  public void requestConnection();

  /**
   * This is the converse of <code>requestConnection</code>. After the
   * <code>Connection</code> is no longer used it must be released.
   */
  public void releaseConnection();
}

package net.jini.lookup;

/**
 * Settings for codebase upload.
 */
public interface AvidCodebaseUploadSupport
{

  /**
   * The http location where the codebase is mapped.
   * @return String
   */
  String getCodebaseLocation();

  /**
   * Sets the http location where the codebase is mapped.
   */
  void setCodebaseLocation(String codebaseLocation);

  /**
   * The port used for codebase upload.
   * @return int
   */
  int getUploadPort();

  /**
   * Sets the port used for codebase upload.
   */
  void setUploadPort(int uploadPort);
}

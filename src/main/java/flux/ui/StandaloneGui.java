package flux.ui;

/**                                                                    <p>
	Development tool used to interface with {@link flux.Engine} without
	directly using method calls.	This tool displays error messages thrown by the
	engine to the GUI.
	</p>
	*/

public interface StandaloneGui
{
  /**
   * Opens the development GUI; the engine's error messages are shown in it.
   */
  public void run();
}

package prisato;

/**
 * Gives threads a way to reach the engine part responsible for them.
 */
public interface EngineContactInfoProvider  {

  /**
   * Called when a thread disposes of itself.
   */
  public void disposeThread();
}

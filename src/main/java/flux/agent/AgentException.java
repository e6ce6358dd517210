package flux.agent;

/**
 * Thrown when an agent cannot carry out a request, for example when it is asked to run work
 * while it is not free.
 */
public class AgentException extends Exception
{
  public AgentException(String message)
  {
    super(message);
  }

  /**
   * Keeps the underlying failure as the cause.
   */
  public AgentException(Throwable cause)
  {
    super(cause);
  }
}

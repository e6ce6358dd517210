/*
 * Common contract for handlers that run one step and return an ExecutionResult.
 */
package prisato.core.execution;

public interface ExecutionHandler {
    public ExecutionResult execute() throws Exception;
}

package prisato.net;

/**
 * Tagging interface for those messages that require sessions
 */
public interface SessionEnabled {

}

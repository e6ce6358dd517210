/*
 * Declares how an object supplies the security Subject tied to it.
 */
package prisato.security;

import flux.EngineException;

import javax.security.auth.Subject;

public interface Secured
{
    Subject	getSubject() throws EngineException;
}

/*
 * Supplies new security objects: every call constructs a fresh RoleImpl, GroupImpl or UserImpl,
 * and makeGroup(String) passes its domain name to the GroupImpl constructor.
 */
package prisato.security;

import flux.security.Group;
import flux.security.Role;
import flux.security.SecurityHelper;
import flux.security.User;

public class SecurityHelperImpl
	implements SecurityHelper
{
    public Role makeRole ()
        { return new RoleImpl(); }

    public Group makeGroup ()
        { return new GroupImpl(); }

    public Group makeGroup (String domainName)
        { return new GroupImpl(domainName); }

    public User makeUser ()
        { return new UserImpl(); }
}

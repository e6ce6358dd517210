package prisato.security;

import flux.security.Group;

import prisato.FlowChartNameValidator;
import prisato.util.ArgVerifier;

import java.util.Date;

/**
 * This class implements a JavaBean representing a group.
 */
public class GroupImpl implements Group
{
    /**
     * The well known name of a group
     */
    public static final String DEFAULT_GROUP = "default";
    /**
     * A new group has the name "default" until setName is called; the default constructor does not
     * run verifyName.
     */
    private String name = DEFAULT_GROUP;
    private Date expiration = null;

    /**
     * Return the date when this object expires.
     *
     * @return A <code>Date</code> object telling when this object expires, null if none is set.
     */
    public Date getExpiration()
    {
        return expiration;
    }

    /**
     * Returns the name of this group.
     *
     * @return A <code>String</code> representing the name of the group.
     */
    public String getName()
    {
        return name;
    }

    public void setExpiration(Date expiration)
    {
        this.expiration = expiration;
    }

    public void setName(String name)
    {
        // The name is checked before it is assigned, so a rejected name leaves the old one in
        // place.
        verifyName(name);
        this.name = name;
    }

    // check validity of the name.
    private final void verifyName(String name)
    {
        // The name must pass the argument check and must contain no wildcard characters.
        ArgVerifier.verifyArgument("group name", name);
        FlowChartNameValidator.validateNameNoWildcardCharacters(name, "group");
    }

    /**
     * Default constructor.
     */
    public GroupImpl()
    {
    }

    /**
     * Constructor that takes the name of the group.
     */
    public GroupImpl(String groupname)
    {
        setName(groupname);
    }
}

package prisato;

import flux.Configuration;
import flux.EngineException;
import flux.logging.Level;
import flux.logging.Logger;

import java.sql.Connection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

/**
 * Resolves roles and users through Active Directory. Every lookup opens and closes its own LDAP
 * context using the configured admin credentials.
 */
public class ActiveDirectoryRoleMembershipAdapter implements RoleMembershipAdapter
{

	private Configuration config = null;
	private Logger logger = null;

	private static final String initialContextFactory = "com.sun.jndi.ldap.LdapCtxFactory";
	private static final String securityAuthentication = "simple";

	/**
	 * Returns the groups the user with the given first name is a member of.
	 */

	public Set getRoles(String username)
	{
		// Matches on givenName, not the account name. The result is the parsed memberOf values.
		return get("user", "givenName", username, "memberOf");
	}

	/**
	 * The database connection is not used.
	 */
	public Set getRoles(String username, Connection connection)
	{
		return getRoles(username);
	}

	/**
	 * Looks up the members of the group whose common name is 'role' and returns
	 * the first names of those members.
	 */

	public Set getUserNames(String role, String group) throws EngineException
	{
		Set retVal = new HashSet();
		Set names = get("group", "cn", role, "member");
		Iterator iterator = names.iterator();
		while (iterator.hasNext()) {
			String objectName = (String) iterator.next();
			// The member values have already been cut down to their first component, for example
			// "Admins". They are then matched against the user's "name" attribute.
			retVal.addAll(get("user", "name", objectName, "givenName"));
		}
		return retVal;
	}

	public boolean isUser(String name) throws EngineException {
		return getUserNames(name, null).isEmpty();
	}

	private final Hashtable getEnvironment()
	{
		//set security credentials, note using simple cleartext authentication
		Hashtable env = new Hashtable();

		env.put(Context.INITIAL_CONTEXT_FACTORY, initialContextFactory);
		env.put(Context.SECURITY_AUTHENTICATION, securityAuthentication);
		env.put(Context.SECURITY_PRINCIPAL, config.getActiveDirectoryAdminUsername());
		env.put(Context.SECURITY_CREDENTIALS, config.getActiveDirectoryAdminPassword());
		env.put(Context.PROVIDER_URL, config.getActiveDirectoryLdapUrl());
		return env;
	}

	// Escapes the characters that have a special meaning in an LDAP search filter
	private static String escapeFilterValue(String value)
	{
		if (value == null) return null;
		StringBuffer escaped = new StringBuffer();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
				case '\\': escaped.append("\\5c"); break;
				case '*': escaped.append("\\2a"); break;
				case '(': escaped.append("\\28"); break;
				case ')': escaped.append("\\29"); break;
				case '\0': escaped.append("\\00"); break;
				default: escaped.append(c);
			}
		}
		return escaped.toString();
	}

	/**
	 * The result is never null. A TreeSet keeps the values sorted and drops duplicates. If a
	 * NamingException is logged, the values gathered so far are returned.
	 */
	private final Set get(String classtype, String attribute, String name, String returnAttributes)
	{
		Set retValue = new TreeSet();
		try {

			//Ex: (&(objectClass=group)(cn=ExampleGroup))
			String searchFilter = new StringBuffer()
					.append("(&(objectClass=")
					.append(classtype)
					.append(")(")
					.append(attribute)
					.append("=")
					.append(escapeFilterValue(name))
					.append("))")
					.toString();

			//Specify the name attributes to handle
			//Only the attributes selected will be returned
			String[] returnedAtts = { returnAttributes };

			//Create the search controls
			SearchControls searchCtls = new SearchControls();

			//Specify the search scope
			searchCtls.setSearchScope(SearchControls.SUBTREE_SCOPE);

			//Specify the attributes to return
			searchCtls.setReturningAttributes(returnedAtts);

			LdapContext  ctx  = new InitialLdapContext (getEnvironment(), null);

			NamingEnumeration answer = ctx.search(config.getActiveDirectorySearchBase(), searchFilter, searchCtls);

			//Loop through the search results
			while (answer.hasMoreElements()) {
			   //Multi-valued attributes such as members are distinguished names;
			   //only the value of the first component (e.g. the cn) is kept.
				SearchResult sr = (SearchResult)answer.next();
				Attributes attrs = sr.getAttributes();

				// Collect the attribute values
				if (attrs != null) {
					try
					{
						for (NamingEnumeration ae = attrs.getAll(); ae.hasMore(); ) {
							javax.naming.directory.Attribute attr = (javax.naming.directory.Attribute)ae.next();
							for (NamingEnumeration e = attr.getAll(); e.hasMore();) {
								String result = e.next().toString();
								// A distinguished name keeps only the text between the first '='
								// and the first ','. For example, "CN=Admins,OU=Groups,DC=corp"
								// gives "Admins". Values without both characters are kept whole.
								int indexOfEqualSign = result.indexOf("=");
								int indexOfComma = result.indexOf(",");
								if (indexOfEqualSign == -1 || indexOfComma == -1)
									retValue.add(result);
								else
									retValue.add(result.substring(indexOfEqualSign + 1, indexOfComma));
							}
						}
					}
					catch (NamingException e)
					{
						logger.log(Level.WARNING, e);
					}
				}
			}

			//close down context
			ctx.close();
			return retValue;
		}
		catch (NamingException e)
		{
			logger.log(Level.WARNING, e);
			return retValue;
		}
	}

	public ActiveDirectoryRoleMembershipAdapter(Configuration config, Logger logger)
	{
		this.config = config;
		this.logger = logger;
	}

}

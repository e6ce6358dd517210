package prisato.security;

import flux.EngineException;
import flux.logging.Logger;
import flux.security.User;

import prisato.ErrorMessages;
import prisato.Master;
import prisato.enginecommands.CommandUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Replaces a participant expression of a business process or mail action with the user names it
 * stands for. An expression starts at the user the flow chart runs as and walks the supervisor
 * tree in steps separated by dots, e.g. <code>${process-starter}</code>,
 * <code>${supervisor}</code>, <code>${process-starter.supervisors}</code>,
 * <code>${supervisor(Manager).subordinates}</code> or <code>${subordinates(Clerk)}</code>. A
 * step in parentheses is limited to the given role. The tokens are those of
 * ReplacementParserConstants.
 */
public class ReplacementParser implements ReplacementParserConstants
{
    /**
     * Returns the names the expression stands for; names that can't be found are left out.
     */
    public static Set parse(String expression, Master master, Connection con, Logger log, User user)
        throws EngineException, SQLException
    {
        String text = expression.trim();
        String prefix = literal(PREFIX);
        // Anything that doesn't start with the prefix token and end with "}" fails before any
        // lookup.
        if (!text.startsWith(prefix) || !text.endsWith("}"))
            throw new EngineException(ErrorMessages.makeAddressReplacementFailed(expression));
        String groupName = CommandUtil.getGroupName(master, con);
        // The walk starts from the single user the flow chart runs as.
        Set current = new HashSet();
        current.add(user);
        Set names = null;
        int position = prefix.length();
        while (position < text.length())
        {
            // Dots and braces inside parentheses don't end a step, so a role may contain them.
            int end = nextEnd(text, position);
            if (end == -1)
                throw new EngineException(ErrorMessages.makeAddressReplacementFailed(expression));
            String step = text.substring(position, end);
            String role = null;
            int open = step.indexOf('(');
            // Only a step ending in ")" has a role. Otherwise the whole step, "(" included, is
            // taken as the step name and fails in apply.
            if (open != -1 && step.endsWith(")"))
            {
                // "supervisor(Manager)" gives step "supervisor" and role "Manager". The step name
                // isn't trimmed, so a space before "(" fails.
                role = step.substring(open + 1, step.length() - 1).trim();
                step = step.substring(0, open);
            }
            names = apply(step, role, current, master, con, groupName, expression);
            // Skips the dot or brace that ended the step.
            position = end + 1;
            // Names are turned back into users only when another step follows. The last step's
            // names are the result, and names missing from the user table drop out here.
            if (position < text.length())
                current = users(names, master, con, log);
        }
        // A user with no supervisor for the role adds null in apply; it is removed here.
        names.remove(null);
        return names;
    }

    /**
     * The end of the step that starts at position: the next dot or closing brace outside
     * parentheses.
     */
    private static int nextEnd(String text, int position)
    {
        int depth = 0;
        for (int i = position; i < text.length(); i++)
        {
            char c = text.charAt(i);
            if (c == '(')
                depth++;
            else if (c == ')')
                depth--;
            else if (depth == 0 && (c == '.' || c == '}'))
                return i;
        }
        // No dot or brace outside parentheses was found, for example when a parenthesis is left
        // open.
        return -1;
    }

    private static Set apply(String step, String role, Set users, Master master, Connection con,
        String groupName, String expression) throws EngineException, SQLException
    {
        // A set, so a name reached from several users appears once.
        Set names = new HashSet();
        for (Iterator it = users.iterator(); it.hasNext();)
        {
            User user = (User) it.next();
            // A starter or supervisors step with a role matches no branch and fails the parse.
            if (step.equals(name(STARTEREND)) && role == null)
            {
                names.add(user.getUsername());
            }
            else if (step.equals(name(SUPERVISOREND)))
            {
                // The single supervisor is kept under the null role.
                names.add(user.getSupervisors().get(role));
            }
            else if (step.equals(name(SUPERVISORSEND)) && role == null)
            {
                names.addAll(user.getSupervisors().values());
            }
            else if (step.equals(name(SUBORDINATESEND)))
            {
                // Looked up in the store under the engine's group name, limited to the role when
                // one is given.
                names.addAll(master.getStore().getSubordinateUsernames(con, user.getUsername(), role, groupName));
            }
            else
            {
                throw new EngineException(ErrorMessages.makeAddressReplacementFailed(expression));
            }
        }
        return names;
    }

    private static Set users(Set names, Master master, Connection con, Logger log)
        throws EngineException, SQLException
    {
        Set users = new HashSet();
        for (Iterator it = names.iterator(); it.hasNext();)
        {
            String name = (String) it.next();
            if (name != null)
            {
                User user = master.getStore().getTableValidator().USER_TABLE.getUser(master, con, name, log);
                if (user != null)
                    users.add(user);
            }
        }
        return users;
    }

    /**
     * The text of a token without its quotes.
     */
    private static String literal(int token)
    {
        String image = tokenImage[token];
        // A token image holds its literal in double quotes, so the first and last characters are
        // dropped.
        return image.substring(1, image.length() - 1);
    }

    /**
     * The step name of a token that ends an expression, such as supervisor for "supervisor}".
     */
    private static String name(int token)
    {
        String image = literal(token);
        // Steps are compared without the closing brace, so one name serves both for the last step
        // and for a step followed by a dot.
        return image.substring(0, image.length() - 1);
    }
}

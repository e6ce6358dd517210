/*
 * Base for transactional commands that act on a namespace. The constructor validates the
 * namespace, rewrites the user wildcards * and ? to the SQL LIKE wildcards % and _, and stores the
 * result in a final field. A constructor flag chooses one of two rule sets, one for regular
 * namespaces and one for subflowchart namespaces. Security is deferred: performSecurityChecks only
 * sets performSecurityCheck, and subclasses read that flag in execute before they do the
 * permission check themselves.
 */
package prisato.enginecommands;

import flux.EngineException;

import prisato.ErrorMessages;
import prisato.Master;
import prisato.StringUtil;

public abstract class NamespaceCommand extends TransactionalCommand
{
    protected final String namespace;
    protected final String namespaceAction;
    /**
     * False until performSecurityChecks runs; it is not final because it is set after
     * construction.
     */
    protected boolean performSecurityCheck;

    protected String getNamespace() { return namespace; }
    
    protected final void performSecurityChecks() { performSecurityCheck = true; }    
    
    /**
     * Uses the same validation as verifyNameSpace, but a rejection surfaces as an EngineException
     * that carries the same message.
     */
    public static String verifyNamespaceThrowEngineException(String namespace) 
        throws EngineException
    {
        try
        {
            return verifyNameSpace(namespace);
        }
        catch ( IllegalArgumentException e )
        {
            throw new EngineException(e.getMessage());
        }
    }
    
    public static String verifyNameSpace(String nameSpace)
    {
        if ( StringUtil.isNullOrEmpty(nameSpace) )
            throw new IllegalArgumentException(ErrorMessages.makeNullOrEmptyError("namespace"));
            
        // Regular namespaces can contain regular wildcards, but they may
        // not contain database wildcards or extensions (a $ sign).
        
        if ( containsDatabaseWildCardsOrDollar(nameSpace) )
            throw new IllegalArgumentException(ErrorMessages.makeIllegalNamespace());
            
        return translateWildCards(nameSpace);
    }

    /**
     * Here $ is allowed but *, ? and . are rejected, so "/a$1" is returned unchanged.
     */
    public static String verifySubFlowChartNameSpace(String nameSpace)
    {
        if ( StringUtil.isNullOrEmpty(nameSpace) )
            throw new IllegalArgumentException(ErrorMessages.makeNullOrEmptyError("namespace"));

        // A subflowchart namespace may contain extensions, which start with a $ sign,
        // but it may not contain regular wildcards.
            
        if ( containsWildCardsExceptDollarSign(nameSpace) )
            throw new IllegalArgumentException(ErrorMessages.makeIllegalNamespace());
            
        return translateWildCards(nameSpace);
    }
    
    private static final String translateWildCards(String nameSpace)
    {
        // translate * and ? to % and _ if necessary
        return nameSpace.replace('*', '%').replace('?', '_');
    }
    
    private static final boolean containsDatabaseWildCardsOrDollar(String namespace)
    {
        return containsDatabaseWildCards(namespace)
            || containsReservedCharacter('$', namespace);
    }
    
    /**
     * A dot counts both as a database wildcard and as a regular wildcard, so both verify methods
     * reject it.
     */
    public static boolean containsDatabaseWildCards(String namespace)
    {
        return 
            containsReservedCharacter('%', namespace)
            || containsReservedCharacter('_', namespace)
            || containsReservedCharacter('.', namespace);
    }
    
    /**
     * Unlike containsWildCardsExceptDollarSign, this also treats $ as a wildcard.
     */
    public static boolean containsWildCards(String namespace)
    {
        return containsWildCardsExceptDollarSign(namespace)
			|| containsReservedCharacter('$', namespace);
    }
    
    public static boolean containsWildCardsExceptDollarSign(String namespace)
    {
        return
            containsReservedCharacter('*', namespace)
            || containsReservedCharacter('?', namespace)
            || containsReservedCharacter('.', namespace);
    }
    
    private static final boolean containsReservedCharacter(char reservedCharacter, String name)
    {
        return name.indexOf(reservedCharacter) != -1;
    }

    public static String translateWildcardsForRegex(String namespace)
    {
        // Java regular expressions need .* where a namespace uses a plain *,
        // so each * is transformed to .*
        
        StringBuffer s = new StringBuffer(namespace);
        
        // The search resumes two characters past the replaced position, so the * just inserted as
        // part of ".*" is not found again. For example, "*x*" becomes ".*x*" and then ".*x.*".
        // Only * is changed; every other character passes through as it is.
        for ( int wildcardPos = s.indexOf("*"); wildcardPos != -1; wildcardPos = s.indexOf("*", wildcardPos + 2) )
            s.replace(wildcardPos, wildcardPos + 1, ".*");
        
        return s.toString();
    }
    
    public NamespaceCommand(Master master, String methodName, Class[] argTypes, Object[] args, Class resultType, String commandSpecificNdc, String namespace, String namespaceAction)
    {
        this(master, methodName, argTypes, args, resultType, commandSpecificNdc, namespace, namespaceAction, false);
    }
    
    public NamespaceCommand(Master master, String methodName, Class[] argTypes, Object[] args, Class resultType, String commandSpecificNdc, String namespace, String namespaceAction, boolean accountForSubFlowCharts)
    {
        super(master, methodName, argTypes, args, resultType, commandSpecificNdc);
        // A failed validation throws IllegalArgumentException out of the constructor, so no
        // command is built for a bad namespace.
        if ( accountForSubFlowCharts )
            this.namespace = verifySubFlowChartNameSpace(namespace);
        else
            this.namespace = verifyNameSpace(namespace);
        this.namespaceAction = namespaceAction;
    }
}

/*
 * Replaces variable markers, delimited by the PREFIX and SUFFIX that a subclass passes to the
 * constructor, inside strings and inside objects that carry strings: string map entries, URLs,
 * file criteria with their hosts and include patterns, criteria pairs with their renamers, and
 * maps. The public substitute(Object, Action, PropertyDescriptor) picks a builder from the
 * element's type through ClassAnalyzer, runs checkTypeAndInvoke on each element, and gives the
 * results, the action and the property descriptor to the builder. Each object path ends in
 * substituteString. It checks that markers pair up, parses out the names, asks findInScope for
 * each value and splices it in through replaceVariable. A subclass supplies the markers, the scope
 * lookup and doReplaceAll; DateSubstitutor overrides substituteString instead.
 */
package prisato.util.substitution;

import flux.Action;
import flux.EngineException;
import flux.StringMapEntry;
import flux.file.FileCriteria;
import flux.file.FileCriteriaPair;
import flux.file.NetworkHost;
import flux.file.Renamer;
import flux.file.UncHost;
import flux.file.ZipFileCriteria;
import flux.logging.Logger;

import prisato.ErrorMessages;
import prisato.StringUtil;
import prisato.variables.file.AbstractFileCriteria;
import prisato.variables.file.File_Pattern;
import prisato.variables.file.Glob_Renamer;
import prisato.variables.file.Null_Renamer;
import prisato.variables.file.Regex_Renamer;

import java.beans.PropertyDescriptor;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.rmi.RemoteException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * The only state is the two markers, the logger and a ClassAnalyzer, all set in the constructor,
 * so everything for one call travels through parameters and return values.
 */
public abstract class AbstractSubstitutor implements FluxCapacitor
{
    /**
     * Opening marker of a variable, searched for literally with indexOf; DateSubstitutor passes
     * "${date " here.
     */
    protected final String PREFIX;
    /**
     * Closing marker; only a SUFFIX found after a PREFIX closes a variable, so a stray SUFFIX
     * before the first PREFIX is skipped.
     */
    protected final String SUFFIX;
    
    /**
     * Receives info messages when a URL cannot be rebuilt, a value cannot be encoded or decoded,
     * or a value has an unsupported type; in each case the input is kept rather than an exception
     * thrown.
     */
    protected Logger log;
    
    /**
     * Maps an element to one of the ClassAnalyzer type numbers, or -1, which both
     * createArrayBuilder and checkTypeAndInvoke turn into IllegalSubstitutionType.
     */
    private ClassAnalyzer classAnalyzer;

    /**
     * Looks up the value of the named variable in this substitutor's scope.
     * @param name the variable name
     * @return the value of the variable
     * @throws ElementNotFoundException if the variable is not in scope
     */
    protected abstract Object findInScope(String name) 
        throws ElementNotFoundException, EngineException;

    
    /**
     * Returns a new entry only when substitution changed the value, and null when it did not; in
     * the array path of substitute a null result makes the original entry get added, so unchanged
     * entries keep their identity.
     */
    protected Object substituteStringMapEntry(StringMapEntry stringMapEntry) 
        throws EngineException, RemoteException
    {
        String elementValue = substituteString(stringMapEntry.getValue());
        if (!(elementValue.contentEquals(new StringBuffer(stringMapEntry.getValue()))))
        {
            StringMapEntry entry = new StringMapEntry();
            entry.setKey(stringMapEntry.getKey());
            entry.setValue(elementValue);
            return entry;
        }
        return null;
    }
    
    /**
     * Only Glob_Renamer, Null_Renamer and Regex_Renamer are cloned and substituted; any other
     * renamer, or a null one, yields null, and substituteFileCriteriaPair then keeps the pair's
     * existing renamer.
     */
    protected Object subtituteRenamer(Renamer renamer)
        throws EngineException, RemoteException
    {
        Renamer myRenamer = null;
        try
        {
            if (renamer instanceof Glob_Renamer)
            {
                myRenamer = (Glob_Renamer) ((Glob_Renamer)renamer).clone();
            }
            else if (renamer instanceof Null_Renamer)
            {
                myRenamer = (Null_Renamer) ((Null_Renamer)renamer).clone(); 

            }
            else if (renamer instanceof Regex_Renamer)
            {
                myRenamer = (Regex_Renamer) ((Regex_Renamer)renamer).clone();
            }
        }
        catch (CloneNotSupportedException e) { }

        if (myRenamer != null)
        {
            // The patterns are read from the passed renamer and written into the clone. The
            // to-pattern goes through substitute(String), which checks for markers before calling
            // substituteString.
            myRenamer.setFromPattern(substituteString(renamer.getFromPattern()));
            myRenamer.setToPattern(substitute(renamer.getToPattern()));
        }
        return myRenamer;
    }
    
    /**
     * Works on a clone when AbstractFileCriteria.clone succeeds; if cloning is not supported, the
     * passed criteria object itself is changed and returned.
     */
    protected Object substituteFileCriteria(FileCriteria criteria)
        throws EngineException, RemoteException
    {
        FileCriteria clonedCriteria = criteria;
        try { 
            clonedCriteria = (FileCriteria)((AbstractFileCriteria) criteria).clone(); 
        } catch (CloneNotSupportedException e) { }
        
        // A zip criteria also carries the archive file name, which may hold variables of its own.
        if (clonedCriteria instanceof ZipFileCriteria)
        {
            String zipFilename = substituteString(((ZipFileCriteria) clonedCriteria).getZipFilename());
            if (zipFilename != null)
            {
                ((ZipFileCriteria) clonedCriteria).setZipFilename(zipFilename);
            }
        }
        String baseDirectory = clonedCriteria.getBaseDirectory();
        // A null or empty base directory is left alone, so no substitution is attempted on it.
        if (!StringUtil.isNullOrEmpty(baseDirectory))
        {
            baseDirectory = substituteString(baseDirectory);
            if (baseDirectory != null)
            {
                // A base directory that comes out as exactly "/" is stored as the empty string;
                // any other result is stored as is.
                if (baseDirectory.equalsIgnoreCase("/"))
                {
                    clonedCriteria.setBaseDirectory("");
                }
                else
                {
                    clonedCriteria.setBaseDirectory(baseDirectory);
                }
            }
        }
        
        // Host credentials and names are substituted on the host object that the criteria returns
        // from getHost.
        substituteHostProperties(clonedCriteria);
        
        // Patterns are collected first and passed to include only after this loop ends, so include
        // is never called while the pattern iterator is still open.
        Set subbedCriteria = new HashSet();
        Iterator critIter = clonedCriteria.getIncludePatterns().iterator();
        while (critIter.hasNext())
        {
            File_Pattern include = (File_Pattern) critIter.next();
            String subbedInclude = substituteString(include.getPattern());
            // A pattern is rebuilt only when substitution changed it, and the rebuilt pattern
            // keeps the original minimum count; unchanged patterns go back in as the same object.
            if (subbedInclude != null && !include.getPattern().equals(subbedInclude))
            {
                subbedCriteria.add(new File_Pattern(subbedInclude, include.getMinimumCount()));
            }
            else
            {
                subbedCriteria.add(include);
            }
            // Each pattern is removed from the criteria through the iterator, so when the loop
            // ends only the patterns re-added below remain.
            critIter.remove();
        }

        Iterator subbedCritIter = subbedCriteria.iterator();
        while (subbedCritIter.hasNext())
        {
            Object myObject = subbedCritIter.next();
            if (myObject instanceof String)
            {
                clonedCriteria.include((String) myObject);
            }
            else
            {
                clonedCriteria.include(((File_Pattern) myObject).getPattern(), ((File_Pattern) myObject).getMinimumCount());
            }
        }
        return clonedCriteria;
    }
    
    /**
     * Every host field is URL-decoded before substitution and encoded again after it, so a marker
     * stored in escaped form, such as %24%7Bx%7D, decodes to ${x} and can be found. UTF-8 is a
     * standard charset in Java, so the catch branches fall back to substituting the raw value.
     */
    private final void substituteHostProperties(FileCriteria criteria)
        throws EngineException, RemoteException
    {
        if (criteria.getHost() instanceof NetworkHost)
        {
            NetworkHost networkHost = (NetworkHost) criteria.getHost();
            String subbedVar;
            try
            {
                subbedVar = substituteString(URLDecoder.decode(networkHost.getUsername(), "UTF-8"));
            }
            catch (UnsupportedEncodingException e)
            {
                subbedVar = substituteString(networkHost.getUsername());
            }
        
            try
            {
                networkHost.setUsername(URLEncoder.encode(subbedVar, "UTF-8"));
            }
            catch (UnsupportedEncodingException e)
            {
                networkHost.setUsername(subbedVar);
            }
            
            try
            {
                subbedVar = substituteString(URLDecoder.decode(networkHost.getName(), "UTF-8"));
            }
            catch (UnsupportedEncodingException e)
            {
                subbedVar = substituteString(networkHost.getName());
            }
        
            try
            {
                networkHost.setName(URLEncoder.encode(subbedVar, "UTF-8"));
            }
            catch (UnsupportedEncodingException e)
            {
                networkHost.setName(subbedVar);
            }
        
            try
            {
                subbedVar = substituteString(URLDecoder.decode(networkHost.getPassword(), "UTF-8"));
            }
            catch (UnsupportedEncodingException e)
            {
                subbedVar = substituteString(networkHost.getPassword());
            }
        
            try
            {
                networkHost.setPassword(URLEncoder.encode(subbedVar, "UTF-8"));
            }
            catch (UnsupportedEncodingException e)
            {
                networkHost.setPassword(subbedVar);
            }
        
            // Only a host that is both a NetworkHost and a UncHost gets its domain substituted,
            // because this check sits inside the NetworkHost branch.
            if (criteria.getHost() instanceof UncHost)
            {
                UncHost uncHost = (UncHost) criteria.getHost();
                try
                {
                    subbedVar = substituteString(URLDecoder.decode(uncHost.getDomain(), "UTF-8"));
                }
                catch (UnsupportedEncodingException e)
                {
                    subbedVar = substituteString(uncHost.getDomain());
                }
                
                // The domain is written back only when substitution returned a value.
                if (subbedVar != null)
                {
                    try
                    {
                        uncHost.setDomain(URLEncoder.encode(subbedVar, "UTF-8"));
                    }
                    catch (UnsupportedEncodingException e)
                    {
                        uncHost.setDomain(subbedVar);
                    }
                }
            }
        }
    }
    
    /**
     * The pair itself is changed and returned. Source, target and renamer are each substituted
     * independently, and only non-null results replace the pair's current parts.
     */
    protected Object substituteFileCriteriaPair(FileCriteriaPair pair)
        throws EngineException, RemoteException
    {
        FileCriteria substitutedSource = (FileCriteria) substituteFileCriteria(pair.getSource());
        FileCriteria substitutedTarget = (FileCriteria) substituteFileCriteria(pair.getTarget());
        Renamer substitutedRenamer = (Renamer) subtituteRenamer(pair.getRenamer());
        if (substitutedSource != null)
        {
            pair.setSource(substitutedSource);
        }
        if (substitutedTarget != null)
        {
            pair.setTarget(substitutedTarget);
        }
        if (substitutedRenamer != null)
        {
            pair.setRenamer(substitutedRenamer);
        }
        return pair;
    }
        
    protected String substituteString(String element)
        throws EngineException
    {
        // Without markers the element comes back untouched; with unpaired markers isSubstitutable
        // throws EngineException before any lookup.
        if (isSubstitutable(element))
        {
            String[] variableNamesToReplace = parseVariableNames(element);
            for (int x = 0; x < variableNamesToReplace.length; x++)
            {
                Object configPropValue;
                try
                {
                    // A name the scope does not know is skipped, so its marker stays in the string
                    // as written; a null value is skipped the same way.
                    configPropValue = findInScope(variableNamesToReplace[x]);
                }
                catch (ElementNotFoundException e)
                {
                    continue;
                }
                if (configPropValue!=null)
                {
                    // Each replacement works on the result of the one before, so for "${a}-${b}"
                    // with a=1 and b=2 the string becomes "1-${b}" and then "1-2".
                    element = replaceVariable(configPropValue,element,variableNamesToReplace[x]);
                }
            }
            return element;
        }
        return element;
    }
    
    protected URL substituteURL(URL url)
        throws EngineException, RemoteException
    {
        // A file URL is rebuilt from protocol and substituted path alone; any other protocol has
        // its host, user info and path substituted.
        String protocol = url.getProtocol();
        if (protocol.equalsIgnoreCase("file"))
        {
            String path = substituteString(url.getPath());
            try
            {
                return new URL(protocol + "://" + path);
            }
            catch (MalformedURLException e)
            {
                log.info(ErrorMessages.unableToReconstructUrl(protocol, "", "", "", "", -1, path));
            }
        }
        else
        {
            String host = url.getHost();
            String path = url.getPath();
            String username = null;
            String password = null;
            String info = url.getUserInfo() == null ? "" : url.getUserInfo();
            String domain = null;
            int port = url.getPort();
            
            // User info may have the form domain;user:password. For "CORP;bob:pw" the split gives
            // domain "CORP" and info "bob:pw".
            if (info.indexOf(';') > -1)
            {
                String[] split = info.split(";");
                domain = split[0];
                info = split[1];
            }
            
            // Username and password are taken only when the info holds a colon; info without one,
            // such as "bob", leaves both null.
            String[] split = info.split(":");
            if (split != null && split.length > 1)
            {
                username = split[0];
                password = split[1];
            }
        
            try
            {
                // Credentials are substituted only when both are present. Each is decoded,
                // substituted and encoded again, the same way as in substituteHostProperties.
                if (username != null && password != null)
                {
                    username = URLEncoder.encode(substituteString(URLDecoder.decode(username, "UTF-8")), "UTF-8");
                    password = URLEncoder.encode(substituteString(URLDecoder.decode(password, "UTF-8")), "UTF-8");
                }
                host = URLEncoder.encode(substituteString(URLDecoder.decode(host, "UTF-8")), "UTF-8");
                // The path is substituted without decoding, unlike the host and credentials.
                path = substituteString(path);
            }
            catch (UnsupportedEncodingException e)
            {
                log.info(ErrorMessages.makeUnableToDecodeVariable(url.toString(), e.getMessage()));
            }

            try
            {
                // Query and fragment are copied unchanged, and the port is written only when the
                // URL had one, since getPort returns -1 when none is set.
                return new URL(protocol + "://" + buildUserInfo(domain, username, password) + "@" + host + 
                        (port == -1 ? "" : (":" + port)) + path +
                        (url.getQuery() == null ? "" : ("?" + url.getQuery())) +
                        (url.getRef() == null ? "" : ("#" + url.getRef())));
            }
            catch (MalformedURLException e)
            {
                // the password is masked so it does not end up in the log
                log.info(ErrorMessages.unableToReconstructUrl(protocol, domain, username,
                        password == null ? null : "****", host, port, path));
            }
        }
        // When rebuilding fails the URL passed in is returned, so the caller always gets a usable
        // URL.
        return url;
    }
    
    /**
     * Omits each missing part with its separator; domain "CORP", user "bob" and password "pw" give
     * "CORP;bob:pw", and all three null give the empty string.
     */
    private final String buildUserInfo(String domain, String username, String password)
    {
        return (domain != null ? (domain + ";") : "") + (username != null ? (username + ":") : "") + (password != null ? password : "");
    }
    
    /**
     * checks the object type and wraps it in a collection builder if necessary. If a String, is just set.
     * Invokes the substitution if IllegalSubstitutionType is not thrown. If the element is a composite,
     * such as an array or a map, it will invoke substitution on each element.
     * @param element java.lang.Object
     * @param currentAction flux.Action
     * @param descriptor java.beans.PropertyDescriptor
     */
    public void substitute(Object element, Action currentAction, PropertyDescriptor descriptor)
        throws EngineException, RemoteException
    {
        // Stays null until an array element of a supported type is seen; that element's type fixes
        // which builder, and so which array type, is used.
        SubstitutionBuilder builder = null;
        
        // Arrays are checked first, then maps, then single objects; only one path runs per call.
        if (classAnalyzer.isObjectArray(element))
        {
            // element is an object array
            int arrayLength = Array.getLength(element);
            for (int j = 0; j < arrayLength; j++)
            {
                Object arrayElement = Array.get(element, j);
                Object replacedElement = null;   
                // Elements before the first supported one are skipped and never reach the builder,
                // so the built array can be shorter than the input.
                if (builder == null)
                {
                    try
                    {
                        builder = createArrayBuilder(arrayElement, arrayLength);
                    }
                    catch (IllegalSubstitutionType illegalSubstitutionType)
                    {
                        // unsupported element type, skip it
                        continue;
                    }
                }
                try
                {
                    replacedElement = checkTypeAndInvoke(arrayElement);
                }
                catch (IllegalSubstitutionType illegalSubstitutionType)
                {
                    // Once a builder exists, an element of an unsupported type is added as null,
                    // so its position is kept.
                    arrayElement = null;
                }

                // A null result means the element needed no new object, as for an unchanged
                // StringMapEntry, so the original element is added instead.
                if (replacedElement != null)
                {
                    builder.addElement(replacedElement);
                }
                else
                {
                    builder.addElement(arrayElement);
                }
            }
            // If no element had a supported type, no builder exists and nothing is built or passed
            // on.
            if (builder != null)
            {
                // array was created, build it
                builder.buildObjectArrayAndInvoke(currentAction, descriptor);
            }
            return;
        }
        
        // ELSE...
        
        if (classAnalyzer.isObjectMap(element))
        {
            // element is a Map
            Map objectMap = (Map) element;
            try
            {
                // The map's size goes to the builder, while the whole map is substituted at once
                // through checkTypeAndInvoke and substituteMap.
                builder = createArrayBuilder(element, objectMap.size());
                if (builder != null)
                {
                    builder.buildObjectAndInvoke(checkTypeAndInvoke(element), currentAction, descriptor);
                }
            }
            catch (IllegalSubstitutionType illegalSubstitutionType)
            {
            }
        }
        else
        {
            // build one
            try
            {
                // A single object gets a builder with size 0; an unsupported type ends the call
                // quietly through the catch below.
                builder = createArrayBuilder(element, 0);
                if (builder != null)
                {
                    builder.buildObjectAndInvoke(checkTypeAndInvoke(element), currentAction, descriptor);
                }
            }
            catch (IllegalSubstitutionType illegalSubstitutionType)
            {
                // unsupported type, nothing to substitute
            }
        }
    }
    
    /**
     * Chooses the builder whose array type matches the element; size is the array length, the map
     * size or 0, depending on the path in substitute.
     */
    private final SubstitutionBuilder createArrayBuilder(Object element, int size)
        throws IllegalSubstitutionType
    {
        switch (
                classAnalyzer.convertClassToNumber(element)
            )
        {
            case(ClassAnalyzer.STRING):
                return new StringSubstitutionBuilder(size, log);
            case(ClassAnalyzer.STRING_MAP_ENTRY):
                return new StringMapEntrySubstitutionBuilder(size, log);
            case(ClassAnalyzer.URL):
            	return new URLSubstitutionBuilder(size, log);
            case(ClassAnalyzer.FILE_CRITERIA):
                return new FileCriteriaSubstitutionBuilder(size, log);
            case(ClassAnalyzer.FILE_CRITERIA_PAIR):
                return new FileCriteriaPairSubstitutionBuilder(size, log);
            case(ClassAnalyzer.MAP):
            	return new MapSubstitutionBuilder(size, log);    
            default:
                throw new IllegalSubstitutionType(
                    new StringBuffer().append("Class ").append(element.getClass().getName()).
                    append(" is not supported by Flux substitution.").toString()
                            );
        }
    }
    
    /**
     * check the object type and get the correct substitution to run.
     * @param element java.lang.Object
     * @return java.lang.Object
     */
    protected Object checkTypeAndInvoke(Object element) 
        throws IllegalSubstitutionType, EngineException, RemoteException
    {
        // Uses the same type numbers as createArrayBuilder, so each supported type has both a
        // builder and a substitution routine.
        switch (
                classAnalyzer.convertClassToNumber(element)
            ) 
        {
            case(ClassAnalyzer.STRING):
                return substituteString((String)element);
            case(ClassAnalyzer.STRING_MAP_ENTRY):
                return substituteStringMapEntry((StringMapEntry)element);
            case(ClassAnalyzer.URL):
            	return substituteURL((URL)element);
            case(ClassAnalyzer.FILE_CRITERIA):
                return substituteFileCriteria((FileCriteria)element);
            case(ClassAnalyzer.FILE_CRITERIA_PAIR):
                return substituteFileCriteriaPair((FileCriteriaPair)element);
            case(ClassAnalyzer.MAP):
            	return substituteMap((Map)element);
            default:
                throw new IllegalSubstitutionType(
                    new StringBuffer().append("Class ").append(element.getClass().getName()).
                    append(" is not supported by Flux substitution.").toString()
                );
        }
    }
    
    /**
     * Builds a new map of the same class through its no-argument constructor. String keys and
     * values are substituted, and all other keys and values are copied as they are.
     */
    private final Object substituteMap(Map element)
    {
        Map newMap = null;
        try
        {
            newMap = (Map)element.getClass().newInstance();
        }
        catch (Exception e)
        {
            // newMap stays null if the map class cannot be instantiated
        }

        boolean needsSub = false;
        Iterator keyIter = element.keySet().iterator();
        while (keyIter.hasNext())
        {
            Object key = keyIter.next();
            Object value = element.get(key);
            
            try
            {
                if (key instanceof String)
                {
                    key = substituteString((String)key);
                    // Set as soon as any String key or value is seen, even if substitution leaves
                    // it unchanged; for example {"a"=5} returns the new map, while {1=2} returns
                    // the original.
                    needsSub = true;
                }
                if (value != null)
                {
                    if (value instanceof String)
                    {
                        value = substituteString((String)value);
                        needsSub = true;
                    }
                }
            }
            catch (Exception e)
            {
                // An entry whose substitution throws, for example an EngineException from unpaired
                // markers, is left out of the new map.
                continue; // don't add to the new map...
            }

            if (newMap != null)
            {
                newMap.put(key, value);
            }
        }
        
        if (needsSub)
        {
            // if an exception happened, this could be true anyway...
            return newMap;
        }
        return element;
    }
    
    /**
     * Returns whether the string contains the prefix; the prefixes and suffixes must match up.
     * @param variable the string to check
     * @return true if the string contains at least one prefix
     * @throws EngineException if the opening and closing brackets do not match
     */
    protected boolean isSubstitutable(String variable)
        throws EngineException 
    {
        // The count of PREFIX occurrences bounds the loop below, which checks each PREFIX in turn
        // for a SUFFIX after it.
        int count = countPossibleSubstitutableInstances(variable);
        
        if (count != 0)
        {
            int prefixCount = 0;
            int suffixCount = 0;
            int prefixPreviousIndex;
            int suffixPreviousIndex;
            String string = variable;

            for (int i = 0; i < count; i++)
            {
                // Always searches from the start of the remaining text, which is cut after each
                // matched SUFFIX below.
                prefixPreviousIndex = string.indexOf(PREFIX);
                if (prefixPreviousIndex > -1)
                {
                    prefixCount++;
                }
                suffixPreviousIndex = string.indexOf(SUFFIX);

                if (suffixPreviousIndex > -1)
                {
                    // Skips any SUFFIX that comes before the current PREFIX. If no SUFFIX follows
                    // the PREFIX, indexOf returns -1, the loop stops and no suffix is counted.
                    while (suffixPreviousIndex > -1 && suffixPreviousIndex <= prefixPreviousIndex)
                    {
                        suffixPreviousIndex = string.indexOf(SUFFIX, suffixPreviousIndex + SUFFIX.length());
                    }
                    if (suffixPreviousIndex > -1)
                    {
                        suffixCount++;
                    }
                }
             
                // For "a${x}b${y}" with markers "${" and "}", the first pass matches at 1 and 4
                // and keeps "b${y}"; the second pass counts the pair in that, giving 2 and 2. For
                // "${x" the suffix is -1, so the counts are 1 and 0 and an exception follows.
                if (prefixPreviousIndex > -1 && suffixPreviousIndex > -1)
                {
                    string = string.substring(
                        suffixPreviousIndex + SUFFIX.length(),
                        string.length()
                    );
                }
                else
                {
                    break;
                }
            }

            // Stopping early at a PREFIX without a SUFFIX leaves prefixCount above suffixCount,
            // which is what raises the exception.
            if (prefixCount != suffixCount)
            {
                throw new EngineException(
                    new StringBuffer().append("Opening and closing brackets on variable substitution for string ").
                    append(variable).append(" did not match.").toString());
            }
            return true;
        }
        return false;
    }

    /**
     * Counts occurrences of PREFIX that do not overlap by cutting the string after each match; an
     * empty string gives 0, and a null string throws NullPointerException at indexOf.
     */
    protected int countPossibleSubstitutableInstances(String variable)
    {
        int count = 0;
        int index;
        String countingVar = variable;

        index = countingVar.indexOf(PREFIX);

        while (index != -1)
        {
            count++;

            countingVar = countingVar.substring(index + PREFIX.length(), countingVar.length());

            index = countingVar.indexOf(PREFIX);
        }
        return count;
    }

    /**
     * Given a String containing a property (in the form ${propertyName}); a String array
     * containing the parsed names of variables needing to be substituted is returned; or,
     * if the String contains no variables, an empty array is returned.
     * @param propertyString java.lang.String
     * @return java.lang.String[]
     */
    public String[] parseVariableNames(String propertyString)
        throws EngineException
    {
        // The array size comes from the PREFIX count, and isSubstitutable has already made sure
        // that each PREFIX has a SUFFIX after it.
        if (isSubstitutable(propertyString))
        {
            String[] variableNames = new String[
                countPossibleSubstitutableInstances(
                    propertyString
                )
            ];

            int prefixPreviousIndex = 0;
            int suffixPreviousIndex = 0;

            for (int i = 0; i < variableNames.length; i++)
            {
                prefixPreviousIndex = propertyString.indexOf(
                    PREFIX, prefixPreviousIndex
                );

                suffixPreviousIndex = propertyString.indexOf(
                    SUFFIX, suffixPreviousIndex
                );

                // Moves past any SUFFIX at or before the current PREFIX, so each name ends at the
                // first SUFFIX following its PREFIX.
                while (suffixPreviousIndex <= prefixPreviousIndex)
                {
                    suffixPreviousIndex = propertyString.indexOf(
                        SUFFIX, 
                        suffixPreviousIndex + SUFFIX.length()
                    );
                }

                // For "a${x}b${y}" with markers "${" and "}", pass one finds 1 and 4 and takes
                // "x"; the search then resumes from 2 and 5, and pass two finds 6 and 9 and takes
                // "y".
                variableNames[i] = propertyString.substring(
                    prefixPreviousIndex + PREFIX.length(), 
                    suffixPreviousIndex
                );

                // Stepping both positions by one makes the next indexOf calls move past the
                // markers just used.
                prefixPreviousIndex++;
                suffixPreviousIndex++;
            }
            return variableNames;
        }
        return new String[0];
    }
    
    protected String replaceVariable(Object variableValue, String elementString, String variableToReplaceWith)
    {
        // Backslashes in string values are doubled before doReplaceAll, so C:\dir is passed as
        // C:\\dir.
        if (variableValue instanceof String)
        {
        	variableValue = ((String)variableValue).replaceAll("\\\\", "\\\\\\\\");
            try
            {
                elementString = doReplaceAll(elementString, variableToReplaceWith, variableValue);
            }
            catch (UnsupportedEncodingException e)
            {
                log.info(ErrorMessages.makeUnableToEncodeVariable(elementString, e.getMessage()));
            }
        }
        else if (variableValue instanceof Number)
        {            
            // Numbers are inserted through a regex that spells out ${ and } literally, whatever
            // PREFIX and SUFFIX are; numeric text holds no backslashes, so no escaping is done.
            elementString = elementString.replaceAll(
                    new StringBuffer().append("\\$\\{").append(variableToReplaceWith).append("\\}").toString(),
                    variableValue.toString());
        }
        else if (variableValue instanceof java.net.URL)
        {
        	String variableValueAsString = variableValue.toString();
        	// escape backslashes for the replacement string
        	variableValueAsString = variableValueAsString.replaceAll("\\\\", "\\\\\\\\");
        	elementString = elementString.replaceAll((new StringBuffer()).append("\\$\\{").append(
        				variableToReplaceWith).append("\\}").toString(),
        				variableValueAsString);
        }
        else
        {
            // Values of any other type are only logged, and the marker stays in the string.
            log.info(ErrorMessages.makeUnsupportedClassForVariableSubstitutionError(
                variableToReplaceWith, variableValue.getClass().getName()));
        }
        return elementString;
    }

    /**
     * Substitutes the variables contained in the given value, if any. Returns the
     * value unchanged if it contains no variables.
     * @param value
     * @return
     */
    public String substitute(String value)
        throws EngineException
    {
        // Strings without markers are returned as given, and unpaired markers throw
        // EngineException here.
        if (isSubstitutable(value))
        {
            return substituteString(value);
        }
        return value;        
    }

    /**
     * Called only from replaceVariable, and only for String values with backslashes already
     * doubled; an UnsupportedEncodingException is logged there and the string is left as it was.
     */
    protected abstract String doReplaceAll(String elementString, String variableToReplaceWith, Object variableValue)
            throws UnsupportedEncodingException;
    
    /**
     * The markers are fixed for the life of the instance; DateSubstitutor, for example, passes
     * "${date " and "}".
     */
    protected AbstractSubstitutor(String PREFIX, String SUFFIX, Logger log)
    {
        this.PREFIX = PREFIX;
        this.SUFFIX = SUFFIX;
        classAnalyzer = new ClassAnalyzer();
        this.log = log;
    }
}

/*
 * Stand-in for the JNIWrapper Windows registry library, which can't be had here (a Windows
 * host). A plain in-memory registry: the tree of keys below the root keys, kept for the life of
 * the process (the code reads and writes no values through it).
 */
package com.jniwrapper.win32.registry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class RegistryKey
{
    /** HKEY_LOCAL_MACHINE */
    public static final RegistryKey LOCAL_MACHINE = new RegistryKey("HKEY_LOCAL_MACHINE", null);

    private final String m_name;
    private final RegistryKey m_parent;
    private final Map<String, RegistryKey> m_subkeys = new TreeMap<String, RegistryKey>(String.CASE_INSENSITIVE_ORDER);

    private RegistryKey(String name, RegistryKey parent)
    {
        m_name = name;
        m_parent = parent;
    }

    public String getName()
    {
        return m_name;
    }

    /**
     * Opens the subkey of that name, creating it when absent.
     */
    public RegistryKey createSubKey(String name)
    {
        return createSubKey(name, false);
    }

    /**
     * Opens the subkey of that name, creating it when absent.
     *
     * @param writable whether the key is opened for writing (every key here is)
     */
    public RegistryKey createSubKey(String name, boolean writable)
    {
        synchronized (LOCAL_MACHINE)
        {
            RegistryKey key = m_subkeys.get(name);
            if (key == null)
            {
                key = new RegistryKey(name, this);
                m_subkeys.put(name, key);
            }
            return key;
        }
    }

    /**
     * @return the subkeys, a list of RegistryKey
     */
    public List getSubkeys()
    {
        synchronized (LOCAL_MACHINE)
        {
            return new ArrayList<RegistryKey>(m_subkeys.values());
        }
    }

    /**
     * Deletes the subkey of that name with all below it.
     *
     * @throws RegistryException if there is no such subkey
     */
    public void deleteSubTree(String name) throws RegistryException
    {
        synchronized (LOCAL_MACHINE)
        {
            if (m_subkeys.remove(name) == null)
            {
                throw new RegistryException("No subkey " + name + " in " + m_name);
            }
        }
    }

    /**
     * Copies this key and, when recursive, all keys below it to a subkey of the
     * destination.
     */
    public void copy(RegistryKey destination, String name, boolean recursive)
    {
        synchronized (LOCAL_MACHINE)
        {
            RegistryKey copy = destination.createSubKey(name, true);
            if (recursive)
            {
                for (RegistryKey subkey : new ArrayList<RegistryKey>(m_subkeys.values()))
                {
                    subkey.copy(copy, subkey.m_name, true);
                }
            }
        }
    }

    /**
     * Closes the handle; the key stays in the registry.
     */
    public void close()
    {
    }

    public String toString()
    {
        return m_parent == null ? m_name : m_parent + "\\" + m_name;
    }
}

/*
 * An ObjectInputStream that resolves every class in the stream through one supplied class loader
 * instead of the default lookup.
 */
package com.dratetro.workgroup.notification;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ClassLoaderObjectInputStream extends ObjectInputStream
{
    ClassLoader m_loader = null;
    final Logger m_logger = Logger.getLogger(this.getClass().getName());
    
    public ClassLoaderObjectInputStream(ClassLoader loader, InputStream backingStream) throws IOException
    {
        super(backingStream);
        // The superclass constructor reads only the stream header and does not call resolveClass,
        // so assigning the loader afterwards is in time.
        m_loader = loader;
    }
    
    @Override
    protected Class resolveClass(ObjectStreamClass osc) throws ClassNotFoundException
    {
        Class ret = null;
        try
        {
            // Initializes the class through m_loader; a null loader means the bootstrap loader.
            // Any failure is logged and rethrown as ClassNotFoundException with the original as
            // cause.
            ret = Class.forName(osc.getName(), true, m_loader);
        }
        catch(Exception e)
        {
            m_logger.log(Level.SEVERE, "resolveClass Class.forName failed to get ObjectStreamClass class!", e);
            throw new ClassNotFoundException(osc.getName(), e);
        }
        
        return ret;
    }
}

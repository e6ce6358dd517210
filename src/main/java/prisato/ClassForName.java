package prisato;

/**
 * Implementation of Class.forName that will use a given class loader
 * or the current thread's context class loader if NULL is given
 *
 */
public class ClassForName {
    
    /**
     * Utility method to handle class loading, falling back to the
     * current thread's class loader
     *
     * @param className class name to load
     * @return instance of loaded class
     * @throws ClassNotFoundException if the class cannot be found or loaded
     */
    public static Class forName(String className)
            throws ClassNotFoundException {
        return forName(className, null);
    }
    
    /**
     * Utility method to handle class loading based on a given class loader
     * or if no given class loader try current thread's class loader
     *
     * @param className class name to load
     * @param classLoader classloader to use
     * @return instance of loaded class
     * @throws ClassNotFoundException if the class cannot be found or loaded
     */
    public static Class forName(String className, ClassLoader classLoader)
            throws ClassNotFoundException {
        // With no loader given, the defining loader of this class is tried first and the thread
        // context loader only as a fallback.
        Class clazz;
        if (classLoader == null) {
            try {
                clazz = Class.forName(className);
            }
            catch(ClassNotFoundException clazze) {
                // if no classloader try to load the class via the thread's context classloader
                Thread t = Thread.currentThread();
                ClassLoader cl = t.getContextClassLoader();
                // If the fallback also fails, its ClassNotFoundException reaches the caller.
                clazz = cl.loadClass(className);
            }
        }
        else {
            // An explicit loader is used alone, with no fallback.
            clazz = classLoader.loadClass(className);
        }
        return clazz;
    }    
}

/*
 * Catalog node for a factory, which cannot make actions itself. Its children are found by
 * reflection over the public make methods of a factory object and cached as an unmodifiable sorted
 * set.
 */
package prisato;

import flux.Action;
import flux.FlowChart;

import java.beans.BeanInfo;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.SortedSet;
import java.util.TreeSet;

abstract class AbstractFactoryCatalogNode extends AbstractCatalogNode
{
  private SortedSet children;
  public BeanInfo getBeanInfo()
  {
    return null;
  }
  public Action makeAction( FlowChart fc )
  {
    throw new IllegalArgumentException( ErrorMessages.makeCurrentNodeIsNotAnActionError( getName() ) );
  }
  public Action makeAction( FlowChart fc, String name )
  {
    throw new IllegalArgumentException( ErrorMessages.makeCurrentNodeIsNotAnActionError( getName() ) );
  }
  public SortedSet getChildren()
  {
    if ( children == null )
    {
      // Children load on the first call, and the same set is returned afterwards.
      children = Collections.unmodifiableSortedSet( loadChildren() );
    }
    return children;
  }
  protected abstract SortedSet loadChildren();
  protected String trimLeadingMake( String methodName )
  {
    // Assumes the name starts with make; makeChildren checks that first.
    return methodName.substring( "make".length(), methodName.length() );
  }
  protected String trimTrailingFactory( String key )
  {
    // Assumes the key ends with Factory.
    return key.substring( 0, key.length() - "Factory".length() );
  }
  // Builds child nodes from the factory's public make* methods.
  protected SortedSet makeChildren( Object o )
  {
    Method[] publicMethods = o.getClass().getMethods();
    SortedSet children = new java.util.TreeSet();
    for (int m = 0; m < publicMethods.length; m++)
    {
      Method method = publicMethods[m];
      String methodName = method.getName();
      if (!methodName.startsWith( "make" ))
        continue;
      java.lang.Class returns = method.getReturnType();
      // Factory methods with no parameters become nested factory nodes keyed by the lowercase
      // middle of the name. For example, makeFileFactory gives key file and path name/file, while
      // the key database is skipped.
      if (methodName.endsWith( "Factory" ))
      {
        if ( method.getParameterTypes().length > 0 )
        {
          continue;
        }
        String key = trimTrailingFactory(trimLeadingMake(methodName)).
            toLowerCase();
        if (key.equals("database"))
          continue;
        children.add(new FactoryCatalogNodeImpl( getName() + "/" + key, o,
            method));
      }
      else if ( actionClass().isAssignableFrom( returns ) )
      {
        children.add( new ActionCatalogNodeImpl( getName() + "/" +
                                                   trimLeadingMake(methodName),
                                                 o, method ) );
      }
    }
    return children;
  }
  private static Class actionClass;
  static Class loadClass(String s) {
		try {
			return Class.forName(s);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
  private static Class actionClass() {
		return (actionClass != null) ? actionClass : (actionClass = loadClass(
			"flux.Action"));
	}

  protected AbstractFactoryCatalogNode(String name)
  {
    super( name );
  }
}

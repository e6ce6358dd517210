/*
 * Splits a slash-separated namespace into its segments and returns them root first or reversed, as
 * the given Order chooses. Empty segments are dropped, so /a//b/ gives [a, b], or [b, a] leaf to
 * root; a null namespace gives an empty list.
 */
package prisato.util;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

public class NamespaceParser
{
	public static List/*<String>*/ parse( String namespace,
                                                Order order )
	{
		List/*<String>*/ names = new LinkedList/*<String>*/();
            
		if( namespace == null )
		{
            return names;
		}

		StringTokenizer st = new StringTokenizer( namespace, "/" );
		while( st.hasMoreTokens() )  
		{
            names.add( st.nextToken() );
		}

		return order.order( names );
	}

	public abstract static class Order
	{
		public static final Order ROOT_TO_LEAF = new RootToLeaf();
		public static final Order LEAF_TO_ROOT = new LeafToRoot();

		/*package*/ abstract List/*<String>*/ order( List/*<String>*/ toOrder );


		protected Order() {};


		private static class RootToLeaf extends Order
		{
			/*package*/ List/*<String>*/ order( List/*<String>*/ toOrder )  { return toOrder; }
		}

		/**
		 * Reverses the list in place; parse always passes a list it has just built, so no caller's
		 * list is changed.
		 */
		private static class LeafToRoot extends Order
		{
			/*package*/ List/*<String>*/ order( List/*<String>*/ toOrder )  { Collections.reverse( toOrder ); return toOrder; }
		}
	}
}

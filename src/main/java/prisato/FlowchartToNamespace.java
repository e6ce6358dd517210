/*
 * Gives a flow chart's namespace by keeping the name up to its last slash, so "/a/b/c" becomes
 * "/a/b/".
 */
package prisato;

public class FlowchartToNamespace
{

	public static String convert(String flowChartName)
	{
		String namespace = flowChartName;
		if (!namespace.endsWith("/"))
		{
			int index = namespace.lastIndexOf("/");
			namespace = namespace.substring(0, index+1);
		}
		return namespace;
	}

}

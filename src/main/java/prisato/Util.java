package prisato;

import flux.Action;
import flux.Configuration;
import flux.FlowChart;
import flux.SubFlowChartAction;
import flux.logging.Level;
import flux.logging.Logger;
import flux.repository.RepositoryElementType;

import prisato.database.TransactionHandler;
import prisato.database.UseAndCloseConnectionInternal;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class Util
{

	public static final String LOCALHOST = "localhost" ;
	public static final String LOOPBACK_ADDRESS = "127.0.0.1" ;

	public static final String NEW_SUB_FLOW_CHART_NAME = "sub flow chart";
	public static final String SUB_FLOW_CHART_RETRIEVED_FROM_ENGINE = "sub flow chart retrieved from engine";
	public static final String LINE_SEPARATOR = System.getProperty("line.separator") ;

	public static final int NOT_SKIPPABLE = 0;
	public static final int SKIPPABLE = 1;
	public static final int MARKED_FOR_SKIP = 2;

	public static final int ON_TIME = 0;
	public static final int DEADLINE_APPROACHING = 1;
	public static final int DEADLINE_EXCEEDED = 2;

	//repository element type
	private static Map repositoryElementTypeToInt = new HashMap();

	/**
	 * Only two element types are mapped; any other type makes the lookup below return null and the
	 * unboxing throw NullPointerException.
	 */
	static
	{
		repositoryElementTypeToInt.put(RepositoryElementType.FLOW_CHART.toString(), new Integer(0));
		repositoryElementTypeToInt.put(RepositoryElementType.BUSINESS_PROCESS.toString(), new Integer(1));
	}


	public static int convertRepositoryElementTypeToInt(RepositoryElementType type)
	{
		// Keyed by the type's string form, so two instances with equal strings map to the same
		// int.
		return ((Integer) repositoryElementTypeToInt.get(type.toString())).intValue();
	}


	public static RepositoryElementType convertIntToRepositoryElementType(int type)
	{
		// Reverse lookup by linear scan over the map; an int with no matching entry gives null
		// rather than an exception.
		for (java.util.Iterator iterator = repositoryElementTypeToInt.entrySet().iterator(); iterator.hasNext();)
		{
			Map.Entry entry = (Map.Entry) iterator.next();
			if (((Integer) entry.getValue()).intValue() == type)
			{
				return RepositoryElementType.getInstance((String) entry.getKey());
			}
		}
		return null;
	}


	/**
	 * Prints an out of memory error to the console.
	 *
	 * @param t
	 */
	public static void printOutOfMemoryError(Throwable t)
	{
		if (t instanceof OutOfMemoryError)
		{
		  System.err.println(t.getMessage()) ;        // Print the out of memory message to the system error.
		}
	}


	/**
	 * Prints an exception stack trace to the console.
	 */
	public static void printExceptionToStandartError(Throwable e)
	{
		e.printStackTrace();
	}


	public static void printExceptionToStandartError(Throwable e, PrintWriter pw)
	{
		e.printStackTrace(pw);
	}


	public static void printExceptionToStandartError(Throwable e, PrintStream ps)
	{
		e.printStackTrace(ps);
	}


	/**
		 * Prints a message to standard out.
		 *
		 * @param message
		 */
		public static void printToSystemOut(String message)
		{
			System.out.println(message);
		}


	/**
	 * Prints a message to standard out, but does not append a newline.
	 *
	 * @param message
	 */
	public static void printToSystemOutWithNoNewLine(String message)
	{
		System.out.print(message);
	}


	/**
	 * Prints a newline to standard out.
	 */
	public static void printToSystemOut()
	{
		System.out.println();
	}


	/**
	 * Prints a message to standard error.
	 *
	 * @param message
	 */
	public static void printToStandartError(String message)
	{
		System.err.println(message);
	}


	/**
	 * Prints a newline to standard error.
	 */
	public static void printToStandartError()
	{
		System.err.println();
	}


	public static String getEngineHost(Configuration config)
	{
		// A null host, "localhost" in any case, or the literal loopback address all mean this
		// machine, so a routable local name is searched for instead.
		if ((config.getHost() == null) || config.getHost().equalsIgnoreCase(LOCALHOST) || config.getHost().equals(LOOPBACK_ADDRESS))
		{
			return findLocalHost();
		}
		return config.getHost();
	}


	public static String findLocalHost()
	{
		// Addresses come back with loopback entries already removed, so the array may be empty and
		// the result null.
		InetAddress[] localhosts = Util.findLocalHosts();
		for (int i = 0; i < localhosts.length; i++)
		{
			InetAddress localhost = localhosts[i];
			// Skips any address whose host name is "localhost", so the first address with a real
			// name wins.
			if (!localhost.getHostName().equalsIgnoreCase("localhost"))
			{
				return localhost.getCanonicalHostName();
			}
		}
		return null;
	}


	public static InetAddress[] findLocalHosts()
	{
		// Gathers candidates three ways, each in its own try, so a lookup failure in one still
		// leaves the others; the list may hold duplicates.
		List result = new LinkedList();
		try
		{
			InetAddress[] localhosts = InetAddress.getAllByName(InetAddress.getLocalHost().getHostAddress());
			result.addAll(Arrays.asList(localhosts));
		} catch (Exception e)
		{
		}

		try
		{
			InetAddress[] localhosts = InetAddress.getAllByName(InetAddress.getLocalHost().getHostName());
			result.addAll(Arrays.asList(localhosts));
		} catch (Exception e)
		{
		}

		try
		{
			result.add(InetAddress.getLocalHost());
		} catch (Exception e)
		{
		}

		// Drops loopback entries by name or by address so callers only see addresses other hosts
		// could reach.
		for (Iterator iterator = result.iterator(); iterator.hasNext();)
		{
			InetAddress inetAddress = (InetAddress) iterator.next();
			if (inetAddress.getHostName().equalsIgnoreCase(LOCALHOST) || inetAddress.getHostAddress().equalsIgnoreCase(LOOPBACK_ADDRESS))
			{
				iterator.remove();
			}
		}

		return (InetAddress[]) result.toArray(new InetAddress[0]);
	}


	public static boolean isEvalOrOemEval(Properties props)
	{
		// True when either licence key marker is present; values are not inspected.
		return props.containsKey("evaluation.1") || props.containsKey("oem-evaluation.1");
	}


	/**
	 * Recurses through all Actions in the FlowChart, and through all the sub flow charts inside them.
	 * For each SubFlowChartAction, its sub flow chart is renamed either to
	 * the parent name, a "$" and the unique name of the SubFlowChartAction, or to
	 * SUB_FLOW_CHART_RETRIEVED_FROM_ENGINE.
	 *
	 * @param fc         The beginning FlowChart to recurse through.
	 * @param parentName The name of the parent FlowChart
	 *                   (that contains the SubFlowChartAction whose subflowchart you are about to rename).
	 * @param addName    True if you want to prefix the sub flow chart names with their parent names.
	 *                   False if you want to reset all the sub flow chart names to SUB_FLOW_CHART_RETRIEVED_FROM_ENGINE.
	 */
	public static void updateSubFlowChartNames(FlowChart fc, String parentName, boolean addName)
	{
		for (Iterator iterator = fc.getActions().iterator(); iterator.hasNext();)
		{
			Action action = (Action) iterator.next();
			if (action instanceof SubFlowChartAction)
			{
				FlowChart subFlowChart = ((SubFlowChartAction)action).getSubFlowChart();
				if (addName)
				{
					((FlowChartImpl)subFlowChart).setNameWithoutCheckingForDollarSign(parentName + '$' + ((SubFlowChartActionImpl) action).getUniqueName(fc.getActions()));
				}
				else
				{
					subFlowChart.setName(SUB_FLOW_CHART_RETRIEVED_FROM_ENGINE);
				}
				// Recurses with the name just set, so nested names build up: a chart "A" holding
				// sub chart action "B" holding "C" yields "A$B" and then "A$B$C".
				updateSubFlowChartNames(subFlowChart, subFlowChart.getName(), addName);
			}
		}
	}

	public static String getClusterName(Master master)
	{
		String clusterName = null;
			// The database read runs through the transaction handler; a SQL failure is logged as a
			// warning and null is returned instead of thrown.
			TransactionHandler handler = new TransactionHandler(master, master.getSystemLogger());
			ClusterNameFinder finder = new ClusterNameFinder();
			try
			{
				handler.executeAndThrowSqlException(finder);
				clusterName = finder.getName();
			}
			catch (SQLException e)
			{
				master.getSystemLogger().log(Level.WARNING, e);
			}
		return clusterName;
	}

	private static class ClusterNameFinder extends UseAndCloseConnectionInternal
	{
		private String name;

		public String getName()
		{
			return name;
		}


		public void doDatabaseWork(Master master, Connection con, Logger log) throws Exception
		{
			name = master.getStore().getTableValidator().CLUSTER_NAME_TABLE.getName(con) ;
		}
	}

	/**
	 * @param port either the multicast port or the tcp port to start at
	 * @param clusterNetworkingTcpHosts either null or valid tcp host(s)
	 * @param clusterNetworkingProperties either null or valid JGroup properties
	 * @return valid JGroup properties for networking
	 */
	public static String makeNetworkedProps(
		String address,
		int port,
		String clusterNetworkingTcpHosts,
		String clusterNetworkingProperties)
	{
		// Explicit properties override everything, then TCP hosts, and only when both are null or
		// empty is the UDP multicast stack built.
		if (!StringUtil.isNullOrEmpty(clusterNetworkingProperties))
		{
			return clusterNetworkingProperties;
		}
		if (!StringUtil.isNullOrEmpty(clusterNetworkingTcpHosts))
		{
			return makeTcpNetworkingProperties(clusterNetworkingTcpHosts, port);
		}

        // The multicast address and port are the only inputs; every other protocol setting in this
        // stack is fixed.
        return
        		"UDP(ip_mcast=true;ip_ttl=64;loopback=false;"
			+ "mcast_addr="
			+ address
			+ ";"
			+ "mcast_port="
			+ port
			+ ";"
			+ "mcast_recv_buf_size=80000;"
			+ "mcast_send_buf_size=150000;"
			+ "ucast_recv_buf_size=80000;"
			+ "ucast_send_buf_size=150000"
			+ ")"
			+ ":"
			+ "PING("
			+ "down_thread=false;"
			+ "num_initial_members=3;"
			+ "timeout=2000;"
			+ "up_thread=false"
			+ ")"
			+ ":"
			+ "MERGE2("
			+ "max_interval=20000;"
			+ "min_interval=10000"
			+ ")"
			+ ":"
			+ "FD_SOCK"
			+ ":"
			+ "VERIFY_SUSPECT("
			+ "down_thread=false;"
			+ "timeout=1500;"
			+ "up_thread=false"
			+ ")"
			+ ":"
			+ "pbcast.NAKACK("
			+ "down_thread=false;"
			+ "gc_lag=50;"
			+ "max_xmit_size=8192;"
			+ "retransmit_timeout=600,1200,2400,4800;"
			+ "up_thread=false"
			+ ")"
			+ ":"
			+ "UNICAST("
			+ "down_thread=false;"
			+ "timeout=600,1200,2400"
			+ ")"
			+ ":"
			+ "pbcast.STABLE("
			+ "desired_avg_gossip=20000;"
			+ "down_thread=false;"
			+ "up_thread=false"
			+ ")"
			+ ":"
			+ "FRAG("
			+ "down_thread=false;"
			+ "frag_size=8192;"
			+ "up_thread=false"
			+ ")"
			+ ":"
			+ "pbcast.GMS("
			+ "join_retry_timeout=2000;"
			+ "join_timeout=5000;"
			+ "print_local_addr=false;"
			+ "shun=true"
			+ ")"
			+ ":"
			+ "pbcast.STATE_TRANSFER("
			+ "down_thread=true;"
			+ "up_thread=true"
			+ ")";
	}

	public static String getFileAsString(String file) throws IOException
	{
		StringBuffer result = new StringBuffer();

		Loader loader = new Loader();
		// Reads with the platform default charset; each line gets the platform line separator, so
		// a final line without one gains it.
		BufferedReader in = new BufferedReader(
			new InputStreamReader(loader.load(file).getResource()));
		try
		{
			String line;
			while ((line = in.readLine()) != null)
			{
				result.append(line + LINE_SEPARATOR);
			}
		}
		finally
		{
			// Closed in finally so the stream is released even when reading fails.
			in.close();
		}
		return result.toString();
	}

	/**
	 *
	 * Create the TCP networking properties
	 * @param	hosts the given comma separated IPs or hostnames
	 * @param	port the given port number to use
	 */
	private static final String makeTcpNetworkingProperties(String hosts, int port)
	{
		String retVal =
			  "TCP("
			+ "start_port="
			+ port
			+ ")"
			+ ":"
			+ "TCPPING("
			+ "initial_hosts=";
		// Each comma-separated host gets the same port, e.g. "a,b" with port 7800 gives
		// "a[7800],b[7800]"; spaces around names are kept as typed.
		String[] tcpHosts = hosts.split(",");
		//must have the format tcpHost1[7800],host2[7800]
		for (int i = 0; i < tcpHosts.length; i++)
		{
			String tcpHost = tcpHosts[i];
			retVal += tcpHost + "[" + port + "]";
			// Adds a comma between hosts but not after the last one.
			if (i < tcpHosts.length - 1)
			{
				retVal += ",";
			}
		}
		retVal +=
			  ";port_range=5"
			+ ";timeout=3000"
			+ ";num_initial_members=3"
			+ ";up_thread=true"
			+ ";down_thread=true"
			+ ")"
			+ ":"
			+ "VERIFY_SUSPECT("
			+ "timeout=1500;"
			+ "down_thread=false;"
			+ "up_thread=false"
			+ ")"
			+ ":"
			+ "pbcast.NAKACK("
			+ "down_thread=true;"
			+ "up_thread=true;"
			+ "gc_lag=100;"
			+ "retransmit_timeout=3000"
			+ ")"
			+ ":"
			+ "pbcast.GMS("
			+ "join_timeout=5000;"
			+ "join_retry_timeout=2000;"
			+ "shun=false;"
			+ "print_local_addr=false;"
			+ "down_thread=true;"
			+ "up_thread=true"
			+ ")"
			+ ":"
			+ "pbcast.STATE_TRANSFER("
			+ "down_thread=true;"
			+ "up_thread=true"
			+ ")";
		return retVal;
	}
    
    public static String getStackTrace(Throwable aThrowable) {
        // Captures the full stack trace as a string instead of printing it.
        final Writer result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        aThrowable.printStackTrace(printWriter);
        return result.toString();
    }
}

package prisato.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import flux.Engine;
import flux.Factory;
import flux.FlowChart;
import flux.ProcessAction;
import flux.agent.AgentConfiguration;
import flux.agent.AgentException;
import flux.agent.AgentFactory;
import flux.agent.AgentInfo;
import flux.agent.AgentProcessCompletionState;
import flux.agent.AgentStatus;

import java.io.File;
import java.net.ServerSocket;
import java.util.Properties;

import prisato.FlowContextImplForAgent;
import prisato.util.TestEngines;

import org.junit.jupiter.api.Test;

/**
 * An agent started on this machine against an RMI engine; both keep the default engine server
 * name, and the engine's refusal shows that the agent found it. The engine keeps agents only with
 * cluster networking on, so this engine refuses the registration; the agent still runs a process
 * action sent to it over RMI, as an engine does, and reports the result in its info. With cluster
 * networking on, the engine keeps agents in its network cache: it pings the agent and refuses it,
 * as no license grants this machine an agent.
 */
public class AgentTest {

	/**
	 * Port 0 gives a free TCP port, which is closed again for later use; another process could
	 * take it in between.
	 */
	private static int freePort() throws Exception {
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		return port;
	}

	private static AgentConfiguration agentConfiguration(int enginePort) throws Exception {
		AgentConfiguration agentConfiguration = AgentFactory.makeInstance().makeAgentConfiguration();
		// The agent's own registry is on another free port, and the log file name in the cleanup
		// comes from it.
		agentConfiguration.setRegistryPort(freePort());
		agentConfiguration.setRegistryBindName("agent");
		agentConfiguration.setEngineHost("localhost");
		agentConfiguration.setEngineRegistryPort(enginePort);
		return agentConfiguration;
	}

	private static Properties rmiEngine(Properties properties, int enginePort) {
		properties.setProperty("RMI_SERVER", "true");
		properties.setProperty("REGISTRY_PORT", String.valueOf(enginePort));
		return properties;
	}

	@Test
	public void agentIsRefusedByTheEngineAndRunsAProcessActionSentToIt() throws Exception {
		int enginePort = freePort();
		Properties properties = new Properties();
		// nanoTime keeps this engine's database apart from any other in the JVM.
		properties.setProperty("URL", "jdbc:hsqldb:mem:agent" + System.nanoTime());
		Engine engine = TestEngines.start(Factory.makeInstance().makeConfiguration(rmiEngine(properties, enginePort)));
		AgentFactory agentFactory = AgentFactory.makeInstance();
		AgentConfiguration agentConfiguration = agentConfiguration(enginePort);
		try {
			// The refusal comes back as the cause, so its message shows that the engine answered
			// the registration.
			AgentException refused = assertThrows(AgentException.class, () -> agentFactory.makeAgent(agentConfiguration));
			assertTrue(String.valueOf(refused.getCause()).contains("Agents disabled"), String.valueOf(refused.getCause()));

			// The refused agent stays bound in its own registry, so it can still be looked up and
			// driven over RMI.
			InternalAgent agent = (InternalAgent) agentFactory.lookupAgent("localhost", agentConfiguration.getRegistryPort(), "agent");
			FlowChart chart = Factory.makeInstance().makeEngineHelper().makeFlowChart("/agents/chart");
			ProcessAction echo = chart.makeProcessAction("echo");
			echo.setCommand("echo sent to the agent");
			// Refused, so never registered.
			assertEquals(AgentStatus.UNREGISTERED, agent.getInfo().getStatus());
			agent.start();
			agent.execute(echo, new FlowContextImplForAgent("/agents/chart", "echo"), new Long(1), "agents");
			// Execution runs apart from this thread; the status is polled for about 10 s until the
			// agent is free.
			for (int i = 0; i < 100 && !AgentStatus.FREE.equals(agent.getInfo().getStatus()); i++) {
				Thread.sleep(100);
			}
			AgentInfo info = agent.getInfo();
			assertEquals(AgentStatus.FREE, info.getStatus());
			assertEquals(AgentProcessCompletionState.FINISHED, info.getLastResult().getProcessCompletionState());
			// The process's exit code.
			assertEquals(new Integer(0), info.getLastResult().getResult());
			assertTrue(info.getLastResult().getResultStdout().contains("sent to the agent"));

			// stopped while its process runs, the agent stays stopped when the process ends
			ProcessAction sleep = chart.makeProcessAction("sleep");
			sleep.setCommand("sleep 1");
			// sleep 1 keeps the process running long enough to stop the agent during it.
			agent.execute(sleep, new FlowContextImplForAgent("/agents/chart", "sleep"), new Long(2), "agents");
			agent.stop();
			// getWorkPk turns null once the process is done.
			for (int i = 0; i < 100 && agent.getWorkPk() != null; i++) {
				Thread.sleep(100);
			}
			assertEquals(AgentProcessCompletionState.FINISHED, agent.getInfo().getLastResult().getProcessCompletionState());
			assertEquals(AgentStatus.STOPPED, agent.getInfo().getStatus());
			agent.dispose();
		} finally {
			engine.dispose();
			// The agent writes its log to the working directory under a name built from its
			// registry port.
			new File("flux-agent-agent-" + agentConfiguration.getRegistryPort() + ".log").delete();
		}
	}

	@Test
	public void withClusterNetworkingTheEnginePingsTheAgentAndRefusesItBeyondTheLicensedAgentCount() throws Exception {
		int enginePort = freePort();
		// Cluster networking on: now the engine pings the agent and checks the licensed agent
		// count.
		Engine engine = TestEngines.start(Factory.makeInstance().makeConfiguration(rmiEngine(TestEngines.networking("agentnet"), enginePort)));
		AgentConfiguration agentConfiguration = agentConfiguration(enginePort);
		try {
			AgentException refused = assertThrows(AgentException.class, () -> AgentFactory.makeInstance().makeAgent(agentConfiguration));
			assertTrue(String.valueOf(refused.getCause()).contains("Agent count exceeded"), String.valueOf(refused.getCause()));
			// A refused agent is not kept by the engine.
			assertTrue(engine.getAgentAdministrator().getAll().isEmpty());
		} finally {
			engine.dispose();
			new File("flux-agent-agent-" + agentConfiguration.getRegistryPort() + ".log").delete();
		}
	}
}

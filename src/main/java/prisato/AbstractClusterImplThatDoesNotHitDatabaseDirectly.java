/*
 * Cluster operations carried out by a call on one engine of the cluster. Renaming, starting and
 * stopping each wrap a single call in a RunCommand, which picks the target engine from the engine
 * set and fails if none can be used.
 */
package prisato;

import flux.EngineException;
import flux.EngineInfo;

import java.rmi.RemoteException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public abstract class AbstractClusterImplThatDoesNotHitDatabaseDirectly
		extends AbstractClusterImpl {
	public void setName(final String clusterName) throws EngineException {
		new RunCommand() {
			public final String doWork(InternalEngine tractor) throws
					EngineException, java.rmi.RemoteException {
				tractor.setClusterName(clusterName);
				return null;
			}
		}.execute(getEngines());
	}
	public void start() throws EngineException {
		new RunCommand() {
			public final String doWork(InternalEngine tractor) throws
					EngineException, java.rmi.RemoteException {
				tractor.startCluster();
				return null;
			}
		}.execute(getEngines());
	}
	public void stop() throws EngineException {
		new RunCommand() {
			public final String doWork(InternalEngine tractor) throws
					EngineException, java.rmi.RemoteException {
				tractor.stopCluster();
				return null;
			}
		}.execute(getEngines());
	}

	// Runs a command on the first reachable engine, preferring secured engines.
	private abstract class RunCommand {
		private String result;
		public void execute(Set engineInfos) throws
				EngineException {
			// An empty set fails at once. Otherwise, when any secured engines exist, they are the
			// only candidates. For example, with three engines of which one is secured, only that
			// one is tried, and if it cannot be reached the command fails even though the other
			// two might answer.
			if (engineInfos.isEmpty()) {
				throw new EngineException(ErrorMessages.
										  makeCouldNotFindAnyEngineInTheCluster());
			} else {
				Set secureEngineInfos = getSecureEngineContactInfos(engineInfos);
				if (!secureEngineInfos.isEmpty()) {
					runCommandOnAnyEngine(secureEngineInfos);
				} else {
					runCommandOnAnyEngine(engineInfos);
				}
			}
		}

		public String getResult() {
			return result;
		}

		public abstract String doWork(InternalEngine tractor) throws
				EngineException, java.rmi.RemoteException;

		private final void runCommandOnAnyEngine(Set engineInfos) throws
				EngineException {
			boolean engineFound = false;
			Iterator i = engineInfos.iterator();
			// A failure while creating the reference or in doWork moves on to the next engine, so
			// doWork may be attempted on several engines before one succeeds.
			while (i.hasNext() && !engineFound) {
				EngineInfo contact = (EngineInfo) i.next();
				try {
					InternalEngine tractor = (InternalEngine)
											 contact.createEngineReference();
					result = doWork(tractor);
					engineFound = true;
				} catch (Exception e) {
				}
			}
			if (!engineFound) {
				throw new EngineException(ErrorMessages.
										  makeCouldNotContactAnyEngineInTheCluster());
			}
		}

		private final Set getSecureEngineContactInfos(Set engineInfos) {
			Set retVal = new HashSet();
			Iterator i = engineInfos.iterator();
			while (i.hasNext()) {
				EngineInfo contact = (EngineInfo) i.next();
				try {
					// An engine whose secured status cannot be read is treated as not secured.
					if (contact.isSecured()) {
						retVal.add(contact);
					}
				} catch (Exception e) {
				}
			}
			return retVal;
		}
	}
}

/*
 * Administers publishers by building a command object on the engine's Master for each operation,
 * running it with security checks and unwrapping its result. Every operation that takes a
 * publisher name turns an IllegalArgumentException from its command into an EngineException, so
 * callers see one checked failure type. put checks its argument before any command is built.
 * rename normalizes both names and rejects a rename to the same name. getAsPublisherIterator goes
 * through getAsSortedSet, so it uses the same command and checks.
 */
package prisato.messaging;

import flux.EngineException;
import flux.messaging.Publisher;
import flux.messaging.PublisherAdministrator;
import flux.messaging.PublisherIterator;

import prisato.EngineImpl;
import prisato.ErrorMessages;
import prisato.Master;
import prisato.messaging.commands.Clear;
import prisato.messaging.commands.Get;
import prisato.messaging.commands.GetAsSortedSet;
import prisato.messaging.commands.IsPaused;
import prisato.messaging.commands.Pause;
import prisato.messaging.commands.Put;
import prisato.messaging.commands.Remove;
import prisato.messaging.commands.Rename;
import prisato.messaging.commands.Resume;
import prisato.messaging.commands.Size;

public class PublisherAdminImpl implements PublisherAdministrator {

	/**
	 * Taken from the engine once at construction; every command is built against it.
	 */
	private Master master;

	/**
        @see flux.messaging.PublisherAdministrator#clear() 
     **/
	public int clear() throws EngineException {
		Clear clear = new Clear(master);
		clear.runWithSecurityChecks();
		// Clear reports its result boxed as an Integer, which is unboxed for the int return.
		return ((Integer) clear.getCommandResult()).intValue();
	}

	/**
        @see flux.messaging.PublisherAdministrator#get(String)
     **/
	public Publisher get(String publisherName) throws EngineException {
		try {
			Get get = new Get(master, publisherName, true);
			get.runWithSecurityChecks();
			return (Publisher) get.getCommandResult();
		} catch (IllegalArgumentException iae) {
			// Converts the command's argument error into the checked engine exception and keeps
			// its message.
			throw new EngineException(iae.getMessage());
		}
	}

	/**
        @see flux.messaging.PublisherAdministrator#getAsPublisherIterator()
     **/
	public PublisherIterator getAsPublisherIterator() throws EngineException {
		return new PublisherIteratorImpl(getAsSortedSet());
	}

	/**
        @see flux.messaging.PublisherAdministrator#isPaused(String)
     **/
	public boolean isPaused(String publisherName) throws EngineException {
		try {
			IsPaused isPaused = new IsPaused(master, publisherName);
			isPaused.runWithSecurityChecks();
			// The command result is a Boolean, unboxed here.
			return ((Boolean) isPaused.getCommandResult()).booleanValue();
		} catch (IllegalArgumentException iae) {
			throw new EngineException(iae.getMessage());
		}
	}

	/**
        @see flux.messaging.PublisherAdministrator#getAsSortedSet()
     **/
	public java.util.SortedSet getAsSortedSet() throws EngineException {
		GetAsSortedSet get = new GetAsSortedSet(master);
		get.runWithSecurityChecks();
		return (java.util.SortedSet) get.getCommandResult();
	}

	/**
        @see flux.messaging.PublisherAdministrator#makePublisher()
     **/
	public Publisher makePublisher() {
		// Only creates a PublisherImpl with default settings; nothing reaches the Master until it
		// is passed to put.
		return new PublisherImpl();
	}

	/**
        @see flux.messaging.PublisherAdministrator#pause(String)
     **/
	public void pause(String publisherName) throws EngineException {
		try {
			Pause pause = new Pause(master, publisherName);
			pause.runWithSecurityChecks();
		} catch (IllegalArgumentException iae) {
			throw new EngineException(iae.getMessage());
		}
	}

	/**
        @see flux.messaging.PublisherAdministrator#put(Publisher)
     **/
	public void put(Publisher publisher) throws EngineException {
		// A null publisher or a null name is rejected before a command is built; an empty name is
		// not checked here.
		if (publisher == null)
			throw new EngineException(ErrorMessages
					.makeNullOrEmptyError("publisher"));
		if (publisher.getName() == null)
			throw new EngineException(ErrorMessages
					.makeNullOrEmptyError("publisher name"));
		new Put(master, publisher, true).runWithSecurityChecks();
	}

	/**
        @see flux.messaging.PublisherAdministrator#remove(String)
     **/
	public Publisher remove(String publisherName) throws EngineException {
		try {
			Remove remove = new Remove(master, publisherName);
			remove.runWithSecurityChecks();
			return (Publisher) remove.getCommandResult();
		} catch (IllegalArgumentException iae) {
			throw new EngineException(iae.getMessage());
		}
	}

	public void rename(
			String oldPublisherName,
			String newPublisherName)
			throws EngineException {
		try {
			// Both names are normalized first, so names that normalize to the same value count as
			// equal in the check below.
			String oldName = PublisherImpl.normalizeName(oldPublisherName);
			String newName = PublisherImpl.normalizeName(newPublisherName);
			// A rename to the same normalized name throws EngineException directly, without
			// running a command.
			if (oldName.equals(newName))
				throw new EngineException(ErrorMessages
						.makeSourceAndTargetPublisherNameAreEqual(newName));
			Rename rename = new Rename(master, oldName, newName);
			rename.runWithSecurityChecks();
		} catch (IllegalArgumentException iae) {
			throw new EngineException(iae.getMessage());
		}
	}

	/**
        @see flux.messaging.PublisherAdministrator#resume(String)
     **/
	public void resume(String publisherName) throws EngineException {
		try {
			Resume resume = new Resume(master, publisherName);
			resume.runWithSecurityChecks();
		} catch (IllegalArgumentException iae) {
			throw new EngineException(iae.getMessage());
		}
	}

	/**
        @see flux.messaging.PublisherAdministrator#size()
     **/
	public int size() throws EngineException {
		Size size = new Size(master);
		size.runWithSecurityChecks();
		// Size returns an int through getResult, unlike the getCommandResult unboxing used by the
		// other commands.
		return size.getResult();
	}

	/**        
    Construct a PublisherAdminImpl using the master of the specified engine.
    @param engine the engine whose prisato.Master is used
    @see flux.messaging.PublisherAdministrator
     **/
	public PublisherAdminImpl(EngineImpl engine) {
		this.master = engine.getMaster();
	}

}

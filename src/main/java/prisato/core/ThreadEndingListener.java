/*
 * Callback that signals the end of a job on the calling thread.
 */
package prisato.core;

interface ThreadEndingListener {
	public void finished();

}

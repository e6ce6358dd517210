/*
 * Immutable pair of the publisher pk and message definition pk read from one checkpoint row.
 */
package prisato.store.sql;

public class CheckpointDo {
	
	public final long publisherPk;
	public final long messageDef;

	public CheckpointDo(long publisherPk,long messageDef){
		this.publisherPk = publisherPk;
		this.messageDef = messageDef;
	}
}

/*
 * Sybase ASA job selection: the base job query loses its leading SELECT and gets SELECT TOP 25 in
 * its place, so at most 25 rows come back.
 */
package prisato.store.sql.sybaseasa;

import prisato.Master;
import prisato.store.sql.JobSelectionStrategy;
import prisato.store.sql.SupportsSubSelectOnTableBeingUpdated;

class SybaseASAJobSelectionStrategy extends JobSelectionStrategy {
	protected String makeDatabaseSpecificQuery(String baseQuery) {
		return new StringBuffer ( "SELECT TOP 25 " ) .append ( SybaseASAStore.removeSelect ( baseQuery ) ).toString();
	}

	/**
	 * Never reports the count as reached, leaving the TOP 25 prefix as the only cap on rows.
	 */
	protected boolean countNotReached ( int count ) {
		return true;
	}

	SybaseASAJobSelectionStrategy ( Master m ) {
		super (m, new SupportsSubSelectOnTableBeingUpdated() );
	}
}

/*
 * Holds a fixed, read-only list of CREATE INDEX statement texts for the ready, variable,
 * publisher, message, action, flow, flow chart, bag and checkpoint tables. The strings carry '#'
 * markers in their index and table names and are kept exactly as written; nothing in this class
 * substitutes those markers.
 */
package prisato.store.sql;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
  * Class that stores CREATE INDEX statements
  */
public class Indexes {

	/**
	 * Built once when the class loads; the unmodifiable wrapper makes add or remove throw
	 * UnsupportedOperationException, and the LinkedList keeps the statements in the order listed.
	 */
	public static final List indexes;
	static {
		List temp = new LinkedList();
		
		temp.add( "CREATE INDEX #READY1 ON #READY(ACTION)" );
		temp.add( "CREATE INDEX #READY2 ON #READY(SEAL)" );
		temp.add( "CREATE INDEX #READY3 ON #READY(STATE)" );
		temp.add( "CREATE INDEX #READY4 ON #READY(HEARTBEAT)" );
		temp.add( "CREATE INDEX #READY5 ON #READY(FLOW_CHART_NAME)" );
		temp.add( "CREATE INDEX #READY6 ON #READY(EXECUTION_TIME)" );

		temp.add( "CREATE INDEX #VARIABLE1 ON #VARIABLE(OWNER)" );
		temp.add( "CREATE INDEX #VARIABLE2 ON #VARIABLE(USER_VARIABLE)" );
		temp.add( "CREATE INDEX #VARIABLE3 ON #VARIABLE(NAME)" );

        temp.add( "CREATE INDEX #PUBLISHER1 ON #PUBLISHER(NAME)" );
        temp.add( "CREATE INDEX #PUBLISHER2 ON #PUBLISHER(STYLE)" );

        temp.add( "CREATE INDEX #MESSAGE_TRIG1 ON #MESSAGE_TGR(PUBLISHER)" );
        temp.add( "CREATE INDEX #MESSAGE_TRIG2 ON #MESSAGE_TGR(LAST_MESSAGE)" );
        temp.add( "CREATE INDEX #MESSAGE_TRIG3 ON #MESSAGE_TGR(CURRENT_MESSAGE)" );

        temp.add( "CREATE INDEX #MEZZAGE1 ON #MEZZAGE(PUBLISHER)" );

        temp.add( "CREATE INDEX #ACTION1 ON #ACTION(FLOW_CHART)" );

        temp.add( "CREATE INDEX #FLOW1 ON #FLOW(SOURCE_ACTION)" );
        temp.add( "CREATE INDEX #FLOW2 ON #FLOW(TARGET_ACTION)" );

        temp.add( "CREATE INDEX #FLOW_CHART1 ON #FLOW_CHART(NAME)" );
        temp.add( "CREATE INDEX #FLOW_CHART2 ON #FLOW_CHART(SEAL)" );

        temp.add( "CREATE INDEX #META_BAG1 ON #META_BAG(BAG_ID)" );

        temp.add( "CREATE INDEX #COLLECT_ITEM1 ON #BAG_ITEM(BAG_ID)" );

        temp.add( "CREATE INDEX #CHECKPOINT1 ON #CHECKPOINT(PUBLISHER)" );
        temp.add( "CREATE INDEX #CHECKPOINT2 ON #CHECKPOINT(FLOW_CHART)" );
        temp.add( "CREATE INDEX #CHECKPOINT3 ON #CHECKPOINT(FLOW)" );

		indexes = Collections.unmodifiableList( temp );
	}

}

/*
 * Builds an in-memory description of the workflow schema and can then create it on a JDBC
 * connection. The constructor builds each table one after another, adding columns to the plain
 * ones and appending each table's string form to tableNames. It then wraps the map produced by
 * DatabaseTypeMapFactory and appends the string forms of that map's tables too.
 * createTablesForHSQL creates the tables in two passes, first those held in public Table-typed
 * fields (found by reflection) and then those in the type map, and finally runs the index
 * statements with the prefix substituted. Every public Table field must be assigned by the
 * constructor before createTablesForHSQL runs.
 */
package prisato.store.sql;

import flux.Configuration;
import flux.logging.Logger;

import prisato.Attribute;
import prisato.NestedSQLException;
import prisato.store.sql.persist.DatabaseTypeMapFactory;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Defines the database tables and creates them.
 */
public class TableValidator {

	/**
	 * Attribute lists handed to makeColumn; columns built in this class pass either NOT_NULL or
	 * null here.
	 */
	public static final Attribute[] NOT_NULL = new Attribute[] { Attribute.NOT_NULL };
	public static final Attribute[] NOT_NULL_PRIMARY_KEY = new Attribute[] { Attribute.NOT_NULL, Attribute.PRIMARY_KEY };
	public static final String PRIMARY_KEY_COLUMN = "PK";

	/**
	 * Plain tables such as this one are built directly in the constructor, and each of their
	 * columns is kept in its own public field so other code can refer to it.
	 */
	public Table //
		ACTION_TABLE;
	public Column //	
		ACTION_TABLE_CLASS,
		ACTION_TABLE_FLOW_CHART,
		ACTION_TABLE_JOIN_POINT,
		ACTION_TABLE_NAME,
		ACTION_TABLE_PK,
		ACTION_TABLE_STARTING_POINT,
		ACTION_TABLE_TRANSACTION_BREAK,
		ACTION_TABLE_TIME_OUT_EXPRESSION,
		ACTION_TABLE_SUB_FLOW_CHART,
		ACTION_TABLE_NOTE,
		ACTION_TABLE_PRE_SCRIPT_LANGUAGE,
		ACTION_TABLE_POST_SCRIPT_LANGUAGE,
		ACTION_TABLE_PRE_SCRIPT,
		ACTION_TABLE_POST_SCRIPT,
		ACTION_TABLE_SKIP;

	/**
	 * Tables declared with their own table classes, whose columns are defined inside those classes
	 * rather than here.
	 */
	public final BusinessProcessTable BP_TABLE;
	public final BusinessProcessConfirmTable BPT_CONFIRM_TABLE;
	public final CheckpointTable CHECKPOINT_TABLE;

	public ErrorResultTable ERROR_RESULT_TABLE;

	public Table //
		FLOW_CHART_TABLE;
	/**
	 * The five DEADLINE columns are assigned only when flow chart deadlines are enabled in the
	 * configuration; otherwise they stay null.
	 */
	public Column //
		FLOW_CHART_TABLE_NAME,
		FLOW_CHART_TABLE_RUN_AS_USER,
		FLOW_CHART_TABLE_RUN_AS_USER_SOURCE,
		FLOW_CHART_TABLE_LISTENER_CLASSPATH,
		FLOW_CHART_TABLE_PK,
		FLOW_CHART_TABLE_SEAL,
		FLOW_CHART_TABLE_IS_TEMPLATE,
		FLOW_CHART_TABLE_DEADLINE,
		FLOW_CHART_TABLE_DEADLINE_EX,
		FLOW_CHART_TABLE_DEADLINE_WINDOW,
		FLOW_CHART_TABLE_DEADLINE_WINDOW_EX,
		FLOW_CHART_TABLE_DEADLINE_STATUS;

	public Table //
		FLOW_CONTEXT_TABLE;
	public Table //
		FLOW_TABLE;
			
	public Column //
		FLOW_TABLE_CONDITION,
		FLOW_TABLE_TARGET_ACTION,
		FLOW_TABLE_PK,
		FLOW_TABLE_SOURCE_ACTION;

	/**
	 * Every public field whose type is Table or a subtype is picked up by
	 * createTablesThatAreFields, so adding such a field also adds a table to creation.
	 */
	public JoiningTable JOINING_TABLE;
	public MetaBagTable META_BAG_TABLE;
	public BagItemTable BAG_ITEM_TABLE;
	public MessageTable MESSAGE_TABLE;
	public MessageTriggerTable MESSAGE_TGR_TABLE;
	public BusinessProcessTriggerTable BPT_TABLE;

	public Table //
		PK_TABLE;
	public Column //	
		PK_TABLE_NEXT_PK,
		PK_TABLE_PK;

	public PublisherTable PUBLISHER_TABLE;
	public ReadyTable READY_TABLE;

	public Table //
		DATA_MAP_TABLE;
	public Column //
		DATA_MAP_TABLE_ACTION,
		DATA_MAP_TABLE_FLOW,
		DATA_MAP_TABLE_PK,
		DATA_MAP_TABLE_SOURCE_NAME,
		DATA_MAP_TABLE_SOURCE_TYPE,
		DATA_MAP_TABLE_TARGET_NAME,
		DATA_MAP_TABLE_TARGET_TYPE;

	public SignalTable SIGNAL_TABLE;
	public UserTable USER_TABLE;
	public RoleTable ROLE_TABLE;
	public GroupTable GROUP_TABLE; 
	public UserRoleTable USER_ROLE_TABLE;
	public UserSupervisorTable USER_SUPERVISOR_TABLE;
	public PermissionTable PERM_TABLE;
	public LockTable LOCK_TABLE;
	public CallStackTable CALLSTACK_TABLE;
	public LoggingTable LOGGING_TABLE;
	public AuditTrailTable AUDIT_TRAIL_TABLE;
	public TimerTriggerTable TIMER_TRIGGER_TABLE;

	public Table //
		VARIABLE_TABLE;
	public Column //
		VARIABLE_TABLE_NAME,
		VARIABLE_TABLE_OWNER,
		VARIABLE_TABLE_PK,
		VARIABLE_TABLE_TYPE,
		VARIABLE_TABLE_USER_VARIABLE;

	/**
	 * These final fields get their single assignment in the constructor, like the other table
	 * fields.
	 */
	public final ClusterTable           CLUSTER_TABLE;
	public final ClusterNameTable       CLUSTER_NAME_TABLE;
	public final BusinessProcessOwnerTable BP_OWNER_TABLE;
	public final RunAverageTable        RUN_AVERAGE_TABLE;
	public final RunHistoryTable        RUN_HISTORY_TABLE;
	public final RepositoryTable        REPOSITORY_TABLE;
		/**
		 * Immutable map from a type to the table that stores it.
		 */
		public final Map/*<?,Table>*/ typeToTableMap;
		
		/**
		 * Holds string forms in construction order, followed by those of the type-map tables;
		 * being a list, a value added twice appears twice.
		 */
		private List/*<String>*/ tableNames = new ArrayList();



	/**
	 * Returns a read-only view backed by tableNames rather than a snapshot; callers cannot add or
	 * remove entries.
	 */
	public List getTableNames() {
		return (Collections.unmodifiableList(tableNames));
	}

	/**
	 * creates tables for hsql
	 */
	public void createTablesForHSQL(Connection con, String tablePrefix, Logger log)
		throws SQLException {

		// Table creation runs before the index statements so the tables they name exist; any
		// SQLException from a create call ends the sequence early.
		createTablesThatAreFields(con, log);
		createBasicTypeTables(con, log);
		createIndexes(con, tablePrefix);
	}

	// apply all the indexes; each '#' in an index statement is replaced by the table prefix
	private final void createIndexes(Connection con, String tablePrefix) {

		// Each entry is a statement template; one failing statement does not stop the ones after
		// it.
		for (
			Iterator it = Indexes.indexes.iterator();
			it.hasNext();
		) {
			// With '#' as the delimiter, the prefix is inserted only between tokens, so adjacent
			// '#' characters count as one. For example, "CREATE INDEX #IDX ON #ACTION(NAME)" with
			// prefix "P_" becomes "CREATE INDEX P_IDX ON P_ACTION(NAME)".
			StringTokenizer st = new StringTokenizer((String)it.next(), "#");
			StringBuffer index = new StringBuffer();

			while (st.hasMoreTokens()) {
				index.append(st.nextToken());
				// Appending only when another token follows keeps the prefix from landing after
				// the final text.
				if (st.hasMoreTokens())
					index.append(tablePrefix);
			}

			try {
				PreparedStatement ps = con.prepareStatement(index.toString());
				ps.executeUpdate();

			} catch (SQLException s) {
				// silently ignore SQL exceptions
				// probably already exist
			}
		}
	}

	// create all the basic type table
	private final void createBasicTypeTables(Connection con, Logger log)
		throws SQLException {

		// The map is unmodifiable, so this pass sees exactly the tables the factory produced. The
		// first SQLException stops it, and later tables are left uncreated.
		for (
			Iterator it = typeToTableMap.values().iterator();
			it.hasNext();
		) {
			Table table = (Table)it.next();
			// The same null second argument is passed here as in the field pass.
			table.create(con, null, log);
		}
	}

	// create every table held in a public field of this class
	private final void createTablesThatAreFields(Connection con, Logger log)
		throws SQLException {

		// The Class object is looked up once and cached in a static field, and later calls reuse
		// it. getFields returns only public fields and does not promise declaration order, so
		// tables are not created in the order they are declared.
		Field f[] = (tableValidatorClass != null ? tableValidatorClass
			: (tableValidatorClass =
				classForName("prisato.store.sql.TableValidator")))
			.getFields();

		for (int i = 0; i < f.length; i++) {
			Field field = f[i];

			// isAssignableFrom also matches subclasses, so fields typed ReadyTable, LockTable and
			// the like are included. Fields of Attribute[], String and Column types are skipped
			// unless those types extend Table.
			if ((tableClass != null ? tableClass
				: (tableClass =
					classForName("prisato.store.sql.Table")))
				.isAssignableFrom(field.getType())) {

				Table table = null;
				try {
					// The checked reflection exceptions are wrapped so that the method only has to
					// declare SQLException.
					table = (Table)field.get(this);
				} catch (IllegalArgumentException e) {
					throw (new NestedSQLException(e));
				} catch (IllegalAccessException e) {
					throw (new NestedSQLException(e));
				}
				// A Table field left unassigned by the constructor fails here with its field name
				// in the message, rather than with a NullPointerException from create.
				if (table == null)
					throw (new IllegalStateException(new StringBuffer()
						.append(field.getName())
						.append(" is null")
						.toString()));

				table.create(con, null, log);
			}
		}
	}

	/**
	 * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError with the
	 * same message, so callers need no try block.
	 */
	static Class classForName(String className) {
		try {
			return (Class.forName(className));
		} catch (ClassNotFoundException e) {
			NoClassDefFoundError ne = new NoClassDefFoundError(e.getMessage());
			throw (ne);
		}
	}

	/**
	 * Filled lazily on first use by createTablesThatAreFields; a repeated lookup yields the same
	 * Class.
	 */
	private static Class tableValidatorClass;
	private static Class tableClass;

	/**
	 * create a new tablevalidator
	 */
	public TableValidator(Configuration config, String prefix, DatabaseInfo dbInfo, Logger log, boolean isRenameColumnNeeded) {

		/*
		 * create all the tables
		 */
		ACTION_TABLE = new Table(dbInfo, "ACTION", prefix, log);
		// The primary key column comes from the Table itself, so the PK fields simply alias the
		// column the table built.
		ACTION_TABLE_PK = ACTION_TABLE.pk;
		ACTION_TABLE_CLASS =
			ACTION_TABLE.makeColumn(dbInfo, "CLAZZ", Types.VARCHAR, NOT_NULL, log);
		ACTION_TABLE_FLOW_CHART =
			ACTION_TABLE.makeColumn(dbInfo, "FLOW_CHART", Types.BIGINT, NOT_NULL, log);
		ACTION_TABLE_NAME =
			ACTION_TABLE.makeColumn(dbInfo, "NAME", Types.VARCHAR, NOT_NULL, log);
		ACTION_TABLE_STARTING_POINT =
			ACTION_TABLE.makeColumn(dbInfo, "STARTING_POINT", Types.BIT, NOT_NULL, log);
		ACTION_TABLE_JOIN_POINT =
			ACTION_TABLE.makeColumn(dbInfo, "JOIN_POINT", Types.BIT, NOT_NULL, log);
		ACTION_TABLE_TRANSACTION_BREAK =
			ACTION_TABLE.makeColumn(dbInfo, "TRANSACTION_BREAK", Types.BIT, NOT_NULL, log);
		ACTION_TABLE_TIME_OUT_EXPRESSION =
			ACTION_TABLE.makeColumn(dbInfo, "TIMEOUT_TIMEXP", Types.VARCHAR, null, log);
		ACTION_TABLE_SUB_FLOW_CHART =
			ACTION_TABLE.makeColumn(dbInfo, "SUB_FLOW_CHART", Types.BIGINT, null, log);
		ACTION_TABLE_PRE_SCRIPT_LANGUAGE =
			ACTION_TABLE.makeColumn(dbInfo, "PRE_SCRIPT_LANG", Types.VARCHAR, null, log);
		ACTION_TABLE_POST_SCRIPT_LANGUAGE =
			ACTION_TABLE.makeColumn(dbInfo, "POST_SCRIPT_LANG", Types.VARCHAR, null, log);
		ACTION_TABLE_PRE_SCRIPT =
			ACTION_TABLE.makeColumn(dbInfo, "PRE_SCRIPT", Types.CLOB, null, log);
		ACTION_TABLE_POST_SCRIPT =
			ACTION_TABLE.makeColumn(dbInfo, "POST_SCRIPT", Types.CLOB, null, log);
		ACTION_TABLE_SKIP =
			ACTION_TABLE.makeColumn(dbInfo, "SKIPPABLE", Types.SMALLINT, NOT_NULL, log);
		// Each table's string form is recorded right after its columns are defined, which fixes
		// the order of tableNames.
		tableNames.add(ACTION_TABLE.toString());

		FLOW_TABLE = new Table(dbInfo, "FLOW", prefix, log);
		FLOW_TABLE_PK = FLOW_TABLE.pk;
		FLOW_TABLE_TARGET_ACTION =
			FLOW_TABLE.makeColumn(dbInfo, "TARGET_ACTION", Types.BIGINT, NOT_NULL, log);
		FLOW_TABLE_SOURCE_ACTION =
			FLOW_TABLE.makeColumn(dbInfo, "SOURCE_ACTION", Types.BIGINT, NOT_NULL, log);

		// The condition column normally keeps its own name. It becomes CONDIZION only when dbInfo
		// maps nothing different for it on this table and the caller asked for the rename. If
		// dbInfo maps FLOW's CONDITION to "COND", the comparison fails and "CONDITION" is passed
		// unchanged.
		String flowConditionColumnName = "CONDITION";
		
		if (dbInfo.getMappedColumnName(FLOW_TABLE.getDefaultName(), flowConditionColumnName).equals(flowConditionColumnName) && isRenameColumnNeeded) {//rename column
			flowConditionColumnName="CONDIZION";
		}

		FLOW_TABLE_CONDITION =
			FLOW_TABLE.makeColumn(dbInfo, flowConditionColumnName, Types.VARCHAR, null, log);
		tableNames.add(FLOW_TABLE.toString());

		FLOW_CHART_TABLE = new Table(dbInfo, "FLOW_CHART", prefix, log);
		FLOW_CHART_TABLE_PK = FLOW_CHART_TABLE.pk;
		FLOW_CHART_TABLE_NAME =
			FLOW_CHART_TABLE.makeColumn(dbInfo, "NAME", Types.VARCHAR, NOT_NULL, log);
		FLOW_CHART_TABLE_SEAL =
			FLOW_CHART_TABLE.makeColumn(dbInfo, "SEAL", Types.BIGINT, NOT_NULL, log);
		FLOW_CHART_TABLE_RUN_AS_USER =
			FLOW_CHART_TABLE.makeColumn(dbInfo, "RUN_AS_USER", Types.VARCHAR, null, log);
		FLOW_CHART_TABLE_LISTENER_CLASSPATH =
			FLOW_CHART_TABLE.makeColumn(dbInfo, "LISTENER_CLASSPATH", Types.VARCHAR, null, log);
		FLOW_CHART_TABLE_RUN_AS_USER_SOURCE =
			FLOW_CHART_TABLE.makeColumn(dbInfo, "RUN_AS_USER_SOURCE", Types.BIT, NOT_NULL, log);
		FLOW_CHART_TABLE_IS_TEMPLATE =
			FLOW_CHART_TABLE.makeColumn(dbInfo, "IS_TEMPLATE", Types.BIT, NOT_NULL, log);
		
		// Tables built with the flag off lack these five columns, and their fields stay null, so
		// code using them must check the same setting.
		if (config.getFlowChartDeadlinesEnabled()) {
			
			FLOW_CHART_TABLE_DEADLINE =
					FLOW_CHART_TABLE.makeColumn(dbInfo, "DEADLINE_TS", Types.TIMESTAMP, null, log);
			FLOW_CHART_TABLE_DEADLINE_EX =
					FLOW_CHART_TABLE.makeColumn(dbInfo, "DEADLINE_TIMEXP", Types.VARCHAR, null, log);
			FLOW_CHART_TABLE_DEADLINE_WINDOW =
					FLOW_CHART_TABLE.makeColumn(dbInfo, "DEADLINE_WINDOW", Types.TIMESTAMP, null, log);
			FLOW_CHART_TABLE_DEADLINE_WINDOW_EX =
					FLOW_CHART_TABLE.makeColumn(dbInfo, "DEADLINE_WINDOW_TE", Types.VARCHAR, null, log);
			FLOW_CHART_TABLE_DEADLINE_STATUS =
					FLOW_CHART_TABLE.makeColumn(dbInfo, "DEADLINE_STATUS", Types.SMALLINT, null, log);
			
		}
		
		// Called after the NAME column has been made, so the unique constraint refers to a column
		// that already exists on the table.
		FLOW_CHART_TABLE.makeUnique(dbInfo, "NAME");
		
		tableNames.add(FLOW_CHART_TABLE.toString());

		// No columns are added beyond whatever the Table constructor sets up, and unlike the other
		// plain tables its pk is not copied to a field.
		FLOW_CONTEXT_TABLE = new Table(dbInfo, "FLOW_CONTEXT", prefix, log);
		tableNames.add(FLOW_CONTEXT_TABLE.toString());

		// Holds a NEXT_PK counter column alongside its own key column.
		PK_TABLE = new Table(dbInfo, "PK", prefix, log);
		PK_TABLE_PK = PK_TABLE.pk;
		PK_TABLE_NEXT_PK =
			PK_TABLE.makeColumn(dbInfo, "NEXT_PK", Types.BIGINT, NOT_NULL, log);
		tableNames.add(PK_TABLE.toString());

		READY_TABLE = new ReadyTable(dbInfo, prefix, log);
		tableNames.add(READY_TABLE.toString());

		// OWNER and NAME are nullable, while TYPE and USER_VARIABLE are NOT_NULL.
		VARIABLE_TABLE = new Table(dbInfo, "VARIABLE", prefix, log);
		VARIABLE_TABLE_PK = VARIABLE_TABLE.pk;
		VARIABLE_TABLE_OWNER =
			VARIABLE_TABLE.makeColumn(dbInfo, "OWNER", Types.BIGINT, null, log);
		VARIABLE_TABLE_TYPE =
			VARIABLE_TABLE.makeColumn(dbInfo, "TYPE", Types.VARCHAR, NOT_NULL, log);
		VARIABLE_TABLE_NAME =
			VARIABLE_TABLE.makeColumn(dbInfo, "NAME", Types.VARCHAR, null, log);
		VARIABLE_TABLE_USER_VARIABLE =
			VARIABLE_TABLE.makeColumn(dbInfo, "USER_VARIABLE", Types.BIGINT, NOT_NULL, log);

		tableNames.add(VARIABLE_TABLE.toString());

		JOINING_TABLE = new JoiningTable(dbInfo, prefix, log);
		tableNames.add(JOINING_TABLE.toString());

		// ACTION and FLOW are both nullable BIGINT columns, while the source and target name and
		// type columns are NOT_NULL.
		DATA_MAP_TABLE = new Table(dbInfo, "DATA_MAP", prefix, log);
		DATA_MAP_TABLE_PK = DATA_MAP_TABLE.pk;
		DATA_MAP_TABLE_ACTION =
			DATA_MAP_TABLE.makeColumn(dbInfo, "ACTION", Types.BIGINT, null, log);
		DATA_MAP_TABLE_FLOW =
			DATA_MAP_TABLE.makeColumn(dbInfo, "FLOW", Types.BIGINT, null, log);
		DATA_MAP_TABLE_SOURCE_NAME =
			DATA_MAP_TABLE.makeColumn(dbInfo, "SOURCE_NAME", Types.VARCHAR, NOT_NULL, log);
		DATA_MAP_TABLE_SOURCE_TYPE =
			DATA_MAP_TABLE.makeColumn(dbInfo, "SOURCE_TYPE", Types.INTEGER, NOT_NULL, log);
		DATA_MAP_TABLE_TARGET_NAME =
			DATA_MAP_TABLE.makeColumn(dbInfo, "TARGET_NAME", Types.VARCHAR, NOT_NULL, log);
		DATA_MAP_TABLE_TARGET_TYPE =
			DATA_MAP_TABLE.makeColumn(dbInfo, "TARGET_TYPE", Types.INTEGER, NOT_NULL, log);
		tableNames.add(DATA_MAP_TABLE.toString());

		CHECKPOINT_TABLE = new CheckpointTable(dbInfo, prefix, log);
		tableNames.add(CHECKPOINT_TABLE.toString());

		CLUSTER_TABLE = new ClusterTable(dbInfo, prefix, log);
		tableNames.add(CLUSTER_TABLE.toString());

		CLUSTER_NAME_TABLE = new ClusterNameTable(dbInfo, prefix, log);
		tableNames.add(CLUSTER_NAME_TABLE.toString());
		
		PUBLISHER_TABLE = new PublisherTable(dbInfo, prefix, log);
		tableNames.add(PUBLISHER_TABLE.toString());

		// MessageTable receives this validator while the constructor is still running. At that
		// moment only the fields assigned above are set, so moving this line can change what it
		// sees.
		MESSAGE_TABLE = new MessageTable(this, dbInfo, prefix, log);
		tableNames.add(MESSAGE_TABLE.toString());

		MESSAGE_TGR_TABLE = new MessageTriggerTable(dbInfo, prefix, log);
		tableNames.add(MESSAGE_TGR_TABLE.toString());

		// ERROR_RESULT_TABLE, LOGGING_TABLE and AUDIT_TRAIL_TABLE are the only table classes here
		// that also receive the configuration.
		ERROR_RESULT_TABLE = new ErrorResultTable(dbInfo, prefix, log, config);
		tableNames.add(ERROR_RESULT_TABLE.toString());

		META_BAG_TABLE = new MetaBagTable(dbInfo, prefix, log);
		tableNames.add(META_BAG_TABLE.toString());

		BAG_ITEM_TABLE = new BagItemTable(dbInfo, prefix, log);
		tableNames.add(BAG_ITEM_TABLE.toString());

		SIGNAL_TABLE = new SignalTable(dbInfo, prefix, log);
		tableNames.add(SIGNAL_TABLE.toString());

		USER_TABLE = new UserTable(dbInfo, prefix, log);
		tableNames.add(USER_TABLE.toString());
		  
		ROLE_TABLE = new RoleTable(dbInfo, prefix, log);
		tableNames.add(ROLE_TABLE.toString());

		USER_ROLE_TABLE = new UserRoleTable(dbInfo, prefix, log);
		tableNames.add(USER_ROLE_TABLE.toString());
		
		USER_SUPERVISOR_TABLE = new UserSupervisorTable(dbInfo, prefix, log);
		tableNames.add(USER_SUPERVISOR_TABLE.toString());

		PERM_TABLE = new PermissionTable(dbInfo, prefix, log);
		tableNames.add(PERM_TABLE.toString());

		LOCK_TABLE = new LockTable(dbInfo, prefix, log);
		tableNames.add(LOCK_TABLE.toString());

		GROUP_TABLE = new GroupTable(dbInfo, prefix, log);
		tableNames.add(GROUP_TABLE.toString());

		CALLSTACK_TABLE=new CallStackTable(dbInfo,prefix,log);
		tableNames.add(CALLSTACK_TABLE.toString());

		LOGGING_TABLE=new LoggingTable(dbInfo,prefix,log, config);
		
		tableNames.add(LOGGING_TABLE.toString());
		
		AUDIT_TRAIL_TABLE = new AuditTrailTable(dbInfo, prefix, log, config);
		tableNames.add(AUDIT_TRAIL_TABLE.toString());

		TIMER_TRIGGER_TABLE = new TimerTriggerTable(dbInfo, prefix, log);
		tableNames.add(TIMER_TRIGGER_TABLE.toString());
		
		BPT_TABLE = new BusinessProcessTriggerTable(dbInfo, prefix, log);
		tableNames.add(BPT_TABLE.toString());

		BPT_CONFIRM_TABLE = new BusinessProcessConfirmTable(dbInfo, prefix, log);
		tableNames.add(BPT_CONFIRM_TABLE.toString());
		
		// BP_TABLE and BPT_CONFIRM_TABLE are final, so these are their only assignments.
		BP_TABLE = new BusinessProcessTable(dbInfo, prefix, log);
		tableNames.add(BP_TABLE.toString());

		BP_OWNER_TABLE = new BusinessProcessOwnerTable(dbInfo, prefix, log);
		tableNames.add(BP_OWNER_TABLE.toString());

		RUN_AVERAGE_TABLE = new RunAverageTable (dbInfo, prefix, log);
		tableNames.add(RUN_AVERAGE_TABLE.toString());

		RUN_HISTORY_TABLE = new RunHistoryTable (dbInfo, prefix, log);
		tableNames.add(RUN_HISTORY_TABLE.toString());
		
		REPOSITORY_TABLE = new RepositoryTable (dbInfo, prefix, log);
		tableNames.add(REPOSITORY_TABLE.toString());
		
		/*
		 * create the map and assign table names
		 */
		final Map map =
			new DatabaseTypeMapFactory(dbInfo, prefix, log, config).makeMap();

		// The factory's map is wrapped, not copied, so it is read-only only through this field.
		// The field pass and createBasicTypeTables both depend on it being set before construction
		// ends.
		typeToTableMap = Collections.unmodifiableMap(map);
		for (
			Iterator it = typeToTableMap.values().iterator();
			it.hasNext();
		) {
			// Values are cast to Table, so the factory's map must hold only Table instances, or a
			// ClassCastException ends construction.
			final Table t = (Table)it.next();
			tableNames.add(t.toString());

		}
	}

}

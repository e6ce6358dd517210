package prisato.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * With security on, a flow chart's own code gets the engine's connection through this wrapper:
 * its SQL may use its own tables but not the engine's.
 */
class ExternalUseConnectionWrapperTest {

    @Test
    void refusesTheEngineTablesOnly() throws Exception {
        Connection raw = DriverManager.getConnection("jdbc:hsqldb:mem:wrapper", "SA", "");
        try {
            raw.createStatement().execute("CREATE TABLE FLUX_READY (PK BIGINT)");
            raw.createStatement().execute("CREATE TABLE ORDERS (ID BIGINT, FLUX_READY_COUNT INT)");
            // The listed names are the engine's tables, refused in any case.
            Connection con = new ExternalUseConnectionWrapper(raw, Arrays.asList(new String[] { "FLUX_READY" }));

            con.prepareStatement("INSERT INTO ORDERS VALUES (1, 0)").executeUpdate();
            Statement st = con.createStatement();
            // A lower case table name and a column that merely contains FLUX_READY are let
            // through, so matching is by whole name.
            ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM orders WHERE flux_ready_count = 0");
            rs.next();
            assertEquals(1, rs.getInt(1));

            // Refused already when preparing, in lower case too.
            assertThrows(SQLException.class, () -> con.prepareStatement("DELETE FROM flux_ready"));
            assertThrows(SQLException.class, () -> st.executeUpdate("DELETE FROM FLUX_READY"));
            // A refused table is found even as the second in a list, and through prepareCall.
            assertThrows(SQLException.class, () -> con.prepareCall("SELECT * FROM ORDERS, Flux_Ready"));
        } finally {
            raw.close();
        }
    }
}

/*
 * Runs AWS_LATAM.main against a local HTTP stub and an in-memory H2 database, both reached through
 * system properties. The checks cover the requested path, the stored rows, what is printed to
 * stderr and the open sessions. setUp clears the table, points conexion_2.url at H2 and captures
 * stderr. tearDown restores all of this, and each test must call serve before main.
 */
package calrador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class AWS_LATAMTest {
    /**
     * INIT reruns the script on every connection. The named in-memory database lives while db
     * stays open, so connections opened by main see the same tables.
     */
    private static final String DB =
            "jdbc:h2:mem:TUNQUI_LATAM;MODE=MSSQLServer;INIT=RUNSCRIPT FROM 'stubs/tunqui_latam.sql'";
    private static final String BODY = "[{\"id\":1,\"amount\":10.5},{\"id\":2,\"customer\":\"Andes\"}]";
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final PrintStream stderr = System.err;
    private HttpServer server;
    private String path;
    private Connection db;

    @Before
    public void setUp() throws Exception {
        db = DriverManager.getConnection(DB);
        // Clearing the table makes each test's row counts start at zero.
        db.createStatement().execute("DELETE FROM ATHENA.INVOICE_AR");
        System.setProperty("conexion_2.url", DB);
        // Autoflush makes captured output readable at once.
        System.setErr(new PrintStream(out, true));
    }

    @After
    public void tearDown() throws Exception {
        System.setErr(stderr);
        server.stop(0);
        db.close();
    }

    private void serve(int status) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            path = exchange.getRequestURI().getPath();
            // BODY is ASCII, so its character count equals its byte length.
            exchange.sendResponseHeaders(status, BODY.length());
            exchange.getResponseBody().write(BODY.getBytes());
            exchange.close();
        });
        server.start();
        System.setProperty("datalake.url", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    private JSONArray invoices() throws Exception {
        JSONArray rows = new JSONArray();
        // The ordering matches storage order, which similar needs because it compares arrays
        // position by position.
        ResultSet rs = db.createStatement().executeQuery("SELECT TRANSACTION_JSON FROM ATHENA.INVOICE_AR ORDER BY ID");
        while (rs.next()) {
            rows.put(new JSONObject(rs.getString(1)));
        }
        return rows;
    }

    @Test
    public void sendsEachTransactionOfTheMonthToCreateInvoiceAr() throws Exception {
        serve(200);
        AWS_LATAM.main(new String[0]);
        assertEquals("/transaction_latam/2023-08-01/2023-08-31", path);
        assertTrue(new JSONArray(BODY).similar(invoices()));
        assertEquals("", out.toString());
        // Only this test's own connection should remain, which shows main closed its connections.
        ResultSet rs = db.createStatement().executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS");
        rs.next();
        assertEquals(1, rs.getInt(1));
    }

    @Test
    public void errorAnswerIsStillSentAndFailuresAreReported() throws Exception {
        serve(500);
        AWS_LATAM.main(new String[0]);
        assertTrue(new JSONArray(BODY).similar(invoices()));

        // IFEXISTS=TRUE stops H2 from creating the missing database, so each insert fails.
        System.setProperty("conexion_2.url", "jdbc:h2:mem:nowhere;IFEXISTS=TRUE");
        AWS_LATAM.main(new String[0]);
        // Expects one line per transaction, showing its JSON and an error mentioning the database.
        assertTrue(out.toString().matches("(\\{.*\\}: .*nowhere.*\n){2}"));

        System.setProperty("conexion_2.url", DB);
        // Nothing listens on port 1, so the fetch fails, the IOException propagates and no new
        // rows are added.
        System.setProperty("datalake.url", "http://127.0.0.1:1");
        assertThrows(IOException.class, () -> AWS_LATAM.main(new String[0]));
        assertEquals(2, invoices().length());
    }
}

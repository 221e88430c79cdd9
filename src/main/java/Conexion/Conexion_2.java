/*
 * Opens a JDBC connection to the URL in system property conexion_2.url, falling back to a local
 * SQL Server database when unset.
 */
package Conexion;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Opens a connection to the TUNQUI_LATAM database at the JDBC URL in the system property
 * conexion_2.url.
 */
public class Conexion_2 {
    public static Connection getConnection() throws SQLException {
        return DriverManager.getConnection(System.getProperty("conexion_2.url",
                "jdbc:sqlserver://localhost:1433;databaseName=TUNQUI_LATAM"));
    }
}
